/*
 * Collects the fields of a ConvertAnonymous call and copies them, in a fixed order, into a
 * SoapObject. ServiceClient.callConvertAnonymous sends that object under the action returned by
 * getSoapAction.
 */
package com.valritra.webservice;

import org.ksoap2.serialization.SoapObject;

/*
                 * <UserGuid>string</UserGuid>
                 * <Email>string</Email>
		         * <Password>string</Password>
                 * <Country>int</Country>
                 * <Zip>string</Zip>
                 * <TZOffset>short</TZOffset>
                 */

public class ConvertAnonymousRequest {


    public String getSoapAction() {
        return "http://service.example/api/2015/03/24/ConvertAnonymous";
    }

    public String userGuid;
    public String email;
    public String password;
    public Integer country;
    public String zip;
    public Short tzOffset;

    public SoapObject buildRequest()
    {
        SoapObject request = new SoapObject("http://service.example/api/2015/03/24/", "ConvertAnonymous");
        // Properties are appended in call order, so reordering these lines reorders the child
        // elements in the outgoing XML.
        request.addProperty("UserGuid", userGuid);
        request.addProperty("Email", email);
        request.addProperty("Password",password);
        request.addProperty("Country", country);
        request.addProperty("Zip", zip);
        // tzOffset is a Short; callConvertAnonymous registers ShortMarshal on the envelope before
        // this object is serialized.
        request.addProperty("TZOffset", tzOffset);

        return request;
    }
}
