/*
 * Polls for in-app message images while a dialog shows a progress view, using three CountDownTimer
 * subclasses: the outer class for FullScreenMessageFactory, ModalTimer for ModalMessageFactory and
 * SlideUpTimer for SlideUpMessageFactory. While the dialog is showing, each tick submits a
 * background load to the owning factory's executor. That load asks the factory's repository for
 * image info and writes the bitmap, URL, download flag and click action into the message. It then
 * posts the factory's image setup to the UI thread and cancels and clears the factory's timer
 * field. The field doubles as a stop signal: a load that finds it null returns, while onFinish
 * swaps the progress for a placeholder whose tap retries the image setup.
 */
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
import app.dispatch.ModalImageRunnable;
import app.dispatch.ViewUpdater;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;

/**
 * Fields are fixed at construction: the dialog, message, orientation and the views that
 * FullScreenMessageFactory.setupImage found. layout is the default-image row, frame the progress
 * container and image the main image view.
 */
public class ImageLoadTimer extends CountDownTimer {
    /**
     * Its timer field is the stop signal read by loadImage, and its imageLoader provides the
     * executor and the image lookup.
     */
    public final FullScreenMessageFactory factory;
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

    public ImageLoadTimer(FullScreenMessageFactory factory, long millisInFuture, long countDownInterval,
                   InAppDialog dialog, DfnInAppMessage message, boolean isPortrait,
                   Activity activity, View view, LinearLayout layout, FrameLayout frame,
                   ProgressBar progress, ImageView image, ImageView defaultImage) {
        super(millisInFuture, countDownInterval);
        this.factory = factory;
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

    /**
     * Posts setupImage back to the UI thread. If the message still has no bitmap, setupImage shows
     * the progress views and starts a new ImageLoadTimer, so a tap on the placeholder restarts
     * polling.
     */
    public void showImageOnUiThread(final Activity activity, final View view, final boolean isPortrait,
                                     final DfnInAppMessage message, final InAppDialog dialog, final View clickedView) {
        activity.runOnUiThread(() -> setupImageFallback(view, isPortrait, message, dialog, activity));
    }

    /**
     * Used after a successful load; setupImageFallback makes the same call after a placeholder
     * tap.
     */
    public void setupImageDelegate(final View view, final boolean isPortrait, final DfnInAppMessage message,
                                    final InAppDialog dialog, final Activity activity) {
        this.factory.setupImage(view, isPortrait, message, dialog, activity);
    }

    /**
     * Shows the default-image layout and hides the progress container, spinner and main image. It
     * touches views, so callers post it to the UI thread.
     */
    public static void showPlaceholder(final LinearLayout layout, final FrameLayout frame,
                                final ProgressBar progress, final ImageView image) {
        layout.setVisibility(View.VISIBLE);
        frame.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        image.setVisibility(View.GONE);
    }

    /**
     * Runs on the image loader's executor. It stops early once the factory's timer has been
     * cleared by dismiss, a close action or a prior successful load.
     */
    public void loadImage(final DfnInAppMessage message, final boolean isPortrait, final Activity activity,
                           final View view,
                           final InAppDialog dialog) {
        if (this.factory.timer == null) {
            return;
        }
        // Runs on the executor thread. A null result means no image yet; nothing changes and the
        // next tick retries.
        final HashMap<String, Object> hashMap = this.factory.imageLoader.getAndSaveImageInfo(
                message.getCampaignId(), isPortrait ? "portrait" : "landscape", true);
        if (hashMap != null) {
            // The map values are cast to Bitmap, String and Boolean; a value of another type
            // throws ClassCastException on the executor thread.
            final Bitmap image = (Bitmap) hashMap.get("imageBitmap");
            // Only the fields for the polled orientation are written, while the click action is
            // set either way.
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
            // The bitmap is applied on the UI thread, where setupImage's loaded branch also
            // cancels and clears the factory timer.
            activity.runOnUiThread(() -> setupImageDelegate(view, isPortrait, message, dialog, activity));
            // Checked again because dismiss or a close action on the UI thread may have cleared
            // the field during the lookup.
            if (this.factory.timer != null) {
                this.factory.timer.cancel();
                this.factory.timer = null;
            }
        }
    }

    public void setupImageFallback(final View view, final boolean isPortrait, final DfnInAppMessage message,
                                    final InAppDialog dialog, final Activity activity) {
        this.factory.setupImage(view, isPortrait, message, dialog, activity);
    }

    @Override
    public void onFinish() {
        // CountDownTimer delivers onFinish on the looper that started it, here the UI thread via
        // setupImage, so runOnUiThread applies the placeholder at once. A dialog already closed
        // gets no placeholder.
        if (this.dialog != null && this.dialog.isShowing()) {
            this.activity.runOnUiThread(() -> showPlaceholder(this.layout, this.frame, this.progress, this.image));
            // Tapping the default image retries by rerunning setupImage with whatever bitmap the
            // message holds by then.
            this.defaultImage.setOnClickListener(v -> showImageOnUiThread(this.activity, this.view, this.isPortrait, this.message, this.dialog, v));
        }
        // onFinish does not clear the factory's timer field. Loads that are already queued still
        // see it as non-null.
        this.cancel();
    }

    @Override
    public void onTick(final long millisUntilFinished) {
        // Each tick while the dialog is showing queues a separate load. If a lookup outlasts the 3
        // s interval, later loads wait or overlap depending on the executor, and the timer null
        // check stops stale ones.
        if (this.dialog != null && this.dialog.isShowing()) {
            this.factory.imageLoader.executor.submit(() -> loadImage(this.message, this.isPortrait, this.activity, this.view, this.dialog));
        }
    }

    /**
     * Modal counterpart of the outer class, where ModalMessageFactory's imageRepository and
     * imageLoadTimer play the roles of imageLoader and timer. Background and UI work is wrapped in
     * ModalImageRunnable, ViewUpdater and ClickHandler objects built from this timer.
     */
    public static class ModalTimer extends CountDownTimer {

        public final ModalMessageFactory factory;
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

        public ModalTimer(ModalMessageFactory factory, long millisInFuture, long countDownInterval, InAppDialog dialog, DfnInAppMessage message, boolean shouldPortrait, View view, Activity activity, LinearLayout defaultImageLayout, FrameLayout progressLayout, ProgressBar progressBar, ImageView imageView, ImageView defaultImageView) {
            super(millisInFuture, countDownInterval);
            this.factory = factory;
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

        /**
         * These static run methods forward to the private instance methods, making them reachable
         * from outside the class.
         */
        public static void runPostLayoutUpdate(ModalTimer timer, Activity activity, View modalLayout, boolean shouldPortrait, DfnInAppMessage inAppMessage, InAppDialog dialog, View view) {
            timer.postLayoutUpdate(activity, modalLayout, shouldPortrait, inAppMessage, dialog, view);
        }

        public static void runLoadImage(ModalTimer timer, DfnInAppMessage message, boolean shouldPortrait, View modalLayout, Activity activity, InAppDialog dialog) {
            timer.loadImage(message, shouldPortrait, modalLayout, activity, dialog);
        }

        public static void runSetupImage(ModalTimer timer, View modalLayout, boolean shouldPortrait, DfnInAppMessage inAppMessage, InAppDialog dialog, Activity activity) {
            timer.setupImage(modalLayout, shouldPortrait, inAppMessage, dialog, activity);
        }

        public static void runSetupImageOnUi(ModalTimer timer, View modalLayout, boolean shouldPortrait, DfnInAppMessage inAppMessage, InAppDialog dialog, Activity activity) {
            timer.setupImageOnUi(modalLayout, shouldPortrait, inAppMessage, dialog, activity);
        }

        /**
         * Skips the tick once the dialog is closed. Otherwise it queues a ModalImageRunnable built
         * from this timer and its message, orientation, view, activity and dialog on the
         * repository's executor.
         */
        @Override
        public void onTick(long millisUntilFinished) {
            if (dialog == null || !dialog.isShowing())
                return;
            final ExecutorService service = factory.imageRepository.executor;

            service.submit(
                    new ModalImageRunnable(this, message, portrait, view, activity, dialog)
            );
        }

        private void loadImage(DfnInAppMessage message, boolean shouldPortrait, View modalLayout, Activity activity, InAppDialog dialog) {
            // A null timer on the factory means the message was finished or the image already applied,
            // so a late background run stops here.
            if (factory.imageLoadTimer == null) {
                return;
            }

            // Same lookup and map keys as the full-screen timer; a null result leaves everything
            // unchanged for the next tick.
            final HashMap<String, Object> downloadImageInfo = factory.imageRepository.getAndSaveImageInfo(message.getCampaignId(), shouldPortrait ? "portrait" : "landscape", true);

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


                // The UI work is posted as a ModalImageRunnable with trailing argument 1, while
                // postLayoutUpdate posts one with 0.
                activity.runOnUiThread(new ModalImageRunnable(this, modalLayout, shouldPortrait, message, dialog, activity, 1));


                // Re-checked because the field can be cleared on the UI thread while the lookup
                // runs.
                if (factory.imageLoadTimer != null) {
                    factory.imageLoadTimer.cancel();
                    factory.imageLoadTimer = null;
                }

            }
        }


        /**
         * Binds without resizing; setupImageOnUi resizes the modal first.
         */
        private void setupImage(final View modalLayout, final boolean shouldPortrait, final DfnInAppMessage inAppMessage, final InAppDialog dialog, final Activity activity) {
            factory.setupImage(modalLayout, shouldPortrait, inAppMessage, dialog, activity);
        }

        private void setupImageOnUi(final View modalLayout, final boolean shouldPortrait, final DfnInAppMessage inAppMessage, final InAppDialog dialog, final Activity activity) {
            // The modal is resized here, on the UI thread, now that the image is known.
            factory.resizeModal(modalLayout, shouldPortrait, activity, inAppMessage);
            factory.setupImage(modalLayout, shouldPortrait, inAppMessage, dialog, activity);
        }

        // re-runs the image setup on the UI thread
        private void postLayoutUpdate(Activity activity, View modalLayout, boolean shouldPortrait, DfnInAppMessage inAppMessage, InAppDialog dialog, View view) {
            activity.runOnUiThread(new ModalImageRunnable(this, modalLayout, shouldPortrait, inAppMessage, dialog, activity, 0));
        }

        /**
         * Shows the default-image layout and hides the progress container, spinner and main image,
         * the same visibility change as the outer class's showPlaceholder.
         */
        public static void hideProgress(LinearLayout defaultImageLayout, FrameLayout progressLayout, ProgressBar progressBar, ImageView imageView) {
            defaultImageLayout.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);
        }


        @Override
        public void onFinish() {
            // Only a dialog still showing gets the placeholder change and the tap handler. The
            // change is posted as a ViewUpdater over the four views, and a ClickHandler goes on
            // the default image view; the timer is cancelled either way.
            if (dialog != null && dialog.isShowing()) {
                activity.runOnUiThread(new ViewUpdater(defaultImageLayout, progressLayout, progressBar, imageView, 1));

                defaultImageView.setOnClickListener(new ClickHandler(this, activity, view, portrait, message, dialog));
            }
            this.cancel();
        }
    }

