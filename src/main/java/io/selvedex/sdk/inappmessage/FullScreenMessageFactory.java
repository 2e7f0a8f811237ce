/*
 * Builds and shows a full-screen in-app message dialog from a DfnInAppMessage. show picks a layout
 * from the message's layout string, inflates it and posts showDialog to the UI thread. On the UI
 * thread the image, zero to two buttons, optional title and body text and the close button are
 * wired before the dialog is shown. trackImpression then publishes an impression EventRecord to
 * the observers list, and the caller's observer receives the dialog, and later null from dismiss.
 * When the image for the current orientation is not loaded, setupImage starts an ImageLoadTimer
 * and stores it in timer; dismiss, closing click actions and a loaded image cancel it and set the
 * field back to null.
 */
package io.selvedex.sdk.inappmessage;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.CountDownTimer;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import io.selvedex.sdk.R;
import io.selvedex.sdk.config.ConfigState;
import io.selvedex.sdk.configuration.AbxController;
import io.selvedex.sdk.connection.TryCall;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.domain.model.DfnGrowthEventParam;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.event.EventRecord;
import io.selvedex.sdk.utils.CommonUtils;

import app.dispatch.JsonParamConverter;
import app.dispatch.JsonParamSupplier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class FullScreenMessageFactory implements MessageViewFactory {

    /**
     * Set while an ImageLoadTimer is polling for the image and null otherwise.
     * ImageLoadTimer.loadImage reads it from the executor thread and returns early when it is
     * null, so clearing it is how polling is stopped.
     */
    public CountDownTimer timer;
    /**
     * Each listener receives every event passed to publish, in the order it was added.
     */
    public List<IObserver<EventRecord>> observers = new ArrayList<>();
    /**
     * Supplies the executor and getAndSaveImageInfo used by ImageLoadTimer, and is handed to each
     * ButtonClickListener.
     */
    public InAppMessageDao imageLoader;

    /**
     * The SDK controller is registered as the first observer before any event can be published,
     * so every impression and click reaches it.
     */
    public FullScreenMessageFactory(InAppMessageDao imageLoader) {
        addObserver(AbxController.Holder.INSTANCE);
        this.imageLoader = imageLoader;
    }

    /**
     * Shows in-app message dialog.
     */
    @Override
    public void show(final Activity activity, final DfnInAppMessage message, final IObserver<InAppDialog> observer) {
        // "image" and "scrollable_image" get their own layouts; any other non-null value,
        // including "image_and_text", falls back to the image-with-text layout. getLayout() must
        // not be null, since equals is called on it.
        int layout = message.getLayout().equals("image") ? R.layout.layout_full_message_image :
                message.getLayout().equals("scrollable_image") ? R.layout.layout_full_message_scrollable_image : R.layout.layout_full_message_image_with_text;
        // Inflation happens on the calling thread with no parent; only the dialog work is moved to
        // the UI thread.
        final View dialogView = activity.getLayoutInflater().inflate(layout, null);
        // runOnUiThread runs the lambda at once when already on the UI thread and otherwise posts
        // it to the main looper.
        activity.runOnUiThread(() -> showDialog(activity, dialogView, observer, message));
    }

    public void showDialog(final Activity activity, final View dialogView, final IObserver<InAppDialog> observer, DfnInAppMessage message) {
        // A message already flagged as shown makes this return without building a dialog and
        // without notifying observer; dismiss is where the flag is reset to false.
        if (ConfigState.Holder.INSTANCE.inAppMessageShown.get()) {
            AbxLog.d("InAppMessage already shown", true);
            return;
        }

        // Any exception in the build is logged by the catch below and swallowed, for example
        // Color.parseColor rejecting a malformed color string. If that happens before
        // trackImpression, observer is not updated and the dialog is not shown.
        try {
            final InAppDialog dialog = new InAppDialog(activity, android.R.style.Theme_Light);
            // Must run before setContentView, because Android rejects window feature requests once
            // content is set.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(dialogView);
            // Dialog.cancel also dismisses the dialog, so a back press reaches dismiss through
            // both listeners. The null check on timer makes the second pass only reset the flag
            // and call observer.update(null) again.
            dialog.setOnCancelListener(dialogInterface -> onCancel(observer, dialogInterface));
            dialog.setOnDismissListener(dialogInterface -> onDismiss(observer, dialogInterface));

            // Orientation is read once here and decides which image, portrait or landscape, is
            // shown, polled for and reported in the impression.
            boolean isPortrait = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            // When the image is missing this starts the ImageLoadTimer here. Its first tick is
            // handled by the looper after showDialog returns, and by then dialog.show() has
            // already run.
            setupImage(dialogView, isPortrait, message, dialog, activity);

            //Setup For button array And set button array Visibility State by @return message's number of Button.
            int nButton = message.getNumberOfButtons();
            // A count of 0, 1 or 2 gets its own handling; any other count, e.g. 3 or -1, hides
            // both button rows and logs an error but still shows the dialog.
            switch (nButton) {
                case 0: {
                    hideButtonLayouts(dialogView);
                    break;
                }
                case 1: {
                    LinearLayout singleButtonLayout = dialogView.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_layout_single);
                    LinearLayout dualButtonLayout = dialogView.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_layout_dual);
                    dualButtonLayout.setVisibility(View.GONE);
                    singleButtonLayout.setVisibility(View.VISIBLE);

                    //set config of each button
                    Button messageButton = dialogView.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_single);
                    // The single button uses the message's button data at index 0, the same index
                    // as the first of two buttons.
                    setupButton(dialog, messageButton, message, 0);
                    break;
                }
                case 2: {
                    setupDualButtons(dialogView, dialog, message, activity);
                    break;
                }
                default: {
                    hideButtonLayouts(dialogView);
                    AbxLog.e("createInAppMessage: Invalid button number!", true);
                    break;
                }
            }

            // Only the "image_and_text" layout gets title and body styling; unknown layout strings
            // share its view file but skip this step.
            if (message.getLayout().equals("image_and_text")) {
                applyTextStyle(dialogView, message);
            }

            setupCloseButton(dialogView, dialog, message, observer);

            //Show Dialog and Track Impression Action.
            trackImpression(dialog, message, isPortrait);

            // Reached even when trackImpression returned early because the dialog did not show, so
            // observer can receive a dialog that is not visible.
            observer.update(dialog);
        } catch (Exception exception) {
            AbxLog.e("createInAppMessage: " + Arrays.toString(exception.getStackTrace()) + "\n" + exception, true);
        }
    }

    /**
     * Used for a count of 0 and for an invalid count, leaving neither button row visible.
     */
    public final void hideButtonLayouts(final View dialogView) {
        LinearLayout singleButtonLayout = dialogView.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_layout_single);
        LinearLayout dualButtonLayout = dialogView.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_layout_dual);
        singleButtonLayout.setVisibility(View.GONE);
        dualButtonLayout.setVisibility(View.GONE);
    }

    /**
     * Title and body colors and the text layout background come from Color.parseColor, which
     * throws IllegalArgumentException on a malformed string; inside showDialog that lands in the
     * catch. An alignment other than "center", "right" or "left", or null, leaves the gravity set
     * by the layout file.
     */
    public final void applyTextStyle(View dialogView, DfnInAppMessage message) {
        RelativeLayout textLayout = dialogView.findViewById(R.id.com_selvedex_inappmessage_text_layout);
        TextView title = dialogView.findViewById(R.id.com_selvedex_inappmessage_title);
        title.setText(message.getTitleText());
        title.setTextColor(Color.parseColor(message.getTitleTextColor()));
        TextView body = dialogView.findViewById(R.id.com_selvedex_inappmessage_body);
        body.setText(message.getBodyText());
        body.setTextColor(Color.parseColor(message.getBodyTextColor()));
        if ("center".equals(message.getTextAlign())) {
            title.setGravity(Gravity.CENTER);
            body.setGravity(Gravity.CENTER);
        } else if ("right".equals(message.getTextAlign())) {
            title.setGravity(Gravity.RIGHT);
            body.setGravity(Gravity.RIGHT);
        } else if ("left".equals(message.getTextAlign())) {
            title.setGravity(Gravity.LEFT);
            body.setGravity(Gravity.LEFT);
        }
        textLayout.setBackgroundColor(Color.parseColor(message.getBgColor()));
    }

    /**
     * Shows the dual row, hides the single one, and binds button data index 0 to the first button
     * and index 1 to the second.
     */
    public void setupDualButtons(View dialogView, InAppDialog dialog, DfnInAppMessage message, final Activity activity) {
        LinearLayout singleButtonLayout = dialogView.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_layout_single);
        LinearLayout dualButtonLayout = dialogView.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_layout_dual);
        dualButtonLayout.setVisibility(View.VISIBLE);
        singleButtonLayout.setVisibility(View.GONE);

        //set config of each button
        Button messageButton1 = dialogView.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_dual_first);
        Button messageButton2 = dialogView.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_dual_second);
        setupButton(dialog, messageButton1, message, 0);
        setupButton(dialog, messageButton2, message, 1);
    }


    /**
     * Clicking the close button cancels the dialog and runs dismiss. Both the icon and its
     * background drawable are tinted with SRC_IN, which keeps each drawable's shape and alpha but
     * replaces its color.
     */
    public final void setupCloseButton(View dialogView, InAppDialog dialog, DfnInAppMessage message, IObserver<InAppDialog> observer) {
        ImageButton closeButton = dialogView.findViewById(R.id.com_selvedex_inappmessage_fullscreen_close_button);
        closeButton.setOnClickListener(v -> onCloseClicked(dialog, observer, v));

        int closeButtonColor = Color.parseColor(message.getDefaultCloseButtonColor());
        // BlendModeColorFilter and BlendMode exist only from Android Q (API 29), so older devices
        // take the PorterDuff overload.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            closeButton.setColorFilter(closeButtonColor, PorterDuff.Mode.SRC_IN);
        } else {
            closeButton.setColorFilter(new BlendModeColorFilter(closeButtonColor,
                    BlendMode.SRC_IN));
        }
        int closeButtonBgColor = Color.parseColor(message.getDefaultCloseButtonBgColor());
        // The border drawable is tinted with the background color using the same API-level split
        // as the icon, then set as the button background.
        Drawable closeButtonBg = dialogView.getResources().getDrawable(R.drawable.ic_com_selvedex_inappmessage_cancel_button_border);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            closeButtonBg.setColorFilter(closeButtonBgColor, PorterDuff.Mode.SRC_IN);
        } else {
            closeButtonBg.setColorFilter(new BlendModeColorFilter(closeButtonBgColor,
                    BlendMode.SRC_IN));
        }
        closeButton.setBackgroundDrawable(closeButtonBg);
    }

    /**
     * Has two states. With no bitmap for the orientation it shows the progress views and starts an
     * ImageLoadTimer; with a bitmap it stops any timer and binds the image. It is called from
     * showDialog and again on the UI thread by ImageLoadTimer after a load or a placeholder tap,
     * so the second branch is also where a late image replaces the progress view.
     */
    public final void setupImage(View dialogView, boolean isPortrait, DfnInAppMessage message, InAppDialog dialog, Activity activity) {
        ImageView imageView = dialogView.findViewById(R.id.com_selvedex_inappmessage_fullscreen_imageview);
        ProgressBar progressBar = dialogView.findViewById(R.id.com_selvedex_inappmessage_fullscreen_progressbar);
        FrameLayout progressBarLayout = dialogView.findViewById(R.id.com_selvedex_inappmessage_fullscreen_progressbar_layout);
        ImageView defaultImageView = dialogView.findViewById(R.id.com_selvedex_inappmessage_fullscreen_default_imageview);
        LinearLayout defaultImageLayout = dialogView.findViewById(R.id.com_selvedex_inappmessage_fullscreen_default_imageview_layout);

        Bitmap image = (isPortrait) ? message.getPortraitImage() : message.getLandScapeImage();
        // The new timer replaces the field. With 9000 ms and a 3000 ms interval there are roughly
        // three ticks, each queuing one load attempt, before onFinish swaps in the placeholder.
        if (image == null) {
            progressBar.setVisibility(View.VISIBLE);
            progressBarLayout.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.GONE);
            defaultImageLayout.setVisibility(View.GONE);
            // Poll for the image every 3 seconds, giving up after 9 seconds.
            timer = new ImageLoadTimer(this, 9000L, 3000L, dialog, message, isPortrait, activity, dialogView, defaultImageLayout, progressBarLayout, progressBar, imageView, defaultImageView).start();
        } else {
            // The image is present, so polling is stopped here too; this covers the call made by
            // ImageLoadTimer after a successful load.
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            progressBar.setVisibility(View.GONE);
            progressBarLayout.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            defaultImageLayout.setVisibility(View.GONE);
            // Scrollable images compare height/width ratios. Example: a 1080x1920 screen gives
            // 1.78; a 1000x3000 image gives 3.0, taller than the screen, so it is pinned to the
            // top and scrolls. A 1000x1000 image gives 1.0, so it fits and is aligned center or
            // top, with the scroll view background filled with bgColor.
            if ("scrollable_image".equals(message.getLayout())) {
                WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                // Without a WindowManager the ratio cannot be computed, so the image falls back to
                // center-crop like the other layouts.
                if (wm != null) {
                    Display display = wm.getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    double screenSizeRatio = (double) (size.y) / (double) (size.x);
                    double imageSizeRatio = (double) (image.getHeight()) / (double) (image.getWidth());
                    if (imageSizeRatio > screenSizeRatio) {
                        imageView.setImageBitmap(image);
                        setImageGravity(imageView, Gravity.TOP);
                    } else {
                        if ("center".equals(message.getScrollableImageOptionAlign())) {
                            setImageGravity(imageView, Gravity.CENTER);
                        } else {
                            setImageGravity(imageView, Gravity.TOP);
                        }
                        imageView.setImageBitmap(image);

                        ScrollView layout = dialogView.findViewById(R.id.com_selvedex_inappmessage_fullscreen_scrollable_image_scrollview);
                        layout.setBackgroundColor(Color.parseColor(message.getBgColor()));
                    }
                } else {
                    imageView.setImageBitmap(image);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
            } else {
                imageView.setImageBitmap(image);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }

            // The image becomes clickable only in this loaded branch and only when it has a click
            // action id; trackImageClick is passed as the listener's callback.
            if (message.getImageClickActionId() != null) {
                imageView.setOnClickListener(new ButtonClickListener(message.getCampaignId(),
                        message.getImageClickActionId(), message.getImageClickActionType(), message.getImageClickActionArg(), dialog, () -> trackImageClick(message), imageLoader));
            }
        }
    }

    /**
     * The cast requires the image view's parent to be a FrameLayout; the new gravity takes effect
     * once the params are set back on the view.
     */
    public final void setImageGravity(ImageView v, int gravity) {
        FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) v.getLayoutParams();
        param.gravity = gravity;
        v.setLayoutParams(param);
    }

    /**
     * No duplicate check: a listener added twice receives each event twice.
     */
    public void addObserver(IObserver<EventRecord> listener) {
        observers.add(listener);
    }

    /**
     * index selects the button's text, colors and action from the message; 0 and 1 are the indexes
     * used here. The border stroke is 5 pixels wide, and the click listener gets trackButtonClick
     * for this index as its callback.
     */
    public void setupButton(final InAppDialog dialog, Button messageButton, final DfnInAppMessage message, final int index) {
        //set button property
        messageButton.setText(message.getButtonText(index));
        messageButton.setTextColor(Color.parseColor(message.getButtonTextColor(index)));
        //set button style
        GradientDrawable style = new GradientDrawable();
        style.setShape(GradientDrawable.RECTANGLE);
        style.setStroke(5, Color.parseColor(message.getButtonBoarderColor(index)));
        style.setColor(Color.parseColor(message.getButtonBackgroundColor(index)));
        messageButton.setBackground(style);
        // Handle button click event.
        messageButton.setOnClickListener(new ButtonClickListener(message.getCampaignId(), message.getButtonActionID(index),
                message.getButtonActionType(index), message.getButtonActionArgument(index), dialog, () -> trackButtonClick(message, index), imageLoader));
    }

    /**
     * Shows the dialog and, only if it is showing afterwards, publishes one impression event.
     */
    public final void trackImpression(InAppDialog dialog, DfnInAppMessage message, boolean isPortrait) {
        dialog.show();
        if (!dialog.isShowing())
            return;
        //track impression
        Map<String, Object> action = (Map<String, Object>) TryCall.attempt(() -> getGrowthEventParam(message)).map(JsonParamSupplier.JSON_OBJECT).map(JsonParamConverter.MAP_CONVERTER).orElseGet(JsonParamSupplier.HASH_MAP);
        // The base map comes from the message's growth event parameters through the TryCall chain,
        // or from JsonParamSupplier.HASH_MAP when the chain yields nothing. A campaign id already
        // in those parameters is kept, while event_type is always overwritten.
        if (!action.containsKey("abx:gf:campaign_id"))
            action.put("abx:gf:campaign_id", message.getCampaignId());
        action.put("abx:gf:event_type", "impression");
        // Image fields describe the bitmap for the current orientation and are skipped while it is
        // still loading. image_size is getAllocationByteCount, e.g. 8,294,400 bytes for a
        // 1080x1920 ARGB_8888 bitmap (1080*1920*4).
        if (isPortrait) {
            if (message.getPortraitImage() != null) {
                action.put("abx:gf:image_url", message.getPortraitImageURL());
                action.put("abx:gf:is_image_downloaded", message.getsIsPortraitImageDownloaded());
                action.put("abx:gf:image_size", message.getPortraitImage().getAllocationByteCount());
            }
        } else {
            if (message.getLandScapeImage() != null) {
                action.put("abx:gf:image_url", message.getLandscapeImageURL());
                action.put("abx:gf:is_image_downloaded", message.getsIsLandscapeImageDownloaded());
                action.put("abx:gf:image_size", message.getLandScapeImage().getAllocationByteCount());
            }
        }

        // The EventRecord carries 0L for both numeric arguments; parseValueWithDataType with
        // FixType.PREFIX converts the map before it is published.
        publish(new EventRecord("abx", "in_app_message_action",
                CommonUtils.parseValueWithDataType(action, CommonUtils.FixType.PREFIX), 0L, 0L));
    }

    /**
     * Publishes a click event for the image's action id. Then, for the four action types that
     * close the dialog, it cancels and clears timer so no queued load keeps polling.
     */
    private void trackImageClick(DfnInAppMessage message) {
        // Reads the growth parameters through fetchGrowthEventParam and
        // JsonParamSupplier.JSON_PARAM, a different first step from trackImpression's JSON_OBJECT.
        Map<String, Object> paramMap = (Map<String, Object>) TryCall.attempt(() -> fetchGrowthEventParam(message)).map(JsonParamSupplier.JSON_PARAM).map(JsonParamConverter.MAP_CONVERTER).orElseGet(JsonParamSupplier.HASH_MAP);
        if (!paramMap.containsKey("abx:gf:campaign_id"))
            paramMap.put("abx:gf:campaign_id", message.getCampaignId());
        paramMap.put("abx:gf:action_id", message.getImageClickActionId());
        paramMap.put("abx:gf:event_type", "click");
        publish(new EventRecord("abx", "in_app_message_action",
                CommonUtils.parseValueWithDataType(paramMap, CommonUtils.FixType.PREFIX), 0L, 0L));
        if ("close".equals(message.getImageClickActionType()) || "weblink_and_close".equals(message.getImageClickActionType())
                || "deeplink_and_close".equals(message.getImageClickActionType())
                || "dont_show_me_today_and_close".equals(message.getImageClickActionType())) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
    }

    /**
     * Runs synchronously on the caller's thread, in list order; a listener that throws stops
     * delivery to the ones after it.
     */
    public void publish(EventRecord event) {
        for (IObserver<EventRecord> listener : observers) {
            listener.update(event);
        }
    }

    /**
     * Both listener paths end in dismiss, so a back press and a programmatic dismiss reset state
     * the same way.
     */
    public void onCancel(IObserver<InAppDialog> observer, DialogInterface dialogInterface) {
        dismiss(observer);
    }

    public void onDismiss(IObserver<InAppDialog> observer, DialogInterface dialogInterface) {
        dismiss(observer);
    }

    /**
     * cancel() also triggers the cancel and dismiss listeners, so dismiss runs again from them
     * after this direct call.
     */
    public void onCloseClicked(InAppDialog dialog, IObserver<InAppDialog> observer, View v) {
        if (dialog != null)
            dialog.cancel();
        dismiss(observer);
    }

    /**
     * Resets the shared shown flag so the next showDialog is not blocked, stops any image polling,
     * and tells observer the dialog is gone by passing null.
     */
    public final void dismiss(IObserver<InAppDialog> observer) {
        ConfigState.Holder.INSTANCE.inAppMessageShown.getAndSet(false);
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (observer != null)
            observer.update(null);
    }

    /**
     * Works the same as trackImageClick, but uses the action id and type of the button at index.
     */
    public void trackButtonClick(DfnInAppMessage message, int index) {
        // Unlike the other two trackers, the parameters go through readGrowthEventParam and
        // JsonParamConverter.JSON_CONVERTER_ALT before the map conversion.
        Map<String, Object> paramMap = (Map<String, Object>) TryCall.attempt(() -> readGrowthEventParam(message)).map(JsonParamConverter.JSON_CONVERTER_ALT).map(JsonParamConverter.MAP_CONVERTER).orElseGet(JsonParamSupplier.HASH_MAP);
        if (!paramMap.containsKey("abx:gf:campaign_id"))
            paramMap.put("abx:gf:campaign_id", message.getCampaignId());
        paramMap.put("abx:gf:event_type", "click");
        paramMap.put("abx:gf:action_id", message.getButtonActionID(index));
        publish(new EventRecord("abx", "in_app_message_action",
                CommonUtils.parseValueWithDataType(paramMap, CommonUtils.FixType.PREFIX), 0L, 0L));
        // The same four closing action types as in trackImageClick stop polling, checked against
        // the clicked button's index.
        if ("close".equals(message.getButtonActionType(index)) || "weblink_and_close".equals(message.getButtonActionType(index))
                || "deeplink_and_close".equals(message.getButtonActionType(index))
                || "dont_show_me_today_and_close".equals(message.getButtonActionType(index))) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
    }

    /**
     * getGrowthEventParam, readGrowthEventParam and fetchGrowthEventParam each return the
     * message's growthEventParam field; impression, button-click and image-click tracking each use
     * a different one.
     */
    public static DfnGrowthEventParam getGrowthEventParam(DfnInAppMessage message) {
        return message.growthEventParam;
    }

    public static DfnGrowthEventParam readGrowthEventParam(DfnInAppMessage message) {
        return message.growthEventParam;
    }

    public static DfnGrowthEventParam fetchGrowthEventParam(DfnInAppMessage message) {
        return message.growthEventParam;
    }
}
