/*
 * Describes a list of ChannelInfo elements whose item type is Post, and registers it as
 * ArrayOfChannelInfo in the service namespace.
 */
package com.valritra.webservice;

import org.ksoap2.serialization.SoapSerializationEnvelope;

public class ChannelInfoArray extends CategoryListBase
{
    @Override
    protected String getElementName()
    {
        return "ChannelInfo";
    }

    @Override
    protected Class<? extends Post> getItemType()
    {
        // Builds a throwaway instance only to obtain its class.
        return new Post().getClass();
    }

    public void registerArray(SoapSerializationEnvelope soapEnvelope)
    {
        super.registerArray(soapEnvelope, "http://mediaservice.example/api/2015/03/24/", "ArrayOfChannelInfo");
    }
}
