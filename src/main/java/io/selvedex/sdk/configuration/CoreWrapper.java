/*
 * Static entry points that the host app calls for settings, events, user properties, in-app
 * messages, action history, deeplinks and data deletion, all routed to the single AbxController
 * instance. Setters wrap each value in a DataUnit and pass it to controller.putData, while getters
 * read the controller's DataRegistry directly and fall back to fixed defaults when the registry is
 * null or throws. Event methods first ask the controller to trigger in-app messages for the
 * event's group and name, then log an EventRecord; most other operations go to controller.submit
 * with a Command and their arguments. startController must run before the registry-backed getters
 * can return stored values, because it creates the component, executor, queues, registry and
 * initial state. setServerMode rewrites the static URL fields of ApiEndpoints from manifest
 * meta-data.
 */
package io.selvedex.sdk.configuration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.igaworks.v2.core.push.PushEventDatabase;

import io.selvedex.sdk.api.ApiEndpoints;
import io.selvedex.sdk.api.SdkApi;
import io.selvedex.sdk.component.AbxComponent;
import io.selvedex.sdk.component.AbxComponentImpl;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.config.ConfigState;
import io.selvedex.sdk.config.S3ConfigHandler;
import io.selvedex.sdk.connection.DeeplinkObservable;
import io.selvedex.sdk.connection.DeferredDeeplinkObservable;
import io.selvedex.sdk.connection.InAppMessageClickObservable;
import io.selvedex.sdk.connection.UploadScheduler;
import io.selvedex.sdk.connection.OsPushEnableObservable;
import io.selvedex.sdk.connection.InAppMessageAutoFetchObservable;
import io.selvedex.sdk.connection.PushOpenStore;
import io.selvedex.sdk.connection.TryCall;
import io.selvedex.sdk.data.DataKey;
import io.selvedex.sdk.data.DataUnit;
import io.selvedex.sdk.state.InitializingState;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.domain.model.DfnInAppMessageFetchMode;
import io.selvedex.sdk.domain.model.DomainEvent;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.SessionPayload;
import io.selvedex.sdk.event.EventRecord;
import io.selvedex.sdk.domain.function.MapFunction;
import io.selvedex.sdk.helper.SelvedexUtils;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.data.FunctionHelper;
import app.data.ImageMapper;
import app.selvedex.DataRegistrySupplier;
import app.selvedex.ErrorLogger;
import app.selvedex.ControllerRunnable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static and works on shared singletons (AbxController, UploadScheduler,
 * ConfigState and the observables), so this class keeps no state of its own.
 */
public class CoreWrapper {

	public static Boolean alwaysFalse() { return false; }

