// Stand-in for ksoap2-android, the SOAP client library the project uses (no registry here serves it),
// written from the project's callers.
package org.ksoap2.serialization;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Reads and writes the content of one element for the classes it is registered for (with
 * envelope.addMapping(namespace, name, class, marshal)).
 */
public interface Marshal {
    /**
     * Called with the parser on the element's start tag; returns the value. The element's
     * namespace and local name are passed on.
     */
    Object readInstance(XmlPullParser parser, String namespace, String name, PropertyInfo expected)
            throws IOException, XmlPullParserException;

    /** Writes the element's content (the start and end tags are written by the envelope). */
    void writeInstance(XmlSerializer writer, Object instance) throws IOException;

    void register(SoapSerializationEnvelope envelope);
}
