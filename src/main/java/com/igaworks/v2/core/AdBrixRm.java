package com.igaworks.v2.core;

import lombok.SneakyThrows;

import org.json.JSONObject;

/**
 * The SDK facade's push types: the properties of a local push (shown after a delay by
 * AbxPushReceiver) and the listeners told when the user touches a push.
 */
public class AdBrixRm {

    public interface onTouchLocalPushListener {
        void onTouchLocalPush(String eventId);
    }

    public interface onTouchRemotePushListener {
        void onTouchRemotePush(String eventId);
    }

    /**
     * What both kinds of local push carry. The JSON form travels in the alarm's extras.
     */
    public abstract static class LocalPushProperties {
        /**
         * contentTitle and summaryText have setters but no getters, so they are read only through
         * toJSONObject.
         */
        private String contentTitle;
        private String contentText;
        private String bigContentTitle;
        private String summaryText;
        /**
         * A value never set stays 0.
         */
        private int second;
        private int eventId;

        public void setContentTitle(String contentTitle) { this.contentTitle = contentTitle; }
        public String getContentText() { return contentText; }
        public void setContentText(String contentText) { this.contentText = contentText; }
        public String getBigContentTitle() { return bigContentTitle; }
        public void setBigContentTitle(String bigContentTitle) { this.bigContentTitle = bigContentTitle; }
        public void setSummaryText(String summaryText) { this.summaryText = summaryText; }
        /** Seconds from now until the push shows. */
        public int getSecond() { return second; }
        public void setSecond(int second) { this.second = second; }
        public int getEventId() { return eventId; }
        public void setEventId(int eventId) { this.eventId = eventId; }

        @SneakyThrows
        public JSONObject toJSONObject() {
            return new JSONObject()
                    .put("contentTitle", contentTitle)
                    .put("contentText", contentText)
                    .put("bigContentTitle", bigContentTitle)
                    .put("summaryText", summaryText)
                    .put("second", second)
                    .put("eventId", eventId);
        }
    }

    public static class BigTextPushProperties extends LocalPushProperties {
        private String bigText;

        public void setBigText(String bigText) { this.bigText = bigText; }

        @SneakyThrows
        @Override
        public JSONObject toJSONObject() {
            // Builds on the base object, so the result holds the base keys plus bigText when it is
            // set.
            return super.toJSONObject().put("bigText", bigText);
        }
    }

    public static class BigPicturePushProperties extends LocalPushProperties {
        private String bigPictureUrl;

        public void setBigPictureUrl(String bigPictureUrl) { this.bigPictureUrl = bigPictureUrl; }

        @SneakyThrows
        @Override
        public JSONObject toJSONObject() {
            // Builds on the base object, so the result holds the base keys plus bigPictureUrl when
            // it is set.
            return super.toJSONObject().put("bigPictureUrl", bigPictureUrl);
        }
    }
}
