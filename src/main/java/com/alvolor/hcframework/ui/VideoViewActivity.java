/*
 * Plays a video full screen, either in a native VideoView or, for YouTube links, in a WebView that
 * loads an embed URL. Callers set the static source through openURL or openFile, which clear the
 * other source, and then launch the activity; onCreate reads those statics to pick the player. A
 * shared progress bar is shown at start and hidden when the native player is prepared or the page
 * reaches 100 percent. Lifecycle callbacks pause and resume whichever player exists, keeping the
 * native position across a pause, and the inner chrome client moves HTML5 full-screen video into
 * the window's decor view.
 */
package com.alvolor.hcframework.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.alvolor.hcframework.R;
import com.alvolor.hcframework.utils.VideoUtilities;
import com.safedk.android.utils.Logger;

public class VideoViewActivity
    extends Activity {
  /**
   * Static source shared between the launcher methods and the activity instance. openURL and
   * openFile each set one of these and null the other, and the values outlive any single activity
   * instance.
   */
  public static String videoUrl = null;
  public static Uri videoFileUri = null;

  private ProgressBar loadingProgressBar;
  private VideoView videoView;
  private WebView videoWebView;

  /**
   * Position in milliseconds saved in onPause and used once by onResume; zero means there is
   * nothing to restore.
   */
  private int playingPos;

  /**
   * The URL is read only by onCreate of this activity, so the supplied intent has to start this
   * activity for it to play.
   */
  public static void openURL(Context context, Intent intent, String url) {
    videoUrl = url;
    videoFileUri = null;

    startActivity(context, intent);
  }

  public static void openFile(Context context, Intent intent, Uri fileUri) {
    videoUrl = null;
    videoFileUri = fileUri;

    startActivity(context, intent);
  }

  /**
   * Does nothing for a null intent. For a non-activity context the caller must set
   * FLAG_ACTIVITY_NEW_TASK on the intent.
   */
  public static void startActivity(Context context, Intent intent) {
    Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
    if (intent == null) {
      return;
    }

    context.startActivity(intent);
  }

  @SuppressLint("InlinedApi")
  private void setFullscreen() {
    // Hides the status bar and lays content out behind it, and hides the action bar when the theme
    // has one. Called from onCreate before setContentView and again on configuration changes.
    final View decorView = getWindow().getDecorView();
    if (decorView != null) {
      decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    if (getActionBar() != null) {
      getActionBar().hide();
    }
  }

  private void setVideoView() {
    videoView = findViewById(R.id.video_view);
    videoView.setVisibility(View.VISIBLE);

    MediaController mediaController = new MediaController(VideoViewActivity.this);
    mediaController.setAnchorView(videoView);
    videoView.setMediaController(mediaController);
    // The spinner is hidden only once the media is prepared, and playback is started from there.
    videoView.setOnPreparedListener(
        mediaPlayer -> {
          loadingProgressBar.setVisibility(View.GONE);
          mediaPlayer.start();
        });

    // A non-empty URL takes precedence over a file URI. If neither is set, the view gets no
    // source.
    if (videoUrl != null && !videoUrl.isEmpty()) {
      videoView.setVideoPath(videoUrl);
    } else if (videoFileUri != null) {
      videoView.setVideoURI(videoFileUri);
    }
    videoView.requestFocus();
    // Calling start before preparation asks the view to play as soon as it is ready; the prepared
    // listener also starts the player.
    videoView.start();
  }

  @SuppressLint("SetJavaScriptEnabled")
  private void setWebView(String url) {
    videoWebView = findViewById(R.id.video_web_view);
    videoWebView.setVisibility(View.VISIBLE);

    final WebSettings settings = videoWebView.getSettings();
    // JavaScript and DOM storage are enabled for the embedded player page. The chrome client
    // supplies progress and full-screen handling, and the plain WebViewClient keeps navigation
    // inside this view.
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setPluginState(WebSettings.PluginState.ON);

    videoWebView.setWebChromeClient(new VideoWebChrome());
    videoWebView.setWebViewClient(new WebViewClient());

    videoWebView.loadUrl(url);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    // Full-screen flags are reapplied only if the player that matches the source kind exists. The
    // YouTube test mirrors the one in onCreate, so a URL that is not YouTube is checked against
    // videoView.
    if (videoUrl != null && !videoUrl.isEmpty() && VideoUtilities.getInstance().isYoutubeUrl(videoUrl)) {
      if (videoWebView == null) {
        return;
      }
    } else {
      if (videoView == null) {
        return;
      }
    }

    setFullscreen();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setFullscreen();

    setContentView(R.layout.activity_video_view);

    loadingProgressBar = findViewById(R.id.progressBar_loading);
    loadingProgressBar.setVisibility(View.VISIBLE);

    // A non-empty YouTube URL goes to the WebView in its embed form, and any other non-empty URL
    // or a file URI goes to VideoView. With no source, only the spinner is shown.
    if (videoUrl != null && !videoUrl.isEmpty()) {
      if (VideoUtilities.getInstance().isYoutubeUrl(videoUrl)) {
        setWebView(VideoUtilities.getInstance().getYoutubeEmbedUrl(videoUrl));
      } else {
        setVideoView();
      }
    } else if (videoFileUri != null) {
      setVideoView();
    }
  }

  @Override
  protected void onDestroy() {
    // Both players are null-checked because onCreate sets up at most one of them.
    if (videoView != null) {
      videoView.stopPlayback();
    }

    loadingProgressBar.setVisibility(View.GONE);

    if (videoWebView != null) {
      videoWebView.destroy();
      videoWebView = null;
    }

    super.onDestroy();
  }

  @Override
  protected void onPause() {
    super.onPause();

    if (videoWebView != null) {
      // pauseTimers pauses timers for every WebView in the process, not just this one, and
      // resumeTimers in onResume undoes it.
      videoWebView.pauseTimers();
    }

    if (videoView != null) {
      // The position is saved before pausing so that onResume can seek back to it.
      playingPos = videoView.getCurrentPosition();
      videoView.pause();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();

    if (videoWebView != null) {
      videoWebView.resumeTimers();
    }

    if (videoView != null) {
      // A saved position of zero counts as nothing to restore, so a pause at the very start
      // resumes without seeking. The spinner is shown while seeking, and the saved value is
      // cleared so that a later resume does not seek again.
      if (playingPos > 0) {
        loadingProgressBar.setVisibility(View.VISIBLE);
        videoView.seekTo(playingPos);
        playingPos = 0;
      }
    }
  }

  /**
   * Chrome client that reports page load progress to the activity's spinner. When the page asks to
   * show video full screen, it places the page's view over the whole decor view, and on hide it
   * restores the earlier UI flags and orientation.
   */
  public class VideoWebChrome
      extends WebChromeClient {
    private View customView;
    private CustomViewCallback customViewCallback;
    /**
     * Orientation and system UI flags are captured on show so that hide can put them back.
     */
    private int originalOrientation;
    private int originalSystemUiVisibility;

    VideoWebChrome() {}

    @Override
    public Bitmap getDefaultVideoPoster() {
      // The poster drawable is supplied only while a full-screen view is showing; otherwise null
      // is returned.
      if (customView == null) {
        return null;
      }

      return BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.video_poster);
    }

    @Override
    public void onHideCustomView() {
      ((FrameLayout) getWindow().getDecorView()).removeView(this.customView);
      this.customView = null;
      // Undoes onShowCustomView: the flags and orientation captured there are put back, then the
      // page is told through its callback that the view was hidden.
      getWindow().getDecorView().setSystemUiVisibility(this.originalSystemUiVisibility);
      setRequestedOrientation(this.originalOrientation);
      this.customViewCallback.onCustomViewHidden();
      this.customViewCallback = null;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
      loadingProgressBar.setProgress(newProgress);

      // 100 is the final progress value, so the spinner is hidden once the page finishes loading.
      if (newProgress == 100) {
        loadingProgressBar.setVisibility(View.GONE);
      }
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
      // A second show while one is active hides the current view instead of showing the new one.
      if (this.customView != null) {
        onHideCustomView();
      } else {
        this.customView = view;
        // The current flags and orientation are saved before being overwritten, so
        // onHideCustomView can restore them.
        this.originalSystemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
        this.originalOrientation = getRequestedOrientation();
        this.customViewCallback = callback;
        ((FrameLayout) getWindow().getDecorView())
            .addView(this.customView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Immersive full screen with hidden navigation, a stronger set of flags than setFullscreen
        // applies.
        getWindow()
            .getDecorView()
            .setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE);
      }
    }
  }
}
