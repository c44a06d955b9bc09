/*
 * The engine behind DYApi. Construction stores the application context, restores the opt-out flag,
 * registers lifecycle, UI and engine event handling, and starts loading the section for the
 * secret. Nearly all network work is queued on one single-thread executor, so section loads,
 * reports and recommendation requests run one at a time in call order, and each task sees what
 * earlier tasks stored. The loaded section JSON supplies smart variables, smart objects and
 * widgets; server answers refresh audiences and affinity; dev-mode state events swap previews into
 * registered smart object views.
 */
package com.weldevex.engine;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.weldevex.activity.callback.DYActivityCallBackListener;
import com.weldevex.dyapi.DYApiResults.DYEvaluatorSet;
import com.weldevex.dyapi.DYApiResults.DYLoadSmartObjectResult;
import com.weldevex.dyapi.DYApiResults.DYSetSecretResult;
import com.weldevex.dyapi.DYApiResults.DYTrackResult;
import com.weldevex.dyapi.enums.DYRcomFilter;
import com.weldevex.dyjshandler.DYJSScriptRunner;
import com.weldevex.dyjshandler.DYJSStorageUtils;
import com.weldevex.dyjshandler.DYSmartObjDataHolder;
import com.weldevex.dylogger.DYLogger;
import com.weldevex.dyutils.preferences.DYPreferencesHelper;
import com.weldevex.dyutils.threads.DYRunnable;
import com.weldevex.eventsdispatcher.DYAbstractEventsDispatcher;
import com.weldevex.eventsdispatcher.DYEventMsgHolder;
import com.weldevex.eventsdispatcher.DYEvents;
import com.weldevex.eventsdispatcher.msgs.DYGetRecommendationMsg;
import com.weldevex.eventsdispatcher.msgs.DYRCOMResponseMsg;
import com.weldevex.eventsdispatcher.msgs.DYStateChangedMsg;
import com.weldevex.http.messages.DYHttpBaseMsg;
import com.weldevex.http.messages.DYHttpBaseMsg.DYMsgType;
import com.weldevex.listener.itf.DYListenerItf;
import com.weldevex.settings.DYSettingsHandler;
import com.weldevex.state.DYExperimentsState;
import com.weldevex.state.DYStateHandler;
import com.weldevex.ui.DYShakeRecognizer;
import com.weldevex.ui.DYUIUtils;
import com.weldevex.ui.DYUiThreadExecutor;
import com.weldevex.userdata.DYUserDataHandler;
import com.weldevex.userdata.external.DYUserData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's engine: loads the section from the edge server, answers DYApi's calls from it, reports
 * what the user does, and shows previewed variations in dev mode. Its work runs on one executor.
 */
public class DYEngine extends DYAbstractEventsDispatcher
{
	private static final String PREFS = "dy_engine";
	/**
	 * One-element arrays that name the storage DYJSStorageUtils.set writes to: local for data that
	 * persists, session otherwise.
	 */
	private static final String[] LOCAL_STORAGE = {"localStorage"};
	private static final String[] SESSION_STORAGE = {"sessionStorage"};

	/**
	 * Static and volatile so that DYLogger and others can read it from any thread; it holds the
	 * application context, so no activity is kept alive.
	 */
	private static volatile Context sContext;

	/**
	 * A single thread, so tasks never overlap and a slow request delays every task queued after
	 * it.
	 */
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
	private final DYPreferencesHelper mPrefs;
	/**
	 * Holders of the views passed to loadSmartObject, keyed by object name; loading the same name
	 * again replaces the earlier holder.
	 */
	private final Map<String, DYSmartObjDataHolder> mSmartObjects = new ConcurrentHashMap<>();
	/**
	 * WebView fallback HTML per object name; ImageView holders keep their fallback URL themselves.
	 */
	private final Map<String, String> mWebViewFallbacks = Collections.synchronizedMap(new HashMap<String, String>());
	/**
	 * The latest slots per widget id, cleared on a section switch so one section's results are
	 * never served for another.
	 */
	private final Map<String, JSONArray> mRcomCache = new ConcurrentHashMap<>();
	private volatile String mSecret;
	/**
	 * Null until a load finishes with a section, and it stays null when both the server and the
	 * cache fail.
	 */
	private volatile JSONObject mSection;
	private volatile JSONArray mAudiences = new JSONArray();
	private volatile JSONObject mAffinityProfile = new JSONObject();
	private volatile boolean mOptedOut;
	/**
	 * Becomes true once the first load task finishes, even with DY_NOT_READY, so a listener set
	 * later is still told the state.
	 */
	private volatile boolean mLoaded;
	private volatile DYListenerItf mListener;

