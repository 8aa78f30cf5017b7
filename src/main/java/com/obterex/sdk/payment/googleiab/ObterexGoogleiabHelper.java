/*
 * Wraps the Google Play Billing client to sell one-time in-app products, and has a payment server
 * verify each purchase before it is consumed. startHelper connects the BillingClient.
 * requestSKUDetails then loads prices for the product ids the game passed, reports them through
 * the delegate, and hands on to checkOngoingPurchases, which re-sends any purchases Play still
 * holds. buy launches the billing flow, and Play answers in onPurchasesUpdated, which stores the
 * purchase token against a local through-cargo row and calls sendRequest. sendRequest posts the
 * signed purchase to the payment server, sending it up to three times; on a status of 1,
 * consumePurchase consumes it and reports success. initialize must run first so the app id and
 * server url are set, and a delegate must be registered on ObterexPayment before startHelper.
 */
package com.obterex.sdk.payment.googleiab;

import android.app.Activity;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.db.ObterexDBInstance;
import com.obterex.sdk.db.bean.PayThroughCargo;
import com.obterex.sdk.internal.ObterexJsonRequest;
import com.obterex.sdk.payment.BasePaymentHelper;
import com.obterex.sdk.payment.ObterexPayment;
import com.obterex.sdk.rum.ObterexRum;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LogUtil;
import com.obterex.sdk.utils.RuntimeConstantsUtils;
import com.obterex.sdk.utils.SystemUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 定制google iab支付逻辑
 */
public class ObterexGoogleiabHelper extends BasePaymentHelper implements PurchasesUpdatedListener {
    private final static String LOG_TAG = "ObterexGoogleiabHelper";
    /**
     * Single shared instance handed out by getInstance; all state below lives on it or in the
     * static fields.
     */
    private static final ObterexGoogleiabHelper instance = new ObterexGoogleiabHelper();
    /**
     * Static, so it is shared by every caller; startHelper sets it, and onUserLogout and onDestroy
     * set it back to null, after which every isReady check fails until startHelper runs again.
     */
    private static BillingClient billingClient;    //Billing client
    /**
     * Through-cargo from the latest buy call; it is used when onPurchasesUpdated stores a new
     * purchase row and as the fallback in sendRequest when the local record has none.
     */
    private static String throughCargo;
    /**
     * Upper bound of server sends per purchase: sends counted 1, 2 and 3 go out, and the call that
     * finds count 3 gives up with FailedToConnectPaymentServer.
     */
    private static final int RESEND_TIME = 3;
    /**
     * Set true only once billing setup reports OK; canMakePurchases and buy read it.
     */
    private boolean helperStarted;
    /**
     * Product id to price, filled from the SKU details; sendRequest adds amount and currency from
     * it, and the facebook report reads it.
     */
    private HashMap<String, SKU> skus = new HashMap<>();                // Available SKUs
    /**
     * Product id to SkuDetails, created on the first good details response; buy looks up the
     * details here to launch the flow.
     */
    private HashMap<String, SkuDetails> skuDetails;    // In app billing descriptions
    /**
     * Purchase token to Purchase for purchases Play has returned; an entry is removed once its
     * consume succeeds.
     */
    private HashMap<String, Purchase> purchasingList;
    private ObterexPayment.Delegate delegate;        // Delegate to pass payment events
    private String paymentAppId;                    // App id within payments system
    private String paymentServerUrl;
    private String requestServerId;
    private List<String> mProductIdsFromGame;//从外部传入的 productIds
    /**
     * Product id of the latest buy call, used only to tag error reports sent to logPayment.
     */
    private String mBuyProductid = null;
    /**
     * Currencies accepted for purchases; it stays null when settings give no list or an empty one,
     * which turns the currency check off.
     */
    ArrayList<String> currencyWhiteList = null;
    private boolean isFacebookPurchase = false;
    /**
     * Set false only in requestSKUDetails; nothing in this class sets it back to true, so a
     * rejected currency keeps buy refusing for this instance.
     */
    private boolean isCurrencyAllowed = true; // 是否是支持国家？