	// Configuration
	public static void setServerMode(Context context) {
		// Picks one of three endpoint sets from the server-mode integer and the region string,
		// lets a server-url meta-data value replace the bases, and only then builds every path URL
		// from those bases, so the derived URLs always reflect the override. Example: mode 0,
		// region ap2, no override takes the live branch with the second host of each pair, and
		// eventBulkUrl becomes that event base plus the bulk path with one %s slot.
		int serverMode = getServerMode(context);
		String region = getRegion(context);
		List<String> reservedKeys = ApiEndpoints.reservedKeys;
		// Only the exact string ap1 selects the first host of each pair; the empty string that
		// getRegion returns on failure, or null for a missing key, selects the second.
		boolean isAp1 = "ap1".equals(region);
		// 1: dev server, 2: stage server, anything else: live server
		if(serverMode == 1) {
			ApiEndpoints.eventBaseUrl = isAp1 ?
					"https://ap1.event-qa.tracking.example" :
					"https://ap2.event-qa.tracking.example";
			ApiEndpoints.campaignsUrl = isAp1 ?
					"http://iam-api-dev.ap1.gf.tracking.example/api/v6/inappmessage/campaigns/get" :
					"http://iam-api-dev.ap2.gf.tracking.example/api/v6/inappmessage/campaigns/get";
			ApiEndpoints.gdprBaseUrl = isAp1 ?
					"https://gdpr-qa.tracking.example" :
					"https://gdpr-qa.analytics.example";
			ApiEndpoints.webApiBaseUrl = isAp1 ?
					"https://web-api-dev.ap1.gf.tracking.example" :
					"https://web-api-dev.ap2.gf.tracking.example";
			// In dev mode idsUrl is built here and again at the end of the method. Both use the
			// same eventBaseUrl, so the result is the same.
			ApiEndpoints.idsUrl = ApiEndpoints.eventBaseUrl + ApiEndpoints.idsPath;
			// The config template keeps a single %s slot that a later String.format call must
			// fill; every branch and the override keep that slot.
			ApiEndpoints.configUrlTemplate = "https://static.analytics.example/dev/sdk.config/%s/config.json";
			AbxLog.d("END POINT is changed from ABX_LIVE_SERVER to ABX_DEV_SERVER" +
					(isAp1 ? "_SEOUL" : ""), true);
		} else if(serverMode == 2) {
			// Stage differs from live only in eventBaseUrl and in always logging the switch; the
			// campaign, GDPR, web API and config values match the live branch.
			ApiEndpoints.eventBaseUrl = isAp1 ?
					"https://ap1.event-stage.tracking.example" :
					"https://ap2.event-stage.tracking.example";
			ApiEndpoints.campaignsUrl = isAp1 ?
					"https://iam-api.ap1.gf.tracking.example/api/v6/inappmessage/campaigns/get" :
					"https://iam-api.gf.analytics.example/api/v6/inappmessage/campaigns/get";
			ApiEndpoints.gdprBaseUrl = isAp1 ?
					"https://gdpr.tracking.example" :
					"https://gdpr.analytics.example";
			ApiEndpoints.webApiBaseUrl = isAp1 ?
					"https://web-api.ap1.gf.tracking.example" :
					"https://web-api.ap2.gf.tracking.example";
			ApiEndpoints.configUrlTemplate = "https://static.analytics.example/prod/sdk.config/%s/config.json";
			AbxLog.d("END POINT is changed from ABX_LIVE_SERVER to ABX_STAGE_SERVER" +
					(isAp1 ? "_SEOUL" : ""), true);
		} else {
			// Any mode other than 1 or 2 lands here, including the 0 that getServerMode returns
			// when the meta-data entry is missing; the switch is logged only for ap1.
			ApiEndpoints.eventBaseUrl = isAp1 ?
					"https://ap1.event.tracking.example" :
					"https://ap2.event.tracking.example";
			ApiEndpoints.campaignsUrl = isAp1 ?
					"https://iam-api.ap1.gf.tracking.example/api/v6/inappmessage/campaigns/get" :
					"https://iam-api.gf.analytics.example/api/v6/inappmessage/campaigns/get";
			ApiEndpoints.gdprBaseUrl = isAp1 ?
					"https://gdpr.tracking.example" :
					"https://gdpr.analytics.example";
			ApiEndpoints.webApiBaseUrl = isAp1 ?
					"https://web-api.ap1.gf.tracking.example" :
					"https://web-api.ap2.gf.tracking.example";
			ApiEndpoints.configUrlTemplate = "https://static.analytics.example/prod/sdk.config/%s/config.json";
			if (isAp1) {
				AbxLog.d("END POINT is changed from ABX_LIVE_SERVER to ABX_LIVE_SERVER_SEOUL", true);
			}
		}
		// Meta-data SelvedexServerUrl (a base url) puts every server of the SDK there.
		String serverUrl = null;
		// A missing package, a null metaData bundle or any other failure is swallowed and leaves
		// serverUrl null, so the branch values above stand.
		try {
			serverUrl = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData.getString("SelvedexServerUrl");
		} catch (Exception ignored) {}
		if (serverUrl != null) {
			// One base URL replaces the event, GDPR and web API bases together; the campaign URL
			// and config template are rebuilt from it with their own paths, and idsUrl is rebuilt
			// from the new event base at the end.
			ApiEndpoints.eventBaseUrl = ApiEndpoints.gdprBaseUrl = ApiEndpoints.webApiBaseUrl = serverUrl;
			ApiEndpoints.campaignsUrl = serverUrl + "/api/v6/inappmessage/campaigns/get";
			ApiEndpoints.configUrlTemplate = serverUrl + "/prod/sdk.config/%s/config.json";
		}
		// The bulk, deferred-deeplink and drworks URLs each keep one %s slot, and the device and
		// user action-history URLs keep two, for callers to fill with String.format.
		ApiEndpoints.gdprRequestUrl = ApiEndpoints.gdprBaseUrl +
				"/api/opengdpr_requests";
		ApiEndpoints.eventBulkUrl = ApiEndpoints.eventBaseUrl +
				"/api/v6/event/bulk/%s";
		ApiEndpoints.deferredDeeplinkUrl = ApiEndpoints.eventBaseUrl +
				"/api/v6/deferred-deeplink/%s";
		ApiEndpoints.drworksUrl = ApiEndpoints.eventBaseUrl +
				"/api/v6/drworks/%s";
		ApiEndpoints.actionHistoryListUrl = ApiEndpoints.webApiBaseUrl +
				"/api/v6/ActionHistory/List";
		ApiEndpoints.deviceActionHistoryUrl = ApiEndpoints.webApiBaseUrl +
				"/api/v6/actionhistory/%s/device/%s";
		ApiEndpoints.userActionHistoryUrl = ApiEndpoints.webApiBaseUrl +
				"/api/v6/actionhistory/%s/user/%s";
		ApiEndpoints.idsUrl = ApiEndpoints.eventBaseUrl + ApiEndpoints.idsPath;
	}
	/**
	 * setTimeInterval stores the new interval, then cancels and clears the current timer under the
	 * UploadScheduler lock before starting a fresh one, so the new interval takes effect at once.
	 */
	public static void setTimeInterval(int interval) {
		UploadScheduler instance =  UploadScheduler.getInstance();
		// The interval is written outside the lock. start is called after the block exits, so
		// another caller can slip in between the cancel and the restart.
		instance.uploadIntervalMs = interval;
		synchronized (instance) {
			Timer timer = instance.timer;
			if (timer != null) {
				timer.cancel();
				instance.timer = null;
			}
		}
		// The timer field was cleared under the lock just above, so start runs with no timer in
		// place.
		instance.start();
		AbxLog.v("set EventUploadTimeInterval : " + interval, true);
	}
	/**
	 * Only batchSize changes; unlike setTimeInterval, the running timer is neither cancelled nor
	 * restarted, and the parameter, named interval, is stored as the batch size.
	 */
	public static void setCountInterval(int interval) {
		UploadScheduler instance =  UploadScheduler.getInstance();
		instance.batchSize = interval;
		AbxLog.v("set EventUploadCountInterval : " + interval, true);
	}
	public static void setLocation(double lat, double lng) {
		// Writes three records through putData: a new random UUID string on each call as the
		// location id, then latitude and longitude, all with the same numeric argument 5 and flag
		// true used by every DataUnit in this class.
		final AbxController controller = AbxController.Holder.INSTANCE;
		controller.putData(new DataUnit(
				DataKey.STRING_LOCATION_LWID,
				UUID.randomUUID().toString(),
				5,
				"com.igaworks.v2.core.SelveDexRm",
				true));
		controller.putData(new DataUnit(
				DataKey.DOUBLE_LOCATION_LAT,
				lat,
				5,
				"com.igaworks.v2.core.SelveDexRm",
				true));
		controller.putData(new DataUnit(
				DataKey.DOUBLE_LOCATION_LNG,
				lng,
				5,
				"com.igaworks.v2.core.SelveDexRm",
				true));
	}
	/**
	 * Only stores the flag as given; nothing in this method starts or stops location listening.
	 */
	public static void setEnableLocationListening(Boolean enabled) {
		final AbxController controller = AbxController.Holder.INSTANCE;
		controller.putData(new DataUnit(
				DataKey.BOOLEAN_LOCATION_PERMISSION_GRANTED,
				enabled,
				5,
				"com.igaworks.v2.core.SelveDexRm",
				true));
	}
	/**
	 * After the token is stored, an abx set_push event is emitted: the in-app trigger is asked
	 * first with the record's group and name, then the same record is logged.
	 */
	public static void setRegistrationID(String registrationID) {
		final AbxController controller = AbxController.Holder.INSTANCE;
		controller.putData(new DataUnit(
				DataKey.STRING_REGISTRATION_ID,
				registrationID,
				5,
				"com.igaworks.v2.core.push.PushController",
				true));
		EventRecord record = new EventRecord(
				"abx",
				"set_push",
				null,
				0, 0);
		controller.triggerInAppMessage(record.group, record.name);
		controller.logEvent(record);
	}

	/**
	 * An argb of -1 means no colour was given, so the colour record is left as it was, which also
	 * matches the -1 default of getARGB. Opaque white, 0xFFFFFFFF, is also -1 as an int and is
	 * skipped the same way. Example: 0xFF0000FF is -16776961 as an int and is stored as -16776961L
	 * by the sign-extending cast.
	 */
	public static void setPushIconStyle(String smallIconName, String largeIconName, int argb) {

		try {
			final AbxController controller = AbxController.Holder.INSTANCE;
			controller.putData(new DataUnit(
					DataKey.STRING_PUSH_DB_SMALL_ICON_NAME,
					smallIconName,
					5,
					"com.igaworks.v2.core.push.notification.AbxPushCommonDAO",
					true));
			controller.putData(new DataUnit(
					DataKey.STRING_PUSH_DB_LARGE_ICON_NAME,
					largeIconName,
					5,
					"com.igaworks.v2.core.push.notification.AbxPushCommonDAO",
					true));
			if(argb != -1) {
				controller.putData(new DataUnit(
						DataKey.LONG_PUSH_DB_ARGB,
						(long) argb,
						5,
						"com.igaworks.v2.core.push.notification.AbxPushCommonDAO",
						true));
			}
		} catch (Exception e) {
			// The writes run in order inside one try, so if a later putData throws, the icon names
			// written before it remain stored.
			ErrorLogger.log(e, new StringBuilder("ERROR :: can't set push properties "), true);
		}
	}

	/**
	 * Both ints are widened to long for storage; getPriority and getVisibility narrow them back
	 * with an int cast and use 0 when unset.
	 */
	public static void setNotificationOption(int priority, int visibility) {
		try {
			final AbxController controller = AbxController.Holder.INSTANCE;
			controller.putData(new DataUnit(
					DataKey.LONG_PUSH_DB_PRIORITY,
					(long)priority,
					5,
					"com.igaworks.v2.core.push.notification.AbxPushCommonDAO",
					true));
			controller.putData(new DataUnit(
					DataKey.LONG_PUSH_DB_VISIBILITY,
					(long)visibility,
					5,
					"com.igaworks.v2.core.push.notification.AbxPushCommonDAO",
					true));
		} catch (Exception e) {
			ErrorLogger.log(e, new StringBuilder("ERROR :: can't set push properties "), true);
		}
	}

