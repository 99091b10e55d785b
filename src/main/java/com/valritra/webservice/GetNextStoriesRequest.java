/*
 * Builds the GetNextStories call: createRequest turns the three public fields into properties of a
 * SoapObject in the service namespace, and getSoapAction returns that namespace followed by the
 * method name.
 */
package com.valritra.webservice;

import org.ksoap2.serialization.SoapObject;

//CHECKSTYLE:OFF
public class GetNextStoriesRequest
{
	/**
	 * Fields
	 */
	public Long overrideId; //NOSONAR
	public Float latitude; //NOSONAR
    public Float longitude; //NOSONAR

    /**
     * Create Request.
     * @return SoapObject
     */
    public SoapObject createRequest()
    {
        SoapObject request = new SoapObject("http://service.example/api/2015/03/24/", "GetNextStories");
        // The fields are read at this call, so set them before calling createRequest.
        request.addProperty("OverrideID", overrideId);
        request.addProperty("Latitude", latitude);
        request.addProperty("Longitude", longitude);
        return request;
    }

    /**
     * SOAPAction
     * @return SOAPAction string.
     */
    public String getSoapAction()
    {
        return "http://service.example/api/2015/03/24/GetNextStories";
    }
}
//CHECKSTYLE:ON
