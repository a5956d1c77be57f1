// Stand-in for Play in-app review (README: stand-ins). Its flows complete at once; the
// review flow last launched is kept, as the Play Store would show it.
package com.google.android.play.core.review;

import android.app.Activity;

import com.google.android.play.core.tasks.Task;

public class ReviewManager {
    public static ReviewInfo launched;

    public Task<ReviewInfo> requestReviewFlow() {
        return new Task<>(new ReviewInfo());
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        launched = reviewInfo;
        return new Task<>(null);
    }
}
