/*
 * Builds the Register call: createRequest copies the five public fields into matching properties
 * of a SoapObject in the service namespace, and getSoapAction returns that namespace followed by
 * the method name.
 */
package com.valritra.webservice;

import org.ksoap2.serialization.SoapObject;

//CHECKSTYLE:OFF
public class RegisterRequest
{
	/**
	 * Fields
	 */
	public String email; //NOSONAR
	public String password; //NOSONAR
	public Integer country; //NOSONAR
	public String zip; //NOSONAR
	public Short tzOffset; //NOSONAR

    /**
     * Create Request.
     * @return SoapObject
     */
    public SoapObject createRequest()
    {
        SoapObject request = new SoapObject("http://service.example/api/2015/03/24/", "Register");
        // Properties are added in this order, which is the order their elements take in the
        // request.
        request.addProperty("Email", email);
        request.addProperty("Password", password);
        request.addProperty("Country", country);
        request.addProperty("Zip", zip);
        request.addProperty("TZOffset", tzOffset);
        return request;
    }

    /**
     * SOAPAction
     * @return SOAPAction string.
     */
    public String getSoapAction()
    {
        return "http://service.example/api/2015/03/24/Register";
    }
}
//CHECKSTYLE:ON
