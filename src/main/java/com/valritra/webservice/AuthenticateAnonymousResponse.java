/*
 * Holds the reply to anonymous authentication, a string result and a message, behind index-based
 * accessors. Their indexes, element names and types must stay in step. registerType maps the
 * AuthenticateAnonymousResponse element in the service namespace to this class.
 */
package com.valritra.webservice;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapSerializationEnvelope;

public class AuthenticateAnonymousResponse extends SoapEntity
{
    public String result;
    public String message;

    @Override
    public Object getProperty(int index)
    {
        // Indexes other than 0 and 1 yield null.
        switch (index)
        {
            case 0:
                return result;
            case 1:
                return message;
        }
        return null;
    }

    @Override
    public int getPropertyCount()
    {
        return 2;
    }

    @Override
    public void getPropertyInfo(int index, Hashtable hashtable, PropertyInfo propertyInfo)
    {
        // Index 0 reads the AuthenticateAnonymousResult element and index 1 reads Message; any
        // other index leaves propertyInfo as it was.
        switch (index)
        {
            case 0:
                propertyInfo.name = "AuthenticateAnonymousResult";
                propertyInfo.type = String.class;
                break;
            case 1:
                propertyInfo.name = "Message";
                propertyInfo.type = String.class;
                break;
        }
    }

    @Override
    public void setProperty(int index, Object value)
    {
        // A value that is not a String throws ClassCastException; unknown indexes are ignored.
        switch (index)
        {
            case 0:
                result = (String)value;
                break;
            case 1:
                message = (String)value;
                break;
        }
    }

    public void registerType(SoapSerializationEnvelope soapEnvelope) {
        soapEnvelope.addMapping("http://mediaservice.example/api/2015/03/24/", "AuthenticateAnonymousResponse", getClass());
    }
}