	/**
	 * Starts the engine and loads the section. When a different secret was stored before, the
	 * load is left to the switchSections call that DYApi makes next, so the result is sent once.
	 */
	public DYEngine(Context context, String sectionSecret, String currentSectionSecret, DYSetSecretResult setSecretResult)
	{
		sContext = context.getApplicationContext();
		mPrefs = new DYPreferencesHelper(sContext, PREFS);
		mOptedOut = Boolean.parseBoolean(mPrefs.getString("optedOut", "false"));
		DYUserDataHandler.init(sContext);

		// Lifecycle callbacks can only be registered on an Application, so any other context type
		// skips them.
		if (sContext instanceof Application)
			((Application) sContext).registerActivityLifecycleCallbacks(new DYActivityCallBackListener());
		// Registering the engine is what makes onEvent receive dispatched state changes.
		register(DYUIUtils.getInstance());
		register(this);
		new DYShakeRecognizer().start(sContext);

		// A currentSectionSecret takes precedence. If it equals sectionSecret, the load starts
		// here. If it differs, nothing loads and mSecret keeps the stored value until
		// switchSections: with stored "A" and given "B", mSecret is "A" and no request is sent.
		mSecret = currentSectionSecret != null ? currentSectionSecret : sectionSecret;
		if (mSecret.equals(sectionSecret))
		{
			mPrefs.saveString("secret", sectionSecret);
			loadSection(sectionSecret, setSecretResult);
		}
	}

	/**
	 * @return The secret stored by the latest start or switch, null before the first one
	 */
	public static String getSecret(Context context)
	{ return context == null ? null : new DYPreferencesHelper(context, PREFS).getString("secret", null); }

	public static Context getContext()
	{ return sContext; }

	public static void setCustomSettings(DYCustomSettings customSettings)
	{ DYSettingsHandler.setSettings(customSettings); }

	/**
	 * True as soon as the constructor sets a secret, before the section has loaded.
	 */
	public boolean initialized()
	{ return mSecret != null; }

	/**
	 * Other classes can queue work here to keep it in order with the engine's own tasks.
	 */
	public void runOnDYAPIExecutor(DYRunnable runnable)
	{ mExecutor.execute(runnable); }

	/**
	 * Clears the storages of the old section, stores the new secret and loads its section.
	 */
	public void switchSections(final String sectionSecret, DYSetSecretResult setSecretResult)
	{
		mSecret = sectionSecret;
		mPrefs.saveString("secret", sectionSecret);
		// The JS storages and the recommendation cache are cleared before the load is queued;
		// mSection keeps the old section until the queued load replaces it.
		DYJSStorageUtils.clearData();
		mRcomCache.clear();
		loadSection(sectionSecret, setSecretResult);
	}

	private void loadSection(final String secret, final DYSetSecretResult setSecretResult)
	{
		runOnDYAPIExecutor(new DYRunnable("loadSection")
		{
			@Override
			public void onRun()
			{
				// A blocking request on the executor thread; a null answer means the server call
				// failed.
				JSONObject section = new DYHttpBaseMsg(DYMsgType.MSG_SECTION, userJson("secret", secret)).send();
				DYExperimentsState state = DYExperimentsState.DY_READY_AND_UPDATED;
				String description = "Section loaded from the server";
				// A fresh answer is cached under its secret, so a later failed load of the same
				// secret can fall back to it.
				if (section != null)
					mPrefs.saveString("section_" + secret, section.toString());
				else
				{
					section = parse(mPrefs.getString("section_" + secret, null));
					// Outcome to state: a server answer gives DY_READY_AND_UPDATED, a cache hit
					// alone gives DY_READY_LOCAL_CACHE, and neither gives DY_NOT_READY with a null
					// section.
					state = section != null ? DYExperimentsState.DY_READY_LOCAL_CACHE : DYExperimentsState.DY_NOT_READY;
					description = section != null ? "Server failed, the cached section is used" : "Server failed and no section is cached";
				}

				mSection = section;
				// Set before the listener is told, so an onListenerSet task queued after this one
				// also reports the state.
				mLoaded = true;
				updateUser(section);
				DYStateHandler.setState(state);
				DYLogger.developer("DYApi section ready, state: ", state);
				if (setSecretResult != null)
					setSecretResult.sendResult(state);
				if (mListener != null)
					mListener.experimentsReadyWithState(state);
				broadcast(new Intent("dy_impl_helper_exps_ready_notif").putExtra("state", state)
						.putExtra("timestamp", System.currentTimeMillis()).putExtra("stateDescription", description));

				// The section's script runs last, after everyone has been told, and on this
				// executor thread, so later tasks wait until it returns.
				if (section != null && !section.optString("script").isEmpty())
					DYJSScriptRunner.run(section.optString("script"));
			}
		});
	}

