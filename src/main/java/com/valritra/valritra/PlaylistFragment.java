package com.valritra.valritra;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.cast.MediaInfo;
import com.valritra.webservice.GetNextStoriesRequest;
import com.valritra.webservice.GetNextStoriesResponse;
import com.valritra.webservice.ServiceClient;
import com.valritra.webservice.SetQueuedRequest;
import com.valritra.webservice.SetQueuedResponse;
import com.valritra.webservice.Story;

import java.util.Date;

/**
 * Shows the user's playlist, AppState.featuredVideos; tapping a row opens the player on that story,
 * and the queue image toggles the story's queued state on the server.
 */
public class PlaylistFragment extends ListFragment implements StoryListAdapter.StoryItemClickListener {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // -- Show the cached playlist, or load it
        if (AppState.featuredVideos.size() > 0)
            setListAdapter(new StoryListAdapter(getActivity(), this, AppState.featuredVideos));
        else
            loadVideos();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        openPlayer(this, id);
    }

    /** Opens the player on the given story, as VideoListFragment does. */
    static void openPlayer(ListFragment fragment, long id) {
        Intent detailIntent = new Intent(fragment.getActivity().getApplicationContext(), PlayerActivity.class);
        detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        detailIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        detailIntent.putExtra("OverrideID", id);
        fragment.startActivity(detailIntent);
    }

    /*
     * Update video queued state
     */
    public void updateItemFlag(long itemId, Boolean flag) {
        for (Story story : AppState.featuredVideos) {
            if (story.itemId == itemId) {
                story.queued = flag;
                refreshList(this);
                break;
            }
        }
    }

    /** Redraws the fragment's rows on the UI thread, as VideoListFragment does. */
    static void refreshList(ListFragment fragment) {
        final BaseAdapter adapter = (BaseAdapter) fragment.getListAdapter();
        if (adapter != null && fragment.getActivity() != null) {
            fragment.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    public void loadVideos() {
        // -- Load the next stories
        new PlaylistLoadTask().execute();
    }

    @Override
    public void onItemClick(int position, long itemId) {
        // -- Toggle flag
        new PlaylistFlagTask().execute(itemId, !AppState.featuredVideos.elementAt(position).queued);
    }

    /** The token of a cast session takes priority over the stored login token. */
    static String tokenOf(VideosActivity activity) throws Exception {
        MediaInfo mediaInfo = activity.mediaInfo;
        return mediaInfo != null ? mediaInfo.getCustomData().getString("token") : AppState.authToken;
    }

    /** Shows the failure and returns to the login screen, as VideoListFragment does. */
    static void showFailure(ListFragment fragment, String message) {
        if (fragment.getActivity() != null) {
            Toast.makeText(fragment.getActivity().getApplicationContext(), message == null ? "Connection failed" : message, Toast.LENGTH_LONG).show();

            Intent i = new Intent(fragment.getActivity().getApplicationContext(), LoginActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            fragment.startActivity(i);
        }
    }

    /** Sends SetQueued; the answer "No affected records" counts as done, as in VideoListFragment. */
    static SetQueuedResponse setQueued(VideosActivity activity, Long itemId, Boolean flag) {
        SetQueuedResponse response;
        ServiceClient client = new ServiceClient();
        client.endpointUrl = "https://www.service.example/WebService20150324.asmx";
        SetQueuedRequest request = new SetQueuedRequest();
        request.itemId = itemId;
        request.queueState = flag;
        try {
            response = client.callSetQueued(request, tokenOf(activity));
        } catch (Exception ex) {
            response = new SetQueuedResponse();
            response.message = ex.getMessage();
        }
        return response;
    }

    static boolean queuedDone(SetQueuedResponse response) {
        return response != null && response.message != null
                && (response.message.equals("Success") || response.message.equals("No affected records"));
    }

    private class PlaylistLoadTask extends AsyncTask<Void, Void, GetNextStoriesResponse> {
        @Override
        protected GetNextStoriesResponse doInBackground(Void... params) {
            GetNextStoriesResponse response;
            ServiceClient client = new ServiceClient();
            client.endpointUrl = "https://www.service.example/WebService20150324.asmx";
            GetNextStoriesRequest request = new GetNextStoriesRequest();
            request.overrideId = 0L;
            request.latitude = 0f;
            request.longitude = 0f;
            try {
                response = client.callGetNextStories(request, tokenOf((VideosActivity) getActivity()));
            } catch (Exception ex) {
                response = new GetNextStoriesResponse();
                response.message = ex.getMessage();
            }
            return response;
        }

        @Override
        protected void onPostExecute(GetNextStoriesResponse response) {
            if (response == null || response.message == null || !response.message.equals("Success")) {
                showFailure(PlaylistFragment.this, response == null ? null : response.message);
                return;
            }
            AppState.lastSync = new Date();
            AppState.featuredVideos = response.result;
            if (getActivity() != null)
                setListAdapter(new StoryListAdapter(getActivity(), PlaylistFragment.this, AppState.featuredVideos));
        }
    }

    private class PlaylistFlagTask extends AsyncTask<Object, Void, SetQueuedResponse> {
        private Long videoId;
        private Boolean flag;

        @Override
        protected SetQueuedResponse doInBackground(Object... params) {
            videoId = (Long) params[0];
            flag = (Boolean) params[1];
            return setQueued((VideosActivity) getActivity(), videoId, flag);
        }

        @Override
        protected void onPostExecute(SetQueuedResponse response) {
            if (!queuedDone(response)) {
                if (response != null && response.message != null)
                    showFailure(PlaylistFragment.this, response.message);
                return;
            }
            AppState.lastSync = new Date();
            VideosActivity activity = (VideosActivity) getActivity();
            if (activity != null) {
                updateItemFlag(videoId, flag);
                // -- Sync queued state on the other pages and notify the player
                VideoListFragment videoListFragment = (VideoListFragment) activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + Integer.toString(R.id.pager) + ":1");
                if (videoListFragment != null)
                    videoListFragment.updateItemFlag(videoId, flag);
                RelatedFragment relatedFragment = (RelatedFragment) activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + Integer.toString(R.id.pager) + ":2");
                if (relatedFragment != null)
                    relatedFragment.updateItemFlag(videoId, flag);
                activity.sendQueueMessage(videoId, flag);
            }
        }
    }
}
