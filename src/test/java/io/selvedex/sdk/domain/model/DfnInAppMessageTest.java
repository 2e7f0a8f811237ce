package io.selvedex.sdk.domain.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DfnInAppMessageTest {
    /**
     * One campaign with two buttons. The first has every field, and the second has only its text.
     * The banner's click action has an empty argument.
     */
    private static final String CAMPAIGNS = "{\"data\":{\"in_app_messages\":[{\"campaign_id\":\"c1\","
            + "\"type\":\"modal\",\"triggers\":[{\"type\":\"event\",\"evt\":\"login\",\"priority\":2}],"
            + "\"contents\":{\"buttons\":[{\"text\":\"OK\",\"text_color\":\"#111111\",\"button_id\":\"b1\","
            + "\"click_action\":{\"action_id\":\"a1\",\"action_type\":\"deeplink_and_close\",\"action_arg\":\"app://x\"}},"
            + "{\"text\":\"Close\"}],"
            + "\"sticky_banner_option\":{\"align\":\"top\",\"click_action\":{\"action_type\":\"close\",\"action_arg\":\"\"}}}}]}}";

    @Test
    public void buttonAndBannerFieldsReadThroughTheirMappers() {
        List<DfnInAppMessage> messages = DfnInAppMessage.fromJSON(CAMPAIGNS);
        DfnInAppMessage message = messages.get(0);

        assertEquals("c1", message.getCampaignId());
        assertEquals(2, message.getNumberOfButtons());
        assertEquals("OK", message.getButtonText(0));
        assertEquals("b1", message.getButtonId(0));
        assertEquals("a1", message.getButtonActionID(0));
        assertEquals("deeplink_and_close", message.getButtonActionType(0));
        assertEquals("app://x", message.getButtonActionArgument(0));
        assertEquals("#111111", message.getButtonTextColor(0));
        assertEquals("top", message.getStickyBannerAlign());
        // The getter names are spelled as declared ("Stick", "Boarder") and must be called that
        // way.
        assertEquals("close", message.getStickBannerClickActionActionType());
        assertEquals("", message.getStickBannerClickOptionActionArg());
    }

    @Test
    public void missingFieldsGiveNullOrTheDefaultColour() {
        DfnInAppMessage message = DfnInAppMessage.fromJSON(CAMPAIGNS).get(0);

        // The second button has no click_action, so its type is null. Index 2 is past the end and
        // also gives null rather than throwing.
        assertNull(message.getButtonActionType(1));
        assertNull(message.getButtonText(2));
        // Colours missing from the JSON fall back to white for the background and black for the
        // border and text.
        assertEquals("#FFFFFF", message.getButtonBackgroundColor(0));
        assertEquals("#000000", message.getButtonBoarderColor(1));
        assertEquals("#000000", message.getButtonTextColor(1));
        // A message without a scrollable image option gives null.
        assertNull(message.getScrollableImageOptionAlign());
    }
}
