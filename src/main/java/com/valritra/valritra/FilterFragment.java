/*
 * Fills the category filter list through two web-service calls run in sequence. onCreateView
 * starts the category fetch; its success path stores the categories and launches the fetch of the
 * selected category ids, and that second success builds the FilterAdapter from both results. Both
 * calls run in the background, fold any exception into the response message, and count only a
 * message of "Success" as success. On any other result the fragment, if attached, shows a toast
 * with the message (or "Connection failed" when there is none) and sends the user to the login
 * screen.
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

import com.valritra.webservice.GetCategoriesRequest;
import com.valritra.webservice.GetCategoriesResponse;
import com.valritra.webservice.GetCategoryFiltersRequest;
import com.valritra.webservice.GetCategoryFiltersResponse;
import com.valritra.webservice.ServiceClient;

import java.util.Date;

public class FilterFragment extends ListFragment {
    FilterAdapter adapter;

    com.valritra.webservice.CategoryList items;
    com.valritra.webservice.IntArray selected;

    FilterLoadTask loadTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_filterlist, container, false);

        // -- Load filters
        loadTask = new FilterLoadTask();
        // The selected-filter task starts only from this task's success path, which guarantees
        // that items is set before the adapter reads it.
        loadTask.execute();

        // -- Return view
        return view;
    }

    /*
     * Load selected categories
     */
    private class SelectedLoadTask extends AsyncTask<Void, Void, GetCategoryFiltersResponse> {
        @Override
        protected GetCategoryFiltersResponse doInBackground(Void... params) {
            GetCategoryFiltersResponse response;
            ServiceClient client = new ServiceClient();
            GetCategoryFiltersRequest request;

            // -- Create request
            client.endpointUrl = "https://api.videoservice.example/WebService.asmx";
            request = new GetCategoryFiltersRequest();
            try {
                // A thrown exception becomes a response that carries its message, so showSelected
                // handles it the same way as a non-Success reply from the server.
                response = client.callGetCategoryFilters(request, AppState.authToken);
            } catch (Exception ex) {
                response = new GetCategoryFiltersResponse();
                response.message = ex.getMessage();
            }
            return response;
        }

        @Override
        protected void onPostExecute(GetCategoryFiltersResponse result) {
            showSelected(result);
        }

        protected void showSelected(GetCategoryFiltersResponse response) {
            // -- Check result
            if(response == null || response.message == null || !response.message.equals("Success")) {
                // onPostExecute runs after the request finishes, and by then the fragment may be
                // detached; getActivity is then null and nothing is shown.
                if(getActivity() != null) {
                    Toast.makeText(getActivity().getApplicationContext(), response == null || response.message == null? "Connection failed": response.message, Toast.LENGTH_LONG).show();

                    // -- Display login screen
                    Intent i = new Intent(getActivity().getApplicationContext(), LoginActivity.class);
                    // CLEAR_TOP closes any activities above an existing LoginActivity in the task
                    // instead of stacking another copy on top.
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                }
                return;
            }
            AppState.lastSync = new Date();
            // The adapter keeps this exact list object, so toggled switches update it; if the
            // value is null, the adapter uses a fresh empty list instead.
            selected = response.filters;

            // -- Load list
            if(getActivity() != null) {
                adapter = new FilterAdapter(getActivity(), items, selected);
                setListAdapter(adapter);
            }

        }
    }

    /*
     * Load available filters and refresh selected filters
     */
    private class FilterLoadTask extends AsyncTask<Void, Void, GetCategoriesResponse> {
        @Override
        protected GetCategoriesResponse doInBackground(Void... params) {
            GetCategoriesResponse response;
            ServiceClient client = new ServiceClient();
            GetCategoriesRequest request;

            // -- Create request
            client.endpointUrl = "https://api.videoservice.example/WebService.asmx";
            request = new GetCategoriesRequest();
            try {
                response = client.callGetCategories(request, AppState.authToken);
            } catch (Exception ex) {
                response = new GetCategoriesResponse();
                response.message = ex.getMessage();
            }
            return response;
        }

        @Override
        protected void onPostExecute(GetCategoriesResponse result) {
            showFilters(result);
        }

        protected void showFilters(GetCategoriesResponse response) {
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
            // Must be assigned before SelectedLoadTask is launched, because showSelected passes
            // items to the adapter.
            items = response.categories;

            // -- Load selected filters
            new SelectedLoadTask().execute();
        }
    }
}
