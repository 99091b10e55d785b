package com.valritra.webservice;

import java.util.Hashtable;

import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.MarshalFloat;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapSerializationEnvelope;

//CHECKSTYLE:OFF
public class GetNextStoriesResponse extends SoapEntity
{
	/**
	 * Fields
	 */
	public StoryArray result; //NOSONAR
	/**
	 * Property order is fixed by index: 0 is result and 1 is message, and the switch methods below
	 * all use it.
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
        // An index outside 0 to 1 returns null rather than throwing.
        Object prop = null;
        switch (index)
        {
            case 0:
                prop = result;
        	    break;
       		case 1:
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
        // Must equal the number of cases handled in the switches below.
        return 2;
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
                // The element name has to match what the service sends, or the value will not be
                // mapped to this index.
                property.name = "GetNextStoriesResult";
                property.type = StoryArray.class;
                break;
            case 1:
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
                // The cast depends on StoryArray being registered first in registerTypes.
                result = (StoryArray) value;
                break;
            case 1:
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
    //CHECKSTYLE:OFF
    public void registerTypes(SoapSerializationEnvelope envelope)
    {
        // Call this before the response is parsed so the response and array types can be resolved.
        envelope.addMapping("http://service.example/api/2015/03/24/", "GetNextStoriesResponse", getClass());
        new StoryArray().registerArray(envelope);
        // This registers the same scalar marshals as GetHistoryResponse, because both return
        // StoryArray.
        new MarshalDate().register(envelope);
        new ShortMarshal().register(envelope);
        new MarshalFloat().register(envelope);
        // UnsignedByteMarshal keeps a value above 127 in the eight bits of a signed Byte.
        new UnsignedByteMarshal().register(envelope);
    }
}
//CHECKSTYLE:ON
