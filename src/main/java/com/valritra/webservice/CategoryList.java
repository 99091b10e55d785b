package com.valritra.webservice;

import org.ksoap2.serialization.SoapSerializationEnvelope;

/**
 * Typed list of Category items, mapped to the ArrayOfCategory type in the media namespace with
 * Category as the element name.
 */
public class CategoryList extends CategoryListBase
{
    /**
     * Return Category.class
     * @return Category.class
     */
    @Override
	protected Class<? extends Category> getItemType()
    {
        // A fresh instance is built only to read its class, so Category needs a public no-argument
        // constructor.
        return new Category().getClass();
    }

    /**
     * Register this list object with the Web Service
     * @param envelope Soap Envelope.
     */
    public void registerArray(SoapSerializationEnvelope envelope)
    {
        // The namespace has to match the one used by every request and response class, or the
        // envelope will not resolve the array type.
        super.registerArray(envelope, "http://media.example/api/2015/03/24/", "ArrayOfCategory");
    }

    /**
     * The element name
     * @return "Category"
     */
    @Override
	protected String getElementName()
    {
        return "Category";
    }
}
