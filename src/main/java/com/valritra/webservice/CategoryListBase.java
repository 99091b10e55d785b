package com.valritra.webservice;

import java.util.Hashtable;
import java.util.Vector;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapSerializationEnvelope;

/**
 * A Vector that the envelope treats as one repeated property: every child element is appended
 * through setProperty.
 */
public abstract class CategoryListBase<T> extends Vector<T> implements KvmSerializable
{
    /**
     * Register this list object with the Web Service
     * @param envelope Soap Envelope.
     * @param namespace XML namespace to use.
     * @param arrItemName Array item name.
     */
    public void registerArray(SoapSerializationEnvelope envelope, String namespace, String arrItemName)
    {
        // The list class is mapped before its item type, and both use the same namespace.
        envelope.addMapping(namespace, arrItemName, getClass());
        registerItemType(envelope, namespace);
    }

    /**
     * A throwaway instance is built to check the item type, so the item class needs a public
     * no-argument constructor.
     */
    @SuppressWarnings("rawtypes")
	private void registerItemType(SoapSerializationEnvelope envelope, String namespace)
    {
        Class entityType = getItemType();

        try
        {
            // Item types that are not KvmSerializable are not mapped here.
            if (entityType.newInstance() instanceof KvmSerializable)
            {
               // The empty name maps the item class under the namespace without a specific element
               // name.
               envelope.addMapping(namespace, "", entityType);
            }
        }
        catch (Exception ex)
        {
            // A failure to build the instance is only printed; registration goes on without the
            // item mapping.
            ex.printStackTrace();
        }
    }

    /**
     * Get the property info at given index.
     * @param index The index into list of expected properties.
     */
    @Override
    @SuppressWarnings({ "rawtypes"})
	public void getPropertyInfo(int index, Hashtable hashtable, PropertyInfo property)
    {
        // The index is ignored, so every slot describes the same item element and type.
        property.name = this.getElementName();
        property.type = getItemType();
    }

    /**
     * Get the property at the specified index.
     * @return Property.
     */
    @Override
    public Object getProperty(int index)
    {
        // The list returns itself for any index; the envelope sees a single property count.
        return this;
    }

    /**
     * Return the number of expected properties for this SOAP call.
     * @return The number of properties expected.
     */
    @Override
    public int getPropertyCount()
    {
        // One property stands for all items, however many elements the list holds.
        return 1;
    }

    /**
     * Set the property with given value.
     * @param index Index into list of expected properties.
     * @param value The value to set.
     */
    @Override
    public void setProperty(int index, Object value)
    {
        // Items are appended in arrival order and the index is ignored; a duplicate is added
        // again.
        this.addElement((T) value);
    }

    /**
     * Name of the element used for list items; subclasses may override it.
     * @return Name of the element.
     */
    protected String getElementName()
    {
        // Defaults to "item"; subclasses such as CategoryList override it to match the element
        // name the service uses.
        return "item";
    }

    //CHECKSTYLE:OFF
    protected abstract Class getItemType();
	
	
}
//CHECKSTYLE:ON
