package com.valritra.webservice;

import java.io.IOException;

import org.ksoap2.serialization.Marshal;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

//CHECKSTYLE:OFF
public class IntArrayMarshal implements Marshal
{
	/**
	 * Shared instance, created on first use through the holder class below.
	 */
	public static IntArrayMarshal getInstance() 
	{
		return InstanceHolder.instance;
	}

	// Holder class, so the shared instance is created lazily.
	private static class InstanceHolder
	{
	   /**
	    * The JVM sets this up when InstanceHolder first loads, so the lazy creation is thread-safe
	    * without locking.
	    */
	   public static IntArrayMarshal instance = new IntArrayMarshal();
	}  
	
	//CHECKSTYLE:ON
	/**
     * Read the int elements into an IntArray.
     * @param parser Pull parser to read from.
     * @param namespace Namespace to read value from.
     * @param name Property name.
     * @param property Expected property info.
     */
    @Override
    public Object readInstance(XmlPullParser parser, String namespace, String name, PropertyInfo property) throws IOException, XmlPullParserException
    {
       // Each int child element becomes one item, the counterpart of writeInstance.
       IntArray array = new IntArray();
       while (parser.nextTag() == XmlPullParser.START_TAG)
           array.addElement(Integer.valueOf(parser.nextText()));
       return array;
    }
	
    /**
     * Write the value.
     * @param writer XML serializer to write to.
     * @param instance Value of the integer array.
     * @throws IOException When failed to write to the stream.
     */
    @Override
    public void writeInstance(XmlSerializer writer, Object instance) throws IOException
    {
        // The cast throws unless an IntArray is passed in.
        IntArray array = (IntArray)instance;
        // Writes one int element per entry, with no namespace; an empty array writes nothing.
        for (int i = 0; i < array.size(); i++)
        {
        	//CHECKSTYLE:OFF
            writer.startTag("", "int");
            //CHECKSTYLE:ON
            writer.text(array.elementAt(i).toString());
            //CHECKSTYLE:OFF
            writer.endTag("", "int");
            //CHECKSTYLE:ON
        }
    }

    /**
     * Register this marshalling type with the Web Service.
     * @param envelope Soap Envelope.
     */
    @Override
    public void register(SoapSerializationEnvelope envelope)
    {
        // The mapping uses the xsd namespace and the shared instance, so every envelope uses the
        // same marshal.
        envelope.addMapping(envelope.xsd, "ArrayOfInt", IntArray.class,  getInstance());
    }
	
}
//CHECKSTYLE:ON
