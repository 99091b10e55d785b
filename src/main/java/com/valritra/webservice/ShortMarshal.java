package com.valritra.webservice;

import java.io.IOException;

import org.ksoap2.serialization.Marshal;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

//CHECKSTYLE:OFF
public class ShortMarshal implements Marshal
{
    /**
     * Read in the Short from the Pull Parser.
     */
    @Override
    public Object readInstance(XmlPullParser parser, String namespace, String name, PropertyInfo property) throws IOException, XmlPullParserException
    {
        // Empty text, or a value outside -32768 to 32767, makes parseShort throw
        // NumberFormatException.
        return Short.parseShort(parser.nextText());
    }

    /**
     * Register this marshal object on the SoapSerializationEnvelope provided.
     * @param envelope The envelope to register this type with.
     */
    @Override
    public void register(SoapSerializationEnvelope envelope)
    {
        // Maps xsd short onto Short.class using this instance.
        envelope.addMapping(envelope.xsd, "short", Short.class, this);
    }

    /**
     * Write the value which is a simple toString on the short object.
     * @param writer Stream to write to.
     * @param value Value of the short.
     * @throws IOException When failed to write to the stream.
     */
    @Override
    public void writeInstance(XmlSerializer writer, Object value) throws IOException
    {
        // The value must not be null; toString would throw.
        writer.text(value.toString());
    }
}
//CHECKSTYLE:ON