	/**
	 * There is no try block here, so an exception from putData reaches the caller. Vibrate is
	 * stored as 1L or 0L, the form getNotificationChannelVibrate reads back.
	 */
	public static void setNotificationChannel(String channelName, String channelDescription, int importance, boolean vibrate) {
		final AbxController controller = AbxController.Holder.INSTANCE;
		controller.putData(new DataUnit(
				DataKey.STRING_PUSH_DB_NOTIFICATION_CHANNEL_NAME,
				channelName,
				5,
				"com.igaworks.v2.core.push.notification.AbxPushCommonDAO",
				true));
		controller.putData(new DataUnit(
				DataKey.STRING_PUSH_DB_NOTIFICATION_CHANNEL_DESCRIPTION,
				channelDescription,
				5,
				"com.igaworks.v2.core.push.notification.AbxPushCommonDAO",
				true));
		controller.putData(new DataUnit(
				DataKey.LONG_PUSH_DB_IMPORTANCE,
				(long) importance,
				5,
				"com.igaworks.v2.core.push.notification.AbxPushCommonDAO",
				true));
		controller.putData(new DataUnit(
				DataKey.LONG_PUSH_DB_NOTIFICATION_CHANNEL_VIBRATE,
				vibrate ? 1L : 0L,
				5,
				"com.igaworks.v2.core.push.notification.AbxPushCommonDAO",
				true));
	}

	/**
	 * Same steps as setRegistrationID: store the flag, then emit abx set_push with the in-app
	 * trigger before logEvent.
	 */
	public static void updatePushEnable(boolean enabled) {
		final AbxController controller = AbxController.Holder.INSTANCE;
		controller.putData(new DataUnit(
				DataKey.BOOLEAN_IS_PUSH_ENABLE,
				enabled,
				5,
				"com.igaworks.v2.core.push.PushController",
				true));
		EventRecord record = new EventRecord(
				"abx",
				"set_push",
				null,
				0, 0);
		controller.triggerInAppMessage(record.group, record.name);
		controller.logEvent(record);
	}

	/**
	 * Writes through registry.put instead of controller.putData. Before startController the
	 * registry is null, so put raises a NullPointerException; the catch logs it and returns before
	 * the set_push event is built, so no event is emitted.
	 */
	public static void updateOsPushEnable(boolean enabled) {
		final AbxController controller = AbxController.Holder.INSTANCE;
		try {
			controller.registry.put(new DataUnit(
					DataKey.BOOLEAN_IS_PUSH_ENABLE_OS,
					enabled,
					5,
					"com.igaworks.v2.core.push.PushController",
					true));
		}catch (Exception e){
			AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: " +e.toString(), true);
			return;
		}
		EventRecord record = new EventRecord(
				"abx",
				"set_push",
				null,
				0, 0);
		controller.triggerInAppMessage(record.group, record.name);
		controller.logEvent(record);
		AbxLog.d("CoreWrapper.updateOsPushEnable is called", true);
	}

	/**
	 * Each registry getter below follows one pattern: a null registry returns the default at once,
	 * an exception from the registry is logged and gives the same default, and otherwise the
	 * stored value is returned with the registry default passed as the second argument.
	 */
	public static boolean getPushEnable() {
		final AbxController controller = AbxController.Holder.INSTANCE;
		DataRegistry registry = controller.registry;
		if (registry == null) {
			return false;
		}
		try {
			return registry.getBoolean(
					DataKey.BOOLEAN_IS_PUSH_ENABLE,
					false);
		}catch (Exception e){
			ErrorLogger.log(e, new StringBuilder("getDataRegistry is called before controller.startcontroller. Error: "), true);
		}
			return false;
	}

	public static boolean getOsPushEnable() {
		final AbxController controller = AbxController.Holder.INSTANCE;
		DataRegistry registry = controller.registry;
		if (registry == null) {
			return false;
		}
		try {
			return registry.getBoolean(
					DataKey.BOOLEAN_IS_PUSH_ENABLE_OS,
					false);
		}catch (Exception e){
			ErrorLogger.log(e, new StringBuilder("getDataRegistry is called before controller.startcontroller. Error: "), true);
		}
		return false;
	}

	/**
	 * The two fallbacks differ: with no registry the result is the empty string, but with a
	 * registry and no stored token the call passes null as the default, so callers must handle
	 * both.
	 */
	public static String getRegistrationID() {
		final AbxController controller = AbxController.Holder.INSTANCE;
		DataRegistry registry = controller.registry;
		if (registry == null) {
			return "";
		}
		try {
			return registry.getString(
					DataKey.STRING_REGISTRATION_ID,
					null);
		}catch (Exception e){
			ErrorLogger.log(e, new StringBuilder("getDataRegistry is called before controller.startcontroller. Error: "), true);
		}

		return "";
	}

	/**
	 * The stored long is narrowed with an int cast, which keeps the low 32 bits; -16776961L,
	 * written for 0xFF0000FF, comes back as the same int.
	 */
	public static int getARGB() {
		final AbxController controller = AbxController.Holder.INSTANCE;
		DataRegistry registry = controller.registry;
		if (registry == null) {
			return -1;
		}
		try {
			return (int) registry.getLong(
					DataKey.LONG_PUSH_DB_ARGB,
					-1L);
		}catch (Exception e){
			ErrorLogger.log(e, new StringBuilder("getDataRegistry is called before controller.startcontroller. Error: "), true);
		}

		return -1;
	}

	/**
	 * largeIconName starts as the empty string and keeps it only when getString throws; a
	 * stored-nothing result of null is logged and then returned as null.
	 */
	public static String getLargeiconName()
	{
		final AbxController controller = AbxController.Holder.INSTANCE;
		DataRegistry registry = controller.registry;
		String largeIconName = "";
		if (registry == null) {
			return "";
		}
		try {
			largeIconName = registry.getString(DataKey.STRING_PUSH_DB_LARGE_ICON_NAME,
					null);
		}catch (Exception e){
			ErrorLogger.log(e, new StringBuilder("getDataRegistry is called before controller.startcontroller. Error: "), true);
		}
		if(largeIconName == null)
		{
			AbxLog.d("ERROR :: can't get large_icon_value", true);
		}
		return largeIconName;
	}

	/**
	 * Unlike getLargeiconName, an exception returns the empty string at once; a null from the
	 * registry is logged and returned unchanged.
	 */
	public static String getSmallIconName()
	{
		final AbxController controller = AbxController.Holder.INSTANCE;
		DataRegistry registry = controller.registry;
		if (registry == null) {
			return "";
		}
		String smallIconName;
		try {
			smallIconName = registry.getString(DataKey.STRING_PUSH_DB_SMALL_ICON_NAME,
					null);
		}catch (Exception e){
			ErrorLogger.log(e, new StringBuilder("getDataRegistry is called before controller.startcontroller. Error: "), true);
			return "";
		}
		if(smallIconName == null)
		{
			AbxLog.d("ERROR :: can't get small_icon_value", true);
		}
		return smallIconName;
	}

	/**
	 * Priority, visibility and importance all default to 0 and undo the setters' widening with an
	 * int cast.
	 */
	public static int getPriority()
	{
		final AbxController controller = AbxController.Holder.INSTANCE;
		DataRegistry registry = controller.registry;
		if (registry == null) {
			return 0;
		}
		try {
			return (int) registry.getLong(DataKey.LONG_PUSH_DB_PRIORITY,
					0L);
		}catch (Exception e){
			ErrorLogger.log(e, new StringBuilder("getDataRegistry is called before controller.startcontroller. Error: "), true);
		}
		return 0;
	}

	public static int getVisibility()
	{
		final AbxController controller = AbxController.Holder.INSTANCE;
		DataRegistry registry = controller.registry;
		if (registry == null) {
			return 0;
		}
		try {
			return (int) registry.getLong(DataKey.LONG_PUSH_DB_VISIBILITY,
					0L);
		}catch (Exception e){
			ErrorLogger.log(e, new StringBuilder("getDataRegistry is called before controller.startcontroller. Error: "), true);
		}

		return 0;
	}

