// Stand-in for ksoap2-android, the SOAP client library the project uses (no registry here serves it),
// written from the project's callers.
package org.ksoap2.serialization;

import java.util.Hashtable;

/**
 * An object the envelope reads and writes through indexed properties: index i has the element
 * name and type given by getPropertyInfo(i, ...), its value by getProperty(i), and is filled by
 * setProperty(i, value).
 */
@SuppressWarnings("rawtypes")
public interface KvmSerializable {
    Object getProperty(int index);

    int getPropertyCount();

    void getPropertyInfo(int index, Hashtable properties, PropertyInfo info);

    void setProperty(int index, Object value);
}
