/*
 * Builds a UserHistory request from a freshly built CommonModel and the given action types. When
 * the id type is USER_ID, it also adds the user id from the component's user property store. For
 * any other id type the user id stays null. Unlike ActionHistoryProvider, the id type here is
 * fixed at construction, and this method raises no error of its own for a missing value.
 */
package io.selvedex.sdk.inapp;

import android.content.Context;

import io.selvedex.sdk.device.DynamicInfoCollector;
import io.selvedex.sdk.component.AbxComponent;
import io.selvedex.sdk.connection.TryCall;
import io.selvedex.sdk.connection.UserPropertyStore;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.UserHistory;
import io.selvedex.sdk.registry.DataRegistry;

import java.util.List;

public class UserHistoryProvider {

    public final DataRegistry store;
    public final Context context;
    public final DynamicInfoCollector info;
    public final AbxComponent components;
    public final ActionHistoryIdType idType;
    public final List<String> actionTypes;

    public UserHistoryProvider(DataRegistry store, Context context,
                               DynamicInfoCollector info, AbxComponent components,
                               ActionHistoryIdType idType, List<String> actionTypes,
                               int lastUpdateOptQueueCount, int lastGetOptDSRequestDataCount,
                               long lastGetOptDSRequestTime) {
        this.store = store;
        this.context = context;
        this.info = info;
        this.components = components;
        this.idType = idType;
        this.actionTypes = actionTypes;
    }

    public static String getUserId(UserPropertyStore userPropertyStore) {
        // The cast throws ClassCastException if the stored value is not a String.
        return (String) userPropertyStore.properties.get("user_id");
    }

    // stored values carry a type prefix such as "string:"
    public static String stripStringPrefix(String value) {
        // Removes every occurrence of "string:", e.g. "string:u1" becomes "u1".
        return value.replace("string:", "");
    }

    public UserHistory buildModel() {
        CommonModelProvider commonModelProvider = new CommonModelProvider(store, context, info);
        String userId = null;

        if (idType == ActionHistoryIdType.USER_ID) {
            // If the lookup fails or finds no user id, the chain ends in null and the request
            // carries no user id.
            userId = TryCall.attempt(components::getUserPropertyStore)
                    .map(UserHistoryProvider::getUserId)
                    .map(UserHistoryProvider::stripStringPrefix)
                    .orElse(null);
        }

        return new UserHistory(
                commonModelProvider.buildCommon(),
                actionTypes,
                0,
                0,
                0L,
                0L,
                false,
                userId
        );
    }
}
