/*
 * Builds the RegisterAnonymous call: createRequest copies countryCode and tzOffset into the
 * CountryCode and TZOffset properties of a SoapObject in the service namespace, and getSoapAction
 * returns that namespace followed by the method name.
 */
package com.valritra.webservice;

import org.ksoap2.serialization.SoapObject;

//CHECKSTYLE:OFF
public class RegisterAnonymousRequest
{
	/**
	 * Fields
	 */
	public String countryCode; //NOSONAR
	public Short tzOffset; //NOSONAR

    /**
     * Create Request.
     * @return SoapObject
     */
    public SoapObject createRequest()
    {
        SoapObject request = new SoapObject("http://service.example/api/2015/03/24/", "RegisterAnonymous");
        // Both fields are read here, so set them before calling createRequest.
        request.addProperty("CountryCode", countryCode);
        request.addProperty("TZOffset", tzOffset);
        return request;
    }

    /**
     * SOAPAction
     * @return SOAPAction string.
     */
    public String getSoapAction()
    {
        return "http://service.example/api/2015/03/24/RegisterAnonymous";
    }
}
//CHECKSTYLE:ON
