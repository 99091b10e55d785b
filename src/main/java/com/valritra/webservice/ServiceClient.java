/*
 * Turns each remote operation into one blocking method. Each builds a SOAP 1.1 envelope around the
 * request's SoapObject, adds one header element and registers the mappings the reply needs. It
 * then posts with HttpTransportSE to endpointUrl and casts envelope.bodyIn to the expected
 * response class. The steps run in that order because mappings must be on the envelope before
 * transport.call parses the reply into bodyIn. debug and endpointUrl are the only shared state and
 * are read on every call. ServiceKeyHeader calls print transport exceptions and continue,
 * AuthHeader calls let them propagate, and callGetCountries sends no header.
 */
package com.valritra.webservice;

import org.ksoap2.serialization.MarshalFloat;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

/**
 * This class provides a Java interface to a SOAP service.
 */
public final class ServiceClient {

	/**
	 * Copied into each new envelope at the start of a call, so a change applies from the next call
	 * on.
	 */
	public boolean debug = true;
    /**
     * Passed to every HttpTransportSE; it is null until a caller assigns it, and each call uses
     * whatever value it holds when the call starts.
     */
    public String endpointUrl;
	
	
	/**
	 * The IsUserRegisteredResponse created below serves only to register its types. The object
	 * returned is the one ksoap2 built while parsing, which replaces it at the cast.
	 */
	public IsUserRegisteredResponse callIsUserRegistered(IsUserRegisteredRequest request, String serviceKey) throws Exception {
    	// 110 = SOAP 1.1
    	SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);    	
		envelope.debug = debug;
		// The body is written from this object during transport.call, so it must be set before
		// that call.
		envelope.setOutputSoapObject(request.createRequest());

		// The header is one ServiceKeyHeader element whose only child is a ServiceKey element
		// holding serviceKey as text; headerOut takes an array, here of length one.
		Element[] header = new Element[1];
		header[0] = new Element().createElement("http://service.example/api/2015/03/24/", "ServiceKeyHeader");
		
		Element credential = new Element().createElement("http://service.example/api/2015/03/24/", "ServiceKey");
		credential.addChild(Node.TEXT, serviceKey);
		header[0].addChild(Node.ELEMENT, credential);
		
		// Each call builds a fresh envelope, so a header never carries over from one call to the
		// next.
		envelope.headerOut = header;

		
		IsUserRegisteredResponse response = new IsUserRegisteredResponse();

        response.registerTypes(envelope);
        // 30000 is the timeout in milliseconds, so a silent endpoint ends the call after 30
        // seconds.
        HttpTransportSE transport = new HttpTransportSE(this.endpointUrl, 30000);
    	// Transport errors are only printed here, so execution continues and envelope.bodyIn may be
    	// unset or hold a fault, which can make the cast fail.
    	try {
    		transport.call(request.getSoapAction(), envelope);
    	} catch(Exception e) {
    		e.printStackTrace();
    	}

		response = (IsUserRegisteredResponse)envelope.bodyIn;

