package com.valritra.valritra;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import com.valritra.webservice.GetRelatedItemsRequest;
import com.valritra.webservice.GetRelatedItemsResponse;
import com.valritra.webservice.ServiceClient;
import com.valritra.webservice.SetQueuedResponse;
import com.valritra.webservice.StoryInfo;
import com.valritra.webservice.StoryInfoArray;

import java.util.Date;

/**
 * Shows the stories related to the first featured story; tapping a row opens the player on that
 * story, and the queue image toggles the story's queued state on the server.
 */
public class RelatedFragment extends ListFragment implements VideoListAdapter.VideoItemClickListener {
    StoryInfoArray related = new StoryInfoArray();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadVideos();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        PlaylistFragment.openPlayer(this, id);
    }

    /*
     * Update video queued state
     */
    public void updateItemFlag(long itemId, Boolean flag) {
        for (Object video : related) {
            if (((StoryInfo) video).itemId == itemId) {
                ((StoryInfo) video).queued = flag;
                PlaylistFragment.refreshList(this);
                break;
            }
        }
    }

    public void loadVideos() {
        // -- Nothing is related while no story is featured
        if (AppState.featuredVideos.size() == 0) {
            related = new StoryInfoArray();
            setListAdapter(new VideoListAdapter(getActivity(), this, related));
            return;
        }
        new RelatedLoadTask().execute(AppState.featuredVideos.firstElement().itemId);
    }

    @Override
    public void onItemClick(int position, long itemId) {
        // -- Toggle flag
        new RelatedFlagTask().execute(itemId, !((StoryInfo) related.elementAt(position)).queued);
    }

    private class RelatedLoadTask extends AsyncTask<Long, Void, GetRelatedItemsResponse> {
        @Override
        protected GetRelatedItemsResponse doInBackground(Long... params) {
            GetRelatedItemsResponse response;
            ServiceClient client = new ServiceClient();
            client.endpointUrl = "https://www.service.example/WebService20150324.asmx";
            GetRelatedItemsRequest request = new GetRelatedItemsRequest();
            request.itemId = params[0];
            try {
                response = client.callGetRelatedItems(request, PlaylistFragment.tokenOf((VideosActivity) getActivity()));
            } catch (Exception ex) {
                response = new GetRelatedItemsResponse();
                response.message = ex.getMessage();
            }
            return response;
        }

        @Override
        protected void onPostExecute(GetRelatedItemsResponse response) {
            if (response == null || response.message == null || !response.message.equals("Success")) {
                PlaylistFragment.showFailure(RelatedFragment.this, response == null ? null : response.message);
                return;
            }
            AppState.lastSync = new Date();
            related = response.result;
            if (getActivity() != null)
                setListAdapter(new VideoListAdapter(getActivity(), RelatedFragment.this, related));
        }
    }

    private class RelatedFlagTask extends AsyncTask<Object, Void, SetQueuedResponse> {
        private Long videoId;
        private Boolean flag;

        @Override
        protected SetQueuedResponse doInBackground(Object... params) {
            videoId = (Long) params[0];
            flag = (Boolean) params[1];
            return PlaylistFragment.setQueued((VideosActivity) getActivity(), videoId, flag);
        }

        @Override
        protected void onPostExecute(SetQueuedResponse response) {
            if (!PlaylistFragment.queuedDone(response)) {
                if (response != null && response.message != null)
                    PlaylistFragment.showFailure(RelatedFragment.this, response.message);
                return;
            }
            AppState.lastSync = new Date();
            VideosActivity activity = (VideosActivity) getActivity();
            if (activity != null) {
                updateItemFlag(videoId, flag);
                // -- Sync queued state on the other pages and notify the player
                PlaylistFragment playlistFragment = (PlaylistFragment) activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + Integer.toString(R.id.pager) + ":0");
                if (playlistFragment != null)
                    playlistFragment.updateItemFlag(videoId, flag);
                VideoListFragment videoListFragment = (VideoListFragment) activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + Integer.toString(R.id.pager) + ":1");
                if (videoListFragment != null)
                    videoListFragment.updateItemFlag(videoId, flag);
                activity.sendQueueMessage(videoId, flag);
            }
        }
    }
}
