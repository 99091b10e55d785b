package com.valritra.valritra;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.facebook.Session;
import com.valritra.standin.StandInService;
import com.valritra.webservice.StoryArray;
import com.valritra.webservice.StoryInfoArray;
import com.valritra.webservice.UserFootageArray;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Starts a fresh stand-in service for each test and points the app at it (service.url); resets
 * the app's static state; closes the activities a test started.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceTestBase {
    protected StandInService service;
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void startService() {
        service = StandInService.start();
        System.setProperty("service.url", service.url());
        AppState.authToken = null;
        AppState.lastSync = null;
        AppState.featuredVideos = new StoryArray();
        AppState.videos = new StoryArray();
        AppState.videosLoaded = false;
        AppState.settings = new StoryInfoArray();
        AppState.userFootage = new UserFootageArray();
        AppState.geolocationEnabled = false;
        AppState.mediaPosition = 0;
        AppState.username = null;
        Session.setActiveSession(null);
    }

    @After
    public void stopService() {
        for (ActivityController<?> controller : started) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already paused, stopped or destroyed by the test
            }
        }
        service.stop();
        System.clearProperty("service.url");
    }

    /** Creates, starts and resumes the activity; its controller lets a test move it on. */
    protected <T extends Activity> ActivityController<T> controller(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        started.add(controller);
        return controller.setup();
    }

    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        return controller(type, intent).get();
    }

    protected <T extends Activity> T launch(Class<T> type) {
        return launch(type, null);
    }

    /** Signs the given account in as a sign-in screen would have. */
    protected void signIn(StandInService.Account account) {
        AppState.authToken = service.tokenFor(account);
        AppState.lastSync = new Date();
    }

    /** Runs the main looper (and its delayed posts) until the condition holds, while AsyncTasks run on their threads. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call())
                return;
            Thread.sleep(10);
        }
        fail("condition not reached in time");
    }

    /** Waits for the activity to start another one, and returns that intent. */
    protected static Intent waitForStart(final Activity from) throws Exception {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }
}
