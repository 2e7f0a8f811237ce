/*
 * Turns an incoming deeplink, taken from an Activity or an Intent, into a deeplink_open event.
 * Each path confirms a deeplink is present, parses the decoded URI into a map and lets
 * DeeplinkValidator drop it. It then stores the event uuid as both the last deeplink id and the
 * last open id, and notifies local observers and DeeplinkObservable. The Activity path leaves
 * cleanup to SelvedexUtils.cleanActivityDeeplink. The Intent path strips the abx_tid and
 * abx_tracker_id parameters itself, may mark Selvedex links with is_used_abx_applink=true, and
 * writes the result back into the Intent.
 */
package io.selvedex.sdk.launch;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.connection.DeeplinkObservable;
import io.selvedex.sdk.connection.DeeplinkValidator;
import io.selvedex.sdk.data.DataKey;
import io.selvedex.sdk.data.DataUnit;
import io.selvedex.sdk.event.EventRecord;
import io.selvedex.sdk.helper.SelvedexUtils;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class DeeplinkHandler {

    /**
     * Receive each deeplink_open event built by either path.
     */
    public List<IObserver<EventRecord>> observers;

    public DeeplinkValidator deeplinkFilter;

    public DataRegistry store;

    public DeeplinkHandler(DataRegistry store,
                           DeeplinkValidator deeplinkFilter){
        this.store = store;
        this.deeplinkFilter = deeplinkFilter;
        this.observers = new ArrayList<>();
    }

    public void handleActivity(Activity activity){
        if (!SelvedexUtils.hasDeeplinkInActivity(activity, store)) {
            AbxLog.e("Check selvedex Parameters :: There is no selvedex deeplink parameter in Activity!", true);
            return;
        }
        Uri data = SelvedexUtils.getDeeplinkUri(activity);

        if (data == null) {
            AbxLog.d("deeplink uri is null", true);
            return;
        }
        String deeplinkValue = data.toString();

        Map<String, Object> deeplinkMap = SelvedexUtils.parseDeeplinkPayload(deeplinkValue);

        // A true result means the validator rejected the link, so no ids are stored and no one is
        // notified.
        if(deeplinkFilter.checkDeeplink(deeplinkMap)){
            return;
        }

        EventRecord eventRecord= new EventRecord(
                "abx",
                "deeplink_open",
                CommonUtils.parseValueWithDataType(deeplinkMap, CommonUtils.FixType.PREFIX),
                0L,
                0L
        );
        // Both keys get the same uuid, linking the stored open to this deeplink event.
        store.put(
                new DataUnit(DataKey.STRING_LAST_DEEPLINK_ID, eventRecord.uuid, 5, DeeplinkHandler.class.getName(), true)
        );
        store.put(
                new DataUnit(DataKey.STRING_LAST_OPEN_ID, eventRecord.uuid, 5, DeeplinkHandler.class.getName(), true)
        );
        for (IObserver<EventRecord> observer : observers) {
            observer.update(eventRecord);
        }
        // The link text is read again from the Activity for DeeplinkObservable rather than reusing
        // the parsed copy.
        DeeplinkObservable.SingletonHolder.INSTANCE.onDeeplinkOpen(SelvedexUtils.getDeeplinkUri(activity).toString());

        // Cleanup runs after notification, so observers received the link with its parameters
        // intact.
        SelvedexUtils.cleanActivityDeeplink(activity,store);
    }

    public void handleIntent(Intent intent){
        if (!SelvedexUtils.hasDeeplink(intent, store)) {
            AbxLog.e("Check selvedex Parameters :: There is no selvedex deeplink parameter in Intent!", true);
            return;
        }
        Uri data = null;
        if (intent != null) {
            Uri tempData = intent.getData();
            if (tempData != null) {
                // The data string is URL-decoded once before parsing, so encoded separators in the
                // link take part in the parameter parsing.
                data = Uri.parse(Uri.decode(tempData.toString()));
            }
        }

        if (data == null) {
            AbxLog.d("deeplink uri is null", true);
            return;
        }
        String deeplinkValue = data.toString();

        Map<String, Object> deeplinkMap = SelvedexUtils.parseDeeplinkPayload(deeplinkValue);

        // Same veto as the Activity path: on true, the Intent's data is left unchanged.
        if(deeplinkFilter.checkDeeplink(deeplinkMap)){
            return;
        }

        EventRecord eventRecord= new EventRecord(
                "abx",
                "deeplink_open",
                CommonUtils.parseValueWithDataType(deeplinkMap, CommonUtils.FixType.PREFIX),
                0L,
                0L
        );
        store.put(
                new DataUnit(DataKey.STRING_LAST_DEEPLINK_ID, eventRecord.uuid, 5, DeeplinkHandler.class.getName(), true)
        );
        store.put(
                new DataUnit(DataKey.STRING_LAST_OPEN_ID, eventRecord.uuid, 5, DeeplinkHandler.class.getName(), true)
        );

        for (IObserver<EventRecord> observer : observers) {
            observer.update(eventRecord);
        }


        Uri uri = null;
        if (intent != null) {
            Uri tempData = intent.getData();
            if (tempData != null) {
                uri = Uri.parse(Uri.decode(tempData.toString()));
            }
        }
        DeeplinkObservable.SingletonHolder.INSTANCE.onDeeplinkOpen(uri.toString());

        // Parameter stripping works only when the Intent carries a data URI; otherwise nothing is
        // rewritten.
        if ((intent != null) ? intent.getData() != null : false) {
            Uri deeplinkUri = Uri.parse(Uri.decode(intent.getData().toString()));
            // A '#' would make the rest parse as a fragment, hiding later query parameters, so it
            // is escaped as %23 before reading them.
            if (deeplinkUri.toString().indexOf('#') != -1) {
                deeplinkUri = Uri.parse(deeplinkUri.toString().replaceAll("\\#", "%23"));
            }
            // deeplinkUri is used to read parameter values, while dataString, the decoded raw
            // text, is what gets edited and written back.
            String dataString = Uri.decode(intent.getDataString());

            // Android's Uri.getQueryParameter throws on opaque URIs, so only hierarchical ones are
            // examined.
            if ((deeplinkUri != null) ? deeplinkUri.isHierarchical() : false) {
                if (deeplinkUri.getQueryParameter("abx_tid") != null) {
                    String trackerParam = "abx_tid=" + deeplinkUri.getQueryParameter("abx_tid");
                    // Chooses which text to cut: the whole "?abx_tid=x" when it is the only
                    // parameter, "&abx_tid=x" when it ends the string, otherwise "abx_tid=x&". The
                    // text is quoted, as replaceFirst takes a pattern.
                    String param = (deeplinkUri.getQuery().length() == trackerParam.length()) ? ("?" + trackerParam) : (((dataString != null) && (dataString.length() - trackerParam.length() == dataString.indexOf(trackerParam)) ? ("&" + trackerParam) : (trackerParam + "&")));
                    // A null or empty data string is kept as is, so replaceFirst is never called
                    // on it.
                    dataString = (CommonUtils.isNullOrEmpty(dataString)) ? (dataString) : (dataString.replaceFirst(Pattern.quote(param), ""));
                } else {
                    AbxLog.d("abx_tid doesn't exist", true);
                }
                if (deeplinkUri.getQueryParameter("abx_tracker_id") != null) {

                    String trackerParam = "abx_tracker_id=" + deeplinkUri.getQueryParameter("abx_tracker_id");
                    // Same choice as for abx_tid. With query a=1&abx_tracker_id=x, the
                    // 16-character parameter is shorter than the 20-character query and ends the
                    // data string, so &abx_tracker_id=x is cut, leaving a=1.
                    String param = (deeplinkUri.getQuery().length() == trackerParam.length()) ? ("?" + trackerParam) : (((dataString != null) && (dataString.length() - trackerParam.length() == dataString.indexOf(trackerParam)) ? ("&" + trackerParam) : (trackerParam + "&")));
                    dataString = (CommonUtils.isNullOrEmpty(dataString)) ? dataString : dataString.replaceFirst(Pattern.quote(param), "");
                } else {
                    AbxLog.d("abx_tracker_id doesn't exist", true);
                }
                String appKey = store.getString(DataKey.STRING_APPKEY, null);

                if (SelvedexUtils.isSelvedexLink(deeplinkUri, appKey)) {
                    // The marker is added only when absent, so a link handled twice is not marked
                    // twice.
                    if (!CommonUtils.isNullOrEmpty(dataString) && deeplinkUri.getQueryParameter("is_used_abx_applink") == null) {
                        dataString = Uri.parse(dataString).buildUpon().appendQueryParameter("is_used_abx_applink", "true").build().toString();
                    }
                }

                // The Intent's data is replaced only when a tracker parameter was present or the
                // link is a Selvedex link. Because the data is the decoded text, later readers of
                // the Intent see it in decoded form.
                if (deeplinkUri.getQueryParameter("abx_tid") != null || deeplinkUri.getQueryParameter("abx_tracker_id") != null || SelvedexUtils.isSelvedexLink(deeplinkUri, appKey)) {
                    intent.setData(Uri.parse(dataString));
                } else {
                    AbxLog.e("Check Selvedex Parameters :: There is no Deeplink information in Activity!", true);
                }
            }
        }
    }
}
