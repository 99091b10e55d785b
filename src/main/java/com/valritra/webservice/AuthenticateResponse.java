/*
 * Carries the two string fields of an Authenticate reply for ksoap2 to fill by index.
 * getPropertyInfo names index 0 AuthenticateResult and index 1 Message, setProperty stores each
 * into its field, and getProperty returns it. registerSoapType maps the reply element to this
 * class before ServiceClient.callAuthenticate sends its request.
 */
package com.valritra.webservice;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapSerializationEnvelope;

public class AuthenticateResponse extends SoapEntity {

    public String authenticateResult;
    public String message;

    @Override
    public void setProperty(int index, Object value) {
        // Has no default branch, so any index other than 0 or 1 is ignored.
        switch(index){
            case 0:
                this.authenticateResult = (String) value;
                break;
            case 1:
                this.message = (String) value;
                break;
        }

    }

    @Override
    public int getPropertyCount() {
        return 2;
    }

    @Override
    public  Object getProperty(int index) {
        // Starts as null, so any index besides 0 or 1 returns null.
        String s=null;
        switch(index){
            case 0:
                s= this.authenticateResult;
                break;
            case 1:
                s= this.message;
                break;
        }
        return s;
    }

    @Override
    public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
        switch(index){
            case 0:
                info.name = "AuthenticateResult";
                info.type = String.class;
                break;
            case 1:
                info.name = "Message";
                info.type = String.class;
                break;

        }

    }

    /**
     * Must run before transport.call, because the reply is parsed during that call.
     */
    public void registerSoapType(SoapSerializationEnvelope envelope) {
        envelope.addMapping("http://mediaservice.example/api/2015/03/24/", "AuthenticateResponse", this.getClass());
    }
}
