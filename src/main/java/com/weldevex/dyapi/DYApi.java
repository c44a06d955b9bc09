package com.weldevex.dyapi;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ImageView;

import com.weldevex.dyapi.DYApiResults.DYEvaluatorSet;
import com.weldevex.dyapi.DYApiResults.DYJsonArrayResult;
import com.weldevex.dyapi.DYApiResults.DYJsonObjectResult;
import com.weldevex.dyapi.DYApiResults.DYLoadSmartObjectResult;
import com.weldevex.dyapi.DYApiResults.DYObjectResult;
import com.weldevex.dyapi.DYApiResults.DYSetSecretResult;
import com.weldevex.dyapi.DYApiResults.DYStringParamHandler;
import com.weldevex.dyapi.DYApiResults.DYTrackResult;
import com.weldevex.dyapi.enums.DYRcomFilter;
import com.weldevex.dylogger.DYLogger;
import com.weldevex.dypush.DYPushNotifHandler;
import com.weldevex.dyutils.threads.DYRunnable;
import com.weldevex.engine.DYCustomSettings;
import com.weldevex.engine.DYEngine;
import com.weldevex.engine.DYPageContext;
import com.weldevex.engine.DYProductActivityDataListener;
import com.weldevex.engine.DYRecommendationListenerItf;
import com.weldevex.listener.itf.DYListenerItf;
import com.weldevex.userdata.DYInnerUserDataGetterItf;
import com.weldevex.userdata.DYUserDataHandler;
import com.weldevex.userdata.external.DYUserData;

