/*
 * Tests VideoUtilities. playVideoURL and playVideoFile start VideoViewActivity. It shows YouTube
 * links as an embed page in a WebView and other sources in a VideoView, and local files reach it
 * as file-provider content URIs. The second test pins how a YouTube id is pulled from various URL
 * forms and which file extensions are accepted.
 */
package com.alvolor.hcframework.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.webkit.WebView;
import android.widget.VideoView;

import com.alvolor.hcframework.R;
import com.alvolor.hcframework.UnityHost;
import com.alvolor.hcframework.ui.VideoViewActivity;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class VideoUtilitiesTest extends UnityHost {
    /**
     * Takes the intent the utilities just started, checks that it targets the player, and builds a
     * real activity from it so its views can be inspected.
     */
    private ActivityController<VideoViewActivity> openPlayer() {
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoViewActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(VideoViewActivity.class, started).setup();
    }

    @Test
    public void playsYoutubeInTheWebViewAndOtherVideosInTheVideoView() throws Exception {
        VideoUtilities.playVideoURL("https://www.youtube.com/watch?v=dQw4w9WgXcQ&t=42");
        WebView web = openPlayer().get().findViewById(R.id.video_web_view);
        assertEquals(View.VISIBLE, web.getVisibility());
        // The embed URL keeps only the video id, so t=42 is dropped. It uses http and appends
        // autoplay=1 and vq=auto.
        assertEquals("http://www.youtube.com/embed/dQw4w9WgXcQ?autoplay=1&vq=auto", shadowOf(web).getLastLoadedUrl());

        VideoUtilities.playVideoURL("https://cdn.example.com/trailer.mp4");
        VideoView video = openPlayer().get().findViewById(R.id.video_view);
        // A non-YouTube URL reaches the VideoView unchanged, as a path string.
        assertEquals("https://cdn.example.com/trailer.mp4", shadowOf(video).getVideoPath());

        File clip = new File(ShareUtils.getExternalFilesPath(), "clip.mp4");
        assertTrue(clip.createNewFile());
        VideoUtilities.playVideoFile(clip.getPath());
        ActivityController<VideoViewActivity> player = openPlayer();
        video = player.get().findViewById(R.id.video_view);
        // A file under the external files path becomes a content URI under the provider's
        // external_files path rather than a file path.
        assertEquals("content://com.alvolor.hcframework.provider/external_files/clip.mp4", shadowOf(video).getVideoURIString());

        // A rotation while a file plays keeps the player.
        Configuration landscape = new Configuration(player.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The player must not finish when the orientation changes.
        player.configurationChange(landscape);
        assertFalse(player.get().isFinishing());
    }

    @Test
    public void findsYoutubeIdsAndSupportedFormats() {
        VideoUtilities videos = VideoUtilities.getInstance();
        // The v parameter is found even when it is not the first query parameter.
        assertEquals("abc", videos.getYoutubeVideoId("https://youtube.com/watch?feature=share&v=abc"));
        // Text after the id is cut off, whether it is a fragment, a query string or a path form.
        assertEquals("abc", videos.getYoutubeVideoId("https://www.youtube.com/embed/abc#t=1"));
        assertEquals("abc", videos.getYoutubeVideoId("https://youtu.be/abc"));
        assertEquals("abc", videos.getYoutubeVideoId("https://youtu.be/abc?t=42"));
        assertEquals("abc", videos.getYoutubeVideoId("https://www.youtube.com/embed/abc?start=5&autoplay=1"));
        // A non-YouTube URL gives an empty id, and getYoutubeEmbedUrl then returns that URL
        // unchanged.
        assertEquals("", videos.getYoutubeVideoId("https://vimeo.com/123"));
        assertEquals("https://vimeo.com/123", videos.getYoutubeEmbedUrl("https://vimeo.com/123"));
        // The no-cookie domain counts as YouTube, while a channel page does not.
        assertTrue(videos.isYoutubeUrl("https://www.youtube-nocookie.com/embed/abc"));
        assertFalse(videos.isYoutubeUrl("https://youtube.com/channel/abc"));

        // The extension check ignores case and looks only after the last dot. A bare "mp4" with no
        // dot is rejected.
        assertTrue(videos.isSupportedVideoFormat("Clip.MP4"));
        assertTrue(videos.isSupportedVideoFormat("a.b.webm"));
        assertFalse(videos.isSupportedVideoFormat("clip.avi"));
        assertFalse(videos.isSupportedVideoFormat("mp4"));
    }
}
