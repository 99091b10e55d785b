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
	 * debug is copied into every envelope as it is built, so changing it affects only later calls.
	 */
	public boolean debug = true;
    public String endpointUrl;
	
	
	/**
	 * Every call builds a fresh envelope, a header, type mappings and a transport. Nothing is
	 * shared between calls except debug and endpointUrl.
	 */
	public IsUserRegisteredResponse callIsUserRegistered(IsUserRegisteredRequest request, String serviceKey) throws Exception {
    	// 110 = SOAP 1.1
    	SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);    	
		envelope.q = debug;
		envelope.a(request.createRequest());

		// The ServiceKeyHeader wraps a single ServiceKey text child. Operations before login use
		// this header instead of AuthHeader.
		Element[] header = new Element[1];
		header[0] = new Element().createElement("http://service.example/api/2015/03/24/", "ServiceKeyHeader");
		
		Element credential = new Element().createElement("http://service.example/api/2015/03/24/", "ServiceKey");
		credential.addChild(Node.TEXT, serviceKey);
		header[0].addChild(Node.ELEMENT, credential);
		
		// The header must be set before the transport call, because the transport serializes the
		// envelope when it sends.
		envelope.d = header;

		
		IsUserRegisteredResponse response = new IsUserRegisteredResponse();

        // The response type is registered before sending so that the reply is deserialized into
        // IsUserRegisteredResponse rather than a generic object.
        response.registerTypes(envelope);
        // The timeout is 30000 ms, which is 30 seconds, and the same value is used by every call.
        HttpTransportSE transport = new HttpTransportSE(this.endpointUrl, 30000);
    	// Transport errors are only printed here, so execution continues and envelope.a may be
    	// unset or hold a fault, which can make the cast fail.
    	try {
    		transport.a(request.getSoapAction(), envelope);
    	} catch(Exception e) {
    		e.printStackTrace();
    	}

		response = (IsUserRegisteredResponse)envelope.a;

		return response;
	}


    /**
     * Same flow as callIsUserRegistered, but the request is built with toSoapObject and
     * registration goes through registerSoapType.
     */
    public AuthenticateResponse callAuthenticate(AuthenticateRequest request, String serviceKey) throws Exception {
    	SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);    	
		envelope.q = debug;
		envelope.a(request.toSoapObject());

		Element[] header = new Element[1];
		header[0] = new Element().createElement("http://service.example/api/2015/03/24/", "ServiceKeyHeader");
		
		Element credential = new Element().createElement("http://service.example/api/2015/03/24/", "ServiceKey");
		credential.addChild(Node.TEXT, serviceKey);
		header[0].addChild(Node.ELEMENT, credential);
		
		envelope.d = header;
		
		AuthenticateResponse  r = new AuthenticateResponse();
        r.registerSoapType(envelope);
        HttpTransportSE transport = new HttpTransportSE(this.endpointUrl, 30000);

    	try {
    		transport.a(request.getSoapAction(), envelope);
    	} catch(Exception e) {
    		e.printStackTrace();
    	}

		 
		// If the send failed, the returned value may be null or the cast may throw, because the
		// exception was swallowed above.
		return (AuthenticateResponse)envelope.a;
	}

    public AuthenticateAnonymousResponse callAuthenticateAnonymous(AuthenticateAnonymousRequest request, String serviceKey) throws Exception {
    	SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);    	
		envelope.q = debug;
		envelope.a(request.toSoapObject());

		Element[] header = new Element[1];
		header[0] = new Element().createElement("http://service.example/api/2015/03/24/", "ServiceKeyHeader");
		
		Element credential = new Element().createElement("http://service.example/api/2015/03/24/", "ServiceKey");
		credential.addChild(Node.TEXT, serviceKey);
		header[0].addChild(Node.ELEMENT, credential);
		
		envelope.d = header;
		
		AuthenticateAnonymousResponse  r = new AuthenticateAnonymousResponse();
        r.registerType(envelope);
        HttpTransportSE transport = new HttpTransportSE(this.endpointUrl, 30000);

    	try {
    		transport.a(request.getSoapAction(), envelope);
    	} catch(Exception e) {
    		e.printStackTrace();
    	}

		 
		return (AuthenticateAnonymousResponse)envelope.a;
	}

    /**
     * Facebook login: accessToken goes in the body and serviceKey goes in the ServiceKeyHeader.
     */
    public AuthenticateFBResponse  callAuthenticateFB(AuthenticateFBRequest request, String serviceKey) throws Exception {
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);
        envelope.q = debug;
        envelope.a(request.buildRequest());

        Element[] header = new Element[1];
        header[0] = new Element().createElement("http://service.example/api/2015/03/24/", "ServiceKeyHeader");

        Element credential = new Element().createElement("http://service.example/api/2015/03/24/", "ServiceKey");
        credential.addChild(Node.TEXT, serviceKey);
        header[0].addChild(Node.ELEMENT, credential);

        envelope.d = header;

        AuthenticateFBResponse  r = new AuthenticateFBResponse ();
        r.registerSoapType(envelope);
        HttpTransportSE transport = new HttpTransportSE(this.endpointUrl, 30000);

        try {
            transport.a(request.getSoapAction(), envelope);
        } catch(Exception e) {
            e.printStackTrace();
        }


        return (AuthenticateFBResponse)envelope.a;
    }

    public RegisterResponse callRegister(RegisterRequest request, String serviceKey) throws Exception {
    	SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);    	
		envelope.q = debug;
		envelope.a(request.createRequest());

		Element[] header = new Element[1];
		header[0] = new Element().createElement("http://service.example/api/2015/03/24/", "ServiceKeyHeader");
		
		Element credential = new Element().createElement("http://service.example/api/2015/03/24/", "ServiceKey");
		credential.addChild(Node.TEXT, serviceKey);
		header[0].addChild(Node.ELEMENT, credential);
		
		envelope.d = header;

		// The ShortMarshal is registered so that Short fields in the request can be serialized.
		new ShortMarshal().register(envelope);
		RegisterResponse response = new RegisterResponse();

        response.registerTypes(envelope);
        HttpTransportSE transport = new HttpTransportSE(this.endpointUrl, 30000);
    	try {
    		transport.a(request.getSoapAction(), envelope);
    	} catch(Exception e) {
    		e.printStackTrace();
    	}

		 
		return (RegisterResponse)envelope.a;
	}
    
    
    public RegisterAnonymousResponse callRegisterAnonymous(RegisterAnonymousRequest request, String serviceKey) throws Exception {
    	SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);    	
		envelope.q = debug;
		envelope.a(request.createRequest());

		Element[] header = new Element[1];
		header[0] = new Element().createElement("http://service.example/api/2015/03/24/", "ServiceKeyHeader");
		
		Element credential = new Element().createElement("http://service.example/api/2015/03/24/", "ServiceKey");
		credential.addChild(Node.TEXT, serviceKey);
		header[0].addChild(Node.ELEMENT, credential);
		
		envelope.d = header;

		new ShortMarshal().register(envelope);
		RegisterAnonymousResponse response = new RegisterAnonymousResponse();

        response.registerTypes(envelope);
        HttpTransportSE transport = new HttpTransportSE(this.endpointUrl, 30000);
    	try {
    		transport.a(request.getSoapAction(), envelope);
    	} catch(Exception e) {
    		e.printStackTrace();
    	}

		 
		return (RegisterAnonymousResponse)envelope.a;
	}
    
    
    public ConvertAnonymousResponse callConvertAnonymous(ConvertAnonymousRequest request, String serviceKey) throws Exception {
    	SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);    	
		envelope.q = debug;
		envelope.a(request.buildRequest());
		
		Element[] header = new Element[1];
		header[0] = new Element().createElement("http://service.example/api/2015/03/24/", "ServiceKeyHeader");
		
		Element credential = new Element().createElement("http://service.example/api/2015/03/24/", "ServiceKey");
		credential.addChild(Node.TEXT, serviceKey);
		header[0].addChild(Node.ELEMENT, credential);
		
		envelope.d = header;

		// It is needed for the Short tzOffset in ConvertAnonymousRequest.
		new ShortMarshal().register(envelope);
		ConvertAnonymousResponse response = new ConvertAnonymousResponse();
        response.registerSoapType(envelope);
        HttpTransportSE transport = new HttpTransportSE(this.endpointUrl, 30000);
    	try {
    		transport.a(request.getSoapAction(), envelope);
    	} catch(Exception e) {
    		e.printStackTrace();
    	}

		 
		return (ConvertAnonymousResponse)envelope.a;
	}




    /**
     * Calls from here on use AuthHeader/AuthToken instead of the service key, and transport
     * exceptions propagate to the caller.
     */
    public GetNextStoriesResponse callGetNextStories(GetNextStoriesRequest request, String authToken) throws Exception {
    	SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);    	
		envelope.q = debug;
		envelope.a(request.createRequest());

		Element[] header = new Element[1];
		header[0] = new Element().createElement("http://service.example/api/2015/03/24/", "AuthHeader");
		
		Element credential = new Element().createElement("http://service.example/api/2015/03/24/", "AuthToken");
		credential.addChild(Node.TEXT, authToken);
		header[0].addChild(Node.ELEMENT, credential);
		
		envelope.d = header;		

		// The MarshalFloat is registered so that float or double values in the reply can be
		// deserialized.
		new MarshalFloat().register(envelope);
		GetNextStoriesResponse response = new GetNextStoriesResponse();
        response.registerTypes(envelope);
        HttpTransportSE transport = new HttpTransportSE(this.endpointUrl, 30000);

		transport.a(request.getSoapAction(), envelope);

		response = (GetNextStoriesResponse)envelope.a;
        // A missing result is replaced by an empty StoryArray so that callers never see a null
        // list.
        if (response.result == null)
            response.result = new StoryArray();

		return response;
	}


    public GetHistoryResponse callGetHistory(GetHistoryRequest request, String authToken) throws Exception {
    	SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);    	
		envelope.q = debug;
		envelope.a(request.createRequest());

		Element[] header = new Element[1];
		header[0] = new Element().createElement("http://service.example/api/2015/03/24/", "AuthHeader");
		
		Element credential = new Element().createElement("http://service.example/api/2015/03/24/", "AuthToken");
		credential.addChild(Node.TEXT, authToken);
		header[0].addChild(Node.ELEMENT, credential);
		
		envelope.d = header;		


        GetHistoryResponse response = new GetHistoryResponse();
        response.registerTypes(envelope);
        HttpTransportSE transport = new HttpTransportSE(this.endpointUrl, 30000);

		transport.a(request.getSoapAction(), envelope);

		response = (GetHistoryResponse)envelope.a;
        // The same empty-array default as in callGetNextStories applies here.
        if (response.result == null)
            response.result = new StoryArray();

		return response;
	}
    
    
    public SetQueuedResponse callSetQueued(SetQueuedRequest request, String authToken) throws Exception {
    	SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);    	
		envelope.q = debug;
		envelope.a(request.toSoapObject());

		Element[] header = new Element[1];
		header[0] = new Element().createElement("http://service.example/api/2015/03/24/", "AuthHeader");
		
		Element credential = new Element().createElement("http://service.example/api/2015/03/24/", "AuthToken");
		credential.addChild(Node.TEXT, authToken);
		header[0].addChild(Node.ELEMENT, credential);
		
		envelope.d = header;		

		SetQueuedResponse r = new SetQueuedResponse();
        r.registerType(envelope);
        HttpTransportSE transport = new HttpTransportSE(this.endpointUrl, 30000);

		transport.a(request.getSoapAction(), envelope);

		 
		return (SetQueuedResponse)envelope.a;
	}

    public QueueInAdvanceResponse callQueueInAdvance(QueueInAdvanceRequest request, String authToken) throws Exception {
    	SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);    	
		envelope.q = debug;
		envelope.a(request.createRequest());

		Element[] header = new Element[1];
		header[0] = new Element().createElement("http://service.example/api/2015/03/24/", "AuthHeader");
		
		Element credential = new Element().createElement("http://service.example/api/2015/03/24/", "AuthToken");
		credential.addChild(Node.TEXT, authToken);
		header[0].addChild(Node.ELEMENT, credential);
		
		envelope.d = header;		

		QueueInAdvanceResponse r = new QueueInAdvanceResponse();
        r.registerTypes(envelope);
        HttpTransportSE transport = new HttpTransportSE(this.endpointUrl, 30000);

		transport.a(request.getSoapAction(), envelope);

		 
		return (QueueInAdvanceResponse)envelope.a;
	}

    
    public UpdateUserViewResponse callUpdateUserView(UpdateUserViewRequest request, String authToken) throws Exception {
    	SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);    	
		envelope.q = debug;
		envelope.a(request.toSoapObject());

		Element[] header = new Element[1];
		header[0] = new Element().createElement("http://service.example/api/2015/03/24/", "AuthHeader");
		
		Element credential = new Element().createElement("http://service.example/api/2015/03/24/", "AuthToken");
		credential.addChild(Node.TEXT, authToken);
		header[0].addChild(Node.ELEMENT, credential);
		
		envelope.d = header;		

		UpdateUserViewResponse r = new UpdateUserViewResponse();
        r.registerType(envelope);
        // The MarshalFloat must be added before sending so that float fields in the request
        // serialize.
        MarshalFloat c = new MarshalFloat();
        c.register(envelope);
        HttpTransportSE transport = new HttpTransportSE(this.endpointUrl, 30000);

		transport.a(request.getSoapAction(), envelope);

		 
		return (UpdateUserViewResponse)envelope.a;
	}
    
    public UpdateLastViewedResponse callUpdateLastViewed(UpdateLastViewedRequest request, String authToken) throws Exception {
    	SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);    	
		envelope.q = debug;
		envelope.a(request.toSoapObject());

		Element[] header = new Element[1];
		header[0] = new Element().createElement("http://service.example/api/2015/03/24/", "AuthHeader");
		
		Element credential = new Element().createElement("http://service.example/api/2015/03/24/", "AuthToken");
		credential.addChild(Node.TEXT, authToken);
		header[0].addChild(Node.ELEMENT, credential);
		
		envelope.d = header;		

		UpdateLastViewedResponse r = new UpdateLastViewedResponse();
        r.registerType(envelope);
        MarshalFloat c = new MarshalFloat();
        c.register(envelope);
        HttpTransportSE transport = new HttpTransportSE(this.endpointUrl, 30000);

		transport.a(request.getSoapAction(), envelope);

		 
		return (UpdateLastViewedResponse)envelope.a;
	}
     
    public GetChannelsResponse callGetChannels(GetChannelsRequest request, String authToken) throws Exception {
    	SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);    	
		envelope.q = debug;
		envelope.a(request.createRequest());

		Element[] header = new Element[1];
		header[0] = new Element().createElement("http://service.example/api/2015/03/24/", "AuthHeader");
		
		Element credential = new Element().createElement("http://service.example/api/2015/03/24/", "AuthToken");
		credential.addChild(Node.TEXT, authToken);
		header[0].addChild(Node.ELEMENT, credential);
		
		envelope.d = header;		


        GetChannelsResponse response = new GetChannelsResponse();
        response.registerTypes(envelope);
        HttpTransportSE transport = new HttpTransportSE(this.endpointUrl, 30000);

		transport.a(request.getSoapAction(), envelope);

		 
		return (GetChannelsResponse)envelope.a;
	}

    
    public GetRelatedItemsResponse callGetRelatedItems(GetRelatedItemsRequest request, String authToken) throws Exception {
    	SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);    	
		envelope.q = debug;
		envelope.a(request.createRequest());

		Element[] header = new Element[1];
		header[0] = new Element().createElement("http://service.example/api/2015/03/24/", "AuthHeader");
		
		Element credential = new Element().createElement("http://service.example/api/2015/03/24/", "AuthToken");
		credential.addChild(Node.TEXT, authToken);
		header[0].addChild(Node.ELEMENT, credential);
		
		envelope.d = header;		

		GetRelatedItemsResponse response = new GetRelatedItemsResponse();
        response.registerTypes(envelope);
        HttpTransportSE transport = new HttpTransportSE(this.endpointUrl, 30000);

		transport.a(request.getSoapAction(), envelope);
		response = (GetRelatedItemsResponse)envelope.a;
        // A missing result defaults to an empty StoryInfoArray.
        if (response.result == null)
            response.result = new StoryInfoArray();

		return response;
	}    

	public GetUserDataResponse callGetUserData(GetUserDataRequest request, String authToken) throws Exception {
    	SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);    	
		envelope.q = debug;
		envelope.a(request.createRequest());

		Element[] header = new Element[1];
		header[0] = new Element().createElement("http://service.example/api/2015/03/24/", "AuthHeader");
		
		Element credential = new Element().createElement("http://service.example/api/2015/03/24/", "AuthToken");
		credential.addChild(Node.TEXT, authToken);
		header[0].addChild(Node.ELEMENT, credential);
		
		envelope.d = header;		


        GetUserDataResponse response = new GetUserDataResponse();
        response.registerTypes(envelope);
        HttpTransportSE transport = new HttpTransportSE(this.endpointUrl, 30000);

		transport.a(request.getSoapAction(), envelope);

		 
		return (GetUserDataResponse)envelope.a;
	}    

	public UpdateUserDataResponse callUpdateUserData(UpdateUserDataRequest request, String authToken) throws Exception {
    	SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);    	
		envelope.q = debug;
		envelope.a(request.toSoapObject());

		Element[] header = new Element[1];
		header[0] = new Element().createElement("http://service.example/api/2015/03/24/", "AuthHeader");
		
		Element credential = new Element().createElement("http://service.example/api/2015/03/24/", "AuthToken");
		credential.addChild(Node.TEXT, authToken);
		header[0].addChild(Node.ELEMENT, credential);
		
		envelope.d = header;		

		UpdateUserDataResponse r = new UpdateUserDataResponse();
        r.registerType(envelope);
        // UserData is registered so that the nested user object maps to its own class.
        new UserData().registerType(envelope);
        MarshalFloat c = new MarshalFloat();
        c.register(envelope);
        HttpTransportSE transport = new HttpTransportSE(this.endpointUrl, 30000);

		transport.a(request.getSoapAction(), envelope);

		 
		return (UpdateUserDataResponse)envelope.a;
	}


    /**
     * This call takes no header at all, so it needs neither a service key nor an auth token.
     */
    public GetCountriesResponse callGetCountries(GetCountriesRequest request) throws Exception {
    	SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);    	
		envelope.q = debug;
		envelope.a(request.createRequest());


        GetCountriesResponse response = new GetCountriesResponse();
        response.registerTypes(envelope);
        HttpTransportSE transport = new HttpTransportSE(this.endpointUrl, 30000);

		transport.a(request.getSoapAction(), envelope);

		 
		return (GetCountriesResponse)envelope.a;
	}

    public GetCategoriesResponse callGetCategories(GetCategoriesRequest request, String authToken) throws Exception {
    	SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);    	
		envelope.q = debug;
		envelope.a(request.toSoapObject());


		Element[] header = new Element[1];
		header[0] = new Element().createElement("http://service.example/api/2015/03/24/", "AuthHeader");

		Element credential = new Element().createElement("http://service.example/api/2015/03/24/", "AuthToken");
		credential.addChild(Node.TEXT, authToken);
		header[0].addChild(Node.ELEMENT, credential);

		envelope.d = header;

        GetCategoriesResponse response = new GetCategoriesResponse();

        response.register(envelope);
        HttpTransportSE transport = new HttpTransportSE(this.endpointUrl, 30000);

		transport.a(request.getSoapAction(), envelope);


		return (GetCategoriesResponse)envelope.a;
	}

    public GetChannelFiltersResponse callGetChannelFilters(GetChannelFiltersRequest request, String authToken) throws Exception {
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);
        envelope.q = debug;
        envelope.a(request.toSoapObject());


        Element[] header = new Element[1];
        header[0] = new Element().createElement("http://service.example/api/2015/03/24/", "AuthHeader");

        Element credential = new Element().createElement("http://service.example/api/2015/03/24/", "AuthToken");
        credential.addChild(Node.TEXT, authToken);
        header[0].addChild(Node.ELEMENT, credential);

        envelope.d = header;

        GetChannelFiltersResponse response = new GetChannelFiltersResponse();

        response.register(envelope);
        HttpTransportSE transport = new HttpTransportSE(this.endpointUrl, 30000);

        transport.a(request.getSoapAction(), envelope);


        return (GetChannelFiltersResponse)envelope.a;
    }

    public GetCategoryFiltersResponse callGetCategoryFilters(GetCategoryFiltersRequest request, String authToken) throws Exception {
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);
        envelope.q = debug;
        envelope.a(request.toSoapObject());


        Element[] header = new Element[1];
        header[0] = new Element().createElement("http://service.example/api/2015/03/24/", "AuthHeader");

        Element credential = new Element().createElement("http://service.example/api/2015/03/24/", "AuthToken");
        credential.addChild(Node.TEXT, authToken);
        header[0].addChild(Node.ELEMENT, credential);

        envelope.d = header;

        GetCategoryFiltersResponse response = new GetCategoryFiltersResponse();

        response.register(envelope);
        HttpTransportSE transport = new HttpTransportSE(this.endpointUrl, 30000);

        transport.a(request.getSoapAction(), envelope);


        return (GetCategoryFiltersResponse)envelope.a;
    }

    public SetChannelFiltersResponse callSetChannelFilters(SetChannelFiltersRequest request, String authToken) throws Exception {
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);
        envelope.q = debug;
        envelope.a(request.toSoapObject());


        Element[] header = new Element[1];
        header[0] = new Element().createElement("http://service.example/api/2015/03/24/", "AuthHeader");

        Element credential = new Element().createElement("http://service.example/api/2015/03/24/", "AuthToken");
        credential.addChild(Node.TEXT, authToken);
        header[0].addChild(Node.ELEMENT, credential);

        envelope.d = header;

        SetChannelFiltersResponse response = new SetChannelFiltersResponse();

        response.registerType(envelope);
        // The IntArrayMarshal is needed so that the request's integer array of filter ids can be
        // serialized.
        IntArrayMarshal c = new IntArrayMarshal();

        c.register(envelope);

        HttpTransportSE transport = new HttpTransportSE(this.endpointUrl, 30000);

        transport.a(request.getSoapAction(), envelope);


        return (SetChannelFiltersResponse)envelope.a;
    }

    public SetCategoryFiltersResponse callSetCategoryFilters(SetCategoryFiltersRequest request, String authToken) throws Exception {
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);
        envelope.q = debug;
        envelope.a(request.createRequest());


        Element[] header = new Element[1];
        header[0] = new Element().createElement("http://service.example/api/2015/03/24/", "AuthHeader");

        Element credential = new Element().createElement("http://service.example/api/2015/03/24/", "AuthToken");
        credential.addChild(Node.TEXT, authToken);
        header[0].addChild(Node.ELEMENT, credential);

        envelope.d = header;

        SetCategoryFiltersResponse response = new SetCategoryFiltersResponse();

        response.registerTypes(envelope);
        IntArrayMarshal c = new IntArrayMarshal();

        c.register(envelope);

        HttpTransportSE transport = new HttpTransportSE(this.endpointUrl, 30000);

        transport.a(request.getSoapAction(), envelope);


        return (SetCategoryFiltersResponse)envelope.a;
    }

}
