/*
 * Wraps accessToken as the AccessToken child of an AuthenticateFB SOAP request object, and
 * supplies the SOAP action that ServiceClient.callAuthenticateFB sends it with.
 */
package com.valritra.webservice;

import org.ksoap2.serialization.SoapObject;

public class AuthenticateFBRequest {

    public String getSoapAction() {
        return "http://service.example/api/2015/03/24/AuthenticateFB";
    }


    public String accessToken;



    public SoapObject buildRequest()
    {
        SoapObject request = new SoapObject("http://service.example/api/2015/03/24/", "AuthenticateFB");
        request.addProperty("AccessToken",accessToken);

        return request;
    }


}