	/**
	 * In this class, only setNotificationChannel writes the importance value.
	 */
	public static int getImportance()
	{
		final AbxController controller = AbxController.Holder.INSTANCE;
		DataRegistry registry = controller.registry;
		if (registry == null) {
			return 0;
		}
		try {
			return (int) registry.getLong(DataKey.LONG_PUSH_DB_IMPORTANCE,
					0L);
		}catch (Exception e){
			ErrorLogger.log(e, new StringBuilder("getDataRegistry is called before controller.startcontroller. Error: "), true);
		}

		return 0;
	}

	/**
	 * Defaults to 1 both when the registry is null and when the key was never stored; no method in
	 * this class writes this key.
	 */
	public static int getNotificationChannelLight() {
		final AbxController controller = AbxController.Holder.INSTANCE;
		DataRegistry registry = controller.registry;
		if (registry == null) {
			return 1;
		}
		try {
			return (int) registry.getLong(DataKey.LONG_PUSH_DB_NOTIFICATION_CHANNEL_LIGHT,
					1L);
		}catch (Exception e){
			ErrorLogger.log(e, new StringBuilder("getDataRegistry is called before controller.startcontroller. Error: "), true);
		}

		return 1;
	}

	/**
	 * An unset value reads as 1, so vibration counts as on until setNotificationChannel stores 0L.
	 */
	public static int getNotificationChannelVibrate() {
		final AbxController controller = AbxController.Holder.INSTANCE;
		DataRegistry registry = controller.registry;
		if (registry == null) {
			return 1;
		}
		try {
			return (int) registry.getLong(DataKey.LONG_PUSH_DB_NOTIFICATION_CHANNEL_VIBRATE,
					1L);
		}catch (Exception e){
			ErrorLogger.log(e, new StringBuilder("getDataRegistry is called before controller.startcontroller. Error: "), true);
		}

		return 1;
	}

	/**
	 * The fallback is the empty string, but a registry holding no name returns the null default
	 * passed here.
	 */
	public static String getNotificationChannelName() {
		final AbxController controller = AbxController.Holder.INSTANCE;
		DataRegistry registry = controller.registry;
		if (registry == null) {
			return "";
		}
		try {
			return registry.getString(DataKey.STRING_PUSH_DB_NOTIFICATION_CHANNEL_NAME,
					null);
		}catch (Exception e){
			ErrorLogger.log(e, new StringBuilder("getDataRegistry is called before controller.startcontroller. Error: "), true);
		}
		return "";
	}

	public static String getNotificationChannelDescription() {
		final AbxController controller = AbxController.Holder.INSTANCE;
		DataRegistry registry = controller.registry;
		if (registry == null) {
			return "";
		}
		try {
			return registry.getString(DataKey.STRING_PUSH_DB_NOTIFICATION_CHANNEL_DESCRIPTION,
					null);
		}catch (Exception e){
			ErrorLogger.log(e, new StringBuilder("getDataRegistry is called before controller.startcontroller. Error: "), true);
		}
		return "";
	}

	/**
	 * The flag is stored as a long: 1L when stopping, 0L otherwise; getStopPopUpFlag treats only 1
	 * as true.
	 */
	public static void setStopPopUpFlag(boolean isStop){
		if(isStop)
		{
			AbxController controller = AbxController.Holder.INSTANCE;
			controller.putData(new DataUnit(DataKey.LONG_POP_UP_STOP_FLAG, 1L,
					5, "com.igaworks.v2.core.push.popup.AbxPopUpCommonDAO", true));
		}
		else{
			AbxController controller = AbxController.Holder.INSTANCE;
			controller.putData(new DataUnit(DataKey.LONG_POP_UP_STOP_FLAG, 0L,
					5, "com.igaworks.v2.core.push.popup.AbxPopUpCommonDAO", true));
		}

	}

	public static boolean getStopPopUpFlag()
	{
		// The default of -1 lets an unset flag be read; like a stored 0, it gives false.
		AbxController controller = AbxController.Holder.INSTANCE;
		DataRegistry registry = controller.registry;
		if (registry == null) {
			return false;
		}
		try {
			long value = registry.getLong(DataKey.LONG_POP_UP_STOP_FLAG, -1L);

			if(value == 1)
				return true;
			else
				return false;

		}catch (Exception e){
			ErrorLogger.log(e, new StringBuilder("getDataRegistry is called before controller.startcontroller. Error: "), true);
		}

		return false;
	}

	/**
	 * The flags are persisted as longs, the four stacking texts as strings.
	 */
	public static void setStackingNotificationOption(boolean useStacking, boolean useTitleForStacking,
	                                                 String stackingContentTitle, String stackingContentText,
	                                                 String stackingBigContentTitle, String stackingBigContentSummaryText)
	{
		// All six writes share one try, so a failure stops the remaining writes and leaves the
		// earlier ones stored.
		try {
			final AbxController controller = AbxController.Holder.INSTANCE;
			controller.putData(new DataUnit(
					DataKey.LONG_PUSH_DB_USE_STACKING,
					(long)(useStacking? 1 : 0),
					5,
					"com.igaworks.v2.core.push.notification.AbxPushCommonDAO",
					true));
			controller.putData(new DataUnit(
					DataKey.LONG_PUSH_DB_USE_TITLE_FOR_STACKING,
					(long)(useTitleForStacking? 1 : 0),
					5,
					"com.igaworks.v2.core.push.notification.AbxPushCommonDAO",
					true));
			controller.putData(new DataUnit(DataKey.STRING_PUSH_DB_STACKING_CONTENT_TITLE, stackingContentTitle,
					5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));
			controller.putData(new DataUnit(DataKey.STRING_PUSH_DB_STACKING_CONTENT_TEXT, stackingContentText,
					5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));
			controller.putData(new DataUnit(DataKey.STRING_PUSH_DB_STACKING_BIG_CONTENT_TITLE, stackingBigContentTitle,
					5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));
			controller.putData(new DataUnit(DataKey.STRING_PUSH_DB_STACKING_BIG_CONTENT_SUMMARY_TEXT, stackingBigContentSummaryText,
					5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));

		} catch (Exception e) {
			ErrorLogger.log(e, new StringBuilder("ERROR :: can't set stacking option properties "), true);
		}
	}

	/**
	 * Only a stored 1 gives true; the 0 default and any other number give false.
	 */
	public static boolean getUseStacking()
	{
		final AbxController controller = AbxController.Holder.INSTANCE;
		DataRegistry registry = controller.registry;
		if (registry == null) {
			return false;
		}
		try {
			long result = registry.getLong(DataKey.LONG_PUSH_DB_USE_STACKING,
					0L);

			if(result == 1)
				return true;
			else
				return false;

		}catch (Exception e){
			ErrorLogger.log(e, new StringBuilder("getDataRegistry is called before controller.startcontroller. Error: "), true);
		}

		return false;
	}

	/**
	 * Reads the 1L/0L value written by setStackingNotificationOption, with the same rule that only
	 * 1 is true.
	 */
	public static boolean getUseTitleforStacking()
	{
		final AbxController controller = AbxController.Holder.INSTANCE;
		DataRegistry registry = controller.registry;
		if (registry == null) {
			return false;
		}
		try {
			long result = registry.getLong(DataKey.LONG_PUSH_DB_USE_TITLE_FOR_STACKING,
					0L);

			if(result == 1)
				return true;
			else
				return false;

		}catch (Exception e){
			ErrorLogger.log(e, new StringBuilder("getDataRegistry is called before controller.startcontroller. Error: "), true);
		}

		return false;
	}

