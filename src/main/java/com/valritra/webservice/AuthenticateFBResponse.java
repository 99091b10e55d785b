/*
 * Holds the reply to an AuthenticateFB call as three fields that ksoap2 fills by index. After
 * registerSoapType maps the reply element to this class, the envelope walks indices 0 to
 * getPropertyCount()-1. For each index it asks getPropertyInfo for the child element's name and
 * type, then stores the value with setProperty. getProperty reads the values back by the same
 * index.
 */
package com.valritra.webservice;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapSerializationEnvelope;

public class AuthenticateFBResponse  extends SoapEntity {
    public String authenticateFBResult;
    public String message;
    public Boolean requiresRegistration;


    @Override
    public Object getProperty(int index) {
        switch(index){
            case 0:
                return this.authenticateFBResult;
            case 1:
                return this.message;
            case 2:
                return this.requiresRegistration;
        }
        // Indices outside 0..2 fall through to null.
        return null;
    }

    @Override
    public int getPropertyCount() {
        // Must match the three indices handled by the switches; index 2 is the last property.
        return 3;
    }

    @Override
    public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
        // Index order here must agree with getProperty and setProperty, so the element named at
        // index N is the one stored by setProperty(N, ...). An unknown index leaves info
        // untouched.
        switch(index){
            case 0:
                info.name = "AuthenticateFBResult";
                info.type = String.class;
                break;
            case 1:
                info.name = "Message";
                info.type = String.class;
                break;
            case 2:
                info.name = "RequiresRegistration";
                info.type = Boolean.class;
                break;
        }

    }

    @Override
    public void setProperty(int index, Object value) {
        // Each cast needs the envelope to pass a value of the declared type, for example a Boolean
        // at index 2; null passes any cast.
        switch(index) {
            case 0:
                this.authenticateFBResult = (String) value;
                break;
            case 1:
                this.message = (String)value;
                break;
            case 2:
                this.requiresRegistration = (Boolean)value;
                break;
            default:
                break;
        }
    }

    /**
     * The name registered here must match the response element name, or envelope.bodyIn will not be an
     * AuthenticateFBResponse and the caller's cast fails.
     */
    public void registerSoapType(SoapSerializationEnvelope envelope) {
        envelope.addMapping("http://service.example/api/2015/03/24/", "AuthenticateFBResponse", this.getClass());
    }

}
