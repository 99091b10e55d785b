/*
 * Describes a list of int elements held as Integer values, registered as ArrayOfInt in the service
 * namespace.
 */
package com.valritra.webservice;

import org.ksoap2.serialization.SoapSerializationEnvelope;

public class IntArray extends CategoryListBase
{
    @Override
    protected String getElementName()
    {
        return "int";
    }

    @Override
    protected Class<? extends Integer> getItemType()
    {
        return Integer.class;
    }

    /**
     * Passes the shared namespace and the ArrayOfInt type name to the base registration.
     */
    public void registerArray(SoapSerializationEnvelope soapEnvelope)
    {
        super.registerArray(soapEnvelope, "http://mediaservice.example/api/2015/03/24/", "ArrayOfInt");
    }
}