import java.nio.charset.Charset;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DYApi {

    /**
     * Only the first construction builds the engine. Because mEngine is static, any later instance
     * would otherwise replace the engine that the singleton already uses.
     */
    protected DYApi(Context context, String sectionSecret, String currentSectionSecret, DYSetSecretResult setSecretResult) {
        if (sDYApi != null) {
            return;
        }

        // The engine gets both the new secret and the secret that was stored before this call.
        mEngine = new DYEngine(context, sectionSecret, currentSectionSecret, setSecretResult);
        DYLogger.d("init ended, DYTime: ", DYLogger.getTimeSinceStartInMillis());
        DYLogger.developer("DYApi initialized");
    }

    /**
     * Returns null until one of the setContextAndSecret overloads has been called.
     */
    public static DYApi getInstance() {
        return sDYApi;
    }

    /**
     * Returns true only when the request was handed to the engine. That needs an initialized
     * engine, a non-null page context, a non-null id and a non-null context JSON. The developer
     * log line is written whether or not the request was sent.
     */
    private boolean sendRecommendationsRequest(String recommendationId, DYPageContext context, ArrayList<DYRcomFilter> filters, int recomPageNumberToLoad,
                                               int recomResultsPerPage, boolean shouldSendCacheReq, JSONArray items, DYRecommendationListenerItf recomListener) {
        boolean result = false;
        if (mEngine.initialized() && context != null) {
            JSONObject contextJson = context.getContext();
            if (recommendationId != null && contextJson != null) {
                mEngine.getRecommendations(recommendationId, contextJson, filters, shouldSendCacheReq, recomListener, recomPageNumberToLoad, recomResultsPerPage, items);
                result = true;
            }

        }

        DYLogger.developer("DYApi sendRecommendationsRequest called with: ", recommendationId, ", context: ", context, ", pageNumber: ", recomPageNumberToLoad, ", pageSize: ", recomResultsPerPage);

        return result;
    }

    /**
     * Specifies your DY account Section. This should be called once for each Section.<br>
     * It is recommended you call this method within your Application class inside the onCreate()
     * method and not inside an Activity since the latter may be created multiple times.
     * Make sure to call this before any other calls to DYAPI.
     * @param context - An application context
     * @param sectionSecret - The secret is used to identify your DY Section.
     * @return The singleton instance of DYApi
     */
    public static DYApi setContextAndSecret(Context context, String sectionSecret) {
        return setContextAndSecret(context, sectionSecret, null);
    }

    /**
     * Specifies your DY account Section. This should be called once for each Section.<br>
     * It is recommended you call this method within your Application class inside the onCreate()
     * method and not inside an Activity since the latter may be created multiple times.
     * Make sure to call this before any other calls to DYAPI.
     * @param context - An application context
     * @param sectionSecret - The secret is used to identify your DY Section.
     * @param setSecretResult - An optional callback for the result of setting the secret
     * @return The singleton instance of DYApi
     */
    public static DYApi setContextAndSecret(Context context, String sectionSecret, DYSetSecretResult setSecretResult) {
        // The stored secret is read before the instance is created, so it is the value from before
        // this call. On first use it is null.
        String previousSecret = DYEngine.getSecret(context);
        // Later calls skip construction. A new secret then reaches the engine only through the
        // section switch below.
        if (sDYApi == null) {
            DYLogger.developer("DYApi start initializing");
            sDYApi = new DYApi(context, sectionSecret, previousSecret, setSecretResult);
        }

        // A switch happens only when a secret was already stored and it differs from the one
        // given. A first launch with no stored secret never switches, and passing the same secret
        // again does nothing.
        if (previousSecret != null && !sectionSecret.equals(previousSecret)) {
            mEngine.switchSections(sectionSecret, setSecretResult);
        }

        return sDYApi;
    }

    /**
     * Specifies your DY account Section. This should be called once for each Section.<br>
     * It is recommended you call this method within your Application class inside the onCreate()
     * method and not inside an Activity since the latter may be created multiple times.
     * Make sure to call this before any other calls to DYAPI.
     * @param context - An application context
     * @param sectionSecret - The secret is used to identify your DY Section.
     * @param customSettings - Special Section configuration
     * @param setSecretResult - An optional callback for the result of setting the secret
     * @return The singleton instance of DYApi
     */
    public static DYApi setContextAndSecret(Context context, String sectionSecret, DYCustomSettings customSettings, DYSetSecretResult setSecretResult) {

        // The settings are applied before the secret is read and the engine is built, so a new
        // engine starts with them. Passing null keeps whatever settings were set before.
        if (customSettings != null) {
            DYEngine.setCustomSettings(customSettings);
        }

        String previousSecret = DYEngine.getSecret(context);
        if (sDYApi == null) {
            DYLogger.developer("DYApi start initializing");
            sDYApi = new DYApi(context, sectionSecret, previousSecret, setSecretResult);
        }

        // The same switch rule applies as in the overload without settings.
        if (previousSecret != null && !sectionSecret.equals(previousSecret)) {
            mEngine.switchSections(sectionSecret, setSecretResult);
        }

        return sDYApi;
    }

    public void enableDeveloperLogs(boolean enable) {
        DYLogger.setShowDeveloperLogs(enable);
    }

    /** Specifies the DY Engine custom settings of the current Section.
     * Specifying the custom settings is recommended, but it should be done <strong>before</strong> the first usage of the API.
     */
    public static void setCustomSettings(DYCustomSettings customSettings) {
        DYEngine.setCustomSettings(customSettings);
    }

    /**
     * Specifies a push notification ID given by your push notification system.
     * @param pushNotificationId - A string representing the push notification ID.
     * @return  True if the push notification ID was saved.
     */
    public boolean savePushNotificationId(String pushNotificationId) {
        // The developer log below is reached only when the id was not handed on, because the
        // success path returns first.
        if (mEngine.initialized() && pushNotificationId != null) {
            return mEngine.setPushNotificationId(pushNotificationId, false);
        }

        DYLogger.developer("DYApi savePushNotificationId called with: ", pushNotificationId);

        return false;
    }

    /**
     * Specifies a push notification ID given by your push notification system.
     * @param pushNotificationId - A string representing the push notification ID.
     * @return  True if the push notification ID was saved.
     */
    public boolean setPushNotificationId(String pushNotificationId) {
        if (mEngine.initialized() && pushNotificationId != null) {
            // This is the same as savePushNotificationId except for the flag passed to the engine
            // (true here, false there).
            return mEngine.setPushNotificationId(pushNotificationId, true);
        }

        DYLogger.developer("DYApi setPushNotificationId called with: ", pushNotificationId);

        return false;
    }

    /**
     * Enable push notifications for your Section.
     * @return  True if the push notifications were enabled.
     */
    public boolean subscribeToPushNotifications() {
        boolean result = false;
        // Returns false without calling the engine when it is not initialized.
        if (mEngine.initialized()) {
            result = mEngine.subscribeToPushNotification(true);
        }
        return result;
    }

    /**
     * Disable push notifications for your Section.
     * @return  True if the push notifications were disabled.
     */
    public boolean unSubscribeFromPushNotifications() {
        boolean result = false;
        if (mEngine.initialized()) {
            result = mEngine.subscribeToPushNotification(false);
        }
        return result;
    }

    /** Set the user's recommendation affinities
     * @param dyUserAffinities A collection of user affinities.
     * @return True if successful and false if not.
     */
    public boolean setRecommendationAffinities(JSONObject dyUserAffinities) {
        boolean result = false;
        // A null affinities object is rejected here and never reaches the engine.
        if (mEngine.initialized() && dyUserAffinities != null) {
            result = mEngine.setAffinities(dyUserAffinities);
        }

        DYLogger.developer("DYApi setRecommendationAffinities called with: ", dyUserAffinities);

        return result;
    }

    /** Set user data for future event tracking
     * @param dyUserData A collection of user data.
     * @return True if successful and false if not.
     */
    public boolean identifyUser(DYUserData dyUserData) {
        DYLogger.developer("DYApi identifyUser called with: ", dyUserData);

        boolean userIdentified = false;
        // Unlike the other setters, this does not check the user data for null; it is forwarded to
        // the engine as is.
        if (mEngine.initialized()) {
            userIdentified = mEngine.setUserData(dyUserData);
        }
        return userIdentified;
    }

    /** Set a custom Evaluator for A/B testing,
     * @param pageName - The identifier of the Evaluator
     * @param baseData - The Evaluator parameters
     * @param persistentForever - The Evaluator will be saved between sessions
     * @return True if the Evaluator was applied
     */
    public boolean setEvaluator(String pageName, JSONArray baseData, boolean persistentForever) {
        // The cast picks the DYEvaluatorSet overload. A bare null would be ambiguous between it
        // and the Runnable overload.
        return setEvaluator(pageName, baseData, persistentForever, (DYEvaluatorSet) null);
    }

    /** Set a custom Evaluator for A/B testing,
     * @param pageName - The identifier of the Evaluator
     * @param baseData - The Evaluator parameters
     * @param persistentForever - The Evaluator will be saved between sessions
     * @param runnable - A runnable that will run once the Evaluator is set
     * @return True if the Evaluator was applied
     */
    public boolean setEvaluator(String pageName, JSONArray baseData, boolean persistentForever, Runnable runnable) {

        // The adapter ignores the evaluator name, params and flag and just runs the runnable. With
        // no runnable there is no callback at all.
        DYEvaluatorSet doOnSet = (runnable != null) ? new DYEvaluatorSet() {
            @Override
            public void onEvaluatorSet(String evaluatorName, JSONArray params, boolean saveBetweenSessions) {
                runnable.run();
            }
        } : null;

        return setEvaluator(pageName, baseData, persistentForever, doOnSet);
    }

    /** Set a custom Evaluator for A/B testing,
     * @param pageName - The identifier of the Evaluator
     * @param baseData - The Evaluator parameters
     * @param persistentForever - The Evaluator will be saved between sessions
     * @param doOnSet - A callback that will run once the Evaluator is set
     * @return True if the Evaluator was applied
     */
    public boolean setEvaluator(String pageName, JSONArray baseData, boolean persistentForever, DYEvaluatorSet doOnSet) {

        boolean result = false;
        // True means the evaluator was handed to the engine, not that the engine applied it.
        // baseData may be null and is forwarded.
        if (mEngine.initialized() && pageName != null) {
            mEngine.setEvaluator(pageName, baseData, persistentForever, doOnSet);
            result = true;
        }

        DYLogger.developer("DYApi setEvaluator called with: ", pageName, ", params: ", baseData, ", saveBetweenSessions: ", persistentForever);

        return result;
    }

    /**
     * Reports a page view. The data sent through the API should include properties that uniquely identify the page.
     * @param uniquePageId A unique identifier of the web page. For example: 'Home page' or 'Product Page.'
     * @param pageContext - Context to be sent for targeting.
     */
    public boolean trackPageView(String uniquePageId, DYPageContext pageContext) {
        return trackPageView(uniquePageId, pageContext, null);
    }

    /**
     * Reports a page view. The data sent through the API should include properties that uniquely identify the page.
     * @param uniquePageId A unique identifier of the web page. For example: 'Home page' or 'Product Page.'
     * @param pageContext - Context to be sent for targeting.
     * @param trackResult - Result callback for tracking
     */
    public boolean trackPageView(String uniquePageId, DYPageContext pageContext, DYTrackResult trackResult) {
        // re-decode the UTF-8 bytes of the id as ISO-8859-1
        if (uniquePageId != null) {
            try {
                // Each non-ASCII character grows into several characters. For example "é" is the
                // UTF-8 bytes C3 A9, which read as ISO-8859-1 give the two characters "Ã©".
                // ASCII-only ids are unchanged. If the conversion throws, the unconverted id is
                // used.
                uniquePageId = new String(uniquePageId.getBytes(Charset.forName("UTF-8")), "ISO8859-1");
            } catch (Exception e) {
            }
        }

        DYLogger.developer("DYApi trackPageView called with uniqueID: ", uniquePageId, " and context: ", pageContext);

        boolean sendResult = false;
        if (mEngine.initialized()) {
            // Returns false when the engine is not initialized. The developer log above is still
            // written.
            sendResult = mEngine.onTrackPageView(uniquePageId, pageContext, trackResult);
        }

        return sendResult;
    } 
    
    /**
     * Send the name of a specific custom event and arbitrary context data.
     * @param eventName - The name of the event
     * @param eventData - The event properties
     */
    public boolean trackEvent(String eventName, JSONObject eventData) {
        return trackEvent(eventName, eventData, null);
    }

    /**
     * Send the name of a specific custom event and arbitrary context data.
     * @param eventName - The name of the event
     * @param eventData - The event properties
     * @param trackResult - Callback for when the request has been sent.
     */
    public boolean trackEvent(String eventName, JSONObject eventData, DYTrackResult trackResult) {
        // re-decode the UTF-8 bytes of the name as ISO-8859-1
        if (eventName != null) {
            try {
                // This is the same conversion as in trackPageView. "é" becomes "Ã©", ASCII names
                // stay as they are, and a failed conversion leaves the name unchanged.
                eventName = new String(eventName.getBytes(Charset.forName("UTF-8")), "ISO8859-1");
            } catch (Exception e) {
            }
        }

        DYLogger.developer("DYApi trackEvent called with eventName: ", eventName, " and properties: ", eventData);

        return mEngine.onTrackEvent(eventName, eventData, trackResult);
    }

    /** Request for a personal recommendation.
     * @param recommendationId - The identifier of the recommendation creative.
     * @param context - Page context to be sent with the request.
     * @param filter - Not used
     * @param recomPageNumberToLoad - The page to fetch
     * @param recomResultsPerPage - The number of results per page
     * @param recomListener - Callback for the recommendation request.
     */
    public boolean sendRecommendationsRequest(String recommendationId, DYPageContext context, DYRcomFilter filter, int recomPageNumberToLoad, int recomResultsPerPage, DYRecommendationListenerItf recomListener) {
        // The single filter argument is not forwarded; null is passed in its place.
        return sendRecommendationsRequest(recommendationId, context, null, recomPageNumberToLoad, recomResultsPerPage, false, null, recomListener);
    }

    /** Request for a personal recommendation.
     * @param recommendationId - The identifier of the recommendation creative.
     * @param context - Page context to be sent with the request.
     * @param recomListener - Callback for the recommendation request.
     */
    public boolean sendRecommendationsRequest(String recommendationId, DYPageContext context, DYRecommendationListenerItf recomListener) {
        // -1 is passed for page number and page size when the caller gives none.
        return sendRecommendationsRequest(recommendationId, context, null, -1, -1, false, null, recomListener);
    }

    /** Request for a personal recommendation.
     * @param recommendationId - The identifier of the recommendation creative.
     * @param context - Page context to be sent with the request.
     * @param sendCacheRequest - Whether to also send a cache request.
     * @param recomListener - Callback for the recommendation request.
     */
    public boolean sendRecommendationsRequest(String recommendationId, DYPageContext context, boolean sendCacheRequest, DYRecommendationListenerItf recomListener) {
        return sendRecommendationsRequest(recommendationId, context, null, -1, -1, sendCacheRequest, null, recomListener);
    }

    /** Request for a personal recommendation.
     * @param recommendationId - The identifier of the recommendation creative.
     * @param context - Page context to be sent with the request.
     * @param filters - Filters to filter the recommendation
     * @param recomListener - Callback for the recommendation request.
     */
    public boolean sendRecommendationsRequest(String recommendationId, DYPageContext context, ArrayList<DYRcomFilter> filters, final DYRecommendationListenerItf recomListener) {
        return sendRecommendationsRequest(recommendationId, context, filters, -1, -1, false, null, recomListener);
    }

    /** Request for a personal recommendation.
     * @param recommendationId - The identifier of the recommendation creative.
     * @param context - Page context to be sent with the request.
     * @param sendCacheRequest - Whether to also send a cache request.
     * @param recomListener - Callback for the recommendation request.
     * @param recomPageNumberToLoad - The page to fetch
     * @param recomResultsPerPage - The number of results per page
     */
    public boolean sendRecommendationsRequest(String recommendationId, DYPageContext context, boolean sendCacheRequest, DYRecommendationListenerItf recomListener, int recomPageNumberToLoad, int recomResultsPerPage) {
        return sendRecommendationsRequest(recommendationId, context, null, recomPageNumberToLoad, recomResultsPerPage, sendCacheRequest, null, recomListener);
    }

    /** Request for a personal recommendation.
     * @param recommendationId - The identifier of the recommendation creative.
     * @param context - Page context to be sent with the request.
     * @param rcomItems - Items to be sent with the request
     * @param recomListener - Callback for the recommendation request.
     */
    public boolean sendRecommendationsRequest(String recommendationId, DYPageContext context, JSONArray rcomItems, final DYRecommendationListenerItf recomListener) {
        return sendRecommendationsRequest(recommendationId, context, null, -1, -1, false, rcomItems, recomListener);
    }

    /** Tracks a click from a recommendation item.
     * @param recommendationId - The identifier of the recommendation creative.
     * @param itemId - The id of the recommended item.
     */
    public boolean trackRecomItemClick(String recommendationId, String itemId) {
        boolean result = false;
        // Both ids must be non-null for the click to reach the engine.
        if (mEngine.initialized() && recommendationId != null && itemId != null) {
            result = mEngine.trackRcomClick(recommendationId, itemId);
        }

        DYLogger.developer("DYApi trackRecomItemClick called with: ", recommendationId, ", itemId: ", itemId);

        return result;
    }

    /** Tracks  a "real" impression for a recommendation item.
     * @param recommendationId - The identifier of the recommendation creative.
     * @param itemsId - The id's of the recommended items that were showed to the user.
     */
    public boolean trackRecomItemRealImpression(String recommendationId, String[] itemsId) {
        boolean result = false;
        // Only a null array is rejected. An empty array is still forwarded.
        if (mEngine.initialized() && recommendationId != null && itemsId != null) {
            result = mEngine.trackRcomRealImpression(recommendationId, itemsId);
        }

        DYLogger.developer("DYApi trackRecomItemRealImpression called with: ", recommendationId, ", itemsId: ", itemsId);

        return result;
    }

    /** Get the DY user id
     * @return - The user id, or null if there is no user data
     */
    public String getDYId() {
        // This reads the user data handler directly, so it does not depend on the engine being
        // initialized. It returns null when there is no user data.
        DYInnerUserDataGetterItf innerUserData = DYUserDataHandler.getInnerUserData();
        if (innerUserData != null) {
            return innerUserData.getUserID();
        }

        return null;
    }

    /** Get the DY user id asynchronously
     * @param getterCallback - Where the user id will be returned though
     */
    public void getDYId(DYStringParamHandler getterCallback) {
        // The callback runs on the engine's executor, not on the caller's thread. With a null
        // callback the task is still queued but nothing is delivered.
        mEngine.runOnDYAPIExecutor(new DYRunnable("sDYEngineExecutorTask") {
            @Override
            public void onRun() {
                if (getterCallback != null) {
                    getterCallback.onEnd(getDYId());
                }
            }
        });
    }

    /**
     * Request product activity data
     * @param productCart - The products, must not be empty
     * @param setForSession - Should the product cart data be used only for the current session
     * @param resultListener - A product activity data listener that will be notified when the data is ready
     * @return True if the product cart was sent
     */
    public boolean getProductActivityData(JSONArray productCart, JSONArray ids, String productActivityScope, boolean setForSession, DYProductActivityDataListener resultListener) {
        boolean result = false;
        // An empty or null cart is rejected. ids and productActivityScope may be null; they are
        // forwarded as given.
        if (mEngine.initialized() && productCart != null && productCart.length() > 0) {
            mEngine.getProductActivityData(productCart, ids, productActivityScope, setForSession, resultListener);
            result = true;
        }

        return result;
    }

    /**
     * Request for smart object data.
     * Can also be used for generic Smart Object data that is not an image or HTML
     * @param objectName - The name of the variable in Dynamic Yield UI
     * @return A json object representing the smart object data
     */
    public JSONObject getSmartObjectData(String objectName) {
        JSONObject jsonResult = null;
        // Returns null when the engine is not initialized.
        if (mEngine.initialized()) {
            jsonResult = mEngine.getSmartObjectData(objectName);
        }
        return jsonResult;
    }

    /**
     * Request for smart object data.
     * Can also be used for generic Smart Object data that is not an image or HTML
     * @param objectName - The name of the variable in Dynamic Yield UI
     * @param dataReceived - The callback that will receive the json object that represents the smart object data
     */
    public void getSmartObjectData(final String objectName, final DYJsonObjectResult dataReceived) {
        // The callback runs on the engine's executor. The value passed to it is null when the
        // engine was not initialized.
        mEngine.runOnDYAPIExecutor(new DYRunnable("sDYEngineExecutorTask") {
            @Override
            public void onRun() {
                if (dataReceived != null) {
                    dataReceived.onEnd(getSmartObjectData(objectName));
                }
            }
        });
    }

    /** Loads a smart object (such as a banner) that was bound to a View and bind it to the provided ImageView.
     * @param imageView -  The image view to bind to
     * @param objectName -  Variable Name defined in DY UI
     * @param defaultValueURL -  Default value in case a corresponding invalid value (i.e image url) is returned from DY Edge
     */
    public void loadSmartObject(ImageView imageView, String objectName, String defaultValueURL) {
        loadSmartObject(imageView, objectName, defaultValueURL, null);
    }

    /** Loads a smart object (such as a banner) that was bound to a View and bind it to the provided ImageView.
     * @param imageView -  The image view to bind to
     * @param objectName -  Variable Name defined in DY UI
     * @param defaultValueURL -  Default value in case a corresponding invalid value (i.e image url) is returned from DY Edge
     * @param resultCallback - A callback that will be used to notify the status of the smart object loading
     */
    public void loadSmartObject(ImageView imageView, String objectName, String defaultValueURL, DYLoadSmartObjectResult resultCallback) {
        // When the engine is not initialized nothing is loaded and resultCallback is never called.
        if (mEngine.initialized()) {
            // The engine takes the object name first and the view second, which is the reverse of
            // this method's parameters.
            mEngine.loadSmartObject(objectName, imageView, defaultValueURL, resultCallback);
            DYLogger.developer("DYApi loadSmartObject called with: ", objectName);
        }
    }

    /** Loads a smart object (such as a banner) that was bound to a View and bind it to the provided WebView
     * @param webView -  The web view to bind to
     * @param objectName -  Variable Name defined in DY UI
     * @param defaultValueHtml -  Default value in case a corresponding invalid value (i.e HTML) is returned from DY Edge
     */
    public void loadSmartObject(WebView webView, String objectName, String defaultValueHtml) {
        loadSmartObject(webView, objectName, defaultValueHtml, null);
    }

    /** Loads a smart object (such as a banner) that was bound to a View and bind it to the provided WebView.
     * @param webView -  The web view to bind to
     * @param objectName -  Variable Name defined in DY UI
     * @param defaultValueHtml -  Default value in case a corresponding invalid value (i.e HTML) is returned from DY Edge
     * @param resultCallback - A callback that will be used to notify the status of the smart object loading
     */
    public void loadSmartObject(WebView webView, String objectName, String defaultValueHtml, DYLoadSmartObjectResult resultCallback) {
        // As with the ImageView overload, when the engine is not initialized nothing is loaded and
        // the callback never fires.
        if (mEngine.initialized()) {
            mEngine.loadSmartObject(objectName, webView, defaultValueHtml, resultCallback);
            DYLogger.developer("DYApi loadSmartObject called with: ", objectName);
        }
    }

    /** Registers tracking data on end-user click upon a DY push notification, using the notification bundle.
     * The method is called when your app is opened through a notification, with the notification bundle.
     * The notification is cancelled and a click report is sent.
     * @param notificationExtras - notification bundle.
     * @param context - Used to cancel the notification, can be null.
     */
    public static void trackNotificationClick(Bundle notificationExtras, Context context) {
        // This method is static and does not use the engine, so it can run before
        // setContextAndSecret.
        if (notificationExtras == null) {
            return;
        }

        // getInt returns 0 when the key is missing, so only a positive id cancels a notification.
        int notificationId = notificationExtras.getInt("dyNotificationId");
        if (context != null && notificationId > 0) {
            NotificationManager notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notifManager != null) {
                notifManager.cancel(notificationId);
            }
        }

        // The click report is sent even when context is null or no notification was cancelled. The
        // only condition is that data could be extracted from the bundle.
        JSONObject data = DYPushNotifHandler.extractDataForClickReport(notificationExtras);
        if (data != null) {
            DYPushNotifHandler.sendReport(data);
        }
    }

    /** Get a smart variable.
     * @param variableName - The name of the variable in Dynamic Yield UI
     * @param defaultValue - Default value in case a corresponding invalid value is returned from DY Edge
     * @return - The result for the customer
     */
    public Object getSmartVariable(String variableName, Object defaultValue) {
        // The caller's default is returned unchanged when the engine is not initialized.
        Object varValue = defaultValue;
        if (mEngine.initialized()) {
            varValue = mEngine.getSmartVariableValue(variableName, defaultValue);
        }

        DYLogger.developer("DYApi getSmartVariable called with: ", variableName, " result is: ", varValue, " defaultValue: ", defaultValue);

        return varValue;
    }

    /** Get a smart variable.
     * @param variableName - The name of the variable in Dynamic Yield UI
     * @param dataReceived - Callback for variable result.
     */
    public void getSmartVariable(final String variableName, final DYObjectResult dataReceived) {
        mEngine.runOnDYAPIExecutor(new DYRunnable("sDYEngineExecutorTask") {
            @Override
            public void onRun() {
                if (dataReceived != null) {
                    // The asynchronous form has no default, so a missing or invalid value comes
                    // back as null. The callback runs on the engine's executor.
                    dataReceived.onEnd(getSmartVariable(variableName, (Object) null));
                }
            }
        });
    }

    /** Reports that an Experience was clicked.
     * @param experienceId The identifier of the experience that was clicked.
     */
    public void trackSmartObjectClick(String experienceId) {
        DYLogger.developer("DYApi trackSmartObjectClick called with: ", experienceId);
        // The click and impression methods share one engine call and differ only in the code
        // string passed.
        mEngine.trackSmartObject(experienceId, "c");
    }

    /** Reports an impression of an Experience.
     * @param experienceId The identifier of the experience that was presented.
     */
    public void trackSmartObjectImpression(String experienceId) {
        DYLogger.developer("DYApi trackSmartObjectImpression called with: ", experienceId);
        mEngine.trackSmartObject(experienceId, "imp");
    }

    /**
     * Set the event listeners.
     * @param listener An object that implements the DYListenerItf interface. To unset a listener simply pass in null object.
     */
    public void setListener(DYListenerItf listener) {
        DYLogger.developer("DYApi setListener called with listener: ", (listener != null ? listener.getClass().toString() : "null"));
        // When the engine is not initialized the listener is dropped, not kept for later. Passing
        // null clears the listener only on an initialized engine.
        if (mEngine.initialized()) {
            mEngine.onListenerSet(listener);
        }
    }

    /** Get a snapshot of the Affinity profile of the user.
     * @return AffinityProfile instance.
     */
    public JSONObject getUserAffinityProfile() {
        DYLogger.developer("DYApi getUserAffinity called");
        JSONObject result = null;
        // Returns null when the engine is not initialized.
        if (mEngine.initialized()) {
            result = mEngine.getUserAffinityProfile();
        }
        return result;
    }

    /** @deprecated
     * Get a snapshot of the Affinity profile of the user.
     * @param fresh Ignored.
     * @return AffinityProfile instance.
     */
    public JSONObject getUserAffinityProfile(boolean fresh) {
        // The flag has no effect; this is the same call as the overload without arguments.
        return getUserAffinityProfile();
    }

    /** Get a snapshot of the Affinity profile of the user asynchronously.
     * @param affinityProfileListener  AffinityProfileCallback Can be null.
     */
    public void getUserAffinityProfile(final DYJsonObjectResult affinityProfileListener) {
        // The callback runs on the engine's executor and may receive null when the engine is not
        // initialized.
        mEngine.runOnDYAPIExecutor(new DYRunnable("sDYEngineExecutorTask") {
            @Override
            public void onRun() {
                if (affinityProfileListener != null) {
                    affinityProfileListener.onEnd(getUserAffinityProfile());
                }
            }
        });
    }

    /** @deprecated
     * Get a snapshot of the Affinity profile of the user asynchronously.
     * @param isUserOptedIn Ignored.
     * @param affinityProfileListener  AffinityProfileCallback Can be null.
     */
    public void getUserAffinityProfile(boolean isUserOptedIn, final DYJsonObjectResult affinityProfileListener) {
        // isUserOptedIn has no effect on the result.
        getUserAffinityProfile(affinityProfileListener);
    }

    /** Set user consent to permit tracking
     * @return - true if saved
     */
    public boolean consentOptIn() {
        // True reports only that the engine was called with the consent value.
        if (mEngine.initialized()) {
            mEngine.consentOpt(true);
            return true;
        }
        
        return false;
    }

    /** Set user consent - not allowing tracking
     * @return - true if saved
     */
    public boolean consentOptOut() {
        if (mEngine.initialized()) {
            mEngine.consentOpt(false);
            return true;
        }
        return false;
    }

    /** Returns an array of audiences that user was in.
     * @return list of audience Ids.
     */
    public JSONArray getUserAudiences() {
        DYLogger.developer("DYApi getUserAudiences called");
        JSONArray result = null;
        // Returns null when the engine is not initialized.
        if (mEngine.initialized()) {
            result = mEngine.getUserAudiences();
        }
        return result;
    }

    /** Returns an array of audiences that user was in asynchronously.
     * @param audiencesListener  AudienceCallback Can be null.
     */
    public void getUserAudiences(final DYJsonArrayResult audiencesListener) {
        // The callback runs on the engine's executor. It may receive null, and nothing is
        // delivered when the listener is null.
        mEngine.runOnDYAPIExecutor(new DYRunnable("sDYEngineExecutorTask") {
            @Override
            public void onRun() {
                if (audiencesListener != null) {
                    audiencesListener.onEnd(getUserAudiences());
                }
            }
        });
    }

    // Holds a reference to this object to be used as a singleton in this scope
    private static DYApi sDYApi;

    // dyEngine is the main class in charge of all operations.
    private static DYEngine mEngine;
}
