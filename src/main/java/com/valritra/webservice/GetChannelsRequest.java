package com.valritra.webservice;

import org.ksoap2.serialization.SoapObject;

//CHECKSTYLE:OFF
public class GetChannelsRequest
{
	/**
     * Create Request.
     * @return SoapObject
     */
    public SoapObject createRequest()
    {
        // The request has no parameters, so the body holds only the operation element in the
        // service namespace.
        return new SoapObject("http://service.example/api/2015/03/24/", "GetChannels");
    }

    /**
     * SOAPAction
     * @return SOAPAction string.
     */
    public String getSoapAction()
    {
        // Namespace plus operation name; it has to stay in step with the name passed to the
        // SoapObject above.
        return "http://service.example/api/2015/03/24/GetChannels";
    }

}
//CHECKSTYLE:ON
