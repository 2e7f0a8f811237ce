package com.igaworks.v2.core.push.notification;

import abx.push.PushSettings;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.igaworks.v2.core.push.PushController;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.configuration.CoreWrapper;
import io.selvedex.sdk.utils.CommonUtils;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the local pushes that PushScheduler's alarms deliver, with the notification settings
 * stored through PushSettings, and tells the app's touch listener when the user touches one,
 * tracks that push open, then opens the app.
 */
public class AbxPushReceiver extends BroadcastReceiver {
    public static final String ACTION_TOUCH = "com.igaworks.v2.core.pushServiceImplement.CLIENT_PUSH_TOUCH";
    public static final String CHANNEL_ID = "com.igaworks.v2.core.pushservice";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_TOUCH.equals(intent.getAction())) {
            PushController.getInstance().onLocalPushTouched(intent.getStringExtra("eventId"));
            // The open is tracked: open_push while the app is on screen, else push_open when it opens.
            CoreWrapper.pushEventTracking(new JSONObject(Collections.singletonMap("eventId", intent.getStringExtra("eventId"))));
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (launch != null) {
                context.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
            return;
        }
        boolean bigPicture = "BIG_PICTURE_STYLE".equals(intent.getStringExtra("style"));
        JSONObject properties;
        try {
            properties = new JSONObject(intent.getStringExtra(bigPicture ? "bigPictureProperties" : "bigPushProperties"));
        } catch (JSONException | NullPointerException e) {
            AbxLog.w("Local push without properties: " + e, true);
            return;
        }
        // A push not marked always-shown is left out while the app is on screen.
        if (!intent.getBooleanExtra("alwaysIsShown", false) && CoreWrapper.inForeground()) {
            AbxLog.d("Local push skipped: the app is in the foreground", true);
            return;
        }
        if (PushController.getInstance().isDuplicatedNotification(properties.optInt("eventId"))) {
            AbxLog.d("Local push skipped: already shown", true);
            return;
        }
        if (!bigPicture) {
            show(context, properties, null);
            return;
        }
        // The picture is fetched off the main thread; the broadcast stays alive until it is shown.
        PendingResult pending = goAsync();
        new Thread(() -> {
            show(context, properties, loadPicture(properties.optString("bigPictureUrl")));
            if (pending != null) {
                pending.finish();
            }
        }).start();
    }

    static Bitmap loadPicture(String url) {
        try (InputStream in = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            AbxLog.w("Local push picture not loaded: " + e, true);
            return null;
        }
    }

    /**
     * A picture push whose picture did not load shows as a text push.
     */
    static void show(Context context, JSONObject properties, Bitmap picture) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = PushSettings.getNotificationChannelName();
            int importance = PushSettings.getImportance();
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    CommonUtils.isNullOrEmpty(name) ? context.getApplicationInfo().loadLabel(context.getPackageManager()) : name,
                    importance > 0 ? importance : NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(PushSettings.getNotificationChannelDescription());
            channel.enableVibration(PushSettings.getNotificationChannelVibrate() == 1);
            channel.enableLights(PushSettings.getNotificationChannelLight() == 1);
            manager.createNotificationChannel(channel);
        }
        int eventId = properties.optInt("eventId");
        String title = properties.optString("contentTitle");
        String text = properties.optString("contentText");
        int smallIcon = iconOf(context, PushSettings.getSmallIconName(), context.getApplicationInfo().icon);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(smallIcon)
                .setContentTitle(title)
                .setContentText(text)
                .setPriority(PushSettings.getPriority())
                .setVisibility(PushSettings.getVisibility())
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getBroadcast(context, eventId,
                        new Intent(ACTION_TOUCH).setClass(context, AbxPushReceiver.class).putExtra("eventId", String.valueOf(eventId)),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        if (PushSettings.getArgb() != -1) {
            builder.setColor(PushSettings.getArgb());
        }
        int largeIcon = iconOf(context, PushSettings.getLargeiconName(), 0);
        if (largeIcon != 0) {
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIcon));
        }
        if (picture != null) {
            builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(picture)
                    .setBigContentTitle(properties.optString("bigContentTitle"))
                    .setSummaryText(properties.optString("summaryText")));
        } else {
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(properties.optString("bigText", text))
                    .setBigContentTitle(properties.optString("bigContentTitle"))
                    .setSummaryText(properties.optString("summaryText")));
        }
        // Stacked pushes share a group under one summary notification (id 0).
        if (PushSettings.getUseStacking()) {
            builder.setGroup(CHANNEL_ID);
            manager.notify(0, new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(smallIcon)
                    .setContentTitle(PushSettings.getUseTitleforStacking() ? title : PushSettings.getStackingContentTitle())
                    .setContentText(PushSettings.getStackingContentText())
                    .setStyle(new NotificationCompat.InboxStyle()
                            .setBigContentTitle(PushSettings.getStackingBigContentTitle())
                            .setSummaryText(PushSettings.getStackingBigContentSummaryText()))
                    .setGroup(CHANNEL_ID)
                    .setGroupSummary(true)
                    .build());
        }
        manager.notify(eventId, builder.build());
    }

    /**
     * The app's drawable or mipmap of that name, else the fallback.
     */
    static int iconOf(Context context, String name, int fallback) {
        if (CommonUtils.isNullOrEmpty(name)) {
            return fallback;
        }
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        if (id == 0) {
            id = context.getResources().getIdentifier(name, "mipmap", context.getPackageName());
        }
        return id != 0 ? id : fallback;
    }
}
