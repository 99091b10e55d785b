/*
 * Represents one post record with three indexed properties: id, title and description at indices
 * 0, 1 and 2. ksoap2 fills them through setProperty and reads them through getProperty.
 */
package com.valritra.webservice;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;

public class Post  extends SoapEntity {

    public Integer id;
    public String title;
    public String description;


    @Override
    public Object getProperty(int index) {
        switch(index){
            case 0:
                return this.id;
            case 1:
                return this.title;
            case 2:
                return this.description;
        }
        // Any index past 2 returns null.
        return null;
    }


    @Override
    public int getPropertyCount() {
        return 3;
    }

    @Override
    public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
        // The index-to-name order here must match getProperty and setProperty. For example, the
        // element named description at index 2 is stored into description by setProperty(2, ...).
        switch(index){
            case 0:
                info.name = "id";
                info.type = Integer.class;
                break;
            case 1:
                info.name = "title";
                info.type = String.class;
                break;
            case 2:
                info.name = "description";
                info.type = String.class;
                break;
        }

    }

    @Override
    public void setProperty(int index, Object value) {
        switch(index) {
            case 0:
                // id needs an Integer or null; title and description need String or null.
                this.id = (Integer) value;
                break;
            case 1:
                this.title = (String) value;
                break;
            case 2:
                this.description = (String) value;
                break;
            // Unknown indices are dropped silently.
            default:
                break;
        }
    }

}
