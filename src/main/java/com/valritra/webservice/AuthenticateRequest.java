/*
 * Builds the SOAP request for credential authentication, adding Email then Password as properties,
 * and gives its action string.
 */
package com.valritra.webservice;

import org.ksoap2.serialization.SoapObject;

public class AuthenticateRequest
{
    public String email;
    public String password;

    public SoapObject toSoapObject()
    {
        SoapObject request = new SoapObject("http://mediaservice.example/api/2015/03/24/", "Authenticate");
        request.addProperty("Email", email);
        request.addProperty("Password", password);
        return request;
    }

    public String getSoapAction()
    {
        // Namespace plus operation name, matching the request built above.
        return "http://mediaservice.example/api/2015/03/24/Authenticate";
    }
}
