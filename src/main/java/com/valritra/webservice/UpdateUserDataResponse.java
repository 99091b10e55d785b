/*
 * Holds the reply to UpdateUserData, a Boolean result and a message, reached through indexes 0 and
 * 1. The accessors must share one mapping of index to field, element name and type. registerType
 * ties the UpdateUserDataResponse element in the service namespace to this class.
 */
package com.valritra.webservice;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapSerializationEnvelope;

public class UpdateUserDataResponse extends SoapEntity
{
    public Boolean result;
    public String message;

    @Override
    public Object getProperty(int index)
    {
        // Returns null for any index other than 0 or 1.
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
        // Index 0 describes UpdateUserDataResult as a Boolean and index 1 describes Message as a
        // String.
        switch (index)
        {
            case 0:
                propertyInfo.name = "UpdateUserDataResult";
                propertyInfo.type = Boolean.class;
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
        // A mismatched type throws ClassCastException; unknown indexes do nothing.
        switch (index)
        {
            case 0:
                result = (Boolean)value;
                break;
            case 1:
                message = (String)value;
                break;
        }
    }

    public void registerType(SoapSerializationEnvelope soapEnvelope) {
        soapEnvelope.addMapping("http://mediaservice.example/api/2015/03/24/", "UpdateUserDataResponse", getClass());
    }
}