		return response;
	}


    /**
     * Same service-key flow as callIsUserRegistered, but the body comes from toSoapObject and the
     * cast result is returned directly without a local variable.
     */
    public AuthenticateResponse callAuthenticate(AuthenticateRequest request, String serviceKey) throws Exception {
    	SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);    	
		envelope.debug = debug;
		envelope.setOutputSoapObject(request.toSoapObject());

		Element[] header = new Element[1];
		header[0] = new Element().createElement("http://service.example/api/2015/03/24/", "ServiceKeyHeader");
		
		Element credential = new Element().createElement("http://service.example/api/2015/03/24/", "ServiceKey");
		credential.addChild(Node.TEXT, serviceKey);
		header[0].addChild(Node.ELEMENT, credential);
		
		envelope.headerOut = header;
		
		// A throwaway instance is enough because registerSoapType only records this class on the
		// envelope.
		new AuthenticateResponse().registerSoapType(envelope);
        HttpTransportSE transport = new HttpTransportSE(this.endpointUrl, 30000);

    	try {
    		transport.call(request.getSoapAction(), envelope);
    	} catch(Exception e) {
    		e.printStackTrace();
    	}

		 
		return (AuthenticateResponse)envelope.bodyIn;
	}

    /**
     * Mirrors callAuthenticate for the anonymous operation, with the mapping registered through
     * registerType.
     */
    public AuthenticateAnonymousResponse callAuthenticateAnonymous(AuthenticateAnonymousRequest request, String serviceKey) throws Exception {
    	SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);    	
		envelope.debug = debug;
		envelope.setOutputSoapObject(request.toSoapObject());

		Element[] header = new Element[1];
		header[0] = new Element().createElement("http://service.example/api/2015/03/24/", "ServiceKeyHeader");
		
		Element credential = new Element().createElement("http://service.example/api/2015/03/24/", "ServiceKey");
		credential.addChild(Node.TEXT, serviceKey);
		header[0].addChild(Node.ELEMENT, credential);
		
		envelope.headerOut = header;
		
		new AuthenticateAnonymousResponse().registerType(envelope);
        HttpTransportSE transport = new HttpTransportSE(this.endpointUrl, 30000);

    	try {
    		transport.call(request.getSoapAction(), envelope);
    	} catch(Exception e) {
    		e.printStackTrace();
    	}

		 
		return (AuthenticateAnonymousResponse)envelope.bodyIn;
	}

    /**
     * Sends the single AccessToken property from buildRequest under the ServiceKeyHeader.
     * registerSoapType runs before transport.call so that parsing inside the call can build an
     * AuthenticateFBResponse.
     */
    public AuthenticateFBResponse  callAuthenticateFB(AuthenticateFBRequest request, String serviceKey) throws Exception {
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);
        envelope.debug = debug;
        envelope.setOutputSoapObject(request.buildRequest());

        Element[] header = new Element[1];
        header[0] = new Element().createElement("http://service.example/api/2015/03/24/", "ServiceKeyHeader");

        Element credential = new Element().createElement("http://service.example/api/2015/03/24/", "ServiceKey");
        credential.addChild(Node.TEXT, serviceKey);
        header[0].addChild(Node.ELEMENT, credential);

        envelope.headerOut = header;

        new AuthenticateFBResponse().registerSoapType(envelope);
        HttpTransportSE transport = new HttpTransportSE(this.endpointUrl, 30000);

        try {
            transport.call(request.getSoapAction(), envelope);
        } catch(Exception e) {
            e.printStackTrace();
        }


        return (AuthenticateFBResponse)envelope.bodyIn;
    }

    /**
     * Adds ShortMarshal to the envelope ahead of the response mappings; both must be in place
     * before transport.call.
     */
    public RegisterResponse callRegister(RegisterRequest request, String serviceKey) throws Exception {
    	SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);    	
		envelope.debug = debug;
		envelope.setOutputSoapObject(request.createRequest());

		Element[] header = new Element[1];
		header[0] = new Element().createElement("http://service.example/api/2015/03/24/", "ServiceKeyHeader");
		
		Element credential = new Element().createElement("http://service.example/api/2015/03/24/", "ServiceKey");
		credential.addChild(Node.TEXT, serviceKey);
		header[0].addChild(Node.ELEMENT, credential);
		
		envelope.headerOut = header;

		new ShortMarshal().register(envelope);
		RegisterResponse response = new RegisterResponse();

        response.registerTypes(envelope);
        HttpTransportSE transport = new HttpTransportSE(this.endpointUrl, 30000);
    	try {
    		transport.call(request.getSoapAction(), envelope);
    	} catch(Exception e) {
    		e.printStackTrace();
    	}

		 
		return (RegisterResponse)envelope.bodyIn;
	}
    
    
    /**
     * Identical in structure to callRegister, differing only in the request and response classes.
     */
    public RegisterAnonymousResponse callRegisterAnonymous(RegisterAnonymousRequest request, String serviceKey) throws Exception {
    	SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);    	
		envelope.debug = debug;
		envelope.setOutputSoapObject(request.createRequest());

		Element[] header = new Element[1];
		header[0] = new Element().createElement("http://service.example/api/2015/03/24/", "ServiceKeyHeader");
		
		Element credential = new Element().createElement("http://service.example/api/2015/03/24/", "ServiceKey");
		credential.addChild(Node.TEXT, serviceKey);
		header[0].addChild(Node.ELEMENT, credential);
		
		envelope.headerOut = header;

		new ShortMarshal().register(envelope);
		RegisterAnonymousResponse response = new RegisterAnonymousResponse();

        response.registerTypes(envelope);
        HttpTransportSE transport = new HttpTransportSE(this.endpointUrl, 30000);
    	try {
    		transport.call(request.getSoapAction(), envelope);
    	} catch(Exception e) {
    		e.printStackTrace();
    	}

		 
		return (RegisterAnonymousResponse)envelope.bodyIn;
	}
    
    
    /**
     * Sends the body from ConvertAnonymousRequest.buildRequest, whose TZOffset property is a
     * Short, after registering ShortMarshal and the ConvertAnonymousResponse mapping on the same
     * envelope.
     */
    public ConvertAnonymousResponse callConvertAnonymous(ConvertAnonymousRequest request, String serviceKey) throws Exception {
    	SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);    	
		envelope.debug = debug;
		envelope.setOutputSoapObject(request.buildRequest());
		
		Element[] header = new Element[1];
		header[0] = new Element().createElement("http://service.example/api/2015/03/24/", "ServiceKeyHeader");
		
		Element credential = new Element().createElement("http://service.example/api/2015/03/24/", "ServiceKey");
		credential.addChild(Node.TEXT, serviceKey);
		header[0].addChild(Node.ELEMENT, credential);
		
		envelope.headerOut = header;

		new ShortMarshal().register(envelope);
		ConvertAnonymousResponse response = new ConvertAnonymousResponse();
        response.registerSoapType(envelope);
        HttpTransportSE transport = new HttpTransportSE(this.endpointUrl, 30000);
    	try {
    		transport.call(request.getSoapAction(), envelope);
    	} catch(Exception e) {
    		e.printStackTrace();
    	}

		 
		return (ConvertAnonymousResponse)envelope.bodyIn;
	}




    /**
     * First of the token-authorized calls: the header is an AuthHeader holding authToken in an
     * AuthToken child.
     */
    public GetNextStoriesResponse callGetNextStories(GetNextStoriesRequest request, String authToken) throws Exception {
    	SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);    	
		envelope.debug = debug;
		envelope.setOutputSoapObject(request.createRequest());

		Element[] header = new Element[1];
		header[0] = new Element().createElement("http://service.example/api/2015/03/24/", "AuthHeader");
		
		Element credential = new Element().createElement("http://service.example/api/2015/03/24/", "AuthToken");
		credential.addChild(Node.TEXT, authToken);
		header[0].addChild(Node.ELEMENT, credential);
		
		envelope.headerOut = header;		

		// MarshalFloat adds ksoap2's handling of float, double and decimal values to this
		// envelope.
		new MarshalFloat().register(envelope);
		GetNextStoriesResponse response = new GetNextStoriesResponse();
        response.registerTypes(envelope);
        HttpTransportSE transport = new HttpTransportSE(this.endpointUrl, 30000);

		// There is no try block, so network and parse failures reach the caller and the lines
		// below run only after a completed call.
		transport.call(request.getSoapAction(), envelope);

		response = (GetNextStoriesResponse)envelope.bodyIn;
        // A reply without a result element leaves result null; putting a new StoryArray there
        // means a returned response always has a non-null result.
        if (response.result == null)
            response.result = new StoryArray();

		return response;
	}


    /**
     * Same as callGetNextStories but without MarshalFloat; a missing result is likewise replaced
     * before returning.
     */
    public GetHistoryResponse callGetHistory(GetHistoryRequest request, String authToken) throws Exception {
    	SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);    	
		envelope.debug = debug;
		envelope.setOutputSoapObject(request.createRequest());

		Element[] header = new Element[1];
		header[0] = new Element().createElement("http://service.example/api/2015/03/24/", "AuthHeader");
		
		Element credential = new Element().createElement("http://service.example/api/2015/03/24/", "AuthToken");
		credential.addChild(Node.TEXT, authToken);
		header[0].addChild(Node.ELEMENT, credential);
		
		envelope.headerOut = header;		


        GetHistoryResponse response = new GetHistoryResponse();
        response.registerTypes(envelope);
        HttpTransportSE transport = new HttpTransportSE(this.endpointUrl, 30000);

		transport.call(request.getSoapAction(), envelope);

		response = (GetHistoryResponse)envelope.bodyIn;
        if (response.result == null)
            response.result = new StoryArray();

		return response;
	}
    
    
    /**
     * Returns the cast reply directly; only SetQueuedResponse's own mapping is registered.
     */
    public SetQueuedResponse callSetQueued(SetQueuedRequest request, String authToken) throws Exception {
    	SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);    	
		envelope.debug = debug;
		envelope.setOutputSoapObject(request.toSoapObject());

		Element[] header = new Element[1];
		header[0] = new Element().createElement("http://service.example/api/2015/03/24/", "AuthHeader");
		
		Element credential = new Element().createElement("http://service.example/api/2015/03/24/", "AuthToken");
		credential.addChild(Node.TEXT, authToken);
		header[0].addChild(Node.ELEMENT, credential);
		
		envelope.headerOut = header;		

		new SetQueuedResponse().registerType(envelope);
        HttpTransportSE transport = new HttpTransportSE(this.endpointUrl, 30000);

		transport.call(request.getSoapAction(), envelope);

		 
		return (SetQueuedResponse)envelope.bodyIn;
	}

    /**
     * Takes its body from createRequest and its mappings from
     * QueueInAdvanceResponse.registerTypes; nothing replaces a missing result here.
     */
    public QueueInAdvanceResponse callQueueInAdvance(QueueInAdvanceRequest request, String authToken) throws Exception {
    	SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);    	
		envelope.debug = debug;
		envelope.setOutputSoapObject(request.createRequest());

		Element[] header = new Element[1];
		header[0] = new Element().createElement("http://service.example/api/2015/03/24/", "AuthHeader");
		
		Element credential = new Element().createElement("http://service.example/api/2015/03/24/", "AuthToken");
		credential.addChild(Node.TEXT, authToken);
		header[0].addChild(Node.ELEMENT, credential);
		
		envelope.headerOut = header;		

		new QueueInAdvanceResponse().registerTypes(envelope);
        HttpTransportSE transport = new HttpTransportSE(this.endpointUrl, 30000);

		transport.call(request.getSoapAction(), envelope);

		 
		return (QueueInAdvanceResponse)envelope.bodyIn;
	}

    
    /**
     * Registers the reply mapping and MarshalFloat, then sends toSoapObject's body under the
     * AuthHeader.
     */
    public UpdateUserViewResponse callUpdateUserView(UpdateUserViewRequest request, String authToken) throws Exception {
    	SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);    	
		envelope.debug = debug;
		envelope.setOutputSoapObject(request.toSoapObject());

		Element[] header = new Element[1];
		header[0] = new Element().createElement("http://service.example/api/2015/03/24/", "AuthHeader");
		
		Element credential = new Element().createElement("http://service.example/api/2015/03/24/", "AuthToken");
		credential.addChild(Node.TEXT, authToken);
		header[0].addChild(Node.ELEMENT, credential);
		
		envelope.headerOut = header;		

		new UpdateUserViewResponse().registerType(envelope);
        new MarshalFloat().register(envelope);
        HttpTransportSE transport = new HttpTransportSE(this.endpointUrl, 30000);

		transport.call(request.getSoapAction(), envelope);

		 
		return (UpdateUserViewResponse)envelope.bodyIn;
	}
    
    /**
     * Same shape as callUpdateUserView, with UpdateLastViewed request and response classes.
     */
    public UpdateLastViewedResponse callUpdateLastViewed(UpdateLastViewedRequest request, String authToken) throws Exception {
    	SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);    	
		envelope.debug = debug;
		envelope.setOutputSoapObject(request.toSoapObject());

		Element[] header = new Element[1];
		header[0] = new Element().createElement("http://service.example/api/2015/03/24/", "AuthHeader");
		
		Element credential = new Element().createElement("http://service.example/api/2015/03/24/", "AuthToken");
		credential.addChild(Node.TEXT, authToken);
		header[0].addChild(Node.ELEMENT, credential);
		
		envelope.headerOut = header;		

		new UpdateLastViewedResponse().registerType(envelope);
        new MarshalFloat().register(envelope);
        HttpTransportSE transport = new HttpTransportSE(this.endpointUrl, 30000);

		transport.call(request.getSoapAction(), envelope);

		 
		return (UpdateLastViewedResponse)envelope.bodyIn;
	}
     
    /**
     * Returns the reply as parsed; unlike callGetNextStories, it does not substitute an empty
     * result.
     */
    public GetChannelsResponse callGetChannels(GetChannelsRequest request, String authToken) throws Exception {
    	SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);    	
		envelope.debug = debug;
		envelope.setOutputSoapObject(request.createRequest());

		Element[] header = new Element[1];
		header[0] = new Element().createElement("http://service.example/api/2015/03/24/", "AuthHeader");
		
		Element credential = new Element().createElement("http://service.example/api/2015/03/24/", "AuthToken");
		credential.addChild(Node.TEXT, authToken);
		header[0].addChild(Node.ELEMENT, credential);
		
		envelope.headerOut = header;		


        GetChannelsResponse response = new GetChannelsResponse();
        response.registerTypes(envelope);
        HttpTransportSE transport = new HttpTransportSE(this.endpointUrl, 30000);

		transport.call(request.getSoapAction(), envelope);

		 
		return (GetChannelsResponse)envelope.bodyIn;
	}

    
    public GetRelatedItemsResponse callGetRelatedItems(GetRelatedItemsRequest request, String authToken) throws Exception {
    	SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);    	
		envelope.debug = debug;
		envelope.setOutputSoapObject(request.createRequest());

		Element[] header = new Element[1];
		header[0] = new Element().createElement("http://service.example/api/2015/03/24/", "AuthHeader");
		
		Element credential = new Element().createElement("http://service.example/api/2015/03/24/", "AuthToken");
		credential.addChild(Node.TEXT, authToken);
		header[0].addChild(Node.ELEMENT, credential);
		
		envelope.headerOut = header;		

		GetRelatedItemsResponse response = new GetRelatedItemsResponse();
        response.registerTypes(envelope);
        HttpTransportSE transport = new HttpTransportSE(this.endpointUrl, 30000);

		transport.call(request.getSoapAction(), envelope);
		response = (GetRelatedItemsResponse)envelope.bodyIn;
        // A missing result here becomes a new StoryInfoArray, a different array type from the one
        // the story calls use.
        if (response.result == null)
            response.result = new StoryInfoArray();

		return response;
	}    

	/**
	 * Plain token-authorized read; the response instance only registers types before being
	 * replaced by the parsed one.
	 */
	public GetUserDataResponse callGetUserData(GetUserDataRequest request, String authToken) throws Exception {
    	SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);    	
		envelope.debug = debug;
		envelope.setOutputSoapObject(request.createRequest());

		Element[] header = new Element[1];
		header[0] = new Element().createElement("http://service.example/api/2015/03/24/", "AuthHeader");
		
		Element credential = new Element().createElement("http://service.example/api/2015/03/24/", "AuthToken");
		credential.addChild(Node.TEXT, authToken);
		header[0].addChild(Node.ELEMENT, credential);
		
		envelope.headerOut = header;		


        GetUserDataResponse response = new GetUserDataResponse();
        response.registerTypes(envelope);
        HttpTransportSE transport = new HttpTransportSE(this.endpointUrl, 30000);

		transport.call(request.getSoapAction(), envelope);

		 
		return (GetUserDataResponse)envelope.bodyIn;
	}    

	public UpdateUserDataResponse callUpdateUserData(UpdateUserDataRequest request, String authToken) throws Exception {
    	SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);    	
		envelope.debug = debug;
		envelope.setOutputSoapObject(request.toSoapObject());

		Element[] header = new Element[1];
		header[0] = new Element().createElement("http://service.example/api/2015/03/24/", "AuthHeader");
		
		Element credential = new Element().createElement("http://service.example/api/2015/03/24/", "AuthToken");
		credential.addChild(Node.TEXT, authToken);
		header[0].addChild(Node.ELEMENT, credential);
		
		envelope.headerOut = header;		

		// Besides the reply mapping, UserData registers its own type and MarshalFloat is added, so
		// all three are known to the envelope for this exchange.
		new UpdateUserDataResponse().registerType(envelope);
        new UserData().registerType(envelope);
        new MarshalFloat().register(envelope);
        HttpTransportSE transport = new HttpTransportSE(this.endpointUrl, 30000);

		transport.call(request.getSoapAction(), envelope);

		 
		return (UpdateUserDataResponse)envelope.bodyIn;
	}


    /**
     * Takes no key or token and never sets headerOut, so the request goes out with no SOAP header;
     * GetCountriesResponse.registerTypes is its only registration.
     */
    public GetCountriesResponse callGetCountries(GetCountriesRequest request) throws Exception {
    	SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);    	
		envelope.debug = debug;
		envelope.setOutputSoapObject(request.createRequest());


        GetCountriesResponse response = new GetCountriesResponse();
        response.registerTypes(envelope);
        HttpTransportSE transport = new HttpTransportSE(this.endpointUrl, 30000);

		transport.call(request.getSoapAction(), envelope);

		 
		return (GetCountriesResponse)envelope.bodyIn;
	}

    /**
     * Token-authorized call whose body comes from toSoapObject; registration goes through the
     * response's register method.
     */
    public GetCategoriesResponse callGetCategories(GetCategoriesRequest request, String authToken) throws Exception {
    	SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);    	
		envelope.debug = debug;
		envelope.setOutputSoapObject(request.toSoapObject());


		Element[] header = new Element[1];
		header[0] = new Element().createElement("http://service.example/api/2015/03/24/", "AuthHeader");

		Element credential = new Element().createElement("http://service.example/api/2015/03/24/", "AuthToken");
		credential.addChild(Node.TEXT, authToken);
		header[0].addChild(Node.ELEMENT, credential);

		envelope.headerOut = header;

        GetCategoriesResponse response = new GetCategoriesResponse();

        response.register(envelope);
        HttpTransportSE transport = new HttpTransportSE(this.endpointUrl, 30000);

		transport.call(request.getSoapAction(), envelope);


		return (GetCategoriesResponse)envelope.bodyIn;
	}

    /**
     * Same flow as callGetCategories, for channel filters.
     */
    public GetChannelFiltersResponse callGetChannelFilters(GetChannelFiltersRequest request, String authToken) throws Exception {
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);
        envelope.debug = debug;
        envelope.setOutputSoapObject(request.toSoapObject());


        Element[] header = new Element[1];
        header[0] = new Element().createElement("http://service.example/api/2015/03/24/", "AuthHeader");

        Element credential = new Element().createElement("http://service.example/api/2015/03/24/", "AuthToken");
        credential.addChild(Node.TEXT, authToken);
        header[0].addChild(Node.ELEMENT, credential);

        envelope.headerOut = header;

        GetChannelFiltersResponse response = new GetChannelFiltersResponse();

        response.register(envelope);
        HttpTransportSE transport = new HttpTransportSE(this.endpointUrl, 30000);

        transport.call(request.getSoapAction(), envelope);


        return (GetChannelFiltersResponse)envelope.bodyIn;
    }

    /**
     * Same flow as callGetCategories, for category filters.
     */
    public GetCategoryFiltersResponse callGetCategoryFilters(GetCategoryFiltersRequest request, String authToken) throws Exception {
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);
        envelope.debug = debug;
        envelope.setOutputSoapObject(request.toSoapObject());


        Element[] header = new Element[1];
        header[0] = new Element().createElement("http://service.example/api/2015/03/24/", "AuthHeader");

        Element credential = new Element().createElement("http://service.example/api/2015/03/24/", "AuthToken");
        credential.addChild(Node.TEXT, authToken);
        header[0].addChild(Node.ELEMENT, credential);

        envelope.headerOut = header;

        GetCategoryFiltersResponse response = new GetCategoryFiltersResponse();

        response.register(envelope);
        HttpTransportSE transport = new HttpTransportSE(this.endpointUrl, 30000);

        transport.call(request.getSoapAction(), envelope);


        return (GetCategoryFiltersResponse)envelope.bodyIn;
    }

    public SetChannelFiltersResponse callSetChannelFilters(SetChannelFiltersRequest request, String authToken) throws Exception {
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);
        envelope.debug = debug;
        envelope.setOutputSoapObject(request.toSoapObject());


        Element[] header = new Element[1];
        header[0] = new Element().createElement("http://service.example/api/2015/03/24/", "AuthHeader");

        Element credential = new Element().createElement("http://service.example/api/2015/03/24/", "AuthToken");
        credential.addChild(Node.TEXT, authToken);
        header[0].addChild(Node.ELEMENT, credential);

        envelope.headerOut = header;

        SetChannelFiltersResponse response = new SetChannelFiltersResponse();

        response.registerType(envelope);
        // IntArrayMarshal is added before transport.call because the request body is written
        // during that call.
        new IntArrayMarshal().register(envelope);

        HttpTransportSE transport = new HttpTransportSE(this.endpointUrl, 30000);

        transport.call(request.getSoapAction(), envelope);


        return (SetChannelFiltersResponse)envelope.bodyIn;
    }

    /**
     * Mirrors callSetChannelFilters, but builds the body with createRequest and registers mappings
     * with registerTypes.
     */
    public SetCategoryFiltersResponse callSetCategoryFilters(SetCategoryFiltersRequest request, String authToken) throws Exception {
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);
        envelope.debug = debug;
        envelope.setOutputSoapObject(request.createRequest());


        Element[] header = new Element[1];
        header[0] = new Element().createElement("http://service.example/api/2015/03/24/", "AuthHeader");

        Element credential = new Element().createElement("http://service.example/api/2015/03/24/", "AuthToken");
        credential.addChild(Node.TEXT, authToken);
        header[0].addChild(Node.ELEMENT, credential);

        envelope.headerOut = header;

        SetCategoryFiltersResponse response = new SetCategoryFiltersResponse();

        response.registerTypes(envelope);
        new IntArrayMarshal().register(envelope);

        HttpTransportSE transport = new HttpTransportSE(this.endpointUrl, 30000);

        transport.call(request.getSoapAction(), envelope);


        return (SetCategoryFiltersResponse)envelope.bodyIn;
    }

}
