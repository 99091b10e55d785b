/*
 * Runs one background sync per start: it logs in, checks the user's data, reads an approximate
 * location, then asks the web service for the next stories and posts a notification for the first
 * story not yet queued. onHandleIntent chooses the login path. Each login method stores authToken
 * on success and then calls reportLocation, which calls fetchNotifications, so within this class
 * those steps only run in that order. A static wake lock taken through acquireWakeLock is handed
 * to a per-instance lock in onStart, which onDestroy releases.
 */
package com.valritra.valritra;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.valritra.webservice.AuthenticateAnonymousRequest;
import com.valritra.webservice.AuthenticateAnonymousResponse;
import com.valritra.webservice.AuthenticateFBRequest;
import com.valritra.webservice.AuthenticateFBResponse;
import com.valritra.webservice.AuthenticateRequest;
import com.valritra.webservice.AuthenticateResponse;
import com.valritra.webservice.GetNextStoriesRequest;
import com.valritra.webservice.GetNextStoriesResponse;
import com.valritra.webservice.GetUserDataRequest;
import com.valritra.webservice.GetUserDataResponse;
import com.valritra.webservice.ServiceClient;
import com.valritra.webservice.Story;
import com.facebook.Session;

import java.io.InputStream;
import java.net.URL;

public class ValritraService extends IntentService {
	/**
	 * Shared by all instances; each acquireWakeLock call by a starter is balanced by the release
	 * in onStart.
	 */
	protected static PowerManager.WakeLock sWakeLock = null;
	/**
	 * Null until a login succeeds; the user-data and stories calls send it as their credential.
	 */
	protected String authToken = null;
	protected PowerManager.WakeLock wakeLock = null;

	public ValritraService() {
		super("Class6ixService");
	}

	/**
	 * Synchronized so that concurrent first calls create a single lock rather than two.
	 */
	synchronized private static PowerManager.WakeLock getStaticWakeLock(Context context) {
		if (sWakeLock == null) {
			PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			sWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ValritraService.swl");
		}
		return sWakeLock;
	}

	public static void acquireWakeLock(Context context) {
		getStaticWakeLock(context).acquire();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ValritraService.wl");
		wakeLock.setReferenceCounted(false);
	}

	@SuppressLint("Wakelock")
	@Override
	public void onStart(Intent intent, int startId) {
		// The instance lock is taken before the static one is released, so the device is kept
		// awake throughout the hand-over to the worker thread.
		wakeLock.acquire();
		super.onStart(intent, startId);
		getStaticWakeLock(this).release();
	}

	@Override
	public void onDestroy() {
		// Pairs with the acquires in onStart; the lock is not counted, so this one release frees it
		// even if onStart ran several times.
		wakeLock.release();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// ----- auth

		Session session = Session.getActiveSession();
		if(session == null)
			session = Session.openActiveSessionFromCache(this);
		// The Facebook path needs a session that is open and has the "email" permission; any other
		// case falls back to stored login data.
		if(session != null && session.isOpened() && session.getPermissions().contains("email")){ // already logged in
			loginWithFacebook(session.getAccessToken());
		} else { // not logged in using Facebook
			// Values come from the private "login" preferences file, read through PreferenceStore.
			SharedPreferences preferenceStore = new PreferenceStore(this, getSharedPreferences("login", MODE_PRIVATE));
			String login = preferenceStore.getString("login", "");
			String password = preferenceStore.getString("password", "");
			String userGuid = preferenceStore.getString("userGuid", "");
			boolean loggedInAnonymously = preferenceStore.getBoolean("loggedInAnonymously", false);
			// Stored credentials win over the anonymous id; the anonymous path needs both a
			// non-empty guid and the flag. With neither, no call is made and nothing is notified.
			if(!login.equals("") && !password.equals(""))
				loginWithCredentials(login, password);
			else if(!userGuid.equals("") && loggedInAnonymously)
				loginAnonymously(userGuid);
			// else not logged in yet
		}
	}

	/**
	 * Any exception becomes a response whose message is the exception text, so a failed call goes
	 * through the same check and never equals "Success". For example, a timeout leaves authToken
	 * unchanged and skips reportLocation.
	 */
	protected void loginWithCredentials(String username, String password) {
		boolean success = false;

		ServiceClient serviceClient = new ServiceClient();
		serviceClient.endpointUrl = "https://www.media.example/WebService20150324.asmx";
		AuthenticateRequest request = new AuthenticateRequest();
		request.email = username;
		request.password = password;
		AuthenticateResponse response = null;
		try {
			response = serviceClient.callAuthenticate(request, "API_KEY_PLACEHOLDER");
		} catch(Exception ex) {
			response = new AuthenticateResponse();
			response.message = ex.getMessage();
		}
		if(response != null) {
			if(response.message != null && response.message.equals("Success")) {
				success = true;
				authToken = response.authenticateResult;
			}
		}

		if(success)
			reportLocation();
	}

	protected void loginWithFacebook(String accessToken) {
		boolean success = false;

		ServiceClient serviceClient = new ServiceClient();
		serviceClient.endpointUrl = "https://www.media.example/WebService20150324.asmx";
		AuthenticateFBRequest request = new AuthenticateFBRequest();
		request.accessToken = accessToken;
		AuthenticateFBResponse response = null;
		try {
			response = serviceClient.callAuthenticateFB(request, "API_KEY_PLACEHOLDER");
		} catch(Exception ex) {
			response = new AuthenticateFBResponse();
			response.message = ex.getMessage();
		}
		if(response != null) {
			// Besides "Success", the reply must not ask for registration before the token is
			// accepted.
			if(response.message != null && response.message.equals("Success") && !response.requiresRegistration) {
				success = true;
				authToken = response.authenticateFBResult;
			}
		}

		if(success)
			reportLocation();
	}

