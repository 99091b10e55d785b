/*
 * Receives a ConvertAnonymous reply as two strings that ksoap2 fills by index once
 * registerSoapType has mapped the reply element to this class. Index 0 is ConvertAnonymousResult
 * and index 1 is Message in every switch.
 */
package com.valritra.webservice;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapSerializationEnvelope;

public class ConvertAnonymousResponse extends SoapEntity {

    public String convertAnonymousResult;
    public String message;


    @Override
    public Object getProperty(int index) {
        // The null default covers every index other than 0 and 1.
        String s=null;
        switch(index){
            case 0:
                s= this.convertAnonymousResult;
                break;
            case 1:
                s= this.message;
                break;
        }
        return s;
    }

    @Override
    public int getPropertyCount() {
        return 2;
    }

    @Override
    public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
        // Keeping the same index-to-name pairing as setProperty is what lets a parsed Message
        // element land in message and not in convertAnonymousResult.
        switch(index){
            case 0:
                info.name = "ConvertAnonymousResult";
                info.type = String.class;
                break;
            case 1:
                info.name = "Message";
                info.type = String.class;
                break;

        }

    }

    @Override
    public void setProperty(int index, Object value) {
        switch(index){
            case 0:
                this.convertAnonymousResult = (String) value;
                break;
            case 1:
                this.message = (String) value;
                break;
        }

    }

    /**
     * callConvertAnonymous calls this before transport.call, so the reply element is parsed into
     * this class during the call.
     */
    public void registerSoapType(SoapSerializationEnvelope envelope) {
        envelope.addMapping("http://service.example/api/2015/03/24/", "ConvertAnonymousResponse", this.getClass());
    }


}
