/*
 * Builds the set of event names the SDK treats as reserved. The constructor fills a new HashSet,
 * so each instance has its own set of 32 names.
 */
package io.selvedex.sdk.device;

import java.util.HashSet;

public class ReservedEvents {
    /**
     * Public and mutable. Lookups are exact and case-sensitive, so "Login" is not a member.
     */
    public HashSet<String> names;

    public ReservedEvents() {
        names = new HashSet<>();

        // HashSet does not keep insertion order, so iterating names gives no defined order.
        names.add("start_session");
        names.add("end_session");
        names.add("daily_first_open");
        names.add("user_property_changed");
        names.add("login");
        names.add("logout");
        names.add("deeplink_open");
        names.add("adid_changed");
        names.add("level_achieved");
        names.add("tutorial_completed");
        names.add("character_created");
        names.add("stage_cleared");
        names.add("sign_up");
        names.add("use_credit");
        names.add("app_update");
        names.add("invite");
        names.add("purchase");
        names.add("refund");
        names.add("add_to_cart");
        names.add("add_to_wishlist");
        names.add("product_view");
        names.add("category_view");
        names.add("review_order");
        names.add("search");
        names.add("share");
        names.add("view_home");
        names.add("list_view");
        names.add("cart_view");
        names.add("paymentinfo_added");
        names.add("set_push");
        names.add("open_push");
        names.add("in_app_message_action");
    }

}
