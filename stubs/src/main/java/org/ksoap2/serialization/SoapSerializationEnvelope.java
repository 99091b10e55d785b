// Stand-in for ksoap2-android, the SOAP client library the project uses (no registry here serves it),
// written from the project's callers.
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import android.util.Xml;

/**
 * A SOAP 1.1 envelope: the header elements and the body to send, the type mappings, and the body
 * that came back.
 *
 * Writing: the body SoapObject is an element in its namespace, each property a child element in
 * that namespace. null is written as xsi:nil="true"; String, Integer, Long and Boolean as text;
 * any other value through the Marshal registered for its class; a KvmSerializable as an element
 * whose children are its properties (a list one child per item, named by its property info).
 *
 * Reading: the body's first element is looked up by (namespace, name) among the mappings. A
 * mapped KvmSerializable class is instantiated and filled: each child element is matched by local
 * name (its namespace is ignored) to a property info name and read as that property's type.
 * Unmatched children are skipped. An unmapped body element becomes a SoapObject holding its name.
 * A SOAP Fault throws an IOException whose message is the faultstring.
 */
public class SoapSerializationEnvelope {
    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    private static final String XSD = "http://www.w3.org/2001/XMLSchema";

    /** Debug flag (set from the client; this stand-in keeps no dumps). */
    public boolean debug;
    /** The header elements to send. */
    public Element[] headerOut;
    /** The body that came back (null until a reply has been read). */
    public Object bodyIn;
    /** The XML Schema namespace. */
    public String xsd = XSD;

    private Object body;
    private final List<Mapping> mappings = new ArrayList<Mapping>();

    private static final class Mapping {
        final String namespace;
        final String name;
        final Class<?> type;
        final Marshal marshal;

        Mapping(String namespace, String name, Class<?> type, Marshal marshal) {
            this.namespace = namespace;
            this.name = name;
            this.type = type;
            this.marshal = marshal;
        }
    }

    /** @param version 110 = SOAP 1.1, the only version written and read. */
    public SoapSerializationEnvelope(int version) {
        if (version != 110) {
            throw new IllegalArgumentException("Only SOAP 1.1 (110) is supported, not " + version);
        }
    }

    /** Sets the body to send. */
    public void setOutputSoapObject(Object body) {
        this.body = body;
    }

    public void addMapping(String namespace, String name, Class<?> type) {
        addMapping(namespace, name, type, null);
    }

    public void addMapping(String namespace, String name, Class<?> type, Marshal marshal) {
        mappings.add(new Mapping(namespace, name, type, marshal));
    }

    // ---- writing ----

    /** Writes the envelope (header and body) as UTF-8 XML (used by the transport). */
    public void write(OutputStream out) throws IOException {
        XmlSerializer s = Xml.newSerializer();
        s.setOutput(out, "UTF-8");
        s.startDocument("UTF-8", null);
        s.setPrefix("soap", ENV);
        s.setPrefix("xsi", XSI);
        s.setPrefix("xsd", XSD);
        s.startTag(ENV, "Envelope");
        if (headerOut != null && headerOut.length > 0) {
            s.startTag(ENV, "Header");
            for (Element e : headerOut) {
                if (e != null) {
                    e.write(s);
                }
            }
            s.endTag(ENV, "Header");
        }
        s.startTag(ENV, "Body");
        if (body instanceof SoapObject) {
            SoapObject so = (SoapObject) body;
            String ns = so.namespace == null ? "" : so.namespace;
            if (ns.length() > 0) {
                s.setPrefix("m", ns);
            }
            s.startTag(ns, so.name);
            for (int i = 0; i < so.names.size(); i++) {
                writeValue(s, ns, so.names.get(i), so.values.get(i));
            }
            s.endTag(ns, so.name);
        } else if (body != null) {
            throw new IOException("The body to send must be a SoapObject: " + body.getClass().getName());
        }
        s.endTag(ENV, "Body");
        s.endTag(ENV, "Envelope");
        s.endDocument();
        s.flush();
    }

