/*
 * Builds the SetCategoryFilters call: createRequest places the filters IntArray in the Filters
 * property of a SoapObject, and getSoapAction returns the service namespace followed by the method
 * name.
 */
package com.valritra.webservice;

import org.ksoap2.serialization.SoapObject;

//CHECKSTYLE:OFF
public class SetCategoryFiltersRequest
{
	/**
	 * Fields
	 */
	public IntArray filters; //NOSONAR

    /**
     * Create Request.
     * @return SoapObject
     */
    public SoapObject createRequest()
    {
        SoapObject request = new SoapObject("http://service.example/api/2015/03/24/", "SetCategoryFilters");
        // Once IntArrayMarshal is registered on the envelope, it writes each item of this IntArray
        // as an int element.
        request.addProperty("Filters", filters);
        return request;
    }

    /**
     * SOAPAction
     * @return SOAPAction string.
     */
    public String getSoapAction()
    {
        return "http://service.example/api/2015/03/24/SetCategoryFilters";
    }
}
//CHECKSTYLE:ON
