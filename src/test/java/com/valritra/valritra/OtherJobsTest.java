/*
 * Covers the app's background and cast behaviour. This includes the user-footage screen, the alarm
 * set by NotificationReceiver and BootCompletedReceiver, ValritraService's sign-in choice and
 * notification, and the cast button on each screen. Alarm tests steer the local hour by swapping
 * the default time zone, which restoreZone puts back after each test. They then run the receiver
 * by hand and start ValritraService from the intent it recorded. Cast tests click the media-route
 * button once to connect and again to disconnect. They check what media is loaded, that the
 * playback position grows while connected, and that a replaced AppState.authToken sends the user
 * to LoginActivity.
 */
package com.valritra.valritra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.Session;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.valritra.standin.StandInService;
import com.valritra.webservice.UserFootage;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class OtherJobsTest extends ServiceTestBase {
    /**
     * Captured when the instance is built, before any test swaps the zone. JUnit builds a new
     * instance for each test.
     */
    private final TimeZone defaultZone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(defaultZone);
    }

    private Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Makes the local 12-hour clock read the given hour now, through the default time zone. */
    private static void localHour(int hour) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // The offset in whole hours from UTC to the wanted hour, kept in 0..23 by adding 24 before
        // the modulo. At 20:xx UTC, asking for 7 gives (7 - 20 + 24) % 24 = 11, a +11 h zone, so
        // local time reads 7:xx.
        int offset = (hour - utc.get(Calendar.HOUR_OF_DAY) + 24) % 24;
        TimeZone.setDefault(new SimpleTimeZone(offset * 3600000, "test"));
    }

    /** How long until the scheduled alarm fires, in whole minutes (the looper's clock moves on while a test waits). */
    private long nextAlarmIn() {
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // Remaining milliseconds until the earliest pending alarm, measured from
        // SystemClock.elapsedRealtime at the moment of the call.
        long millis = shadowOf(alarms).getNextScheduledAlarm().triggerAtTime - SystemClock.elapsedRealtime();
        // Rounds up to whole minutes, so time the test has already spent does not lower the
        // result. For example, 719 min 0.5 s left is 43,140,500 ms, and (43,140,500 + 59,999) /
        // 60,000 = 720.
        return (millis + 59999) / 60000;
    }

    /** Runs the alarm's receiver; returns the notification ValritraService posts, if it was started. */
    private Notification alarmFires() throws Exception {
        // The receiver is called directly instead of waiting for the alarm. Robolectric records
        // any service it starts rather than running it.
        new NotificationReceiver().onReceive(app(), new Intent(app(), NotificationReceiver.class));
        Intent started = shadowOf(app()).getNextStartedService();
        // No recorded service means the receiver only rescheduled; callers then check nextAlarmIn.
        if (started == null)
            return null;
        assertEquals(ValritraService.class.getName(), started.getComponent().getClassName());
        // Delivers the recorded intent to a built ValritraService. The wait below covers work that
        // finishes after startCommand returns.
        Robolectric.buildIntentService(ValritraService.class, started).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(notifications).size() > 0);
        return shadowOf(notifications).getAllNotifications().get(0);
    }

    private void keepCredentials() {
        // commit writes synchronously, so the receiver and service see the credential pair as soon
        // as this returns.
        app().getSharedPreferences("login", Context.MODE_PRIVATE).edit()
                .putString("login", "alice@example.com").putString("password", "secret1").commit();
    }

    @Test
    public void userFootageShowsDetailsVideoAndShareLink() {
        UserFootage footage = new UserFootage();
        footage.title = "Flooded underpass";
        footage.source = "Viewer video";
        footage.description = "Water rising on Fifth Street.";
        footage.pubDate = new Date();
        footage.url = service.url() + "/video/footage1.mp4";
        footage.link = "https://videos.example.com/v?id=footage1";
        AppState.userFootage.add(footage);
        // Without a token the screen redirects to LoginActivity, as the next test shows.
        AppState.authToken = "token";

        // Position 0 selects the footage just added to AppState.userFootage.
        UserFootageActivity activity = launch(UserFootageActivity.class, new Intent().putExtra("UserFootagePosition", 0));
        assertEquals("Flooded underpass", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertEquals("Viewer video", ((TextView) activity.findViewById(R.id.source)).getText().toString());
        assertEquals("Water rising on Fifth Street.", ((TextView) activity.findViewById(R.id.description)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.date)).getText().length() > 0);
        assertEquals(footage.url, shadowOf(activity.videoView).getVideoURIString());
        // Idling the main looper lets the toolbar menu be built before its share item is read.
        shadowOf(Looper.getMainLooper()).idle();
        MenuItem share = ((Toolbar) activity.findViewById(R.id.toolbarActionBar)).getMenu().findItem(R.id.menu_share);
        assertTrue(MenuItemCompat.getActionProvider(share) instanceof ShareActionProvider);
        // The share text is the footage's web link, not the video file url.
        assertEquals(footage.link, activity.shareIntent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void userFootageWithAnInvalidPositionOpensWithoutAVideo() {
        AppState.authToken = "token";
        // Position 7 lies past the end of the empty footage list. The screen must still open, with
        // a blank title, no video view and no share intent.
        ActivityController<UserFootageActivity> controller = controller(UserFootageActivity.class,
                new Intent().putExtra("UserFootagePosition", 7));
        shadowOf(Looper.getMainLooper()).idle();
        UserFootageActivity activity = controller.get();
        assertEquals("", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertNull(activity.videoView);
        MenuItem share = ((Toolbar) activity.findViewById(R.id.toolbarActionBar)).getMenu().findItem(R.id.menu_share);
        assertTrue(MenuItemCompat.getActionProvider(share) instanceof ShareActionProvider);
        assertNull(activity.shareIntent);
        // Runs extra pause and resume steps and a full teardown with the video view still null.
        controller.pause().resume().pause().stop().destroy();

        // With no token, the same screen sends the user to LoginActivity.
        AppState.authToken = null;
        ActivityController<UserFootageActivity> signedOut = controller(UserFootageActivity.class,
                new Intent().putExtra("UserFootagePosition", 0));
        assertEquals(LoginActivity.class.getName(), shadowOf(signedOut.get()).getNextStartedActivity().getComponent().getClassName());
        signedOut.pause().resume();
    }

    @Test
    public void alarmInTheWindowPostsTheFirstUnqueuedStoryWhichOpensSignInWithItsAdvanceId() throws Exception {
        // Local 7 o'clock falls inside the window in which the alarm posts a notification; 11 in
        // the next test falls outside it.
        localHour(7);
        keepCredentials();
        // With story 110 already queued, the notification must show the first story that is not
        // queued, whose title and AdvanceID of 109 are checked below.
        service.account("alice@example.com").queued.add(110L);

        Notification notification = alarmFires();
        assertEquals("Heat advisory for the valley", notification.extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(LoginActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(109L, open.getLongExtra("AdvanceID", 0));
        // One GetUserData request for this alarm run.
        assertEquals(1, service.calls("GetUserData"));
        // After posting, the next alarm is 720 minutes, twelve hours, away.
        assertEquals(720L, nextAlarmIn());

        // Two starts before the service ends: its one release still frees its wake lock
        ServiceController<ValritraService> twice = Robolectric.buildService(ValritraService.class, new Intent(app(), ValritraService.class)).create();
        ValritraService.acquireWakeLock(app());
        twice.startCommand(0, 1);
        ValritraService.acquireWakeLock(app());
        twice.startCommand(0, 2);
        twice.destroy();
        // A wake lock reports not held only once every acquisition has been released, or if it is
        // not reference-counted.
        assertFalse(twice.get().wakeLock.isHeld());
    }

    @Test
    public void alarmOutsideTheWindowOrWithNotificationsOffOrARecentSyncOnlyReschedules() throws Exception {
        keepCredentials();
        // Outside the window, no service is started and the alarm is only rescheduled.
        localHour(11);
        assertNull(alarmFires());
        long wait = nextAlarmIn();
        // Both 420 and 480 minutes (7 or 8 hours) are accepted, since the value depends on when in
        // the hour the test runs.
        assertTrue(wait == 420L || wait == 480L);

        localHour(7);
        // With notifications switched off in local settings, no service starts, and the alarm is
        // still rescheduled 720 minutes ahead.
        app().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("EnableNotifications", false).commit();
        assertNull(alarmFires());
        assertEquals(720L, nextAlarmIn());

        app().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("EnableNotifications", true).commit();
        // A sync just now also stops the run before any sign-in, even with credentials stored.
        AppState.lastSync = new Date();
        assertNull(alarmFires());
        assertEquals(0, service.calls("Authenticate"));
    }

    @Test
    public void serviceSignsInWithFacebookFirstThenCredentialsThenAsTheGuest() throws Exception {
        localHour(7);
        // First round: only a guest id and the anonymous flag are stored, so the service signs in
        // through AuthenticateAnonymous.
        StandInService.Account guest = service.createGuest("US");
        app().getSharedPreferences("login", Context.MODE_PRIVATE).edit()
                .putString("userGuid", guest.guid).putBoolean("loggedInAnonymously", true).commit();
        assertNotNull(alarmFires());
        assertEquals(1, service.calls("AuthenticateAnonymous"));

        // With credentials now stored as well, this run is expected to sign in through
        // Authenticate.
        keepCredentials();
        assertNotNull(alarmFires());
        assertEquals(1, service.calls("Authenticate"));

        // Third round: an open active Facebook session and a matching account lead to
        // AuthenticateFB. Authenticate stays at one call, so the stored credentials are not used
        // this time.
        service.createAccount("facebook.user@example.com", "unused", 1, "10001");
        Session session = new Session(app());
        // The open request needs an Activity; a built but unstarted LoginActivity serves.
        session.openForRead(new Session.OpenRequest(Robolectric.buildActivity(LoginActivity.class).get()).setPermissions("email"));
        Session.setActiveSession(session);
        assertNotNull(alarmFires());
        assertEquals(1, service.calls("AuthenticateFB"));
        assertEquals(1, service.calls("Authenticate"));
    }

    @Test
    public void bootAndSignInScheduleTheAlarm() throws Exception {
        // Boot schedules the first alarm 60 minutes ahead.
        new BootCompletedReceiver().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(60L, nextAlarmIn());

        keepCredentials();
        // With stored credentials, the sign-in screen moves on to another activity, after which
        // the alarm is 180 minutes out.
        LoginActivity login = launch(LoginActivity.class);
        waitForStart(login);
        assertEquals(180L, nextAlarmIn());
    }

    /**
     * Depth-first search of the view tree for the first Button whose text equals the given string;
     * returns null if none matches.
     */
    private static Button findButton(View view, String text) {
        if (view instanceof Button && text.equals(((Button) view).getText().toString()))
            return (Button) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = findButton(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void castShowsTheShowcaseOnceLoadsTheFirstStoryAndFollowsQueueMessages() throws Exception {
        signIn(service.account("alice@example.com"));
        VideosActivity videos = launch(VideosActivity.class);
        // The cast showcase appears on the first visit. Pressing OK records it under "cast" in the
        // "showcaseviews" preferences and clears the field.
        waitFor(() -> videos.showcase != null);
        findButton(videos.showcase, "OK").performClick();
        assertTrue(app().getSharedPreferences("showcaseviews", 0).getBoolean("cast", false));
        assertNull(videos.showcase);
        waitFor(() -> AppState.featuredVideos.size() > 0);

        // The media-route item's action view is a Button, and each click toggles the cast
        // connection.
        Button cast = (Button) videos.mediaRouteItem.getActionView();
        cast.performClick();
        VideoCastManager manager = ValritraApplication.getCastManager(videos, VideosActivity.class);
        // Connecting loads the first featured story and passes the session token as custom data.
        assertEquals(Long.toString(AppState.featuredVideos.firstElement().itemId), manager.getRemoteMediaInformation().getContentId());
        assertEquals(AppState.authToken, manager.getRemoteMediaInformation().getCustomData().getString("token"));

        ListFragment playlist = (ListFragment) videos.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
        waitFor(() -> playlist.getListAdapter() != null);
        // Sending a queue message for the second story must end with it marked queued.
        long second = AppState.featuredVideos.get(1).itemId;
        videos.sendQueueMessage(second, true);
        waitFor(() -> AppState.featuredVideos.get(1).queued);

        // Robolectric's SystemClock.sleep advances the clock. The two seconds spent connected must
        // show up in AppState.mediaPosition after the second click disconnects.
        SystemClock.sleep(2000);
        cast.performClick();
        assertFalse(manager.isConnected());
        assertTrue(AppState.mediaPosition >= 2000);
        assertNull(shadowOf(videos).getNextStartedActivity());

        // A second visit must not show the showcase again, even after three more seconds and an
        // idle main looper.
        VideosActivity again = launch(VideosActivity.class);
        waitFor(() -> AppState.featuredVideos.size() > 0);
        SystemClock.sleep(3000);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(again.showcase);
    }

    @Test
    public void castOnTheWebFiltersAndSettingsScreensLoadsTheStoryAndKeepsThePosition() throws Exception {
        signIn(service.account("alice@example.com"));
        // Marks the showcase as seen, so it does not cover the screen during this test.
        app().getSharedPreferences("showcaseviews", 0).edit().putBoolean("cast", true).commit();
        ActivityController<PlayerActivity> player = controller(PlayerActivity.class, null);
        waitFor(() -> AppState.featuredVideos.size() > 0);
        player.pause();
        // The player has loaded the featured list, and each screen below must cast its first
        // story.
        String first = Long.toString(AppState.featuredVideos.firstElement().itemId);
        for (Class<? extends android.app.Activity> screen : java.util.Arrays.asList(WebActivity.class, FiltersActivity.class, SettingsActivity.class)) {
            android.app.Activity activity = launch(screen);
            Button cast = castButton(activity);
            VideoCastManager manager = ValritraApplication.getCastManager(activity, screen);
            int before = AppState.mediaPosition;
            cast.performClick();
            assertEquals(first, manager.getRemoteMediaInformation().getContentId());
            // Five seconds on the main looper while connected must add at least 5000 ms to
            // mediaPosition. The screen name labels a failure.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
            cast.performClick();
            assertFalse(manager.isConnected());
            assertTrue(screen.getSimpleName(), AppState.mediaPosition >= before + 5000);
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void castDisconnectWithAnotherTokenSendsTheUserToSignIn() throws Exception {
        signIn(service.account("alice@example.com"));
        app().getSharedPreferences("showcaseviews", 0).edit().putBoolean("cast", true).commit();
        VideosActivity videos = launch(VideosActivity.class);
        waitFor(() -> AppState.featuredVideos.size() > 0);
        Button cast = (Button) videos.mediaRouteItem.getActionView();
        cast.performClick();
        // A newly issued token for the same account replaces the one the cast session started
        // with, so the disconnect leads to LoginActivity.
        AppState.authToken = service.tokenFor(service.account("alice@example.com"));
        cast.performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(videos).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void castWithNothingToLoadConnectsAndDisconnectsQuietlyOnEveryScreen() throws Exception {
        signIn(service.account("alice@example.com"));
        app().getSharedPreferences("showcaseviews", 0).edit().putBoolean("cast", true).commit();
        for (Class<? extends android.app.Activity> screen : java.util.Arrays.asList(VideosActivity.class, WebActivity.class, FiltersActivity.class, SettingsActivity.class)) {
            ActivityController<? extends android.app.Activity> controller = controller(screen, null);
            Button cast = castButton(controller.get());
            VideoCastManager manager = ValritraApplication.getCastManager(controller.get(), screen);
            // An empty featured list leaves nothing to cast. The manager connects with no media,
            // and the disconnect opens no other screen.
            AppState.featuredVideos.clear();
            cast.performClick();
            assertTrue(manager.isConnected());
            assertNull(manager.getRemoteMediaInformation());
            shadowOf(Looper.getMainLooper()).idle();
            cast.performClick();
            assertFalse(manager.isConnected());
            assertNull(screen.getSimpleName(), shadowOf(controller.get()).getNextStartedActivity());
            // Each screen is paused before the next one is built.
            controller.pause();
        }
    }

    private static Button castButton(android.app.Activity activity) {
        // Idles the main looper first, so the toolbar menu holds the media-route item.
        shadowOf(Looper.getMainLooper()).idle();
        return (Button) ((Toolbar) activity.findViewById(R.id.toolbarActionBar)).getMenu().findItem(R.id.menu_media_route).getActionView();
    }

    @Test
    public void castFromThePlayerLoadsItsStoryAndLeavesTheSessionTokenForTheVideosScreen() throws Exception {
        signIn(service.account("alice@example.com"));
        app().getSharedPreferences("showcaseviews", 0).edit().putBoolean("cast", true).commit();
        ActivityController<PlayerActivity> controller = controller(PlayerActivity.class, null);
        PlayerActivity player = controller.get();
        // The player is ready once it has picked a story to play.
        waitFor(() -> player.playing != null);
        Button cast = castButton(player);
        assertTrue(player.videoView.isPlaying());
        cast.performClick();
        VideoCastManager manager = ValritraApplication.getCastManager(player, PlayerActivity.class);
        assertEquals(Long.toString(player.playing.itemId), manager.getRemoteMediaInformation().getContentId());
        assertEquals(AppState.authToken, manager.getRemoteMediaInformation().getCustomData().getString("token"));
        // Casting stops the local video.
        assertFalse(player.videoView.isPlaying());

        AppState.authToken = service.tokenFor(service.account("alice@example.com"));
        cast.performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
        controller.pause();
        // The replaced token stays in AppState, so the videos screen opened next also sends the
        // user to LoginActivity.
        VideosActivity videos = launch(VideosActivity.class);
        assertEquals(LoginActivity.class.getName(), shadowOf(videos).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void castStartedOnTheVideosScreenEndsOnSettingsAndKeepsThePosition() throws Exception {
        signIn(service.account("alice@example.com"));
        app().getSharedPreferences("showcaseviews", 0).edit().putBoolean("cast", true).commit();
        ActivityController<VideosActivity> controller = controller(VideosActivity.class, null);
        waitFor(() -> AppState.featuredVideos.size() > 0);
        // Connects on the videos screen, then leaves it paused; the cast session carries over and
        // the settings screen's button ends it.
        castButton(controller.get()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause();

        SettingsActivity settings = launch(SettingsActivity.class);
        Button cast = castButton(settings);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        cast.performClick();
        assertFalse(ValritraApplication.getCastManager(settings, SettingsActivity.class).isConnected());
        // The three seconds idled on the settings screen count toward mediaPosition.
        assertTrue(AppState.mediaPosition >= 3000);
        assertNull(shadowOf(settings).getNextStartedActivity());
    }
}
