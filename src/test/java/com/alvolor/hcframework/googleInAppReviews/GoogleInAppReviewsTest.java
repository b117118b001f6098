/*
 * Checks that the review flow reports completion, or the request's failure text when there is no
 * active network, each after the main looper is idled.
 */
package com.alvolor.hcframework.googleInAppReviews;

import static org.junit.Assert.assertEquals;

import com.alvolor.hcframework.UnityHost;

import java.util.Arrays;

import org.junit.Test;

public class GoogleInAppReviewsTest extends UnityHost {
    @Test
    public void completesTheReviewFlow() {
        GoogleInAppReviews.showReviews();
        idle();
        assertEquals(Arrays.asList("HCFrameworkReceiver.OnGoogleInAppReviewsComplete: "), unityMessages());
    }

    @Test
    public void reportsAFailedRequest() {
        networkGone();
        GoogleInAppReviews.showReviews();
        idle();
        // The failure message carries the exception's class and text.
        assertEquals(Arrays.asList("HCFrameworkReceiver.OnGoogleInAppReviewsFailed: "
                + "java.io.IOException: The Play Store can't be reached: no network"), unityMessages());
    }
}
