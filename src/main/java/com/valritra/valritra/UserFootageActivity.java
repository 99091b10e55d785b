package com.valritra.valritra;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.support.v7.widget.ShareActionProvider;
import android.widget.TextView;
import android.widget.VideoView;

import com.valritra.webservice.UserFootage;

import java.text.DateFormat;
import java.util.Calendar;

public class UserFootageActivity extends AppCompatActivity implements View.OnSystemUiVisibilityChangeListener {

    ///////////////////////////////////////////////////////////////////
    ////////////////////////////// Data //////////////////////////////
    /////////////////////////////////////////////////////////////////

    protected PlayerMediaController mediaController;
    protected VideoView videoView;
    protected Uri videoUri;
    protected MediaPlayer mediaPlayer;
    protected int resumePosition = 0;
    protected Handler seekHandler = new Handler();

    protected Intent shareIntent;

    ///////////////////////////////////////////////////////////////////
    ///////////////////////////// Methods /////////////////////////////
    /////////////////////////////////////////////////////////////////

    // Standard on create
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Call parent class
        super.onCreate(savedInstanceState);
        // Create a view
        this.setContentView(R.layout.activity_user_footage);

        // Check if authToken is set and can thus access this page
        if (AppState.authToken == null)
        {
            // Can't access this page, go back to login and clear the stack
            Intent loginIntent = new Intent(this.getApplicationContext(), LoginActivity.class);
            // Without finishing, this activity stays in the back stack behind the login screen.
            loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(loginIntent);
        }
        else
        {
            // Setup action bar
            Toolbar actionBarToolbar = (Toolbar) findViewById(R.id.toolbarActionBar);
            setSupportActionBar(actionBarToolbar);
            ActionBar ab = getSupportActionBar();
            ab.setDisplayShowTitleEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);

