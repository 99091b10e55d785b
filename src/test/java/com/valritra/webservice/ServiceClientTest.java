/*
 * Exercises ServiceClient's public calls, one group per test, against a StandInService started
 * before each test and stopped after it. Each test checks the typed response and, where it
 * matters, the account state the service holds. Every start builds a new service loaded from the
 * seed, so queued stories, views and filters don't carry over between tests. Sign-in calls pass
 * KEY as the service key; the other calls use a session token that tokenFor issues for a seeded
 * account.
 */
package com.valritra.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.valritra.standin.StandInService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

/** Every public call of ServiceClient does its operation against the service and returns its typed response. */
@RunWith(RobolectricTestRunner.class)
public class ServiceClientTest {
    /**
     * Passed as the service key to the pre-login calls; StandInService only rejects a missing or
     * blank key.
     */
    private static final String KEY = "API_KEY_PLACEHOLDER";
    private StandInService service;
    private ServiceClient client;

    @Before
    public void start() {
        service = StandInService.start();
        // The service listens on a free loopback port, so its address changes on every run; stop
        // clears this property again after the server is shut down.
        System.setProperty("service.url", service.url());
        client = new ServiceClient();
        client.endpointUrl = "https://www.service.example/WebService20150324.asmx";
    }

    @After
    public void stop() {
        service.stop();
        System.clearProperty("service.url");
    }

    /**
     * Builds the IntArray that the filter requests carry, keeping the order of the given ids.
     */
    private static IntArray ints(Integer... values) {
        IntArray array = new IntArray();
        array.addAll(Arrays.asList(values));
        return array;
    }

    @Test
    public void signInCalls() throws Exception {
        AuthenticateRequest authenticate = new AuthenticateRequest();
        authenticate.email = "alice@example.com";
        authenticate.password = "secret1";
        // authenticateResult is a session token; looking it up with accountForToken must give the
        // seeded account for that email.
        assertEquals(service.account("alice@example.com"), service.accountForToken(client.callAuthenticate(authenticate, KEY).authenticateResult));

        RegisterAnonymousRequest guest = new RegisterAnonymousRequest();
        guest.countryCode = "US";
        guest.tzOffset = (short) 60;
        RegisterAnonymousResponse registered = client.callRegisterAnonymous(guest, KEY);
        assertTrue(service.account(registered.userGuid).guest);

        IsUserRegisteredRequest known = new IsUserRegisteredRequest();
        // The guest's guid goes in the email field; StandInService looks that value up as a guest
        // guid, so true means the guest just created exists.
        known.email = registered.userGuid;
        assertTrue(client.callIsUserRegistered(known, KEY).result);

        AuthenticateAnonymousRequest resume = new AuthenticateAnonymousRequest();
        resume.userGuid = registered.userGuid;
        assertNotNull(service.accountForToken(client.callAuthenticateAnonymous(resume, KEY).result));

        ConvertAnonymousRequest convert = new ConvertAnonymousRequest();
        convert.userGuid = registered.userGuid;
        convert.email = "erin@example.com";
        convert.password = "pass3";
        convert.country = 1;
        convert.zip = "02139";
        convert.tzOffset = (short) 60;
        // The same account, still found by its guid, now carries the email given here.
        assertEquals("Success", client.callConvertAnonymous(convert, KEY).message);
        assertEquals("erin@example.com", service.account(registered.userGuid).email);

        RegisterRequest register = new RegisterRequest();
        register.email = "frank@example.com";
        register.password = "pass4";
        register.country = 1;
        register.zip = "60601";
        register.tzOffset = (short) 0;
        assertNotNull(service.accountForToken(client.callRegister(register, KEY).result));

        AuthenticateFBRequest facebook = new AuthenticateFBRequest();
        // The access token is "fb:" plus an email. frank was registered above with country 1, so
        // the existing account is used and RequiresRegistration, true only while the country is
        // unset, comes back false.
        facebook.accessToken = "fb:frank@example.com";
        AuthenticateFBResponse fb = client.callAuthenticateFB(facebook, KEY);
        assertEquals("Success", fb.message);
        assertFalse(fb.requiresRegistration);
    }

