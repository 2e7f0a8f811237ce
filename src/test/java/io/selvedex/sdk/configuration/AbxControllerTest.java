package io.selvedex.sdk.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import io.selvedex.sdk.api.ApiEndpoints;
import io.selvedex.sdk.data.DataKey;
import io.selvedex.sdk.data.DataUnit;
import io.selvedex.sdk.state.AbxSdkImpl;
import io.selvedex.sdk.state.DisabledSdk;
import io.selvedex.sdk.state.InitializingState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AbxControllerTest {
    /**
     * Exactly 22 characters, the shortest key the SDK accepts.
     */
    private static final String KEY = "0123456789abcdefghijkl";

    private final Application app = RuntimeEnvironment.getApplication();
    private final AbxController controller = AbxController.Holder.INSTANCE;

    @Before
    public void start() {
        // Nothing listens on port 1 here: the SDK's requests fail at once.
        ApiEndpoints.configUrlTemplate = "http://127.0.0.1:1/%s";
        ApiEndpoints.eventBulkUrl = "http://127.0.0.1:1/%s";
        ApiEndpoints.idsUrl = "http://127.0.0.1:1/ids";
        // The controller is one shared instance. These flags are reset so each test starts
        // uninitialized and not resumed.
        controller.initialized = false;
        controller.resumed = false;
        CoreWrapper.startController(app);
    }

    /**
     * Returns once an empty task submitted now has run. The assertions that follow rely on the
     * work queued earlier having run by then.
     */
    private void drain() throws Exception {
        controller.executor.submit(() -> { }).get();
    }

    @Test
    public void commandsWaitForInitializeAndTheFirstResumeAndAFailingOneDoesNotStopTheNext() throws Exception {
        List<String> ran = Collections.synchronizedList(new ArrayList<>());
        CoreWrapper.runInBackGroundInOrder(() -> ran.add("a"));
        CoreWrapper.runInBackGroundInOrder(() -> { throw new IllegalStateException("fails"); });
        CoreWrapper.runInBackGroundInOrder(() -> ran.add("b"));
        // A resume alone releases nothing: the commands still wait for initialize.
        CoreWrapper.onResume(Robolectric.buildActivity(Activity.class).get());
        drain();
        assertEquals(Collections.emptyList(), ran);
        assertTrue(controller.state instanceof InitializingState);

        // Keys shorter than 22 characters: the INITIALIZE that the others waited for disables.
        CoreWrapper.initialize(app, "short", "short");
        drain();
        // Both "a" and "b" ran in order, even though the command between them threw.
        assertEquals(Arrays.asList("a", "b"), ran);
        assertTrue(controller.state instanceof DisabledSdk);

        // Once initialize has run, new commands run without waiting.
        CoreWrapper.runInBackGroundInOrder(() -> ran.add("c"));
        drain();
        assertEquals(Arrays.asList("a", "b", "c"), ran);
    }

    @Test
    public void validKeysMakeTheSdkActiveAndAllStopFromConfigDisablesIt() throws Exception {
        CoreWrapper.initialize(app, KEY, KEY);
        drain();
        assertTrue(controller.state instanceof AbxSdkImpl);
        assertEquals(KEY, controller.registry.getString(DataKey.STRING_APPKEY, null));

        // The first resume of an active SDK opens its first session.
        CoreWrapper.onResume(Robolectric.buildActivity(Activity.class).get());
        drain();
        // The first session uses one id as first-open id, created session id and previous id.
        String firstOpen = controller.registry.getString(DataKey.STRING_LAST_FIRSTOPEN_ID, null);
        assertNotNull(firstOpen);
        assertEquals(firstOpen, controller.registry.getString(DataKey.STRING_LAST_CREATED_SESSION_ID, null));
        assertEquals(firstOpen, controller.registry.getString(DataKey.STRING_PREV_ID, null));

        // The state changes as soon as the value is put, with no drain in between.
        controller.registry.put(new DataUnit(DataKey.LONG_S3_CONFIG_SELVEDEX_ALL_STOP, 1L, 5, "config", true));
        assertTrue(controller.state instanceof DisabledSdk);
    }
}
