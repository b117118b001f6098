/*
 * Starts in-app video playback and works with YouTube links. init must set the context before
 * playVideoFile or playVideoURL, since both hand it to VideoViewActivity. playVideoFile also turns
 * the path into a content URI through FileProvider, using the Unity activity from Utilities.
 * getYoutubeVideoId pulls the ID out of watch, embed and short links, and getYoutubeEmbedUrl
 * builds an autoplay embed link from that ID.
 */
package com.alvolor.hcframework.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.alvolor.hcframework.ui.VideoViewActivity;

import java.io.File;

public class VideoUtilities {
    private static final String TAG = "Helpchatter";
    /**
     * Set by init and null until then.
     */
    private Context context;
    private static VideoUtilities instance;

    public static VideoUtilities getInstance() {
        if (instance == null) {
            instance = new VideoUtilities();
        }
        return instance;
    }

    // play a video file
    public static void playVideoFile(String path) {
        try {
            Activity context = Utilities.getInstance().getUnityActivity();

            File file = new File(path);
            // The provider authority matches the one in ShareUtils; a failure, such as a file
            // outside the provider's paths or a missing activity, is caught and printed, and
            // nothing plays.
            Uri fileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);

            Intent intent = new Intent(getInstance().context, VideoViewActivity.class);
            VideoViewActivity.openFile(getInstance().context, intent, fileUri);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void playVideoURL(String url) {
        Intent intent = new Intent(getInstance().context, VideoViewActivity.class);
        // Unlike playVideoFile, this method catches no exceptions.
        VideoViewActivity.openURL(getInstance().context, intent, url);
    }

    public String getYoutubeEmbedUrl(String url) {
        String fullVideoID = getYoutubeVideoId(url);
        if (!fullVideoID.isEmpty()) {
            return "http://www.youtube.com/embed/" + fullVideoID + "?autoplay=1&vq=auto";
        } else {
            return url;
        }
    }

    // returns the full id of a YouTube video
    public String getYoutubeVideoId(String url) {
        int videoIdStart = -1;

        // The first matching marker wins, and the start offset skips that marker's length: 2 for
        // "v=", 7 for "/embed/" and 9 for "youtu.be/".
        if (url.contains("watch?") && url.contains("v=")) {
            videoIdStart = url.indexOf("v=") + 2;
        } else if (url.contains("/embed/")) {
            videoIdStart = url.indexOf("/embed/") + 7;
        } else if (url.contains("youtu.be/")) {
            videoIdStart = url.indexOf("youtu.be/") + 9;
        }

        if (videoIdStart != -1) {
            try {
                int videoIdEnd;

                // check for query string
                videoIdEnd = url.indexOf("&", videoIdStart);
                if (videoIdEnd == -1) {
                    videoIdEnd = url.indexOf("#", videoIdStart);
                    if (videoIdEnd == -1) {
                        videoIdEnd = url.length();
                    }
                }
                // A query string after the id, as in youtu.be/ID?t=42, ends it too.
                int queryStart = url.indexOf("?", videoIdStart);
                // A '?' can only move the end earlier, never later.
                if (queryStart != -1 && queryStart < videoIdEnd) {
                    videoIdEnd = queryStart;
                }

                return url.substring(videoIdStart, videoIdEnd);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // An empty string means no known marker was found.
        return "";
    }

    public void init(Context context) {
        this.context = context;
    }

    public boolean isSupportedVideoFormat(String filename) {
        // The extension is the text after the last dot, matched case-insensitively, so "Clip.MP4"
        // gives true. split drops trailing empty strings, so "clip." leaves one piece and returns
        // false, as does a name with no dot.
        String[] list = filename.split("\\.");
        if (list.length <= 1) {
            return false;
        }
        String fileExt = list[list.length - 1];
        fileExt = fileExt.toLowerCase();
        if (fileExt.equals("mp4") ||
                fileExt.equals("3gp") ||
                fileExt.equals("ogg") ||
                fileExt.equals("webm") ||
                fileExt.equals("mkv")) {
            return true;
        }
        return false;
    }

    // check if the input url is a youtube video
    public boolean isYoutubeUrl(String url) {
        // Nocookie embed links count here, and getYoutubeVideoId still finds their ID through the
        // "/embed/" marker.
        return url.contains("youtube.com/watch?") || url.contains("youtube.com/embed/") || url.contains("youtu.be/")
                || url.contains("youtube-nocookie.com/embed/");
    }
}