	/**
	 * The four stacking text getters return the empty string only when the registry is null or
	 * throws; a missing key yields the null default.
	 */
	public static String getStackingContentTitle()
	{
		final AbxController controller = AbxController.Holder.INSTANCE;
		DataRegistry registry = controller.registry;
		if (registry == null) {
			return "";
		}
		try {
			return registry.getString(DataKey.STRING_PUSH_DB_STACKING_CONTENT_TITLE,
					null);
		}catch (Exception e){
			ErrorLogger.log(e, new StringBuilder("getDataRegistry is called before controller.startcontroller. Error: "), true);
		}

		return "";
	}

	public static String getStackingContentText()
	{
		final AbxController controller = AbxController.Holder.INSTANCE;
		DataRegistry registry = controller.registry;
		if (registry == null) {
			return "";
		}
		try {
			return registry.getString(DataKey.STRING_PUSH_DB_STACKING_CONTENT_TEXT,
					null);
		}catch (Exception e){
			ErrorLogger.log(e, new StringBuilder("getDataRegistry is called before controller.startcontroller. Error: "), true);
		}

		return "";
	}

	public static String getStackingBigContentTitle()
	{
		final AbxController controller = AbxController.Holder.INSTANCE;
		DataRegistry registry = controller.registry;
		if (registry == null) {
			return "";
		}
		try {
			return registry.getString(DataKey.STRING_PUSH_DB_STACKING_BIG_CONTENT_TITLE,
					null);
		}catch (Exception e){
			ErrorLogger.log(e, new StringBuilder("getDataRegistry is called before controller.startcontroller. Error: "), true);
		}

		return "";
	}

	public static String getStackingBigContentSummaryText()
	{
		final AbxController controller = AbxController.Holder.INSTANCE;
		DataRegistry registry = controller.registry;
		if (registry == null) {
			return "";
		}
		try {
			return registry.getString(DataKey.STRING_PUSH_DB_STACKING_BIG_CONTENT_SUMMARY_TEXT,
					null);
		}catch (Exception e){
			ErrorLogger.log(e, new StringBuilder("getDataRegistry is called before controller.startcontroller. Error: "), true);
		}
		return "";
	}

	/**
	 * Returns a string literal held in this class rather than a value read at runtime.
	 */
	public static String getSDKVersion() {
		return "2.3.1.2";
	}
	/**
	 * The three arguments go to the controller singleton unchanged; nothing is validated here.
	 */
	public static void initialize(final Context context, final String appKey, final String secretKey) {
		AbxController.Holder.INSTANCE.initialize(context, appKey, secretKey);
	}
	/**
	 * Builds the controller's runtime pieces in dependency order: the component gets the context
	 * before the logger is taken from it, and the logger is set before the try so the catch can
	 * use it. Each call replaces the executor and both queues with new, empty ones. The
	 * single-thread executor runs the tasks given to it one at a time, in the order they were
	 * submitted.
	 */
	public static void startController(Context context) {
		AbxComponentImpl component = new AbxComponentImpl();
		component.context = context;
		final AbxController controller = AbxController.Holder.INSTANCE;
		controller.component = component;
		controller.logger = component.getLogger();
		controller.executor = Executors.newSingleThreadExecutor();
		controller.pendingQueue = new ConcurrentLinkedQueue<>();
		controller.resumeQueue = new ConcurrentLinkedQueue<>();
		try {
			// If a ComponentCreationException is thrown here, registry and state may be left
			// unset. Getters in this class check for a null registry and return their defaults.
			controller.registry = ((AbxComponentImpl) controller.component).getDataRegistry();
			PushEventDatabase.createInstance(context, null);
			controller.registerObservers();
			// serverApi is kept on the controller as well as passed to InitializingState, because
			// stopController and onDestroy read it from that field later.
			SdkApi apiProvider = controller.serverApi = component.getServerApi();
			controller.state = new InitializingState(controller.component, apiProvider);
		} catch (AbxComponent.ComponentCreationException exc) {
			controller.logger.logError(exc.toString());
			controller.disable("Cannot start controller.");
		}
	}
	/**
	 * shutdown lets already queued tasks finish but accepts no new ones; the null checks make a
	 * call before startController do nothing.
	 */
	public static void stopController() {
		final AbxController controller = AbxController.Holder.INSTANCE;
		ExecutorService executor = controller.executor;
		if (executor != null) {
			executor.shutdown();
		}
		SdkApi apiProvider = controller.serverApi;
		if (apiProvider != null) {
			apiProvider.shutdownInAppMessages();
		}
	}

