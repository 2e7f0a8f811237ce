/*
 * Holds one in-app message campaign: colors, title and body text, alignment, button and banner
 * options kept as raw JSON, image URLs and bitmaps, a start and end time, extra attributes and its
 * triggers. The static fromJSON walks a response's data.in_app_messages array and builds each
 * instance through the first constructor. The second constructor rebuilds an instance from
 * separate JSON text strings plus bitmaps that are already loaded. Both constructors replace a
 * color given as the literal string "null" with a fixed default. Getters read button, sticky
 * banner and image click values out of the stored JSON on every call, and small helpers route JSON
 * lookups through getUnchecked, which lets JSONException escape without being declared.
 */
package io.selvedex.sdk.domain.model;

import android.graphics.Bitmap;

import io.selvedex.sdk.connection.TryCall;
import io.selvedex.sdk.connection.Optional;
import io.selvedex.sdk.helper.SelvedexUtils;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import inappmessage.ParamMapClickAction;
import inappmessage.ParamMapActionId;
import app.data.CloseParamConsumer;
import inappmessage.ParamMapBorderColor;
import inappmessage.ParamMapButtonId;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import inappmessage.ParamMapClickActionFrom;

public class DfnInAppMessage {
    /**
     * Instance constants. Constructor 2 starts both text colors at blackColor; within this class
     * whiteColor is read only by toString.
     */
    public final String blackColor = "#000000";
    public final String whiteColor = "#FFFFFF";

    // basic
    @Nullable public final String campaignId;
    @Nullable public final String type;
    @Nullable public final String layout;
    /**
     * Can be null only through constructor 2, which replaces just the string "null"; constructor 1
     * maps both null and "null" to "#FFFFFF" here and "#EEEEEEEE" for the overlay.
     */
    @Nullable public final String bgColor;
    @Nullable public final String overlayColor;

    // title
    @Nullable public final String titleText;
    @Nullable public final String titleTextColor;

    // body
    @Nullable public final String bodyText;
    @Nullable public final String bodyTextColor;

    // align
    @Nullable public final String textAlign;

    // close button
    @Nullable public final String defaultCloseButtonColor;
    /**
     * Never null after either constructor: both map null or "null" to "#FFFFFF" for the color and
     * "#000000" for the background.
     */
    @Nullable public final String defaultCloseButtonBgColor;

    // sticky banner option
    @Nullable public final JSONObject stickyBannerClickOption;

    // scrollable image option
    @Nullable public final JSONObject scrollableImageOption;

    // buttons
    public final int numberOfButtons;
    @Nullable public final JSONArray buttonArray;

    // image
    @Nullable public String portraitImageURL;
    @Nullable public String landscapeImageURL;
    // image click action
    @Nullable public JSONObject imageClickAction;

    // time
    public final long startDateTime;
    public final long endDateTime;

    @Nullable public final JSONObject extAttr;

    /**
     * Under constructor 2 this is null whenever any JSON step fails, even if the growth event text
     * itself was well formed.
     */
    @Nullable public final DfnGrowthEventParam growthEventParam;

    /**
     * Constructor 1 leaves the bitmaps and download flags null; the setters fill them in later,
     * and the download getters read a null flag as false.
     */
    @Nullable
    public Bitmap portraitImage;
    @Nullable
    public Boolean isPortraitImageDownloaded;
    @Nullable
    public Bitmap landscapeImage;
    @Nullable
    public Boolean isLandscapeImageDownloaded;

    /**
     * Holds the caller's list itself, not a copy, so later changes the caller makes to that list
     * are visible here.
     */
    public final List<DfnIAMTrigger> triggers;


