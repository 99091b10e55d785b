/*
 * Describes a list of Story elements typed as Story and registers it as ArrayOfStory in the
 * service namespace.
 */
package com.valritra.webservice;

import org.ksoap2.serialization.SoapSerializationEnvelope;

/**
 * Binds the base class's item type parameter to Story.
 */
public class StoryArray extends CategoryListBase<Story>
{
    @Override
    protected String getElementName()
    {
        return "Story";
    }

    @Override
    protected Class<? extends Story> getItemType()
    {
        return new Story().getClass();
    }

    public void registerArray(SoapSerializationEnvelope soapEnvelope)
    {
        super.registerArray(soapEnvelope, "http://mediaservice.example/api/2015/03/24/", "ArrayOfStory");
    }
}