    private void writeValue(XmlSerializer s, String ns, String name, Object value) throws IOException {
        s.startTag(ns, name);
        if (value == null) {
            s.attribute(XSI, "nil", "true");
        } else if (value instanceof String || value instanceof Integer || value instanceof Long) {
            s.text(value.toString());
        } else if (value instanceof Boolean) {
            s.text(((Boolean) value) ? "true" : "false");
        } else if (marshalFor(value.getClass()) != null) {
            marshalFor(value.getClass()).writeInstance(s, value);
        } else if (value instanceof KvmSerializable) {
            KvmSerializable k = (KvmSerializable) value;
            if (k instanceof List) {
                PropertyInfo item = info(k, 0);
                for (Object v : (List<?>) k) {
                    writeValue(s, ns, item.name, v);
                }
            } else {
                for (int i = 0; i < k.getPropertyCount(); i++) {
                    writeValue(s, ns, info(k, i).name, k.getProperty(i));
                }
            }
        } else {
            throw new IOException("No marshal registered for " + value.getClass().getName() + " (element " + name + ")");
        }
        s.endTag(ns, name);
    }

    // ---- reading ----

    /**
     * Reads a SOAP reply and sets {@link #bodyIn} to its body. A Fault throws an IOException with the
     * faultstring; XML that is not a SOAP envelope throws an XmlPullParserException (used by the
     * transport).
     */
    public void parse(InputStream in) throws IOException, XmlPullParserException {
        XmlPullParser p = Xml.newPullParser();
        p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        p.setInput(in, null);
        int ev = p.next();
        while (ev != XmlPullParser.START_TAG && ev != XmlPullParser.END_DOCUMENT) {
            ev = p.next();
        }
        if (ev != XmlPullParser.START_TAG || !ENV.equals(p.getNamespace()) || !"Envelope".equals(p.getName())) {
            throw new XmlPullParserException("Not a SOAP 1.1 envelope");
        }
        int envelopeDepth = p.getDepth();
        boolean sawBody = false;
        Object result = null;
        while (nextChild(p, envelopeDepth)) {
            if (ENV.equals(p.getNamespace()) && "Body".equals(p.getName())) {
                sawBody = true;
                int bodyDepth = p.getDepth();
                boolean first = true;
                while (nextChild(p, bodyDepth)) {
                    if (first && ENV.equals(p.getNamespace()) && "Fault".equals(p.getName())) {
                        throw fault(p);
                    }
                    if (first) {
                        result = readBodyElement(p);
                        first = false;
                    } else {
                        skip(p);
                    }
                }
            } else {
                skip(p);
            }
        }
        if (!sawBody) {
            throw new XmlPullParserException("SOAP envelope without a Body");
        }
        bodyIn = result;
    }

    private IOException fault(XmlPullParser p) throws IOException, XmlPullParserException {
        String code = null;
        String text = null;
        int depth = p.getDepth();
        while (nextChild(p, depth)) {
            if ("faultstring".equals(p.getName())) {
                text = readText(p);
            } else if ("faultcode".equals(p.getName())) {
                code = readText(p);
            } else {
                skip(p);
            }
        }
        return new IOException(text != null ? text : "SOAP fault " + code);
    }

    private Object readBodyElement(XmlPullParser p) throws IOException, XmlPullParserException {
        String ns = p.getNamespace();
        String name = p.getName();
        for (Mapping m : mappings) {
            if (m.name != null && m.name.length() > 0 && m.name.equals(name) && ns.equals(m.namespace)) {
                PropertyInfo info = new PropertyInfo();
                info.name = name;
                info.type = m.type;
                return readValue(p, info);
            }
        }
        skip(p);
        return new SoapObject(ns, name);
    }

    /** Reads the element the parser is on as the property's type; ends on its end tag. */
    private Object readValue(XmlPullParser p, PropertyInfo info) throws IOException, XmlPullParserException {
        int depth = p.getDepth();
        String ns = p.getNamespace();
        String name = p.getName();
        String nil = p.getAttributeValue(XSI, "nil");
        Object value;
        if ("true".equals(nil) || "1".equals(nil)) {
            value = null;
        } else {
            Class<?> type = info.type instanceof Class ? boxed((Class<?>) info.type) : String.class;
            if (type == String.class || type == Object.class) {
                value = p.nextText();
            } else if (type == Integer.class) {
                String t = p.nextText().trim();
                value = t.length() == 0 ? null : Integer.valueOf(t);
            } else if (type == Long.class) {
                String t = p.nextText().trim();
                value = t.length() == 0 ? null : Long.valueOf(t);
            } else if (type == Boolean.class) {
                String t = p.nextText().trim();
                value = t.length() == 0 ? null : Boolean.valueOf("true".equals(t) || "1".equals(t));
            } else if (marshalFor(type) != null) {
                value = marshalFor(type).readInstance(p, ns, name, info);
            } else if (KvmSerializable.class.isAssignableFrom(type)) {
                value = readObject(p, type);
            } else {
                throw new IOException("No marshal registered for " + type.getName() + " (element " + name + ")");
            }
        }
        while (!(p.getEventType() == XmlPullParser.END_TAG && p.getDepth() == depth)) {
            if (p.next() == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("Unexpected end of document in <" + name + ">");
            }
        }
        return value;
    }

