// Stand-in for Play in-app review (README: stand-ins).
package com.google.android.play.core.review;

public final class ReviewInfo {
}
