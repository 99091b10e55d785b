/*
 * Describes a list of Country elements, each typed Country, and registers it as ArrayOfCountry in
 * the service namespace.
 */
package com.valritra.webservice;

import org.ksoap2.serialization.SoapSerializationEnvelope;

public class CountryArray extends CategoryListBase
{
    @Override
    protected String getElementName()
    {
        return "Country";
    }
    @Override
    protected Class<? extends Country> getItemType()
    {
        // Same result as Country.class, but allocates an instance on every call.
        return new Country().getClass();
    }

    public void registerArray(SoapSerializationEnvelope soapEnvelope)
    {
        super.registerArray(soapEnvelope, "http://mediaservice.example/api/2015/03/24/", "ArrayOfCountry");
    }
}
