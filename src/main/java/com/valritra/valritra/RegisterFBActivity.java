/*
 * Collects a country and zip for a user who already holds an auth token, and saves them as the
 * user's settings before opening PlayerActivity. LoadCountriesTask fills the country spinner on
 * create. A click builds a UserData with geolocation off, personalization 1.0 and no name, and
 * hands it to RegisterFacebookTask, which sends it with AppState.authToken. The button is disabled
 * while that request runs, and onStop cancels both tasks if they are unfinished.
 */
package com.valritra.valritra;

import android.content.Intent;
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
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.valritra.webservice.Country;
import com.valritra.webservice.GetCountriesRequest;
import com.valritra.webservice.GetCountriesResponse;
import com.valritra.webservice.ServiceClient;
import com.valritra.webservice.UpdateUserDataRequest;
import com.valritra.webservice.UpdateUserDataResponse;
import com.valritra.webservice.UserData;

import java.util.ArrayList;
import java.util.Date;

public class RegisterFBActivity extends AppCompatActivity
{
    protected RegisterFBActivity.LoadCountriesTask loadCountriesTask;
    /**
     * Null until the country list loads successfully; onRestart reloads the list while it is still
     * null.
     */
    protected ArrayAdapter<Country> countryAdapter;

    protected RegisterFBActivity.RegisterFacebookTask registerFacebookTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registerfb);

        ImageButton loginButton = (ImageButton) findViewById(R.id.loginButton);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing can be sent until the country list has loaded
                if (((Spinner) findViewById(R.id.country)).getSelectedItem() == null)
                    return;
                // The country is read from the selected item, which the guard above ensures is not
                // null.
                UserData  userData = new UserData();
                userData.country = ((Country)((Spinner) findViewById(R.id.country)).getSelectedItem()).id;
                userData.zip = ((TextView) findViewById(R.id.zip)).getText().toString();
                userData.geolocation = false;
                // Fixed defaults sent with every request; only country and zip come from the form.
                userData.personalizationLevel = 1.0;
                userData.name = null;

                registerFacebookTask = new RegisterFacebookTask();
                registerFacebookTask.execute(userData);
            }
        });

        TextView consentNoteView = (TextView) findViewById(R.id.consentnote);
        consentNoteView.setText(Html.fromHtml(getString(R.string.consentnote)));
        consentNoteView.setMovementMethod(LinkMovementMethod.getInstance());

        // Started at once; clicks are ignored until the spinner has a selection.
        loadCountriesTask = new RegisterFBActivity.LoadCountriesTask();
        loadCountriesTask.execute();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The tasks cancelled in onStop never finish, so the button is freed and missing countries are reloaded
        findViewById(R.id.loginButton).setClickable(true);
        if (countryAdapter == null)
        {
            loadCountriesTask = new RegisterFBActivity.LoadCountriesTask();
            loadCountriesTask.execute();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Cancelled tasks skip onPostExecute, so neither handler updates the UI or opens
        // PlayerActivity after the stop.
        if (registerFacebookTask != null && registerFacebookTask.getStatus() != AsyncTask.Status.FINISHED)
        {
            registerFacebookTask.cancel(true);
        }
        if (loadCountriesTask != null && loadCountriesTask.getStatus() != AsyncTask.Status.FINISHED)
        {
            loadCountriesTask.cancel(true);
        }
    }


    /**
     * Loads the country list for the spinner, falling back to LoginActivity when the call fails.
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
                Toast.makeText(getApplicationContext(), response == null || response.message == null ? "Connection failed" : response.message, Toast.LENGTH_LONG).show();

                // Without countries the form cannot be sent, so LoginActivity is opened, with
                // CLEAR_TOP closing the activities above an existing instance.
                Intent i = new Intent(getApplicationContext(), LoginActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
            else
            {
                ArrayList<Country> countries = new ArrayList<Country>(response.result);
                countryAdapter = new ArrayAdapter<Country>(RegisterFBActivity.this, android.R.layout.simple_spinner_item, countries);
                countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                ((Spinner)findViewById(R.id.country)).setAdapter(countryAdapter);

                // Preselects "United States"; the loop does not break, so with duplicate names the
                // last match is selected, and with none the first entry stays selected.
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

    /**
     * Sends the collected UserData as the user's settings, authenticated by the token already
     * stored in AppState.
     */
    private class RegisterFacebookTask extends AsyncTask<UserData, Void, UpdateUserDataResponse>
    {
        @Override
        protected UpdateUserDataResponse doInBackground(UserData... object)
        {
            return requestRegisterFacebook(object);
        }

        @Override
        protected void onPostExecute(UpdateUserDataResponse result)
        {
            handleRegisterFacebookResult(result);
        }

        /**
         * Wraps the single UserData in the request. Any exception becomes a response carrying the
         * exception text, so the handler shows it rather than the task crashing.
         */
        protected UpdateUserDataResponse requestRegisterFacebook(UserData... object)
        {
            ServiceClient  service = new ServiceClient();
            service.endpointUrl = "https://www.service.example/WebService20150324.asmx";

            UpdateUserDataRequest request = new UpdateUserDataRequest();
            request.userSettings = object[0];

            UpdateUserDataResponse response;
            try {
                response = service.callUpdateUserData(request, AppState.authToken);
            }
            catch (Exception ex) {
                response = new UpdateUserDataResponse();
                response.message = ex.getMessage();
            }

            return response;
        }

        @Override
        protected void onPreExecute()
        {
            findViewById(R.id.loginButton).setClickable(false);
        }

        protected void handleRegisterFacebookResult(UpdateUserDataResponse response)
        {
            // Freed before the result is checked, so the form can be resent after any outcome.
            findViewById(R.id.loginButton).setClickable(true);

            // With a null response or message, the button is freed and nothing else happens.
            if (response != null && response.message != null)
            {
                if (response.message.equals("Success"))
                {
                    AppState.lastSync = new Date();
                    // Settings were sent with geolocation false, so the app state is set to match.
                    AppState.geolocationEnabled = false;

                    Intent i = new Intent(getApplicationContext(), PlayerActivity.class);
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(RegisterFBActivity.this);
                    ActivityCompat.startActivity(RegisterFBActivity.this, i, options.toBundle());

                    // The activity is closed 1500 ms later, so it still exists while the scene
                    // transition to PlayerActivity runs.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            finish();
                        }
                    }, 1500);
                }
                else
                {
                    Toast.makeText(getApplicationContext(), response.message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

}
