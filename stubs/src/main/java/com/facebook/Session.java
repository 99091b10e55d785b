// Stand-in for the Facebook SDK 3 Session: a plain sign-in stand-in with one account, so that
// the project's code runs; written from the project's callers.
// The account's email is the system property "facebook.email" (default facebook.user@example.com).
// Opening for read signs it in at once (no login screen); the token ("fb:" + email) and the
// permissions are cached in the app's private preferences "facebook_session", so that a new
// Session starts as CREATED_TOKEN_LOADED. Callbacks are called on each change of state.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the token and permissions in private preferences, read back by the constructor, rewritten
 * on each open or grant and emptied on close; each state change calls every callback on the
 * calling thread. Only four states exist, fewer than the Facebook SDK's, so OPENING,
 * OPENED_TOKEN_UPDATED and the login failure state never occur.
 */
public class Session {
    private static final String CACHE = "facebook_session";
    private static final String SAVED = "com.facebook.Session.saved";

    private static Session activeSession;

    private final Context context;
    private final List<StatusCallback> callbacks = new CopyOnWriteArrayList<>();
    private SessionState state;
    private String accessToken;
    private List<String> permissions = new ArrayList<>();

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class OpenRequest {
        private StatusCallback callback;
        private List<String> permissions = new ArrayList<>();

        /**
         * The activity is ignored here, while the Facebook SDK keeps it to start its login screen.
         */
        public OpenRequest(Activity activity) {
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }

        public OpenRequest setPermissions(String... permissions) {
            this.permissions = new ArrayList<>(Arrays.asList(permissions));
            return this;
        }
    }

    public static class NewPermissionsRequest {
        private final List<String> permissions;

        public NewPermissionsRequest(Activity activity, String... permissions) {
            this.permissions = new ArrayList<>(Arrays.asList(permissions));
        }
    }

    public Session(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        SharedPreferences cache = cache();
        String token = cache.getString("token", null);
        if (token != null) {
            accessToken = token;
            permissions = split(cache.getString("permissions", ""));
            state = SessionState.CREATED_TOKEN_LOADED;
        } else {
            state = SessionState.CREATED;
        }
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        Session session = new Session(activity);
        if (!allowLoginUI && session.state != SessionState.CREATED_TOKEN_LOADED)
            return null;
        setActiveSession(session);
        session.openForRead(new OpenRequest(activity).setCallback(callback));
        return session;
    }

    public static Session openActiveSessionFromCache(Context context) {
        Session session = new Session(context);
        if (session.state != SessionState.CREATED_TOKEN_LOADED)
            return null;
        setActiveSession(session);
        session.openForRead(null);
        return session;
    }

    /** Restores a session saved by saveSession; the caching strategy is not used by the stand-in. */
    public static Session restoreSession(Context context, Object cachingStrategy, StatusCallback callback, Bundle bundle) {
        if (bundle == null || !bundle.containsKey(SAVED))
            return null;
        Session session = new Session(context);
        session.state = SessionState.valueOf(bundle.getString(SAVED));
        session.accessToken = bundle.getString(SAVED + ".token");
        ArrayList<String> saved = bundle.getStringArrayList(SAVED + ".permissions");
        session.permissions = saved != null ? saved : new ArrayList<String>();
        session.addCallback(callback);
        return session;
    }

    public static void saveSession(Session session, Bundle bundle) {
        if (session == null || bundle == null)
            return;
        bundle.putString(SAVED, session.state.name());
        bundle.putString(SAVED + ".token", session.accessToken);
        bundle.putStringArrayList(SAVED + ".permissions", new ArrayList<>(session.permissions));
    }

    public final SessionState getState() {
        return state;
    }

    public final boolean isOpened() {
        return state.isOpened();
    }

    public final boolean isClosed() {
        return state.isClosed();
    }

    public final List<String> getPermissions() {
        return Collections.unmodifiableList(permissions);
    }

    public final String getAccessToken() {
        return accessToken;
    }

    /**
     * Goes straight to OPENED within this call, never passing through OPENING as the Facebook SDK
     * does.
     */
    public final void openForRead(OpenRequest request) {
        if (state.isOpened() || state.isClosed())
            throw new UnsupportedOperationException("Cannot open a session that is " + state);
        if (request != null)
            addCallback(request.callback);
        List<String> granted = new ArrayList<>();
        if (state == SessionState.CREATED_TOKEN_LOADED)
            granted.addAll(permissions);
        else
            accessToken = "fb:" + System.getProperty("facebook.email", "facebook.user@example.com");
        if (request != null)
            for (String permission : request.permissions)
                if (!granted.contains(permission))
                    granted.add(permission);
        permissions = granted;
        saveToCache();
        changeState(SessionState.OPENED);
    }

    /**
     * Grants every requested permission at once with no dialog, while the Facebook SDK asks the
     * user and then reports OPENED_TOKEN_UPDATED instead of OPENED.
     */
    public final void requestNewReadPermissions(NewPermissionsRequest request) {
        if (!state.isOpened())
            throw new UnsupportedOperationException("Session: an attempt was made to request new permissions for a session that is not open");
        List<String> granted = new ArrayList<>(permissions);
        for (String permission : request.permissions)
            if (!granted.contains(permission))
                granted.add(permission);
        permissions = granted;
        saveToCache();
        // The session stays open with more permissions; its callbacks hear of the change.
        changeState(SessionState.OPENED);
    }

    public final void closeAndClearTokenInformation() {
        cache().edit().clear().commit();
        accessToken = null;
        permissions = new ArrayList<>();
        if (state != SessionState.CLOSED)
            changeState(SessionState.CLOSED);
    }

    public final void addCallback(StatusCallback callback) {
        if (callback != null && !callbacks.contains(callback))
            callbacks.add(callback);
    }

    public final void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    /** The stand-in signs in without a login screen, so there is never a result to take. */
    public final boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    private void changeState(SessionState newState) {
        state = newState;
        for (StatusCallback callback : callbacks)
            callback.call(this, newState, null);
    }

    private void saveToCache() {
        cache().edit()
                .putString("token", accessToken)
                .putString("permissions", TextUtils.join(",", permissions))
                .commit();
    }

    private SharedPreferences cache() {
        return context.getSharedPreferences(CACHE, Context.MODE_PRIVATE);
    }

    private static List<String> split(String joined) {
        List<String> list = new ArrayList<>();
        for (String part : joined.split(","))
            if (!part.isEmpty())
                list.add(part);
        return list;
    }
}
