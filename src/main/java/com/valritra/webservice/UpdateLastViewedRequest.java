/*
 * Builds the UpdateLastViewed SOAP request with an item ID and a Float portion viewed, added as
 * ItemID then PortionViewed, and gives its action string.
 */
package com.valritra.webservice;

import org.ksoap2.serialization.SoapObject;

public class UpdateLastViewedRequest
{
    public Long itemId;
    public Float portionViewed;

    public SoapObject toSoapObject()
    {
        SoapObject request = new SoapObject("http://mediaservice.example/api/2015/03/24/", "UpdateLastViewed");
        request.addProperty("ItemID", itemId);
        request.addProperty("PortionViewed", portionViewed);
        return request;
    }

    public String getSoapAction()
    {
        return "http://mediaservice.example/api/2015/03/24/UpdateLastViewed";
    }
}
