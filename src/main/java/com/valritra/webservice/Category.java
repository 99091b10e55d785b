/*
 * Represents one category record for ksoap2's serializer. It exposes the id and categoryname
 * elements at indices 0 and 1, fills the fields through setProperty and reads them through
 * getProperty.
 */
package com.valritra.webservice;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;

public class Category extends SoapEntity {

    public Integer categoryId;   // id
    public String categoryName;  // categoryname


    @Override
    public Object getProperty(int index) {
        switch(index){
            case 0:
                return this.categoryId;
            case 1:
                return this.categoryName;

        }
        return null;
    }

    @Override
    public int getPropertyCount() {
        return 2;
    }

    @Override
    public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
        // The element names are lowercase and must match the wire names exactly. Index 0 is typed
        // Integer, which setProperty then casts to.
        switch(index){
            case 0:
                info.name = "id";
                info.type = Integer.class;
                break;
            case 1:
                info.name = "categoryname";
                info.type = String.class;
                break;
        }
    }

    @Override
    public void setProperty(int index, Object value) {
        switch(index) {
            case 0:

                // The value must already be an Integer or null, or the cast throws.
                this.categoryId = (Integer) value;
                break;
            case 1:
                this.categoryName = (String) value;
                break;
            default:
                break;
        }
    }

    @Override
    public String toString()
    {
        // Returns categoryName alone, so an unset name yields null rather than text.
        return categoryName;
    }

}
