/*
 * Registers a user with email, password, country, zip and time zone offset against the web
 * service. Each step is a background AsyncTask whose post-execute handler starts the next step. On
 * a click, if a guest GUID is stored in the "login" preferences, GuestLoginTask checks it. A known
 * GUID is converted by RegisterTask, after which AnonymousLoginTask fetches the user's data; an
 * unknown GUID is cleared and AnonymousRegisterTask creates a new account, as it also does when no
 * GUID is stored. Success saves the credentials, sets the static AppState fields and opens
 * PlayerActivity, while LoadCountriesTask fills the country spinner that every request reads.
 */
package com.valritra.valritra;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.valritra.webservice.ConvertAnonymousRequest;
import com.valritra.webservice.ConvertAnonymousResponse;
import com.valritra.webservice.Country;
import com.valritra.webservice.GetCountriesRequest;
import com.valritra.webservice.GetCountriesResponse;
import com.valritra.webservice.GetUserDataRequest;
import com.valritra.webservice.GetUserDataResponse;
import com.valritra.webservice.IsUserRegisteredRequest;
import com.valritra.webservice.IsUserRegisteredResponse;
import com.valritra.webservice.RegisterRequest;
import com.valritra.webservice.RegisterResponse;
import com.valritra.webservice.ServiceClient;

import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

/**
 * Keeps one field per task so onStop can cancel whichever is still running; each field is
 * overwritten whenever that task is started again.
 */
public class RegisterActivity extends AppCompatActivity
{
    /**
     * Null until the country list loads successfully, which onRestart uses to decide whether a
     * reload is needed.
     */
    protected ArrayAdapter<Country> countryAdapter;

    protected RegisterActivity.LoadCountriesTask loadCountriesTask;
    protected RegisterActivity.RegisterTask registerTask;
    protected RegisterActivity.AnonymousRegisterTask anonymousRegisterTask;
    protected RegisterActivity.AnonymousLoginTask anonymousLoginTask;
    protected RegisterActivity.GuestLoginTask guestLoginTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        ImageButton loginButton = (ImageButton) findViewById(R.id.loginButton);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing can be sent until the country list has loaded
                if (((Spinner) findViewById(R.id.country)).getSelectedItem() == null)
                    return;

                // Reads the same "login" preference file the result handlers later write; an empty
                // GUID stands for no stored guest account.
                PreferenceStore prefStore = new PreferenceStore(RegisterActivity.this, getSharedPreferences("login", Context.MODE_PRIVATE));
                String userGuid = prefStore.getString("userGuid", "");

