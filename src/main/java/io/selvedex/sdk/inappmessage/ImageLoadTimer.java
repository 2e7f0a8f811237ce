package io.selvedex.sdk.inappmessage;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import io.selvedex.sdk.domain.model.DfnInAppMessage;

import java.util.HashMap;

/**
 * Polls for a missing image at each interval while the dialog is showing. When the countdown ends,
 * it switches to the default placeholder, and tapping the placeholder retries setupImage.
 */
public class ImageLoadTimer extends CountDownTimer {
    public final InAppMessagePresenter presenter;
    public final InAppDialog dialog;
    public final DfnInAppMessage message;
    public final boolean isPortrait;
    public final Activity activity;
    public final View view;
    public final LinearLayout layout;
    public final FrameLayout frame;
    public final ProgressBar progress;
    public final ImageView image;
    public final ImageView defaultImage;

    public ImageLoadTimer(InAppMessagePresenter presenter, long millisInFuture, long countDownInterval,
                   InAppDialog dialog, DfnInAppMessage message, boolean isPortrait,
                   Activity activity, View view, LinearLayout layout, FrameLayout frame,
                   ProgressBar progress, ImageView image, ImageView defaultImage) {
        super(millisInFuture, countDownInterval);
        this.presenter = presenter;
        this.dialog = dialog;
        this.message = message;
        this.isPortrait = isPortrait;
        this.activity = activity;
        this.view = view;
        this.layout = layout;
        this.frame = frame;
        this.progress = progress;
        this.image = image;
        this.defaultImage = defaultImage;
    }

    private void showImageOnUiThread(final Activity activity, final View view, final boolean isPortrait,
                                     final DfnInAppMessage message, final InAppDialog dialog, final View clickedView) {
        // The clicked view is ignored. A retry reruns setupImage, which restarts polling if the
        // image is still missing.
        activity.runOnUiThread(() -> setupImageFallback(view, isPortrait, message, dialog, activity));
    }

    private void setupImageDelegate(final View view, final boolean isPortrait, final DfnInAppMessage message,
                                    final InAppDialog dialog, final Activity activity) {
        this.presenter.setupImage(view, isPortrait, message, dialog, activity);
    }

    /**
     * Shows the default-image layout and hides the spinner and image. This must run on the UI
     * thread.
     */
    public static void showPlaceholder(final LinearLayout layout, final FrameLayout frame,
                                final ProgressBar progress, final ImageView image) {
        layout.setVisibility(View.VISIBLE);
        frame.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        image.setVisibility(View.GONE);
    }

    /**
     * Runs on the image loader's executor. It stops early once the presenter's timer has been
     * cleared by dismiss, a close action or a prior successful load.
     */
    private void loadImage(final DfnInAppMessage message, final boolean isPortrait, final Activity activity,
                           final View view,
                           final InAppDialog dialog) {
        if (this.presenter.timer == null) {
            return;
        }
        final HashMap<String, Object> hashMap = this.presenter.imageLoader.getAndSaveImageInfo(
                message.getCampaignId(), isPortrait ? "portrait" : "landscape", true);
        // A null result means the image is not ready yet. The next tick tries again.
        if (hashMap != null) {
            final Bitmap image = (Bitmap) hashMap.get("imageBitmap");
            if (isPortrait) {
                message.setPortraitImage(image);
                message.setPortraitImageURL((String) hashMap.get("imageURL"));
                message.setIsPortraitImageDownloaded((Boolean) hashMap.get("isDownLoaded"));
            } else {
                message.setLandscapeImage(image);
                message.setLandscapeImageURL((String) hashMap.get("imageURL"));
                message.setIsLandscapeImageDownloaded((Boolean) hashMap.get("isDownLoaded"));
            }
            message.setImageClickAction((String) hashMap.get("clickAction"));
            // Views may be touched only on the UI thread, so the image is set up by posting
            // setupImage there.
            activity.runOnUiThread(() -> setupImageDelegate(view, isPortrait, message, dialog, activity));
            // Stops further ticks once the image is loaded. Another tick's load may already be in
            // flight.
            if (this.presenter.timer != null) {
                this.presenter.timer.cancel();
                this.presenter.timer = null;
            }
        }
    }

    private void setupImageFallback(final View view, final boolean isPortrait, final DfnInAppMessage message,
                                    final InAppDialog dialog, final Activity activity) {
        this.presenter.setupImage(view, isPortrait, message, dialog, activity);
    }

    @Override
    public void onFinish() {
        // The placeholder appears only if the dialog is still open when the countdown ends.
        if (this.dialog != null && this.dialog.isShowing()) {
            this.activity.runOnUiThread(() -> showPlaceholder(this.layout, this.frame, this.progress, this.image));
            this.defaultImage.setOnClickListener(v -> showImageOnUiThread(this.activity, this.view, this.isPortrait, this.message, this.dialog, v));
        }
        // onFinish does not clear the presenter's timer field. Loads that are already queued still
        // see it as non-null.
        this.cancel();
    }

    @Override
    public void onTick(final long millisUntilFinished) {
        // No load is submitted once the dialog has closed, although the countdown itself keeps
        // running until it is cancelled.
        if (this.dialog != null && this.dialog.isShowing()) {
            this.presenter.imageLoader.executor.submit(() -> loadImage(this.message, this.isPortrait, this.activity, this.view, this.dialog));
        }
    }
}