    /**
     * Takes values that are already parsed, as fromJSON supplies them. Only the four colors are
     * normalized: for example, bgColor "null" becomes "#FFFFFF" and a null close-button background
     * becomes "#000000". Every other argument is stored unchanged, including a null text color or
     * alignment and a button count that differs from buttonArray.
     */
    public DfnInAppMessage(@Nullable String campaignId, @Nullable String type, @Nullable String layout,
                           @Nullable String bgColor, @Nullable String overlayColor,
                           @Nullable String titleText, @Nullable String titleTextColor,
                           @Nullable String bodyText, @Nullable String bodyTextColor, @Nullable String textAlign,
                           @Nullable String defaultCloseButtonColor, @Nullable String defaultCloseButtonBgColor,
                           @Nullable JSONObject stickyBannerClickOption, @Nullable JSONObject scrollableImageOption,
                           int numberOfButtons, @Nullable JSONArray buttonArray,
                           @Nullable String portraitImageURL, @Nullable String landscapeImageURL,
                           @Nullable JSONObject imageClickAction, long startDateTime, long endDateTime, @Nullable JSONObject extAttr,
                           @Nullable DfnGrowthEventParam growthEventParam, List<DfnIAMTrigger> triggers) {
        // basic
        this.campaignId = campaignId;
        this.type = type;
        this.layout = layout;
        this.bgColor = (bgColor == null || bgColor.equals("null")) ? "#FFFFFF" : bgColor;
        this.overlayColor = (overlayColor == null || overlayColor.equals("null")) ? "#EEEEEEEE" : overlayColor;

        // title
        this.titleText = titleText;
        this.titleTextColor = titleTextColor;

        // body
        this.bodyText = bodyText;
        this.bodyTextColor = bodyTextColor;

        // align
        this.textAlign = textAlign;

        // close button
        this.defaultCloseButtonColor = (defaultCloseButtonColor == null || defaultCloseButtonColor.equals("null")) ? "#FFFFFF" : defaultCloseButtonColor;
        this.defaultCloseButtonBgColor = (defaultCloseButtonBgColor == null || defaultCloseButtonBgColor.equals("null")) ? "#000000" : defaultCloseButtonBgColor;

        // sticky banner option
        this.stickyBannerClickOption = stickyBannerClickOption;

        // scrollable image option
        this.scrollableImageOption = scrollableImageOption;

        // buttons
        this.numberOfButtons = numberOfButtons;
        this.buttonArray = buttonArray;

        // image
        this.portraitImageURL = portraitImageURL;
        this.landscapeImageURL = landscapeImageURL;

        // image click action
        this.imageClickAction = imageClickAction;

        // time
        this.startDateTime = startDateTime;
        this.endDateTime = endDateTime;

        this.extAttr = extAttr;

        this.growthEventParam = growthEventParam;

        this.triggers = triggers;
    }

