package com.valritra.webservice;

import java.io.IOException;

import org.ksoap2class6ix.serialization.Marshal;
import org.ksoap2class6ix.serialization.PropertyInfo;
import org.ksoap2class6ix.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Maps xsd unsignedByte onto Java Byte, whose range is -128 to 127.
 */
public class UnsignedByteMarshal implements Marshal
{
    /**
     * Read the next text and parse it to a Byte.
     */
    @Override
    public Object readInstance(XmlPullParser parser, String namespace, String name, PropertyInfo property) throws IOException, XmlPullParserException
    {
        // Text outside -128 to 127, for example "200", makes parseByte throw
        // NumberFormatException.
        return Byte.parseByte(parser.nextText());
    }

    /**
     * Register this marshal object on the SoapSerializationEnvelope provided.
     * @param envelope The envelope to register this type with.
     */
    @Override
    public void register(SoapSerializationEnvelope envelope)
    {
        // Byte.class is the Java type registered for unsignedByte.
        envelope.addMapping(envelope.xsd, "unsignedByte", Byte.class, this);
    }

    /**
     * Write the value as its string form.
     * @param writer Stream to write to.
     * @param value Value of the byte.
     * @throws IOException When failed to write to the stream.
     */
    @Override
    public void writeInstance(XmlSerializer writer, Object value) throws IOException
    {
        // A negative Byte is written as its signed text, for example "-56".
        writer.text(value.toString());
    }
}
