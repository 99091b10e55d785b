/*
 * Builds the SOAP request for anonymous authentication, carrying one user GUID, and gives the
 * action string sent with it.
 */
package com.valritra.webservice;

import org.ksoap2.serialization.SoapObject;

public class AuthenticateAnonymousRequest
{
    public String userGuid;

    public SoapObject toSoapObject()
    {
        SoapObject request = new SoapObject("http://mediaservice.example/api/2015/03/24/", "AuthenticateAnonymous");
        request.addProperty("UserGuid", userGuid);
        return request;
    }

    public String getSoapAction()
    {
        // Namespace plus operation name; keep it in step with the namespace used above.
        return "http://mediaservice.example/api/2015/03/24/AuthenticateAnonymous";
    }
}
