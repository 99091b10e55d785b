/*
 * Represents one country record as two indexed properties for ksoap2. It maps element id to index
 * 0 and countryname to index 1, filled through setProperty and read through getProperty.
 */
package com.valritra.webservice;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;

public class Country  extends SoapEntity {

   public Integer id;
   public String countryName;


    @Override
    public Object getProperty(int index) {
        switch(index){
            case 0:
                return this.id;
            case 1:
                return this.countryName;
        }
        return null;
    }

    @Override
    public int getPropertyCount() {
        return 2;
    }

    @Override
    public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
        // The names are lowercase and must match the incoming elements exactly, or those values
        // stay null.
        switch(index){
            case 0:
                info.name = "id";
                info.type = Integer.class;
                break;
            case 1:
                info.name = "countryname";
                info.type = String.class;
                break;
        }

    }

    @Override
    public void setProperty(int index, Object value) {
        switch(index) {
            case 0:
                // The cast needs an Integer or null here; any other type throws
                // ClassCastException.
                this.id = (Integer) value;
                break;
            case 1:
                this.countryName = (String)value;
                break;
            default:
                break;
        }
    }
    @Override
    public  String toString() {
        // Returns the name alone, so a country whose name was never set yields null.
        return countryName;
    }
}
