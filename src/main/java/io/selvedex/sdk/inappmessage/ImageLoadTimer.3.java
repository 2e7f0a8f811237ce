package io.selvedex.sdk.inappmessage;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import io.selvedex.sdk.domain.model.DfnInAppMessage;

import java.util.HashMap;

/**
 * Polls the image store while the slide-up dialog waits for its bitmap, and shows a tappable
 * placeholder when time runs out.
 */
class ImageLoadTimer extends CountDownTimer { // 이미지 download timer
    final InAppDialog dialog;
    final DfnInAppMessage message;
    final boolean portrait;
    final Activity activity;
    final View view;
    final ImageView imageView;
    final FrameLayout progressLayout;
    final FrameLayout defaultLayout;
    final SlideUpMessageFactory outerFactory;
    /**
     * Argument order differs from field names: the View parameter is the whole message view and
     * the last ImageView is the image itself.
     */
    public ImageLoadTimer(SlideUpMessageFactory factory, long millisInFuture, long countDownInterval, InAppDialog dialog, DfnInAppMessage message, boolean portrait, Activity activity, View imageView, FrameLayout defaultLayout, FrameLayout progressLayout, ImageView imageViewNor) {
        super(millisInFuture, countDownInterval);
        this.outerFactory = factory;
        this.dialog = dialog;
        this.message = message;
        this.portrait = portrait;
        this.activity = activity;
        this.view = imageView;
        this.defaultLayout = defaultLayout;
        this.progressLayout = progressLayout;
        this.imageView = imageViewNor;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Ticks before the dialog becomes visible, or after it closes, do nothing.
        if (dialog == null || !dialog.isShowing()) {
            return;
        }
        // Loading runs on the image store's executor so lookups stay off the UI thread.
        outerFactory.dao.executor.submit(
                () -> loadImage(message, portrait, activity, view, dialog));
    }


    @Override
    public void onFinish() {
        if (dialog != null && dialog.isShowing()) {
            activity.runOnUiThread(
                    () -> showPlaceholder(defaultLayout, progressLayout, imageView)
            );
            // Tapping the placeholder retries binding once from whatever bitmap is on the message;
            // if still null, a new timer starts.
            defaultLayout.setOnClickListener(clickedView -> activity.runOnUiThread(
                    () -> bindImageFromTimer(view, portrait, message, dialog, activity)));
        }
        cancel();
    }

    private void bindImageFromTimer(View view, boolean isPortrait, DfnInAppMessage message, InAppDialog dialog, Activity activity) {
        bindImage(view, isPortrait, message, dialog, activity);
    }

    private void bindImage(View view, boolean isPortrait, DfnInAppMessage message, InAppDialog dialog, Activity activity) {
        outerFactory.bindImage(view, isPortrait, message, dialog, activity);
    }


    private static void showPlaceholder(FrameLayout frameLayout, FrameLayout progressbar, ImageView imageView) {
        frameLayout.setVisibility(View.VISIBLE);
        progressbar.setVisibility(View.GONE);
        imageView.setVisibility(View.GONE);
    }

    private void loadImage(DfnInAppMessage message, boolean isPortrait, Activity activity, View view, InAppDialog dialog) {
        // A null timer means the image was bound or the dialog closed, so queued loads skip their
        // work.
        if (outerFactory.countDownTimer == null) {
            return;
        }
        // The final true argument is passed on every attempt; its effect lies in the image store.
        HashMap<String, Object> imageInfo = outerFactory.dao.getAndSaveImageInfo(message.getCampaignId(), isPortrait ? "portrait" : "landscape", true);
        if (imageInfo != null) {
            Bitmap bitmap = (Bitmap) imageInfo.get("imageBitmap");
            if (isPortrait) {
                message.setPortraitImage(bitmap);
                message.setPortraitImageURL((String) imageInfo.get("imageURL"));
                message.setIsPortraitImageDownloaded((Boolean) imageInfo.get("isDownLoaded"));
            } else {
                message.setLandscapeImage(bitmap);
                message.setLandscapeImageURL((String) imageInfo.get("imageURL"));
                message.setIsLandscapeImageDownloaded((Boolean) imageInfo.get("isDownLoaded"));
            }
            message.setImageClickAction((String) imageInfo.get("clickAction"));

            // Views may only be touched on the UI thread; bindImage there also cancels any
            // remaining timer.
            activity.runOnUiThread(
                    () -> bindImage(view, isPortrait, message, dialog, activity)
            );
            if (outerFactory.countDownTimer != null) {
                outerFactory.countDownTimer.cancel();
                outerFactory.countDownTimer = null;
            }
        }
    }
}
