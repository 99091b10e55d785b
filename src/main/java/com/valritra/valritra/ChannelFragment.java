/*
 * Shows the channel list with on/off switches by chaining two web-service calls that start from
 * onCreateView. The first call fetches every channel, and only on success does it start the
 * second, which fetches the selected filter ids and then builds the adapter from both results.
 * Each call runs off the main thread and turns any exception into a response whose message is the
 * exception text. On the main thread the response counts as a success only when its message equals
 * "Success". Otherwise, if the fragment is still attached, it shows a toast and opens the login
 * screen instead of filling the list.
 */
package com.valritra.valritra;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.valritra.webservice.GetChannelFiltersRequest;
import com.valritra.webservice.GetChannelFiltersResponse;
import com.valritra.webservice.GetChannelsRequest;
import com.valritra.webservice.GetChannelsResponse;
import com.valritra.webservice.ServiceClient;

import java.util.Date;

public class ChannelFragment extends ListFragment {
    CategoryAdapter adapter;

    com.valritra.webservice.ChannelInfoArray channels;
    com.valritra.webservice.IntArray selected;

    CategoriesLoadTask channelsTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_filterlist, container, false);

        // -- Load channels
        channelsTask = new CategoriesLoadTask();
        // Only the channel task starts here; the filter task starts from its success path, so
        // channels is already set when the adapter is built.
        channelsTask.execute();

        // -- Return view
        return view;
    }

    /*
    * Load selected channels
    */
    private class SelectedLoadTask extends AsyncTask<Void, Void, GetChannelFiltersResponse> {
        @Override
        protected GetChannelFiltersResponse doInBackground(Void... params) {
            GetChannelFiltersResponse response;
            ServiceClient client = new ServiceClient();
            GetChannelFiltersRequest request;

            // -- Create request
            client.endpointUrl = "https://api.videoservice.example/WebService.asmx";
            request = new GetChannelFiltersRequest();
            try {
                // A thrown exception is caught and carried back as the message, so showSelected
                // treats it like any non-Success reply and the background thread does not crash.
                response = client.callGetChannelFilters(request, AppState.authToken);
            } catch (Exception ex) {
                response = new GetChannelFiltersResponse();
                response.message = ex.getMessage();
            }
            return response;
        }

        @Override
        protected void onPostExecute(GetChannelFiltersResponse result) {
            showSelected(result);
        }

        protected void showSelected(GetChannelFiltersResponse response) {
            // -- Check result
            if(response == null || response.message == null || !response.message.equals("Success")) {
                // The fragment may have been detached while the request ran; getActivity is then
                // null and the failure is dropped silently.
                if(getActivity() != null) {
                    // Falls back to "Connection failed" when there is no response or its message
                    // is null, for example an exception whose getMessage returned null.
                    Toast.makeText(getActivity().getApplicationContext(), response == null || response.message == null? "Connection failed": response.message, Toast.LENGTH_LONG).show();

                    // -- Display login screen
                    Intent i = new Intent(getActivity().getApplicationContext(), LoginActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                }
                return;
            }
            AppState.lastSync = new Date();
            // The adapter keeps this list by reference, so flipping switches edits this same list;
            // if the value is null, the adapter starts from an empty list instead.
            selected = response.filters;

            // -- Load list
            if(getActivity() != null) {
                adapter = new CategoryAdapter(getActivity(), channels, selected);
                setListAdapter(adapter);
            }

        }
    }

    /*
     * Load available channels and refresh selected channels
     */
    private class CategoriesLoadTask extends AsyncTask<Void, Void, GetChannelsResponse> {
        @Override
        protected GetChannelsResponse doInBackground(Void... params) {
            GetChannelsResponse response;
            ServiceClient client = new ServiceClient();
            GetChannelsRequest request;

            // -- Create request
            client.endpointUrl = "https://api.videoservice.example/WebService.asmx";
            request = new GetChannelsRequest();
            try {
                response = client.callGetChannels(request, AppState.authToken);
            } catch (Exception ex) {
                response = new GetChannelsResponse();
                response.message = ex.getMessage();
            }
            return response;
        }

        @Override
        protected void onPostExecute(GetChannelsResponse result) {
            showChannels(result);
        }

        protected void showChannels(GetChannelsResponse response) {
            // -- Check result
            if(response == null || response.message == null || !response.message.equals("Success")) {
                if(getActivity() != null) {
                    Toast.makeText(getActivity().getApplicationContext(), response == null || response.message == null? "Connection failed": response.message, Toast.LENGTH_LONG).show();

                    // -- Display login screen
                    Intent i = new Intent(getActivity().getApplicationContext(), LoginActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                }
                return;
            }
            AppState.lastSync = new Date();
            // Stored before SelectedLoadTask starts, because showSelected reads this field when it
            // builds the adapter.
            channels = response.result;

            // -- Load selected channels
            new SelectedLoadTask().execute();
        }
    }
}
