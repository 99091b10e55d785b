/*
 * Checks the watching screens (player, drawer, and the videos pager with its playlist, history and
 * related pages) against the service, mostly with alice signed in. Tests act on views or call
 * listener and lifecycle methods directly. They then poll until the screen or
 * AppState.featuredVideos reflects the reply, and confirm on the service's Account object what was
 * recorded: views, queue and location. Helpers find a pager page by its fragment tag and build a
 * row by asking the page's adapter for a view, so rows can be inspected without scrolling.
 */
package com.valritra.valritra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.valritra.standin.StandInService;
import com.valritra.webservice.ServiceClient;
import com.valritra.webservice.UpdateUserViewRequest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

public class WatchJobsTest extends ServiceTestBase {

    private StandInService.Account alice() {
        return service.account("alice@example.com");
    }

    private ListFragment page(VideosActivity activity, int index) {
        // The tag has the form android:switcher:<pager id>:<index>. The page is null until the
        // pager has created that fragment.
        return (ListFragment) activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + index);
    }

    private void waitForList(VideosActivity activity, int index) throws Exception {
        // Both checks are needed: the fragment may not exist yet, and once it does, its adapter
        // appears only after the list loads.
        waitFor(() -> page(activity, index) != null && page(activity, index).getListAdapter() != null);
    }

    private View row(VideosActivity activity, int index, int position) {
        ListFragment fragment = page(activity, index);
        // A null convertView makes the adapter inflate a fresh row each call, so the row reflects
        // current data but is not the one on screen.
        return fragment.getListAdapter().getView(position, null, fragment.getListView());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int queueMark(View row) {
        // Returns the drawable resource the queue icon was created from, for comparison with
        // image_queued or image_unqueued.
        return shadowOf(((ImageView) row.findViewById(R.id.queueimage)).getDrawable()).getCreatedFromResId();
    }

    /** Views a story to its end, as the player reports it. */
    private void viewed(long itemId) throws Exception {
        // Calls the web service directly, outside any screen, with portionViewed 1 for a full
        // view. This gives the account a viewing history before a screen is launched.
        ServiceClient client = new ServiceClient();
        client.endpointUrl = "https://www.service.example/WebService20150324.asmx";
        UpdateUserViewRequest request = new UpdateUserViewRequest();
        request.itemId = itemId;
        request.portionViewed = 1f;
        request.isError = false;
        client.callUpdateUserView(request, AppState.authToken);
    }

    @Test
    public void playerPlaysTheNextStoryReportsViewsAndMovesOn() throws Exception {
        signIn(alice());
        PlayerActivity player = launch(PlayerActivity.class);
        TextView title = (TextView) player.findViewById(R.id.title);
        // Polls for the first story's title because the playlist loads asynchronously; 110 is
        // alice's first story.
        waitFor(() -> "Why the bay breeze returns".equals(title.getText().toString()));
        assertEquals("Sky Watch", ((TextView) player.findViewById(R.id.source)).getText().toString());
        VideoView video = (VideoView) player.findViewById(R.id.videoView);
        assertEquals(service.videoUrl(service.story(110)), shadowOf(video).getVideoURIString());

        // Firing the completion listener acts as the video ending: 110 is recorded as fully viewed
        // and the next story plays.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        waitFor(() -> "Heat advisory for the valley".equals(title.getText().toString()));
        assertTrue(alice().fullyViewed(110));

        // An error report still advances, and the view of 109 is stored with its error flag set.
        shadowOf(video).getOnErrorListener().onError(null, 1, 0);
        waitFor(() -> "Comet visible this week".equals(title.getText().toString()));
        assertTrue(alice().views.get(109L).error);

        // Pausing reports the current story through UpdateLastViewed and keeps its id, 108, under
        // item-on-disconnect in the default preferences.
        player.onPause();
        waitFor(() -> service.calls("UpdateLastViewed") == 1);
        assertEquals("108", PreferenceManager.getDefaultSharedPreferences(player).getString("item-on-disconnect", null));
    }

    @Test
    public void playerPutsTheOverrideFirstAlsoOnANewIntent() throws Exception {
        signIn(alice());
        // OverrideID puts that story first in the featured list, both at launch and through
        // onNewIntent, which then shows that story's title.
        PlayerActivity player = launch(PlayerActivity.class, new Intent().putExtra("OverrideID", 103L));
        waitFor(() -> AppState.featuredVideos.size() > 0);
        assertEquals(Long.valueOf(103), AppState.featuredVideos.firstElement().itemId);

        player.onNewIntent(new Intent().putExtra("OverrideID", 105L));
        waitFor(() -> AppState.featuredVideos.firstElement().itemId == 105L);
        assertEquals("Home team wins in overtime", ((TextView) player.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void playerSendsTheLocationOnlyWhenAllowed() throws Exception {
        // A last known location and the coarse permission are in place before sign-in. The first
        // launch must still send no location, because AppState.geolocationEnabled is off. Only
        // after it is switched on does the second launch report 37.5 and -122.25.
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(37.5);
        here.setLongitude(-122.25);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        signIn(alice());

        launch(PlayerActivity.class);
        // Latitude is checked only after the stories request and its reply, so the launch has got
        // that far before null is asserted.
        waitFor(() -> service.calls("GetNextStories") == 1 && AppState.featuredVideos.size() > 0);
        assertEquals(null, alice().latitude);

        AppState.geolocationEnabled = true;
        launch(PlayerActivity.class);
        waitFor(() -> alice().latitude != null);
        assertEquals(37.5f, alice().latitude, 0.001f);
        assertEquals(-122.25f, alice().longitude, 0.001f);
    }

    @Test
    public void playerDrawerOpensVideosFiltersAndSettings() throws Exception {
        signIn(alice());
        PlayerActivity player = launch(PlayerActivity.class);
        RecyclerView drawer = (RecyclerView) player.findViewById(R.id.drawerList);
        Class<?>[] screens = { VideosActivity.class, FiltersActivity.class, SettingsActivity.class };
        for (int i = 0; i < screens.length; i++) {
            // Drawer row 0 is not clicked; rows 1 to 3 must open videos, filters and settings in
            // that order.
            drawer.findViewHolderForAdapterPosition(i + 1).itemView.performClick();
            assertEquals(screens[i].getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void playerWithoutATokenGoesToSignIn() {
        // With no token the redirect to sign-in is already there right after launch, with no
        // waiting.
        PlayerActivity player = launch(PlayerActivity.class);
        assertEquals(LoginActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void playlistPageShowsTheFeaturedStoriesWithThumbnails() throws Exception {
        // Queueing 108 at the service before sign-in makes the first row show the queued icon and
        // the second the unqueued one.
        alice().queued.add(108L);
        signIn(alice());
        VideosActivity videos = launch(VideosActivity.class);
        waitForList(videos, 0);

        View first = row(videos, 0, 0);
        assertEquals("Comet visible this week", text(first, R.id.title));
        assertEquals("Lab Notes - Science", text(first, R.id.sourcecategory));
        assertTrue(text(first, R.id.date).length() > 0);
        assertEquals(R.drawable.image_queued, queueMark(first));
        assertEquals(R.drawable.image_unqueued, queueMark(row(videos, 0, 1)));

        // Thumbnails are requested in the _med size. The cache entry for that URL starts as the
        // placeholder and changes once the download finishes.
        String thumbnail = service.thumbnailUrl(service.story(108)).replace(".jpg", "_med.jpg");
        waitFor(() -> shadowOf(videos.bitmapCache.get(thumbnail)).getCreatedFromResId() != R.drawable.image_placeholder);
        assertTrue(service.imagePaths().contains("/img/story108_med.jpg"));
    }

    @Test
    public void queueMarkTogglesSetQueuedOnEveryPage() throws Exception {
        signIn(alice());
        // Viewing 101 puts it on the history page (index 1), and queueing it makes featuredVideos
        // mark it queued.
        viewed(101);
        alice().queued.add(101L);
        VideosActivity videos = launch(VideosActivity.class);
        waitForList(videos, 0);
        waitForList(videos, 1);
        assertTrue(findQueued(101));

        // Removing 101 from the service queue first means the icon change comes from the tap. The
        // second tap must set it queued again, both at the service and in featuredVideos.
        alice().queued.remove(101L);
        row(videos, 1, 0).findViewById(R.id.queueimage).performClick();
        waitFor(() -> queueMark(row(videos, 1, 0)) == R.drawable.image_unqueued);
        assertTrue(!findQueued(101));
        row(videos, 1, 0).findViewById(R.id.queueimage).performClick();
        waitFor(() -> alice().isQueued(101) && findQueued(101));

        ((ViewPager) videos.findViewById(R.id.pager)).setCurrentItem(2);
        waitFor(() -> page(videos, 2) != null && page(videos, 2).getListAdapter() != null
                && page(videos, 2).getListAdapter().getCount() > 0);
        long related = page(videos, 2).getListAdapter().getItemId(0);
        row(videos, 2, 0).findViewById(R.id.queueimage).performClick();
        waitFor(() -> alice().isQueued(related) && findQueued(related));
    }

    /**
     * Reads the queued flag from AppState.featuredVideos; an id not in that list counts as not
     * queued.
     */
    private static boolean findQueued(long itemId) {
        for (com.valritra.webservice.Story story : AppState.featuredVideos)
            if (story.itemId == itemId)
                return story.queued;
        return false;
    }

    @Test
    public void historyPageSearchesByWordsAndOpensThePlayer() throws Exception {
        signIn(alice());
        // Views of 101, 106 and 103 in that order fill the history. The latest is first, so 103 is
        // at position 0 and 101 at position 2.
        viewed(101);
        viewed(106);
        viewed(103);
        VideosActivity videos = launch(VideosActivity.class);
        waitForList(videos, 1);
        ListAdapter adapter = page(videos, 1).getListAdapter();
        assertEquals(3, adapter.getCount());
        assertEquals(103, adapter.getItemId(0));

        EditText search = (EditText) page(videos, 1).getView().findViewById(R.id.searchText);
        // Both words must match, leaving only 106. An unbalanced parenthesis yields no rows, and
        // clearing the text restores all three.
        search.setText("bridges runners");
        waitFor(() -> page(videos, 1).getListAdapter().getCount() == 1);
        assertEquals(106, page(videos, 1).getListAdapter().getItemId(0));
        search.setText("bridges (");
        waitFor(() -> page(videos, 1).getListAdapter().getCount() == 0);
        search.setText("");
        waitFor(() -> page(videos, 1).getListAdapter().getCount() == 3);

        ListView list = page(videos, 1).getListView();
        // Tapping a history row opens the player with that story's id as OverrideID.
        list.performItemClick(null, 2, page(videos, 1).getListAdapter().getItemId(2));
        Intent open = shadowOf(videos).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(101, open.getLongExtra("OverrideID", 0));
    }

    @Test
    public void relatedPageListsStoriesSharingTheFirstStorysCategoryOrChannel() throws Exception {
        signIn(alice());
        VideosActivity videos = launch(VideosActivity.class);
        waitForList(videos, 0);
        ((ViewPager) videos.findViewById(R.id.pager)).setCurrentItem(2);
        waitFor(() -> page(videos, 2) != null && page(videos, 2).getListAdapter() != null
                && page(videos, 2).getListAdapter().getCount() > 0);
        ListAdapter related = page(videos, 2).getListAdapter();
        // Ids go into a set because the order of the related rows is not checked.
        java.util.Set<Long> ids = new java.util.HashSet<>();
        for (int i = 0; i < related.getCount(); i++)
            ids.add(related.getItemId(i));
        // 110 is Sky Watch / Science: 103, 104 share the channel, 107, 108 the category
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList(103L, 104L, 107L, 108L)), ids);
    }

    @Test
    public void invalidTokenOrStaleSessionSendsTheScreenToSignIn() throws Exception {
        // A token the service never issued, with a fresh lastSync, is rejected only when the
        // service replies, so the test waits for the redirect and the toast.
        AppState.authToken = "not-issued";
        AppState.lastSync = new Date();
        VideosActivity invalid = launch(VideosActivity.class);
        waitFor(() -> shadowOf(invalid).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(invalid).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Invalid session", ShadowToast.getTextOfLatestToast());

        signIn(alice());
        // A valid token with lastSync 121 minutes old redirects as soon as the screen launches,
        // with no waiting.
        AppState.lastSync = new Date(System.currentTimeMillis() - 121 * 60 * 1000L);
        VideosActivity stale = launch(VideosActivity.class);
        assertEquals(LoginActivity.class.getName(), shadowOf(stale).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void excludedStoriesAreLeftOutOfThePlaylist() throws Exception {
        // Exclusions set on the account before sign-in must keep every Weather story and every
        // channel 4 story out of the playlist, leaving five.
        alice().excludedCategories.add(2);
        alice().excludedChannels.add(4);
        signIn(alice());
        launch(PlayerActivity.class);
        waitFor(() -> AppState.featuredVideos.size() > 0);
        for (com.valritra.webservice.Story story : AppState.featuredVideos) {
            assertTrue(!"Weather".equals(story.category) && story.channel != 4);
        }
        assertEquals(5, AppState.featuredVideos.size());
    }
}
