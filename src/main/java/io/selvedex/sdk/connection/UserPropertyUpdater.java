/*
 * Merges a JSON object of user properties into UserPropertyStore under a limit on the number of
 * keys. Both methods truncate the input through CommonUtils, convert it with
 * parseValueWithDataType using PREFIX, and compare each key against a snapshot taken before the
 * loop. They queue accepted keys on one DomainEvent and hand it to applyChanges once.
 * updateIfAbsent keeps existing values while updateAll overwrites them, and key rules such as dash
 * rewriting are applied later by applyChanges.
 */
package io.selvedex.sdk.connection;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.config.S3ConfigHandler;
import io.selvedex.sdk.domain.model.DomainEvent;
import io.selvedex.sdk.domain.model.SessionPayload;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.utils.CommonUtils;
import logging.ErrorLogger;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class UserPropertyUpdater {

    public DataRegistry storage;

    public UserPropertyStore userProperties;

    public AbxDatabaseHelper dbHelper;

    public EventPackageQueue packageQueue;

    public UserPropertyUpdater(DataRegistry storage, UserPropertyStore userProperties,
                                  AbxDatabaseHelper dbHelper, EventPackageQueue packageQueue) {
        this.storage = storage;
        this.userProperties = userProperties;
        this.dbHelper = dbHelper;
        this.packageQueue = packageQueue;
    }

    /** 유저 속성을 저장하는 부분임
     * If the same key exists, it is not overwritten. If it does not exist, it is saved
     */
    public final void updateIfAbsent(JSONObject jsonParam) {
        try {

            DomainEvent event = new DomainEvent();

            SessionPayload userPropertyShot = userProperties.getSnapshot();

            JSONObject json =  CommonUtils.truncate(jsonParam);

            json = CommonUtils.parseValueWithDataType(json, CommonUtils.FixType.PREFIX);

            Iterator keys = json.keys();
            // Counts the stored keys plus the new ones queued so far, measured against
            // S3ConfigHandler's propertyMaxSize.
            int propertySize = userPropertyShot.properties.size();

            keyloop:
            while (keys.hasNext()) {

                String key = keys.next().toString();

                S3ConfigHandler configHandler = S3ConfigHandler.InstanceHolder.instance;
                // Reaching the limit ends the loop for all remaining keys. With a limit of 100, 98
                // stored keys and three new keys in the payload, the first two are queued and the
                // third stops iteration.
                if (propertySize >= configHandler.propertyMaxSize) {
                    AbxLog.d("UserProperties reaches MAX_PROPERTY_KEYS: " + configHandler.propertyMaxSize, true);
                    break keyloop;
                }

                if (userPropertyShot.properties.containsKey(key)) {
                    // 이미 있는 키는 덮어쓰지 않고 기존 데이터를 유지
                } else {
                    event.addChange(key, json.get(key));
                    propertySize++;
                }

            }

            // A JSONException from conversion or json.get skips this call, so the whole batch is
            // dropped.
            userProperties.applyChanges(event);

        } catch (JSONException e) {
            ErrorLogger.log(e, true);
        }
    }

    /**
     * Overwrite existing values with the payload. If there is no value with that key, add it
     */
    public final void updateAll(JSONObject jsonParam) {
        try {

            DomainEvent event = new DomainEvent();

            SessionPayload userPropertyShot = userProperties.getSnapshot();

            JSONObject json =  CommonUtils.truncate(jsonParam);
            json = CommonUtils.parseValueWithDataType(json, CommonUtils.FixType.PREFIX);

            Iterator keys = json.keys();
            // As in updateIfAbsent, only new keys count toward the limit; existing keys are always
            // overwritten.
            int propertySize = userPropertyShot.properties.size();

            keyloop:
            while (keys.hasNext()) {

                String key = keys.next().toString();
                boolean isNewKey = !userPropertyShot.properties.containsKey(key);

                S3ConfigHandler configHandler = S3ConfigHandler.InstanceHolder.instance;
                // Only the over-limit new key is skipped and the loop goes on. With 100 stored
                // keys at a limit of 100, {"old":1,"fresh":2} queues old and drops fresh.
                if (isNewKey && propertySize >= configHandler.propertyMaxSize) {
                    AbxLog.d("UserProperties reaches MAX_PROPERTY_KEYS: " + configHandler.propertyMaxSize, true);
                    continue keyloop;
                }

                event.addChange(key, json.get(key));
                if (isNewKey) {
                    propertySize++;
                }

            }

            userProperties.applyChanges(event);

        } catch (JSONException e) {
            ErrorLogger.log(e, true);
        }
    }

}