    /**
     * Slide-up counterpart that reads SlideUpMessageFactory's dao and countDownTimer and binds
     * through the factory's bindImage. It tracks no separate progress bar or default image view;
     * defaultLayout is both the placeholder and its tap target.
     */
    public static class SlideUpTimer extends CountDownTimer { // 이미지 download timer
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
         * The View parameter is the whole message view and the last ImageView is the image itself.
         */
        public SlideUpTimer(SlideUpMessageFactory factory, long millisInFuture, long countDownInterval, InAppDialog dialog, DfnInAppMessage message, boolean portrait, Activity activity, View view, FrameLayout defaultLayout, FrameLayout progressLayout, ImageView imageView) {
            super(millisInFuture, countDownInterval);
            this.outerFactory = factory;
            this.dialog = dialog;
            this.message = message;
            this.portrait = portrait;
            this.activity = activity;
            this.view = view;
            this.defaultLayout = defaultLayout;
            this.progressLayout = progressLayout;
            this.imageView = imageView;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Skips the tick once the dialog is closed; otherwise it queues loadImage on the dao's
            // executor.
            if (dialog == null || !dialog.isShowing()) {
                return;
            }
            outerFactory.dao.executor.submit(
                    () -> loadImage(message, portrait, activity, view, dialog));
        }


