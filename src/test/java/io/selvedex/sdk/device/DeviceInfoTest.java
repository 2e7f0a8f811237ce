package io.selvedex.sdk.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.selvedex.sdk.component.AbxComponentImpl;
import io.selvedex.sdk.data.DataKey;
import io.selvedex.sdk.data.DataUnit;
import io.selvedex.sdk.event.EventRecord;
import io.selvedex.sdk.inapp.CommonModelProvider;
import io.selvedex.sdk.registry.DataRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    @Test
    public void collectorsFillTheCommonBlockAndTellTheJob() throws Exception {
        AbxComponentImpl component = new AbxComponentImpl();
        component.context = RuntimeEnvironment.getApplication();
        DataRegistry registry = component.getDataRegistry();
        // A stored GAID is needed so that finding no advertising id counts as a change.
        registry.put(new DataUnit(DataKey.STRING_GAID, "old-gaid", 5, "test", true));
        List<String> told = new ArrayList<>();
        // The static collector is started before it handles. The order in told shows the static
        // job is told before the dynamic one.
        component.getStaticInfoCollector().start();
        component.getStaticInfoCollector().handle(() -> told.add("static"));
        DynamicInfoCollector dynamic = component.getDynamicInfoCollector();
        List<EventRecord> events = new ArrayList<>();
        // This observer collects the events the dynamic collector emits, such as adid_changed.
        dynamic.observers.add(events::add);
        dynamic.handle(() -> told.add("dynamic"));
        assertEquals(List.of("static", "dynamic"), told);

        // No advertising id here: the stored GAID changed to none, the ADID falls back to the
        // UUID and the IGAW id hashes it.
        assertEquals("adid_changed", events.get(0).name);
        // The previous GAID is reported with its "string:" type prefix.
        assertEquals("string:old-gaid", events.get(0).attributes.get("prev_gaid"));
        String uuid = registry.getString(DataKey.STRING_UUID, null);
        // In Seoul, whose short zone name is KST rather than GMT+09:00.
        TimeZone zone = TimeZone.getDefault();
        // Seoul is UTC+9, so the offset is 9 * 60 = 540 minutes. The finally block restores the
        // zone so other tests keep theirs.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Seoul"));
        JSONObject common;
        try {
            common = new CommonModelProvider(registry, component.context, dynamic).buildCommon().getJson();
        } finally {
            TimeZone.setDefault(zone);
        }
        JSONObject identity = common.getJSONObject("identity");
        assertEquals("uuid:" + uuid, identity.getString("adid"));
        // With no advertising id, the GAID is an empty string and the opt-out flag is true.
        assertEquals("", identity.getString("gaid"));
        assertTrue(identity.getBoolean("ad_id_opt_out"));
        // The IGAW id is "iga:" followed by 32 lowercase hex digits.
        assertTrue(identity.getString("igaw_id").matches("iga:[0-9a-f]{32}"));
        assertTrue(identity.has("push_enable"));
        JSONObject device = common.getJSONObject("device_info");
        assertEquals("and", device.getString("platform"));
        assertTrue(device.getString("resolution").matches("\\d+x\\d+"));
        assertEquals(540, device.getInt("time_zone_offset"));
        assertTrue(device.has("os") && device.has("language") && device.has("battery_level"));
        assertEquals(component.context.getPackageName(), common.getString("package_name"));
        assertEquals("2.3.1.2", common.getString("sdk_version"));
    }
}