    /**
     * Send attempts per purchase for sendRequest; an entry is removed when the retries run out or
     * when a server response is handled.
     */
    HashMap<Purchase, Integer> resendCounter = new HashMap<>();

    public static ObterexGoogleiabHelper getInstance() {
        return instance;
    }

    @Override
    public synchronized void initialize(JSONObject settings) throws Exception {
        paymentAppId = settings.getString("payment_app_id");
        paymentServerUrl = settings.getString("payment_server_url");
        String paymentServerUrlBackup = null;
        if (settings.has("currency_white_list")) {
            JSONArray currency_white_list = settings.getJSONArray("currency_white_list");
            if (currency_white_list != null && currency_white_list.length() > 0) {
                currencyWhiteList = new ArrayList<>(currency_white_list.length());
                for (int i = 0; i < currency_white_list.length(); i++) {
                    currencyWhiteList.add(currency_white_list.getString(i));
                }
            }
        }
        if (settings.has("payment_server_url_backup")) {
            paymentServerUrlBackup = settings.getString("payment_server_url_backup");
        }
        if (settings.has("send_facebook_purchase")) {
            isFacebookPurchase = settings.getBoolean("send_facebook_purchase");
        }
        if (!TextUtils.isEmpty(RuntimeConstantsUtils.getConfigEndpointBackup())) {
            String[] urls = paymentServerUrl.split("/");
            if (urls.length > 0) {
                // Copied into a final local so the ping callback can read it.
                String finalPaymentServerUrlBackup = paymentServerUrlBackup;
                // Fall back to the backup url if the payment host cannot be reached
                SystemUtil.ping(new SystemUtil.pingCallBack() {
                    @Override
                    public void connect(boolean isSuccess) {
                        if (!isSuccess) {
                            // Replaces the primary url for later sends, since sendRequest reads
                            // paymentServerUrl on each call.
                            paymentServerUrl = finalPaymentServerUrlBackup;
                        }
                    }
                }, urls[2]);
            }
        }

        // Inherited flag from BasePaymentHelper; it is set only after all required keys have been
        // read.
        helperInitialized = true;
    }

    @Override
    public boolean canMakePurchases() {
        // True only between a successful billing setup and the next logout or destroy.
        return helperStarted;
    }


    @Deprecated
    public void startHelper() {
        startHelper(null);
    }


