package io.selvedex.sdk.event;

import io.selvedex.sdk.utils.CommonUtils;

import java.util.Map;

import javax.annotation.Nullable;

public class EventRecord
{
    public final String dataKey;
    public String uuid;
    public final String eventName;
    public final String category;
    public @Nullable Map<String,Object> attributes;
    public final long startTime;
    public final long endTime;
    public final long sentCount;
    public final long retryCount;
    public String createdDate;

    public EventRecord(String uuid, String dataKey, String eventName, String category, @Nullable Map<String,Object> attributes, long startTime, long endTime,
            long sentCount, long retryCount, String createdDate)
    {
        // The return value is discarded; only the last constructor uses the timestamp it computes.
        CommonUtils.getCurrentUTCInDBFormat();
        this.dataKey = dataKey;

        this.uuid = uuid;
        this.eventName = eventName;
        this.category = category;
        this.attributes = attributes;
        this.startTime = startTime;
        this.endTime = endTime;
        this.sentCount = sentCount;
        this.retryCount = retryCount;
        this.createdDate = createdDate;
    }

    /**
     * Ignores dataKey and attributes and always stores null for both, with zero sent and retry
     * counts.
     */
    public EventRecord(String uuid, String dataKey, String eventName, String category, @Nullable Map<String,Object> attributes, long startTime, long endTime,
            String createdDate)
    {
        CommonUtils.getCurrentUTCInDBFormat();

        this.dataKey = null;
        this.uuid = uuid;
        this.eventName = eventName;
        this.category = category;
        this.attributes = null;
        this.startTime = startTime;
        this.endTime = endTime;
        this.sentCount = 0;
        this.retryCount = 0;
        this.createdDate = createdDate;
    }

    /**
     * Builds a new record with a generated uuid and the current UTC time as its creation date.
     */
    public EventRecord(String eventName, String category, @Nullable Map<String,Object> attributes, long startTime, long endTime) {
        // One time reading feeds both the uuid and createdDate so they agree; the createdDate
        // local above is unused.
        long currentTime = System.currentTimeMillis();
        String createdDate = CommonUtils.getCurrentUTCInDBFormat();

        this.dataKey = null;
        this.uuid = CommonUtils.randomUUIDWithCurrentTime(currentTime);
        this.eventName = eventName;
        this.category = category;
        this.attributes = attributes;
        this.startTime = startTime;
        this.endTime = endTime;
        this.sentCount = 0;
        this.retryCount = 0;
        this.createdDate = CommonUtils.getCurrentUTCInDBFormat(currentTime);
    }
}
