// Stand-in for ksoap2-android, the SOAP client library the project uses (no registry here serves it),
// written from the project's callers.
package org.ksoap2.serialization;

/** The element name and the type of one property of a KvmSerializable. */
public class PropertyInfo {
    /** The element name of the property. */
    public String name;
    /** The type of the property, usually a Class. */
    public Object type;
}