	/**
	 * Sets the app's listener; when a section is ready already it is told at once.
	 */
	public void onListenerSet(final DYListenerItf listener)
	{
		// Queued instead of assigned directly so it runs after any pending load: if a load has
		// finished the listener is told the current state here, otherwise the load task tells it.
		runOnDYAPIExecutor(new DYRunnable("onListenerSet")
		{
			@Override
			public void onRun()
			{
				mListener = listener;
				if (listener != null && mLoaded)
					listener.experimentsReadyWithState(DYStateHandler.getState());
			}
		});
	}

	/**
	 * Absent or malformed cached JSON gives null, which the load treats as no cache.
	 */
	private static JSONObject parse(String json)
	{
		try
		{ return json == null ? null : new JSONObject(json); }
		catch (JSONException e)
		{ return null; }
	}

	/**
	 * The user's data and the secret, with the given key / value pairs; null values are left out.
	 */
	private JSONObject userJson(Object... pairs)
	{
		// Starts from the current user data, then adds the secret and the pairs, which must come
		// as key, value, key, value; an odd count throws ArrayIndexOutOfBoundsException. putOpt
		// skips null values, so userJson("type", "pageView", "ctx", null) adds only type.
		JSONObject json = DYUserDataHandler.getInnerUserData().toJson();
		try
		{
			// A "secret" pair overrides this value, which is how loadSection sends the secret it
			// was given.
			json.put("secret", mSecret);
			for (int i = 0; i < pairs.length; i += 2)
				json.putOpt((String) pairs[i], pairs[i + 1]);
		}
		catch (JSONException ignore) {}
		return json;
	}

	/**
	 * Every answer of the server carries the user's latest audiences and affinity profile.
	 */
	private void updateUser(JSONObject answer)
	{
		if (answer == null)
			return;
		// Only the fields an answer contains replace the stored ones; an answer without audiences
		// keeps the previous list.
		if (answer.optJSONArray("audiences") != null)
			mAudiences = answer.optJSONArray("audiences");
		if (answer.optJSONObject("affinity") != null)
			mAffinityProfile = answer.optJSONObject("affinity");
	}

	/**
	 * A local broadcast, delivered only to receivers inside this app.
	 */
	private void broadcast(Intent intent)
	{ LocalBroadcastManager.getInstance(sContext).sendBroadcast(intent); }

	/**
	 * Sends one report on the executor, tells the helper panel what was sent, and hands the
	 * server's message to the track result.
	 */
	private void report(final DYMsgType type, final JSONObject body, final DYTrackResult trackResult)
	{
		runOnDYAPIExecutor(new DYRunnable("report")
		{
			@Override
			public void onRun()
			{
				// The message is built before sending, so the broadcast carries its params even
				// when sending fails.
				DYHttpBaseMsg msg = new DYHttpBaseMsg(type, body);
				broadcast(new Intent("dy_impl_helper_event_notif").putExtra("msg", msg).putExtra("params", msg.getParams()));
				JSONObject answer = msg.send();
				updateUser(answer);
				// The callback gets null when the request failed; otherwise it gets the answer's
				// message, or an empty string when there is none.
				if (trackResult != null)
					trackResult.sendResult(answer == null ? null : answer.optString("message"));
			}
		});
	}

	public boolean onTrackPageView(String uniquePageId, DYPageContext pageContext, DYTrackResult trackResult)
	{
		// While opted out, nothing is queued, false is returned, and the track result is never
		// called.
		if (mOptedOut)
			return false;
		report(DYMsgType.MSG_PAGE_VIEW, userJson("type", "pageView", "eventName", uniquePageId, "ctx", pageContext == null ? null : pageContext.getContext()), trackResult);
		return true;
	}