    /**
     * Rebuilds a message from JSON text. text is one object holding title, body, their colors and
     * align. buttons is an array whose length becomes numberOfButtons. The option, extAttr and
     * growth strings are each parsed only when they are non-null.
     */
    public DfnInAppMessage(@Nullable String campaignId, @Nullable String type, @Nullable String layout,
                           @Nullable Bitmap portraitImage, @Nullable String portraitImageURL,
                           @Nullable Boolean isPortraitImageDownloaded, @Nullable Bitmap landscapeImage,
                           @Nullable String landscapeImageURL, @Nullable Boolean isLandscapeImageDownloaded,
                           String imageClickAction, String bgColor, String overlayColor, String text, String buttons,
                           String defaultCloseButtonColor, String defaultCloseButtonBgColor,
                           String stickyBannerClickOption, String scrollableImageOption, long startDateTime, long endDateTime,
                           String extAttr, String growthEventParam, List<DfnIAMTrigger> triggers) {
        this.campaignId = campaignId;
        this.type = type;
        this.layout = layout;
        this.portraitImage = portraitImage;
        this.portraitImageURL = portraitImageURL;
        this.isPortraitImageDownloaded = isPortraitImageDownloaded;
        this.landscapeImage = landscapeImage;
        this.landscapeImageURL = landscapeImageURL;
        this.isLandscapeImageDownloaded = isLandscapeImageDownloaded;
        this.bgColor = ("null".equals(bgColor)) ? "#FFFFFF" : bgColor;
        this.overlayColor = ("null".equals(overlayColor)) ? "#EEEEEEEE" : overlayColor;
        this.defaultCloseButtonColor = (defaultCloseButtonColor == null || "null".equals(defaultCloseButtonColor)) ? "#FFFFFF" : defaultCloseButtonColor;
        this.defaultCloseButtonBgColor = (defaultCloseButtonBgColor == null || "null".equals(defaultCloseButtonBgColor)) ? "#000000" : defaultCloseButtonBgColor;

        // Defaults for when text is null or lacks a key. The catch block does not reset these
        // locals, so text values read before a later parse failure are kept.
        String titleText = "";
        String titleTextColor = blackColor;
        String bodyText = "";
        String bodyTextColor = blackColor;
        String textAlign = TextAlignment.CENTER.getValue();

        JSONObject stickyBannerClickOptionJson = null;
        JSONObject scrollableImageOptionJson = null;
        JSONObject imageClickActionJson = null;
        JSONObject extAttrJson = null;
        DfnGrowthEventParam growthEventParamObject = null;

        // Left unassigned so the compiler checks that both the try path and the catch path set
        // them before the final fields are written.
        JSONArray buttonArray;
        int numberOfButtons;

        // Steps run in order and the first JSONException skips the rest. For example, a malformed
        // extAttr means buttons, text and the image click action are never read.
        try {
            stickyBannerClickOptionJson = (stickyBannerClickOption != null) ? new JSONObject(stickyBannerClickOption) : null;
            scrollableImageOptionJson = (scrollableImageOption != null) ? new JSONObject(scrollableImageOption) : null;
            extAttrJson = (extAttr != null) ? new JSONObject(extAttr) : null;
            growthEventParamObject = (growthEventParam != null) ? DfnGrowthEventParam.fromJSON(growthEventParam) : null;

            // A null buttons string gives a null array and zero buttons; "[{},{}]" gives an array
            // of length 2.
            buttonArray = (buttons != null) ? new JSONArray(buttons) : null;
            numberOfButtons = (buttonArray == null) ? 0 : buttonArray.length();

            // When text is present, a missing title or body gives "", while a missing color or
            // align key keeps the black color and center alignment defaults set above.
            if (text != null) {
                JSONObject textObject = new JSONObject(text);
                titleText = textObject.optString("title");
                titleTextColor = textObject.optString("title_color", titleTextColor);
                bodyText = textObject.optString("body");
                bodyTextColor = textObject.optString("body_color", bodyTextColor);
                textAlign = textObject.optString("align", textAlign);
            }

            if (imageClickAction != null) {
                imageClickActionJson = new JSONObject(imageClickAction);
            }
        } catch (JSONException ignored) {
            // Any parse failure replaces every JSON field with an empty object or array, even
            // fields whose input string was null. After a failure, stickyBannerClickOption,
            // scrollableImageOption, imageClickAction and extAttr are non-null but empty. For
            // example, buttons "[" gives an empty array and zero buttons.
            buttonArray = new JSONArray();
            numberOfButtons = 0;

            stickyBannerClickOptionJson = new JSONObject();
            scrollableImageOptionJson = new JSONObject();
            imageClickActionJson = new JSONObject();

            extAttrJson = new JSONObject();
            growthEventParamObject = null;
        }

        this.buttonArray = buttonArray;
        this.numberOfButtons = numberOfButtons;

        this.stickyBannerClickOption = stickyBannerClickOptionJson;
        this.scrollableImageOption = scrollableImageOptionJson;

        this.titleText = titleText;
        this.titleTextColor = titleTextColor;
        this.bodyText = bodyText;
        this.bodyTextColor = bodyTextColor;
        this.textAlign = textAlign;
        this.imageClickAction = imageClickActionJson;

        this.startDateTime = startDateTime;
        this.endDateTime = endDateTime;

        this.extAttr = extAttrJson;
        this.growthEventParam = growthEventParamObject;

        this.triggers = triggers;
    }

    public String getBgColor() {
        return bgColor;
    }

    public String getBodyText() {
        return bodyText;
    }

    public String getBodyTextColor() {
        return bodyTextColor;
    }

    @Nullable
    public String getButtonActionArgument(int index) {
        // Builds a lookup for this button from the index and the third argument 1, passes the
        // result through two mappings, and falls back to null through orElse when no value
        // results.
        return TryCall
                .attempt(new inappmessage.ButtonDataSupplier(
                        this, index, 1))
                .map(ParamMapClickAction.INSTANCE)
                .map(inappmessage.ParamMapButtonActionArg.INSTANCE)
                .orElse(null);
    }

    @Nullable
    public String getButtonActionID(int index) {
        // The same chain as getButtonActionArgument, with the third argument 5 and the
        // click-action-from and action-id mappings.
        return TryCall
                .attempt(new inappmessage.ButtonDataSupplier(
                        this, index, 5))
                .map(ParamMapClickActionFrom.INSTANCE)
                .map(ParamMapActionId.INSTANCE)
                .orElse(null);
    }

