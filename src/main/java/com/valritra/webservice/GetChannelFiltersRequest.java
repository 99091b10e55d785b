/*
 * Builds the empty GetChannelFilters SOAP request together with the SOAP action that names it.
 */
package com.valritra.webservice;

import org.ksoap2.serialization.SoapObject;

public class GetChannelFiltersRequest {
	public SoapObject toSoapObject()
	{
		return new SoapObject("http://media.example/api/2015/03/24/", "GetChannelFilters");
	}

	public String getSoapAction() {return "http://media.example/api/2015/03/24/GetChannelFilters";}

}