	public boolean onTrackEvent(String eventName, JSONObject eventData, DYTrackResult trackResult)
	{
		// Custom events also need a secret; page views and recommendation reports check only the
		// opt-out flag.
		if (!initialized() || mOptedOut)
			return false;
		report(DYMsgType.MSG_CUSTOM_EVENT, userJson("type", "event", "eventName", eventName, "properties", eventData), trackResult);
		return true;
	}

	public boolean trackRcomClick(String recommendationId, String itemId)
	{
		if (mOptedOut)
			return false;
		report(DYMsgType.MSG_EVENTS, userJson("type", "rcomClick", "eventName", "Recommendation click", "widgetId", recommendationId, "itemId", itemId), null);
		return true;
	}

	public boolean trackRcomRealImpression(String recommendationId, String[] itemsId)
	{
		if (mOptedOut)
			return false;
		// The item ids are sent as a JSONArray in the order given.
		report(DYMsgType.MSG_EVENTS, userJson("type", "rcomImpression", "eventName", "Recommendation impression", "widgetId", recommendationId, "items", new JSONArray(Arrays.asList(itemsId))), null);
		return true;
	}

	/**
	 * @param code - "c" for a click, "imp" for an impression
	 */
	public void trackSmartObject(String experienceId, String code)
	{
		// Any code other than "c" is reported as an impression.
		if (initialized() && !mOptedOut)
			report(DYMsgType.MSG_EVENTS, userJson("type", "smartObject", "eventName", "c".equals(code) ? "Smart object click" : "Smart object impression", "code", code, "experienceId", experienceId), null);
	}

	public boolean setPushNotificationId(String pushNotificationId, boolean flag)
	{
		// Push, subscription, affinity, user data and evaluator reports are sent even while opted
		// out, and these methods return true as soon as the report is queued.
		report(DYMsgType.MSG_REPORT, userJson("type", "pushId", "pushId", pushNotificationId, "flag", flag), null);
		return true;
	}

	public boolean subscribeToPushNotification(boolean subscribe)
	{
		report(DYMsgType.MSG_REPORT, userJson("type", "pushSubscription", "subscribed", subscribe), null);
		return true;
	}

	public boolean setAffinities(JSONObject affinities)
	{
		report(DYMsgType.MSG_REPORT, userJson("type", "affinities", "affinities", affinities), null);
		return true;
	}

	public boolean setUserData(DYUserData userData)
	{
		// The user data is stored before userJson reads it, so the report carries the new values.
		DYUserDataHandler.setUserData(userData);
		report(DYMsgType.MSG_REPORT, userJson("type", "userData"), null);
		return true;
	}

	/**
	 * Keeps the evaluator in local storage when persistent, in session storage otherwise.
	 */
	public void setEvaluator(String name, JSONArray params, boolean persistent, DYEvaluatorSet doOnSet)
	{
		// Stored as the string form of params, so a null params is stored as "null".
		DYJSStorageUtils.set("evaluator_" + name, String.valueOf(params), persistent ? LOCAL_STORAGE : SESSION_STORAGE);
		report(DYMsgType.MSG_REPORT, userJson("type", "evaluator", "name", name, "params", params, "persistent", persistent), null);
		// doOnSet runs at once on the caller's thread, before the queued report is sent.
		if (doOnSet != null)
			doOnSet.sendResult(name, params, persistent);
	}

	/**
	 * While opted out no page view, event, click or impression is sent.
	 */
	public void consentOpt(boolean optIn)
	{
		// The flag is persisted so the constructor restores it on the next start; the consent
		// report is sent whatever the new value is.
		mOptedOut = !optIn;
		mPrefs.saveString("optedOut", Boolean.toString(mOptedOut));
		report(DYMsgType.MSG_REPORT, userJson("type", "consent", "optIn", optIn), null);
	}

	/**
	 * Returns the stored object itself, which the next server answer may replace.
	 */
	public JSONObject getUserAffinityProfile()
	{ return mAffinityProfile; }

	public JSONArray getUserAudiences()
	{ return mAudiences; }

