/*
 * Maps the GetChannelFilters SOAP reply onto two fields through ksoap2's indexed properties: index
 * 0 holds the IntArray from GetChannelFiltersResult, and index 1 holds the Message string.
 */
package com.valritra.webservice;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapSerializationEnvelope;

public class GetChannelFiltersResponse extends SoapEntity {

	public IntArray filters;
	public String message;

	@Override
	public Object getProperty(int index) {
		Object ret = null;
		// Any index other than 0 or 1 gives null, and setProperty skips it.
		switch(index){
		case 0: ret = this.filters; break;
		case 1: ret = this.message; break;
		}
		return ret;
	}

	@Override
	public int getPropertyCount() {return 2;}

	@Override
	public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
		switch(index){
		case 0: info.name = "GetChannelFiltersResult"; info.type = IntArray.class; break;
		case 1: info.name = "Message"; info.type = String.class; break;
		}
	}

	@Override
	public void setProperty(int index, Object value) {
		switch(index){
		case 0: this.filters = (IntArray) value; break;
		case 1: this.message = (String) value; break;
		}
	}

	/**
	 * Registers this reply class and the integer array type; this must happen before the envelope
	 * parses a response.
	 */
	public void register(SoapSerializationEnvelope envelope){
		envelope.addMapping("http://media.example/api/2015/03/24/",  "GetChannelFiltersResponse", this.getClass());
		new IntArray().registerArray(envelope);
	}
}
