// Stand-in for the SOAP client library the project uses (obfuscated package name),
// written from the project's callers.
package org.ksoap2class6ix.serialization;

/** The element name and the type of one property of a KvmSerializable. */
public class PropertyInfo {
    /** The element name of the property. */
    public String h;
    /** The type of the property, usually a Class. */
    public Object l;
}