	private JSONObject sectionPart(String part)
	{
		// The field is read once so a load running at the same moment cannot swap the section
		// between the null check and the lookup; a missing section or part gives an empty object,
		// so callers need no null checks.
		JSONObject section = mSection;
		JSONObject value = section == null ? null : section.optJSONObject(part);
		return value != null ? value : new JSONObject();
	}

	public JSONObject getSmartObjectData(String objectName)
	{ return sectionPart("objects").optJSONObject(objectName); }

	public Object getSmartVariableValue(String variableName, Object defaultValue)
	{
		JSONObject variables = sectionPart("variables");
		// has separates a stored JSON null from a missing key: with {"discount": null} the result
		// is JSONObject.NULL, not the default.
		return variables.has(variableName) ? variables.opt(variableName) : defaultValue;
	}

	/**
	 * Shows the smart object in an ImageView (its Image URL, else the fallback URL) or a WebView
	 * (its HTML, else the fallback HTML), and keeps the view's holder for previews.
	 */
	public void loadSmartObject(String objectName, View view, String fallback, DYLoadSmartObjectResult resultCallback)
	{
		JSONObject soProps = getSmartObjectData(objectName);
		DYSmartObjDataHolder holder = new DYSmartObjDataHolder(view);
		holder.setSmartObjID(soProps == null ? null : soProps.optString("id"));
		holder.setSoProps(soProps);
		// WebViews keep their fallback in mWebViewFallbacks and image views in the holder;
		// showOwnVariation reads each from the same place.
		if (view instanceof WebView)
			mWebViewFallbacks.put(objectName, fallback);
		else
			holder.setFallbackURL(fallback);
		// Replaces any earlier holder for this name, so only the latest view receives previews and
		// restores.
		mSmartObjects.put(objectName, holder);
		showOwnVariation(objectName, holder, resultCallback);
	}

	private void showOwnVariation(String objectName, DYSmartObjDataHolder holder, DYLoadSmartObjectResult resultCallback)
	{
		if (holder.isWebView())
			showInView(holder, holder.getHTMLCode(), null, mWebViewFallbacks.get(objectName), resultCallback);
		else
			showInView(holder, holder.getImageURL(), holder.getImageLink(), holder.getFallbackURL(), resultCallback);
	}

