/*
 * Builds the UpdateUserView SOAP request from an item ID, a Float portion viewed and an error
 * flag. They are added as ItemID, PortionViewed and IsError in that order, and the class also
 * gives its action string.
 */
package com.valritra.webservice;

import org.ksoap2.serialization.SoapObject;

public class UpdateUserViewRequest
{
    public Long itemId;
    public Float portionViewed;
    public Boolean isError;

    public SoapObject toSoapObject()
    {
        SoapObject request = new SoapObject("http://mediaservice.example/api/2015/03/24/", "UpdateUserView");
        request.addProperty("ItemID", itemId);
        request.addProperty("PortionViewed", portionViewed);
        request.addProperty("IsError", isError);
        return request;
    }

    public String getSoapAction()
    {
        return "http://mediaservice.example/api/2015/03/24/UpdateUserView";
    }
}
