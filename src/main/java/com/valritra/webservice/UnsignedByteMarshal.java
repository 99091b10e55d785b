package com.valritra.webservice;

import java.io.IOException;

import org.ksoap2.serialization.Marshal;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Maps xsd unsignedByte (0 to 255) onto Java Byte, keeping its eight bits: 200 is held as -56,
 * and {@code value & 0xFF} gives 200 back.
 */
public class UnsignedByteMarshal implements Marshal
{
    /**
     * Read the next text and keep its eight bits in a Byte.
     */
    @Override
    public Object readInstance(XmlPullParser parser, String namespace, String name, PropertyInfo property) throws IOException, XmlPullParserException
    {
        return (byte) Integer.parseInt(parser.nextText());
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