    @Nullable
    public String getButtonActionType(int index) {
        return TryCall
                .attempt(new inappmessage.ButtonDataSupplier(
                        this, index, 2))
                .map(inappmessage.ParamMapClickActionOf.INSTANCE)
                .map(inappmessage.ParamMapButtonActionType.INSTANCE)
                .orElse(null);
    }

    /**
     * Unlike the button getters that return null, this one falls back to "#FFFFFF" when the chain
     * yields no value.
     */
    @Nullable
    public String getButtonBackgroundColor(int index) {
        final Optional opt = TryCall
                .attempt(new inappmessage.ButtonDataSupplier(
                        this, index, 7))
                .map(inappmessage.ParamMapBackgroundColor.INSTANCE);

        return (String) ((opt.isPresent()) ? opt.value : "#FFFFFF");
    }

    @Nullable
    public String getButtonBoarderColor(int index) {
        // Falls back to "#000000" when the chain yields no value; the method name keeps its
        // spelling "Boarder".
        final Optional opt = TryCall
                .attempt(new inappmessage.ButtonDataSupplier(
                        this, index, 6))
                .map(ParamMapBorderColor.INSTANCE);

        return (String) ((opt.isPresent()) ? opt.value : "#000000");
    }

    @Nullable
    public String getButtonId(int index) {
        return TryCall
                .attempt(new inappmessage.ButtonDataSupplier(
                        this, index, 4))
                .map(ParamMapButtonId.INSTANCE)
                .orElse(null);
    }

    @Nullable
    public String getButtonText(int index) {
        // No default text is supplied: when the chain yields nothing, the result is null.
        return (String) TryCall
                .attempt(new inappmessage.ButtonDataSupplier(
                        this, index, 0))
                .map(CloseParamConsumer.messageFactory)
                .orElse(null);
    }

    @Nullable
    public String getButtonTextColor(int index) {
        // Falls back to "#000000", the same default fromJSON uses for title and body text colors.
        final Optional opt = TryCall
                .attempt(new inappmessage.ButtonDataSupplier(
                        this, index, 3))
                .map(inappmessage.ParamMapTextColor.INSTANCE);

        return (String) ((opt.isPresent()) ? opt.value : "#000000");
    }

    public String getCampaignId() {
        return campaignId;
    }

    public String getDefaultCloseButtonBgColor() {
        return defaultCloseButtonBgColor;
    }

    public String getDefaultCloseButtonColor() {
        return defaultCloseButtonColor;
    }

    @Nullable
    public String getImageClickActionArg() {
        String actionArg;
        try {
            // A null imageClickAction throws NullPointerException here, which becomes null. An
            // object that lacks action_arg gives "" from optString, not null.
            actionArg = imageClickAction.optString("action_arg");
        } catch (NullPointerException e) {
            // no image click action
            actionArg = null;
        }
        return actionArg;
    }

    @Nullable
    public String getImageClickActionId() {
        String actionId;
        try {
            // Follows the same rule as getImageClickActionArg: null when there is no click action
            // object, "" when action_id is missing.
            actionId = imageClickAction.optString("action_id");
        } catch (NullPointerException e) {
            // no image click action
            actionId = null;
        }
        return actionId;
    }

    @Nullable
    public String getImageClickActionType() {
        // read click_action
        String actionType;
        try {
            // Returns "" when the key is missing, and null only when imageClickAction itself is
            // null, for example after setImageClickAction received bad text.
            actionType = imageClickAction.optString("action_type");
        } catch (NullPointerException e) {
            // no image click action
            actionType = null;
        }
        return actionType;
    }

    public Bitmap getLandScapeImage() {
        return landscapeImage;
    }

    public String getLandscapeImageURL() {
        return landscapeImageURL;
    }

    public String getLayout() {
        return layout;
    }

    public int getNumberOfButtons() {
        return numberOfButtons;
    }

    public String getOverlayColor() {
        return overlayColor;
    }

    public Bitmap getPortraitImage() {
        return portraitImage;
    }

    public String getPortraitImageURL() {
        return portraitImageURL;
    }

    // get Scrollable image option align
    @Nullable
    public String getScrollableImageOptionAlign() {
        // Passes this message and 0 to MessageOptionSupplier with no mapping step; orElse supplies
        // null when no value results.
        return (String) TryCall
                .attempt(new inappmessage.MessageOptionSupplier(
                        this, 0))
                .orElse(null);
    }

