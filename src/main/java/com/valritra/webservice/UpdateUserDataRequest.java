/*
 * Builds the UpdateUserData SOAP request, adding a UserData object as its single UserSettings
 * property, and gives its action string.
 */
package com.valritra.webservice;

import org.ksoap2.serialization.SoapObject;

public class UpdateUserDataRequest
{
    public UserData userSettings;

    public SoapObject toSoapObject()
    {
        SoapObject request = new SoapObject("http://mediaservice.example/api/2015/03/24/", "UpdateUserData");
        request.addProperty("UserSettings", userSettings);
        return request;
    }

    public String getSoapAction()
    {
        return "http://mediaservice.example/api/2015/03/24/UpdateUserData";
    }
}
