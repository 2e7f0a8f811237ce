/*
 * Shows a campaign message inside an activity and passes the resulting InAppDialog to an observer.
 * It also holds the click listener shared by message buttons. The listener picks its behaviour
 * from the action type string: it can close the dialog, open the action URL through ACTION_VIEW,
 * or record a "not today" dismissal through the DAO. After that it runs an optional callback and
 * reports the click to InAppMessageClickObservable.
 */
package io.selvedex.sdk.inappmessage;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.config.ConfigState;
import io.selvedex.sdk.connection.InAppMessageClickObservable;
import io.selvedex.sdk.domain.model.DfnInAppMessage;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public interface MessageViewFactory {
    void show(Activity activity, DfnInAppMessage message, IObserver<InAppDialog> observer);

    class ButtonClickListener implements View.OnClickListener {

        public String actionId;
        public String actionType;
        public String actionUrl;
        public Dialog dialog;
        public Runnable onActionCallback;
        public InAppMessageDao dismissalStore;
        public String campaignId;


        /**
         * The constructor takes campaignId first, although it is declared last among the fields.
         * dismissalStore is used only by the dont_show_me_today_and_close action.
         */
        public ButtonClickListener(String _campaignId, String _actionId, String _actionType, String _actionUrl, Dialog _dialog, Runnable _onActionCallback, InAppMessageDao _dismissalStore) {
            actionId = _actionId;
            actionType = _actionType;
            actionUrl = _actionUrl;
            dialog = _dialog;
            onActionCallback = _onActionCallback;
            dismissalStore = _dismissalStore;
            campaignId = _campaignId;
        }

        @Override
        public void onClick(View view) {
            try {
                if ("close".equals(actionType)) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    // Clearing the global flag records that no in-app message is showing any more.
                    ConfigState.Holder.INSTANCE.inAppMessageShown.getAndSet(false);
                } else if ("weblink".equals(actionType)) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(actionUrl));
                    try {
                        view.getContext().startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        // If no app can handle the URL, the failure is only logged, and the
                        // callback and the click report below still run.
                        AbxLog.d("ModalMessageViewFactory: ActivityNotFoundException, button action url was " + actionUrl, true);
                    }
                } else if ("deeplink_and_close".equals(actionType) || "weblink_and_close".equals(actionType)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(actionUrl));
                    // The dialog is dismissed before the link is launched.
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    try {
                        view.getContext().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        AbxLog.d("ModalMessageViewFactory: ActivityNotFoundException, button action url was " + actionUrl, true);
                    }
                    ConfigState.Holder.INSTANCE.inAppMessageShown.getAndSet(false);
                } else if ("dont_show_me_today_and_close".equals(actionType)) {
                    // With "EE" and English, the current day is formatted as a short name such as
                    // "Mon".
                    SimpleDateFormat sdf = new SimpleDateFormat("EE", Locale.ENGLISH);
                    // This is the UTC time plus the zone's raw offset, which ignores daylight
                    // saving. For UTC+9 it adds 32,400,000 ms, while the day name above uses the
                    // device zone without any shift.
                    long updatedAt = System.currentTimeMillis() + TimeZone.getDefault().getRawOffset();
                    String day = sdf.format(System.currentTimeMillis());
                    // A null dismissalStore throws here, and the handler below catches it. The
                    // dialog then stays open and the callback and report are skipped.
                    dismissalStore.updateUnavailableTime(campaignId, day, updatedAt);

                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    ConfigState.Holder.INSTANCE.inAppMessageShown.getAndSet(false);
                } else
                    AbxLog.d("messageViewFactory: unknown button action '" + actionType + "'", true);
                // The callback runs for every action, including unknown types.
                if (onActionCallback != null) {
                    onActionCallback.run();
                }

                // The last argument is true only for the four actions that close the message. For
                // example, "weblink" passes false.
                InAppMessageClickObservable.Holder.instance.sendAction(actionId, actionType, actionUrl, "close".equals(actionType) || "deeplink_and_close".equals(actionType) || "weblink_and_close".equals(actionType) || "dont_show_me_today_and_close".equals(actionType));
            } catch (NullPointerException ne) {
                AbxLog.d("NullPointerException in inAppMessage click action : " + ne.toString(), true);
            }
        }
    }
}
