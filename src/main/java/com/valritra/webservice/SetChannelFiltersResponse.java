/*
 * Holds the reply to SetChannelFilters, a primitive boolean result and a message, behind
 * index-based accessors. These accessors must agree on index, element name and type. registerType
 * maps the SetChannelFiltersResponse element in the service namespace to this class.
 */
package com.valritra.webservice;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapSerializationEnvelope;

public class SetChannelFiltersResponse extends SoapEntity
{
    /**
     * Primitive, so it reads false until set and is never null.
     */
    public boolean result;
    public String message;

    @Override
    public Object getProperty(int index)
    {
        // Index 0 returns result autoboxed as a Boolean; indexes other than 0 and 1 give null.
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
        switch (index)
        {
            case 0:
                propertyInfo.name = "SetChannelFiltersResult";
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
        // Index 0 expects a Boolean, which is unboxed into result; a wrong type throws
        // ClassCastException, and unknown indexes are ignored.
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
        soapEnvelope.addMapping("http://mediaservice.example/api/2015/03/24/", "SetChannelFiltersResponse", getClass());
    }
}
