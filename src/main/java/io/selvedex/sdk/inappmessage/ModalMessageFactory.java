/*
 * Builds and shows a full-screen modal in-app message on the UI thread. The message's layout
 * string picks one of three inflated layouts (image and text, image only, text only), which are
 * then filled with text, a bitmap, zero to two buttons and a close button, all colored from the
 * message's color strings. The modal is sized from the screen in the current orientation. Once the
 * dialog is showing, an impression event record goes to every registered observer, and later
 * button or image clicks send click records the same way. The imageLoadTimer field is shared
 * state: setupImage starts it when the bitmap is still missing, and finishInAppMessage, the setup
 * failure path and close-type clicks cancel it and clear it to null.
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
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.selvedex.sdk.R;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.config.ConfigState;
import io.selvedex.sdk.configuration.AbxController;
import io.selvedex.sdk.connection.TryCall;
import io.selvedex.sdk.domain.model.DfnGrowthEventParam;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.event.EventRecord;
import io.selvedex.sdk.utils.CommonUtils;

import app.dispatch.ClickListener;
import app.dispatch.ButtonClickTracker;
import app.dispatch.JsonParamConverter;
import app.dispatch.JsonParamSupplier;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ModalMessageFactory implements MessageViewFactory {

    /**
     * Handed to every ButtonClickListener this factory creates, for both buttons and the image.
     */
    public InAppMessageDao imageRepository;

    /**
     * Keys of the event parameter map. The campaign id is added only when the growth parameters
     * lack it, while event type and action id always overwrite.
     */
    private static final String GF_CAMPAIGN_ID = "abx:gf:campaign_id";
    private static final String GF_EVENT_TYPE = "abx:gf:event_type";
    private static final String GF_ACTION_ID = "abx:gf:action_id";
    private static final String GF_IMG_URL = "abx:gf:image_url";
    private static final String GF_IMG_DOWNLOAD = "abx:gf:is_image_downloaded";
    private static final String GF_IMG_SIZE = "abx:gf:image_size";

    /**
     * Values compared against getLayout(). Any other value, including null, aborts showing before
     * anything is displayed.
     */
    private static final String IMAGE_AND_TEXT_LAYOUT = "image_and_text";
    private static final String IMAGE_LAYOUT = "image";
    private static final String TEXT_LAYOUT = "text";
    /**
     * Shared event name for impression and click records, each sent with the "abx" category.
     */
    private static final String EVENT_NAME = "in_app_message_action";
    private static final String IMPRESSION_EVENT_TYPE = "impression";
    private static final String CLICK_EVENT_TYPE = "click";


    /**
     * Receives every event record in insertion order. Duplicates are kept, so an observer added
     * twice gets each record twice.
     */
    public List<IObserver<EventRecord>> observers = new ArrayList<>();
    /**
     * At most one reference is held. It is reset to null after each cancel, so later null checks
     * skip cancelling again.
     */
    public CountDownTimer imageLoadTimer;


    /**
     * Registers the AbxController holder instance as the first observer, so it receives every
     * event record this factory sends.
     */
    public ModalMessageFactory(InAppMessageDao inAppMessageDao) {
        addObserver(AbxController.Holder.INSTANCE);
        imageRepository = inAppMessageDao;
    }

    // growth event parameter suppliers used when building event parameters
    public static DfnGrowthEventParam readGrowthEventParam(DfnInAppMessage inAppMessage) {
        // Used by trackImpression, whose chain converts the result through JSON_OBJECT and
        // MAP_CONVERTER and falls back to JsonParamSupplier.HASH_MAP.
        return inAppMessage.growthEventParam;
    }

    /**
     * Used by trackButtonClick, whose chain converts through JSON_PARAM instead of JSON_OBJECT
     * before MAP_CONVERTER.
     */
    public static DfnGrowthEventParam fetchGrowthEventParam(DfnInAppMessage inAppMessage) {
        return inAppMessage.growthEventParam;
    }

    /**
     * Used by trackImageClick, whose chain converts through JsonParamConverter.JSON_CONVERTER
     * before MAP_CONVERTER.
     */
    public static DfnGrowthEventParam loadGrowthEventParam(DfnInAppMessage inAppMessage) {
        return inAppMessage.growthEventParam;
    }

    /**
     * Static bridge to the private dismissAndFinish for code holding a factory reference. The view
     * argument is passed through, but dismissAndFinish does not read it.
     */
    public static void runDismissAndFinish(ModalMessageFactory factory, InAppDialog dialog, IObserver onDismissListener, View view) {
        factory.dismissAndFinish(dialog, onDismissListener, view);
    }

    /**
     * Called from the image click callback that setupImage builds, to reach the private
     * trackImageClick.
     */
    public static void runTrackImageClick(ModalMessageFactory factory, DfnInAppMessage model) {
        factory.trackImageClick(model);
    }

    /**
     * Called from the runnable posted by show, so the private showInAppMessage runs on the UI
     * thread.
     */
    public static void runShowInAppMessage(ModalMessageFactory factory, Activity activity, IObserver onDismissListener, DfnInAppMessage inAppMessage) {
        factory.showInAppMessage(activity, onDismissListener, inAppMessage);
    }

    /**
     * Static bridge to the private trackButtonClick.
     */
    public static void runTrackButtonClick(ModalMessageFactory factory, DfnInAppMessage model, int buttonIndex) {
        factory.trackButtonClick(model, buttonIndex);
    }

    /**
     * Inflating views and showing a dialog must happen on the UI thread. runOnUiThread runs the
     * work at once when the caller is already on it, and posts it otherwise.
     */
    @Override
    public void show(Activity activity, DfnInAppMessage inAppMessage, IObserver<InAppDialog> onDismissListener) {
        activity.runOnUiThread(() -> runShowInAppMessage(this, activity, onDismissListener, inAppMessage));
    }


    /**
     * Builds the dialog step by step: guard flag, dialog, layout and content, buttons, close
     * button, sizing, then show and impression, and finally handing the dialog to the listener.
     * Any exception is logged and swallowed.
     */
    private void showInAppMessage(final Activity activity, final IObserver<InAppDialog> onDismissListener, final DfnInAppMessage inAppMessage) {
        // only one InAppMessage is shown at a time
        if (ConfigState.Holder.INSTANCE.inAppMessageShown.get()) {
            // The flag lives in the ConfigState singleton and is reset to false by
            // finishInAppMessage.
            AbxLog.d("InAppMessage already shown", true);
            return;
        }

        try {
            // Full-screen translucent theme, so the container's overlay color, set below, is what
            // covers the activity.
            final InAppDialog dialog = new InAppDialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            // Touches outside the modal do not close it. A back press cancels it, and buttons or
            // the close button dismiss it.
            dialog.setCanceledOnTouchOutside(false);
            // Both cancel and dismiss lead to finishInAppMessage. It only clears state and
            // null-checks the timer, so reaching it more than once resets the same state again.
            dialog.setOnCancelListener(dialogface -> onDialogCancelled(onDismissListener, dialogface));
            dialog.setOnDismissListener(dialogface -> onDialogDismissed(onDismissListener, dialogface));
            final View modalLayout;
            // Any orientation other than portrait, including undefined, takes the landscape bitmap
            // and the landscape sizing branch.
            final boolean shouldPortrait = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

            if (IMAGE_AND_TEXT_LAYOUT.equals(inAppMessage.getLayout())) {
                modalLayout = activity.getLayoutInflater().inflate(R.layout.layout_modal_message_image_and_text, null);
                setupImage(modalLayout, shouldPortrait, inAppMessage, dialog, activity);
                setTextContent(modalLayout, inAppMessage);
            } else if (IMAGE_LAYOUT.equals(inAppMessage.getLayout())) {
                modalLayout = activity.getLayoutInflater().inflate(R.layout.layout_modal_message_image, null);
                setupImage(modalLayout, shouldPortrait, inAppMessage, dialog, activity);
            } else if (TEXT_LAYOUT.equals(inAppMessage.getLayout())) {
                modalLayout = activity.getLayoutInflater().inflate(R.layout.layout_modal_message_text, null);
                setTextContent(modalLayout, inAppMessage);
            } else {
                // Returning here skips setContentView and show, so no dialog appears and no
                // impression is sent.
                AbxLog.d("createInAppMessage: unknown modal layout type", true);
                return;
            }

            dialog.setContentView(modalLayout);

            RelativeLayout modalParent = modalLayout.findViewById(R.id.com_selvedex_inappmessage_modal_container);
            // Color.parseColor throws IllegalArgumentException on a malformed color string. That
            // exception lands in the catch below before the dialog is shown, as do the other parse
            // calls made during setup.
            modalParent.setBackgroundColor(Color.parseColor(inAppMessage.getOverlayColor()));

            // A count of 1 uses the single layout with button index 0, and 2 uses the dual layout
            // with indices 0 and 1. A count of 0 hides both layouts, and any other count hides
            // both and logs an error.
            switch (inAppMessage.getNumberOfButtons()) {
                case 0:
                    hideButtonLayouts(modalLayout);
                    break;
                case 1:
                    LinearLayout singleButtonLayout = modalLayout.findViewById(R.id.com_selvedex_inappmessage_modal_button_layout_single);
                    LinearLayout dualButtonLayout = modalLayout.findViewById(R.id.com_selvedex_inappmessage_modal_button_layout_dual);
                    // display single button layout
                    singleButtonLayout.setVisibility(View.VISIBLE);
                    dualButtonLayout.setVisibility(View.GONE);

                    Button singleButton = modalLayout.findViewById(R.id.com_selvedex_inappmessage_modal_button_single);
                    setupButton(dialog, singleButton, inAppMessage, 0);

                    break;
                case 2:
                    setupDualButtons(modalLayout, dialog, inAppMessage, activity);
                    break;
                default:
                    hideButtonLayouts(modalLayout);
                    AbxLog.e("CreateInAppMessage : Invalid button number!", true);
                    break;
            }

            // Wired for every layout and button count, so the close button is always available.
            setupCloseButton(modalLayout, dialog, inAppMessage, onDismissListener);

            // Runs after the text is set, so measuring in resizeModal sees the final header and
            // body text.
            resizeModal(modalLayout, shouldPortrait, activity, inAppMessage);

            // show the dialog and track its impression
            trackImpression(dialog, inAppMessage, shouldPortrait);
            // The listener receives the open dialog here and null from finishInAppMessage later.
            // It runs even when trackImpression found the dialog not showing.
            onDismissListener.update(dialog);


        } catch (Exception e) {
            // Since show happens inside trackImpression near the end, a failure in any earlier
            // step leaves nothing on screen.
            AbxLog.e("CreateInAppMessage : exception\n " + e, true);
            // The image poll that setupImage may have started stops with the failed setup.
            if (imageLoadTimer != null) {
                imageLoadTimer.cancel();
                imageLoadTimer = null;
            }
        }
    }

    /**
     * Back press path: cancelling ends the message the same way dismissal does.
     */
    private void onDialogCancelled(IObserver<InAppDialog> onDismissListener, DialogInterface dialogface) {
        finishInAppMessage(onDismissListener);
    }

    private void onDialogDismissed(IObserver<InAppDialog> onDismissListener, DialogInterface dialog) {
        finishInAppMessage(onDismissListener);
    }

    /**
     * Used for zero buttons and for an out-of-range count, so neither button row takes space.
     */
    public final void hideButtonLayouts(View modalLayout) {
        LinearLayout singleButtonLayout = modalLayout.findViewById(R.id.com_selvedex_inappmessage_modal_button_layout_single);
        LinearLayout dualButtonLayout = modalLayout.findViewById(R.id.com_selvedex_inappmessage_modal_button_layout_dual);
        singleButtonLayout.setVisibility(View.GONE);
        dualButtonLayout.setVisibility(View.GONE);
    }

    /**
     * Both text views are forced visible. The header and body colors, and the background of the
     * text-and-button area, come from the message's color strings.
     */
    public void setTextContent(final View contentLayout, final DfnInAppMessage inAppMessage) {
        final RelativeLayout textAndButtonLayout = contentLayout.findViewById(R.id.com_adbirx_inappmessage_modal_text_and_button_layout);
        final TextView headerText = contentLayout.findViewById(R.id.com_selvedex_inappmessage_modal_header_text);
        final TextView messageText = contentLayout.findViewById(R.id.com_selvedex_inappmessage_modal_message_text);

        // setText
        headerText.setText(inAppMessage.getTitleText());
        headerText.setVisibility(View.VISIBLE);
        headerText.setTextColor(Color.parseColor(inAppMessage.getTitleTextColor()));

        messageText.setText(inAppMessage.getBodyText());
        messageText.setVisibility(View.VISIBLE);
        messageText.setTextColor(Color.parseColor(inAppMessage.getBodyTextColor()));

        // An alignment other than "center", "right" or "left", including null, keeps the gravity
        // defined in the layout XML.
        if ("center".equals(inAppMessage.getTextAlign())) {
            headerText.setGravity(Gravity.CENTER);
            messageText.setGravity(Gravity.CENTER);
        } else if ("right".equals(inAppMessage.getTextAlign())) {
            headerText.setGravity(Gravity.RIGHT);
            messageText.setGravity(Gravity.RIGHT);
        } else if ("left".equals(inAppMessage.getTextAlign())) {
            headerText.setGravity(Gravity.LEFT);
            messageText.setGravity(Gravity.LEFT);
        }

        // set bg color
        textAndButtonLayout.setBackgroundColor(Color.parseColor(inAppMessage.getBgColor()));
    }

    /**
     * Button indices 0 and 1 select the first and second button's text, colors and action from the
     * message.
     */
    public void setupDualButtons(final View modalLayout, final InAppDialog dialog, final DfnInAppMessage inAppMessage, final Activity activity) {
        LinearLayout singleButtonLayout = modalLayout.findViewById(R.id.com_selvedex_inappmessage_modal_button_layout_single);
        LinearLayout dualButtonLayout = modalLayout.findViewById(R.id.com_selvedex_inappmessage_modal_button_layout_dual);
        // display dual button layout
        singleButtonLayout.setVisibility(View.GONE);
        dualButtonLayout.setVisibility(View.VISIBLE);

        Button first = modalLayout.findViewById(R.id.com_selvedex_inappmessage_modal_button_dual_first);
        Button second = modalLayout.findViewById(R.id.com_selvedex_inappmessage_modal_button_dual_second);

        setupButton(dialog, first, inAppMessage, 0);
        setupButton(dialog, second, inAppMessage, 1);
    }

    public void setupCloseButton(final View modalLayout, final InAppDialog dialog, final DfnInAppMessage inAppMessage, final IObserver<InAppDialog> onDismiss) {
        final ImageButton closeButton = modalLayout.findViewById(R.id.com_selvedex_inappmessage_modal_close_button);
        // ClickListener receives this factory, the dialog and the dismiss listener, so it can end
        // the message through the static bridges.
        closeButton.setOnClickListener(new ClickListener(this, dialog, onDismiss));
        int closeButtonColor = Color.parseColor(inAppMessage.getDefaultCloseButtonColor());
        int buildVersion = Build.VERSION.SDK_INT;
        // BlendModeColorFilter exists only from API 29 (Q), so older devices use the PorterDuff
        // mode overload. SRC_IN tints every opaque pixel with the given color.
        if (buildVersion < Build.VERSION_CODES.Q)
            closeButton.setColorFilter(closeButtonColor, PorterDuff.Mode.SRC_IN);
        else
            closeButton.setColorFilter(new BlendModeColorFilter(closeButtonColor, BlendMode.SRC_IN));

        int closeButtonBgColor = Color.parseColor(inAppMessage.getDefaultCloseButtonBgColor());
        // The border drawable is tinted with the background color using the same API split, then
        // set as the close button's background.
        final Drawable drawable = modalLayout.getResources().getDrawable(R.drawable.ic_com_selvedex_inappmessage_cancel_button_border);

        if (buildVersion < Build.VERSION_CODES.Q)
            drawable.setColorFilter(closeButtonBgColor, PorterDuff.Mode.SRC_IN);
        else
            drawable.setColorFilter(new BlendModeColorFilter(closeButtonBgColor, BlendMode.SRC_IN));

        closeButton.setBackgroundDrawable(drawable);
    }

    /**
     * In portrait, a 1080-pixel-wide screen gives a width of 918, and text layouts start as a 918
     * square. The square grows to 1377 high when the measured text exceeds 642.6 (text) or 550.8
     * (image and text). Image-only portrait keeps the layout's own height. In landscape, a
     * 1080-pixel-high screen gives a height of 918.
     */
    public void resizeModal(final View modalLayout, final boolean shouldPortrait, final Activity activity, final DfnInAppMessage inAppMessage) {
        final RelativeLayout modal = modalLayout.findViewById(R.id.com_selvedex_inappmessage_modal);
        if (shouldPortrait) {
            int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
            int modalWidth = (int) (screenWidth * 0.85);
            modal.getLayoutParams().width = modalWidth;
            if (IMAGE_AND_TEXT_LAYOUT.equals(inAppMessage.getLayout()) || TEXT_LAYOUT.equals(inAppMessage.getLayout())) {
                modal.getLayoutParams().height = modalWidth;
                // 텍스트 높이가 모달 넓이의 일정 비율을 넘으면 높이를 1.5배로 늘려준다
                TextView headerTextView = modalLayout.findViewById(R.id.com_selvedex_inappmessage_modal_header_text);
                TextView messageTextView = modalLayout.findViewById(R.id.com_selvedex_inappmessage_modal_message_text);

                // If measuring throws NullPointerException, the heights measured so far are kept
                // and the rest stay 0, so only that partial sum is compared with the threshold.
                int headerHeight = 0;
                int messageHeight = 0;
                try {
                    headerHeight = measureTextHeight(headerTextView);
                    messageHeight = measureTextHeight(messageTextView);
                } catch (NullPointerException e) {
                    AbxLog.d("InAppMessage setText : " + e, true);
                }

                if (((headerHeight + messageHeight) > (modalWidth * 0.7) && TEXT_LAYOUT.equals(inAppMessage.getLayout())) ||
                        ((headerHeight + messageHeight) > (modalWidth * 0.6) && IMAGE_AND_TEXT_LAYOUT.equals(inAppMessage.getLayout()))) {
                    modal.getLayoutParams().height = (int) (modalWidth * 1.5);
                }

            }

        } else {
            int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
            int modalHeight = (int) (screenHeight * 0.85);
            modal.getLayoutParams().height = modalHeight;
            // Text layouts become square in landscape, 918 by 918 in the example above.
            if (IMAGE_AND_TEXT_LAYOUT.equals(inAppMessage.getLayout()) || TEXT_LAYOUT.equals(inAppMessage.getLayout())) {
                modal.getLayoutParams().width = modalHeight;
            } else {
                // Without a landscape bitmap the image modal falls back to a square.
                if (inAppMessage.getLandScapeImage() == null) {
                    modal.getLayoutParams().width = modalHeight;
                } else {
                    // Float casts avoid integer division of width by height. A 1600x900 bitmap
                    // with a height of 918 gives a width of 1.7778 × 918 = 1632.
                    modal.getLayoutParams().width = (int) (((float) (inAppMessage.getLandScapeImage().getWidth()) / (float) (inAppMessage.getLandScapeImage().getHeight())) * (float) modalHeight);
                }
            }
        }
    }

    public void setupImage(final View modalLayout, final boolean shouldPortrait, final DfnInAppMessage inAppMessage, final InAppDialog dialog, final Activity activity) {
        final ImageView imageView;
        final ProgressBar progressBar;
        final ImageView defaultImageView;

        final LinearLayout defaultImageLayout;
        final FrameLayout progressLayout;
        // The bitmap must match the orientation. A portrait bitmap alone does not fill a landscape
        // modal.
        Bitmap image = shouldPortrait ? inAppMessage.getPortraitImage() : inAppMessage.getLandScapeImage();

        imageView = modalLayout.findViewById(R.id.com_selvedex_inappmessage_modal_imageview);
        progressBar = modalLayout.findViewById(R.id.com_adbirx_inappmessage_modal_progressbar);
        defaultImageView = modalLayout.findViewById(R.id.com_selvedex_inappmessage_modal_default_imageview);
        defaultImageLayout = modalLayout.findViewById(R.id.com_selvedex_inappmessage_modal_default_imageview_layout);
        progressLayout = modalLayout.findViewById(R.id.com_adbirx_inappmessage_modal_progressbar_layout);

        // While the bitmap is missing, only the progress area shows, and the image and default
        // image views are hidden.
        if (image == null) {
            // timer for image_url change to bitmap
            progressLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.GONE);
            defaultImageLayout.setVisibility(View.GONE);

            // The ModalTimer gets 9000 and 3000 ms plus every view it may need to switch.
            // CountDownTimer.start() returns the timer itself, which is kept so it can be
            // cancelled later.
            imageLoadTimer = new ImageLoadTimer.ModalTimer(this, 9000L, 3000L, dialog, inAppMessage, shouldPortrait, modalLayout, activity,
                    defaultImageLayout, progressLayout, progressBar, imageView, defaultImageView).start();
        } else {

            // With the bitmap already present, a timer left from an earlier call is cancelled and
            // cleared.
            if (imageLoadTimer != null) {
                imageLoadTimer.cancel();
                imageLoadTimer = null;
            }
            imageView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            progressLayout.setVisibility(View.GONE);
            defaultImageLayout.setVisibility(View.GONE);


            // CENTER_CROP fills the view and crops whatever overflows the aspect ratio.
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setImageBitmap(image);
            // The image is clickable only when the message carries an image action id. Its
            // callback records the click through runTrackImageClick.
            if (inAppMessage.getImageClickActionId() != null) {
                imageView.setOnClickListener(new ButtonClickListener(
                        inAppMessage.getCampaignId(),
                        inAppMessage.getImageClickActionId(),
                        inAppMessage.getImageClickActionType(),
                        inAppMessage.getImageClickActionArg(),
                        dialog,
                        () -> runTrackImageClick(this, inAppMessage),
                        imageRepository));
            }

        }
    }

    /**
     * The width is bounded to at most 85% of the display width (918 on a 1080-pixel display),
     * matching the portrait modal width. The unspecified height lets the text report its full
     * wrapped height.
     */
    public static int measureTextHeight(final TextView textView) {
        // Display.getSize gives the current display size, so the bound follows the present
        // orientation.
        final Display d = ((WindowManager) textView.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        d.getSize(size);
        int textWidth = (int) (size.x * 0.85);

        textView.measure(View.MeasureSpec.makeMeasureSpec(textWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        return textView.getMeasuredHeight();
    }


    /**
     * dismiss also fires onDialogDismissed, so finishInAppMessage runs twice here. The second run
     * resets the same state again and passes null to the listener once more.
     */
    private void dismissAndFinish(InAppDialog dialog, final IObserver<InAppDialog> onDismissListener, View view) {
        if (dialog != null)
            dialog.dismiss();
        finishInAppMessage(onDismissListener);

    }

    public final void finishInAppMessage(final IObserver<InAppDialog> onDismissListener) {
        // Reopens the guard in showInAppMessage so the next message can be shown. The previous
        // value is discarded.
        ConfigState.Holder.INSTANCE.inAppMessageShown.getAndSet(false);

        // stop the image load timer
        if (imageLoadTimer != null) {
            imageLoadTimer.cancel();
            imageLoadTimer = null;
        }

        // Passing null tells the listener that no dialog is current any more.
        if (onDismissListener != null)
            onDismissListener.update(null);

    }

    /**
     * Index 0 or 1 selects the button's text, colors, action and tracker from the message.
     */
    public void setupButton(final InAppDialog dialog, final Button button, final DfnInAppMessage inAppMessage, final int index) {
        button.setText(inAppMessage.getButtonText(index));
        button.setTextColor(Color.parseColor(inAppMessage.getButtonTextColor(index)));

        final GradientDrawable buttonBackground = new GradientDrawable();
        buttonBackground.setShape(GradientDrawable.RECTANGLE);
        // GradientDrawable stroke width is in pixels. The stroke uses the border color, and the
        // fill uses the background color.
        buttonBackground.setStroke(5, Color.parseColor(inAppMessage.getButtonBoarderColor(index)));
        buttonBackground.setColor(Color.parseColor(inAppMessage.getButtonBackgroundColor(index)));
        button.setBackground(buttonBackground);


        // ButtonClickTracker receives this factory, the message and the index, so a click can be
        // recorded for that specific button.
        button.setOnClickListener(new ButtonClickListener(
                inAppMessage.getCampaignId(),
                inAppMessage.getButtonActionID(index),
                inAppMessage.getButtonActionType(index),
                inAppMessage.getButtonActionArgument(index),
                dialog,
                new ButtonClickTracker(this, inAppMessage, index), imageRepository));

    }

    /**
     * Shows the dialog first and sends the impression only when isShowing confirms it is on
     * screen. The event map is the converted growth parameters plus the campaign id when missing,
     * with event type forced to "impression".
     */
    public void trackImpression(final InAppDialog dialog, final DfnInAppMessage model, final boolean shouldPortrait) {
        dialog.show();

        if (!dialog.isShowing()) {
            return;
        }

        final Map<String, Object> eventParam = (Map<String, Object>) TryCall.attempt(() -> readGrowthEventParam(model))
                .map(JsonParamSupplier.JSON_OBJECT)
                .map(JsonParamConverter.MAP_CONVERTER)
                .orElseGet(JsonParamSupplier.HASH_MAP);


        if (!eventParam.containsKey(GF_CAMPAIGN_ID))
            eventParam.put(GF_CAMPAIGN_ID, model.getCampaignId());
        eventParam.put(GF_EVENT_TYPE, IMPRESSION_EVENT_TYPE);

        // getLayout() cannot be null here, because unknown layouts returned before show.
        if (!model.getLayout().equals(TEXT_LAYOUT)) {

            // Image fields are added only when the bitmap for the current orientation exists. In
            // landscape with only a portrait bitmap loaded, no image fields are recorded.
            if (shouldPortrait && model.getPortraitImage() != null) {
                eventParam.put(GF_IMG_URL, model.getPortraitImageURL());
                eventParam.put(GF_IMG_DOWNLOAD, model.getsIsPortraitImageDownloaded());
                // getAllocationByteCount reports the bytes allocated for the bitmap's pixel data.
                eventParam.put(GF_IMG_SIZE, model.getPortraitImage().getAllocationByteCount());
            } else if (!shouldPortrait && model.getLandScapeImage() != null) {
                eventParam.put(GF_IMG_URL, model.getLandscapeImageURL());
                eventParam.put(GF_IMG_DOWNLOAD, model.getsIsLandscapeImageDownloaded());
                eventParam.put(GF_IMG_SIZE, model.getLandScapeImage().getAllocationByteCount());
            }
        }

        // The two trailing 0L values are passed unchanged in every record this factory sends.
        notifyObservers(new EventRecord(
                "abx",
                EVENT_NAME,
                CommonUtils.parseValueWithDataType(eventParam, CommonUtils.FixType.PREFIX),
                0L,
                0L));

    }

    /**
     * Records a click on button buttonIndex, using that button's action id. For close-type actions
     * it also stops any pending image poll, since the message is ending.
     */
    private void trackButtonClick(final DfnInAppMessage model, final int buttonIndex) {
        final Map<String, Object> eventParam = (Map<String, Object>) TryCall.attempt(() -> fetchGrowthEventParam(model))
                .map(JsonParamSupplier.JSON_PARAM)
                .map(JsonParamConverter.MAP_CONVERTER)
                .orElseGet(JsonParamSupplier.HASH_MAP);

        if (!eventParam.containsKey(GF_CAMPAIGN_ID))
            eventParam.put(GF_CAMPAIGN_ID, model.getCampaignId());
        eventParam.put(GF_EVENT_TYPE, CLICK_EVENT_TYPE);
        eventParam.put(GF_ACTION_ID, model.getButtonActionID(buttonIndex));

        notifyObservers(new EventRecord(
                "abx",
                EVENT_NAME,
                CommonUtils.parseValueWithDataType(eventParam, CommonUtils.FixType.PREFIX),
                0L,
                0L));

        // Only these four action types cancel the timer. Any other type, such as a plain link,
        // leaves it running.
        if ("close".equals(model.getButtonActionType(buttonIndex)) ||
                "weblink_and_close".equals(model.getButtonActionType(buttonIndex)) ||
                "deeplink_and_close".equals(model.getButtonActionType(buttonIndex)) ||
                "dont_show_me_today_and_close".equals(model.getButtonActionType(buttonIndex))) {

            if (imageLoadTimer != null) {
                imageLoadTimer.cancel();
                imageLoadTimer = null;
            }
        }
    }

    /**
     * Same flow as trackButtonClick, but the action id and action type come from the image click
     * settings.
     */
    private void trackImageClick(final DfnInAppMessage model) {
        final Map<String, Object> eventParam = (Map<String, Object>) TryCall.attempt(() -> loadGrowthEventParam(model))
                .map(JsonParamConverter.JSON_CONVERTER)
                .map(JsonParamConverter.MAP_CONVERTER)
                .orElseGet(JsonParamSupplier.HASH_MAP);
        if (!eventParam.containsKey(GF_CAMPAIGN_ID))
            eventParam.put(GF_CAMPAIGN_ID, model.getCampaignId());
        eventParam.put(GF_ACTION_ID, model.getImageClickActionId());
        eventParam.put(GF_EVENT_TYPE, CLICK_EVENT_TYPE);

        notifyObservers(new EventRecord(
                "abx",
                EVENT_NAME,
                CommonUtils.parseValueWithDataType(eventParam, CommonUtils.FixType.PREFIX),
                0L,
                0L));

        // The same four close-type actions stop the image poll as in trackButtonClick.
        if ("close".equals(model.getImageClickActionType()) ||
                "weblink_and_close".equals(model.getImageClickActionType()) ||
                "deeplink_and_close".equals(model.getImageClickActionType()) ||
                "dont_show_me_today_and_close".equals(model.getImageClickActionType())) {
            if (imageLoadTimer != null) {
                imageLoadTimer.cancel();
                imageLoadTimer = null;
            }
        }
    }

    /**
     * Appends without checking for duplicates. An observer added after an event was sent does not
     * receive that earlier record.
     */
    public void addObserver(final IObserver<EventRecord> observer) {
        observers.add(observer);
    }

    /**
     * Calls each observer synchronously on the caller's thread, in the order they were added.
     */
    public void notifyObservers(EventRecord data) {

        for (IObserver<EventRecord> observer : observers) {
            observer.update(data);
        }

    }


}
