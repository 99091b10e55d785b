/*
 * Builds the QueueInAdvance call: createRequest puts itemId into the ItemID property of a
 * SoapObject in the service namespace, and getSoapAction returns that namespace followed by the
 * method name.
 */
package com.valritra.webservice;

import org.ksoap2.serialization.SoapObject;

//CHECKSTYLE:OFF
public class QueueInAdvanceRequest
{
	/**
	 * Fields
	 */
	public Long itemId; //NOSONAR

    /**
     * Create Request.
     * @return SoapObject
     */
    public SoapObject createRequest()
    {
        SoapObject request = new SoapObject("http://service.example/api/2015/03/24/", "QueueInAdvance");
        request.addProperty("ItemID", itemId);
        return request;
    }

    /**
     * SOAPAction
     * @return SOAPAction string.
     */
    public String getSoapAction()
    {
        return "http://service.example/api/2015/03/24/QueueInAdvance";
    }
}
//CHECKSTYLE:ON