	protected void loginAnonymously(String userGuid) {
		boolean success = false;

		ServiceClient serviceClient = new ServiceClient();
		serviceClient.endpointUrl = "https://www.media.example/WebService20150324.asmx";
		AuthenticateAnonymousRequest request = new AuthenticateAnonymousRequest();
		request.userGuid = userGuid;
		AuthenticateAnonymousResponse response = null;
		try {
			response = serviceClient.callAuthenticateAnonymous(request, "API_KEY_PLACEHOLDER");
		} catch(Exception ex) {
			response = new AuthenticateAnonymousResponse();
			response.message = ex.getMessage();
		}
		if(response != null) {
			if(response.message != null && response.message.equals("Success")) {
				success = true;
				// The anonymous reply carries its token in result rather than in an
				// operation-named field.
				authToken = response.result;
			}
		}

		if(success)
			reportLocation();
	}

	/**
	 * Uses the user-data call as a check that the token works. Coordinates stay 0 unless coarse
	 * location is granted, the server's geolocation flag is on, the network provider is enabled
	 * and a last-known location exists.
	 */
	protected void reportLocation() {
		boolean success = false;

		ServiceClient serviceClient = new ServiceClient();
		serviceClient.endpointUrl = "https://www.media.example/WebService20150324.asmx";
		GetUserDataRequest request = new GetUserDataRequest();
		GetUserDataResponse response = null;
		try {
			response = serviceClient.callGetUserData(request, authToken);
		} catch(Exception ex) {
			response = new GetUserDataResponse();
			response.message = ex.getMessage();
		}
		if(response != null) {
			if(response.message != null && response.message.equals("Success"))
				success = true;
		}

		if(success) {
			double latitude = 0;
			double longitude = 0;
			if(ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
				// Both the server-side geolocation flag and the network provider must be on.
				if(response.result.geolocation && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
					Location lastKnown = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					if(lastKnown != null) {
						latitude = lastKnown.getLatitude();
						longitude = lastKnown.getLongitude();
					}
				}
			}
			// Coordinates are narrowed to float for the request; overrideId 0 is passed on every
			// call from here.
			fetchNotifications(0L, (float)latitude, (float)longitude);
		}
	}

	protected void fetchNotifications(Long overrideId, Float latitude, Float longitude) {
		boolean success = false;

		ServiceClient serviceClient = new ServiceClient();
		serviceClient.endpointUrl = "https://www.media.example/WebService20150324.asmx";
		GetNextStoriesRequest request = new GetNextStoriesRequest();
		request.overrideId = overrideId;
		request.latitude = latitude;
		request.longitude = longitude;
		GetNextStoriesResponse response = null;
		try {
			response = serviceClient.callGetNextStories(request, authToken);
		} catch(Exception ex) {
			response = new GetNextStoriesResponse();
			response.message = ex.getMessage();
		}
		if(response != null) {
			if(response.message != null && response.message.equals("Success"))
				success = true;
		}

		if(success) {
			// Walks the stories in server order and acts on the first one whose queued flag is
			// false; the loop does not wait for the thread it starts.
			for(final Story story : response.result) {
				if(!story.queued) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							// load notification bitmap
							Bitmap remote_picture = null;
							try {
								// The larger image URL is formed by replacing every ".jpg" with
								// "_lrg.jpg", e.g. "x/a.jpg" becomes "x/a_lrg.jpg". Any failure
								// here is swallowed, and the notification is then posted without
								// that bitmap.
								InputStream stream = new URL(story.thumbnail.replace(".jpg", "_lrg.jpg")).openStream();
								remote_picture = BitmapFactory.decodeStream(stream);
								stream.close();
								// Scales to a 16:9 box whose height is the platform's large-icon
								// height; a 64-pixel height gives 64*16/9 = 113 by 64 with integer
								// division.
								remote_picture = Bitmap.createScaledBitmap(remote_picture, (int)getResources().getDimension(android.R.dimen.notification_large_icon_height) * 16 / 9, (int)getResources().getDimension(android.R.dimen.notification_large_icon_height), false);
							} catch(Exception ex) {}

							// create notification instance with above bitmap
							NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(ValritraService.this)
									.setContentTitle(story.title)
									.setContentText(story.channelTitle)
									.setTicker(story.title)
									.setLights(Color.argb(255, 75, 167, 208), 1000, 3000)
									.setSmallIcon(R.drawable.ic_stat_action_notification)
									.setDefaults(NotificationCompat.DEFAULT_SOUND);
							if (remote_picture != null)
								notificationBuilder.setLargeIcon(remote_picture);
						    // Tapping the notification opens LoginActivity with the story's itemId
						    // as "AdvanceID", clearing activities above it.
						    Intent activityLaunchIntent = new Intent(ValritraService.this.getApplicationContext(), LoginActivity.class);
						    activityLaunchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						    activityLaunchIntent.putExtra("AdvanceID", story.itemId);
							// FLAG_CANCEL_CURRENT replaces any earlier intent with request code 0,
							// so the extra is always the newest story's. notify uses a single id
							// from resources, so each new notification replaces the one on screen.
							notificationBuilder.setContentIntent(PendingIntent.getActivity(ValritraService.this.getApplicationContext(), 0, activityLaunchIntent, PendingIntent.FLAG_CANCEL_CURRENT));
							((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).notify(getResources().getInteger(R.integer.notifcation_id), notificationBuilder.build());
						}
					}).start();
					// Stops after the first unqueued story, so at most one notification is posted
					// per sync.
					break;
				}
			}
		}
	}
}