        @Override
        public void onFinish() {
            // A showing dialog gets the placeholder and a tap handler on defaultLayout that reruns
            // bindImage; the timer is cancelled either way.
            if (dialog != null && dialog.isShowing()) {
                activity.runOnUiThread(
                        () -> showPlaceholder(defaultLayout, progressLayout, imageView)
                );
                defaultLayout.setOnClickListener(clickedView -> showImageOnUiThread(activity, view, portrait, message, dialog, clickedView));
            }
            cancel();
        }

        /**
         * The tap path passes through showImageOnUiThread, bindImageFromTimer and bindImage before
         * reaching the factory's bindImage on the UI thread.
         */
        public void showImageOnUiThread(Activity activity, View view, boolean portrait, DfnInAppMessage message, InAppDialog dialog, View clickedView) {
            activity.runOnUiThread(
                    () -> bindImageFromTimer(view, portrait, message, dialog, activity));
        }

        public void bindImageFromTimer(View view, boolean isPortrait, DfnInAppMessage message, InAppDialog dialog, Activity activity) {
            bindImage(view, isPortrait, message, dialog, activity);
        }

        public void bindImage(View view, boolean isPortrait, DfnInAppMessage message, InAppDialog dialog, Activity activity) {
            outerFactory.bindImage(view, isPortrait, message, dialog, activity);
        }


        /**
         * Shows the placeholder frame and hides the progress container and image view; unlike the
         * other two placeholders there is no spinner view to hide.
         */
        private static void showPlaceholder(FrameLayout frameLayout, FrameLayout progressbar, ImageView imageView) {
            frameLayout.setVisibility(View.VISIBLE);
            progressbar.setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);
        }

        /**
         * Same contract as the outer loadImage: it returns when countDownTimer is null and leaves
         * state unchanged on a null result. Otherwise it writes the orientation's image fields and
         * click action, posts bindImage, then cancels and clears the field.
         */
        public void loadImage(DfnInAppMessage message, boolean isPortrait, Activity activity, View view, InAppDialog dialog) {
            if (outerFactory.countDownTimer == null) {
                return;
            }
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

                activity.runOnUiThread(
                        () -> bindImage(view, isPortrait, message, dialog, activity)
                );
                // Re-checked because the field may have been cleared on the UI thread during the
                // lookup.
                if (outerFactory.countDownTimer != null) {
                    outerFactory.countDownTimer.cancel();
                    outerFactory.countDownTimer = null;
                }
            }
        }
    }
}
