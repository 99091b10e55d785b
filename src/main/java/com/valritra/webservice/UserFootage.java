/*
 * Holds one user-footage entry of seven text and date properties, with no ID field, exchanged by
 * indexes 0 to 6 in declaration order. getProperty, getPropertyInfo and setProperty must agree on
 * each index's field, element name and type, and getPropertyCount returns 7. Every element name
 * equals its field name.
 */
package com.valritra.webservice;

import java.util.Date;
import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;

public class UserFootage extends SoapEntity
{
    public String url;
    public String link;
    public Date pubDate;
    public String title;
    public String description;
    public String thumbnail;
    public String source;

    @Override
    public Object getProperty(int index) {
        // Returns the field for indexes 0 to 6, so index 6 gives source; any other index gives
        // null.
        switch (index)
        {
            case 0:
                return url;
            case 1:
                return link;
            case 2:
                return pubDate;
            case 3:
                return title;
            case 4:
                return description;
            case 5:
                return thumbnail;
            case 6:
                return source;
        }
        return null;
    }

    @Override
    public int getPropertyCount() {
        // One more than the highest index handled, 6; raise it when adding a case to every switch.
        return 7;
    }

    @Override
    public void getPropertyInfo(int index, Hashtable hashtable, PropertyInfo propertyInfo)
    {
        // Only index 2, pubDate, is typed Date, and the rest are String; other indexes leave
        // propertyInfo unchanged.
        switch (index)
        {
            case 0:
                propertyInfo.name = "url";
                propertyInfo.type = String.class;
                break;
            case 1:
                propertyInfo.name = "link";
                propertyInfo.type = String.class;
                break;
            case 2:
                propertyInfo.name = "pubDate";
                propertyInfo.type = Date.class;
                break;
            case 3:
                propertyInfo.name = "title";
                propertyInfo.type = String.class;
                break;
            case 4:
                propertyInfo.name = "description";
                propertyInfo.type = String.class;
                break;
            case 5:
                propertyInfo.name = "thumbnail";
                propertyInfo.type = String.class;
                break;
            case 6:
                propertyInfo.name = "source";
                propertyInfo.type = String.class;
                break;
        }
    }

    @Override
    public void setProperty(int index, Object value)
    {
        // Index 2 needs a Date and the others need a String, or the cast throws
        // ClassCastException. Null clears a field, and unknown indexes are ignored.
        switch (index)
        {
            case 0:
                url = (String)value;
                break;
            case 1:
                link = (String)value;
                break;
            case 2:
                pubDate = (Date)value;
                break;
            case 3:
                title = (String)value;
                break;
            case 4:
                description = (String)value;
                break;
            case 5:
                thumbnail = (String)value;
                break;
            case 6:
                source = (String)value;
                break;
        }
    }
}