    // get sticky option click action action_id
    @Nullable
    public String getStickBannerClickActionActionID() {
        String result = null;
        try {
            // getJSONObject and getString throw JSONException when click_action is missing or not
            // an object, or when action_id is missing, leaving result null. A null
            // stickyBannerClickOption throws NullPointerException, which also gives null.
            result = stickyBannerClickOption.getJSONObject("click_action").getString("action_id");
        } catch (JSONException ignored) {
        } catch (NullPointerException e) {
            // no sticky banner option
            result = null;
        }
        return result;
    }

    // get sticky option click action action_type
    @Nullable
    public String getStickBannerClickActionActionType() {
        // Uses MessageOptionSupplier with 1 and then maps to the action type, while the action arg
        // getter below uses StickyBannerOptionSupplier.
        return (String) TryCall
                .attempt(new inappmessage.MessageOptionSupplier(
                        this, 1))
                .map(inappmessage.ParamMapActionType.INSTANCE)
                .orElse(null);
    }

    // get sticky option click action action_arg
    @Nullable
    public String getStickBannerClickOptionActionArg() {
        return (String) TryCall
                .attempt(new inappmessage.StickyBannerOptionSupplier(
                        this, 1))
                .map(inappmessage.ParamMapActionArg.INSTANCE)
                .orElse(null);
    }

    // get sticky option align
    @Nullable
    public String getStickyBannerAlign() {
        return (String) TryCall
                .attempt(new inappmessage.StickyBannerOptionSupplier(
                        this, 0))
                .orElse(null);
    }

    public String getTextAlign() {
        return textAlign;
    }

    public String getTitleText() {
        return titleText;
    }

    public String getTitleTextColor() {
        return titleTextColor;
    }

    public String getType() {
        return type;
    }

    public boolean getsIsLandscapeImageDownloaded() {
        // Reads a null flag, as constructor 1 leaves it, as false rather than unboxing it and
        // throwing.
        return (isLandscapeImageDownloaded == null) ? false : isLandscapeImageDownloaded;
    }

    public boolean getsIsPortraitImageDownloaded() {
        return (isPortraitImageDownloaded == null) ? false : isPortraitImageDownloaded;
    }

    /**
     * A malformed or missing (null) string clears any earlier click action rather than keeping it.
     */
    public void setImageClickAction(String imageClickAction) {
        try {
            this.imageClickAction = new JSONObject(imageClickAction);
        } catch (JSONException | NullPointerException e) {
            this.imageClickAction = null;
        }

    }

    public void setIsLandscapeImageDownloaded(Boolean isLandscapeImageDownloaded) {
        this.isLandscapeImageDownloaded = isLandscapeImageDownloaded;
    }

    public void setIsPortraitImageDownloaded(Boolean isPortraitImageDownloaded) {
        this.isPortraitImageDownloaded = isPortraitImageDownloaded;
    }

    public void setLandscapeImage(Bitmap landscapeImage) {
        this.landscapeImage = landscapeImage;
    }

    public void setLandscapeImageURL(String landscapeImageURL) {
        this.landscapeImageURL = landscapeImageURL;
    }

    public void setPortraitImage(Bitmap portraitImage) {
        this.portraitImage = portraitImage;
    }

    public void setPortraitImageURL(String portraitImageURL) {
        this.portraitImageURL = portraitImageURL;
    }

    @Override
    public String toString() {
        // Prints every field, including both color constants and each bitmap's own toString. Null
        // fields appear as the text null.
        return "DfnInAppMessage{" +
                "campaignId='" + campaignId + '\'' +
                ", type='" + type + '\'' +
                ", layout='" + layout + '\'' +
                ", bgColor='" + bgColor + '\'' +
                ", overlayColor='" + overlayColor + '\'' +
                ", titleText='" + titleText + '\'' +
                ", titleTextColor='" + titleTextColor + '\'' +
                ", bodyText='" + bodyText + '\'' +
                ", bodyTextColor='" + bodyTextColor + '\'' +
                ", textAlign='" + textAlign + '\'' +
                ", defaultCloseButtonColor='" + defaultCloseButtonColor + '\'' +
                ", defaultCloseButtonBgColor='" + defaultCloseButtonBgColor + '\'' +
                ", stickyBannerClickOption=" + stickyBannerClickOption +
                ", scrollableImageOption=" + scrollableImageOption +
                ", numberOfButtons=" + numberOfButtons +
                ", buttonArray=" + buttonArray +
                ", blackColor='" + blackColor + '\'' +
                ", whiteColor='" + whiteColor + '\'' +
                ", portraitImage=" + portraitImage +
                ", portraitImageURL='" + portraitImageURL + '\'' +
                ", isPortraitImageDownloaded=" + isPortraitImageDownloaded +
                ", landscapeImage=" + landscapeImage +
                ", landscapeImageURL='" + landscapeImageURL + '\'' +
                ", isLandscapeImageDownloaded=" + isLandscapeImageDownloaded +
                ", imageClickAction=" + imageClickAction +
                ", startDateTime=" + startDateTime +
                ", endDateTime=" + endDateTime +
                ", extAttr=" + extAttr +
                ", growthEventParam=" + growthEventParam +
                ", triggers=" + triggers +
                '}';
    }

