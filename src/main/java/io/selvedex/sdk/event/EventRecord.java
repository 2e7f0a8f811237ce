/*
 * Holds one recorded event: its group and name, an optional attribute map, start and end times,
 * session and event order numbers, its own id, a previous id and a creation timestamp string.
 * Three constructors fill it. The first stores every value it is given. The second drops prevId
 * and attributes. The third builds a fresh record with a time-based id and a creation date taken
 * from the same clock reading.
 */
package io.selvedex.sdk.event;

import io.selvedex.sdk.utils.CommonUtils;

import java.util.Map;

import javax.annotation.Nullable;

public class EventRecord
{
    public final String prevId;
    /**
     * Apart from attributes, uuid and createdDate are the only non-final fields, so they can be
     * reassigned after construction.
     */
    public String uuid;
    public final String group;
    public final String name;
    public @Nullable Map<String,Object> attributes;
    public final long startTime;
    public final long endTime;
    public final long sessionOrderNo;
    public final long eventOrderNo;
    public String createdDate;

    public EventRecord(String uuid, String prevId, String group, String name, @Nullable Map<String,Object> attributes, long startTime, long endTime,
            long sessionOrderNo, long eventOrderNo, String createdDate)
    {
        CommonUtils.getCurrentUTCInDBFormat();
        this.prevId = prevId;

        this.uuid = uuid;
        this.group = group;
        this.name = name;
        this.attributes = attributes;
        this.startTime = startTime;
        this.endTime = endTime;
        this.sessionOrderNo = sessionOrderNo;
        this.eventOrderNo = eventOrderNo;
        this.createdDate = createdDate;
    }

    /**
     * Ignores prevId and attributes and always stores null for both, with zero session and event
     * order numbers.
     */
    public EventRecord(String uuid, String prevId, String group, String name, @Nullable Map<String,Object> attributes, long startTime, long endTime,
            String createdDate)
    {
        CommonUtils.getCurrentUTCInDBFormat();

        this.prevId = null;
        this.uuid = uuid;
        this.group = group;
        this.name = name;
        this.attributes = null;
        this.startTime = startTime;
        this.endTime = endTime;
        this.sessionOrderNo = 0;
        this.eventOrderNo = 0;
        this.createdDate = createdDate;
    }

    public EventRecord(String group, String name, @Nullable Map<String,Object> attributes, long startTime, long endTime) {
        // One clock reading feeds both the id and createdDate, so the two describe the same
        // instant.
        long currentTime = System.currentTimeMillis();
        String createdDate = CommonUtils.getCurrentUTCInDBFormat();

        this.prevId = null;
        this.uuid = CommonUtils.randomUUIDWithCurrentTime(currentTime);
        this.group = group;
        this.name = name;
        this.attributes = attributes;
        this.startTime = startTime;
        this.endTime = endTime;
        this.sessionOrderNo = 0;
        this.eventOrderNo = 0;
        this.createdDate = CommonUtils.getCurrentUTCInDBFormat(currentTime);
    }
}
