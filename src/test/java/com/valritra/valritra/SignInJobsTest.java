/*
 * Drives the sign-in and registration screens under Robolectric against the service held in the
 * base class. Each test checks which screen starts next, what the service recorded and what the
 * "login" preferences keep. A test launches an activity, acts on its views and then waits for the
 * next started intent or a toast. Service call counts show which requests the app made. Several
 * tests clear AppState.authToken and launch LoginActivity again to act as a fresh start, so the
 * second launch can rely only on what the first stored in preferences or at the service.
 */
package com.valritra.valritra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import com.facebook.Session;
import com.valritra.standin.StandInService;
import com.valritra.webservice.Country;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class SignInJobsTest extends ServiceTestBase {

    /**
     * Same file the tests seed and read for the kept login, password, guest guid and anonymous
     * flag; assertions show the app writes these keys here.
     */
    private SharedPreferences loginPrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("login", Context.MODE_PRIVATE);
    }

    /**
     * Sets text without a keyboard; the cast throws ClassCastException if the id names a view that
     * is not an EditText.
     */
    private static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void emailSignInKeepsCredentialsAndSignsInByItselfNextStart() throws Exception {
        LoginActivity login = launch(LoginActivity.class);
        type(login, R.id.login, "alice@example.com");
        type(login, R.id.password, "secret1");
        login.findViewById(R.id.loginButton).performClick();

        // The first screen started after the click must be the player.
        assertEquals(PlayerActivity.class.getName(), waitForStart(login).getComponent().getClassName());
        // The token now held in AppState must belong to the account the typed email names, so the
        // sign-in really authenticated alice.
        assertEquals(service.account("alice@example.com"), service.accountForToken(AppState.authToken));
        assertEquals("alice@example.com", loginPrefs().getString("login", ""));
        assertEquals("secret1", loginPrefs().getString("password", ""));
        // Exactly one GetUserData call: the profile is fetched once after authenticating.
        assertEquals(1, service.calls("GetUserData"));

        // Only the token is cleared, not the preferences, so the kept credentials are the sole way
        // back in. Authenticate reaching two proves the next launch signed in with no click.
        AppState.authToken = null;
        LoginActivity next = launch(LoginActivity.class);
        assertEquals(PlayerActivity.class.getName(), waitForStart(next).getComponent().getClassName());
        assertEquals(2, service.calls("Authenticate"));
    }

    @Test
    public void wrongPasswordShowsTheReasonAndClearsKeptCredentials() throws Exception {
        // Seeds a kept pair whose password does not match alice's, so the launch alone triggers an
        // automatic sign-in that the service rejects.
        loginPrefs().edit().putString("login", "alice@example.com").putString("password", "old").commit();
        LoginActivity login = launch(LoginActivity.class);

        // The rejection arrives asynchronously, so the test polls until a toast exists before
        // reading it.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Invalid email or password", ShadowToast.getTextOfLatestToast());
        // contains() is false only when a key was removed, so an emptied value left behind would
        // fail here.
        assertFalse(loginPrefs().contains("login"));
        assertFalse(loginPrefs().contains("password"));
        // A failed sign-in must stay on the login screen and start nothing.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void noConnectionShowsConnectionFailed() throws Exception {
        // Starting and stopping a service yields an address where nothing listens, which gives a
        // real connection failure rather than an error reply. The property is set before launching
        // so the sign-in is aimed at that address.
        StandInService down = StandInService.start();
        System.setProperty("service.url", down.url());
        down.stop();
        LoginActivity login = launch(LoginActivity.class);
        type(login, R.id.login, "alice@example.com");
        type(login, R.id.password, "secret1");
        login.findViewById(R.id.loginButton).performClick();

        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Connection failed", ShadowToast.getTextOfLatestToast());
        // A failed connection must leave no token stored.
        assertNull(AppState.authToken);
    }

    @Test
    public void guestIsRegisteredThenResumedByItselfAtStart() throws Exception {
        LoginActivity login = launch(LoginActivity.class);
        login.findViewById(R.id.anonymous).performClick();

        assertEquals(PlayerActivity.class.getName(), waitForStart(login).getComponent().getClassName());
        // The guid the app kept must name a guest account at the service, and the anonymous flag
        // records that the next start should resume it.
        String guid = loginPrefs().getString("userGuid", "");
        assertTrue(service.account(guid).guest);
        assertTrue(loginPrefs().getBoolean("loggedInAnonymously", false));

        // The fresh start must resume the guest with one AuthenticateAnonymous call and land on
        // the very account registered above.
        AppState.authToken = null;
        LoginActivity next = launch(LoginActivity.class);
        assertEquals(PlayerActivity.class.getName(), waitForStart(next).getComponent().getClassName());
        assertEquals(1, service.calls("AuthenticateAnonymous"));
        assertEquals(service.account(guid), service.accountForToken(AppState.authToken));
    }

    @Test
    public void guestLinkChecksAKnownGuidAndReplacesAnUnknownOne() throws Exception {
        // First case: a guid the service knows. The click checks it with IsUserRegistered and
        // signs in as that guest instead of registering another.
        StandInService.Account guest = service.createGuest("US");
        loginPrefs().edit().putString("userGuid", guest.guid).commit();
        LoginActivity login = launch(LoginActivity.class);
        login.findViewById(R.id.anonymous).performClick();
        waitForStart(login);
        assertEquals(1, service.calls("IsUserRegistered"));
        assertEquals(guest, service.accountForToken(AppState.authToken));

        // Second case: a guid the service does not know, so a new guest is registered and its guid
        // replaces the kept one. Counts carry over from the first case, so RegisterAnonymous
        // equals 1 only if the first case registered nothing.
        loginPrefs().edit().putString("userGuid", "unknown-guid").commit();
        LoginActivity again = launch(LoginActivity.class);
        again.findViewById(R.id.anonymous).performClick();
        waitForStart(again);
        assertEquals(1, service.calls("RegisterAnonymous"));
        assertNotEquals("unknown-guid", loginPrefs().getString("userGuid", ""));
    }

    @Test
    public void facebookNewAccountRegistersCountryThenPlays() throws Exception {
        LoginActivity login = launch(LoginActivity.class);
        // Facebook sign-in for an email with no account must lead to the Facebook registration
        // screen, not the player.
        login.findViewById(R.id.fbLogin).performClick();

        Intent next = waitForStart(login);
        assertEquals(RegisterFBActivity.class.getName(), next.getComponent().getClassName());
        // The intent from the login screen is passed on so the registration screen starts as it
        // would in the app.
        RegisterFBActivity register = launch(RegisterFBActivity.class, next);
        // The country spinner gets an adapter only once the countries have loaded; the busy-screen
        // test below shows taps before that are ignored.
        waitFor(() -> ((Spinner) register.findViewById(R.id.country)).getAdapter() != null);
        type(register, R.id.zip, "10001");
        register.findViewById(R.id.loginButton).performClick();

        assertEquals(PlayerActivity.class.getName(), waitForStart(register).getComponent().getClassName());
        StandInService.Account account = service.account("facebook.user@example.com");
        // No country is picked, so the stored id comes from the spinner's default selection.
        assertEquals(service.countryId("United States"), account.country);
        assertEquals("10001", account.postalCode);
    }

    @Test
    public void facebookRegistrationWithAnInvalidTokenShowsTheReason() throws Exception {
        // A token the service never issued makes the registration request fail with the service's
        // session reason.
        AppState.authToken = "not-issued";
        RegisterFBActivity register = launch(RegisterFBActivity.class);
        waitFor(() -> ((Spinner) register.findViewById(R.id.country)).getAdapter() != null);
        type(register, R.id.zip, "10001");
        register.findViewById(R.id.loginButton).performClick();

        // Polls for the exact text because the failing reply arrives asynchronously.
        waitFor(() -> "Invalid session".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(register).getNextStartedActivity());
    }

    @Test
    public void facebookKnownAccountGoesStraightThrough() throws Exception {
        // Creating the account with a country and postal code makes the Facebook email known, so
        // the login screen skips registration and fetches user data once.
        service.createAccount("facebook.user@example.com", "unused", service.countryId("United States"), "10001");
        LoginActivity login = launch(LoginActivity.class);
        login.findViewById(R.id.fbLogin).performClick();

        assertEquals(PlayerActivity.class.getName(), waitForStart(login).getComponent().getClassName());
        assertEquals(1, service.calls("GetUserData"));
    }

    @Test
    public void facebookSignInConvertsAGuestFirst() throws Exception {
        // With a kept guest guid, Facebook sign-in first converts that guest. The Account object
        // itself loses its guest flag and takes the Facebook email, which is why guest is checked
        // directly.
        StandInService.Account guest = service.createGuest("US");
        loginPrefs().edit().putString("userGuid", guest.guid).commit();
        LoginActivity login = launch(LoginActivity.class);
        login.findViewById(R.id.fbLogin).performClick();

        Intent toRegister = waitForStart(login);
        assertEquals(RegisterFBActivity.class.getName(), toRegister.getComponent().getClassName());
        assertEquals(1, service.calls("ConvertAnonymous"));
        assertFalse(guest.guest);
        assertEquals("facebook.user@example.com", guest.email);

        RegisterFBActivity register = launch(RegisterFBActivity.class, toRegister);
        waitFor(() -> ((Spinner) register.findViewById(R.id.country)).getAdapter() != null);
        type(register, R.id.zip, "10001");
        register.findViewById(R.id.loginButton).performClick();
        assertEquals(PlayerActivity.class.getName(), waitForStart(register).getComponent().getClassName());

        // A fresh start: the cached Facebook session signs the converted account in.
        AppState.authToken = null;
        // Dropping the in-memory active session means the next launch cannot reuse this session
        // object.
        Session.setActiveSession(null);
        LoginActivity next = launch(LoginActivity.class);
        assertEquals(PlayerActivity.class.getName(), waitForStart(next).getComponent().getClassName());
        // ConvertAnonymous is still one: the returning user comes in through AuthenticateFB, and
        // the guest is not converted a second time.
        assertEquals(1, service.calls("ConvertAnonymous"));
        assertEquals(1, service.calls("AuthenticateFB"));
        assertEquals(guest, service.accountForToken(AppState.authToken));
    }

    @Test
    public void newAccountPreselectsUnitedStatesAndRegisters() throws Exception {
        RegisterActivity register = launch(RegisterActivity.class);
        Spinner country = (Spinner) register.findViewById(R.id.country);
        // United States is selected with no tap, so a user who only fills in the text fields
        // registers there.
        waitFor(() -> country.getAdapter() != null);
        assertEquals("United States", ((Country) country.getSelectedItem()).countryName);

        type(register, R.id.login, "bob@example.com");
        type(register, R.id.password, "pass1");
        type(register, R.id.zip, "30301");
        register.findViewById(R.id.loginButton).performClick();

        assertEquals(PlayerActivity.class.getName(), waitForStart(register).getComponent().getClassName());
        assertEquals("30301", service.account("bob@example.com").postalCode);
        // Registering keeps the new login in preferences, as an email sign-in does.
        assertEquals("bob@example.com", loginPrefs().getString("login", ""));
    }

    @Test
    public void registrationScreensIgnoreTapsBeforeTheCountriesAndRecoverFromAStopWhileBusy() throws Exception {
        final ActivityController<RegisterFBActivity> facebook;
        final ActivityController<RegisterActivity> register;
        // The screens are created and tapped while the test holds the service's monitor, before
        // the country lists can be in place, so those taps must be ignored.
        synchronized (service) {
            facebook = controller(RegisterFBActivity.class, null);
            facebook.get().findViewById(R.id.loginButton).performClick();
            register = controller(RegisterActivity.class, null);
            register.get().findViewById(R.id.loginButton).performClick();
            // The Facebook screen is stopped while its load is pending. After restart and resume
            // it must still end up with countries.
            facebook.pause().stop();
        }
        facebook.restart().resume();
        waitFor(() -> ((Spinner) facebook.get().findViewById(R.id.country)).getAdapter() != null);

        waitFor(() -> ((Spinner) register.get().findViewById(R.id.country)).getAdapter() != null);
        type(register.get(), R.id.login, "erin@example.com");
        type(register.get(), R.id.password, "pass1");
        type(register.get(), R.id.zip, "30301");
        View button = register.get().findViewById(R.id.loginButton);
        // The click made while the monitor is held must disable the button at once. Stopping
        // mid-request must leave the button clickable again after resume.
        synchronized (service) {
            button.performClick();
            assertFalse(button.isClickable());
            register.pause().stop();
        }
        register.restart().resume();
        assertTrue(button.isClickable());
        // The sum is zero only if no UpdateUserData or IsUserRegistered call reached the service
        // from either screen.
        assertEquals(0, service.calls("UpdateUserData") + service.calls("IsUserRegistered"));
    }

    @Test
    public void newAccountConvertsTheGuest() throws Exception {
        // With a kept guest guid, registering checks it with IsUserRegistered and writes the new
        // email onto that guest. The guid is then removed from preferences.
        StandInService.Account guest = service.createGuest("US");
        loginPrefs().edit().putString("userGuid", guest.guid).commit();
        RegisterActivity register = launch(RegisterActivity.class);
        waitFor(() -> ((Spinner) register.findViewById(R.id.country)).getAdapter() != null);
        type(register, R.id.login, "carol@example.com");
        type(register, R.id.password, "pass2");
        type(register, R.id.zip, "30301");
        register.findViewById(R.id.loginButton).performClick();

        assertEquals(PlayerActivity.class.getName(), waitForStart(register).getComponent().getClassName());
        assertEquals(1, service.calls("IsUserRegistered"));
        assertEquals("carol@example.com", guest.email);
        assertFalse(loginPrefs().contains("userGuid"));
    }

    @Test
    public void newAccountShowsTheServiceReasons() throws Exception {
        RegisterActivity register = launch(RegisterActivity.class);
        waitFor(() -> ((Spinner) register.findViewById(R.id.country)).getAdapter() != null);
        // alice already exists, so the first submit is rejected with the service's reason.
        type(register, R.id.login, "alice@example.com");
        type(register, R.id.password, "pass1");
        type(register, R.id.zip, "30301");
        register.findViewById(R.id.loginButton).performClick();
        waitFor(() -> "Email already registered".equals(ShadowToast.getTextOfLatestToast()));

        type(register, R.id.login, "dave@example.com");
        // A new email with a non-numeric postal code for the preselected country fails on the
        // country and postal pair instead.
        type(register, R.id.zip, "ABC");
        register.findViewById(R.id.loginButton).performClick();
        waitFor(() -> "Invalid country/postal code combination".equals(ShadowToast.getTextOfLatestToast()));
        // Neither failed attempt may create an account or leave the screen.
        assertNull(service.account("dave@example.com"));
        assertNull(shadowOf(register).getNextStartedActivity());
    }

    @Test
    public void forgotPasswordPageOpensAndItsBridgeClosesIt() throws Exception {
        LoginActivity login = launch(LoginActivity.class);
        login.findViewById(R.id.forgotPassword).performClick();
        // The forgot-password link opens WebActivity with the page address in the "URL" extra,
        // which the web view must load.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), next.getComponent().getClassName());

        WebActivity web = launch(WebActivity.class, next);
        WebView webView = (WebView) web.findViewById(R.id.webView);
        assertEquals(next.getStringExtra("URL"), shadowOf(webView).getLastLoadedUrl());
        // Page script reaches the activity through the interface named Android. Reflection calls
        // its finishActivity as the page would, and the activity must finish.
        Object bridge = shadowOf(webView).getJavascriptInterface("Android");
        bridge.getClass().getMethod("finishActivity").invoke(bridge);
        assertTrue(web.isFinishing());

        // A VIEW intent for a service link must resolve to WebActivity through its intent filter.
        // Launching with it loads the link's own URL.
        String link = "https://www.service.example/Android/ForgotPasswordA.aspx?step=2";
        assertEquals(WebActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), 0).activityInfo.name);
        WebActivity viewed = launch(WebActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        assertEquals(link, shadowOf((WebView) viewed.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void notificationStoryIsQueuedInAdvanceAfterSignIn() throws Exception {
        loginPrefs().edit().putString("login", "alice@example.com").putString("password", "secret1").commit();
        // Kept credentials sign in by themselves, and the AdvanceID extra 105 must end up first in
        // alice's queue at the service.
        LoginActivity login = launch(LoginActivity.class, new Intent().putExtra("AdvanceID", 105L));

        assertEquals(PlayerActivity.class.getName(), waitForStart(login).getComponent().getClassName());
        assertEquals(Long.valueOf(105L), service.account("alice@example.com").queued.get(0));
    }
}
