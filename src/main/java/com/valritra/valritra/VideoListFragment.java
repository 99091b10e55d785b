/*
 * Shows the video history held in the shared AppState.videos cache, filters it as the search box
 * changes, opens the player for a tapped row, and toggles a video's queued state through the web
 * service. The list is fetched only while AppState.videosLoaded is false; otherwise the cached
 * stories appear at once. A toggle runs VideoFlagTask, whose success path writes the new flag into
 * the cache, then into the related and playlist fragments found by their ViewPager tags, and
 * finally sends it to the player through VideosActivity. Service calls use the token in the
 * activity's cast MediaInfo when one is set, and AppState.authToken otherwise.
 */
package com.valritra.valritra;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.valritra.webservice.GetHistoryRequest;
import com.valritra.webservice.GetHistoryResponse;
import com.valritra.webservice.SetQueuedRequest;
import com.valritra.webservice.SetQueuedResponse;
import com.valritra.webservice.ServiceClient;
import com.valritra.webservice.Story;

import java.util.Date;
import java.util.Objects;

public class VideoListFragment extends ListFragment implements StoryListAdapter.StoryItemClickListener {
    StoryListAdapter adapter;

    TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // -- Do nothing
        }

        // adapter is non-null when this runs, because the watcher is attached only after an
        // adapter has been set.
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // -- Refresh list
            VideoListFragment.this.adapter.getFilter().filter(s);
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // -- Do nothing
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_videolist, container, false);

        // -- Check cache
        if(!AppState.videosLoaded) {
            // No adapter exists yet, so the search watcher is attached later, by handleVideos on
            // the first successful load.
            new VideoLoadTask().execute();
        } else {
            // -- Load list
            adapter = new StoryListAdapter(getActivity(), this, AppState.videos);
            setListAdapter(adapter);
            // -- Add text changed listener
            EditText searchText = (EditText)view.findViewById(R.id.searchText);
            searchText.addTextChangedListener(searchWatcher);
        }
        // -- Return view
        return view;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // -- Open player activity
        Intent detailIntent = new Intent(getActivity().getApplicationContext(), PlayerActivity.class);
        detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        detailIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The adapter's long row id goes in as the extra, so PlayerActivity receives it as a long.
        detailIntent.putExtra("OverrideID", id);
        startActivity(detailIntent);
    }

    /*
     * Update video queued state
     */
    public void updateItemFlag(long itemId, Boolean flag) {
        final StoryListAdapter adapter;
        Story foundStory = null;

        // -- Find story in cache
        for(Story story: AppState.videos) {
            // Linear search by itemId; when no story matches, nothing changes and no refresh is
            // posted.
            if(story.itemId == itemId) {
                foundStory = story;
                break;
            }
        }
        if(foundStory != null) {
            foundStory.queued = flag;
            // The refresh goes through runOnUiThread, which runs it at once on the main thread and
            // posts it otherwise, so this method can be called from either thread.
            adapter = (StoryListAdapter)getListAdapter();
            // -- Notify adapter on UI thread
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    /*
     *  Helpers
     */
    public void loadVideos() {
        // -- Load video history
        new VideoLoadTask().execute();
    }

    /*
     * Interface listeners
     */
    @Override
    public void onItemClick(int position, long itemId) {
        // -- Toggle flag
        new VideoFlagTask().execute(itemId, !AppState.videos.elementAt(position).queued, position);
    }

    /*
    * Tasks
    */
    /*
     * Load video history
     */
    private class VideoLoadTask extends AsyncTask<Void, Void, GetHistoryResponse> {
        @Override
        protected GetHistoryResponse doInBackground(Void... params) {
            GetHistoryResponse response;
            ServiceClient client = new ServiceClient();
            GetHistoryRequest request;

            // -- Create request
            client.endpointUrl = "https://api.videoservice.example/WebService.asmx";
            request = new GetHistoryRequest();
            try {
                VideosActivity parent = (VideosActivity)getActivity();
                // Prefers the token in the MediaInfo custom data; if reading it throws, the catch
                // below turns that into a failed response.
                String authToken = parent.mediaInfo != null? parent.mediaInfo.getCustomData().getString("token"): AppState.authToken;

                response = client.callGetHistory(request, authToken);
            } catch (Exception ex) {
                response = new GetHistoryResponse();
                response.message = ex.getMessage();
            }
            return response;
        }

        @Override
        protected void onPostExecute(GetHistoryResponse result) {
            handleVideos(result);
        }

        protected void handleVideos(GetHistoryResponse response) {
            // -- Check result
            if(response == null || response.message == null || !response.message.equals("Success")) {
                if(getActivity() != null) {
                    Toast.makeText(getActivity().getApplicationContext(), response == null || response.message == null ? "Connection failed" : response.message, Toast.LENGTH_LONG).show();

                    // -- Display login screen
                    Intent i = new Intent(getActivity().getApplicationContext(), LoginActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                }
                return;
            }
            AppState.lastSync = new Date();
            // Replaces the whole cache, so a story reached earlier by its position may no longer
            // sit at the same index.
            AppState.videos = response.result;
            boolean firstLoad = !AppState.videosLoaded;
            AppState.videosLoaded = true;

            // -- Load list
            if(getActivity() != null) {
                adapter = new StoryListAdapter(getActivity(), VideoListFragment.this, AppState.videos);
                setListAdapter(adapter);

                // -- Add text changed listener
                VideoListFragment videoFragment = (VideoListFragment) getActivity().getSupportFragmentManager().findFragmentByTag("android:switcher:" + Integer.toString(R.id.pager) + ":1");
                if (videoFragment != null && videoFragment.getView() != null) {
                    EditText searchText = (EditText) videoFragment.getView().findViewById(R.id.searchText);
                    // Attaching only on the first load keeps repeated loadVideos calls from
                    // stacking duplicate watchers on the same search box; when the cache was
                    // already loaded, onCreateView attached the watcher.
                    if(firstLoad)
                        searchText.addTextChangedListener(searchWatcher);
                }
            }
        }
    }

    /*
    * Toggle queued state on video
    */
    private class VideoFlagTask extends AsyncTask<Object, Void, SetQueuedResponse> {
        /**
         * These three fields stay null until doInBackground fills them; onPostExecute needs them
         * after the request returns.
         */
        private Long videoId;
        private Boolean flag;
        private Integer position;

        @Override
        protected SetQueuedResponse doInBackground(Object... params) {
            SetQueuedResponse response;
            ServiceClient client = new ServiceClient();
            SetQueuedRequest request;

            // -- Cache parameters
            this.videoId = (Long)params[0];
            this.flag = (Boolean)params[1];
            this.position = (Integer)params[2];

            // -- Create request
            client.endpointUrl = "https://api.videoservice.example/WebService.asmx";
            request = new SetQueuedRequest();
            request.itemId = (Long)params[0];
            request.queueState = (Boolean)params[1];
            try {
                com.google.android.gms.cast.MediaInfo mediaInfo = ((VideosActivity)getActivity()).mediaInfo;
                String authToken = mediaInfo != null? mediaInfo.getCustomData().getString("token"): AppState.authToken;

                response = client.callSetQueued(request, authToken);
            } catch (Exception ex) {
                response = new SetQueuedResponse();
                response.message = ex.getMessage();
            }
            return response;
        }

        @Override
        protected void onPostExecute(SetQueuedResponse result) {
            handleToggleResult(result);
        }

        protected void handleToggleResult(SetQueuedResponse response) {
            RelatedFragment relatedFragment;

            // -- Check result
            if(response == null || response.message == null || !(response.message.equals("Success") || response.message.equals("No affected records"))) {
                // With no response or no message, the task returns without a toast or a login
                // redirect.
                if(response != null && response.message != null)
                    // -- Display login screen
                    if(getActivity() != null) {
                        Toast.makeText(getActivity().getApplicationContext(), response.message, Toast.LENGTH_LONG).show();

                        Intent i = new Intent(getActivity().getApplicationContext(), LoginActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                    }
                return;
            }
            AppState.lastSync = new Date();

            if(getActivity() != null) {

                // -- Sync queued state with video cache
                if(position < AppState.videos.size()) {
                    // Reached only when position lies inside the cache; past the end, the cache is
                    // left as is. A reload after the tap may have shifted entries, for example
                    // putting a different id at index 5, so the id check below guards against
                    // flagging the wrong story and falls back to a search by id.
                    Story story = AppState.videos.elementAt(position);

                    if(Objects.equals(story.itemId, videoId)) {
                        final StoryListAdapter adapter;

                        story.queued = flag;
                        // -- Refresh results
                        adapter = (StoryListAdapter) getListAdapter();
                        // -- Notify adapter on UI thread
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter.notifyDataSetChanged();
                            }
                        });
                    } else
                        // -- Try to find in cache
                        updateItemFlag(videoId, flag);
                }
                // -- Sync queued state on related videos
                relatedFragment = (RelatedFragment)getActivity().getSupportFragmentManager().findFragmentByTag("android:switcher:" + Integer.toString(R.id.pager) + ":2");
                // Related videos sit at pager index 2 and the playlist at index 0; each lookup
                // returns null when that page has not been created, and its update is then
                // skipped.
                if(relatedFragment != null)
                    relatedFragment.updateItemFlag(videoId, flag);
                // -- Sync queued state on the playlist
                PlaylistFragment playlistFragment = (PlaylistFragment)getActivity().getSupportFragmentManager().findFragmentByTag("android:switcher:" + Integer.toString(R.id.pager) + ":0");
                if(playlistFragment != null)
                    playlistFragment.updateItemFlag(videoId, flag);
                // -- Notify player
                ((VideosActivity)getActivity()).sendQueueMessage(videoId, flag);
            }
        }
    }
}
