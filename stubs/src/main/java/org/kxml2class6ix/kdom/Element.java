// Stand-in for the SOAP client library the project uses (obfuscated package name),
// written from the project's callers.
package org.kxml2class6ix.kdom;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

/** An XML element (used for SOAP header entries): a namespace, a name, and text and element children. */
public class Element {
    private static final int ELEMENT = 2;
    private static final int TEXT = 4;

    private String namespace;
    private String name;
    private final List<Object> children = new ArrayList<Object>();

    /** Returns a new element with that namespace and name (this one is left as it is). */
    public Element a(String namespace, String name) {
        Element e = new Element();
        e.namespace = namespace;
        e.name = name;
        return e;
    }

    /** Appends a child: type 4 = text (a String), 2 = element (an Element). A null text adds nothing. */
    public void a(int type, Object child) {
        if (type == TEXT) {
            if (child != null) {
                children.add(child.toString());
            }
        } else if (type == ELEMENT && child instanceof Element) {
            children.add(child);
        } else {
            throw new IllegalArgumentException("Unsupported child type " + type + ": " + child);
        }
    }

    /** Writes this element and its children in their namespaces (used by the envelope). */
    public void write(XmlSerializer out) throws IOException {
        String ns = namespace == null ? "" : namespace;
        if (ns.length() > 0 && out.getPrefix(ns, false) == null) {
            out.setPrefix("h", ns);
        }
        out.startTag(ns, name);
        for (Object child : children) {
            if (child instanceof Element) {
                ((Element) child).write(out);
            } else {
                out.text((String) child);
            }
        }
        out.endTag(ns, name);
    }
}