                // Check the guest account and convert it, or if there is none, create an account
                if (!userGuid.equals(""))
                {
                    guestLoginTask = new GuestLoginTask();
                    guestLoginTask.execute(new String[]{userGuid });
                }
                else
                {
                    // Offset from UTC in minutes
                    Short timezoneOffset = (short) (TimeZone.getDefault().getOffset(new Date().getTime()) / 60000);

                    // Arguments are positional and must stay in the order requestAnonymousRegister
                    // casts them: email, password, country id, zip, offset. For example, UTC-5
                    // gives -18,000,000 ms / 60000 = -300.
                    anonymousRegisterTask = new AnonymousRegisterTask();
                    anonymousRegisterTask.execute(
                            ((EditText) findViewById(R.id.login)).getText().toString(),
                            ((EditText) findViewById(R.id.password)).getText().toString(),
                            ((Country)((Spinner) findViewById(R.id.country)).getSelectedItem()).id,
                            ((EditText) findViewById(R.id.zip)).getText().toString(),
                            timezoneOffset
                    );
                }
            }
        });

        TextView consentNoteView = (TextView) findViewById(R.id.consentnote);
        // The consent text is rendered from HTML, and LinkMovementMethod makes its links
        // clickable.
        consentNoteView.setText(Html.fromHtml(getString(R.string.consentnote)));
        consentNoteView.setMovementMethod(LinkMovementMethod.getInstance());

        // Started at once; until it succeeds the spinner has no selected item, so clicks return
        // early.
        loadCountriesTask = new RegisterActivity.LoadCountriesTask();
        loadCountriesTask.execute();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The tasks cancelled in onStop never finish, so the button is freed and missing countries are reloaded
        findViewById(R.id.loginButton).setClickable(true);
        if (countryAdapter == null)
        {
            loadCountriesTask = new RegisterActivity.LoadCountriesTask();
            loadCountriesTask.execute();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (anonymousRegisterTask != null && anonymousRegisterTask.getStatus() != AsyncTask.Status.FINISHED)
        {
            anonymousRegisterTask.cancel(true);
        }
        if (loadCountriesTask != null && loadCountriesTask.getStatus() != AsyncTask.Status.FINISHED)
        {
            loadCountriesTask.cancel(true);
        }
        if (guestLoginTask != null && guestLoginTask.getStatus() != AsyncTask.Status.FINISHED)
        {
            guestLoginTask.cancel(true);
        }
        if (registerTask != null && registerTask.getStatus() != AsyncTask.Status.FINISHED)
        {
            registerTask.cancel(true);
        }
        if (anonymousLoginTask != null && anonymousLoginTask.getStatus() != AsyncTask.Status.FINISHED)
        {
            anonymousLoginTask.cancel(true);
        }
    }

    // Checks whether the guest account's GUID is already registered
    private class GuestLoginTask extends AsyncTask<String, Void, IsUserRegisteredResponse>
    {
        /**
         * The GUID that was checked, kept so handleGuestLoginResult can pass it to RegisterTask as
         * its first input.
         */
        String guid =  "";

        @Override
        protected IsUserRegisteredResponse doInBackground(String... objects)
        {
            return requestGuestLogin(objects);
        }

        @Override
        protected void onPostExecute(IsUserRegisteredResponse result)
        {
            handleGuestLoginResult(result);
        }

        /**
         * Sends the stored GUID in the request's email field. Any exception is turned into a
         * response carrying the exception text, so the handler shows that text, or "Connection
         * failed" when it is null, instead of the task crashing.
         */
        protected IsUserRegisteredResponse requestGuestLogin(String... inputs)
        {
            ServiceClient service = new ServiceClient();
            service.endpointUrl = "https://www.service.example/WebService20150324.asmx";

            IsUserRegisteredRequest request = new IsUserRegisteredRequest();

            request.email = inputs[0];
            guid = request.email;

            IsUserRegisteredResponse response;
            try {
                response = service.callIsUserRegistered(request, "YOUR_API_KEY");
            }
            catch (Exception ex) {
                response = new IsUserRegisteredResponse();
                response.message = ex.getMessage();
            }

            return response;
        }

        @Override
        protected void onPreExecute()
        {
            // Stays disabled until a later handler in the chain re-enables it, so a second click
            // cannot start another request meanwhile.
            findViewById(R.id.loginButton).setClickable(false);
        }

        protected void handleGuestLoginResult(IsUserRegisteredResponse response)
        {
            // Only a "Success" message counts as a completed call; only then is response.result
            // read as whether the GUID is registered.
            if (response == null || response.message == null || !response.message.equals("Success"))
            {
                findViewById(R.id.loginButton).setClickable(true);
                Toast.makeText(getApplicationContext(), response == null || response.message == null ? "Connection failed" : response.message, Toast.LENGTH_LONG).show();
            }
            else
            {
                Short timezoneOffset = (short) (TimeZone.getDefault().getOffset(new Date().getTime()) / 60000);
                // Registered guest: the GUID goes first so RegisterTask's six inputs line up with
                // its casts. The button stays disabled through RegisterTask and
                // AnonymousLoginTask.
                if (response.result){
                    registerTask = new RegisterActivity.RegisterTask();
                    registerTask.execute(guid,
                            ((EditText) findViewById(R.id.login)).getText().toString(),
                            ((EditText) findViewById(R.id.password)).getText().toString(),
                            ((Country)((Spinner) findViewById(R.id.country)).getSelectedItem()).id,
                            ((EditText) findViewById(R.id.zip)).getText().toString(),
                            timezoneOffset);
                }else
                {
                    // Unknown GUID: it is removed and the anonymous flag cleared before a fresh
                    // account is created, so the next click skips the guest check.
                    SharedPreferences.Editor ed = new PreferenceStore(RegisterActivity.this, getSharedPreferences("login", Context.MODE_PRIVATE)).edit();
                    ed.remove("userGuid");
                    ed.putBoolean("loggedInAnonymously", false);
                    ed.commit();

                    anonymousRegisterTask = new AnonymousRegisterTask();
                    anonymousRegisterTask.execute(
                            ((EditText) findViewById(R.id.login)).getText().toString(),
                            ((EditText) findViewById(R.id.password)).getText().toString(),
                            ((Country)((Spinner) findViewById(R.id.country)).getSelectedItem()).id,
                            ((EditText) findViewById(R.id.zip)).getText().toString(),
                            timezoneOffset
                    );
                }
            }
        }
    }

    /**
     * Turns the guest account identified by the GUID into a full account using the entered
     * credentials, country, zip and offset.
     */
    private class RegisterTask extends AsyncTask<Object, Void, ConvertAnonymousResponse>
    {
        @Override
        protected ConvertAnonymousResponse doInBackground(Object... objects)
        {
            return requestRegister(objects);
        }

        @Override
        protected void onPostExecute(ConvertAnonymousResponse result)
        {
            handleRegisterResult(result);
        }

        protected ConvertAnonymousResponse requestRegister(Object... inputs)
        {
            ServiceClient service = new ServiceClient();
            service.endpointUrl = "https://www.service.example/WebService20150324.asmx";

            ConvertAnonymousRequest request = new ConvertAnonymousRequest();
            // Casts rely on the order GuestLoginTask passes: GUID, email, password, country id,
            // zip, offset; a different order throws ClassCastException in the background thread.
            request.userGuid = (String)inputs[0];
            request.email = (String)inputs[1];
            request.password = (String)inputs[2];
            request.country = (Integer)inputs[3];
            request.zip = (String)inputs[4];
            request.tzOffset = (Short)inputs[5];

            ConvertAnonymousResponse response;
            try {
                response = service.callConvertAnonymous(request, "YOUR_API_KEY");
            }
            catch (Exception ex) {
                response = new ConvertAnonymousResponse();
                response.message = ex.getMessage();
            }

            return response;
        }

        @Override
        protected void onPreExecute()
        {
        }

        protected void handleRegisterResult(ConvertAnonymousResponse response)
        {
            if (response != null && response.message != null && response.message.equals("Success"))
            {
                PreferenceStore prefStore = new PreferenceStore(RegisterActivity.this, getSharedPreferences("login", Context.MODE_PRIVATE));
                // Saves the entered credentials and drops the guest GUID, so later launches no
                // longer treat this device as a guest.
                SharedPreferences.Editor editor = prefStore.edit();
                AppState.lastSync = new Date();
                editor.putString("login", ((EditText) findViewById(R.id.login)).getText().toString());
                editor.putString("password", ((EditText) findViewById(R.id.password)).getText().toString());
                editor.remove("userGuid");   // no longer needed
                editor.putBoolean("loggedInAnonymously", false);
                editor.commit();

                // Must be set before AnonymousLoginTask starts, because its request reads
                // AppState.authToken.
                AppState.authToken = response.convertAnonymousResult;

                anonymousLoginTask = new RegisterActivity.AnonymousLoginTask();
                anonymousLoginTask.execute();
            }
            else
            {
                // On failure the button is freed here; on success it is freed only when
                // AnonymousLoginTask finishes.
                findViewById(R.id.loginButton).setClickable(true);
                Toast.makeText(getApplicationContext(), response == null || response.message == null ? "Connection failed" : response.message, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Creates a new account from the form fields without any guest GUID.
     */
    private class AnonymousRegisterTask extends AsyncTask<Object, Void, RegisterResponse>
    {
        @Override
        protected RegisterResponse doInBackground(Object... objects)
        {
            return requestAnonymousRegister(objects);
        }

        @Override
        protected void onPostExecute(RegisterResponse result)
        {
            handleAnonymousRegisterResult(result);
        }

        /**
         * Expects five inputs: email, password, Integer country id, zip, Short offset.
         */
        protected RegisterResponse requestAnonymousRegister(Object... inputs)
        {
            ServiceClient service = new ServiceClient();
            service.endpointUrl = "https://www.service.example/WebService20150324.asmx";

            RegisterRequest request = new RegisterRequest();

            request.email = (String)inputs[0];
            request.password = (String)inputs[1];
            request.country = (Integer)inputs[2];
            request.zip = (String)inputs[3];
            request.tzOffset = (Short)inputs[4];

            RegisterResponse response;
            try {
                response = service.callRegister(request, "YOUR_API_KEY");
            }
            catch (Exception ex) {
                response = new RegisterResponse();
                response.message = ex.getMessage();
            }

            return response;
        }

        @Override
        protected void onPreExecute()
        {
            findViewById(R.id.loginButton).setClickable(false);
        }

        protected void handleAnonymousRegisterResult(RegisterResponse response)
        {
            // Re-enabled before the result is checked, so both success and failure free the
            // button.
            findViewById(R.id.loginButton).setClickable(true);

            if (response == null || response.message == null || !response.message.equals("Success"))
            {
                Toast.makeText(getApplicationContext(), response == null || response.message == null ? "Connection failed" : response.message, Toast.LENGTH_LONG).show();
            }
            else
            {
                PreferenceStore prefStore = new PreferenceStore(RegisterActivity.this, getSharedPreferences("login", Context.MODE_PRIVATE));
                SharedPreferences.Editor editor = prefStore.edit();
                AppState.lastSync = new Date();
                editor.putString("login", ((EditText) findViewById(R.id.login)).getText().toString());
                editor.putString("password", ((EditText) findViewById(R.id.password)).getText().toString());
                editor.putBoolean("loggedInAnonymously", false);
                editor.commit();

                // The returned token authenticates later calls, and geolocation starts off for the
                // new account.
                AppState.authToken = response.result;
                AppState.geolocationEnabled = false;

                Intent i = new Intent(getApplicationContext(), PlayerActivity.class);
                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(RegisterActivity.this);
                ActivityCompat.startActivity(RegisterActivity.this, i, options.toBundle());

                // The activity is closed 1500 ms later rather than at once, so it still exists
                // while the scene transition to PlayerActivity runs.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        finish();
                    }
                }, 1500);
            }
        }
    }

    /**
     * Fetches the user's data with the token stored by RegisterTask and takes the geolocation
     * setting from it.
     */
    private class AnonymousLoginTask extends AsyncTask<Void, Void, GetUserDataResponse>
    {
        @Override
        protected GetUserDataResponse doInBackground(Void... voids)
        {
            return requestAnonymousLogin(voids);
        }

        @Override
        protected void onPostExecute(GetUserDataResponse result)
        {
            handleAnonymousLoginResult(result);
        }

        protected GetUserDataResponse requestAnonymousLogin(Void... inputs)
        {
            ServiceClient service = new ServiceClient();
            service.endpointUrl = "https://www.service.example/WebService20150324.asmx";

            // The request has no fields; the user is identified only by AppState.authToken.
            GetUserDataRequest request = new GetUserDataRequest( );

            GetUserDataResponse response;
            try {
                response = service.callGetUserData(request, AppState.authToken);
            }
            catch (Exception ex) {
                response = new GetUserDataResponse();
                response.message = ex.getMessage();
            }

            return response;
        }

        protected void handleAnonymousLoginResult(GetUserDataResponse response)
        {
            findViewById(R.id.loginButton).setClickable(true);

            if (response == null || response.message == null || !response.message.equals("Success"))
            {
                Toast.makeText(getApplicationContext(), response == null || response.message == null ? "Connection failed" : response.message, Toast.LENGTH_LONG).show();
            }
            else
            {
                AppState.lastSync = new Date();

                // Unlike the fresh-account path, the converted account keeps the geolocation
                // setting stored on the server.
                AppState.geolocationEnabled = response.result.geolocation;

                Intent i = new Intent(getApplicationContext(), PlayerActivity.class);
                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(RegisterActivity.this);
                ActivityCompat.startActivity(RegisterActivity.this, i, options.toBundle());

                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        finish();
                    }
                }, 1500);
            }
        }
    }

    /**
     * Loads the country list from the service and fills the spinner, preselecting "United States".
     */
    private class LoadCountriesTask extends AsyncTask<Void, Void, GetCountriesResponse>
    {
        @Override
        protected GetCountriesResponse doInBackground(Void... voids)
        {
            return requestCountries(voids);
        }

        @Override
        protected void onPostExecute(GetCountriesResponse result)
        {
            showCountries(result);
        }

        protected GetCountriesResponse requestCountries(Void... inputs)
        {
            ServiceClient service = new ServiceClient();
            service.endpointUrl = "https://www.service.example/WebService20150324.asmx";

            GetCountriesRequest request = new GetCountriesRequest();

            GetCountriesResponse response;
            try {
                response = service.callGetCountries(request);
            }
            catch (Exception ex) {
                response = new GetCountriesResponse();
                response.message = ex.getMessage();
            }

            return response;
        }

        @Override
        protected void onPreExecute()
        {
        }

        protected void showCountries(GetCountriesResponse response)
        {
            if (response == null || response.message == null || !response.message.equals("Success"))
            {
                // Without countries no registration can be sent, so the error is shown and
                // LoginActivity is opened instead.
                Toast.makeText(getApplicationContext(), response == null || response.message == null ? "Connection failed" : response.message, Toast.LENGTH_LONG).show();

                Intent i = new Intent(getApplicationContext(), LoginActivity.class);
                // CLEAR_TOP closes the activities above an existing LoginActivity in the task
                // rather than stacking a new one.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
            else
            {
                // Copies the result into an ArrayList before it is handed to the adapter.
                ArrayList<Country> countries = new ArrayList<Country>(response.result);
                countryAdapter = new ArrayAdapter<Country>(RegisterActivity.this, android.R.layout.simple_spinner_item, countries);
                countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                ((Spinner)findViewById(R.id.country)).setAdapter(countryAdapter);

                // The loop does not stop at a match, so with duplicate names the last one is
                // selected; with none the spinner keeps its first entry.
                for(int i = 0; i<countryAdapter.getCount(); i++)
                {
                    Country c = countryAdapter.getItem(i);
                    if(c.countryName.equals("United States"))
                    {
                    ((Spinner)findViewById(R.id.country)).setSelection(i);
                    }
                }
            }
        }
    }

}
