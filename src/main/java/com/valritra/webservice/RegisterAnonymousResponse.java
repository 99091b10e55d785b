package com.valritra.webservice;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapSerializationEnvelope;

//CHECKSTYLE:OFF
public class RegisterAnonymousResponse extends SoapEntity
{
	/**
	 * Fields
	 */
	public String result; //NOSONAR
	public String userGuid; //NOSONAR
    /**
     * Property order is fixed by index: 0 is result, 1 is userGuid and 2 is message, and the
     * switch methods below all use it.
     */
    public String message; //NOSONAR

    /**
     * Get the property at the specified index.
     * @param index Index into expected list of properties.
     * @return Property.
     */
    @Override
    public Object getProperty(int index)
    {
        // An index outside 0 to 2 returns null rather than throwing.
        Object prop = null;
        switch (index)
        {
            case 0:
                prop = result;
                break;
            case 1:
                prop = userGuid;
                break;
            case 2:
                prop = message;
                break;
            default:
                break;
        }
        return prop;
    }

    /**
     * Return the number of expected properties for this SOAP call.
     * @return The number of properties expected.
     */
    @Override
    public int getPropertyCount()
    {
        // There are three properties, not two as in most responses; this has to match the cases
        // below.
        return 3;
    }

    /**
     * Get the property info at given index.
     * @param index The index into list of expected properties.
     * @param hashtable Hash table of properties expected.
     * @param property The property info.
     */
    @Override
    @SuppressWarnings("rawtypes")
	public void getPropertyInfo(int index, Hashtable hashtable, PropertyInfo property)
    {
        switch (index)
        {
            case 0:
                // The element names have to match what the service sends, or the value will not be
                // mapped to its index.
                property.name = "RegisterAnonymousResult";
                property.type = String.class;
                break;
            case 1:
                // The GUID is read as a plain String with no format check.
                property.name = "UserGuid";
                property.type = String.class;
                break;
            case 2:
                property.name = "Message";
                property.type = String.class;
                break;
            default:
                break;
        }
    }

    /**
     * Set the property with given value.
     * @param index Index into list of expected properties.
     * @param value The value to set.
     */
    @Override
    public void setProperty(int index, Object value)
    {
        switch (index)
        {
            case 0:
                // Every field here is a String, so any other value type makes the cast fail.
                result = (String) value;
                break;
            case 1:
                userGuid = (String) value;
                break;
            case 2:
                message = (String) value;
                break;
            // Indexes it does not know about are dropped without error.
            default:
                break;
        }
    }

    /**
     * Register types with the soap envelope for the specified information.
     * @param envelope The envelope to register types with.
     */
    public void registerTypes(SoapSerializationEnvelope envelope)
    {
        // Only the response type is mapped, because every field is a String.
        envelope.addMapping("http://service.example/api/2015/03/24/", "RegisterAnonymousResponse", getClass());
    }
}
//CHECKSTYLE:ON
