/*
 * Assembles the InAppMessageConfig request from stored settings and the caller's actions. build
 * reads the fetch mode and, only in user-id mode, pulls the user id from the component's
 * UserPropertyStore. It then adds the common model, the stored checksum and a fixed table of the
 * content types each display form supports.
 */
package io.selvedex.sdk.inapp;

import android.content.Context;

import io.selvedex.sdk.component.AbxComponent;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.connection.TryCall;
import io.selvedex.sdk.connection.UserPropertyStore;
import io.selvedex.sdk.device.DynamicInfoCollector;
import io.selvedex.sdk.domain.model.CommonModel;
import io.selvedex.sdk.domain.model.DfnInAppMessageFetchMode;
import io.selvedex.sdk.domain.model.InAppMessageConfig;
import io.selvedex.sdk.data.DataKey;
import io.selvedex.sdk.registry.DataRegistry;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class InAppMessageBuilder {
    public final Context context;
    public final DynamicInfoCollector info;
    public final AbxComponent components;
    public final DataRegistry config;
    public final JSONArray actions;
    
    public  InAppMessageBuilder(DataRegistry config, Context context, DynamicInfoCollector info,
                                AbxComponent components,
                                JSONArray actions) {
        this.config = config;
        this.context = context;
        this.info = info;
        this.components = components;
        this.actions = actions;
    }
    
    public InAppMessageConfig build() {
        
        // Stays null unless the stored fetch mode maps to USER_ID. An unset mode is read as -1
        // before fromInteger converts it.
        String userId = null;
        if (DfnInAppMessageFetchMode.USER_ID == DfnInAppMessageFetchMode.fromInteger(
                config.getInt(DataKey.INT_IN_APP_MESSAGE_FETCH_MODE_VALUE,
                        -1))) {
            
            // getUserId reads the "user_id" property and removeStringPrefix strips its type
            // marker; orElse(null) is the fallback.
            userId = TryCall.attempt(this.components::getUserPropertyStore)
                    .map(InAppMessageBuilder::getUserId)
                    .map(InAppMessageBuilder::removeStringPrefix)
                    .orElse(null);
            
        }
        
        CommonModel commonModel = new CommonModelProvider(config, context, info).buildCommon();
        // An unset checksum is sent as an empty string.
        String checksum = config.getString(DataKey.STRING_IN_APP_MESSAGE_CHECKSUM, "");
        
        //supportedTypes Setting.
        JSONArray full_screen = new JSONArray();
        JSONArray modal = new JSONArray();
        JSONArray sticky_banner = new JSONArray();
        JSONObject supportedTypes = new JSONObject();
        
        // Result: full_screen supports image, image_and_text and scrollable_image; modal supports
        // image, image_and_text and text; sticky_banner supports only image_and_text.
        full_screen.put("image");
        full_screen.put("image_and_text");
        full_screen.put("scrollable_image");
        
        modal.put("image");
        modal.put("image_and_text");
        modal.put("text");
        
        sticky_banner.put("image_and_text");
        
        // org.json declares JSONException on put, hence the catch; the keys here are fixed and
        // non-null.
        try {
            supportedTypes.put("full_screen", full_screen);
            supportedTypes.put("modal", modal);
            supportedTypes.put("sticky_banner", sticky_banner);
        } catch (Exception e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }
        
        return new InAppMessageConfig(commonModel, checksum, userId, actions, supportedTypes);
    }
    
    public static String getUserId(UserPropertyStore userProperties) {
        // The cast throws ClassCastException if the stored value is not a String.
        return (String) userProperties.properties.get("user_id");
    }
    
    public static String removeStringPrefix(String userId) {
        String typePrefix = "string:";
        // replace removes every occurrence, not just a leading one; "string:abc123" becomes
        // "abc123".
        return userId.replace(typePrefix, "");
    }
    
}