	// Parameters
	public static Uri getDeeplinkUriExceptSelvedexParameter(Uri uri) {
		// Returns null in two cases: when there is no registry, and when cleanDeeplink throws,
		// since the result then keeps its initial null.
		Uri cleanDeeplinkUri = null;

		DataRegistry dataRegistry = AbxController.Holder.INSTANCE.registry;
		if (dataRegistry == null) {
			return null;
		}
		try {
			cleanDeeplinkUri = SelvedexUtils.cleanDeeplink(uri, dataRegistry);
		} catch (Exception e) {
			ErrorLogger.log(e, new StringBuilder("getDataRegistry is called before controller.startcontroller. Error: "), true);
		}

		return cleanDeeplinkUri;
	}
	/**
	 * Bundle.getString gives null for a missing key, so the result is null when the region entry
	 * is absent and the empty string only when the lookup throws, for example on a null metaData
	 * bundle.
	 */
	public static String getRegion(Context context) {
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = appInfo.metaData;
			return metaData.getString("DfnRegion");
		} catch (Exception e) {
			return "";
		}
	}
	/**
	 * Bundle.getInt gives 0 for a missing key, and any exception also leaves 0, so an app without
	 * this entry gets the live endpoints in setServerMode.
	 */
	public static int getServerMode(Context context) {
		int serverMode = 0;

		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = appInfo.metaData;
			serverMode = metaData.getInt("SelvedexServerMode");
		} catch (Exception ignored) {}
		return serverMode;
	}

	// User Property
	public static SessionPayload getCurrentUserPropertyModel() {
		// Never returns null: without a component, or on any exception, it returns a payload with
		// an empty HashMap so callers can iterate properties at once.
		SessionPayload ret;
		try {
			AbxController controller = AbxController.Holder.INSTANCE;
			AbxComponent component = controller.component;
			if (component == null) {
				AbxLog.d("controller.getCurrentUserPropertyModel is called before controller.startcontroller", true);
				ret = new SessionPayload(null, new HashMap<String, Object>());
			} else {
				ret = ((AbxComponentImpl) component).sessionProvider.get().getSnapshot();
			}
		} catch (Exception e) {
			AbxLog.e(Arrays.toString(e.getStackTrace()), true);
			ret = new SessionPayload(null, new HashMap<String, Object>());
		}
		return ret;
	}
    /**
     * Truncates and type-tags the input, then adds keys in the order keys() yields them while the
     * stored count plus the keys added so far stays below the configured maximum. Example: 98
     * stored, maximum 100, five new keys gives two added, then 98 + 2 = 100 stops the loop and the
     * other three are dropped. A key already stored still counts as new, and a key whose get
     * throws is skipped without being counted.
     */
    public static DomainEvent buildUserProperties(JSONObject userProperties) {
        DomainEvent event = new DomainEvent();
        SessionPayload currentUserPropertyModel = getCurrentUserPropertyModel();
        JSONObject dataWithPrefix = CommonUtils.parseValueWithDataType(
                CommonUtils.truncate(userProperties),
                CommonUtils.FixType.PREFIX
        );
        int matchingSize = 0;
        for (Iterator<String> iterator = dataWithPrefix.keys(); iterator.hasNext();) {
            String key = iterator.next();
            try {
                // The snapshot is taken once before the loop, so currentSize stays the same on
                // every pass; only matchingSize grows.
                int currentSize = currentUserPropertyModel.properties.size();
				int maxSize = S3ConfigHandler.InstanceHolder.instance.propertyMaxSize;
				if (currentSize + matchingSize < maxSize) {
                    event.addChange(key, dataWithPrefix.get(key));
                    matchingSize += 1;
                } else {
                    String message = "UserProperties reaches MAX_PROPERTY_KEYS: " + maxSize;
                    AbxLog.d(message, true);
                    break;
                }
            } catch (JSONException e) {
                AbxLog.e("updateLocalUserProperties Error: " + e.toString(), true);
            }
        }
        return event;
    }
	public static void runInBackGroundInOrder(Runnable runnable)
	{
		AbxController controller = AbxController.Holder.INSTANCE;
		controller.submit(AbxController.Command.RUN_IN_BACKGROUND_IN_ORDER, runnable);
	}

	public static void runInBackGroundWithoutOrder(Runnable runnable)
	{
		AbxController controller = AbxController.Holder.INSTANCE;
		controller.submit(AbxController.Command.RUN_IN_BACKGROUND_WITHOUT_ORDER, runnable);
	}

	/**
	 * The limit check in buildUserProperties runs on the calling thread before the change set is
	 * submitted.
	 */
	public static void saveUserProperty(JSONObject userProperties) {
		AbxController controller = AbxController.Holder.INSTANCE;
		DomainEvent event = buildUserProperties(userProperties);
		controller.submit(AbxController.Command.SAVE_USER_PROPERTY, event);
	}

	/**
	 * Builds the same change set as saveUserProperty; only the command differs.
	 */
	public static void saveUserPropertyWithoutEvent(JSONObject userProperties) {
		AbxController controller = AbxController.Holder.INSTANCE;
		DomainEvent event = buildUserProperties(userProperties);
		controller.submit(AbxController.Command.SAVE_USER_PROPERTY_WITHOUT_EVENT, event);
	}
	public static int getPropertyMaxSize() {
		return S3ConfigHandler.InstanceHolder.instance.propertyMaxSize;
	}
	/**
	 * Repeats the limit loop of buildUserProperties, but every key is stored with a fixed literal
	 * prefix in front of it and counts against the same property limit. Example: an input key
	 * grade is stored under that prefix followed by grade.
	 */
	public static void saveCi(JSONObject userProperties) {
		AbxController controller = AbxController.Holder.INSTANCE;
		DomainEvent event = new DomainEvent();
		SessionPayload currentUserPropertyModel = getCurrentUserPropertyModel();
		JSONObject dataWithPrefix = CommonUtils.parseValueWithDataType(
				CommonUtils.truncate(userProperties),
				CommonUtils.FixType.PREFIX
		);
		int matchingSize = 0;
		for (Iterator<String> iterator = dataWithPrefix.keys(); iterator.hasNext();) {
			String key = iterator.next();
			try {
				int currentSize = currentUserPropertyModel.properties.size();
				int maxSize = S3ConfigHandler.InstanceHolder.instance.propertyMaxSize;
				if (currentSize + matchingSize < maxSize) {
					event.addChange("abxwalterci_" + key, dataWithPrefix.get(key));
					matchingSize += 1;
				} else {
					String message = "UserProperties reaches MAX_PROPERTY_KEYS: " + maxSize;
					AbxLog.d(message, true);
					break;
				}
			} catch (JSONException e) {
				AbxLog.e("updateLocalUserProperties Error: " + e.toString(), true);
			}
		}
		controller.submit(AbxController.Command.SAVE_USER_PROPERTY, event);
	}
	/**
	 * Every key in the current snapshot becomes an UNSET change with a null value, queued straight
	 * onto the changes queue without addChange. An empty snapshot still submits an event, with no
	 * changes.
	 */
	public static void clearUserProperties() {
		SessionPayload currentUserPropertyModel = getCurrentUserPropertyModel();
		DomainEvent event = new DomainEvent();
		for (Map.Entry<String, Object> entry : currentUserPropertyModel.properties.entrySet()) {
			String property = entry.getKey();
			DomainEvent.Change change = new DomainEvent.Change(
					DomainEvent.ChangeType.UNSET,
					property,
					null
			);
			event.changes.offer(change);
		}
		AbxController controller = AbxController.Holder.INSTANCE;
		controller.submit(AbxController.Command.SAVE_USER_PROPERTY_WITHOUT_EVENT, event);
	}
	/**
	 * Stored values carry a type prefix, so the login id is compared as "string:" plus the id.
	 * Example: loginId u1 matches only a stored user_id value of string:u1; a null loginId becomes
	 * the text string:null.
	 */
	public static boolean isLoginIdExist(String loginId) {
		SessionPayload session = getCurrentUserPropertyModel();
		String valueWithType = "string:" + loginId;
		for (Map.Entry<String, Object> entry : session.properties.entrySet()) {
			String key = entry.getKey();
			if ("user_id".equals(key)) {
				Object value = entry.getValue();
				if (valueWithType.equals(value)) {
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * While the app is not on screen, the payload is parked in PushOpenStore rather than
	 * logged. A second early call overwrites the first payload.
	 */
	public static void pushEventTracking(JSONObject property) {
		// The resumed flag is cleared by onPause. In the foreground the property values get type
		// prefixes before logging, while the attributes parked below are stored without that
		// parsing.
		if (ConfigState.Holder.INSTANCE.resumed.get()) {
			EventRecord record = new EventRecord(
					"abx",
					"open_push",
					CommonUtils.getMapFromJSONObject(
							CommonUtils.parseValueWithDataType(property, CommonUtils.FixType.PREFIX)
					),
					0, 0
			);
			AbxController controller = AbxController.Holder.INSTANCE;
			controller.triggerInAppMessage(record.group, record.name);
			controller.logEvent(record);
		} else {
			PushOpenStore tracker = PushOpenStore.Holder.instance;
			// Whatever ready held before is ignored; the flag is simply left true for the parked
			// payload.
			tracker.ready.getAndSet(true);
			tracker.attributes = CommonUtils.getMapFromJSONObject(property);
		}
	}
	/**
	 * Only writes a deprecation log line; the argument has no effect.
	 */
	public static void setAppScanEnable(boolean shouldUseAppScan) {
		AbxLog.d("AbxApplicationScan:: DEPRECATED!!!", true);
	}

	// Event
	public static void event(String action) {
		// Custom events ask the in-app trigger before the record is even built, so the trigger
		// sees the event before it is logged.
		AbxController controller = AbxController.Holder.INSTANCE;
		controller.triggerInAppMessage("custom", action);
		EventRecord record = new EventRecord(
				"custom",
				action,
				null,
				0, 0);
		controller.logEvent(record);
	}
	/**
	 * The properties are turned into a map as given, without the type-prefix parsing that
	 * pushEventTracking applies.
	 */
	public static void event(String action, JSONObject properties) {
		AbxController controller = AbxController.Holder.INSTANCE;
		controller.triggerInAppMessage("custom", action);
		EventRecord record = new EventRecord(
				"custom",
				action,
				CommonUtils.getMapFromJSONObject(properties),
				0, 0);
		controller.logEvent(record);
	}
	public static void postAbxEvent(String eventName) {
		AbxController controller = AbxController.Holder.INSTANCE;
		controller.triggerInAppMessage("abx", eventName);
		EventRecord record = new EventRecord(
				"abx",
				eventName,
				null,
				0, 0);
		controller.logEvent(record);
	}
	public static void postAbxEvent(String eventName, JSONObject properties) {
		AbxController controller = AbxController.Holder.INSTANCE;
		controller.triggerInAppMessage("abx", eventName);
		EventRecord record = new EventRecord(
				"abx",
				eventName,
				CommonUtils.getMapFromJSONObject(properties),
				0, 0);
		controller.logEvent(record);
	}
	/**
	 * The whole list is handled by one in-app trigger and one submitted command, so an empty list
	 * still triggers once.
	 */
	public static void postSameAbxEvent(String eventName, List<JSONObject> propertyList) {
		AbxController controller = AbxController.Holder.INSTANCE;
		controller.triggerInAppMessage("abx", eventName);
		controller.submit(
				AbxController.Command.LOG_SAME_EVENT_WITH_PAGING,
				eventName,
				propertyList
		);
	}

	/**
	 * The raw string is passed to the controller unparsed.
	 */
	public static void insertPushData(String data) {
		AbxController controller = AbxController.Holder.INSTANCE;
		controller.submit(AbxController.Command.INSERT_PUSH_DATA, data);
	}

	// In App Message
	public static void fetchInAppMessage(Completion<Result<Empty>> callback) {
		AbxController controller = AbxController.Holder.INSTANCE;
		controller.submit(AbxController.Command.FETCH_IN_APP_MESSAGE, callback);
	}
	/**
	 * Returns -1 when no mode was ever stored; the registry must be non-null, because there is no
	 * check here.
	 */
	public static Integer getInAppMessageFetchModeValue(DataRegistry dataRegistry) {
		return dataRegistry.getInt(DataKey.INT_IN_APP_MESSAGE_FETCH_MODE_VALUE, -1);
	}
	/**
	 * Writes with dataRegistry.put on the registry passed in, rather than through
	 * controller.putData.
	 */
	public static void saveInAppMessageFetchMode(DfnInAppMessageFetchMode dfnInAppMessageFetchMode, DataRegistry dataRegistry) {
		DataUnit unit = new DataUnit(
				DataKey.INT_IN_APP_MESSAGE_FETCH_MODE_VALUE,
				dfnInAppMessageFetchMode.getValue(),
				5,
				"com.igaworks.v2.core.SelveDexRm",
				true);
		dataRegistry.put(unit);
	}
	public static void saveInAppMessageToken(String token, DataRegistry dataRegistry) {
		DataUnit unit = new DataUnit(
				DataKey.STRING_IN_APP_MESSAGE_TOKEN,
				token,
				5,
				"com.igaworks.v2.core.SelveDexRm",
				true);
		dataRegistry.put(unit);
	}
	/**
	 * The save runs only when the attempt yields a registry; otherwise the mode is dropped without
	 * an error reaching the caller.
	 */
	public static void setInAppMessageFetchMode(DfnInAppMessageFetchMode mode) {
		AbxController controller = AbxController.Holder.INSTANCE;
		TryCall.attempt(new DataRegistrySupplier(controller, 1)).ifPresent(registry -> saveInAppMessageFetchMode(mode, (DataRegistry) registry));
	}
	/**
	 * Same as setInAppMessageFetchMode: the token is stored only if a registry is obtained.
	 */
	public static void setInAppMessageToken(String token) {
		AbxController controller = AbxController.Holder.INSTANCE;
		TryCall.attempt(new DataRegistrySupplier(controller, 2)).ifPresent(registry -> saveInAppMessageToken(token, (DataRegistry) registry));
	}
	/**
	 * Reports the same flag that onPause clears and pushEventTracking checks.
	 */
	public static boolean inForeground() {
		return ConfigState.Holder.INSTANCE.resumed.get();
	}
	public static boolean isInAppMessageUserFetchMode() {
		AbxController controller = AbxController.Holder.INSTANCE;
		// True only when the stored value converts to the USER_ID mode; when the attempt yields
		// nothing, the result comes from the supplier given to orElseGet and is cast to Boolean.
		return (Boolean) TryCall.attempt(new DataRegistrySupplier(controller, 0))
				.map((MapFunction) FunctionHelper.paramsFactory)
				.map(value -> DfnInAppMessageFetchMode.fromInteger((Integer) value))
				.map(mode -> mode == DfnInAppMessageFetchMode.USER_ID)
				.orElseGet(ImageMapper.configFactory);
	}

	// Action History
	public static void fetchActionHistoryFromServer(String appKey, ActionHistoryIdType type, List<String> eventName, Completion<Result<List<ActionHistory>>> callback) {
		// The action history calls below only pack their arguments with a Command; results reach
		// the caller through the callback, never as a return value.
		AbxController controller = AbxController.Holder.INSTANCE;
		controller.submit(AbxController.Command.FETCH_ACTION_HISTORY_FROM_SERVER, appKey, type, eventName, callback);
	}
	public static void deleteActionHistory(String appKey, String deviceId, long timestamp, Completion<Result<Empty>> callback) {
		AbxController controller = AbxController.Holder.INSTANCE;
		controller.submit(AbxController.Command.DELETE_ACTION_HISTORY, appKey, deviceId, timestamp, callback);
	}
	public static void deleteAllActionHistory(String appKey, ActionHistoryIdType type, Completion<Result<Empty>> callback) {
		AbxController controller = AbxController.Holder.INSTANCE;
		controller.submit(AbxController.Command.DELETE_ALL_ACTION_HISTORY, appKey, type, callback);
	}
	public static void getActionHistory(int offset, int limit, List<String> eventName, Completion<Result<List<ActionHistory>>> callback) {
		AbxController controller = AbxController.Holder.INSTANCE;
		controller.submit(AbxController.Command.GET_ACTION_HISTORY, offset, limit, eventName, callback);
	}
	public static void getAllActionHistory(List<String> eventName, Completion<Result<List<ActionHistory>>> callback) {
		AbxController controller = AbxController.Holder.INSTANCE;
		controller.submit(AbxController.Command.GET_ALL_ACTION_HISTORY, eventName, callback);
	}
	/**
	 * Takes no callback, so the caller gets no signal when the local clear is done.
	 */
	public static void clearAllActionHistoryInLocalDB() {
		AbxController controller = AbxController.Holder.INSTANCE;
		controller.submit(AbxController.Command.CLEAR_ALL_ACTION_HISTORY_IN_LOCAL_DB);
	}
	public static void clearSyncedActionHistoryInLocalDB(Completion<Result<Empty>> callback) {
		AbxController controller = AbxController.Holder.INSTANCE;
		controller.submit(AbxController.Command.CLEAR_SYNCED_ACTION_HISTORY_IN_LOCAL_DB, callback);
	}

	// Deeplink
	public static void addObserverToDeferredDeeplinkPostingObservable(IObserver<String> observer) {
		// Each observer is added to the public observers collection of its singleton; this class
		// offers no way to remove one.
		DeferredDeeplinkObservable notifier = DeferredDeeplinkObservable.Holder.INSTANCE;
		notifier.observers.add(observer);
	}
	public static void addObserverToDeeplinkPostingObservable(IObserver<String> observer) {
		DeeplinkObservable utils = DeeplinkObservable.SingletonHolder.INSTANCE;
		utils.observers.add(observer);
	}
	public static void addObserverToInAppMessageClickPostingObservable(IObserver<HashMap<String, Object>> observer) {
		InAppMessageClickObservable logger = InAppMessageClickObservable.Holder.instance;
		logger.observers.add(observer);
	}
	public static void addObserverToInAppMessageAutoFetchObservable(IObserver<Result<Empty>> observer) {
		InAppMessageAutoFetchObservable registry = InAppMessageAutoFetchObservable.Holder.INSTANCE;
		registry.observers.add(observer);
	}
	public static void addObserverToOsPushEnableObservable(IObserver<Boolean> observer) {
		OsPushEnableObservable hub = OsPushEnableObservable.Holder.INSTANCE;
		hub.observers.add(observer);
	}
	public static void onPause() {
		AbxController controller = AbxController.Holder.INSTANCE;
		// The flag is cleared before the pause command is submitted, so a pushEventTracking call
		// made right after parks its payload instead of logging it.
		ConfigState.Holder.INSTANCE.resumed.getAndSet(false);
		controller.submit(AbxController.Command.ON_PAUSE);
	}
	/**
	 * The activity goes to the controller, which handles the resume itself instead of this class.
	 */
	public static void onResume(Activity activity) {
		AbxController controller = AbxController.Holder.INSTANCE;
		controller.onResume(activity);
	}
	/**
	 * If the controller's serverApi is null, because the controller never started, nothing is done.
	 */
	public static void onDestroy(Activity activity) {
		AbxController controller = AbxController.Holder.INSTANCE;
		SdkApi sdkApi = controller.serverApi;
		if (sdkApi != null) {
			// dismissInAppMessage dismisses the message shown over this activity; detachActivity
			// then stops treating the activity as the one to show messages over.
			sdkApi.dismissInAppMessage(activity);
			controller.serverApi.detachActivity(activity);
		}
	}
	/**
	 * The stored value is a JSON array of earlier notification ids. Example: stored [5,7] with id
	 * 7 returns true and writes nothing; id 9 stores [5,7,9] and returns false. Zero entries are
	 * never compared, so id 0 is never reported as a duplicate.
	 */
	public static boolean checkDuplicatedNotification(int notificationId) {
		AbxController controller = AbxController.Holder.INSTANCE;
		DataRegistry dataRegistry = controller.registry;
		if (dataRegistry == null) {
			return false;
		}
		JSONArray notificationIdArray = new JSONArray();
		String notificationIds = "";
		try {
			// If the read throws, notificationIds becomes null, so the code below starts a new
			// array holding only this id.
			notificationIds = controller.registry.getString(DataKey.STRING_ABX_NOTIFICATION_ID, null);
		} catch (Exception e) {
			ErrorLogger.log(e, new StringBuilder("getDataRegistry is called before controller.startcontroller. Error: "), true);
		}
		if(!CommonUtils.isNullOrEmpty(notificationIds)) {
			try {
				notificationIdArray = new JSONArray(notificationIds);
				for (int i = 0; i < notificationIdArray.length(); i++) {
					int notiId = notificationIdArray.getInt(i);
					if (notiId != 0) {
						if (notiId == notificationId) {
							return true;
						}
					}
				}
			} catch (JSONException e) {
				AbxLog.d("Invalid json array", true);
				AbxLog.d(Arrays.toString(e.getStackTrace()), true);
				// A malformed stored array returns false without writing, so the bad value is kept
				// as it is.
				return false;
			}
		}
		notificationIdArray.put(notificationId);
		AbxController.Holder.INSTANCE.putData(new DataUnit(
						DataKey.STRING_ABX_NOTIFICATION_ID,
						notificationIdArray.toString(),
						5,
						"com.igaworks.v2.core.push.PushController",
						true)
		);
		return false;
	}

	// In App Message
	public static void deleteAllInAppMessageDBContents() {
		// The in-app message DB calls below are submitted commands; getAllInAppMessage returns its
		// list only through the callback.
		AbxController controller = AbxController.Holder.INSTANCE;
		controller.submit(AbxController.Command.DELETE_ALL_IN_APP_MESSAGE_DB_CONTENTS);
	}
	public static void getAllInAppMessage(Completion<Result<List<DfnInAppMessage>>> callback) {
		AbxController controller = AbxController.Holder.INSTANCE;
		controller.submit(AbxController.Command.GET_ALL_IN_APP_MESSAGE, callback);
	}
	public static void openInAppMessage(String id, Completion<Result<Empty>> callback) {
		AbxController controller = AbxController.Holder.INSTANCE;
		// Calls the current state directly instead of going through submit. The state is null
		// before startController or after a ComponentCreationException, and the callback then gets
		// an Error result at once on the caller's thread.
		io.selvedex.sdk.state.SdkState state = controller.state;
		if (state != null) {
			state.openInAppMessage(id, callback);
		} else {
			String message = "openInAppMessage called before selvedex sdk init";
			callback.handle(io.selvedex.sdk.domain.model.Error.of(message));
		}
	}

	// Flush Event
	public static void flushAllEvents(Completion<Result<Empty>> callback) {
		AbxController controller = AbxController.Holder.INSTANCE;
		// The result of the flush is given only through the callback.
		controller.submit(AbxController.Command.FLUSH_ALL_EVENTS, callback);
	}

	// GDPR
	public static void gdprForgetMe() {
		AbxController controller = AbxController.Holder.INSTANCE;
		controller.submit(AbxController.Command.GDPR_FORGET_ME);
	}
	public static void deleteUserDataAndStopSDK(String appKey, Runnable success, Runnable failure) {
		AbxController controller = AbxController.Holder.INSTANCE;
		// The controller decides whether success or failure runs; this method only passes both
		// runnables along.
		controller.submit(AbxController.Command.DELETE_USER_DATA_AND_STOP_SDK, appKey, success, failure);
	}
	public static void restartSDK(String appKey, Runnable success, Runnable failure) {
		AbxController controller = AbxController.Holder.INSTANCE;
		controller.submit(AbxController.Command.RESTART_SDK, appKey, success, failure);
	}

	// Check State
	public static boolean isSelvedexDisabled() {
		try {
			AbxController controller = AbxController.Holder.INSTANCE;
			// The registry may be null here and is passed as is; any exception is logged and the
			// SDK is reported as not disabled.
			return SelvedexUtils.handleSdkStopped(controller.registry, new ControllerRunnable(controller, 0));
		} catch (Exception e) {
			AbxLog.e(Arrays.toString(e.getStackTrace()), true);
			return false;
		}
	}
	/**
	 * Returns true only when a registry exists and holds no last first-open id; a null registry or
	 * a read error gives false.
	 */
	public static boolean isFirstOpenTriggered() {
		boolean result = false;
		AbxController controller = AbxController.Holder.INSTANCE;
		DataRegistry registry = controller.registry;
		if (registry == null) {
			return false;
		}
		try {
			String dfnEventId = registry.getString(DataKey.STRING_LAST_FIRSTOPEN_ID, null);
			if (dfnEventId == null) {
				result = true;
			}
		} catch (Exception e) {
			ErrorLogger.log(e, new StringBuilder("getDataRegistry is called before controller.startcontroller. Error: "), true);
		}
		return result;
	}

	// Deeplink
	public static void deeplink(Activity activity) {
		// The deeplink is submitted only when isFirstOpenTriggered is false, which includes the
		// case where the registry is still null.
		if (!isFirstOpenTriggered()) {
			AbxController controller = AbxController.Holder.INSTANCE;
			controller.submit(AbxController.Command.DEEPLINK, activity);
		}
	}
	public static void deeplinkWithIntent(Intent intent) {
		// Uses the same rule as deeplink, but submits the Intent itself instead of an Activity.
		if (!isFirstOpenTriggered()) {
			AbxController controller = AbxController.Holder.INSTANCE;
			controller.submit(AbxController.Command.DEEPLINK_WITH_INTENT, intent);
		}
	}
}