    @Test
    public void userCalls() throws Exception {
        // Issues a token directly, so the test needs no sign-in call.
        String token = service.tokenFor(service.account("alice@example.com"));
        CountryArray countries = client.callGetCountries(new GetCountriesRequest()).result;
        // Countries come back in seed order, with United States first.
        assertEquals("United States", ((Country) countries.get(0)).countryName);

        UserData data = client.callGetUserData(new GetUserDataRequest(), token).result;
        assertEquals("94105", data.zip);
        data.zip = "10001";
        data.name = "Alice B";
        // 1.2 lies inside the 0 to 2 range that UpdateUserData accepts.
        data.personalizationLevel = 1.2;
        UpdateUserDataRequest update = new UpdateUserDataRequest();
        update.userSettings = data;
        assertEquals("Success", client.callUpdateUserData(update, token).message);
        assertEquals("Alice B", client.callGetUserData(new GetUserDataRequest(), token).result.name);
        // A delta of 0 demands an exact match of the stored level.
        assertEquals(1.2, service.account("alice@example.com").personalizationLevel, 0);
    }

    @Test
    public void storyCalls() throws Exception {
        String token = service.tokenFor(service.account("alice@example.com"));
        GetNextStoriesRequest next = new GetNextStoriesRequest();
        next.overrideId = 0L;
        next.latitude = 0f;
        next.longitude = 0f;
        // Volume is changed on the service's record before the call, so the response must carry
        // 200 rather than the seeded value.
        service.story(110).volume = 200;
        StoryArray stories = client.callGetNextStories(next, token).result;
        assertEquals(10, stories.size());
        Story first = stories.firstElement();
        assertEquals(Long.valueOf(110), first.itemId);
        assertEquals("Sky Watch", first.channelTitle);
        assertEquals(service.story(110).pubDate, first.pubDate);
        // Masking with 0xFF reads the low eight bits as unsigned, so 200 still matches if the
        // field holds it as a signed byte (-56).
        assertEquals(200, first.volume & 0xFF);

        SetQueuedRequest queue = new SetQueuedRequest();
        queue.itemId = 104L;
        queue.queueState = true;
        assertEquals("Success", client.callSetQueued(queue, token).message);
        // The second identical call has nothing to change, so it reports "No affected records"
        // instead of "Success".
        assertEquals("No affected records", client.callSetQueued(queue, token).message);

        QueueInAdvanceRequest advance = new QueueInAdvanceRequest();
        advance.itemId = 102L;
        assertTrue(client.callQueueInAdvance(advance, token).result);
        // QueueInAdvance puts 102 at the front, ahead of 104, which SetQueued appended earlier.
        assertEquals(Arrays.asList(102L, 104L), service.account("alice@example.com").queued);

        UpdateLastViewedRequest partly = new UpdateLastViewedRequest();
        partly.itemId = 107L;
        partly.portionViewed = 0.5f;
        // A portion of 0.5 is below 1, so story 107 is not marked fully viewed and stays out of
        // the history.
        assertTrue(client.callUpdateLastViewed(partly, token).result);
        UpdateUserViewRequest view = new UpdateUserViewRequest();
        view.itemId = 108L;
        view.portionViewed = 1f;
        view.isError = false;
        // UpdateUserView marks 108 fully viewed whatever the portion, so 108 is the only story in
        // the history.
        assertTrue(client.callUpdateUserView(view, token).result);
        StoryArray history = client.callGetHistory(new GetHistoryRequest(), token).result;
        assertEquals(1, history.size());
        assertEquals(Long.valueOf(108), history.firstElement().itemId);

        GetRelatedItemsRequest related = new GetRelatedItemsRequest();
        related.itemId = 101L;
        StoryInfoArray items = client.callGetRelatedItems(related, token).result;
        assertFalse(items.isEmpty());
        // No related item may be the story that was asked about.
        for (Object item : items)
            assertTrue(((StoryInfo) item).itemId != 101L);
    }

    @Test
    public void filterCalls() throws Exception {
        String token = service.tokenFor(service.account("alice@example.com"));
        // The seed holds four categories and four channels.
        assertEquals(4, client.callGetCategories(new GetCategoriesRequest(), token).categories.size());
        assertEquals(4, client.callGetChannels(new GetChannelsRequest(), token).result.size());

        SetCategoryFiltersRequest categories = new SetCategoryFiltersRequest();
        // Filters list the ids to exclude; an id that is not known fails the whole call.
        categories.filters = ints(2, 3);
        assertTrue(client.callSetCategoryFilters(categories, token).result);
        SetChannelFiltersRequest channels = new SetChannelFiltersRequest();
        channels.filters = ints(4);
        assertTrue(client.callSetChannelFilters(channels, token).result);

        // The category ids are compared as a set so that their order doesn't matter.
        assertEquals(new HashSet<>(Arrays.asList(2, 3)), new HashSet<Object>(client.callGetCategoryFilters(new GetCategoryFiltersRequest(), token).filters));
        assertEquals(Arrays.asList(4), client.callGetChannelFilters(new GetChannelFiltersRequest(), token).filters);
    }
}
