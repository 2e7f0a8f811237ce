/*
 * Produces an ActionHistoryDeleteRequest from three sources: a CommonModel built by
 * CommonModelProvider, the app key and ADID held in the DataRegistry, and a user id read from the
 * component's user property store. buildModel builds the common model before anything else, so its
 * side effects run even when the method later throws for a missing app key or id. The id type is
 * the only field this class changes between calls.
 */
package io.selvedex.sdk.inapp;

import android.content.Context;

import io.selvedex.sdk.device.DynamicInfoCollector;
import io.selvedex.sdk.component.AbxComponent;
import io.selvedex.sdk.connection.TryCall;
import io.selvedex.sdk.connection.UserPropertyStore;
import io.selvedex.sdk.domain.model.ActionHistoryDeleteRequest;
import io.selvedex.sdk.domain.model.ActionHistoryError;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.CommonModel;
import io.selvedex.sdk.registry.DataRegistry;

import javax.annotation.Nullable;

import static io.selvedex.sdk.data.DataKey.*;

/**
 * Builds the action-history delete request. idType may be null here and is then fixed on the first
 * buildModel call, so later calls reuse that choice.
 */
public class ActionHistoryProvider {

    public final DataRegistry store;
    public final Context context;
    public final DynamicInfoCollector info;
    public final AbxComponent components;
    @Nullable
    public ActionHistoryIdType idType;
    @Nullable
    public final String historyId;
    public final long timestamp;

    public ActionHistoryProvider(
            DataRegistry store,
            Context context,
            DynamicInfoCollector info,
            AbxComponent components,
            @Nullable ActionHistoryIdType idType,
            @Nullable String historyId,
            long timestamp
    ) {
        this.store = store;
        this.context = context;
        this.info = info;
        this.components = components;
        this.idType = idType;
        this.historyId = historyId;
        this.timestamp = timestamp;
    }

    public static String getUserId(UserPropertyStore userPropertyStore) {
        // The cast throws ClassCastException if the stored value is not a String.
        return (String) userPropertyStore.properties.get("user_id");
    }

    // stored values carry a type prefix such as "string:"
    public static String stripStringPrefix(String value) {
        // String.replace removes every occurrence, not just a leading one: "string:abc" becomes
        // "abc", and "a string:b" becomes "a b".
        return value.replace("string:", "");
    }

    public ActionHistoryDeleteRequest buildModel() {
        CommonModel common = new CommonModelProvider(store, context, info).buildCommon();

        String appKey = store.getString(STRING_APPKEY, null);
        String adid = store.getString(STRING_ADID, null);

        String userId = TryCall.attempt(components::getUserPropertyStore)
                .map(ActionHistoryProvider::getUserId)
                .map(ActionHistoryProvider::stripStringPrefix)
                .orElse(null);

        // set ActionHistoryIdType
        if (idType == null) {
            // Example: the first call finds user id "u1", so USER_ID is kept; if a later call
            // finds no user id, id is null and NULL_ID_ERROR is thrown rather than falling back to
            // the ADID.
            idType = userId != null ? ActionHistoryIdType.USER_ID : ActionHistoryIdType.ADID;
        }

        // set id
        String id = idType == ActionHistoryIdType.ADID ? adid : userId;

        // The app key is checked first, so when both it and the id are missing the caller sees
        // NO_APPKEY_ERROR.
        if (appKey == null) {
            throw new RuntimeException(ActionHistoryError.NO_APPKEY_ERROR.getErrorMessage());
        }

        if (id == null) {
            throw new RuntimeException(ActionHistoryError.NULL_ID_ERROR.getErrorMessage());
        }

        return new ActionHistoryDeleteRequest(
                idType,
                appKey,
                id,
                historyId,
                timestamp,
                common
        );
    }
}
