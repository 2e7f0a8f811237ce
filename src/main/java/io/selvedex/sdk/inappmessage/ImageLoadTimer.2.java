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

import app.dispatch.ClickHandler;
import app.dispatch.OverlayRunnable;
import app.dispatch.ViewUpdater;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;

/**
 * Polls for a missing modal image while the dialog is open. On finish it swaps in the default
 * image and makes it clickable.
 */
public class ImageLoadTimer extends CountDownTimer {

    public final InAppMessageManager manager;
    public final InAppDialog dialog;
    public final DfnInAppMessage message;
    public final boolean portrait;
    public final View view;
    public final Activity activity;
    public final LinearLayout defaultImageLayout;
    public final FrameLayout progressLayout;
    public final ProgressBar progressBar;
    public final ImageView imageView;
    public final ImageView defaultImageView;

    public ImageLoadTimer(InAppMessageManager manager, long millisInFuture, long countDownInterval, InAppDialog dialog, DfnInAppMessage message, boolean shouldPortrait, View view, Activity activity, LinearLayout defaultImageLayout, FrameLayout progressLayout, ProgressBar progressBar, ImageView imageView, ImageView defaultImageView) {
        super(millisInFuture, countDownInterval);
        this.manager = manager;
        this.dialog = dialog;
        this.message = message;
        this.portrait = shouldPortrait;
        this.view = view;
        this.activity = activity;
        this.defaultImageLayout = defaultImageLayout;
        this.progressLayout = progressLayout;
        this.progressBar = progressBar;
        this.imageView = imageView;
        this.defaultImageView = defaultImageView;
    }

    public static void runPostLayoutUpdate(ImageLoadTimer timer, Activity activity, View modalLayout, boolean shouldPortrait, DfnInAppMessage inAppMessage, InAppDialog dialog, View view) {
        timer.postLayoutUpdate(activity, modalLayout, shouldPortrait, inAppMessage, dialog, view);
    }

    public static void runLoadImage(ImageLoadTimer timer, DfnInAppMessage message, boolean shouldPortrait, View modalLayout, Activity activity, InAppDialog dialog) {
        timer.loadImage(message, shouldPortrait, modalLayout, activity, dialog);
    }

    public static void runSetupImage(ImageLoadTimer timer, View modalLayout, boolean shouldPortrait, DfnInAppMessage inAppMessage, InAppDialog dialog, Activity activity) {
        timer.setupImage(modalLayout, shouldPortrait, inAppMessage, dialog, activity);
    }

    public static void runSetupImageOnUi(ImageLoadTimer timer, View modalLayout, boolean shouldPortrait, DfnInAppMessage inAppMessage, InAppDialog dialog, Activity activity) {
        timer.setupImageOnUi(modalLayout, shouldPortrait, inAppMessage, dialog, activity);
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Ticks after the dialog has closed do nothing, so no download is queued for a modal that
        // is gone.
        if (dialog == null || !dialog.isShowing())
            return;
        // The fetch runs on the repository's executor, off the UI thread. View updates are posted
        // back to the UI thread.
        final ExecutorService service = manager.imageRepository.executor;

        service.submit(
                new OverlayRunnable(this, message, portrait, view, activity, dialog)
        );
    }

    private void loadImage(DfnInAppMessage message, boolean shouldPortrait, View modalLayout, Activity activity, InAppDialog dialog) {
        // A null timer on the manager means the message was finished or the image already applied,
        // so a late background run stops here.
        if (manager.imageLoadTimer == null) {
            return;
        }

        // Passes the orientation that was captured when the timer was created, so the bitmap
        // matches the view that is waiting for it.
        final HashMap<String, Object> downloadImageInfo = manager.imageRepository.getAndSaveImageInfo(message.getCampaignId(), shouldPortrait ? "portrait" : "landscape", true);

        if (downloadImageInfo != null) {
            Bitmap image = (Bitmap) downloadImageInfo.get("imageBitmap");

            if (shouldPortrait) {
                message.setPortraitImage(image);
                message.setPortraitImageURL((String) downloadImageInfo.get("imageURL"));
                message.setIsPortraitImageDownloaded((Boolean) downloadImageInfo.get("isDownLoaded"));

            } else {
                message.setLandscapeImage(image);
                message.setLandscapeImageURL((String) downloadImageInfo.get("imageURL"));
                message.setIsLandscapeImageDownloaded((Boolean) downloadImageInfo.get("isDownLoaded"));
            }
            message.setImageClickAction((String) downloadImageInfo.get("clickAction"));


            manager.resizeModal(modalLayout, shouldPortrait, activity, message);
            activity.runOnUiThread(new OverlayRunnable(this, modalLayout, shouldPortrait, message, dialog, activity, 1));


            // Once the image is stored, polling ends so later ticks and onFinish do not replace it
            // with the default image.
            if (manager.imageLoadTimer != null) {
                manager.imageLoadTimer.cancel();
                manager.imageLoadTimer = null;
            }

        }
    }


    private void setupImage(final View modalLayout, final boolean shouldPortrait, final DfnInAppMessage inAppMessage, final InAppDialog dialog, final Activity activity) {
        manager.setupImage(modalLayout, shouldPortrait, inAppMessage, dialog, activity);
    }

    private void setupImageOnUi(final View modalLayout, final boolean shouldPortrait, final DfnInAppMessage inAppMessage, final InAppDialog dialog, final Activity activity) {
        manager.setupImage(modalLayout, shouldPortrait, inAppMessage, dialog, activity);
    }

    // re-runs the image setup on the UI thread
    private void postLayoutUpdate(Activity activity, View modalLayout, boolean shouldPortrait, DfnInAppMessage inAppMessage, InAppDialog dialog, View view) {
        activity.runOnUiThread(new OverlayRunnable(this, modalLayout, shouldPortrait, inAppMessage, dialog, activity, 0));
    }

    public static void hideProgress(LinearLayout defaultImageLayout, FrameLayout progressLayout, ProgressBar progressBar, ImageView imageView) {
        defaultImageLayout.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        imageView.setVisibility(View.GONE);
    }


    @Override
    public void onFinish() {
        // The fallback is applied only while the dialog is still showing. The cancel afterwards
        // runs either way.
        if (dialog != null && dialog.isShowing()) {
            activity.runOnUiThread(new ViewUpdater(defaultImageLayout, progressLayout, progressBar, imageView, 1));

            defaultImageView.setOnClickListener(new ClickHandler(this, activity, view, portrait, message, dialog));
        }
        this.cancel();
    }
}