    /**
     * Static bridge to getStickyBannerAlignText; a null message throws NullPointerException.
     */
    public static String getStickyBannerAlignOf(DfnInAppMessage message) {
        return message.getStickyBannerAlignText();
    }

    /**
     * Reads one element of buttonArray. An index outside 0..length-1 or an element that is not an
     * object throws JSONException with no throws clause, and a null buttonArray throws
     * NullPointerException. The other private getButtonJson helpers below do the same lookup.
     */
    private JSONObject getButtonJsonObject(int index) {
        return getUnchecked(() -> buttonArray.getJSONObject(index));
    }

    public static JSONObject getClickAction(JSONObject jsonObject) {
        // Throws JSONException, undeclared, when click_action is missing or is not an object.
        return getUnchecked(() -> jsonObject.getJSONObject("click_action"));
    }

    public static String getScrollableAlignOf(DfnInAppMessage message) {
        return message.requireScrollableImageAlign();
    }

    public static String getActionArg(JSONObject jsonObject) {
        // getString throws when action_arg is absent, whereas the image click getters use
        // optString and give "".
        return getUnchecked(() -> jsonObject.getString("action_arg"));
    }

    private JSONObject getStickyBannerClickAction() {
        return getUnchecked(() -> stickyBannerClickOption.getJSONObject("click_action"));
    }

    private JSONObject getButtonJsonObjectAt(int index) {
        return getUnchecked(() -> buttonArray.getJSONObject(index));
    }

    /**
     * optString gives "" when align is missing, so a missing key never throws here, but a null
     * stickyBannerClickOption throws NullPointerException.
     */
    private String getStickyBannerAlignText() {
        return stickyBannerClickOption.optString("align");
    }

    public static String getActionId(JSONObject jsonObject) {
        return getUnchecked(() -> jsonObject.getString("action_id"));
    }

    private JSONObject getButtonJsonAtIndex(int index) {
        return getUnchecked(() -> buttonArray.getJSONObject(index));
    }

    public static JSONObject getStickyBannerClickActionOf(DfnInAppMessage message) {
        return message.getStickyBannerClickAction();
    }

    private String requireScrollableImageAlign() {
        // getString throws JSONException when align is missing, so getScrollableAlignOf passes it
        // on undeclared, unlike the sticky banner align.
        return getUnchecked(() -> scrollableImageOption.getString("align"));
    }

    private JSONObject getButtonJsonAtPosition(int index) {
        return getUnchecked(() -> buttonArray.getJSONObject(index));
    }

    private JSONObject getButtonJsonAtFor(int offset) {
        return getUnchecked(() -> buttonArray.getJSONObject(offset));
    }

    public static JSONObject getButtonJsonFromMessage(DfnInAppMessage message, int position) {
        return message.getButtonJsonByIndex(position);
    }

    public static JSONObject getClickActionFrom(JSONObject action) {
        return getUnchecked(() -> action.getJSONObject("click_action"));
    }

    public static JSONObject getClickActionOf(JSONObject action) {
        return getUnchecked(() -> action.getJSONObject("click_action"));
    }

    public static String getActionType(JSONObject action) {
        return getUnchecked(() -> action.getString("action_type"));
    }

    private JSONObject getButtonJsonByIndex(int index) {
        return getUnchecked(() -> buttonArray.getJSONObject(index));
    }

    public static JSONObject getButtonJsonFrom(DfnInAppMessage message, int offset) {
        return message.getButtonJsonAtFor(offset);
    }

    public static JSONObject getButtonJsonAtSlotOf(DfnInAppMessage message, int slot) {
        return message.getButtonJsonAtSlot(slot);
    }

