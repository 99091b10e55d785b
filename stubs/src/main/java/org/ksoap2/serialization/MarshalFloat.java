// Stand-in for ksoap2-android, the SOAP client library the project uses (no registry here serves it),
// written from the project's callers.
package org.ksoap2.serialization;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * xsd:float (Float) and xsd:double (Double). A value is read as a Double when the property's type
 * is Double, otherwise as a Float. INF, -INF and NaN as in XML Schema.
 */
public class MarshalFloat implements Marshal {
    @Override
    public Object readInstance(XmlPullParser parser, String namespace, String name, PropertyInfo expected)
            throws IOException, XmlPullParserException {
        String text = parser.nextText().trim();
        if (text.length() == 0) {
            return null;
        }
        double v;
        if ("INF".equals(text)) {
            v = Double.POSITIVE_INFINITY;
        } else if ("-INF".equals(text)) {
            v = Double.NEGATIVE_INFINITY;
        } else {
            try {
                v = Double.parseDouble(text);
            } catch (NumberFormatException e) {
                throw new IOException("Not a number in <" + name + ">: " + text);
            }
        }
        boolean isDouble = expected != null && (expected.type == Double.class || expected.type == double.class);
        return isDouble ? (Object) Double.valueOf(v) : (Object) Float.valueOf((float) v);
    }

    @Override
    public void writeInstance(XmlSerializer writer, Object instance) throws IOException {
        double v = ((Number) instance).doubleValue();
        if (v == Double.POSITIVE_INFINITY) {
            writer.text("INF");
        } else if (v == Double.NEGATIVE_INFINITY) {
            writer.text("-INF");
        } else {
            writer.text(instance.toString());
        }
    }

    @Override
    public void register(SoapSerializationEnvelope envelope) {
        envelope.addMapping(envelope.xsd, "float", Float.class, this);
        envelope.addMapping(envelope.xsd, "double", Double.class, this);
    }
}
