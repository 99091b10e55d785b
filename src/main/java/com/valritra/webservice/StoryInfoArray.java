/*
 * Describes a list of StoryInfo elements typed StoryInfo and registers it as ArrayOfStoryInfo in
 * the service namespace.
 */
package com.valritra.webservice;

import org.ksoap2.serialization.SoapSerializationEnvelope;

public class StoryInfoArray extends CategoryListBase
{
    @Override
    protected String getElementName()
    {
        return "StoryInfo";
    }

    @Override
    protected Class<? extends StoryInfo> getItemType()
    {
        // Equivalent to StoryInfo.class, with one extra allocation per call.
        return new StoryInfo().getClass();
    }

    public void registerArray(SoapSerializationEnvelope soapEnvelope)
    {
        super.registerArray(soapEnvelope, "http://mediaservice.example/api/2015/03/24/", "ArrayOfStoryInfo");
    }
}
