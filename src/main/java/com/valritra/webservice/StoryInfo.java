/*
 * Holds a shorter story summary of nine properties, a subset of the fields Story carries,
 * exchanged by index. Indexes 0 to 8 follow declaration order. getProperty, getPropertyInfo and
 * setProperty must map each index to the same field, element name and boxed type, with
 * getPropertyCount at 9. Fields are boxed, so unset ones stay null.
 */
package com.valritra.webservice;

import java.util.Date;
import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;

public class StoryInfo extends SoapEntity
{
    /**
     * Sent as the element id, as in Story.
     */
    public Long itemId;
    public String url;
    public Date pubDate;
    public String title;
    public String description;
    public String thumbnail;
    public String category;
    /**
     * Its wire name is channeltitle, in lowercase.
     */
    public String channelTitle;
    public Boolean queued;

    @Override
    public Object getProperty(int index) {
        // Returns the field at indexes 0 to 8; for example, index 7 gives channelTitle, and index
        // 9 or above gives null.
        switch (index)
        {
            case 0:
                return itemId;
            case 1:
                return url;
            case 2:
                return pubDate;
            case 3:
                return title;
            case 4:
                return description;
            case 5:
                return thumbnail;
            case 6:
                return category;
            case 7:
                return channelTitle;
            case 8:
                return queued;
        }
        return null;
    }

    @Override
    public int getPropertyCount() {
        // Raise this together with all three switches when adding a property.
        return 9;
    }

    @Override
    public void getPropertyInfo(int index, Hashtable hashtable, PropertyInfo propertyInfo)
    {
        // Element names equal the field names except id for itemId and channeltitle for
        // channelTitle; unknown indexes leave propertyInfo unchanged.
        switch (index)
        {
            case 0:
                propertyInfo.name = "id";
                propertyInfo.type = Long.class;
                break;
            case 1:
                propertyInfo.name = "url";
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
                propertyInfo.name = "category";
                propertyInfo.type = String.class;
                break;
            case 7:
                propertyInfo.name = "channeltitle";
                propertyInfo.type = String.class;
                break;
            case 8:
                propertyInfo.name = "queued";
                propertyInfo.type = Boolean.class;
                break;
        }
    }

    @Override
    public void setProperty(int index, Object value)
    {
        // Casts must match the declared types, so index 2 needs a Date or ClassCastException is
        // thrown. Null clears a field, and unknown indexes are ignored.
        switch (index)
        {
            case 0:
                itemId = (Long)value;
                break;
            case 1:
                url = (String)value;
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
                category = (String)value;
                break;
            case 7:
                channelTitle = (String)value;
                break;
            case 8:
                queued = (Boolean)value;
                break;
        }
    }
}