    /**
     * productIds must be given. The deprecated overload passes null, which ends in an
     * InitGoogleIabFailed error once the connection is up. A delegate has to be set on
     * ObterexPayment first, or this method throws.
     */
    public void startHelper(@Nullable List<String> productIds) {
        // Stored before any check, because requestSKUDetails runs later from the connection
        // callback and reads these ids.
        mProductIdsFromGame = productIds;
        LogUtil.LogToFile(new JSONArray(productIds).toString(), "startHelper", LOG_TAG);
        Activity activity = ContextUtils.getCurrentActivity();
        // A delegate cached from an earlier call is kept; only when none is cached is it fetched
        // from ObterexPayment.
        if (delegate == null) {
            delegate = ObterexPayment.getInstance().getDelegate();
        }
        if (delegate == null) {
            LogUtil.terminal(LogUtil.LogType.e, LogUtil.NetLogType.rum, LOG_TAG, "place call buy function before，set delegate by ObterexPayment.getInstance().setDelegate(this);");
            throw new IllegalArgumentException("place call buy function before，set delegate by ObterexPayment.getInstance().setDelegate(this);");
        }

        // Starting offline fails at once with GoogleIabConnectionFailed and leaves any existing
        // billingClient untouched.
        if (!SystemUtil.isNetworkConnected()) {
            delegate.onInitializeError(ObterexError.GoogleIabConnectionFailed);
            return;
        }

        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) != ConnectionResult.SUCCESS) {
            LogUtil.terminal(LogUtil.LogType.e, LogUtil.NetLogType.rum, LOG_TAG, "google service is not availability");
            delegate.onInitializeError(ObterexError.GoogleConnectionFailed);
            return;
        } else {
            // Each start that gets this far builds a new client with this helper as its purchase
            // listener and replaces the static one, so flow results arrive in onPurchasesUpdated.
            billingClient = BillingClient.newBuilder(activity).setListener(this).build();
        }


        connectGoogleService();
    }

    /**
     * Reuses a ready client by going straight to the SKU query; otherwise it connects on a new
     * thread and continues from the setup callback.
     */
    private void connectGoogleService() {
        if (billingClient == null) {
            delegate.onInitializeError(ObterexError.GoogleConnectionFailed);
            LogUtil.terminal(LogUtil.LogType.e, LogUtil.NetLogType.rum, LOG_TAG, "[northwind error] google iab connect error:billingClient is null");
            return;
        }
        if (billingClient.isReady()) {
            // This branch does not touch helperStarted, so it keeps the value set by the setup
            // that made the client ready.
            requestSKUDetails();
        } else {
            try {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        billingClient.startConnection(new BillingClientStateListener() {
                            @Override
                            public void onBillingSetupFinished(int responseCode) {
                                if (responseCode == BillingClient.BillingResponse.OK) {
                                    // requestSKUDetails only starts a thread and returns, so
                                    // helperStarted becomes true right away, before the details
                                    // response arrives.
                                    requestSKUDetails();
                                    helperStarted = true;
                                } else {
                                    LogUtil.terminal(LogUtil.LogType.e, LogUtil.NetLogType.rum, LOG_TAG, "google service connection failed:" + responseCode);
                                    delegate.onInitializeError(ObterexError.GoogleConnectionFailed);
                                }
                            }

                            @Override
                            public void onBillingServiceDisconnected() {
                                // A later disconnect also reports an init error through the
                                // delegate; the client is not rebuilt here.
                                LogUtil.terminal(LogUtil.LogType.e, LogUtil.NetLogType.rum, LOG_TAG, "google service connection failed onBillingServiceDisconnected");
                                delegate.onInitializeError(ObterexError.GoogleConnectionFailed);
                            }
                        });
                    }
                }).start();
            } catch (Exception e) {
                // Only failures while creating or starting the thread land here; exceptions thrown
                // inside the thread's run are not caught by this block.
                LogUtil.terminal(LogUtil.LogType.e, LogUtil.NetLogType.rum, LOG_TAG, "[northwind error] google iab connect error:" + e.getMessage());
                delegate.onInitializeError(ObterexError.GoogleIabConnectionFailed);
            }
        }
    }

    /**
     * Queries prices for the ids given to startHelper as INAPP products, fills skuDetails and
     * skus, tells the delegate, then looks for unfinished purchases.
     */
    private void requestSKUDetails() {
        List<String> skuList = mProductIdsFromGame;
        if (skuList == null || skuList.size() <= 0) {
            ObterexError error = ObterexError.InitGoogleIabFailed;
            // ObterexError values are shared, so the extra is set just for this callback and
            // cleared right after it.
            error.setExtra("productids is null");
            LogUtil.terminal(LogUtil.LogType.e, LogUtil.NetLogType.rum, LOG_TAG, "google billing connection failed onBillingServiceDisconnected");
            delegate.onInitializeError(error);
            error.setExtra(null);
            return;
        }
        if (billingClient == null || !billingClient.isReady()) {
            delegate.onInitializeError(ObterexError.InitGoogleIabFailed);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(mProductIdsFromGame).setType(BillingClient.SkuType.INAPP);
                billingClient.querySkuDetailsAsync(params.build(),
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                                // A non-OK code or a null list gives InitGoogleIabFailed and skips
                                // the unfinished-purchase check.
                                if (responseCode != BillingClient.BillingResponse.OK || skuDetailsList == null) {
                                    delegate.onInitializeError(ObterexError.InitGoogleIabFailed);
                                } else {
                                    if (skuDetails == null) {
                                        skuDetails = new HashMap<>();
                                    }
                                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Retrieved products information, responseCode " + responseCode);
                                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Retrieved products information, count: " + skuDetailsList.size());
                                    JSONArray skudetailList = new JSONArray();
                                    // Only the first product's currency is compared: with a list
                                    // of [USD, EUR] and the first price in JPY, the flag turns
                                    // false and buy refuses every later purchase.
                                    if (currencyWhiteList != null && currencyWhiteList.size() > 0 && skuDetailsList != null && skuDetailsList.size() > 0) {
                                        String priceCurrencyCode = skuDetailsList.get(0).getPriceCurrencyCode();
                                        if (!currencyWhiteList.contains(priceCurrencyCode)) {
                                            isCurrencyAllowed = false;
                                        }
                                    }
                                    for (SkuDetails d : skuDetailsList) {
                                        skuDetails.put(d.getSku(), d);
                                        // getPriceAmountMicros counts millionths, so 4990000 is
                                        // stored in the SKU as 4.99.
                                        skus.put(d.getSku(), new SKU(d.getPriceAmountMicros() / 1000000.0, d.getPriceCurrencyCode()));
                                        try {
                                            // The delegate receives each product's raw Play JSON;
                                            // a product whose JSON fails to parse is still priced
                                            // but left out of the array.
                                            JSONObject skuDetail = new JSONObject(d.getOriginalJson());
                                            skudetailList.put(skuDetail);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, skudetailList.toString());
                                    delegate.onInitializeSuccess(skudetailList);
                                    // Runs only after a good details response, so skus is already
                                    // filled when re-sent purchases look up their amount.
                                    checkOngoingPurchases();
                                }
                            }
                        }
                );

            }
        }).start();
    }

    /**
     * Purchases that Play still lists are paid but not yet consumed; each one is re-sent to the
     * payment server so it can be verified and consumed.
     */
    private void checkOngoingPurchases() {
        if (billingClient == null || !billingClient.isReady()) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Reads Play's INAPP purchases; because isNeedCallback is true, a server status of
                // 1 leads to consumption and the success callback.
                List<Purchase> purchaseList = billingClient.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList();
                // Notify in case we have missing purchases
                if (purchaseList != null && purchaseList.size() > 0) {
                    for (Purchase purchase : purchaseList) {
                        LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "UNFINISH SKU:" + purchase.toString());
                        sendRequest(purchase, true);
                    }
                } else {
                    LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "NOT UNFINISH SKU");
                }

            }
        }).start();
    }

    @Override
    public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {

        // Result of launchBillingFlow: on an OK code with purchases, each purchase is stored, tied
        // to a local through-cargo row and sent for verification.
        if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
            if (purchasingList == null) {
                purchasingList = new HashMap<>();
            }
            for (Purchase p : purchases) {
                LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "PAYSECCESS:" + p.toString());
                purchasingList.put(p.getPurchaseToken(), p);
                // The first row for this SKU, normally the one buy inserted without a token, is
                // saved again with the token, which links the purchase to the through-cargo given
                // to buy; when no row exists, a new one is made from the last buy's through-cargo.
                List<PayThroughCargo> payThroughCargoList = ObterexDBInstance.getInstance().getThroughCargoBySKU(p.getSku());
                if (payThroughCargoList != null && payThroughCargoList.size() > 0) {
                    PayThroughCargo payThroughCargo = payThroughCargoList.get(0);
                    payThroughCargo.setPurchase_token(p.getPurchaseToken());
                    ObterexDBInstance.getInstance().addPayThroughCargo(payThroughCargo);
                } else {
                    PayThroughCargo payThroughCargo = new PayThroughCargo();
                    payThroughCargo.setPurchase_token(p.getPurchaseToken());
                    payThroughCargo.setSku_id(p.getSku());
                    payThroughCargo.setThrough_cargo(throughCargo);
                    ObterexDBInstance.getInstance().addPayThroughCargo(payThroughCargo);
                }
                // isNeedCallback true lets a successful verification consume the purchase.
                sendRequest(p, true);
            }
        } else if (responseCode == BillingClient.BillingResponse.USER_CANCELED) {
            delegate.onPurchaseError(ObterexError.GoogleIabUserCanceled);
            LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "Google billing USER_CANCELED");
            ObterexDBInstance.getInstance().deletePayThroughCargoByToken("");
        } else {
            // The ObterexError value is shared: its extra is set for this error alone and cleared
            // once the error has been handed on and logged.
            ObterexError error = ObterexError.GoogleIabFailedToBuy;
            // Known codes are named in the extra; any other code is kept as its number, so a code
            // of 6 gives errorcode:6.
            if (responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED) {
                error.setExtra("ITEM_ALREADY_OWNED");
            } else if (responseCode == BillingClient.BillingResponse.ITEM_UNAVAILABLE) {
                error.setExtra("ITEM_UNAVAILABLE");
            } else if (responseCode == BillingClient.BillingResponse.ITEM_NOT_OWNED) {
                error.setExtra("ITEM_NOT_OWNED");
            } else {
                error.setExtra("errorcode:" + responseCode);
            }
            delegate.onPurchaseError(error);
            JSONObject exceptionInfo = new JSONObject();
            try {
                exceptionInfo.put("error_original", "google");
                exceptionInfo.put("errorMessage", error.toJsonString());
                exceptionInfo.put("type", "googleiap");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Reports the failure with the product id of the last buy and an empty order id.
            ObterexSdk.logPayment(mBuyProductid, "", throughCargo, null, exceptionInfo);
            // Cleared after the delegate and the log have read it, so the next use of this shared
            // error starts without it.
            error.setExtra(null);
        }
    }


    /**
     * Public entry for a purchase: it refuses when the client isn't ready, the currency was
     * rejected or setup hasn't completed, and otherwise buys with no server id.
     */
    public void buy(String productId, String throughCargo) {
        JSONObject buyParams = new JSONObject();
        try {
            buyParams.put("productId", productId);
            buyParams.put("throughCargo", throughCargo);
            LogUtil.LogToFile(buyParams.toString(), "buy", LOG_TAG);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (billingClient == null || !billingClient.isReady()) {
            delegate.onPurchaseError(ObterexError.InitGoogleIabFailed);
            return;
        }
        if (!isCurrencyAllowed) {
            delegate.onPurchaseError(ObterexError.UnsuccessfulPaymentCurrencyUnAvailable);
            return;
        }
        if (!helperStarted) {
            delegate.onPurchaseError(ObterexError.GoogleIabFailedToBuy);
            return;
        }
        // Passing null clears any server id left from an earlier three-argument call, so
        // sendRequest leaves out appservid.
        buy(productId, null, throughCargo);
    }

    /**
     * Saves the server id, product id and through-cargo on the helper, records the through-cargo
     * locally, and launches Play's flow on a new thread.
     */
    public void buy(String productId, String requestServerId, String throughCargo) {
        LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "buy with productId = " + productId + " serverId = " + requestServerId + " throughCargo = " + throughCargo);
        // sendRequest and the error logging read these fields later, so a second buy before the
        // first finishes overwrites them.
        this.requestServerId = requestServerId;
        mBuyProductid = productId;
        ObterexGoogleiabHelper.throughCargo = throughCargo;

        if (billingClient == null || !billingClient.isReady()) {
            delegate.onPurchaseError(ObterexError.InitGoogleIabFailed);
            return;
        }
        //检查本地记录中该 product id 是否已有未完成的交易
        if (!TextUtils.isEmpty(throughCargo)) {
            List<PayThroughCargo> payThroughCargoList = ObterexDBInstance.getInstance().getThroughCargoBySKU(productId);
            if (payThroughCargoList != null && payThroughCargoList.size() > 0) {
                for (PayThroughCargo payThroughCargo : payThroughCargoList) {
                    // A row with a token means a purchase for this SKU has not yet been verified
                    // and consumed, so buying again is refused; a row without a token comes from a
                    // flow that never finished, and it is deleted.
                    if (!TextUtils.isEmpty(payThroughCargo.getPurchase_token())) {
                        delegate.onPurchaseError(ObterexError.GoogleIabAlreadyOwned);
                        LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "buy with GoogleIabAlreadyOwned PayThroughCargo= " + payThroughCargo.toString());
                        return;
                    } else {
                        ObterexDBInstance.getInstance().deletePayThroughCargoByObject(payThroughCargo);
                        LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "buy with clear PayThroughCargo= " + payThroughCargo.toString());
                    }
                }
            }
            // New row without a token; onPurchasesUpdated fills in the token once Play returns the
            // purchase.
            PayThroughCargo payThroughCargo = new PayThroughCargo();
            payThroughCargo.setSku_id(productId);
            payThroughCargo.setThrough_cargo(throughCargo);
            ObterexDBInstance.getInstance().addPayThroughCargo(payThroughCargo);
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The details come from the map filled by requestSKUDetails, and Play's billing UI
                // opens on the current activity.
                SkuDetails details = skuDetails.get(productId);
                BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(details).build();
                billingClient.launchBillingFlow(ContextUtils.getCurrentActivity(), flowParams);
            }
        }).start();
    }

    /**
     * Sends a purchase JSON from outside this class to the payment server without consuming it.
     * billingType 0 maps to SUBS and any other value to INAPP, but that type appears only in the
     * log.
     */
    public void paymentServerApi(int billingType, String purchaseInfo) {
        String skuType = BillingClient.SkuType.INAPP;
        if (billingType == 0) {
            skuType = BillingClient.SkuType.SUBS;
        }
        try {
            JSONObject jsonObject = new JSONObject(purchaseInfo);
            jsonObject.put("itemType", skuType);
            LogUtil.LogToFile(jsonObject.toString(), "paymentServerApi", LOG_TAG);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // Parsed a second time so the logged itemType is not part of what is sent; signature
            // and type are removed, and the rest becomes the Purchase's original JSON.
            JSONObject jsonObject = new JSONObject(purchaseInfo);
            String signature = jsonObject.getString("signature");
            if (jsonObject.has("signature")) {
                jsonObject.remove("signature");
                jsonObject.remove("type");
                String jsonPurchaseInfo = jsonObject.toString();
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "jsonPurchaseInfo:" + jsonPurchaseInfo);
            }
            // With isNeedCallback false, a status of 1 neither consumes the purchase nor deletes
            // its local row.
            sendRequest(new Purchase(jsonObject.toString(), signature), false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts one purchase to the payment server and handles the answer; network errors and
     * unparseable replies call this method again, up to RESEND_TIME sends.
     */
    private void sendRequest(final Purchase purchase, final boolean isNeedCallback) {
        int count = 0;
        if (resendCounter.containsKey(purchase)) {
            count = resendCounter.get(purchase);
        }
        // Trace: the first call stores 1 and sends; a failure re-enters with 1 and stores 2;
        // another failure re-enters with 2 and stores 3; a failure after the third send re-enters
        // with 3, matches here and gives up.
        if (count == RESEND_TIME) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Send request failed");
            resendCounter.remove(purchase);
            if (delegate != null) {
                delegate.onPurchaseError(ObterexError.FailedToConnectPaymentServer);
            }
            return;
        }

        resendCounter.put(purchase, ++count);
        String googleProductId = purchase.getSku();
        String signature = purchase.getSignature();
        final String purchaseInfo = purchase.getOriginalJson();
        String chosenThroughCargo = null;
        // Through-cargo comes from the row with this token, else from the first row for the SKU,
        // else from the last buy; an empty stored value also falls back to the last buy's value.
        List<PayThroughCargo> payThroughCargoList = ObterexDBInstance.getInstance().getThroughCargoByPurchaseToken(purchase.getPurchaseToken());
        chosenThroughCargo = ObterexGoogleiabHelper.throughCargo;
        if (payThroughCargoList != null && payThroughCargoList.size() > 0) {
            PayThroughCargo payThroughCargo = payThroughCargoList.get(0);
            chosenThroughCargo = payThroughCargo.getThrough_cargo();
            if (TextUtils.isEmpty(chosenThroughCargo)) {
                chosenThroughCargo = ObterexGoogleiabHelper.throughCargo;
            }
        } else {
            payThroughCargoList = ObterexDBInstance.getInstance().getThroughCargoBySKU(purchase.getSku());
            if (payThroughCargoList != null && payThroughCargoList.size() > 0) {
                PayThroughCargo payThroughCargo = payThroughCargoList.get(0);
                chosenThroughCargo = payThroughCargo.getThrough_cargo();
                if (TextUtils.isEmpty(chosenThroughCargo)) {
                    chosenThroughCargo = ObterexGoogleiabHelper.throughCargo;
                }
            }
        }
        final String throughCargo = chosenThroughCargo;
        HashMap<String, String> params = new HashMap<>();
        params.put("appid", paymentAppId);
        // Requires a current user; the uid ties the purchase to that account on the server.
        params.put("uid", ContextUtils.getCurrentUser().getUid());
        params.put("product_id", googleProductId);
        params.put("signature", signature);
        // Signature and signed_data are Play's own values, passed on for the server to verify the
        // purchase.
        params.put("signed_data", purchaseInfo);

        if (!TextUtils.isEmpty(throughCargo)) {
            params.put("through_cargo", throughCargo);
        }
        if (requestServerId != null) {
            params.put("appservid", requestServerId);
        }

        // Amount and currency are sent only for products whose details were loaded, for example
        // amount 4.99 with currency_code USD.
        if (skus.containsKey(googleProductId)) {
            params.put("amount", "" + skus.get(googleProductId).amount);
            params.put("currency_code", skus.get(googleProductId).currencyCode);
        }
        LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "Buy sendRequest parameters = " + params.toString());

        // A new request queue is created for every send.
        RequestQueue queue = Volley.newRequestQueue(ContextUtils.getCurrentActivity());
        // Captured so the monitoring trace names the url this request went to, even if
        // paymentServerUrl changes later.
        final String rumServiceUrl = paymentServerUrl;
        final long rumRequestTs = System.currentTimeMillis();
        final String rumRequestId = UUID.randomUUID().toString();

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Status 1 means the server accepted the purchase; a missing status or data
                    // field throws and triggers a re-send.
                    if (response.getInt("status") == 1) {

                        JSONObject data = response.getJSONObject("data");

                        LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "Request sent, try to consume purchase");
                        if (isNeedCallback) {
                            // The local row is deleted before consumption starts, so the
                            // through-cargo reaches consumePurchase as an argument.
                            ObterexDBInstance.getInstance().deletePayThroughCargoByToken(purchase.getPurchaseToken());
                            consumePurchase(purchase, data, throughCargo);
                        }
                    } else {
                        LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, String.format("Google iab Failed to send request from northwind payment server ,sku:%s--orderid:%s---through_cargo:%s", purchase.getSku(), purchase.getOrderId(), throughCargo));
                        if (delegate != null) {
                            delegate.onPurchaseError(ObterexError.UnsuccessfulPaymentResponsedata);
                        }
                    }
                } catch (JSONException e) {
                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Send request failed, try to re-send");
                    e.printStackTrace();
                    sendRequest(purchase, isNeedCallback);
                } finally {
                    // Any response that reached this handler is traced as success, whatever its
                    // status.
                    resendCounter.remove(purchase);
                    long endTs = System.currentTimeMillis();
                    int duration = (int) (endTs - rumRequestTs);
                    int size = response.length();
                    ObterexRum.getInstance().traceServiceMonitoring(
                            "google-iab-request",
                            rumServiceUrl,
                            "success",
                            duration,
                            0,
                            size,
                            "",
                            rumRequestId,
                            "sdk",
                            rumRequestTs,
                            endTs);
                }
            }


        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Send request failed, try to re-send");
                error.printStackTrace();
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Send request failed:" + error.getMessage());
                // The retry is immediate, with no delay, and the failure trace is written after
                // the new request has been queued.
                sendRequest(purchase, isNeedCallback);

                long endTs = System.currentTimeMillis();
                int duration = (int) (endTs - rumRequestTs);
                ObterexRum.getInstance().traceServiceMonitoring(
                        "google-iab-request",
                        rumServiceUrl,
                        "failure",
                        duration,
                        0,
                        0,
                        "",
                        rumRequestId,
                        "sdk",
                        rumRequestTs,
                        endTs);
            }
        };
        // Carries the params to paymentServerUrl; the two listeners above handle its result.
        ObterexJsonRequest request = new ObterexJsonRequest(paymentServerUrl, params, listener, errorListener);

        queue.add(request);

    }


    /**
     * Consumes a verified purchase so the product can be bought again, then reports success with
     * the through-cargo chosen in sendRequest.
     */
    private void consumePurchase(final Purchase purchase, final JSONObject purchaseData, final String throughCargo) {
        if (billingClient == null || !billingClient.isReady()) {
            delegate.onPurchaseError(ObterexError.GoogleIabFailedToBuy);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                billingClient.consumeAsync(purchase.getPurchaseToken(), new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(int responseCode, String purchaseToken) {
                        if (responseCode == BillingClient.BillingResponse.OK) {
                            // The delegate hears of the success before the payment log does; the
                            // log receives the server's data tagged as googleiap.
                            delegate.onPurchaseSuccess(purchase.getSku(), throughCargo);
                            try {
                                purchaseData.put("type","googleiap");
                                ObterexSdk.logPayment(purchase.getSku(), purchase.getOrderId(), throughCargo, purchaseData, null);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            String googleProductId = purchase.getSku();
                            // The purchase is reported to facebook only when settings enable it
                            // and the product's price is known.
                            if (isFacebookPurchase) {
                                if (skus.containsKey(googleProductId)) {
                                    String amount = String.valueOf(skus.get(googleProductId).amount);
                                    String currency = skus.get(googleProductId).currencyCode;
                                    // The facebook module is optional, so it is looked up by reflection
                                    try {
                                        Class<?> clazz = Class.forName("com.obterex.sdk.social.facebook.ObterexFacebookHelper");
                                        // A fresh helper object is made on each call; any failure
                                        // in the lookup or the invoke is only logged, and the
                                        // consume still counts as a success.
                                        Object obj = clazz.newInstance();
                                        Method logPurchase = clazz.getMethod("logPurchase", String.class, String.class, HashMap.class);
                                        logPurchase.invoke(obj, amount, currency, new HashMap<String, Object>());

                                    } catch (Exception e) {
                                        LogUtil.terminal(LogUtil.LogType.e, LogUtil.NetLogType.rum, LOG_TAG, String.format("ObterexFacebookHelper module not support(%s)", e.fillInStackTrace()));
                                    }
                                }
                            }
                            // Removal uses the token Play returns with the consume answer.
                            if (purchasingList != null && purchasingList.size() > 0 && purchasingList.containsKey(purchaseToken)) {
                                purchasingList.remove(purchaseToken);
                            }
                        } else {
                            ObterexError error = ObterexError.GoogleIabFailedToBuy;
                            // The shared error carries consume fail:N only while this handler
                            // runs; the delegate receives this same error value.
                            error.setExtra("consume fail:" + responseCode);
                            delegate.onPurchaseError(ObterexError.GoogleIabFailedToBuy);
                            JSONObject exceptionInfo = new JSONObject();
                            try {
                                exceptionInfo.put("error_original", "google");
                                exceptionInfo.put("errorMessage", error.toJsonString());
                                exceptionInfo.put("type", "googleiap");
                                exceptionInfo.put("throughCargo", throughCargo);
                                // Logged under the product id of the last buy call, with an empty
                                // order id.
                                ObterexSdk.logPayment(mBuyProductid, "", throughCargo, null, exceptionInfo);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            error.setExtra(null);
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void onUserLogout() {
        if (billingClient != null && billingClient.isReady()) {
            try {
                billingClient.endConnection();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } finally {
                helperStarted = false;
                billingClient = null;
            }
        }
    }

    @Override
    public void onDestroy() {
        if (billingClient != null && billingClient.isReady()) {
            try {
                billingClient.endConnection();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } finally {
                helperStarted = false;
                billingClient = null;
            }
        }
    }

    // Class to hold product information
    private class SKU {
        /**
         * Price in major currency units: the micros from Play divided by one million.
         */
        double amount;
        String currencyCode;

        SKU(double amount, String currencyCode) {
            this.amount = amount;
            this.currencyCode = currencyCode;
        }
    }

}