    private KvmSerializable readObject(XmlPullParser p, Class<?> type) throws IOException, XmlPullParserException {
        KvmSerializable obj;
        try {
            obj = (KvmSerializable) type.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new IOException("Cannot create " + type.getName() + ": " + e);
        }
        int depth = p.getDepth();
        if (obj instanceof List) {
            PropertyInfo item = info(obj, 0);
            while (nextChild(p, depth)) {
                if (p.getName().equals(item.name)) {
                    obj.setProperty(0, readValue(p, item));
                } else {
                    skip(p);
                }
            }
        } else {
            PropertyInfo[] infos = new PropertyInfo[obj.getPropertyCount()];
            for (int i = 0; i < infos.length; i++) {
                infos[i] = info(obj, i);
            }
            while (nextChild(p, depth)) {
                int index = -1;
                for (int i = 0; i < infos.length && index < 0; i++) {
                    if (p.getName().equals(infos[i].name)) {
                        index = i;
                    }
                }
                if (index < 0) {
                    skip(p);
                } else {
                    obj.setProperty(index, readValue(p, infos[index]));
                }
            }
        }
        return obj;
    }

    /** Moves to the next child start tag of the element at depth; false at that element's end tag. */
    private static boolean nextChild(XmlPullParser p, int depth) throws IOException, XmlPullParserException {
        while (true) {
            int ev = p.next();
            if (ev == XmlPullParser.START_TAG) {
                return true;
            }
            if (ev == XmlPullParser.END_TAG && p.getDepth() == depth) {
                return false;
            }
            if (ev == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("Unexpected end of document");
            }
        }
    }

    /** Skips the element the parser is on, ending on its end tag. */
    private static void skip(XmlPullParser p) throws IOException, XmlPullParserException {
        int depth = p.getDepth();
        while (nextChild(p, depth)) {
            skip(p);
        }
    }

    /** The text content of the element the parser is on (nested elements are skipped). */
    private static String readText(XmlPullParser p) throws IOException, XmlPullParserException {
        StringBuilder sb = new StringBuilder();
        int depth = p.getDepth();
        while (true) {
            int ev = p.next();
            if (ev == XmlPullParser.TEXT) {
                sb.append(p.getText());
            } else if (ev == XmlPullParser.START_TAG) {
                skip(p);
            } else if (ev == XmlPullParser.END_TAG && p.getDepth() == depth) {
                return sb.toString();
            } else if (ev == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("Unexpected end of document");
            }
        }
    }

    // ---- helpers ----

    private Marshal marshalFor(Class<?> type) {
        for (Mapping m : mappings) {
            if (m.marshal != null && m.type == type) {
                return m.marshal;
            }
        }
        return null;
    }

    private static PropertyInfo info(KvmSerializable k, int index) {
        PropertyInfo info = new PropertyInfo();
        k.getPropertyInfo(index, new Hashtable<Object, Object>(), info);
        return info;
    }

    private static Class<?> boxed(Class<?> c) {
        if (!c.isPrimitive()) {
            return c;
        }
        if (c == int.class) {
            return Integer.class;
        }
        if (c == long.class) {
            return Long.class;
        }
        if (c == boolean.class) {
            return Boolean.class;
        }
        if (c == short.class) {
            return Short.class;
        }
        if (c == float.class) {
            return Float.class;
        }
        if (c == double.class) {
            return Double.class;
        }
        if (c == byte.class) {
            return Byte.class;
        }
        return c;
    }
}
