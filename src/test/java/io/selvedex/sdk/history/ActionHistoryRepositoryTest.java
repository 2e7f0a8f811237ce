package io.selvedex.sdk.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.selvedex.sdk.domain.model.ActionHistory;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActionHistoryRepositoryTest {

    @Test
    public void savedServerHistoryIsQueriedByTypeAndClearedOnceSynced() throws Exception {
        ActionHistoryRepository repository = new ActionHistoryRepository(RuntimeEnvironment.getApplication(), null);
        JSONArray fromServer = new JSONArray("[{\"id\":\"h1\",\"type\":\"push\",\"timestamp\":200,"
                + "\"contents\":{\"title\":\"t\"},\"action_group\":\"g\",\"is_read\":true},"
                + "{\"id\":\"h2\",\"type\":\"in_app_message\",\"timestamp\":100}]");

        // Entries saved from the server are marked as synced.
        assertTrue(repository.saveActions(fromServer).isSucceeded());

        List<ActionHistory> push = repository.dbHelper.queryActionHistoryByTypes(Arrays.asList("push"));
        assertEquals(1, push.size());
        assertEquals("h1", push.get(0).historyId);
        // Contents are kept as JSON text.
        assertEquals("{\"title\":\"t\"}", push.get(0).contents);
        assertTrue(push.get(0).isRead && push.get(0).isServerSynced);
        // The last server timestamp is the largest saved: 200 of 200 and 100.
        assertEquals(200, repository.dbHelper.getLastServerTimestamp());
        // With both types asked for, the page holds one of the two rows.
        assertEquals(1, repository.dbHelper.queryActionHistoryPage(1, 1,
                Arrays.asList("push", "in_app_message")).size());

        // Both entries came from the server, so clearing synced actions removes them both.
        assertTrue(repository.clearSyncedActions().isSucceeded());
        assertTrue(repository.dbHelper.queryActionHistoryByTypes(Arrays.asList("push", "in_app_message")).isEmpty());
        // The helper is closed so the next test opens its own database.
        repository.dbHelper.close();
    }

    @Test
    public void aBadEntryFailsTheSaveButTheOthersAreKept() throws Exception {
        ActionHistoryRepository repository = new ActionHistoryRepository(RuntimeEnvironment.getApplication(), null);
        // The entry 1 is not an object, so the save reports failure, yet h3 is still stored. Null
        // input also fails.
        assertFalse(repository.saveActions(new JSONArray("[1,{\"id\":\"h3\",\"type\":\"push\"}]")).isSucceeded());
        assertFalse(repository.saveActions(null).isSucceeded());
        assertEquals(1, repository.dbHelper.queryActionHistoryByTypes(Arrays.asList("push")).size());
        repository.dbHelper.close();
    }
}
