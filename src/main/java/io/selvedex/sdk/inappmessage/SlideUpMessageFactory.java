/*
 * Builds and shows a slide-up banner dialog for an in-app message, and reports its impressions and
 * clicks to the registered observers as in_app_message_action event records. show inflates the
 * layout and hands it to showDialog on the UI thread. showDialog binds image and text, picks the
 * click action and the window edge, attaches a swipe listener, and, once the dialog is visible,
 * records the impression and passes the dialog to the caller's observer. Closing through cancel,
 * dismiss or a swipe listener ends in dismiss, which clears the shown flag, stops the image retry
 * timer and reports null to that observer.
 */
package io.selvedex.sdk.inappmessage;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.selvedex.sdk.R;
import io.selvedex.sdk.config.ConfigState;
import io.selvedex.sdk.configuration.AbxController;
import io.selvedex.sdk.connection.InAppMessageClickObservable;
import io.selvedex.sdk.connection.TryCall;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.domain.model.DfnGrowthEventParam;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.event.EventRecord;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SlideUpMessageFactory implements MessageViewFactory{
    /**
     * Image retry timer started by bindImage when the bitmap is missing; shared state that
     * bindImage, handleImageClick, dismiss and the exception path in showDialog cancel and null
     * out.
     */
    public CountDownTimer countDownTimer;
    public InAppMessageDao dao;
    /**
     * Receivers of the event records; the constructor registers AbxController.Holder.INSTANCE
     * first, and notifyObservers calls them in insertion order on the caller's thread.
     */
    public List<IObserver<EventRecord>> observers = new ArrayList<>();

    /**
     * Image lookups are done using {@link InAppMessageDao}.
     *
     * @param dao DAO for in-app message images.
     */
    public SlideUpMessageFactory(InAppMessageDao dao) {
        addObserver(AbxController.Holder.INSTANCE);
        this.dao = dao;

    }

    /**
     * Add an observer
     * @param ob an observer
     */
    public void addObserver(IObserver<EventRecord> ob) {
        observers.add(ob);
    }

    /**
     * Notify update to all observers
     * @param eventRecord event record to deliver
     */
    public void notifyObservers(EventRecord eventRecord) {
        for (IObserver<EventRecord> ob : observers) {
            ob.update(eventRecord);
        }
    }

    @Override
    public void show(Activity activity, DfnInAppMessage message, IObserver<InAppDialog> observer) {
        // Inflation runs on the calling thread with no parent; only the dialog work is posted to
        // the UI thread.
        View view = activity.getLayoutInflater().inflate(R.layout.layout_slideup_message, null);
        activity.runOnUiThread(() -> showDialog(activity, view, observer, message));
    }


    public void showDialog(Activity activity, View view, IObserver observer, DfnInAppMessage message) {
        // The flag is read here and cleared in dismiss; while it is set, a second message is
        // dropped without touching the observer.
        if (ConfigState.Holder.INSTANCE.inAppMessageShown.get()) {
            AbxLog.d("InAppMessage already shown", true);
            return;
        }

        try {
            InAppDialog dialog = new InAppDialog(activity);

            dialog.setContentView(view);

            dialog.setCanceledOnTouchOutside(false);
            // Both listeners route to dismiss, so closing the dialog by either cancel or dismiss
            // resets the shown flag and notifies the observer with null.
            dialog.setOnCancelListener(dialogInterface -> onCancel(observer, dialogInterface));
            dialog.setOnDismissListener(dialogInterface -> onDismiss(observer, dialogInterface));

            // Orientation is read once and used both to choose the bitmap and to fill the image
            // fields of the impression event.
            boolean isPortrait = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

            bindImage(view, isPortrait, message, dialog, activity);

            // Default for unrecognised action types, which only logs. The chosen runnable is run
            // by the swipe listener's onClick before that listener cancels the dialog.
            Runnable buttonFunction = () -> AbxLog.d("StickyBanner : unknown button action", true);

            if ("close".equals(message.getStickBannerClickActionActionType())) {
                buttonFunction = () -> handleCloseAction(dialog, message);
            } else if ("deeplink_and_close".equals(message.getStickBannerClickActionActionType())
                    || "weblink".equals(message.getStickBannerClickActionActionType())
                    || "weblink_and_close".equals(message.getStickBannerClickActionActionType())) {
                // All three link types share one handler, which opens actionArg with ACTION_VIEW.
                buttonFunction = () -> handleBannerClick(message, view);
            } else {
                AbxLog.d("StickyBannerMessageViewFactory: unknown button action '" + message.getStickBannerClickActionActionType() + "'", true);
            }

            bindText(view, message);

            Window window;
            // Any align value other than "top", including null, gives the bottom variant.
            if ("top".equals(message.getStickyBannerAlign())) {
                window = dialog.getWindow();
                window.getAttributes().windowAnimations = R.style.TopSlideUpAnimation;
                window.getDecorView().setOnTouchListener(new TopSwipeListener(this, dialog, observer, buttonFunction));
                WindowManager.LayoutParams attributes = window.getAttributes();
                attributes.gravity = Gravity.TOP;
                // Dimming is cleared and FLAG_NOT_TOUCH_MODAL is set, so touches outside the
                // banner go to the activity behind it instead of being held by the dialog.
                attributes.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            } else {
                window = dialog.getWindow();
                window.getAttributes().windowAnimations = R.style.BottomSlideUpAnimation;
                window.getDecorView().setOnTouchListener(new BottomSwipeListener(this, dialog, observer, buttonFunction));
                WindowManager.LayoutParams attributes = window.getAttributes();
                attributes.gravity = Gravity.BOTTOM;
                attributes.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            }

            // Full width, with height sized to the content, applied before show.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.show();
            // If the dialog did not appear, no impression is recorded and the observer is not
            // given the dialog.
            if (!dialog.isShowing()) {
                return;
            }

            // A failure reading or converting growth parameters is replaced by an empty map, so the
            // event is still sent.
            Map<String, Object> data = TryCall.attempt(() -> message.growthEventParam)
                    .map(DfnGrowthEventParam::getJson)
                    .map(CommonUtils::getMapFromJSONObject)
                    .orElseGet(HashMap::new);
            // A campaign id already present in the growth parameters is kept, while event_type is
            // always overwritten.
            if (!data.containsKey("abx:gf:campaign_id")) {
                data.put("abx:gf:campaign_id", message.getCampaignId());
            }
            data.put("abx:gf:event_type", "impression");
            if (isPortrait) {
                // Image fields are added only when the bitmap for the current orientation exists;
                // a banner still waiting on the retry timer reports its impression without them.
                if (message.getPortraitImage() != null) {
                    data.put("abx:gf:image_url", message.getPortraitImageURL());
                    data.put("abx:gf:is_image_downloaded", message.getsIsPortraitImageDownloaded());
                    data.put("abx:gf:image_size", message.getPortraitImage().getAllocationByteCount());
                }
            } else {
                if (message.getLandScapeImage() != null) {
                    data.put("abx:gf:image_url", message.getLandscapeImageURL());
                    data.put("abx:gf:is_image_downloaded", message.getsIsLandscapeImageDownloaded());
                    data.put("abx:gf:image_size", message.getLandScapeImage().getAllocationByteCount());
                }
            }
            // The data is passed through parseValueWithDataType with the PREFIX fix type before
            // wrapping, the same record shape every click handler below sends.
            notifyObservers(new EventRecord("abx", "in_app_message_action", CommonUtils.parseValueWithDataType(data, CommonUtils.FixType.PREFIX), 0, 0));

            // The caller's observer receives the shown dialog here, and it receives null from
            // dismiss when the dialog closes.
            observer.update(dialog);
        } catch (NullPointerException | IllegalArgumentException | IndexOutOfBoundsException e) {
            // A missing view or a malformed colour leaves no message shown, and the image retry
            // timer bindImage may have started stops with it.
            AbxLog.d("CreateInAppMessage : exception\n " + e, true);
            if (countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer = null;
            }
        }
    }

    /**
     * dialogInterface is unused, so cancel and dismiss are handled the same way.
     */
    public void onCancel(IObserver observer, DialogInterface dialogInterface) {
        dismiss(observer);
    }

    public void onDismiss(IObserver observer, DialogInterface dialogInterface) {
        dismiss(observer);
    }

    /**
     * Runs for deeplink_and_close, weblink and weblink_and_close. It records the click before
     * trying to open the link, so the event is sent even when no activity can handle the URI. The
     * dialog is not closed here; the swipe listener cancels it after this returns.
     */
    private void handleBannerClick(DfnInAppMessage message, View view) {
        String actionArg = message.getStickBannerClickOptionActionArg();
        Intent buttonAction = new Intent(Intent.ACTION_VIEW, Uri.parse(actionArg));

        Map<String, Object> data = TryCall.attempt(() -> message.growthEventParam)
                .map(DfnGrowthEventParam::getJson)
                .map(CommonUtils::getMapFromJSONObject)
                .orElseGet(HashMap::new);
        if (!data.containsKey("abx:gf:campaign_id")) {
            data.put("abx:gf:campaign_id", message.getCampaignId());
        }
        data.put("abx:gf:event_type", "click");
        data.put("abx:gf:action_id", message.getStickBannerClickActionActionID());
        notifyObservers(new EventRecord("abx", "in_app_message_action", CommonUtils.parseValueWithDataType(data, CommonUtils.FixType.PREFIX), 0, 0));
        try {
            view.getContext().startActivity(buttonAction);
        } catch (ActivityNotFoundException e) {
            AbxLog.d("ModalMessageViewFactory: ActivityNotFoundException, button action url was " + actionArg, true);
        }
        // The action is broadcast after the launch attempt, whether or not an activity was found.
        InAppMessageClickObservable.Holder.instance.sendAction(
                message.getStickBannerClickActionActionID(),
                message.getStickBannerClickActionActionType(),
                message.getStickBannerClickOptionActionArg(),
                true);
    }

    private void handleCloseAction(InAppDialog dialog, DfnInAppMessage message) {
        // Dismissing first triggers the dismiss listener, so the shown flag and the timer are
        // reset before the click event is sent.
        dialog.dismiss();
        Map<String, Object> data = TryCall.attempt(() -> message.growthEventParam)
                .map(DfnGrowthEventParam::getJson)
                .map(CommonUtils::getMapFromJSONObject)
                .orElseGet(HashMap::new);
        if (!data.containsKey("abx:gf:campaign_id")) {
            data.put("abx:gf:campaign_id", message.getCampaignId());
        }
        data.put("abx:gf:event_type", "click");
        data.put("abx:gf:action_id", message.getStickBannerClickActionActionID());
        notifyObservers(new EventRecord("abx", "in_app_message_action", CommonUtils.parseValueWithDataType(data, CommonUtils.FixType.PREFIX), 0, 0));
        InAppMessageClickObservable.Holder.instance.sendAction(
                message.getStickBannerClickActionActionID(),
                message.getStickBannerClickActionActionType(),
                message.getStickBannerClickOptionActionArg(),
                true);
    }

    /**
     * Click handler for the image, passed to ButtonClickListener by bindImage; it is reached only
     * when the image has an action id.
     */
    private void handleImageClick(DfnInAppMessage message) {

        Map<String, Object> data = TryCall.attempt(() -> message.growthEventParam)
                .map(DfnGrowthEventParam::getJson)
                .map(CommonUtils::getMapFromJSONObject)
                .orElseGet(HashMap::new);
        if (!data.containsKey("abx:gf:campaign_id")) {
            data.put("abx:gf:campaign_id", message.getCampaignId());
        }
        data.put("abx:gf:action_id", message.getImageClickActionId());
        data.put("abx:gf:event_type", "click");
        notifyObservers(new EventRecord("abx", "in_app_message_action", CommonUtils.parseValueWithDataType(data, CommonUtils.FixType.PREFIX), 0, 0));
        // Only action types that end in closing stop the retry timer; other types leave it
        // running.
        if ("close".equals(message.getImageClickActionType())
                || "weblink_and_close".equals(message.getImageClickActionType())
                || "deeplink_and_close".equals(message.getImageClickActionType())
                || "dont_show_me_today_and_close".equals(message.getImageClickActionType())) {
            if (countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer = null;
            }
        }

    }

    /**
     * Binds the body text, text colour, alignment and background colour. A missing view id leaves
     * a null view, and the NullPointerException that follows is caught in showDialog.
     */
    public final void bindText(View view, DfnInAppMessage message) {
        TextView textView = view.findViewById(R.id.com_selvedex_inappmessage_slideup_textview);
        textView.setText(message.getBodyText());
        // Color.parseColor throws IllegalArgumentException on a malformed string (an empty one
        // throws StringIndexOutOfBoundsException), which showDialog catches.
        textView.setTextColor(Color.parseColor(message.getBodyTextColor()));
        // "right" and "left" map to end and start, so the sides follow the layout direction; any
        // other value keeps the layout's own alignment.
        if ("center".equals(message.getTextAlign())) {
            textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        } else if ("right".equals(message.getTextAlign())) {
            textView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
        } else if ("left".equals(message.getTextAlign())) {
            textView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        }
        LinearLayout linearLayout = view.findViewById(R.id.com_selvedex_inappmessage_slideup_frame);
        // The background colour is parsed the same way, so a malformed value aborts showDialog
        // through the same catch.
        linearLayout.setBackgroundColor(Color.parseColor(message.getBgColor()));
    }

    /**
     * Chooses the bitmap for the orientation and either shows it or, when it is absent, shows the
     * progress layout and starts the retry timer. The default image layout is hidden in both
     * cases.
     */
    public final void bindImage(View view, boolean isPortrait, DfnInAppMessage message, InAppDialog dialog, Activity activity) {
        Bitmap image;
        if (isPortrait) {
            image = message.getPortraitImage();
        } else {
            image = message.getLandScapeImage();
        }
        ImageView imageView = view.findViewById(R.id.com_selvedex_inappmessage_slideup_imageview);
        FrameLayout progressbar = view.findViewById(R.id.com_adbirx_inappmessage_slideup_progressbar_layout);
        FrameLayout frameLayout = view.findViewById(R.id.com_selvedex_inappmessage_slideup_default_imageview_layout);
        if (image == null) {
            progressbar.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.GONE);
            frameLayout.setVisibility(View.GONE);
            // The timer gets this factory, the dialog and the three layouts, and is stored in
            // countDownTimer so that dismiss or a failure can stop it.
            countDownTimer = new ImageLoadTimer.SlideUpTimer(this, 9 * 1000, 3000, dialog, message, isPortrait, activity, view, frameLayout, progressbar, imageView).start();
            return;
        }

        // Once a bitmap is present, any timer left from an earlier call is stopped.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }

        progressbar.setVisibility(View.GONE);
        imageView.setVisibility(View.VISIBLE);
        frameLayout.setVisibility(View.GONE);
        imageView.setImageBitmap(image);
        // Without an image action id, the image gets no click listener.
        if (message.getImageClickActionId() != null) {
            imageView.setOnClickListener(new MessageViewFactory.ButtonClickListener(
                    message.getCampaignId(),
                    message.getImageClickActionId(),
                    message.getImageClickActionType(),
                    message.getImageClickActionArg(),
                    dialog,
                    () -> handleImageClick(message),
                    dao));
        }
    }

    /**
     * Can run several times for one close, through the cancel and dismiss listeners and through
     * the swipe listeners; each run repeats the same reset and null update.
     */
    public final void dismiss(IObserver<InAppDialog> observer) {
        // Clearing the flag lets the next showDialog call go ahead.
        ConfigState.Holder.INSTANCE.inAppMessageShown.getAndSet(false);
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }

        if (observer != null) {
            observer.update(null);
        }
    }

}
