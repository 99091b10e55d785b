/*
 * Maps the GetCategories SOAP reply onto two fields through ksoap2's indexed property interface:
 * index 0 is the category list, read from GetCategoriesResult, and index 1 is the Message string.
 */
package com.valritra.webservice;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapSerializationEnvelope;

public class GetCategoriesResponse extends SoapEntity {

	public CategoryList categories;
	public String message;

	@Override
	public Object getProperty(int index) {
		Object ret = null;
		// Indexes other than 0 and 1 return null; setProperty ignores them.
		switch(index){
		case 0: ret = this.categories; break;
		case 1: ret = this.message; break;
		}
		return ret;
	}

	@Override
	public int getPropertyCount() {return 2;}

	@Override
	public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
		switch(index){
		case 0: info.name = "GetCategoriesResult"; info.type = CategoryList.class; break;
		case 1: info.name = "Message"; info.type = String.class; break;
		}
	}

	@Override
	public void setProperty(int index, Object value) {
		switch(index){
		case 0: this.categories = (CategoryList) value; break;
		case 1: this.message = (String) value; break;
		}
	}

	/**
	 * Must be called on the envelope before parsing, so the reply element maps to this class and
	 * the list's array type is known.
	 */
	public void register(SoapSerializationEnvelope envelope){
		envelope.addMapping("http://media.example/api/2015/03/24/",  "GetCategoriesResponse", this.getClass());
		new CategoryList().registerArray(envelope);
	}
}