    /**
     * Expects {"data":{"in_app_messages":[...]}}. Optional blocks are read with opt calls, so a
     * missing contents, text or image block yields nulls or defaults. Any exception ends parsing
     * and returns the messages built so far: with three campaigns where the second has a trigger
     * entry that is not an object, the list holds only the first. A payload without data returns
     * an empty list.
     */
    public static List<DfnInAppMessage> fromJSON(String json) {
        final ArrayList<DfnInAppMessage> messages = new ArrayList<>();
        try {
            final JSONObject object = new JSONObject(json);
            final JSONArray campaigns = object.getJSONObject("data").getJSONArray("in_app_messages");
            // Reads the length once before the loop, since the array is not changed while
            // campaigns are read.
            for (int i = 0, count = campaigns.length(); i < count; ++i) {
                JSONObject campaignObject = campaigns.getJSONObject(i);
                JSONArray triggers = campaignObject.optJSONArray("triggers");

                final JSONObject contentsObject = campaignObject.optJSONObject("contents");
                // Every nested block is null when contents is absent, so each read checks for null
                // before calling an opt method.
                final JSONObject imageObject = (contentsObject == null) ? null : contentsObject.optJSONObject("image");
                final JSONObject clickAction = (imageObject == null) ? null : imageObject.optJSONObject("click_action");
                final JSONObject imageUrl = (imageObject == null) ? null : imageObject.optJSONObject("url");
                final JSONObject bgStyle = (contentsObject == null) ? null : contentsObject.optJSONObject("bg_style");
                final JSONObject textObject = (contentsObject == null) ? null : contentsObject.optJSONObject("text");
                final JSONArray buttonArray = (contentsObject == null) ? null : contentsObject.optJSONArray("buttons");
                final JSONObject closeButton = (contentsObject == null) ? null : contentsObject.optJSONObject("default_close_button");
                final JSONObject stickyBannerObject = (contentsObject == null) ? null : contentsObject.optJSONObject("sticky_banner_option");
                final JSONObject scrollableImageObject = (contentsObject == null) ? null : contentsObject.optJSONObject("scrollable_image_option");
                final JSONObject extConfigObject = campaignObject.optJSONObject("ext_config");

                final ArrayList<DfnIAMTrigger> iamTriggers = new ArrayList<>();
                // A missing type or evt becomes "", and a missing priority becomes 0, from the
                // optString and optInt defaults.
                for (int y = 0; triggers != null && y < triggers.length(); ++y) {
                    JSONObject triggerObject = triggers.getJSONObject(y);
                    final String type = triggerObject.optString("type");
                    final String event = triggerObject.optString("evt");
                    final int priority = triggerObject.optInt("priority");
                    iamTriggers.add(new DfnIAMTrigger(type, event, priority));
                }

                // Color defaults apply on two routes that agree: a missing bg_style passes null,
                // which constructor 1 turns into "#FFFFFF", and a bg_style without bg_color gets
                // "#FFFFFF" from optString. A missing text block gives empty title and body,
                // "#000000" colors and "center". A url object without portrait gives "".
                messages.add(new DfnInAppMessage(
                        campaignObject.optString("campaign_id"),
                        campaignObject.optString("type"),
                        campaignObject.optString("layout"),
                        (bgStyle == null) ? null : bgStyle.optString("bg_color", "#FFFFFF"),
                        (bgStyle == null) ? null : bgStyle.optString("overlay_color", "#EEEEEEEE"),
                        (textObject == null) ? "" : textObject.optString("title"),
                        (textObject == null) ? "#000000" : textObject.optString("title_color", "#000000"),
                        (textObject == null) ? "" : textObject.optString("body"),
                        (textObject == null) ? "#000000" : textObject.optString("body_color", "#000000"),
                        (textObject == null) ? "center" : textObject.optString("align", "center"),
                        (closeButton == null) ? null : closeButton.optString("color", "#FFFFFF"),
                        (closeButton == null) ? null : closeButton.optString("bg_color", "#000000"),
                        stickyBannerObject,
                        scrollableImageObject,
                        (buttonArray == null) ? 0 : buttonArray.length(),
                        buttonArray,
                        (imageUrl == null) ? null : imageUrl.optString("portrait"),
                        (imageUrl == null) ? null : imageUrl.optString("landscape"),
                        clickAction,
                        SelvedexUtils.parseStartDateTime(campaignObject.optString("start_datetime")),
                        SelvedexUtils.parseEndDateTime(campaignObject.optString("end_datetime")),
                        campaignObject.optJSONObject("ext_attr"),
                        (extConfigObject == null) ? null : DfnGrowthEventParam.fromJSON(extConfigObject.toString()),
                        iamTriggers
                ));
            }
        } catch (Exception ignored) {
        }
        return messages;
    }

