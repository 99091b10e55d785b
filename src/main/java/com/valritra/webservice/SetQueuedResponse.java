/*
 * Holds the reply to SetQueued, a nullable Boolean result and a message, read and written by
 * index. The accessors must share one mapping from index to field. registerType ties the
 * SetQueuedResponse element in the service namespace to this class.
 */
package com.valritra.webservice;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapSerializationEnvelope;

public class SetQueuedResponse extends SoapEntity
{
    public Boolean result;
    public String message;

    @Override
    public Object getProperty(int index)
    {
        // Any index other than 0 or 1 returns null.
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
        // Index 0 is the SetQueuedResult element as Boolean and index 1 is Message as String;
        // other indexes set nothing.
        switch (index)
        {
            case 0:
                propertyInfo.name = "SetQueuedResult";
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
        // Values must match those types, or the cast throws ClassCastException.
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
        soapEnvelope.addMapping("http://mediaservice.example/api/2015/03/24/", "SetQueuedResponse", getClass());
    }
}
