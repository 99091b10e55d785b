/*
 * Builds the empty GetCategories SOAP request and its matching SOAP action string.
 */
package com.valritra.webservice;

import org.ksoap2.serialization.SoapObject;

public class GetCategoriesRequest {
	public SoapObject toSoapObject()
	{
		return new SoapObject("http://media.example/api/2015/03/24/", "GetCategories");
	}

	public String getSoapAction() {return "http://media.example/api/2015/03/24/GetCategories";}

}
