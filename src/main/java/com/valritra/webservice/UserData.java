/*
 * Holds a user settings record of five properties, exchanged by indexes 0 to 4 in declaration
 * order. getProperty, getPropertyInfo and setProperty must map each index to the same field,
 * element name and type. registerType maps the UserData element in the service namespace to this
 * class. UpdateUserDataRequest carries this record as its settings.
 */
package com.valritra.webservice;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapSerializationEnvelope;

public class UserData extends SoapEntity
{
    public Integer country;
    public String zip;
    public String name;
    /**
     * Travels as personalizationlevel, in lowercase.
     */
    public Double personalizationLevel;
    public Boolean geolocation;

    @Override
    public Object getProperty(int index)
    {
        // Returns null for indexes outside 0 to 4.
        switch (index)
        {
            case 0:
                return country;
            case 1:
                return zip;
            case 2:
                return name;
            case 3:
                return personalizationLevel;
            case 4:
                return geolocation;
        }
        return null;
    }

    @Override
    public int getPropertyCount()
    {
        // Must stay equal to the number of cases below.
        return 5;
    }

    @Override
    public void getPropertyInfo(int index, Hashtable hashtable, PropertyInfo propertyInfo)
    {
        // Element names match the field names, except index 3, which is lowercased to
        // personalizationlevel.
        switch (index)
        {
            case 0:
                propertyInfo.name = "country";
                propertyInfo.type = Integer.class;
                break;
            case 1:
                propertyInfo.name = "zip";
                propertyInfo.type = String.class;
                break;
            case 2:
                propertyInfo.name = "name";
                propertyInfo.type = String.class;
                break;
            case 3:
                propertyInfo.name = "personalizationlevel";
                propertyInfo.type = Double.class;
                break;
            case 4:
                propertyInfo.name = "geolocation";
                propertyInfo.type = Boolean.class;
                break;
        }
    }

    @Override
    public void setProperty(int index, Object value)
    {
        // Each cast must match the type declared for that index, so index 0 needs an Integer or a
        // ClassCastException follows. Unknown indexes are ignored.
        switch (index)
        {
            case 0:
                country = (Integer)value;
                break;
            case 1:
                zip = (String)value;
                break;
            case 2:
                name = (String)value;
                break;
            case 3:
                personalizationLevel = (Double)value;
                break;
            case 4:
                geolocation = (Boolean)value;
                break;
        }
    }

    public void registerType(SoapSerializationEnvelope soapEnvelope) {
        soapEnvelope.addMapping("http://mediaservice.example/api/2015/03/24/", "UserData", getClass());
    }
}