    /**
     * Throws JSONException, undeclared, when bg_color is missing; no "#FFFFFF" default applies
     * here, unlike the optString read in fromJSON.
     */
    public static String getJsonBgColor(JSONObject jsonObject) {
        return getUnchecked(() -> jsonObject.getString("bg_color"));
    }

    private JSONObject getButtonJsonAtOffset(int offset) {
        return getUnchecked(() -> buttonArray.getJSONObject(offset));
    }

    public static JSONObject getButtonJsonForMessage(DfnInAppMessage message, int position) {
        return message.getButtonJsonObject(position);
    }

    public static String getBorderColor(JSONObject json) {
        // Throws JSONException, undeclared, when border_color is absent; the "#000000" fallback
        // belongs only to getButtonBoarderColor.
        return getUnchecked(() -> json.getString("border_color"));
    }

    private JSONObject getButtonJsonAtSlot(int slot) {
        return getUnchecked(() -> buttonArray.getJSONObject(slot));
    }

    public static JSONObject getButtonJsonObjectAtOf(DfnInAppMessage message, int offset) {
        return message.getButtonJsonObjectAt(offset);
    }

    public static String getButtonIdOf(JSONObject buttonObject) {
        // Throws JSONException, undeclared, when button_id is absent, so a caller needs a catch
        // for Exception.
        return getUnchecked(() -> buttonObject.getString("button_id"));
    }

    public static JSONObject getButtonJsonOfIndex(DfnInAppMessage message, int position) {
        return message.getButtonJsonAtIndex(position);
    }

    public static String getTextValue(JSONObject json) {
        // getString throws when text is absent; getButtonText instead falls back to null through
        // its chain.
        return getUnchecked(() -> json.getString("text"));
    }

    public static JSONObject getButtonJsonAtMessage(DfnInAppMessage message, int slot) {
        return message.getButtonJsonAtPosition(slot);
    }

    public static String getTextColorValue(JSONObject json) {
        // Throws when text_color is absent, unlike getButtonTextColor, which falls back to
        // "#000000".
        return getUnchecked(() -> json.getString("text_color"));
    }

    public static JSONObject getStickyBannerClickObjectOf(DfnInAppMessage message) {
        return message.getStickyBannerClickObject();
    }

    public static String getActionTypeValue(JSONObject json) {
        // Performs the same lookup as getActionType: action_type read with getString, which throws
        // when the key is absent.
        return getUnchecked(() -> json.getString("action_type"));
    }

    /**
     * Performs the same lookup as getStickyBannerClickAction. A null stickyBannerClickOption
     * throws NullPointerException rather than JSONException.
     */
    private JSONObject getStickyBannerClickObject() {
        return getUnchecked(() -> stickyBannerClickOption.getJSONObject("click_action"));
    }

    public static JSONObject getButtonJsonFromIndex(DfnInAppMessage message, int offset) {
        return message.getButtonJsonAtOffset(offset);
    }

    public static String getActionArgValue(JSONObject json) {
        // Performs the same lookup as getActionArg: action_arg read with getString, which throws
        // when the key is absent.
        return getUnchecked(() -> json.getString("action_arg"));
    }

    /**
     * Lets a lambda call org.json methods that declare JSONException, which a standard Supplier
     * could not do.
     */
    @FunctionalInterface
    private interface JsonOperation<T> {
        T run() throws JSONException;
    }

    // rethrows the JSONException unchanged without declaring it
    private static <T> T getUnchecked(JsonOperation<T> operation) {
        try {
            return operation.run();
        } catch (JSONException e) {
            // The throw keyword tells the compiler this path ends, because rethrowUnchecked only
            // appears to return a RuntimeException. Callers see no checked exception, so a catch
            // of JSONException around them does not compile unless another call in that try
            // declares it; catching Exception works.
            throw rethrowUnchecked(e);
        }
    }

    /**
     * T is inferred as RuntimeException at the call site, so no throws clause is needed. The cast
     * to T is erased, so the original JSONException object itself is thrown.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
