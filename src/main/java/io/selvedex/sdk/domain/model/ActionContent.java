package io.selvedex.sdk.domain.model;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a received push showed, kept as the contents of its PUSH_ANDROID action history row.
 */
public class ActionContent {
    public final long notificationId;
    public final String title;
    public final String subTitle;
    public final String body;
    public final String bigTextTitle;
    public final String bigTextBody;
    public final String summaryText;
    public final String largeIcon;
    public final String img;
    public final JSONObject deepLinkJson;
    public final String deepLinkUrl;
    public final boolean isStacked;
    public final String groupKey;
    public final List<JSONObject> buttons;

    public ActionContent(long notificationId, String title, String subTitle, String body,
                         String bigTextTitle, String bigTextBody, String summaryText, String largeIcon,
                         String img, JSONObject deepLinkJson, String deepLinkUrl, boolean isStacked,
                         String groupKey, List<JSONObject> buttons) {
        this.notificationId = notificationId;
        this.title = title;
        this.subTitle = subTitle;
        this.body = body;
        this.bigTextTitle = bigTextTitle;
        this.bigTextBody = bigTextBody;
        this.summaryText = summaryText;
        this.largeIcon = largeIcon;
        this.img = img;
        this.deepLinkJson = deepLinkJson;
        this.deepLinkUrl = deepLinkUrl;
        this.isStacked = isStacked;
        this.groupKey = groupKey;
        this.buttons = buttons;
    }

    /**
     * Null strings and a null deepLinkJson are left out, since put with null removes the key.
     */
    public JSONObject getJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("notification_id", notificationId);
        json.put("title", title);
        json.put("sub_title", subTitle);
        json.put("body", body);
        json.put("big_text_title", bigTextTitle);
        json.put("big_text_body", bigTextBody);
        json.put("summary_text", summaryText);
        json.put("large_icon", largeIcon);
        json.put("img", img);
        // The deep link goes in as a nested object, not as text.
        json.put("deep_link_json", deepLinkJson);
        json.put("deep_link_url", deepLinkUrl);
        json.put("is_stacked", isStacked);
        json.put("group_key", groupKey);
        // A null buttons list gives an empty array; each button is kept as its own object.
        json.put("buttons", new JSONArray(buttons));
        return json;
    }
}