	private void showInView(final DYSmartObjDataHolder holder, final String content, final String imageLink, final String fallback, final DYLoadSmartObjectResult resultCallback)
	{
		runOnDYAPIExecutor(new DYRunnable("showSmartObject")
		{
			@Override
			public void onRun()
			{
				// When the holder returns no view, nothing is shown and the callback is never
				// called.
				final View view = holder.getView();
				if (view == null)
					return;

				// For a WebView, content is HTML and fallback HTML takes its place when content is
				// null; for an image view, content is a URL, and the fallback URL is tried only
				// when no bitmap came from it.
				final String html = content != null ? content : fallback;
				Bitmap bitmap = null;
				if (!holder.isWebView())
				{
					// The bitmap is fetched here on the executor thread; only applying it is
					// posted to the UI thread.
					bitmap = content == null ? null : DYUIUtils.getBitmapFromImageURL(content);
					if (bitmap == null && fallback != null)
						bitmap = DYUIUtils.getBitmapFromImageURL(fallback);
				}

				final Bitmap image = bitmap;
				DYUiThreadExecutor.post(new DYRunnable("showSmartObject")
				{
					@Override
					public void onRun()
					{
						if (view instanceof WebView)
							((WebView) view).loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
						else
						{
							((ImageView) view).setImageBitmap(image);
							// Without a link the click listener is set to null, so an earlier
							// variation's link does not stay on the view.
							view.setOnClickListener(imageLink == null ? null : new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									v.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(imageLink)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
								}
							});
						}
						// The callback receives the HTML that was shown for a WebView and the
						// holder's HTML code for an image view.
						if (resultCallback != null)
							resultCallback.sendResult(holder.getSmartObjID(), holder.isWebView() ? html : holder.getHTMLCode(), view);
					}
				});
			}
		});
	}

	/**
	 * Asks the server for the widget's slots; with shouldSendCacheReq the stored answer for the
	 * widget is delivered first.
	 */
	public void getRecommendations(final String widgetId, final JSONObject context, final ArrayList<DYRcomFilter> filters, final boolean shouldSendCacheReq,
								   final DYRecommendationListenerItf listener, final int pageNumber, final int pageSize, final JSONArray items)
	{
		runOnDYAPIExecutor(new DYRunnable("getRecommendations")
		{
			@Override
			public void onRun()
			{
				// The request includes the widget's entry from the section's widgets, or null when
				// the section has none.
				DYGetRecommendationMsg request = new DYGetRecommendationMsg(widgetId, context, sectionPart("widgets").optJSONObject(widgetId));
				broadcast(new Intent("dy_impl_helper_rcom_request_notif").putExtra("msg", request));
				// With shouldSendCacheReq and a cached answer, the listener is called twice: first
				// with the cached slots, then with the fresh ones.
				if (shouldSendCacheReq && mRcomCache.containsKey(widgetId) && listener != null)
					listener.onRecommendationResult(widgetId, mRcomCache.get(widgetId));

				JSONArray filtersJson = new JSONArray();
				try
				{
					if (filters != null)
						for (DYRcomFilter filter : filters)
							filtersJson.put(filter.toJson());
				}
				catch (JSONException ignore) {}

				JSONObject answer = new DYHttpBaseMsg(DYMsgType.MSG_RCOM, userJson("widgetId", widgetId, "context", context,
						"filters", filtersJson, "page", pageNumber, "size", pageSize, "items", items)).send();
				updateUser(answer);
				// Only a non-null slots array replaces the cache, so a failed request keeps the
				// last good answer while the listener still gets null.
				JSONArray slots = answer == null ? null : answer.optJSONArray("slots");
				if (slots != null)
					mRcomCache.put(widgetId, slots);
				broadcast(new Intent("dy_impl_helper_rcom_response_notif").putExtra("msg", new DYRCOMResponseMsg(request, slots)));
				if (listener != null)
					listener.onRecommendationResult(widgetId, slots);
			}
		});
	}

	/**
	 * Keeps the cart for the session or for good, and asks the server for each SKU's activity.
	 */
	public void getProductActivityData(final JSONArray productCart, final JSONArray ids, final String scope, boolean setForSession, final DYProductActivityDataListener listener)
	{
		// The cart is stored on the caller's thread before the request is queued; productCart must
		// not be null, since toString is called on it.
		DYJSStorageUtils.set("productCart", productCart.toString(), setForSession ? SESSION_STORAGE : LOCAL_STORAGE);
		runOnDYAPIExecutor(new DYRunnable("getProductActivityData")
		{
			@Override
			public void onRun()
			{
				JSONObject answer = new DYHttpBaseMsg(DYMsgType.MSG_PRODUCT_ACTIVITY, userJson("cart", productCart, "ids", ids, "scope", scope)).send();
				// The listener gets null when the request failed or when the answer has no data
				// object.
				if (listener != null)
					listener.onProductActivityData(answer == null ? null : answer.optJSONObject("data"));
			}
		});
	}

	/**
	 * A previewed variation is shown in the view of its smart object; on disconnect every view
	 * gets its section's own variation back.
	 */
	@Override
	public void onEvent(DYEventMsgHolder eventHolder)
	{
		// Only DY_STATE_CHANGED is handled; every other event is ignored.
		if (eventHolder.getEventType() != DYEvents.DY_STATE_CHANGED)
			return;

		DYStateChangedMsg msg = eventHolder.getDYStateChangedMsg();
		if (msg.getState() == DYStateChangedMsg.DYStateEnum.DEV_MODE_UPDATED)
		{
			JSONObject varToPreview = msg.getData().optJSONObject("varToPreview");
			String objectName = varToPreview == null ? null : varToPreview.optString("objectName");
			DYSmartObjDataHolder holder = objectName == null ? null : mSmartObjects.get(objectName);
			// Previews pass no fallback and no result callback.
			if (holder != null)
				showInView(holder, holder.getPreviewData(msg.getData()), holder.getPreviewImageLink(msg.getData()), null, null);
		}
		else if (msg.getState() == DYStateChangedMsg.DYStateEnum.DEV_MODE_DISCONNECTED)
		{
			// On disconnect, every registered view is restored by running showOwnVariation on its
			// holder's own data.
			for (Map.Entry<String, DYSmartObjDataHolder> entry : mSmartObjects.entrySet())
				showOwnVariation(entry.getKey(), entry.getValue(), null);
		}
	}

	@Override
	public String getName()
	{ return "DYEngine"; }
}
