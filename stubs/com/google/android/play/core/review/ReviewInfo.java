// Stand-in for Play in-app review's ReviewInfo: the token of one granted review request.
package com.google.android.play.core.review;

public class ReviewInfo {
}
