/*
 * Builds the SetChannelFilters SOAP request, passing an IntArray of filter values as its single
 * Filters property, and gives its action string.
 */
package com.valritra.webservice;

import org.ksoap2.serialization.SoapObject;

public class SetChannelFiltersRequest
{
    public IntArray filters;

    public SoapObject toSoapObject()
    {
        SoapObject request = new SoapObject("http://mediaservice.example/api/2015/03/24/", "SetChannelFilters");
        request.addProperty("Filters", filters);
        return request;
    }

    public String getSoapAction()
    {
        return "http://mediaservice.example/api/2015/03/24/SetChannelFilters";
    }
}
