/*
 * Runs the sign-in screen, which offers email and password, Facebook, and anonymous sign-in. Each
 * path is an AsyncTask that calls the web service through ServiceClient and treats only a
 * "Success" message as success, in which case it stores the returned token in AppState.authToken.
 * The email, Facebook-login and anonymous-resume paths then chain into SettingsTask, which loads
 * user data and opens PlayerActivity, or first runs AdvanceTask when an AdvanceID extra was
 * passed. The "login" preferences, read through PreferenceStore, are the state shared across
 * paths: saved credentials, the anonymous userGuid and the loggedInAnonymously flag, which
 * onCreate reads to choose an automatic sign-in. onStop cancels any running task and restores the
 * form.
 */
package com.valritra.valritra;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.valritra.webservice.AuthenticateAnonymousRequest;
import com.valritra.webservice.AuthenticateAnonymousResponse;
import com.valritra.webservice.AuthenticateFBRequest;
import com.valritra.webservice.AuthenticateFBResponse;
import com.valritra.webservice.AuthenticateRequest;
import com.valritra.webservice.AuthenticateResponse;
import com.valritra.webservice.ConvertAnonymousRequest;
import com.valritra.webservice.ConvertAnonymousResponse;
import com.valritra.webservice.GetUserDataRequest;
import com.valritra.webservice.GetUserDataResponse;
import com.valritra.webservice.IsUserRegisteredRequest;
import com.valritra.webservice.IsUserRegisteredResponse;
import com.valritra.webservice.QueueInAdvanceRequest;
import com.valritra.webservice.QueueInAdvanceResponse;
import com.valritra.webservice.RegisterAnonymousRequest;
import com.valritra.webservice.RegisterAnonymousResponse;
import com.valritra.webservice.ServiceClient;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.google.sample.castcompanionlibrary.cast.BaseCastManager;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class LoginActivity extends AppCompatActivity {
    /**
     * Holds the most recently started task of each kind so onStop can cancel any that has not
     * finished. A new instance is created for every start because an AsyncTask can execute only
     * once.
     */
    protected LoginTask loginTask;
    protected FacebookLoginTask facebookLoginTask;
    protected SettingsTask settingsTask;
    protected AdvanceTask advanceTask;
    protected CheckUserTask checkUserTask;
    protected AnonymousLoginTask anonymousLoginTask;
    protected AnonymousResumeTask resumeTask;
    protected FacebookRegisterTask facebookRegisterTask;

    /**
     * Built in onCreate, added to the active session in onStart and removed in onStop, and also
     * passed with each open request. Session changes are therefore handled only while the activity
     * is started.
     */
    protected Session.StatusCallback sessionCallback;
    /**
     * Limits the extra email-permission request to one attempt per Facebook button press. The
     * click handler resets it so a later press may ask again.
     */
    protected Boolean permissionRequested = false;
    /**
     * Item id from the launching intent's AdvanceID extra, where 0 means no item. SettingsTask
     * checks it to decide whether to queue the item before opening the player.
     */
    protected Long advanceId = 0L;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears the app notification identified by the notifcation_id resource whenever the
        // sign-in screen is created.
        notificationManager.cancel(getResources().getInteger(R.integer.notifcation_id));

        // A missing extra yields 0, the "no item" value.
        advanceId = getIntent().getLongExtra("AdvanceID",0);

        setContentView(R.layout.activity_login);

        // Acts only when the session reaches an opened state. Closing, failed and other states are
        // ignored here.
        sessionCallback = new Session.StatusCallback() {
            @Override
            public void call(Session session, SessionState state, Exception exception) {
                if (state.isOpened()) {
                    // An opened Facebook session first drops any saved email and password and
                    // clears the anonymous flag. A later onCreate will then not pick the email and
                    // password path.
                    SharedPreferences loginPrefs = new PreferenceStore(LoginActivity.this, LoginActivity.this.getSharedPreferences("login", MODE_PRIVATE));
                    final String userGuid = loginPrefs.getString("userGuid", "");

                    SharedPreferences.Editor loginPreferencesEditor = loginPrefs.edit();
                    loginPreferencesEditor.remove("login");
                    loginPreferencesEditor.remove("password");
                    loginPreferencesEditor.putBoolean("loggedInAnonymously", false);
                    loginPreferencesEditor.commit();

                    // Handles three cases. Without the email permission, it asks once and waits
                    // for this callback to fire again with the new permissions. With the
                    // permission and no stored userGuid, it signs in by access token. With a
                    // stored userGuid, it converts that anonymous account.
                    if (!session.getPermissions().contains("email")) {
                        if (!permissionRequested) {
                            permissionRequested = true;
                            session.requestNewReadPermissions(new Session.NewPermissionsRequest(LoginActivity.this, "email"));
                        }
                    } else if (userGuid.equals("")) {
                        facebookLoginTask = new FacebookLoginTask();
                        facebookLoginTask.execute(session.getAccessToken());
                    } else {
                        // This converts a FB anonymous user
                        Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
                            @Override
                            public void onCompleted(GraphUser user, Response response) {
                                if ((response.getError() == null) && (user != null) && (user.getProperty("email") != null)) {
                                    TimeZone clientTimeZone = TimeZone.getDefault();
                                    Date currentTime = new Date();
                                    // TimeZone.getOffset returns milliseconds, including daylight
                                    // saving at the given instant, so dividing by 60000 gives
                                    // minutes. For example, UTC+05:30 gives 19800000 / 60000 = 330
                                    // and UTC-08:00 gives -480. Real offsets fit easily in a
                                    // short.
                                    Short offsetMinutes = (short) (clientTimeZone.getOffset(currentTime.getTime()) / 60000);
                                    facebookRegisterTask = new FacebookRegisterTask();
                                    // The argument order and types must match the casts in
                                    // sendFacebookRegistration: String, String, String, Integer,
                                    // String, Short. Password, country and zip are sent as "", 0
                                    // and "".
                                    facebookRegisterTask.execute(userGuid, (String) user.getProperty("email"), "", 0, "", offsetMinutes);
                                } else {
                                    Toast.makeText(getApplicationContext(), "Connection failed", Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                        Bundle params = new Bundle();
                        params.putString("fields", "email");
                        request.setParameters(params);
                        request.executeAsync();
                    }
                }
            }
        };

        TextView fbLogin = (TextView) findViewById(R.id.fbLogin);
        fbLogin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                permissionRequested = false;

                Session currentSession = Session.getActiveSession();
                // openForRead is used only on a session that is neither opened nor closed.
                // Otherwise openActiveSession creates and opens a new active session and is
                // allowed to show the login UI. Both routes report to the shared sessionCallback.
                if (currentSession.isOpened() || currentSession.isClosed()) {
                    Session.openActiveSession(LoginActivity.this, true, sessionCallback);
                } else {
                    currentSession.openForRead(new Session.OpenRequest(LoginActivity.this).setCallback(sessionCallback).setPermissions("email"));
                }
            }
        });

        TextView newUser = (TextView) findViewById(R.id.newUser);
        newUser.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clears any Facebook session and its cached token before moving to the email
                // registration screen.
                Session.getActiveSession().closeAndClearTokenInformation();

                Intent intent = new Intent(getApplicationContext(), RegisterActivity.class);
                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(LoginActivity.this);
                ActivityCompat.startActivity(LoginActivity.this, intent, options.toBundle());
            }
        });

        TextView anonymous = (TextView) findViewById(R.id.anonymous);
        anonymous.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences loginPrefs = new PreferenceStore(LoginActivity.this, LoginActivity.this.getSharedPreferences("login", MODE_PRIVATE));
                final String userGuid = loginPrefs.getString("userGuid", "");

                // With no stored userGuid, a new anonymous account is registered using the device
                // country code and the current timezone offset in minutes. Otherwise CheckUserTask
                // first asks the service whether that userGuid is known, then resumes the account
                // or registers a new one.
                if (userGuid.equals("")) {
                    TimeZone clientTimeZone = TimeZone.getDefault();
                    Date currentTime = new Date();
                    Short offsetMinutes = (short) (clientTimeZone.getOffset(currentTime.getTime()) / 60000);

                    String countryCode = Locale.getDefault().getCountry();
                    anonymousLoginTask = new AnonymousLoginTask();
                    anonymousLoginTask.execute(countryCode, offsetMinutes);
                } else {
                    checkUserTask = new CheckUserTask();
                    checkUserTask.execute(userGuid);
                }
            }
        });

        TextView forgotPassword = (TextView) findViewById(R.id.forgotPassword);
        forgotPassword.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), WebActivity.class);
                // WebActivity receives the page address in its URL extra.
                intent.putExtra("URL", "https://www.service.example/Android/ForgotPasswordA.aspx");
                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(LoginActivity.this);
                ActivityCompat.startActivity(LoginActivity.this, intent, options.toBundle());
            }
        });

        ImageButton loginButton = (ImageButton) findViewById(R.id.loginButton);

        // Prefills the form from saved credentials. These are written only after a successful
        // email sign-in and removed by the Facebook, anonymous and failed-login paths.
        final SharedPreferences loginPrefs = new PreferenceStore(LoginActivity.this, getSharedPreferences("login", MODE_PRIVATE));
        EditText login = (EditText) findViewById(R.id.login);
        login.setText(loginPrefs.getString("login", ""));
        EditText password = (EditText) findViewById(R.id.password);
        password.setText(loginPrefs.getString("password", ""));

        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loginTask = new LoginTask();
                // Reads both fields at click time, so edits made after prefilling are what get
                // sent.
                loginTask.execute(((EditText) findViewById((R.id.login))).getText().toString(), ((EditText) findViewById((R.id.password))).getText().toString());
            }
        });

        // Check that Google Play services is available
        boolean playServicesAvailable = BaseCastManager.checkGooglePlaySevices(this);

        // Reuses the active session, else restores one saved by onSaveInstanceState, else creates
        // a new one. The result is made active so later getActiveSession calls in this activity
        // find it.
        Session session = Session.getActiveSession();
        if (session == null) {
            if (savedInstanceState != null) {
                session = Session.restoreSession(this, null, sessionCallback, savedInstanceState);
            }
            if (session == null) {
                session = new Session(this);
            }
        }
        Session.setActiveSession(session);

        String userGuid = loginPrefs.getString("userGuid", "");
        // Automatic sign-in runs only with Play services available and tries one path in priority
        // order. A cached Facebook token (CREATED_TOKEN_LOADED) is opened and the callback
        // continues from there. An opened session that already has email permission signs in by
        // token. Prefilled email and password are submitted. A stored userGuid with the anonymous
        // flag set is resumed. If none applies, the form waits for input.
        if (playServicesAvailable) {
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
                session.openForRead(new Session.OpenRequest(LoginActivity.this).setCallback(sessionCallback).setPermissions("email"));
            } else if ((session.getState().equals(SessionState.OPENED)) && (session.getPermissions().contains("email"))) {
                facebookLoginTask = new FacebookLoginTask();
                facebookLoginTask.execute(session.getAccessToken());
            } else if (!((EditText) findViewById((R.id.login))).getText().toString().equals("") && !((EditText) findViewById((R.id.password))).getText().toString().equals("")) {
                loginTask = new LoginTask();
                loginTask.execute(((EditText) findViewById((R.id.login))).getText().toString(), ((EditText) findViewById((R.id.password))).getText().toString());
            } else if (!userGuid.equals("") && loginPrefs.getBoolean("loggedInAnonymously", false)) {
                resumeTask = new AnonymousResumeTask();
                resumeTask.execute(userGuid);
            }
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStart() {
        super.onStart();

        Session.getActiveSession().addCallback(sessionCallback);

        // Restore login and password
        if ((((EditText) findViewById((R.id.login))).getText().length() == 0) && (((EditText) findViewById((R.id.password))).getText().length() == 0)) {
            // Refills from preferences only when both fields are empty, so text the user has typed
            // is not overwritten.
            SharedPreferences loginPrefs = new PreferenceStore(LoginActivity.this, getSharedPreferences("login", MODE_PRIVATE));
            ((EditText) findViewById((R.id.login))).setText(loginPrefs.getString("login", ""));
            ((EditText) findViewById((R.id.password))).setText(loginPrefs.getString("password", ""));
        }

    }

    @Override
    protected void onStop() {
        super.onStop();

        Session.getActiveSession().removeCallback(sessionCallback);

        // cancel(true) also interrupts the background thread. A cancelled AsyncTask runs
        // onCancelled instead of onPostExecute, so none of the result handlers touch the UI after
        // the activity stops.
        if (loginTask != null && loginTask.getStatus() != AsyncTask.Status.FINISHED) {
            loginTask.cancel(true);
        }
        if (facebookLoginTask != null && facebookLoginTask.getStatus() != AsyncTask.Status.FINISHED) {
            facebookLoginTask.cancel(true);
        }
        if (settingsTask != null && settingsTask.getStatus() != AsyncTask.Status.FINISHED) {
            settingsTask.cancel(true);
        }
        if (advanceTask != null && advanceTask.getStatus() != AsyncTask.Status.FINISHED) {
            advanceTask.cancel(true);
        }
        if (checkUserTask != null && checkUserTask.getStatus() != AsyncTask.Status.FINISHED) {
            checkUserTask.cancel(true);
        }
        if (anonymousLoginTask != null && anonymousLoginTask.getStatus() != AsyncTask.Status.FINISHED) {
            anonymousLoginTask.cancel(true);
        }
        if (resumeTask != null && resumeTask.getStatus() != AsyncTask.Status.FINISHED) {
            resumeTask.cancel(true);
        }
        if (facebookRegisterTask != null && facebookRegisterTask.getStatus() != AsyncTask.Status.FINISHED) {
            facebookRegisterTask.cancel(true);
        }
        // Resets the buttons and hides the progress view here because cancelled tasks never reach
        // the result handlers that would normally do so. Paths that leave the loading view up,
        // such as opening RegisterFBActivity, are also restored here.
        findViewById(R.id.loginButton).setClickable(true);
        findViewById(R.id.fbLogin).setClickable(true);
        findViewById(R.id.anonymous).setClickable(true);

        setLoading(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards results from the Facebook login and permission screens to the session, which
        // then reports the new state to the status callback.
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        // Lets onCreate rebuild this session with restoreSession after the activity is recreated.
        Session.saveSession(Session.getActiveSession(), outState);
    }

    /**
     * When true, hides the form, switches to the lighter background and shows the progress bar;
     * false reverses all three. Button clickability is handled separately by each task.
     */
    private void setLoading(Boolean flag) {
        if (flag) {
            findViewById(R.id.loginScrollView).setVisibility(View.GONE);
            findViewById(R.id.loginRelativeLayout).setBackgroundColor(ContextCompat.getColor(this, R.color.valritra_lightestblue));
            findViewById(R.id.asyncTaskProgressBar).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.asyncTaskProgressBar).setVisibility(View.GONE);
            findViewById(R.id.loginRelativeLayout).setBackgroundColor(ContextCompat.getColor(this, R.color.valritra_mediumblue));
            findViewById(R.id.loginScrollView).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Converts the stored anonymous account into a Facebook-linked one using the email fetched
     * from the Graph API, then continues to RegisterFBActivity.
     */
    private class FacebookRegisterTask extends AsyncTask<Object, Object, ConvertAnonymousResponse> {
        @Override
        protected ConvertAnonymousResponse doInBackground(Object[] params) {
            return sendFacebookRegistration(params);
        }

        @Override
        protected void onPostExecute(ConvertAnonymousResponse convertAnonymousResponse) {
            onFacebookRegistration(convertAnonymousResponse);
        }

        @Override
        protected void onPreExecute() {
            setLoading(true);
            findViewById(R.id.fbLogin).setClickable(false);
        }

        /**
         * Params are cast by position without checks, so a caller passing another order or type
         * would throw ClassCastException on the background thread.
         */
        protected ConvertAnonymousResponse sendFacebookRegistration(Object... params) {
            ServiceClient proxy = new ServiceClient();
            proxy.endpointUrl = "https://www.service.example/WebService20150324.asmx";

            ConvertAnonymousRequest request = new ConvertAnonymousRequest();
            request.userGuid = (String) params[0];
            request.email = (String) params[1];
            request.password = (String) params[2];
            request.country = (Integer) params[3];
            request.zip = (String) params[4];
            request.tzOffset = (Short) params[5];

            ConvertAnonymousResponse response;
            // Any exception, including a network failure, becomes a response whose message is the
            // exception text, so onPostExecute gets a non-null object. The other tasks follow the
            // same pattern. If the exception message is null, the handler shows "Connection
            // failed".
            try {
                response = proxy.callConvertAnonymous(request, "API_KEY_PLACEHOLDER");
            } catch (Exception e) {
                response = new ConvertAnonymousResponse();
                response.message = e.getMessage();
            }

            return response;
        }

        protected void onFacebookRegistration(ConvertAnonymousResponse response) {
            // Only a message exactly equal to "Success" counts. Anything else re-enables the
            // Facebook button and shows the service message.
            if ((response == null) || (response.message == null) || !response.message.equals("Success")) {
                setLoading(false);
                findViewById(R.id.fbLogin).setClickable(true);

                String message = (response != null && response.message != null) ? response.message : "Connection failed";
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            } else {
                // Save last sync time
                SharedPreferences loginPrefs = new PreferenceStore(LoginActivity.this, getSharedPreferences("login", MODE_PRIVATE));
                SharedPreferences.Editor loginPreferences = loginPrefs.edit();
                AppState.lastSync = new Date();
                // The userGuid is removed so a later anonymous press registers a new account
                // rather than resuming the converted one.
                loginPreferences.remove("userGuid");
                loginPreferences.putBoolean("loggedInAnonymously", false);
                loginPreferences.commit();

                // Save the token for subsequent calls
                AppState.authToken = response.convertAnonymousResult;

                // Unlike FacebookLoginTask, this path always opens RegisterFBActivity and skips
                // SettingsTask. The loading view stays until onStop resets it.
                Intent intent = new Intent(getApplicationContext(), RegisterFBActivity.class);
                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(LoginActivity.this);
                ActivityCompat.startActivity(LoginActivity.this, intent, options.toBundle());
            }
        }
    }

    /**
     * Registers a brand-new anonymous account. Its onPreExecute leaves the form and buttons as
     * they are; when started by CheckUserTask, the loading view is already showing.
     */
    private class AnonymousLoginTask extends AsyncTask<Object, Integer, RegisterAnonymousResponse> {
        @Override
        protected RegisterAnonymousResponse doInBackground(Object[] params) {
            return sendAnonymousLogin(params);
        }

        @Override
        protected void onPostExecute(RegisterAnonymousResponse response) {
            onAnonymousLoginResult(response);
        }

        @Override
        protected void onPreExecute() {
        }

        protected RegisterAnonymousResponse sendAnonymousLogin(Object[] params) {
            ServiceClient proxy = new ServiceClient();
            proxy.endpointUrl = "https://www.service.example/WebService20150324.asmx";

            RegisterAnonymousRequest request = new RegisterAnonymousRequest();
            // Expects a String country code and then a Short offset, the order both callers use.
            request.countryCode = (String) params[0];
            request.tzOffset = (Short) params[1];

            RegisterAnonymousResponse response;

            try {
                response = proxy.callRegisterAnonymous(request, "API_KEY_PLACEHOLDER");
            } catch (Exception e) {
                response = new RegisterAnonymousResponse();
                response.message = e.getMessage();
            }

            return response;
        }

        protected void onAnonymousLoginResult(RegisterAnonymousResponse response) {
            SharedPreferences loginPrefs = new PreferenceStore(LoginActivity.this, getSharedPreferences("login", MODE_PRIVATE));
            SharedPreferences.Editor loginPreferences = loginPrefs.edit();

            // A failure re-enables only the anonymous button and shows the service message or
            // "Connection failed".
            if ((response == null) || (response.message == null) || !response.message.equals("Success")) {
                setLoading(false);
                findViewById(R.id.anonymous).setClickable(true);

                String message = (response != null && response.message != null) ? response.message : "Connection failed";
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            } else {
                // Clear existing login and password and save last sync time
                AppState.lastSync = new Date();
                loginPreferences.remove("login");
                loginPreferences.remove("password");
                // The stored userGuid and anonymous flag are what later let onCreate or the
                // anonymous button resume this account through AnonymousResumeTask.
                loginPreferences.putString("userGuid", response.userGuid);
                loginPreferences.putBoolean("loggedInAnonymously", true);
                loginPreferences.commit();

                // Save the token for subsequent calls
                AppState.authToken = response.result;

                // Log out of any Facebook session
                Session.getActiveSession().closeAndClearTokenInformation();

                // Geolocation is switched off for a new account instead of being read from user
                // data, since this path never runs SettingsTask.
                AppState.geolocationEnabled = false;

                final Intent intent = new Intent(getApplicationContext(), PlayerActivity.class);
                final ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(LoginActivity.this);
                // Opens the player 1500 ms after the result through a Handler created on the main
                // thread. This activity is not finished, so it stays in the back stack.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ActivityCompat.startActivity(LoginActivity.this, intent, options.toBundle());
                    }
                }, 1500);
            }
        }
    }

    /**
     * Signs back in to an existing anonymous account by its userGuid, then loads user data through
     * SettingsTask.
     */
    private class AnonymousResumeTask extends AsyncTask<String, Integer, AuthenticateAnonymousResponse> {
        @Override
        protected AuthenticateAnonymousResponse doInBackground(String[] params) {
            return sendResumeRequest(params);
        }

        @Override
        protected void onPostExecute(AuthenticateAnonymousResponse response) {
            onResumeResult(response);
        }

        @Override
        protected void onPreExecute() {
            setLoading(true);
            findViewById(R.id.anonymous).setClickable(false);
        }

        protected AuthenticateAnonymousResponse sendResumeRequest(String... params) {
            ServiceClient proxy = new ServiceClient();
            proxy.endpointUrl = "https://www.service.example/WebService20150324.asmx";

            AuthenticateAnonymousRequest request = new AuthenticateAnonymousRequest();
            // Expects exactly one argument, the stored userGuid.
            request.userGuid = params[0];

            AuthenticateAnonymousResponse response;
            try {
                response = proxy.callAuthenticateAnonymous(request, "API_KEY_PLACEHOLDER");
            } catch (Exception e) {
                response = new AuthenticateAnonymousResponse();
                response.message = e.getMessage();
            }

            return response;
        }

        protected void onResumeResult(AuthenticateAnonymousResponse response) {
            SharedPreferences loginPrefs = new PreferenceStore(LoginActivity.this, getSharedPreferences("login", MODE_PRIVATE));
            SharedPreferences.Editor loginPreferences = loginPrefs.edit();

            if ((response == null) || (response.message == null) || !response.message.equals("Success")) {
                setLoading(false);
                findViewById(R.id.anonymous).setClickable(true);

                String message = (response != null && response.message != null) ? response.message : "Connection failed";
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            } else {
                // Clear existing login and password and save last sync time
                AppState.lastSync = new Date();
                loginPreferences.remove("login");
                loginPreferences.remove("password");
                // The userGuid is left as it is; only the saved credentials are cleared and the
                // flag is reasserted.
                loginPreferences.putBoolean("loggedInAnonymously", true);
                loginPreferences.commit();

                // Save the token for subsequent calls
                AppState.authToken = response.result;

                // Log out of any Facebook session
                Session.getActiveSession().closeAndClearTokenInformation();

                // Load the user data before continuing
                settingsTask = new SettingsTask();
                // The loading view and the disabled anonymous button stay in place until
                // SettingsTask or AdvanceTask finishes. Either failure path re-enables all three
                // buttons.
                settingsTask.execute();
            }
        }
    }

    /**
     * Asks the service whether a stored userGuid is still registered, then chooses between
     * resuming it and registering a fresh anonymous account.
     */
    private class CheckUserTask extends AsyncTask<String, Integer, IsUserRegisteredResponse> {
        /**
         * Set in checkUser on the background thread and read in onCheckUserResult, which AsyncTask
         * runs later on the main thread.
         */
        String userGuid = "";

        @Override
        protected IsUserRegisteredResponse doInBackground(String[] params) {
            return checkUser(params);
        }

        @Override
        protected void onPostExecute(IsUserRegisteredResponse response) {
            onCheckUserResult(response);
        }

        @Override
        protected void onPreExecute() {
            setLoading(true);
            findViewById(R.id.anonymous).setClickable(false);
        }

        protected IsUserRegisteredResponse checkUser(String... params) {
            ServiceClient proxy = new ServiceClient();
            proxy.endpointUrl = "https://www.service.example/WebService20150324.asmx";

            IsUserRegisteredRequest request = new IsUserRegisteredRequest();
            // The userGuid from the anonymous button is placed in the request's email field and
            // also kept in the userGuid field for the follow-up task.
            request.email = params[0];
            userGuid = request.email;

            IsUserRegisteredResponse response;
            try {
                response = proxy.callIsUserRegistered(request, "API_KEY_PLACEHOLDER");
            } catch (Exception e) {
                response = new IsUserRegisteredResponse();
                response.message = e.getMessage();
            }

            return response;
        }

        protected void onCheckUserResult(IsUserRegisteredResponse response) {
            // "Success" with result true resumes the account. "Success" with false registers anew,
            // using a fresh country code and an offset computed as in the click handler. Both
            // branches leave the loading view up because the next task takes over. Any other
            // outcome restores the form.
            if ((response != null) && (response.message != null) && response.message.equals("Success")) {
                if (response.result) {
                    resumeTask = new AnonymousResumeTask();
                    resumeTask.execute(userGuid);
                } else {
                    TimeZone clientTimeZone = TimeZone.getDefault();
                    Date currentTime = new Date();
                    Short offsetMinutes = (short) (clientTimeZone.getOffset(currentTime.getTime()) / 60000);

                    String countryCode = Locale.getDefault().getCountry();
                    anonymousLoginTask = new AnonymousLoginTask();
                    anonymousLoginTask.execute(countryCode, offsetMinutes);
                }
            } else {
                setLoading(false);
                findViewById(R.id.anonymous).setClickable(true);

                String message = (response != null && response.message != null) ? response.message : "Connection failed";
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Queues the item from the AdvanceID extra using the current service token, then opens the
     * player.
     */
    private class AdvanceTask extends AsyncTask<Long, Integer, QueueInAdvanceResponse> {
        @Override
        protected QueueInAdvanceResponse doInBackground(Long[] params) {
            return sendAdvanceRequest(params);
        }

        @Override
        protected void onPostExecute(QueueInAdvanceResponse response) {
            onAdvanceResult(response);
        }

        @Override
        protected void onPreExecute() {
            // Clears advanceId before the request, whatever its outcome, so a later SettingsTask
            // run in this activity goes straight to the player instead of queuing the item again.
            advanceId = 0L;
        }

        protected QueueInAdvanceResponse sendAdvanceRequest(Long... itemIdParam) {
            ServiceClient proxy = new ServiceClient();
            proxy.endpointUrl = "https://www.service.example/WebService20150324.asmx";

            QueueInAdvanceRequest request = new QueueInAdvanceRequest();
            request.itemId = itemIdParam[0];

            QueueInAdvanceResponse response;
            try {
                // Authenticates with the token stored by an earlier sign-in task rather than a
                // fixed key, so it only works after one of them succeeded.
                response = proxy.callQueueInAdvance(request, AppState.authToken);
            } catch (Exception e) {
                response = new QueueInAdvanceResponse();
                response.message = e.getMessage();
            }

            return response;
        }

        protected void onAdvanceResult(QueueInAdvanceResponse response) {
            // Buttons are re-enabled on both outcomes. The loading view is cleared only on
            // failure, since on success the player opens 1500 ms later.
            findViewById(R.id.loginButton).setClickable(true);
            findViewById(R.id.fbLogin).setClickable(true);
            findViewById(R.id.anonymous).setClickable(true);

            if ((response == null) || (response.message == null) || !response.message.equals("Success")) {
                setLoading(false);
                String message = (response != null && response.message != null) ? response.message : "Connection failed";
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            } else {
                AppState.lastSync = new Date();

                final Intent intent = new Intent(getApplicationContext(), PlayerActivity.class);
                final ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(LoginActivity.this);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ActivityCompat.startActivity(LoginActivity.this, intent, options.toBundle());
                    }
                }, 1500);
            }
        }
    }

    /**
     * Loads user data with the current token. It is the shared last step of email sign-in,
     * Facebook sign-in without registration, and anonymous resume.
     */
    private class SettingsTask extends AsyncTask<Void, Void, GetUserDataResponse> {
        @Override
        protected GetUserDataResponse doInBackground(Void[] params) {
            return fetchSettings(params);
        }

        @Override
        protected void onPostExecute(GetUserDataResponse response) {
            onSettingsLoaded(response);
        }

        protected GetUserDataResponse fetchSettings(Void... params) {
            ServiceClient proxy = new ServiceClient();
            proxy.endpointUrl = "https://www.service.example/WebService20150324.asmx";

            // No fields are set on the request; the user is identified by the token passed with
            // the call.
            GetUserDataRequest request = new GetUserDataRequest();

            GetUserDataResponse response;
            try {
                response = proxy.callGetUserData(request, AppState.authToken);
            } catch (Exception e) {
                response = new GetUserDataResponse();
                response.message = e.getMessage();
            }

            return response;
        }

        protected void onSettingsLoaded(GetUserDataResponse response) {
            if ((response == null) || (response.message == null) || !response.message.equals("Success")) {
                findViewById(R.id.loginButton).setClickable(true);
                findViewById(R.id.fbLogin).setClickable(true);
                findViewById(R.id.anonymous).setClickable(true);

                setLoading(false);
                String message = (response != null && response.message != null) ? response.message : "Connection failed";
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            } else {
                AppState.lastSync = new Date();
                // The geolocation setting comes from the server's user data.
                AppState.geolocationEnabled = response.result.geolocation;

                // With no pending item, re-enables the buttons, schedules an alarm through
                // NotificationReceiver and opens the player after 1500 ms. With an item, hands
                // over to AdvanceTask, which opens the player itself.
                if (advanceId == 0) {
                    findViewById(R.id.loginButton).setClickable(true);
                    findViewById(R.id.fbLogin).setClickable(true);
                    findViewById(R.id.anonymous).setClickable(true);

                    NotificationReceiver.scheduleAlarm(LoginActivity.this, 10800000L);

                    final Intent intent = new Intent(getApplicationContext(), PlayerActivity.class);
                    final ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(LoginActivity.this);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ActivityCompat.startActivity(LoginActivity.this, intent, options.toBundle());
                        }
                    }, 1500);
                } else {
                    advanceTask = new AdvanceTask();
                    advanceTask.execute(advanceId);
                }
            }
        }
    }

    /**
     * Exchanges the Facebook access token for a service token, then either sends the user to
     * Facebook registration or loads user data.
     */
    private class FacebookLoginTask extends AsyncTask<String, Integer, AuthenticateFBResponse> {
        @Override
        protected AuthenticateFBResponse doInBackground(String[] params) {
            return sendFacebookToken(params);
        }

        @Override
        protected void onPostExecute(AuthenticateFBResponse response) {
            onFacebookLoginResult(response);
        }

        @Override
        protected void onPreExecute() {
            setLoading(true);
            findViewById(R.id.fbLogin).setClickable(false);
        }

        protected AuthenticateFBResponse sendFacebookToken(String... params) {
            ServiceClient proxy = new ServiceClient();
            proxy.endpointUrl = "https://www.service.example/WebService20150324.asmx";

            AuthenticateFBRequest request = new AuthenticateFBRequest();
            // Expects one argument, the access token of the opened session.
            request.accessToken = params[0];

            AuthenticateFBResponse response;
            try {
                response = proxy.callAuthenticateFB(request, "API_KEY_PLACEHOLDER");
            } catch (Exception e) {
                response = new AuthenticateFBResponse();
                response.message = e.getMessage();
            }

            return response;
        }

        protected void onFacebookLoginResult(AuthenticateFBResponse response) {
            if ((response == null) || (response.message == null) || !response.message.equals("Success")) {
                setLoading(false);
                findViewById(R.id.fbLogin).setClickable(true);

                // A failure closes the Facebook session and clears its cached token, so onCreate
                // will not retry this token automatically.
                Session.getActiveSession().closeAndClearTokenInformation();

                String message = (response != null && response.message != null) ? response.message : "Connection failed";
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            } else {
                AppState.lastSync = new Date();
                AppState.authToken = response.authenticateFBResult;

                // When requiresRegistration is set, opens RegisterFBActivity with the token
                // already stored. The loading view and the disabled Facebook button remain until
                // onStop. Otherwise SettingsTask continues, as after email sign-in.
                if (response.requiresRegistration) {
                    Intent intent = new Intent(getApplicationContext(), RegisterFBActivity.class);
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(LoginActivity.this);
                    ActivityCompat.startActivity(LoginActivity.this, intent, options.toBundle());
                } else {
                    settingsTask = new SettingsTask();
                    settingsTask.execute();
                }
            }
        }
    }

    /**
     * Signs in with the email and password from the form, then loads user data.
     */
    private class LoginTask extends AsyncTask<String, Integer, AuthenticateResponse> {
        @Override
        protected AuthenticateResponse doInBackground(String[] params) {
            return sendLogin(params);
        }

        @Override
        protected void onPostExecute(AuthenticateResponse authenticateResponse) {
            onLoginResult(authenticateResponse);
        }

        @Override
        protected void onPreExecute() {
            setLoading(true);
            findViewById(R.id.loginButton).setClickable(false);
        }

        protected AuthenticateResponse sendLogin(String... params) {
            ServiceClient proxy = new ServiceClient();
            proxy.endpointUrl = "https://www.service.example/WebService20150324.asmx";

            AuthenticateRequest request = new AuthenticateRequest();
            // Values are sent as given, without trimming or checking. The button sends even empty
            // fields, while onCreate submits only non-empty ones.
            request.email = params[0];
            request.password = params[1];

            AuthenticateResponse response;

            try {
                response = proxy.callAuthenticate(request, "API_KEY_PLACEHOLDER");
            } catch (Exception e) {
                response = new AuthenticateResponse();
                response.message = e.getMessage();
            }

            return response;
        }

        protected void onLoginResult(AuthenticateResponse response) {
            SharedPreferences loginPrefs = new PreferenceStore(LoginActivity.this, getSharedPreferences("login", MODE_PRIVATE));
            SharedPreferences.Editor loginPreferences = loginPrefs.edit();

            if ((response == null) || (response.message == null) || !response.message.equals("Success")) {
                setLoading(false);
                findViewById(R.id.loginButton).setClickable(true);

                // Clear existing login and password once the service has answered; a failed connection keeps them
                if (response != null) {
                    loginPreferences.remove("login");
                    loginPreferences.remove("password");
                    loginPreferences.commit();
                }

                String message = (response != null && response.message != null) ? response.message : "Connection failed";
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            } else {
                // Save login, password and last sync time
                AppState.lastSync = new Date();
                // The credentials are read again from the fields now rather than taken from the
                // task params. They are what onCreate later submits automatically.
                loginPreferences.putBoolean("loggedInAnonymously", false);
                loginPreferences.putString("login", ((EditText) findViewById((R.id.login))).getText().toString());
                loginPreferences.putString("password", ((EditText) findViewById((R.id.password))).getText().toString());
                loginPreferences.commit();

                // Save the token for subsequent calls
                AppState.authToken = response.authenticateResult;

                // Log out of any Facebook session
                Session.getActiveSession().closeAndClearTokenInformation();

                // The loading view and the disabled login button stay until SettingsTask, or
                // AdvanceTask after it, finishes.
                settingsTask = new SettingsTask();
                settingsTask.execute();
            }
        }
    }

}
