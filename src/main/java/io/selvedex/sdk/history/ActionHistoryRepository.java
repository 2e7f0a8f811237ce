/*
 * Stores action history that arrives as JSON in the ActionHistoryDbHelper table, and clears it
 * again. saveActions writes each entry as a synced row, so clearSyncedActions removes every row
 * this class has saved. Errors come back as Result values from ActionHistoryError rather than as
 * exceptions.
 */
package io.selvedex.sdk.history;

import android.content.Context;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.connection.Optional;
import io.selvedex.sdk.domain.model.ActionHistoryError;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.Success;
import io.selvedex.sdk.registry.DataRegistry;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActionHistoryRepository {
    public Context context;
    public ActionHistoryDbHelper dbHelper;
    
    public ActionHistoryRepository(Context context, DataRegistry config) {
        this.context = context;
        this.dbHelper = new ActionHistoryDbHelper(context);
    }
    
    public Result<Empty> clearSyncedActions() {
        try {
            // Deletes every synced row at once; unsynced rows are left in place.
            int deletedRows = dbHelper.getWritableDatabase().delete("ActionHistory", "IsServerSynced = 1", null);
            AbxLog.d("clearSyncedActionHistoryInLocalDB: Deleted row count = " + deletedRows, true);
            return Success.empty();
        } catch (Exception ex) {
            return ActionHistoryError.SQLITE_QUERY_ERROR.getError();
        }
    }
    
    /**
     * Entries are saved one by one, and a failed entry does not stop the loop: the remaining
     * entries are still inserted. The returned Result is the error if any entry failed, and
     * Success otherwise.
     */
    public Result<Empty> saveActions(@Nullable JSONArray actionHistoryList) {
        if (actionHistoryList == null) {
            return ActionHistoryError.NULL_RESPONSE_ERROR.getError();
        }
        Result<Empty> result = Success.empty();
        for (int i = 0; i < actionHistoryList.length(); i++) {
            try {
                JSONObject actionHistory = actionHistoryList.getJSONObject(i);
                // Missing keys fall back to the org.json opt defaults: empty strings, 0 for the
                // numbers and false for is_read.
                String historyId = actionHistory.optString("id");
                String actionType = actionHistory.optString("type");
                // contents is stored as its JSON text, with emptyString supplying the fallback
                // through orElseGet.
                String content =  Optional.of(actionHistory.optJSONObject("contents"))
                        .map(JSONObject::toString)
                        .orElseGet(ActionHistoryRepository::emptyString);
                long timeStamp = actionHistory.optLong("timestamp");
                String campaignId = actionHistory.optString("campaign_id");
                int campaignRevisionNO = actionHistory.optInt("campaign_revision_no");
                String stepId = actionHistory.optString("step_id");
                String cycleTime = actionHistory.optString("cycle_time");
                String groupCode = actionHistory.optString("action_group");
                // Every saved row is flagged synced, which makes it eligible for
                // clearSyncedActions and deleteActionHistory and exempt from
                // deleteOutdatedPushData.
                boolean isServerSynced = true;
                boolean isRead = actionHistory.optBoolean("is_read");
                
                dbHelper.insertActionHistory(historyId, actionType, content, timeStamp,
                        campaignId, campaignRevisionNO, stepId, cycleTime, groupCode, isServerSynced, isRead);
            } catch(Exception e) {
                // An element that is not a JSON object also lands here, since getJSONObject throws
                // for it.
                result = ActionHistoryError.SQLITE_QUERY_ERROR.getError();
            }
        }
        return result;
    }
    
    public static String emptyString() {
        return "";
    }
}