            // Find the user footage to show
            int footagePosition = getIntent().getIntExtra("UserFootagePosition", -1);
            // AppState.userFootage is indexed by the list position passed in the intent; -1 is the
            // default when the extra is missing, so both a missing extra and a stale index leave
            // the page without a video.
            if (footagePosition < 0 || footagePosition >= AppState.userFootage.size())
            {
                // Invalid position, nothing to show
            }
            else
            {
                // Set the footage title, source, and description
                UserFootage footage = AppState.userFootage.get(footagePosition);

                TextView footageTitle = (TextView) this.findViewById(R.id.title);
                footageTitle.setText(footage.title);
                TextView footageSource = (TextView) this.findViewById(R.id.source);
                footageSource.setText(footage.source);
                TextView footageDate = (TextView) this.findViewById(R.id.date);
                footageDate.setText((DateFormat.getDateTimeInstance()).format(footage.pubDate));
                TextView footageDescription = (TextView) this.findViewById(R.id.description);
                footageDescription.setText(footage.description);

                // Initialize the video view
                videoView = new VideoView(this)
                {
                    // Returning false disables forward seeking in the controller, so viewers
                    // cannot skip ahead past the current position.
                    @Override
                    public boolean canSeekForward() {
                        return false;
                    }
                };
                FrameLayout frameLayout = (FrameLayout) this.findViewById(R.id.videoViewFrameLayout);
                frameLayout.addView(videoView);

                // Bring progress bar to front
                this.findViewById(R.id.bufferingProgress).bringToFront();

                // Start video
                videoUri = Uri.parse(footage.url);
                // Initialize media controller from LinearLayout layoutView, which includes the root
                // of the player and the video view
                mediaController = new PlayerMediaController(this, this.findViewById(R.id.playerLinearLayout));
                videoView.setMediaController(mediaController);
                videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        // Only IO errors reload the same URI; every error returns true so the
                        // default error dialog is suppressed and the completion listener is not
                        // called.
                        if (extra == MediaPlayer.MEDIA_ERROR_IO)
                        {
                            // Reset the video
                            videoView.setVideoURI(videoUri);
                        }
                        return true;
                    }
                });
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(final MediaPlayer newMediaPlayer) {
                        // At this point, we'll set up anything we need to get ready with the video
                        mediaPlayer = newMediaPlayer;

                        // Hide the progress spinner
                        findViewById(R.id.bufferingProgress).setVisibility(View.GONE);

                        // Set listener to hide spinner after seek completes
                        newMediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                            @Override
                            public void onSeekComplete(MediaPlayer mediaPlayer) {
                                findViewById(R.id.bufferingProgress).setVisibility(View.GONE);
                                // Playback restarts only here, after a seek, so a resumed video
                                // stays paused until the buffered seek finishes.
                                UserFootageActivity.this.videoView.start();
                            }
                        });

                        // Set runnable to execute when seeking
                        final Runnable seekRunnable = new Runnable() {
                            @Override
                            public void run()
                            {
                                // Determine buffering completion percentage
                                int bufferPercentage = videoView.getBufferPercentage();
                                // resumePosition is in milliseconds, so multiplying by 100 before
                                // dividing gives a whole percentage comparable to
                                // getBufferPercentage; e.g. 30000 ms into a 120000 ms clip gives
                                // 25. A duration of zero would throw here.
                                int seekPercentage = resumePosition * 100 / videoView.getDuration();

                                // Check if we have buffered video so that we can seek to where we were
                                if (bufferPercentage > seekPercentage)
                                {
                                    // Seek to last position
                                    videoView.seekTo(resumePosition);
                                }
                                else
                                {
                                    // Not completed buffering yet, display progress spinner and pause video
                                    videoView.pause();
                                    findViewById(R.id.bufferingProgress).setVisibility(View.VISIBLE);
                                    findViewById(R.id.bufferingProgress).bringToFront();

                                    // Call this handler again in a half second
                                    seekHandler.postDelayed(this, 500);
                                }
                            }
                        };


                        // Check if we have resume position
                        if (resumePosition > videoView.getCurrentPosition())
                        {
                            // Show progress spinner and bring to front
                            findViewById(R.id.bufferingProgress).setVisibility(View.VISIBLE);
                            findViewById(R.id.bufferingProgress).bringToFront();

                            // Perform seek on half second
                            seekHandler.postDelayed(seekRunnable, 500);
                        }

                    }
                });

                // Add a listener for when the player is clicked on
                videoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Schedule the controls to be hidden
                        scheduleHideControls();
                    }
                });

                getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this);

                // Start the video
                videoView.setVideoURI(videoUri);
                videoView.start();

                // Create the share intent
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Saw this on Reelcast");
                shareIntent.putExtra(Intent.EXTRA_TEXT, footage.link);
            }

            // Update layout
            this.updateVideoLayout();
        }
    }

    // Update the video view layout
    public void updateVideoLayout()
    {
        final LinearLayout playerLayout = (LinearLayout) this.findViewById(R.id.playerLinearLayout);
        final FrameLayout videoPanel = (FrameLayout) this.findViewById(R.id.videoViewFrameLayout);
        final RelativeLayout detailsLayout = (RelativeLayout) this.findViewById(R.id.detailsRelativeLayout);
        // Without a valid footage position there is no video to lay out
        if (videoView == null)
        {
            return;
        }
        // Register the video panel view tree observer to change the video player's dimensions
        // after the activity is done initializing it
        videoPanel.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            @SuppressLint("NewApi")
            public void onGlobalLayout()
            {
                final FrameLayout.LayoutParams layoutParams =
                        (FrameLayout.LayoutParams) videoView.getLayoutParams();

                // Check if width is smaller than height
                if (playerLayout.getWidth() <= playerLayout.getHeight())
                {
                    // This is portrait mode
                    UserFootageActivity.this.setFullscreen(false);

                    // Change layout to be full width of screen, but height to be 9/16 the width
                    layoutParams.width = playerLayout.getWidth();
                    // A 16:9 frame fitted to the width; for a 1080 px wide layout this gives 607
                    // px of height.
                    layoutParams.height = (int) (playerLayout.getWidth() * 9.0 / 16.0);
                    layoutParams.gravity = Gravity.TOP;
                    detailsLayout.setVisibility(View.VISIBLE);
                    // Set post padding
                    playerLayout.setBackgroundColor(Color.WHITE);
                    playerLayout.setPadding(0, 0, 0, 0);

                    // Calculate media controls padding

                    int actionBarHeight = 0;
                    // The action bar height is only subtracted when it was hidden and is being
                    // shown again in this pass; otherwise it is left at 0.
                    if (!getSupportActionBar().isShowing())
                    {
                        getSupportActionBar().show();
                        TypedValue tv = new TypedValue();
                        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
                        {
                            actionBarHeight = TypedValue.complexToDimensionPixelSize(
                                    tv.data,getResources().getDisplayMetrics());
                        }
                    }
                    // Bottom padding pushes the controller up so it sits just under the video
                    // rather than at the bottom of the player layout; e.g. height 1800, video 607,
                    // action bar 0 gives 1193.
                    mediaController.setPadding(0, 0, 0, playerLayout.getHeight() - actionBarHeight -
                            layoutParams.height);
                }
                else
                {
                    // This is landscape mode
                    UserFootageActivity.this.setFullscreen(true);

                    // Change layout to be full screen
                    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    layoutParams.gravity = Gravity.CENTER;
                    detailsLayout.setVisibility(View.GONE);
                    getSupportActionBar().hide();
                    playerLayout.setBackgroundColor(Color.BLACK);
                    // No controller padding
                    mediaController.setPadding(0, 0, 0, 0);

                    // UGLY HACK ALERT/WORKAROUND
                    // MediaController view has seemingly random size of 0 for width/height
                    // momentarily, so we need to have an offset to adjust the padding AFTER
                    // mediaController reaches the correct size. Add a handler that waits a
                    // half second before resizing, by which time mediaController should be the correct size.
                    layoutHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Check that there's padding left on the UI
                            // Top and bottom, or side
                            if ((int) (playerLayout.getWidth() * 9.0 / 16.0) < playerLayout.getHeight())
                            {
                                // Top and bottom padding
                                playerLayout.setPadding(0,
                                        (int) ((playerLayout.getHeight() -
                                                playerLayout.getWidth() * 9.0 / 16.0) / 2.0),
                                        0, 0);
                            }
                            else
                            {
                                // Left and right padding
                                playerLayout.setPadding((int) ((playerLayout.getWidth() -
                                        playerLayout.getHeight() * 16.0 / 9.0) / 2.0),
                                        0, 0, 0);
                            }
                        }
                    }, 500);
                }

                videoView.setLayoutParams(layoutParams);

                // Remove listener
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                {
                    videoPanel.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                else
                {
                    videoPanel.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

    }

    // Function to make view fullscreen (mainly for landscape)
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    protected void setFullscreen(boolean fullscreen)
    {
        // Check width/height in order to set fullscreen
        LinearLayout playerLayout = (LinearLayout) this.findViewById(R.id.playerLinearLayout);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            // Fullscreen is applied only when the layout really is wider than tall, so a stale
            // request in portrait shows the system bars instead.
            if (fullscreen && playerLayout.getWidth() > playerLayout.getHeight())
            {
                // Hide the navigation bar and the status bar
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_FULLSCREEN);
            }
            else
            {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

            }
        }
        else
        {
            // Below API 16 the window FULLSCREEN flag stands in for SYSTEM_UI_FLAG_FULLSCREEN, and
            // it must be cleared explicitly when leaving fullscreen.
            if (fullscreen && playerLayout.getWidth() > playerLayout.getHeight())
            {
                //  Set the FULL SCREEN flag
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                // Hide the navigation bar
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
            else
            {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                // Tell the OS to resume the default behavior
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
        }
    }
    // This method will be invoked when a change in the visibility of the
    // system UI occurs
    protected int systemUiFlags = 0;
    @Override
    public void onSystemUiVisibilityChange(int visibilityFlags)
    {
        // Check if the navigation bar has just become visible again
        if ((this.systemUiFlags & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) ==
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION && (visibilityFlags & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0)
        {
            // Navigation was hidden, but new flags tell us it is shown again
            // Add a timer to auto-hide controls (essentially make app fullscreen)
            this.scheduleHideControls();
        }

        // Keep track of new flags
        this.systemUiFlags = visibilityFlags;

        // Showing or hiding the system bars changes the layout size, so the landscape padding is
        // recomputed after the resize settles.
        LinearLayout playerLayout = (LinearLayout) this.findViewById(R.id.playerLinearLayout);
        if (playerLayout.getWidth() <= playerLayout.getHeight())
        {
            // Remove padding
            playerLayout.setPadding(0, 0, 0, 0);
        }
        else
        {
            // Correct landscape padding after a half second
            layoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    LinearLayout playerLayout = (LinearLayout) findViewById(R.id.playerLinearLayout);
                    // Check that there's padding left on the UI
                    // Top and bottom, or side
                    if ((int) (playerLayout.getWidth() * 9.0 / 16.0) < playerLayout.getHeight())
                    {
                        // Top and bottom padding
                        playerLayout.setPadding(0,
                                (int) ((playerLayout.getHeight() -
                                        playerLayout.getWidth() * 9.0 / 16.0) / 2.0),
                                0, 0);
                    }
                    else
                    {
                        // Left and right padding
                        playerLayout.setPadding((int) ((playerLayout.getWidth() -
                                playerLayout.getHeight() * 16.0 / 9.0) / 2.0),
                                0, 0, 0);
                    }
                }
            }, 500);
        }
    }

    // Handler to be used for auto-hiding the controls
    private final Handler hideHandler = new Handler();
    // Create a runnable that we use to hide the controls so that we can pass an instance of it into the hideHandler.
    // Since we need to both hide controls in the handler and cancel it in the same block of code
    // we instantiate the Runnable directly here.
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            setFullscreen(true);
        }
    };
    // A handler that will be used to perform delayed layout padding changes
    protected Handler layoutHandler = new Handler();

    // This function will schedule the controls to be hidden on a timer
    private void scheduleHideControls() {
        // Remove any duplicate tasks
        this.hideHandler.removeCallbacks(this.hideRunnable);
        // Schedule a task to hide the controls 5000 milliseconds from now
        hideHandler.postDelayed(hideRunnable, 5000);
    }

    // Handle any screen configuration changes at runtime
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Orientation changes are handled here without recreating the activity, so the layout must
        // be recalculated for the new dimensions.
        this.updateVideoLayout();
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu)
    {
        // Inflate the menu
        getMenuInflater().inflate(R.menu.activity_user_footage, menu);

        ShareActionProvider shareActionProvider = (ShareActionProvider)
                android.support.v4.view.MenuItemCompat.getActionProvider(menu.findItem(R.id.menu_share));

        // shareIntent stays null when the footage position was invalid.
        shareActionProvider.setShareIntent(this.shareIntent);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;
        switch(item.getItemId()) {
            case android.R.id.home:{
                this.onBackPressed();
                break;
            }

            default:
            {
                result = super.onOptionsItemSelected(item);
            }
        }

        return result;
    }

    @Override
    protected void onPause()
    {
        // Call parent
        super.onPause();

        // Save position
        if (this.videoView != null)
            this.resumePosition = this.videoView.getCurrentPosition();
        // A pending seek is posted again when the video is prepared after onResume
        this.seekHandler.removeCallbacksAndMessages(null);

        // Lock orientation portrait/landscape to prevent from recreating this activity when orientation changes
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            // Locking to the current sensor orientation stops a rotation while paused from
            // recreating the activity and losing resumePosition; onResume unlocks it again.
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        else
        {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    @Override
    protected void onResume()
    {
        // Call parent
        super.onResume();

        // Reset the video
        if (this.videoView != null)
            this.videoView.setVideoURI(this.videoUri);

        // Reset the orientation
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        // Checking user profile's last sync time
        Calendar authTimeLimit = Calendar.getInstance();
        // Sessions whose last sync is more than 120 minutes old are sent back to login; a null
        // lastSync never triggers this.
        authTimeLimit.add(Calendar.MINUTE, -120);

        // Check that lastSync isn't null and that it is older than the time limit
        if (AppState.lastSync != null &&
                authTimeLimit.getTime().after(AppState.lastSync))
        {
            // Can't access this page, go back to login and clear the stack
            Intent loginIntent = new Intent(this.getApplicationContext(), LoginActivity.class);
            // CLEAR_TOP only clears the stack if LoginActivity is already in it; otherwise a new
            // login screen is put on top of this one.
            loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(loginIntent);
        }
    }


    ///////////////////////////////////////////////////////////////////
    //////////////////////////////// Utility Class /////////////////////
    ///////////////////////////////////////////////////////////////////

    /**
     * This extends the MediaController, and overrides the anchor view setter
     * This is needed so that the media controller stays anchored to the view given in the constructor
     */
    public class PlayerMediaController extends MediaController
    {
        public PlayerMediaController(Context context, View linearLayout)
        {
            super(context);
            // The anchor is set once here through the parent method; VideoView later calls
            // setAnchorView with itself, and the override below ignores that call.
            super.setAnchorView(linearLayout);
        }

        @Override
        public void setAnchorView(View v)
        {
            // Ignore this so that it doesn't set the anchor view
        }
    }

}
