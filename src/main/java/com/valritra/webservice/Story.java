/*
 * Holds one story record of 22 properties, from its ID, links and dates through channel details to
 * volume, score and queue flag. Each property has a fixed index from 0 to 21. getProperty,
 * getPropertyInfo and setProperty must map the same index to the same field, element name and
 * boxed type, and getPropertyCount returns one more than the highest index. Every field is a boxed
 * type, so any property that is never set stays null.
 */
package com.valritra.webservice;

import java.util.Date;
import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;

public class Story extends SoapEntity
{
    /**
     * Travels as the element named id, not itemId.
     */
    public Long itemId;
    public String url;
    public String link;
    /**
     * Both dates are java.util.Date and are declared as Date at indexes 3 and 4.
     */
    public Date pubDate;
    public Date expDate;
    /**
     * A Short, so only values from -32768 to 32767 fit.
     */
    public Short duration;
    public String lang;
    public String title;
    public String description;
    public String thumbnail;
    public String category;
    public String copyright;
    /**
     * Sent and received as lastportionviewed, lowercased like the other compound channel names.
     */
    public Float lastPortionViewed;
    public Integer channel;
    public String channelUrl;
    public String channelTitle;
    public String channelLink;
    public String channelDescription;
    public String zip;
    /**
     * A Byte, so only values from -128 to 127 fit.
     */
    public Byte volume;
    public Double score;
    /**
     * The last index, 21; a new property would take index 22.
     */
    public Boolean queued;

    @Override
    public Object getProperty(int index) {
        // Returns the field for indexes 0 to 21 in declaration order, so for example index 19
        // returns volume.
        switch (index)
        {
            case 0:
                return itemId;
            case 1:
                return url;
            case 2:
                return link;
            case 3:
                return pubDate;
            case 4:
                return expDate;
            case 5:
                return duration;
            case 6:
                return lang;
            case 7:
                return title;
            case 8:
                return description;
            case 9:
                return thumbnail;
            case 10:
                return category;
            case 11:
                return copyright;
            case 12:
                return lastPortionViewed;
            case 13:
                return channel;
            case 14:
                return channelUrl;
            case 15:
                return channelTitle;
            case 16:
                return channelLink;
            case 17:
                return channelDescription;
            case 18:
                return zip;
            case 19:
                return volume;
            case 20:
                return score;
            case 21:
                return queued;
        }
        // Reached only for indexes outside 0 to 21, since every case returns.
        return null;
    }

    @Override
    public int getPropertyCount() {
        // Must equal the number of cases handled below; adding a field means raising this and
        // extending all three switches.
        return 22;
    }

    /**
     * Sets the element name and type for each index. Most names are the field names in lowercase,
     * so index 14, channelUrl, becomes channelurl. Index 0 uses id, and indexes 3 and 4 keep
     * pubDate and expDate as written. Indexes outside 0 to 21 leave propertyInfo untouched.
     */
    @Override
    public void getPropertyInfo(int index, Hashtable hashtable, PropertyInfo propertyInfo)
    {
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
                propertyInfo.name = "link";
                propertyInfo.type = String.class;
                break;
            case 3:
                propertyInfo.name = "pubDate";
                propertyInfo.type = Date.class;
                break;
            case 4:
                propertyInfo.name = "expDate";
                propertyInfo.type = Date.class;
                break;
            case 5:
                propertyInfo.name = "duration";
                propertyInfo.type = Short.class;
                break;
            case 6:
                propertyInfo.name = "lang";
                propertyInfo.type = String.class;
                break;
            case 7:
                propertyInfo.name = "title";
                propertyInfo.type = String.class;
                break;
            case 8:
                propertyInfo.name = "description";
                propertyInfo.type = String.class;
                break;
            case 9:
                propertyInfo.name = "thumbnail";
                propertyInfo.type = String.class;
                break;
            case 10:
                propertyInfo.name = "category";
                propertyInfo.type = String.class;
                break;
            case 11:
                propertyInfo.name = "copyright";
                propertyInfo.type = String.class;
                break;
            case 12:
                propertyInfo.name = "lastportionviewed";
                propertyInfo.type = Float.class;
                break;
            case 13:
                propertyInfo.name = "channel";
                propertyInfo.type = Integer.class;
                break;
            case 14:
                propertyInfo.name = "channelurl";
                propertyInfo.type = String.class;
                break;
            case 15:
                propertyInfo.name = "channeltitle";
                propertyInfo.type = String.class;
                break;
            case 16:
                propertyInfo.name = "channellink";
                propertyInfo.type = String.class;
                break;
            case 17:
                propertyInfo.name = "channeldescription";
                propertyInfo.type = String.class;
                break;
            case 18:
                propertyInfo.name = "zip";
                propertyInfo.type = String.class;
                break;
            case 19:
                propertyInfo.name = "volume";
                propertyInfo.type = Byte.class;
                break;
            case 20:
                propertyInfo.name = "score";
                propertyInfo.type = Double.class;
                break;
            case 21:
                propertyInfo.name = "queued";
                propertyInfo.type = Boolean.class;
                break;
        }
    }

    @Override
    public void setProperty(int index, Object value)
    {
        // Each case casts to the exact boxed type declared for that index in getPropertyInfo.
        // Index 0 needs a Long, so an Integer there throws ClassCastException. Every cast accepts
        // null, which clears the field. Unknown indexes are ignored.
        switch (index)
        {
            case 0:
                itemId = (Long)value;
                break;
            case 1:
                url = (String)value;
                break;
            case 2:
                link = (String)value;
                break;
            case 3:
                pubDate = (Date)value;
                break;
            case 4:
                expDate = (Date)value;
                break;
            case 5:
                duration = (Short)value;
                break;
            case 6:
                lang = (String)value;
                break;
            case 7:
                title = (String)value;
                break;
            case 8:
                description = (String)value;
                break;
            case 9:
                thumbnail = (String)value;
                break;
            case 10:
                category = (String)value;
                break;
            case 11:
                copyright = (String)value;
                break;
            case 12:
                lastPortionViewed = (Float)value;
                break;
            case 13:
                channel = (Integer)value;
                break;
            case 14:
                channelUrl = (String)value;
                break;
            case 15:
                channelTitle = (String)value;
                break;
            case 16:
                channelLink = (String)value;
                break;
            case 17:
                channelDescription = (String)value;
                break;
            case 18:
                zip = (String)value;
                break;
            case 19:
                volume = (Byte)value;
                break;
            case 20:
                score = (Double)value;
                break;
            case 21:
                queued = (Boolean)value;
                break;
        }
    }
}
