/*
 * Builds the SetQueued SOAP request from an item ID and a queue flag, added in that order as
 * ItemID and QueueState, and gives its action string.
 */
package com.valritra.webservice;

import org.ksoap2.serialization.SoapObject;

public class SetQueuedRequest
{
    public Long itemId;
    public Boolean queueState;

    public SoapObject toSoapObject()
    {
        SoapObject request = new SoapObject("http://mediaservice.example/api/2015/03/24/", "SetQueued");
        request.addProperty("ItemID", itemId);
        request.addProperty("QueueState", queueState);
        return request;
    }

    public String getSoapAction()
    {
        return "http://mediaservice.example/api/2015/03/24/SetQueued";
    }
}
