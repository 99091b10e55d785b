// Stand-in for the Facebook SDK 3 Request: the "me" request of the Session stand-in, answered on
// the main thread with the signed-in account; written from the project's callers.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.HashMap;
import java.util.Map;

/**
 * Answers the me request on the main looper from the session's token alone, with no network call,
 * unlike the Facebook SDK, which sends a Graph API request; only an email property can come back.
 */
public class Request {
    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final Session session;
    private final GraphUserCallback callback;
    private Bundle parameters = new Bundle();

    private Request(Session session, GraphUserCallback callback) {
        this.session = session;
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback);
    }

    public final void setParameters(Bundle parameters) {
        this.parameters = parameters != null ? parameters : new Bundle();
    }

    public final void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GraphUser user = null;
                Response response;
                String token = session != null ? session.getAccessToken() : null;
                if (session == null || !session.isOpened() || token == null || !token.startsWith("fb:")) {
                    response = new Response(new IllegalStateException("The session is not open"));
                } else {
                    String email = token.substring(3);
                    Map<String, Object> account = new HashMap<>();
                    account.put("email", email);
                    // Only the fields asked for, when asked for any.
                    String fields = parameters.getString("fields");
                    Map<String, Object> properties = new HashMap<>();
                    if (fields == null)
                        properties.putAll(account);
                    else
                        for (String field : fields.split(","))
                            if (account.containsKey(field.trim()))
                                properties.put(field.trim(), account.get(field.trim()));
                    user = new GraphUser(properties);
                    response = new Response(null);
                }
                if (callback != null)
                    callback.onCompleted(user, response);
            }
        });
    }
}
