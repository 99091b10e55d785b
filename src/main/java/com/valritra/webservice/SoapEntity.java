package com.valritra.webservice;

import org.ksoap2.serialization.KvmSerializable;

/**
 * Minimal abstract base class for entity objects that need their own sub-classes
 */
public abstract class SoapEntity implements KvmSerializable
{

}
