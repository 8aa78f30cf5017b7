/*
 * Drives in-app purchases through the Play Billing library: it reads payment settings, connects a
 * BillingClient, loads product details, launches the purchase screen, has each purchase checked by
 * the payment server and then consumes or acknowledges it, reporting each step to a
 * CGPayment.Delegate and as RUM events. Callers must go initialize, then startHelper with the
 * product ids (delegate set, user logged in), then buy. startHelper leads through connectBilling
 * and billingStateListener to requestSkuDetails, which fills skuDetailsMap; buy, verification and
 * analytics all read prices from that map. onPurchasesUpdated only records a purchase;
 * checkOngoingPurchases, run after details load, on onResume and on request, passes it to
 * sendVerificationRequest and then consumePurchase.
 */
package com.caltanix.sdk.payment.googleiab;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.CGSdk;
import com.caltanix.sdk.db.CGDBInstance;
import com.caltanix.sdk.db.bean.PayThroughCargo;
import com.caltanix.sdk.dynamicproxy.ApiAnnotation;
import com.caltanix.sdk.internal.CGJsonRequest;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.payment.BasePaymentHelper;
import com.caltanix.sdk.payment.CGPayment;
import com.caltanix.sdk.rum.CGRum;
import com.caltanix.sdk.rum.RumChannel;
import com.caltanix.sdk.rum.events.RumEventModel;
import com.caltanix.sdk.utils.ContextUtils;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.CGLogUtil;
import com.caltanix.sdk.utils.NetworkUtils;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.caltanix.sdk.utils.SystemUtil;
import com.caltanix.sdk.utils.VerificationTool.VerificationUtils;
import com.diandian.sdk.ddvolley.Response;
import com.diandian.sdk.ddvolley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google IAB SDK Interface
 */
public class CGGoogleiabHelper
        extends BasePaymentHelper
        implements PurchasesUpdatedListener
{

    private static final String logTag = CGGoogleiabHelper.class.getSimpleName();
    /**
     * Evaluates to "4.0.1.0.0": the literal base string followed by the formatted 0. It is only
     * written to the terminal log at the start of initialize.
     */
    private static final String moduleVersion = String.format("%s.%s", "4.0.1.0", 0);
    /**
     * Shared logger under the "payment" category; every terminal and RUM log line in this class
     * goes through it, so its category and tag identify all entries from this helper.
     */
    static CGLogUtil logUtil = new CGLogUtil("payment", logTag);

    // 支付相关返回
    private CGPayment.Delegate delegate;
    // 未完成订单查询计数
    private AtomicInteger pendingQueries;
    /**
     * Set true only when billingStateListener reports a successful setup, and set false again only
     * in onDestroy. canMakePurchases returns it, and buy refuses to launch a flow while it is
     * false, even when billingClient itself already reports ready.
     */
    private boolean billingReady;
    // 当前币种是否可用于支付
    private boolean currencyAvailable = true;
    // 币种白名单
    ArrayList<String> currencyWhiteList = null;

    /**
     * Static, so it is shared by every use of the class. It is null before startHelper reaches
     * initBillingClient and again after onDestroy; every method that uses it either checks isReady
     * first or, in connectBilling, rebuilds it when it is null.
     */
    private static BillingClient billingClient = null;
    /**
     * Cargo string of the most recent buy call, written through this in buy. onPurchasesUpdated
     * stores it on a new row when no saved row exists, and verification falls back to it only when
     * neither the purchase's profile id nor a database row supplies cargo.
     */
    private static String throughCargo = null;
    /**
     * Eagerly created singleton returned by getInstance; all the non-static state below lives on
     * this one object, so every caller shares the same delegate, product ids and purchase in
     * flight.
     */
    private static final CGGoogleiabHelper instance = new CGGoogleiabHelper();
    /**
     * Counts successful product-detail responses. requestSkuDetails issues two queries, one INAPP
     * and one SUBS, so onInitializeSuccess fires when the count reaches 2, after which a fresh
     * counter starting at 0 replaces it for the next load.
     */
    private AtomicInteger detailsCounter = new AtomicInteger(0);
    /**
     * Product id to SkuDetails, created lazily by the first successful detail response and only
     * ever added to. Null or empty means details have not loaded, which makes buy fail with
     * InitGoogleIabFailed and makes checkOngoingPurchases skip its query.
     */
    private HashMap<String, SkuDetails> skuDetailsMap;

    // 支付appid
    private String paymentAppId;
    // 支付上报服务器的url
    private String paymentServerUrl;
    // 传入的product ids
    private List<String> productIds = null;
    // 不会被消耗的product ids
    private List<String> nonConsumeProductIds = null;
    // unconsume product ids的测试
    ArrayList<String> testNonConsumeList = null;
    // 购买数据重试次数
    HashMap<Purchase, Integer> retryCounts = new HashMap<>();
    /**
     * Optional value from initialize; forwarded as google_publisher in every verification request
     * when it is not empty, and left out of the request otherwise.
     */
    private String googlePublisher;
    // 服务器端id
    private String serverId = null;

    /**
     * Template factory for payment RUM events; the three event builders near the end of the class
     * return a bare JSONObject instead if it is ever null.
     */
    private static RumEventModel rumEventModel = new RumEventModel();
    /**
     * Failure-event template set by whichever step ran last: startHelper, requestSkuDetails, buy,
     * consumePurchase or sendVerificationRequest. Asynchronous error handlers build their error
     * event from this field when they fire, so it reflects the latest step that set it, not
     * necessarily the one that failed.
     */
    private JSONObject startObject;

    // facebook相关
    // 传输给FB的purchase log的开关
    private boolean sendFacebookPurchase = false;
    // 接收facebook purchase的uid白名单
    private String facebookWhiteList = null;

    // 是否尝试连接google service
    private boolean tryStartGoogleService = false;

    /**
     * 获取实例
     *
     * @return
     */
    public static CGGoogleiabHelper getInstance()
    {
        return instance;
    }

    /**
     * 初始化付费模块
     *
     * @param helperConfig
     * @throws Exception
     */
    @Override
    public synchronized void initialize(JSONObject helperConfig) throws Exception
    {
        // The two required keys, payment_app_id and payment_server_url, are read with getString,
        // which throws JSONException when either is missing; that aborts initialize before
        // helperInitialized is set. Every other key is optional and leaves its field at the
        // default when absent.
        logUtil.logToTerminal(logUtil.setTerminalBuilder()
                .logLevel(CGLog.LogLevel.d)
                .logs(String.format("Module:%s,Version:%s", logTag, moduleVersion))
                .build());

        paymentAppId = helperConfig.getString("payment_app_id"); // 初始化传入的参数
        paymentServerUrl = helperConfig.getString("payment_server_url"); // 初始化传入的参数
        // Kept only when present; without it google_publisher is simply not sent with verification
        // requests.
        if (helperConfig.has("google_publisher"))
        {
            googlePublisher = helperConfig.getString("google_publisher"); // 初始化传入的参数
        }
        // sdk的币种白名单
        if (helperConfig.has("currency_white_list"))
        {
            // The white list is built only from a non-empty array, so an empty array leaves
            // currencyWhiteList null and querySkuDetails then accepts every currency.
            JSONArray currencyWhiteListJson = helperConfig.getJSONArray("currency_white_list");
            if (currencyWhiteListJson != null)
            {
                if (currencyWhiteListJson.length() > 0)
                {
                    currencyWhiteList = new ArrayList<>(currencyWhiteListJson.length());
                    for (int i = 0; i < currencyWhiteListJson.length(); i++)
                    {
                        currencyWhiteList.add(currencyWhiteListJson.getString(i));
                    }
                }
            }
        }
        // When true, startHelper asks the platform to repair unavailable Play services and
        // popGoogleServiceError may show a resolution dialog; when false or absent, unavailable
        // services are simply reported as DeviceUnSupportGoogleService.
        if (helperConfig.has("is_trying_start_googleservice"))
        {
            tryStartGoogleService = helperConfig.getBoolean("is_trying_start_googleservice");
        }

        // Entries are strings of the form uid=productId; isTestPurchase splits each on '=' and
        // compares the first two parts with the current uid and the purchased product id.
        if (helperConfig.has("test_nonconsume_cannel"))
        {
            JSONArray nonConsumeJson = helperConfig.getJSONArray("test_nonconsume_cannel"); // 初始化传入的参数
            testNonConsumeList = new ArrayList<>();
            for (int i = 0; i < nonConsumeJson.length(); i++)
            {
                testNonConsumeList.add(nonConsumeJson.getString(i));
            }
        }

        // Backup payment URL; it replaces paymentServerUrl only if the ping below reports the main
        // host unreachable, and stays null when the key is absent.
        String backupServerUrl = null;
        // switch server call back
        if (helperConfig.has("payment_server_url_backup"))
        {
            backupServerUrl = helperConfig.getString("payment_server_url_backup"); // 初始化传入的参数
        }

        // Plain on/off switch for the purchase log sent to the Facebook module after a successful
        // consume or acknowledge.
        if (helperConfig.has("send_facebook_purchase"))
        {
            sendFacebookPurchase = helperConfig.getBoolean("send_facebook_purchase"); // 初始化传入的参数
        }

        // Read after send_facebook_purchase, so the enable flag inside log_purchase.facebook
        // overrides that key. The white list is kept as the array's JSON text, which
        // shouldSendFacebookLog searches for a quoted uid rather than parsing.
        if (helperConfig.has("log_purchase"))
        {
            JSONObject logPurchase = helperConfig.getJSONObject("log_purchase");
            if (logPurchase.has("facebook"))
            {
                JSONObject fbPurchaseLog = logPurchase.getJSONObject("facebook");
                sendFacebookPurchase = fbPurchaseLog.getBoolean("enable");
                JSONArray toFacebook = fbPurchaseLog.getJSONArray("white_list");
                facebookWhiteList = toFacebook.toString();
            }
        }

        if (!TextUtils.isEmpty(RuntimeConstantsUtils.getConfigEndpointBackup()))// 有backup才去判定主接口
        {
            String[] split = paymentServerUrl.split("/");
            if (split.length > 0)
            {
                // Copied to an effectively final local so the anonymous callback below can capture
                // it.
                String finalBackupServerUrl = backupServerUrl;
                SystemUtil.ping(new SystemUtil.pingCallBack()
                {
                    @Override
                    public void connect(boolean result)
                    {
                        if (!result)
                        {
                            // Runs from the ping callback, possibly after initialize has returned,
                            // so paymentServerUrl can switch to the backup value between early
                            // requests.
                            paymentServerUrl = finalBackupServerUrl;
                        }
                    }
                }, split[2]);
            }
        }

        // Marks the helper initialized only after every required key was read without throwing.
        helperInitialized = true;
    }


    /**
     * 启动付费模块
     */
    @ApiAnnotation(clazz = "CGGoogleiabHelper")
    public void startHelper(List<String> productIds)
    {
        Activity currentActivity = ContextUtils.getCurrentActivity();
        // The start event goes out before any check so every start attempt is counted. Each early
        // return below reports onInitializeError to the delegate plus a RUM error built from
        // startObject; only the null-delegate case throws instead, since there is nobody to report
        // to.
        sendRumEvent(buildPaymentEvent("payment_initialize_start", productIds != null ? productIds.toString() : null, null).toString());

        // Template used for every initialization failure until requestSkuDetails replaces it with
        // its own payment_initialize_fail template.
        JSONObject startObject = initPaymentEvent("google_initialize_fail");
        setStartObject(startObject);

        // 未设置delegate时，尝试获取delegate
        if (delegate == null)
        {
            // A delegate already held by this helper is kept; otherwise the one registered on
            // CGPayment is taken, so the game must register it before calling startHelper.
            delegate = CGPayment.getInstance()
                    .getDelegate();
        }
        if (delegate == null)
        {
            sendRumEvent(buildPaymentErrorEvent(startObject, 0, "delegate is null").toString());
            logUtil.logToTerminal(logUtil.setBuilder()
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.m)
                    .methodName("startHelper")
                    .eTag("payment-call-init")
                    .logs("please call buy function before，set delegate by CGPayment.getInstance().setDelegate(this); ")
                    .build());
            // 抛出异常提示
            throw new IllegalArgumentException("please call buy function before，set delegate by CGPayment.getInstance().setDelegate(this);");
        }

        // A null list is rejected here, but an empty list passes and is rejected later by
        // requestSkuDetails, after the billing connection has been made.
        if (productIds == null)
        {
            VerificationUtils
                    .FunctionSendToPc("result", "payment onInitializeError:" + CGError.GoogleBillingProductListIsNullFormGame.toJsonString(), 0);
            delegate.onInitializeError(CGError.GoogleBillingProductListIsNullFormGame);
            sendRumEvent(buildPaymentErrorEvent(startObject, CGError.GoogleBillingProductListIsNullFormGame.getErrCode(), CGError.GoogleBillingProductListIsNullFormGame.toJsonString()).toString());
            return;
        }
        // Kept for requestSkuDetails, and its toString feeds the log parameters in connectBilling,
        // billingStateListener and popGoogleServiceError, so it must be set before those run.
        this.productIds = productIds;

        // 无网络
        if (!SystemUtil.isNetworkConnected())
        {
            VerificationUtils.FunctionSendToPc("result", "payment onInitializeError:" + CGError.GoogleIabConnectionFailed.toJsonString(), 0);
            delegate.onInitializeError(CGError.GoogleIabConnectionFailed);
            sendRumEvent(buildPaymentErrorEvent(startObject, CGError.GoogleIabConnectionFailed.getErrCode(), CGError.GoogleIabConnectionFailed.toJsonString()).toString());
            return;
        }

        // 未登录时禁止初始化
        if (ContextUtils.getCurrentUser() == null)
        {
            CGError error = CGError.InitGoogleIabFailedUnLogin;
            delegate.onInitializeError(error);
            sendRumEvent(buildPaymentErrorEvent(startObject, error.getErrCode(), error.toJsonString()).toString());
            VerificationUtils.FunctionSendToPc("result", "payment onInitializeError:" + error.toJsonString(), 0);
            return;
        }

        GoogleApiAvailability instance = GoogleApiAvailability.getInstance();
        // Result kept so popGoogleServiceError can ask whether this specific status is resolvable
        // by the user and pass it to the dialog.
        int googleService = instance.isGooglePlayServicesAvailable(currentActivity);
        if (instance.isGooglePlayServicesAvailable(currentActivity) != ConnectionResult.SUCCESS)
        {
            // The repair attempt is asynchronous and posted to the UI thread because it may show
            // platform UI. If it later succeeds, initBillingClient still runs and initialization
            // continues; if it fails, popGoogleServiceError reports a second time.
            if (tryStartGoogleService)
            {
                // 尝试打开Google Play Services
                currentActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        instance.makeGooglePlayServicesAvailable(currentActivity)
                                .addOnSuccessListener(new OnSuccessListener<Void>()
                                {
                                    @Override
                                    public void onSuccess(Void result)
                                    {
                                        // 可用后初始化billing client
                                        initBillingClient(currentActivity);
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener()
                                {
                                    @Override
                                    public void onFailure(@NonNull final Exception e)
                                    {
                                        // 添加失败
                                        popGoogleServiceError(currentActivity, instance, googleService);
                                    }
                                });
                    }
                });
            }

            // The failure is reported at once and startHelper returns, whether or not a repair
            // attempt was started above.
            popGoogleServiceError(currentActivity, instance, googleService);
            return;
        }
        // Normal path: Play services are available, so the billing client is built and connected.
        initBillingClient(currentActivity);
    }

    /**
     * 创建billing client并连接
     *
     * @param activity
     */
    private void initBillingClient(Activity activity)
    {
        // This class is the PurchasesUpdatedListener, so every purchase result comes back to
        // onPurchasesUpdated. enablePendingPurchases must be called before build, as the billing
        // library requires. Each call replaces the static client with a new one tied to this
        // activity.
        billingClient = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        connectBilling();
    }

    @Override
    public void onResume()
    {
        // Unfinished purchases are rechecked each time the activity resumes before the base class
        // runs; this is how a purchase completed in the billing screen gets verified and consumed
        // after the user returns to the game.
        tryCompleteUnFinishPayWithHands();
        super.onResume();
    }

    /**
     * 查询未完成的订单
     */
    @ApiAnnotation(clazz = "CGGoogleiabHelper")
    public void tryCompleteUnFinishPayWithHands()
    {
        try
        {
            // Whenever setNonConsumpProductIds has supplied any list, even an empty one, both
            // subscription and in-app purchases are rechecked; otherwise only in-app.
            // unfinishedToHand is false, so no onCheckOnGoingSubScriptOrder callback comes from
            // this path, but purchases found are still verified and consumed.
            if (nonConsumeProductIds != null && nonConsumeProductIds.size() >= 0)
            {
                checkOngoingPurchases(BillingClient.SkuType.SUBS, false);
                checkOngoingPurchases(BillingClient.SkuType.INAPP, false);
            } else
            {
                // 查询待完成的订单
                checkOngoingPurchases(BillingClient.SkuType.INAPP, false);
            }
        } catch (Exception e)
        {
            // Exceptions are swallowed here; fillInStackTrace only refreshes the trace and writes
            // nothing to any log.
            e.fillInStackTrace();
        }
    }

    /**
     * 付费
     *
     * @param productId    商品id
     * @param cargoInfo    透传信息
     */
    @ApiAnnotation(clazz = "CGGoogleiabHelper")
    public void buy(String productId, String cargoInfo)
    {
        // Passes a null server id, so this.serverId becomes null for this purchase and
        // verification can only take a server id from a saved cargo row.
        buy(productId, null, cargoInfo);
    }

    /**
     * 付费
     *
     * @param productId    商品id
     * @param serverId     服务器id
     * @param cargoInfo    透传信息
     */
    public void buy(String productId, String serverId, String cargoInfo)
    {
        // The start event is sent before any check so every attempt is counted, including those
        // rejected below.
        JSONObject startObject = buildPaymentEvent("payment_buy_start", productId, cargoInfo);
        try
        {
            startObject.put("serverId", serverId);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        sendRumEvent(startObject.toString());

        logUtil.logToTerminal(logUtil.setBuilder()
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .methodName("buy")
                .eTag("payment-call-buy")
                .eventParams(String.format("productId = %s serverId = %s throughCargo = %s", productId, serverId, cargoInfo))
                .logs(String.format("buy with productId = %s serverId = %s  throughCargo = %s", productId, serverId, cargoInfo))
                .build());


        // Product and cargo are attached to every error reported below so the game can tell which
        // purchase attempt failed.
        CGError.PaymentError paymentError = new CGError.PaymentError(productId, cargoInfo);
        UserInfo currentUser = ContextUtils.getCurrentUser();

        // All checks and the purchase itself need loaded product details; with none loaded, only
        // InitGoogleIabFailed is reported, without a RUM event.
        if (skuDetailsMap != null && !skuDetailsMap.isEmpty())
        {
            // This deduction-failure template becomes startObject, so a later USER_CANCELED or
            // error in onPurchasesUpdated is reported with this product id, cargo and price.
            JSONObject jsonObject = initPaymentEvent("payment_deduction_fail");
            try
            {
                jsonObject.put("product_id", productId);
                jsonObject.put("throughCargo", cargoInfo);
                if (skuDetailsMap.containsKey(productId))
                {
                    // Micros to currency units: 4990000 micros gives 4990000 / 1000000 = 4.99,
                    // stored as the string "4.99". The same conversion is used wherever an amount
                    // is reported in this class.
                    jsonObject.put("amount", String.valueOf(skuDetailsMap.get(productId).getPriceAmountMicros() / 1000000.0));
                    jsonObject.put("currency_code", skuDetailsMap.get(productId).getPriceCurrencyCode());
                }
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
            setStartObject(jsonObject);
            // 玩家未登录
            if (currentUser == null)
            {
                CGError error = CGError.UnsuccessfulPaymentUnLogin;
                error.setPaymentError(paymentError);
                delegate.onPurchaseError(error);
                sendRumEvent(buildPaymentErrorEvent(jsonObject, error.getErrCode(), error.toJsonString()).toString());
                VerificationUtils.FunctionSendToPc("result", "payment onPurchaseError:" + error.toJsonString(), 0);
            }

            // 无法访问google pay
            if (billingClient == null || !billingClient.isReady())
            {
                CGError error = CGError.GoogleBillingClientIsNull;
                error.setPaymentError(paymentError);
                delegate.onPurchaseError(error);
                sendRumEvent(buildPaymentErrorEvent(jsonObject, error.getErrCode(), error.toJsonString()).toString());
                VerificationUtils.FunctionSendToPc("result", "payment onPurchaseError:" + error.toJsonString(), 0);
                logUtil.logToTerminal(logUtil.setBuilder()
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.m)
                        .methodName("buy")
                        .eTag("payment-sdk-to-game-callback-buy")
                        .eventParams(String.format("productId = %s serverId = %s throughCargo = %s", productId, serverId, cargoInfo))
                        .currentState("fail")
                        .errorCode(error.getErrCode())
                        .logs(String.format("Google billing fail:%s,uid:%s",
                                error.toJsonString(),
                                currentUser != null ? currentUser.getUid() : "null"))
                        .build());

                return;
            }

            // 3. 不支持该币种支付
            if (!currencyAvailable)
            {
                CGError error = CGError.UnsuccessfulPaymentCurrencyUnAvailable;
                error.setPaymentError(paymentError);
                logUtil.logToTerminal(logUtil.setBuilder()
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.m)
                        .methodName("buy")
                        .eTag("payment-sdk-to-game-callback-buy")
                        .eventParams(String.format("productId = %s serverId = %s throughCargo = %s", productId, serverId, cargoInfo))
                        .currentState("fail")
                        .errorCode(error.getErrCode())
                        .logs(String.format("Google billing fail:%s,uid:%s",
                                error.toJsonString(),
                                currentUser != null ? currentUser.getUid() : "null"))
                        .build());
                VerificationUtils.FunctionSendToPc("result", "payment onPurchaseError:" + error.toJsonString(), 0);
                delegate.onPurchaseError(error);
                sendRumEvent(buildPaymentErrorEvent(jsonObject, error.getErrCode(), error.toJsonString()).toString());
                return;
            }

            // Even with a connected client, buying waits until billingStateListener has confirmed
            // a successful setup.
            if (!billingReady)
            {
                CGError error = CGError.GoogleIabFailedToBuy;
                error.setPaymentError(paymentError);
                logUtil.logToTerminal(logUtil.setBuilder()
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.m)
                        .methodName("buy")
                        .eTag("payment-sdk-to-game-callback-buy")
                        .eventParams(String.format("productId = %s serverId = %s throughCargo = %s", productId, serverId, cargoInfo))
                        .currentState("fail")
                        .errorCode(error.getErrCode())
                        .logs(String.format("Google billing fail:%s,uid:%s",
                                error.toJsonString(),
                                currentUser != null ? currentUser.getUid() : "null"))
                        .build());
                // 不支持就通知玩家
                VerificationUtils.FunctionSendToPc("result", "payment onPurchaseError:" + error.toJsonString(), 0);
                delegate.onPurchaseError(error);
                sendRumEvent(buildPaymentErrorEvent(jsonObject, error.getErrCode(), error.toJsonString()).toString());
                return;
            }

            // 4. 验证skudetail列表是否为空
            if (skuDetailsMap == null || skuDetailsMap.size() <= 0)
            {
                CGError error = CGError.GoogleBillingRequestSKUDetailListIsNull;
                error.setPaymentError(paymentError);
                error.setExtra("request skudetail list is empty");
                logUtil.logToTerminal(logUtil.setBuilder()
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.m)
                        .methodName("buy")
                        .eTag("payment-sdk-to-game-callback-buy")
                        .eventParams(String.format("productId = %s serverId = %s throughCargo = %s", productId, serverId, cargoInfo))
                        .currentState("fail")
                        .errorCode(error.getErrCode())
                        .logs(String.format("Google billing fail:%s,uid:%s",
                                error.toJsonString(),
                                currentUser != null ? currentUser.getUid() : "null"))
                        .build());
                VerificationUtils.FunctionSendToPc("result", "payment onPurchaseError:" + error.toJsonString(), 0);
                delegate.onPurchaseError(error);
                sendRumEvent(buildPaymentErrorEvent(jsonObject, error.getErrCode(), error.toJsonString()).toString());
                return;
            }

            // 5.验证买的productid在skudetaillist中是否存在
            if (skuDetailsMap.get(productId) == null)
            {
                CGError error = CGError.GoogleBillingBuyingSKUNotInDetailList;
                error.setPaymentError(paymentError);
                error.setExtra("request productid is not in productids,please check productid params");
                logUtil.logToTerminal(logUtil.setBuilder()
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.m)
                        .methodName("buy")
                        .eTag("payment-sdk-to-game-callback-buy")
                        .eventParams(String.format("productId = %s serverId = %s throughCargo = %s", productId, serverId, cargoInfo))
                        .currentState("fail")
                        .errorCode(error.getErrCode())
                        .logs(String.format("Google billing fail:%s,uid:%s",
                                error.toJsonString(),
                                currentUser != null ? currentUser.getUid() : "null"))
                        .build());
                VerificationUtils.FunctionSendToPc("result", "payment onPurchaseError:" + error.toJsonString(), 0);
                delegate.onPurchaseError(error);
                sendRumEvent(buildPaymentErrorEvent(jsonObject, error.getErrCode(), error.toJsonString()).toString());

                return;
            }
            // These fields describe the purchase in flight; onPurchasesUpdated and
            // sendVerificationRequest read them later, so a second buy before the first completes
            // overwrites them.
            this.serverId = serverId;
            this.currentProductId = productId;
            this.throughCargo = cargoInfo;

            //save cargo By sku
            if (!TextUtils.isEmpty(cargoInfo))
            {
                // Rows for this product that never received a purchase token belong to attempts
                // that never completed and are deleted; rows with a token stay because their
                // purchase may still await verification.
                List<PayThroughCargo> payThroughCargoList = CGDBInstance.getInstance()
                        .getThroughCargoBySKU(productId);
                if (payThroughCargoList != null && payThroughCargoList.size() > 0)
                {
                    for (PayThroughCargo payThroughCargo : payThroughCargoList)
                    {
                        if (TextUtils.isEmpty(payThroughCargo.getPurchase_token()))
                        {
                            CGDBInstance.getInstance()
                                    .deletePayThroughCargoByObject(payThroughCargo);
                            logUtil.logToTerminal(logUtil.setBuilder()
                                    .logType(CGLog.LogType.rum)
                                    .logLevel(CGLog.LogLevel.d)
                                    .methodName("buy")
                                    .eTag("payment-sdk-to-game-callback-buy")
                                    .eventParams(String.format("productId = %s serverId = %s throughCargo = %s", productId, serverId, cargoInfo))
                                    .logs("buy with clear PayThroughCargo= " + payThroughCargo.toString())
                                    .build());
                        }
                    }
                }

                // A new tokenless row links this cargo and server id to the product until
                // onPurchasesUpdated fills in the purchase token. Without cargo no row is written,
                // and verification then relies on the fields or older rows.
                PayThroughCargo payThroughCargo = new PayThroughCargo();
                payThroughCargo.setSku_id(productId);
                payThroughCargo.setThrough_cargo(cargoInfo);
                payThroughCargo.setServer_id(this.serverId);
                CGDBInstance.getInstance()
                        .addPayThroughCargo(payThroughCargo);
            }

            // 开启新的线程 启动购买流程
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    BillingFlowParams flowParams;
                    SkuDetails skuDetails = skuDetailsMap.get(productId);
                    if (cargoInfo != null && cargoInfo.length() < 64)
                    {
                        flowParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(skuDetails)
                                .setObfuscatedAccountId(userId)
                                .setObfuscatedProfileId(cargoInfo)
                                .build();
                    } else
                    {
                        flowParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(skuDetails)
                                .setObfuscatedAccountId(userId)
                                .build();
                    }
                    // Uses whatever activity is current when the thread runs, not the one current
                    // when buy was called.
                    billingClient.launchBillingFlow(ContextUtils.getCurrentActivity(), flowParams);
                }
            }).start();
        } else
        {
            // Reached when no product details are loaded, for example before startHelper has
            // finished; the delegate is assumed to have been set by an earlier startHelper.
            CGError error = CGError.InitGoogleIabFailed;
            error.setPaymentError(paymentError);
            delegate.onPurchaseError(error);
        }
    }

    /**
     * 释放
     */
    @Override
    public void onDestroy()
    {
        // Only a ready client is closed and cleared; a client that never finished connecting is
        // left in place.
        if (billingClient != null && billingClient.isReady())
        {
            try
            {
                // An IllegalArgumentException from endConnection is printed, and finally still
                // clears billingReady and the static client, so the next startHelper builds a
                // fresh one.
                billingClient.endConnection();
            } catch (IllegalArgumentException e)
            {
                e.printStackTrace();
            } finally
            {
                billingReady = false;
                billingClient = null;
            }
        }
    }

    /**
     * 连接
     */
    private void connectBilling()
    {
        // Rebuilds the client with the current activity if onDestroy or nothing before has left it
        // null. productIds must already be set here, since its toString feeds the log parameters.
        if (billingClient == null)
        {
            logUtil.logToTerminal(logUtil.setBuilder()
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.e)
                    .methodName("connectedGoogleService")
                    .eTag("payment-system-callback-init")
                    .eventParams(productIds.toString())
                    .currentState("fail")
                    .logs("[diandian error] google iab reconnect billingClient")
                    .build());

            billingClient = BillingClient.newBuilder(ContextUtils.getCurrentActivity())
                    .setListener(this)
                    .enablePendingPurchases()
                    .build();

            if (billingClient == null)
            {
                // 初始化失败
                delegate.onInitializeError(CGError.InitGoogleIabFailed);
                sendRumEvent(buildPaymentErrorEvent(startObject, CGError.InitGoogleIabFailed.getErrCode(), CGError.InitGoogleIabFailed.toJsonString()).toString());
                VerificationUtils.FunctionSendToPc("result", "payment onInitializeError:" + CGError.InitGoogleIabFailed.toJsonString(), 0);
                logUtil.logToTerminal(logUtil.setBuilder()
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.e)
                        .methodName("connectedGoogleService")
                        .eTag("payment-system-callback-init")
                        .eventParams(productIds.toString())
                        .currentState("fail")
                        .errorCode(CGError.InitGoogleIabFailed.getErrCode())
                        .logs("[diandian error] google iab connect error:billingClient is null")
                        .build());
                return;
            }
        }

        // An already connected client goes straight to loading details. billingReady is set only
        // by billingStateListener, so this path does not change it.
        if (billingClient.isReady())
        {
            // 获取skudetail列表
            requestSkuDetails();
            // 连接成功
            sendRumEvent(buildPaymentEvent("google_initialize_success", null, null).toString());
        } else
        {
            try
            {
                // startConnection runs on a new thread and reports through billingStateListener.
                // The catch only sees failures while creating or starting the thread; connection
                // errors arrive in the listener instead.
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        billingClient.startConnection(billingStateListener);
                    }
                }).start();
            } catch (Exception e)
            {
                logUtil.logToTerminal(logUtil.setBuilder()
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.e)
                        .methodName("connectedGoogleService")
                        .eTag("payment-system-callback-init")
                        .eventParams(productIds.toString())
                        .currentState("fail")
                        .errorCode(CGError.GoogleIabConnectionFailed.getErrCode())
                        .logs("[diandian error] google iab connect error:" + e.getMessage())
                        .build());
                VerificationUtils.FunctionSendToPc("result", "payment onInitializeError:" + CGError.GoogleIabConnectionFailed.toJsonString(), 0);
                sendRumEvent(buildPaymentErrorEvent(startObject, CGError.GoogleIabConnectionFailed.getErrCode(), CGError.GoogleIabConnectionFailed.toJsonString()).toString());
                delegate.onInitializeError(CGError.GoogleIabConnectionFailed);
            }
        }
    }

    /**
     * billingService连接情况监听
     */
    private BillingClientStateListener billingStateListener = new BillingClientStateListener()
    {
        @Override
        public void onBillingSetupFinished(final BillingResult result)
        {
            int responseCode = result.getResponseCode();
            // Details are requested before billingReady is set. requestSkuDetails only checks
            // billingClient.isReady, so the order does not block it, but a buy arriving in between
            // still sees billingReady false.
            if (responseCode == BillingClient.BillingResponseCode.OK)
            {
                // 连接成功
                sendRumEvent(buildPaymentEvent("google_initialize_success", null, null).toString());
                requestSkuDetails(); // 请求商品详情
                billingReady = true;
            } else
            {
                // Failure is handled on the UI thread. The default error carries the debug message
                // and code; known codes replace it with a specific CGError, and SERVICE_TIMEOUT
                // gets the timeout error. setExtra then attaches the message to whichever error
                // was chosen.
                ContextUtils.getCurrentActivity()
                        .runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Example: a debug message "Billing unavailable" with code 3 gives
                                // "google service connection failed:Billing unavailable (3)".
                                String debugMessage = String.format("google service connection failed:%s (%d)", result.getDebugMessage(), responseCode);
                                CGError error = CGError.createNewError(debugMessage);
                                switch (responseCode)
                                {
                                    case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                                        error = CGError.GoogleServiceUnavailableToPurchase;
                                        break;
                                    case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                                        error = CGError.GoogleBillingUnavailableOnDevice;
                                        break;
                                    case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                                        error = CGError.GoogleBillingServiceDisConnect;
                                        break;
                                    case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                                        error = CGError.GoogleBillingServiceTimeOut;
                                        break;
                                }
                                error.setExtra(debugMessage);
                                // Writes a readable hint for the code to the terminal only; it
                                // does not reach the delegate.
                                logBillingErrorHint(responseCode);
                                logUtil.logToTerminal(logUtil.setBuilder()
                                        .logType(CGLog.LogType.rum)
                                        .logLevel(CGLog.LogLevel.m)
                                        .methodName("onBillingSetupFinished")
                                        .eTag("payment-system-callback-init")
                                        .eventParams(productIds.toString())
                                        .currentState("fail")
                                        .errorCode(error.getErrCode())
                                        .logs(error.toJsonString())
                                        .build());
                                VerificationUtils.FunctionSendToPc("result", "payment onInitializeError:" + error.toJsonString(), 0);
                                // 初始化失败
                                delegate.onInitializeError(error);
                                sendRumEvent(buildPaymentErrorEvent(startObject, error.getErrCode(), error.toJsonString()).toString());
                            }
                        });

            }
        }

        @Override
        public void onBillingServiceDisconnected()
        {
            // 谷歌服务中断
            CGError error = CGError.GoogleBillingServiceDisConnect;
            // Reported to the game as an initialization error; billingReady is not changed here,
            // and a new connection starts only through a later connectBilling call.
            delegate.onInitializeError(error);
            sendRumEvent(buildPaymentErrorEvent(startObject, error.getErrCode(), error.toJsonString()).toString());
            VerificationUtils.FunctionSendToPc("result", "payment onInitializeError:" + error.toJsonString(), 0);
            logUtil.logToTerminal(logUtil.setBuilder()
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.e)
                    .methodName("onBillingServiceDisconnected")
                    .eTag("payment-system-callback-init")
                    .currentState("fail")
                    .errorCode(error.getErrCode())
                    .logs(error.toJsonString())
                    .build());
        }
    };

    /**
     * 请求详情
     */
    private void requestSkuDetails()
    {
        // Replaces startObject so failures while loading details are reported as
        // payment_initialize_fail.
        JSONObject startObject = initPaymentEvent("payment_initialize_fail");
        setStartObject(startObject);

        CGError error = CGError.GoogleBillingProductListIsNullFormGame; // 定义错误
        // Also rejects an empty list, which startHelper let through.
        if (productIds == null || productIds.size() <= 0) // 检测商品id
        {
            logUtil.logToTerminal(logUtil.setBuilder()
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.e)
                    .methodName("requestSKUDetails")
                    .eTag("payment-system-to-sdk-callback-buy")
                    .currentState("fail")
                    .errorCode(error.getErrCode())
                    .logs(error.toJsonString())
                    .build());
            // 初始化失败
            VerificationUtils.FunctionSendToPc("result", "payment onInitializeError:" + error.toJsonString(), 0);
            delegate.onInitializeError(error);
            sendRumEvent(buildPaymentErrorEvent(startObject, error.getErrCode(), error.toJsonString()).toString());
            return;
        }

        // Checks the client itself, not billingReady, because billingStateListener calls this
        // method before setting billingReady.
        if (billingClient == null || !billingClient.isReady()) // 检测billing service是否正常
        {
            // 定义错误
            error = CGError.GoogleBillingClientIsNull;
            logUtil.logToTerminal(logUtil.setBuilder()
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.e)
                    .methodName("requestSKUDetails")
                    .eTag("payment-system-to-sdk-callback-buy")
                    .eventParams(productIds.toString())
                    .currentState("fail")
                    .errorCode(error.getErrCode())
                    .logs(error.toJsonString())
                    .build());
            // 初始化失败
            VerificationUtils.FunctionSendToPc("result", "payment onInitializeError:" + error.toJsonString(), 0);
            delegate.onInitializeError(error);
            sendRumEvent(buildPaymentErrorEvent(startObject, error.getErrCode(), error.toJsonString()).toString());
            return;
        }


        // The array is reset once before both queries so INAPP and SUBS results accumulate into
        // one list; both queries send the same product ids.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                skuDetailsArray = new JSONArray();
                querySkuDetails(productIds, BillingClient.SkuType.INAPP); // 查询商品详情
                querySkuDetails(productIds, BillingClient.SkuType.SUBS); // 查询商品详情
            }
        }).start();

    }

    /**
     * Original JSON of every loaded product, handed to onInitializeSuccess; it is rebuilt by each
     * requestSkuDetails call, while skuDetailsMap keeps older entries.
     */
    private JSONArray skuDetailsArray = null;
    /**
     * Product of the last buy call; the deduction event, purchase errors and failure payment logs
     * use it even when the purchase being handled is a different one.
     */
    private String currentProductId = null;

    /**
     * @param skuList
     * @param skuType
     */
    private void querySkuDetails(final List<String> skuList, final String skuType)
    {
        // 1.查询参数
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        // Loads details for one product type; the result lands in skuDetailsMap and
        // skuDetailsArray and is announced once both types have succeeded.
        params.setSkusList(skuList).setType(skuType);

        // 2.异步回调
        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener()
                {
                    @Override
                    public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList)
                    {
                        int responseCode = result.getResponseCode();
                        // An OK code with a null list counts as a failure and goes to the error
                        // branch.
                        if (responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null)
                        {
                            if (skuDetailsMap == null)
                            {
                                skuDetailsMap = new HashMap<String, SkuDetails>();
                            }

                            logUtil.logToTerminal(logUtil.setBuilder()
                                    .logType(CGLog.LogType.rum)
                                    .logLevel(CGLog.LogLevel.d)
                                    .methodName("requestDetailFromType")
                                    .eTag("payment-system-to-sdk-callback-buy")
                                    .eventParams(skuDetailsList.toString())
                                    .currentState("success")
                                    .logs(String.format(
                                            "Retrieved %s products information, responseCode %d\n  count: %s",
                                            skuType.equals(BillingClient.SkuType.INAPP) ? "in-app" : "subscription",
                                            responseCode,
                                            skuDetailsList.size()))
                                    .build());

                            // 验证币种代号是否在白名单中
                            if (currencyWhiteList != null && currencyWhiteList.size() > 0 && skuDetailsList != null && skuDetailsList.size() > 0)
                            {
                                String currencyCode = skuDetailsList.get(0).getPriceCurrencyCode();
                                if (!currencyWhiteList.contains(currencyCode))
                                {
                                    currencyAvailable = false;
                                }
                            }

                            // Later responses overwrite entries with the same id, and entries from
                            // earlier requestSkuDetails calls are kept.
                            for (SkuDetails skuDetails : skuDetailsList)
                            {
                                skuDetailsMap.put(skuDetails.getSku(), skuDetails);
                                try
                                {
                                    // getOriginalJson is parsed back into an object so the game
                                    // receives structured product data; a product whose JSON fails
                                    // to parse is still in skuDetailsMap but missing from the
                                    // array.
                                    JSONObject object = new JSONObject(skuDetails.getOriginalJson());
                                    skuDetailsArray.put(object);
                                } catch (JSONException e)
                                {
                                    e.printStackTrace();
                                }

                            }
                            // Counts successes only: with INAPP and SUBS both OK, the second
                            // response reaches 2 and the combined array goes to
                            // onInitializeSuccess. If a query fails, onInitializeError is sent for
                            // it instead and success is not announced by that query.
                            if (detailsCounter.incrementAndGet() >= 2)
                            {
                                VerificationUtils.FunctionSendToPc("result", "payment onInitializeSuccess:" + skuDetailsArray.toString(), 1);
                                delegate.onInitializeSuccess(skuDetailsArray);
                                sendRumEvent(buildPaymentEvent("payment_initialize_success", skuDetailsArray.toString(), null).toString());
                                detailsCounter = new AtomicInteger(0);
                            }

                            // 查询未完成的订单
                            checkOngoingPurchases(skuType, false);
                        } else
                        {
                            String debugMessage = result.getDebugMessage();
                            // 定义错误
                            CGError error = CGError.InitGoogleIabFailed;
                            // Keeps the formatted message readable when the library gives no debug
                            // text, e.g. "request sdkDetails
                            // error,responseCode:6,debugmessage:null".
                            String errorMsg = TextUtils.isEmpty(debugMessage) ? "null" : debugMessage;
                            error.setExtra(String.format("request sdkDetails error,responseCode:%d,debugmessage:%s", responseCode, errorMsg));
                            logUtil.logToTerminal(logUtil.setBuilder()
                                    .logType(CGLog.LogType.rum)
                                    .logLevel(CGLog.LogLevel.e)
                                    .methodName("requestDetailFromType")
                                    .eTag("payment-system-to-sdk-callback-buy")
                                    .eventParams(skuDetailsList != null ? skuDetailsList.toString() : null)
                                    .currentState("fail")
                                    .errorCode(error.getErrCode())
                                    .logs(error.toJsonString())
                                    .build());
                            VerificationUtils.FunctionSendToPc("result", "payment onInitializeError:" + error.toJsonString(), 0);
                            // 初始化失败
                            delegate.onInitializeError(error);
                            sendRumEvent(buildPaymentErrorEvent(startObject, error.getErrCode(), error.toJsonString()).toString());

                            logBillingErrorHint(responseCode);
                        }
                    }
                });

    }

    /**
     * 检查ongoing 状态的订单
     *
     * @param skuType          subs代表订阅，inapp代表消耗型产品
     * @param unfinishedToHand 代表尝试自动补发
     */
    private JSONArray ongoingOrders = null;

    /**
     * Queries owned purchases of one type on a new thread. unfinishedToHand asks for the collected
     * ongoingOrders list to go to onCheckOnGoingSubScriptOrder, and pendingQueries coordinates two
     * such queries: a finishing query that finds the counter at 0 raises it, one that finds it
     * above 0 delivers. Starting at 0 with SUBS and INAPP, the first finisher raises it to 1 and
     * the second delivers; starting at 1 with SUBS alone, that query delivers at once.
     */
    private void checkOngoingPurchases(final String skuType, boolean unfinishedToHand)
    {
        // Without a ready client or loaded details nothing is queried; only the counter step or an
        // empty-list delivery in the else branch happens.
        if (billingClient != null && billingClient.isReady() && skuDetailsMap != null)
        {
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // queryPurchases returns synchronously, which is why it runs on this worker
                    // thread rather than the caller's.
                    Purchase.PurchasesResult result = billingClient.queryPurchases(skuType);
                    // Created on first use; onCheckOnGoingSubscriptOrders resets it to null, while
                    // calls from tryCompleteUnFinishPayWithHands and querySkuDetails keep adding
                    // to the existing list.
                    if (ongoingOrders == null)
                    {
                        ongoingOrders = new JSONArray();
                    }
                    List<Purchase> ongoingPurchases = result.getPurchasesList();
                    if (ongoingPurchases != null && ongoingPurchases.size() > 0)
                    {
                        // Acknowledged subscriptions are listed as active orders with product_type
                        // sub; unacknowledged ones are handled in the loop below.
                        if (skuType.equals(BillingClient.SkuType.SUBS))
                        {
                            JSONObject j = new JSONObject();
                            for (Purchase purchase : ongoingPurchases)
                            {
                                if (purchase.isAcknowledged())
                                {
                                    try
                                    {
                                        j.put("product_id", purchase.getSku());
                                        j.put("transaction_id", purchase.getOrderId());
                                        j.put("create_ts", purchase.getPurchaseTime());
                                        j.put("product_type", "sub");
                                    } catch (JSONException e)
                                    {
                                        e.printStackTrace();
                                    }
                                    ongoingOrders.put(j);
                                }
                            }
                            // With no non-consumable ids and a delivering request, the collected
                            // list is returned right away and the subscriptions below are not
                            // verified in this pass.
                            if ((nonConsumeProductIds == null || nonConsumeProductIds.size() <= 0)
                                    && unfinishedToHand && pendingQueries != null && pendingQueries.get() > 0)
                            {
                                logUtil.logToTerminal(logUtil.setBuilder()
                                        .logType(CGLog.LogType.rum)
                                        .logLevel(CGLog.LogLevel.d)
                                        .methodName("checkOngoingPurchases")
                                        .eTag("payment-system-to-sdk-callback-buy")
                                        .eventParams(skuType)
                                        .logs(String.format("NOT UNFINISH SKU : %s", skuType))
                                        .build());
                                VerificationUtils.FunctionSendToPc("result", "payment onCheckOnGoingSubScriptOrder:" + ongoingOrders.toString(), 1);
                                delegate.onCheckOnGoingSubScriptOrder(ongoingOrders);
                                return;
                            }
                            // In the SUBS branch the counter is raised before the loop, so the
                            // delivery check after the loop then finds it above zero.
                            if (pendingQueries != null)
                            {
                                pendingQueries.incrementAndGet();
                                //继续走下面的流程
                            }
                        }

                        for (Purchase purchase : ongoingPurchases)
                        {
                            logUtil.logToTerminal(logUtil.setBuilder()
                                    .logType(CGLog.LogType.rum)
                                    .logLevel(CGLog.LogLevel.d)
                                    .methodName("checkOngoingPurchases")
                                    .eTag("payment-system-to-sdk-callback-buy")
                                    .eventParams(skuType)
                                    .logs(String.format("UNFINISH SKU:%s,type:%s", purchase.toString(), skuType))
                                    .build());

                            // Products missing from skuDetailsMap fall into the subscription
                            // branch below, and the event then reports the queried type as
                            // product_type.
                            String pendingSkuId = purchase.getSku();
                            SkuDetails skuDetails = skuDetailsMap.get(pendingSkuId);
                            JSONObject json = initPaymentEvent("payment_request_unfinished_detail");
                            try
                            {
                                json.put("product_id", pendingSkuId);
                                json.put("transaction_id", purchase.getOrderId());
                                json.put("isAcknowledged", purchase.isAcknowledged());
                                json.put("product_type", skuDetails != null ? skuDetails.getType() : skuType);
                                json.put("state", purchase.getPurchaseState());
                                json.put("autoRenewing", purchase.isAutoRenewing());
                                json.put("created", System.currentTimeMillis());
                                json.put("create_ts", purchase.getPurchaseTime());
                            } catch (JSONException e)
                            {
                                e.printStackTrace();
                            }
                            sendRumEvent(json.toString());

                            if (skuDetails != null && skuDetails.getType()
                                    .equals(BillingClient.SkuType.INAPP))
                            {
                                // unfinish nonconsume
                                if (isNonConsumeProduct(pendingSkuId) && purchase.isAcknowledged() && !isTestPurchase(pendingSkuId))
                                {
                                    logUtil.logToTerminal(logUtil.setBuilder()
                                            .logType(CGLog.LogType.rum)
                                            .logLevel(CGLog.LogLevel.d)
                                            .methodName("checkOngoingPurchases")
                                            .eTag("payment-system-to-sdk-callback-buy")
                                            .eventParams(skuType)
                                            .logs(String.format("UNCONSUME SKU:%s,type:%s", purchase.toString(), skuType))
                                            .build());
                                    try
                                    {
                                        JSONObject j = new JSONObject();
                                        j.put("product_id", purchase.getSku());
                                        j.put("create_ts", purchase.getPurchaseTime());
                                        j.put("product_type", "nonconsume");
                                        ongoingOrders.put(j);
                                    } catch (JSONException e)
                                    {
                                        e.printStackTrace();
                                    }
                                } else
                                {
                                    // unfinish consume
                                    sendVerificationRequest(purchase, true);
                                }
                            } else // unfinish subscription
                            {
                                // Only purchased, not yet acknowledged subscriptions are verified;
                                // pending ones and those already acknowledged are left alone.
                                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged())
                                {
                                    sendVerificationRequest(purchase, true);
                                }
                            }
                        }

                        // Delivery is posted to the UI thread; the verifications started above may
                        // still be running when the list is handed over.
                        if (unfinishedToHand && pendingQueries != null && pendingQueries.get() > 0)
                        {
                            ContextUtils.getCurrentActivity()
                                    .runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            logUtil.logToTerminal(logUtil.setBuilder()
                                                    .logType(CGLog.LogType.rum)
                                                    .logLevel(CGLog.LogLevel.d)
                                                    .methodName("checkOngoingPurchases")
                                                    .eTag("payment-system-to-sdk-callback-buy")
                                                    .eventParams(skuType)
                                                    .logs("onGoingOrders:" + ongoingOrders.toString())
                                                    .build());
                                            VerificationUtils.FunctionSendToPc("result", "payment onCheckOnGoingSubScriptOrder:" + ongoingOrders.toString(), 1);
                                            delegate.onCheckOnGoingSubScriptOrder(ongoingOrders);

                                        }
                                    });
                        }
                    } else
                    {
                        // no unfinish purchase
                        logUtil.logToTerminal(logUtil.setBuilder()
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.d)
                                .methodName("checkOngoingPurchases")
                                .eTag("payment-system-to-sdk-callback-buy")
                                .eventParams(skuType)
                                .logs(String.format("NOT UNFINISH SKU : %s", skuType))
                                .build());

                        // No purchases of this type: a delivering request with the counter above 0
                        // hands over what earlier queries collected; otherwise the counter is
                        // raised for the other query.
                        if (unfinishedToHand && pendingQueries != null && pendingQueries.get() > 0)
                        {
                            VerificationUtils.FunctionSendToPc("result", "payment onCheckOnGoingSubScriptOrder:" + ongoingOrders.toString(), 1);
                            delegate.onCheckOnGoingSubScriptOrder(ongoingOrders);
                        } else if (pendingQueries != null)
                        {
                            pendingQueries.incrementAndGet();
                        }

                    }

                }
            }).start();
        } else
        {
            // 一次返回
            if (unfinishedToHand && pendingQueries != null && pendingQueries.get() > 0)
            {
                VerificationUtils.FunctionSendToPc("result", "payment onCheckOnGoingSubScriptOrder:" + (ongoingOrders != null ? ongoingOrders.toString() : null), 1);
                // An empty array is delivered rather than ongoingOrders, so results collected
                // earlier are not returned on this path.
                delegate.onCheckOnGoingSubScriptOrder(new JSONArray());
            } else if (pendingQueries != null)
            {
                pendingQueries.incrementAndGet();
            }
        }

    }

    /**
     * Matches entries of the form uid=productId against the logged-in user; for example the entry
     * "1001=gem_pack" makes gem_pack a test purchase only for uid 1001. A logged-in user is needed
     * whenever the list is non-empty.
     */
    private boolean isTestPurchase(String pendingSkuId)
    {
        boolean isTestPurchase = false;
        if (testNonConsumeList != null && testNonConsumeList.size() > 0)
        {
            String uid = ContextUtils.getCurrentUser()
                    .getUid();
            for (String str : testNonConsumeList)
            {
                String[] split = str.split("=");
                if (split[0].equals(uid) && split[1].equals(pendingSkuId))
                {
                    isTestPurchase = true;
                    break;
                }
            }
        }
        return isTestPurchase;
    }


    /**
     * Linear search of the ids from setNonConsumpProductIds; a null or empty list means every
     * product counts as consumable.
     */
    private boolean isNonConsumeProduct(String skuId)
    {
        if (nonConsumeProductIds != null && nonConsumeProductIds.size() > 0)
        {
            for (String id : nonConsumeProductIds)
            {
                if (id.equals(skuId))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 处理消耗订单
     *
     * @param purchase
     * @param jsonPurchaseInfo
     * @param cargoInfo
     */
    private void consumePurchase(final Purchase purchase, final JSONObject jsonPurchaseInfo, final String cargoInfo)
    {
        // Builds the consume-failure template into startObject and the success template into
        // successObject; consumeInApp and consumeSubscription complete these from their callbacks,
        // so a second consumePurchase before a callback arrives replaces both.
        JSONObject startObject = initPaymentEvent("payment_consume_fail");
        String skuId = purchase.getSku();
        try
        {
            startObject.put("product_id", skuId);
            if (skuDetailsMap.containsKey(skuId))
            {
                startObject.put("amount", String.valueOf(skuDetailsMap.get(skuId).getPriceAmountMicros() / 1000000.0));
                startObject.put("currency", skuDetailsMap.get(skuId).getPriceCurrencyCode());
            }
            startObject.put("throughCargo", cargoInfo);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        setStartObject(startObject);

        //创建event对象==============================================
        JSONObject successObject = initPaymentEvent("payment_consume_success");
        try
        {
            successObject.put("product_id", skuId);
            if (skuDetailsMap.containsKey(skuId))
            {
                successObject.put("amount", String.valueOf(skuDetailsMap.get(skuId).getPriceAmountMicros() / 1000000.0));
                successObject.put("currency", skuDetailsMap.get(skuId).getPriceCurrencyCode());
            }
            successObject.put("throughCargo", cargoInfo);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        setSuccessObject(successObject);

        // The consume or acknowledge call runs on a new thread so the network-response thread that
        // verified the purchase is not held up.
        if (billingClient != null && billingClient.isReady())
        {
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    String purchaseSkuId = purchase.getSku();
                    SkuDetails skuDetails = skuDetailsMap.get(purchaseSkuId);
                    // Consumable in-app products are consumed so they can be bought again.
                    // Non-consumables and subscriptions are acknowledged instead, which keeps
                    // ownership, except that a test purchase of a non-consumable is consumed.
                    if (skuDetails.getType().equals(BillingClient.SkuType.INAPP) && !isNonConsumeProduct(purchaseSkuId))
                    {
                        consumeInApp(purchase, jsonPurchaseInfo, cargoInfo);
                    } else
                    {
                        if (isTestPurchase(purchaseSkuId))
                        {
                            consumeInApp(purchase, jsonPurchaseInfo, cargoInfo);
                            return;
                        }
                        consumeSubscription(purchase, jsonPurchaseInfo, cargoInfo);
                    }
                }
            }).start();
        } else
        {
            // Without a ready client the verified purchase is reported as failed here; it stays
            // owned in the store, so a later checkOngoingPurchases sees it again.
            CGError.PaymentError paymentError = new CGError.PaymentError(purchase.getSku(), cargoInfo);
            CGError error = CGError.GoogleBillingClientIsNull;
            error.setPaymentError(paymentError);

            logUtil.logToTerminal(logUtil.setBuilder()
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .methodName("consumePurchase")
                    .eTag("payment-system-to-sdk-callback-buy")
                    .currentState("fail")
                    .errorCode(error.getErrCode())
                    .logs("consumePurchase failed:" + error.toJsonString())
                    .build());

            delegate.onPurchaseError(error);
            sendRumEvent(buildPaymentErrorEvent(startObject, error.getErrCode(), error.toJsonString()).toString());
            VerificationUtils.FunctionSendToPc("result", "payment onPurchaseError:" + error.toJsonString(), 0);
        }

    }

    /**
     * 消耗订阅型
     *
     * @param purchase
     * @param jsonPurchaseInfo SignedData JSON对象
     * @param cargoInfo
     */
    private void consumeSubscription(final Purchase purchase, final JSONObject jsonPurchaseInfo, final String cargoInfo)
    {
        // Acknowledges a verified subscription or non-consumable; on success the game is told,
        // analytics and the payment log are written, and the token leaves purchaseMap.
        logUtil.logToTerminal(logUtil.setBuilder()
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .methodName("consumeSubscription")
                .eTag("payment-system-to-sdk-callback-buy")
                .eventParams(purchase.toString())
                .logs("consumeSubscription:" +
                        purchase.getSku())
                .build());
        final String productId = purchase.getSku();
        final String purchaseToken = purchase.getPurchaseToken();

        // Only a purchased, unacknowledged purchase is acknowledged; for any other state the
        // method returns without calling the delegate.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
        {
            if (!purchase.isAcknowledged())
            {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchaseToken)
                                .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams
                        , new AcknowledgePurchaseResponseListener()
                        {
                            @Override
                            public void onAcknowledgePurchaseResponse(BillingResult result)
                            {
                                int responseCode = result.getResponseCode();
                                if (responseCode == BillingClient.BillingResponseCode.OK)
                                {
                                    // 消耗成功
                                    VerificationUtils.FunctionSendToPc("result", String.format("payment onPurchaseSuccess productId:%s,through carog:%s", productId, cargoInfo), 1);
                                    // Success goes to the game before analytics. jsonPurchaseInfo
                                    // is the data object from the verification response, extended
                                    // with type, title and product_type for logPayment.
                                    delegate.onPurchaseSuccess(productId, cargoInfo);
                                    try
                                    {
                                        successObject.put("transaction_id", purchase.getOrderId());
                                        successObject.put("created", System.currentTimeMillis());
                                        successObject.put("product_type", BillingClient.SkuType.SUBS);
                                    } catch (JSONException e)
                                    {
                                        e.printStackTrace();
                                    }
                                    sendRumEvent(successObject.toString());
                                    try
                                    {
                                        jsonPurchaseInfo.put("type", "googleiap");
                                        SkuDetails skuDetails = skuDetailsMap.get(purchase.getSku());
                                        jsonPurchaseInfo.put("title", skuDetails.getTitle());
                                        jsonPurchaseInfo.put("product_type", skuDetails.getType());
                                        CGSdk.logPayment(purchase.getSku(), purchase.getOrderId(), cargoInfo, jsonPurchaseInfo, null);
                                    } catch (JSONException e)
                                    {
                                        e.printStackTrace();
                                    }
                                    // The Facebook log needs the flag, known details for the
                                    // product and a pass from shouldSendFacebookLog; a blocked log
                                    // is only written to the terminal.
                                    if (sendFacebookPurchase && skuDetailsMap.containsKey(purchase.getSku()))
                                    {
                                        if (shouldSendFacebookLog(jsonPurchaseInfo))
                                        {
                                            sendPurchaseLogToFacebook(productId);
                                        } else
                                        {
                                            logUtil.logToTerminal(logUtil.setBuilder()
                                                    .logType(CGLog.LogType.rum)
                                                    .logLevel(CGLog.LogLevel.d)
                                                    .methodName("consumeSubscription")
                                                    .eTag("payment-system-to-sdk-callback-buy")
                                                    .eventParams(purchase.toString())
                                                    .logs(String.format("facebook LogPurchase not send sku:%s", productId))
                                                    .build());
                                        }
                                    }
                                    // The token leaves the map only after a successful
                                    // acknowledgement, so a failed one keeps its entry.
                                    if (purchaseMap != null && purchaseMap.size() > 0)
                                    {
                                        purchaseMap.remove(purchaseToken);
                                    }
                                } else
                                {
                                    String debugMessage = result.getDebugMessage();
                                    // 定义错误
                                    CGError error = CGError.GoogleBillingConsumeForSub;
                                    // Error extra example: code 8 with no message gives "consume
                                    // fail,code:8,msg:".
                                    String errorMsg = TextUtils.isEmpty(debugMessage) ? "" : debugMessage;
                                    error.setExtra(String.format("consume fail,code:%d,msg:%s", responseCode, errorMsg));
                                    error.setPaymentError(new CGError.PaymentError(purchase.getSku(), cargoInfo));
                                    delegate.onPurchaseError(error);
                                    sendRumEvent(buildPaymentErrorEvent(startObject, error.getErrCode(), error.toJsonString()).toString());
                                    logBillingErrorHint(responseCode);
                                    VerificationUtils.FunctionSendToPc("result", String.format("payment onPurchaseError: %s", error.toJsonString()), 0);

                                    // The failure is also written to the payment log with an empty
                                    // order id and the product of the last buy.
                                    JSONObject info = new JSONObject();
                                    try
                                    {
                                        info.put("error_original", "google");
                                        info.put("errorMessage", error.toJsonString());
                                        info.put("type", "googleiap");
                                        info.put("throughCargo", cargoInfo);
                                        CGSdk.logPayment(currentProductId, "", cargoInfo, null, info);
                                    } catch (JSONException e)
                                    {
                                        e.printStackTrace();
                                    }

                                }
                            }
                        });
            }
        }
    }

    /**
     * 消耗非订阅型
     *
     * @param purchase
     * @param jsonPurchaseInfo
     * @param cargoInfo
     */
    private void consumeInApp(final Purchase purchase, final JSONObject jsonPurchaseInfo, final String cargoInfo)
    {
        // Consumes a verified in-app purchase; on success the game is told (subject to the account
        // check below), analytics and the payment log are written, and the token leaves
        // purchaseMap.
        logUtil.logToTerminal(logUtil.setBuilder()
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .methodName("consumeInApp")
                .eTag("payment-system-to-sdk-callback-buy")
                .eventParams(purchase.toString())
                .logs("consumeInApp:" +
                        purchase.getSku())
                .build());
        final String productId = purchase.getSku();
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        billingClient.consumeAsync(consumeParams, new ConsumeResponseListener()
        {
            @Override
            public void onConsumeResponse(BillingResult result, String purchaseToken)
            {
                int responseCode = result.getResponseCode();
                if (responseCode == BillingClient.BillingResponseCode.OK)
                {
                    // 消耗成功
                    String obfuscatedAccountId = purchase.getAccountIdentifiers()
                            .getObfuscatedAccountId();
                    if (!TextUtils.isEmpty(obfuscatedAccountId) && obfuscatedAccountId.equals(ContextUtils.getCurrentUser()
                            .getUid()))
                    {
                        delegate.onPurchaseSuccess(productId, cargoInfo);
                    } else if (TextUtils.isEmpty(obfuscatedAccountId))
                    {
                        delegate.onPurchaseSuccess(productId, cargoInfo);
                    }
                    VerificationUtils.FunctionSendToPc("result", String.format("payment onPurchaseSuccess productId:%s,through carog:%s", productId, cargoInfo), 1);
                    try
                    {
                        successObject.put("transaction_id", purchase.getOrderId());
                        successObject.put("created", System.currentTimeMillis());
                        successObject.put("product_type", BillingClient.SkuType.INAPP);
                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                    sendRumEvent(successObject.toString());
                    try
                    {
                        jsonPurchaseInfo.put("type", "googleiap");
                        SkuDetails skuDetails = skuDetailsMap.get(purchase.getSku());
                        jsonPurchaseInfo.put("title", skuDetails.getTitle());
                        jsonPurchaseInfo.put("product_type", skuDetails.getType());
                        CGSdk.logPayment(purchase.getSku(), purchase.getOrderId(), cargoInfo, jsonPurchaseInfo, null);
                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                    // Same conditions as in consumeSubscription, checked in one expression without
                    // the terminal note.
                    if (sendFacebookPurchase && skuDetailsMap.containsKey(purchase.getSku()) && shouldSendFacebookLog(jsonPurchaseInfo))
                    {
                        sendPurchaseLogToFacebook(productId);
                    }
                    if (purchaseMap != null && purchaseMap.size() > 0)
                    {
                        purchaseMap.remove(purchaseToken);
                    }
                } else
                {
                    String debugMessage = result.getDebugMessage();
                    // The error carries the product of the last buy and this purchase's cargo.
                    CGError.PaymentError paymentError = new CGError.PaymentError(currentProductId, cargoInfo);
                    // 定义错误
                    CGError error = CGError.GoogleBillingConsumeForInApp;
                    String errorMsg = TextUtils.isEmpty(debugMessage) ? "" : debugMessage;
                    error.setExtra(String.format("consume fail,code:%d,msg:%s", responseCode, errorMsg));
                    error.setPaymentError(paymentError); // 支付相关信息传入error
                    delegate.onPurchaseError(error);
                    sendRumEvent(buildPaymentErrorEvent(startObject, error.getErrCode(), error.toJsonString()).toString());
                    logBillingErrorHint(responseCode);
                    VerificationUtils.FunctionSendToPc("result", String.format("payment onPurchaseError: %s", error.toJsonString()), 0);

                    JSONObject info = new JSONObject();
                    try
                    {
                        info.put("error_original", "google");
                        info.put("errorMessage", error.toJsonString());
                        info.put("type", "googleiap");
                        info.put("throughCargo", cargoInfo);
                        CGSdk.logPayment(currentProductId, "", cargoInfo, null, info);
                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                    }

                }
            }
        });
    }


    private String userId = null;

    /**
     * 登录
     *
     * @param userId
     */
    @Override
    public void onUserLogin(String userId)
    {
        // Empty ids are ignored, so a previously stored uid is kept.
        if (!TextUtils.isEmpty(userId))
        {
            this.userId = userId;
        }
    }

    /**
     * google支付购买结果回调
     *
     * @param billingResult
     * @param purchases
     */
    private HashMap<String, Purchase> purchaseMap;

    /**
     * Result of every flow launched by buy. On OK each purchase is only recorded: its token goes
     * into purchaseMap and onto a PayThroughCargo row, and a deduction event is sent; verification
     * and consumption happen later in checkOngoingPurchases. Cancel and every other code are
     * reported as purchase errors for the product of the last buy.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases)
    {
        int responseCode = billingResult.getResponseCode();
        // An OK code with a null list falls through to the generic error branch below.
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null)
        {
            if (purchaseMap == null)
            {
                purchaseMap = new HashMap<>();
            }

            for (Purchase purchase : purchases)
            {
                UserInfo currentUser = ContextUtils.getCurrentUser();
                logUtil.logToTerminal(logUtil.setBuilder()
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.m)
                        .methodName("onPurchasesUpdated")
                        .eTag("payment-system-to-sdk-callback-buy")
                        .eventParams(purchase.toString())
                        .logs(String.format("PAYSECCESS:%s, fpid:%s", purchase.toString(), currentUser != null ? currentUser.getUid() : "null"))
                        .build());

                purchaseMap.put(purchase.getPurchaseToken(), purchase);
                List<PayThroughCargo> payThroughCargoList = CGDBInstance.getInstance()
                        .getThroughCargoBySKU(purchase.getSku());
                // The first saved row for this product gets the token, linking the cargo buy
                // stored to this purchase; without a row a new one is made from the last buy's
                // cargo. In both cases the row keeps the server id of the last buy.
                if (payThroughCargoList != null && payThroughCargoList.size() > 0)
                {
                    PayThroughCargo payThroughCargo = payThroughCargoList.get(0);
                    payThroughCargo.setPurchase_token(purchase.getPurchaseToken());
                    payThroughCargo.setServer_id(serverId);
                    CGDBInstance.getInstance()
                            .addPayThroughCargo(payThroughCargo);
                } else
                {
                    PayThroughCargo payThroughCargo = new PayThroughCargo();
                    payThroughCargo.setPurchase_token(purchase.getPurchaseToken());
                    payThroughCargo.setSku_id(purchase.getSku());
                    payThroughCargo.setThrough_cargo(throughCargo);
                    payThroughCargo.setServer_id(serverId);
                    CGDBInstance.getInstance()
                            .addPayThroughCargo(payThroughCargo);
                }

                //创建event事件========
                JSONObject j = buildPaymentEvent("payment_deduction_success", currentProductId, throughCargo);
                try
                {
                    if (skuDetailsMap.containsKey(currentProductId))
                    {
                        j.put("amount", String.valueOf(skuDetailsMap.get(currentProductId).getPriceAmountMicros() / 1000000.0));
                        j.put("currency", skuDetailsMap.get(currentProductId).getPriceCurrencyCode());
                    }
                    j.put("transaction_id", purchase.getOrderId());
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
                //===================================================
                sendRumEvent(j.toString());

            }
        } else
            if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED)
            {
                // Cancellation is reported with the product and cargo of the last buy and its
                // deduction-failure template.
                CGError.PaymentError paymentError = new CGError.PaymentError(currentProductId, throughCargo);
                CGError error = CGError.GoogleIabUserCanceled;
                error.setPaymentError(paymentError);
                delegate.onPurchaseError(error);
                sendRumEvent(buildPaymentErrorEvent(startObject, error.getErrCode(), error.toJsonString()).toString());
                VerificationUtils.FunctionSendToPc("result", "payment onPurchaseError:" + error.toJsonString(), 0);
                logUtil.logToTerminal(logUtil.setBuilder()
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.m)
                        .methodName("onPurchasesUpdated")
                        .eTag("payment-system-to-sdk-callback-buy")
                        .eventParams(purchases != null ? purchases.toString() : null)
                        .errorCode(error.getErrCode())
                        .logs("Google billing USER_CANCELED")
                        .build());
                CGDBInstance.getInstance()
                        .deletePayThroughCargoByToken("");
            } else
            {
                CGError.PaymentError paymentError = new CGError.PaymentError(currentProductId, throughCargo);
                CGError error = CGError.GoogleIabFailedToBuy;
                // Known codes pick a specific CGError; FEATURE_NOT_SUPPORTED keeps
                // GoogleIabFailedToBuy with the code in its extra, and unknown codes do the same
                // with the text "errorcode:" plus the code.
                switch (billingResult.getResponseCode())
                {
                    case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                        error = CGError.GoogleServiceUnavailableToPurchase;
                        break;
                    case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                        error = CGError.GoogleBillingUnavailableOnDevice;
                        break;
                    case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                        error = CGError.GoogleBillingServiceDisConnect;
                        break;
                    case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                        error = CGError.GoogleIabAlreadyOwned;
                        break;
                    case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                        error = CGError.GoogleIabItemUnavailable;
                        break;
                    case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                        error.setExtra(String.format("errorcode:%d, discription:FEATURE_NOT_SUPPORTED", responseCode));
                        break;
                    case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                        error = CGError.GoogleBillingServiceTimeOut;
                        break;
                    default:
                        error.setExtra("errorcode:" + responseCode);
                        break;
                }
                error.setPaymentError(paymentError);  // 支付相关信息传入error
                // 不支持就通知玩家
                logBillingErrorHint(responseCode);
                logUtil.logToTerminal(logUtil.setBuilder()
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.m)
                        .methodName("onPurchasesUpdated")
                        .eTag("payment-system-to-sdk-callback-buy")
                        .eventParams(purchases != null ? purchases.toString() : null)
                        .errorCode(error.getErrCode())
                        .logs(String.format("(onPurchasesUpdated)Google billing payment fail:%s", error.toJsonString()))
                        .build());
                VerificationUtils.FunctionSendToPc("result", "payment onPurchaseError:" + error.toJsonString(), 0);
                delegate.onPurchaseError(error);
                sendRumEvent(buildPaymentErrorEvent(startObject, error.getErrCode(), error.toJsonString()).toString());
                JSONObject info = new JSONObject();
                try
                {
                    info.put("error_original", "google");
                    info.put("errorMessage", error.toJsonString());
                    info.put("type", "googleiap");
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
                // The failed purchase is written to the payment log with an empty order id.
                CGSdk.logPayment(currentProductId, "", throughCargo, null, info);
            }


    }

    /**
     * 服务器返回通知处理
     *
     * @param purchase
     * @param requestAgain
     */
    private void sendVerificationRequest(final Purchase purchase, final boolean requestAgain)
    {
        // Sends the purchase to the payment server for checking and retries on network or parse
        // errors, counting tries per purchase in retryCounts. Trace with only network errors:
        // calls see times 0, 1 and 2 and send three requests; the fourth call sees 3, drops the
        // count and reports FailedToConnectPaymentServer.
        int times = 0;
        if (retryCounts.containsKey(purchase))
        {
            times = retryCounts.get(purchase);
        }
        final UserInfo currentUser = ContextUtils.getCurrentUser();
        LogUtil.terminal(LogUtil.LogType.e, null, logTag, "sendRequest throughcargo:" + purchase.getAccountIdentifiers()
                .getObfuscatedProfileId());
        final String sku = purchase.getSku();

        // Start event with this purchase's product and the last buy's cargo, plus the purchase
        // text as request content.
        JSONObject startObject = buildPaymentEvent("payment_verification_start", sku, throughCargo);
        try
        {
            if (skuDetailsMap.containsKey(sku))
            {
                startObject.put("amount", String.valueOf(skuDetailsMap.get(sku).getPriceAmountMicros() / 1000000.0));
                startObject.put("currency", skuDetailsMap.get(sku).getPriceCurrencyCode());
            }
            startObject.put("requestContent", purchase.toString());
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        sendRumEvent(startObject.toString());


        // Verification-failure template; it becomes startObject and is also captured by the
        // listeners below for their error events.
        JSONObject failObject = initPaymentEvent("payment_verification_fail");

        try
        {
            failObject.put("product_id", sku);
            if (skuDetailsMap.containsKey(sku))
            {
                failObject.put("amount", String.valueOf(skuDetailsMap.get(sku).getPriceAmountMicros() / 1000000.0));
                failObject.put("currency", skuDetailsMap.get(sku).getPriceCurrencyCode());
            }

        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        setStartObject(failObject);

        // 尝试连接3次后放弃
        if (times == 3)
        {
            // Giving up reports to the delegate only if one is set, since this path can run before
            // startHelper has set it.
            CGError error = CGError.FailedToConnectPaymentServer;
            error.setPaymentError(new CGError.PaymentError(purchase.getSku(), throughCargo));
            logUtil.logToTerminal(logUtil.setBuilder()
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.m)
                    .methodName("sendRequest")
                    .eTag("payment-server-to-sdk-callback-buy")
                    .currentState("fail")
                    .errorCode(error.getErrCode())
                    .logs(String.format("Send request failed:%s ,current uid:%s", error.toJsonString(), currentUser != null ? currentUser.getUid() : "null"))
                    .build());

            retryCounts.remove(purchase);
            if (delegate != null)
            {
                delegate.onPurchaseError(error);
            }
            sendRumEvent(buildPaymentErrorEvent(failObject, error.getErrCode(), error.toJsonString()).toString());
            VerificationUtils.FunctionSendToPc("result", "payment onPurchaseError:" + error.toJsonString(), 0);
            return;
        }

        // The count is stored before sending so a retry from either listener starts one higher.
        retryCounts.put(purchase, ++times);
        // Both values are sent exactly as the store returned them.
        String signature = purchase.getSignature(); // 原始签名(验签工作需要)
        String signedData = purchase.getOriginalJson(); // 原始payload(验签工作需要)
        // Cargo and server id priority: a row saved under this purchase token, then the first row
        // for the product, then the last buy's fields; an empty value in a row falls through to
        // the next source.
        List<PayThroughCargo> tokenCargoList = CGDBInstance.getInstance()
                .getThroughCargoByPurchaseToken(purchase.getPurchaseToken());
        String resolvedCargo = throughCargo;
        String resolvedServerId = serverId;

        if (tokenCargoList != null && tokenCargoList.size() > 0)
        {
            PayThroughCargo payThroughCargo = tokenCargoList.get(0);
            String cargo = payThroughCargo.getThrough_cargo();
            if (!TextUtils.isEmpty(cargo))
            {
                resolvedCargo = cargo;
            }
            String payServerId = payThroughCargo.getServer_id();
            if (!TextUtils.isEmpty(payServerId))
            {
                resolvedServerId = payServerId;
            }
        } else
        {
            List<PayThroughCargo> payThroughCargoList = CGDBInstance.getInstance()
                    .getThroughCargoBySKU(purchase.getSku());
            if (payThroughCargoList != null && payThroughCargoList.size() > 0)
            {
                PayThroughCargo payThroughCargo = payThroughCargoList.get(0);
                String cargo = payThroughCargo.getThrough_cargo();
                if (!TextUtils.isEmpty(cargo))
                {
                    resolvedCargo = cargo;
                }
                String payServerId = payThroughCargo.getServer_id();
                if (!TextUtils.isEmpty(payServerId))
                {
                    resolvedServerId = payServerId;
                }
            }
        }

        // The account id set by buy identifies the buyer; without one the current user's uid is
        // sent, which needs a logged-in user.
        String obfuscatedAccountId = purchase.getAccountIdentifiers()
                .getObfuscatedAccountId();

        // 封装请求参数
        final HashMap<String, String> params = new HashMap<>();
        params.put("appid", paymentAppId);
        params.put("uid", TextUtils.isEmpty(obfuscatedAccountId) ? ContextUtils.getCurrentUser()
                .getUid() : obfuscatedAccountId);
        params.put("product_id", sku); // 商品id
        params.put("signature", signature); // 签名
        params.put("signed_data", signedData); // 签名数据
        String throughCargoFromDB = purchase.getAccountIdentifiers()
                .getObfuscatedProfileId();
        if (TextUtils.isEmpty(throughCargoFromDB))
        {
            throughCargoFromDB = resolvedCargo;
        }
        if (!TextUtils.isEmpty(throughCargoFromDB))
        {
            params.put("through_cargo", throughCargoFromDB);
        }
        if (!TextUtils.isEmpty(googlePublisher))
        {
            params.put("google_publisher", googlePublisher);
        }

        //多服功能使用 如果没有，传空即可
        if (!TextUtils.isEmpty(resolvedServerId))
        {
            // Sent only when a server id was found, for servers that run several game servers
            // under one app.
            params.put("appservid", resolvedServerId);
        }
        //==========================================

        if (skuDetailsMap.containsKey(sku))
        {
            params.put("amount", String.valueOf(skuDetailsMap.get(sku).getPriceAmountMicros() / 1000000.0));
            params.put("currency_code", skuDetailsMap.get(sku).getPriceCurrencyCode());
        }

        // 请求服务器验签，校验购买的合法性
        logUtil.logToTerminal(logUtil.setBuilder()
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .methodName("sendRequest")
                .eTag("payment-server-to-sdk-callback-buy")
                .logs("Buy sendRequest parameters = " + params.toString())
                .build());
        // Captured for the monitoring trace; the request itself also reads paymentServerUrl at
        // this moment.
        final String serverUrl = paymentServerUrl;
        // Request id and start time tie the monitoring trace to this one attempt; a request sent
        // at 1000 ms and answered at 1250 ms is traced with duration 250.
        final String requestId = DeviceUtils.createUuid();
        final long startTime = System.currentTimeMillis();
        final String finalThroughCargo = throughCargoFromDB;
        NetworkUtils.add(
                new CGJsonRequest(
                        paymentServerUrl,
                        (HashMap) params,
                        new Response.Listener<JSONObject>()
                        {
                            @Override
                            public void onResponse(JSONObject response)
                            {

                                try
                                {
                                    int status = response.getInt("status");
                                    // Status 1 means verified; the response's data object becomes
                                    // jsonPurchaseInfo for consumption and logging.
                                    if (status == 1)
                                    {
                                        JSONObject data = response.getJSONObject("data");
                                        logUtil.logToTerminal(logUtil.setBuilder()
                                                .logType(CGLog.LogType.rum)
                                                .logLevel(CGLog.LogLevel.d)
                                                .methodName("sendRequest")
                                                .eTag("payment-server-to-sdk-callback-buy")
                                                .eventParams(params.toString())
                                                .currentState("success")
                                                .logs("Request sent, try to consume purchase" + data.toString())
                                                .build());

                                        //创建event事件========
                                        JSONObject j = buildPaymentEvent("payment_verification_success", sku, throughCargo);
                                        try
                                        {
                                            if (skuDetailsMap.containsKey(sku))
                                            {
                                                j.put("amount", String.valueOf(skuDetailsMap.get(sku).getPriceAmountMicros() / 1000000.0));
                                                j.put("currency", skuDetailsMap.get(sku).getPriceCurrencyCode());
                                            }
                                            j.put("requestContent", purchase.toString());
                                        } catch (JSONException e)
                                        {
                                            e.printStackTrace();
                                        }
                                        //===================================================
                                        sendRumEvent(j.toString());
                                        // Only purchases found by checkOngoingPurchases
                                        // (requestAgain true) have their cargo row deleted and are
                                        // consumed; paymentServerApi passes false, so it stops
                                        // after verification.
                                        if (requestAgain)
                                        {
                                            CGDBInstance.getInstance()
                                                    .deletePayThroughCargoByToken(purchase.getPurchaseToken());
                                            consumePurchase(purchase, data, finalThroughCargo);
                                        }

                                    } else
                                    {
                                        // Any other status is final: it is reported as
                                        // UnsuccessfulPaymentResponsedata with the response as
                                        // extra and is not retried.
                                        CGError.PaymentError paymentError = new CGError.PaymentError(purchase.getSku(), throughCargo);
                                        CGError error = CGError.UnsuccessfulPaymentResponsedata;
                                        error.setPaymentError(paymentError);
                                        // 不支持就通知玩家
                                        logUtil.logToTerminal(logUtil.setBuilder()
                                                .logType(CGLog.LogType.rum)
                                                .logLevel(CGLog.LogLevel.m)
                                                .methodName("sendRequest")
                                                .eTag("payment-server-to-sdk-callback-buy")
                                                .eventParams(params.toString())
                                                .currentState("fail")
                                                .errorCode(error.getErrCode())
                                                .logs(String.format("Google iab Failed to send request from dd payment server ,response:%s--sku:%s--orderid:%s---through_cargo:%s --- uid:%s", response != null ? response.toString() : "null", purchase.getSku(), purchase.getOrderId(), finalThroughCargo, currentUser != null ? currentUser.getUid() : "null"))
                                                .build());
                                        if (response != null)
                                        {
                                            error.setExtra(response.toString());
                                        }

                                        if (delegate != null)
                                        {
                                            delegate.onPurchaseError(error);
                                        }
                                        sendRumEvent(buildPaymentErrorEvent(failObject, error.getErrCode(), error.toJsonString()).toString());
                                        VerificationUtils.FunctionSendToPc("result", "payment onPurchaseError:" + error.toJsonString(), 0);
                                        return;
                                    }
                                } catch (JSONException e)
                                {
                                    // A response that cannot be read as expected is treated like a
                                    // network failure and the request is sent again.
                                    logUtil.logToTerminal(logUtil.setBuilder()
                                            .logType(CGLog.LogType.rum)
                                            .logLevel(CGLog.LogLevel.e)
                                            .methodName("sendRequest")
                                            .eTag("payment-server-to-sdk-callback-buy")
                                            .eventParams(params.toString())
                                            .currentState("fail")
                                            .logs("Send request failed, try to re-send")
                                            .build());
                                    e.printStackTrace();
                                    sendRumEvent(buildPaymentErrorEvent(failObject, 0, e.toString()).toString());
                                    sendVerificationRequest(purchase, requestAgain);
                                } finally
                                {
                                    // Runs after every response and records the round trip as
                                    // a success in service monitoring, with the response
                                    // length as size.
                                    retryCounts.remove(purchase);
                                    long endTime = System.currentTimeMillis();
                                    int duration = (int) (endTime - startTime);
                                    int responseSize = response.length();
                                    CGRum.getInstance()
                                            .traceServiceMonitoring(
                                                    "google-iab-request",
                                                    serverUrl,
                                                    "success",
                                                    duration,
                                                    0,
                                                    responseSize,
                                                    "",
                                                    requestId,
                                                    "sdk",
                                                    startTime,
                                                    endTime,
                                                    response != null ? response.toString() : "null"
                                            );
                                }
                            }
                        },
                        new Response.ErrorListener()
                        {
                            @Override
                            public void onErrorResponse(VolleyError error)
                            {
                                // Network failures resend through sendVerificationRequest, whose
                                // counter stops the retries after the third request; the failure
                                // is then traced with size 0.
                                error.printStackTrace();
                                logUtil.logToTerminal(logUtil.setBuilder()
                                        .logType(CGLog.LogType.rum)
                                        .logLevel(CGLog.LogLevel.m)
                                        .methodName("sendRequest")
                                        .eTag("payment-server-to-sdk-callback-buy")
                                        .eventParams(params.toString())
                                        .currentState("fail")
                                        .logs("Send request failed, try to re-send\n,detail:" + error.getMessage())
                                        .build());
                                sendRumEvent(buildPaymentErrorEvent(failObject, 0, error.toString()).toString());
                                sendVerificationRequest(purchase, requestAgain);
                                long endTime = System.currentTimeMillis();
                                int duration = (int) (endTime - startTime);
                                CGRum.getInstance()
                                        .traceServiceMonitoring(
                                                "google-iab-request",
                                                serverUrl,
                                                "failure",
                                                duration,
                                                0,
                                                0,
                                                "",
                                                requestId,
                                                "sdk",
                                                startTime,
                                                endTime,
                                                String.format("failure:%s",
                                                        error.toString())
                                        );
                            }
                        }
                )
        );
    }

    private void setStartObject(JSONObject object)
    {
        this.startObject = object;
    }

    /**
     * 谷歌服务不可用时的错误处理，可解决时弹框提示
     */
    private void popGoogleServiceError(Activity currentActivity, GoogleApiAvailability instance, int googleService)
    {
        // Defaults to DeviceUnSupportGoogleService. Only when repair is enabled and the platform
        // says the user can resolve the status is its dialog shown and the error switched to
        // GoogleServiceUnavailableToPurchase; 2404 is only the request code handed to that dialog.
        CGError error = CGError.DeviceUnSupportGoogleService;
        if (tryStartGoogleService)
        {
            if (instance.isUserResolvableError(googleService))
            {
                int REQUEST_CODE_RECOVER_PLAY_SERVICES = 2404;
                instance.getErrorDialog(currentActivity, googleService, REQUEST_CODE_RECOVER_PLAY_SERVICES).show();
                error = CGError.GoogleServiceUnavailableToPurchase;
            }
        }
        // Uses the startHelper template, so the event is an initialization failure; productIds
        // must already be set for the log line below.
        sendRumEvent(buildPaymentErrorEvent(startObject, error.getErrCode(), error.toJsonString()).toString());
        delegate.onInitializeError(error);
        logUtil.logToTerminal(logUtil.setBuilder()
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.e)
                .methodName("popGoogleServiceUnableError")
                .eTag("payment-system-callback-init")
                .eventParams(productIds.toString())
                .currentState("fail")
                .errorCode(error.getErrCode())
                .logs("google service is not availability:" + error.toJsonString())
                .build());
        VerificationUtils.FunctionSendToPc("result", "payment onInitializeError:" + error.toJsonString(), 0);
    }

    /**
     * 通过反射把购买日志发送给Facebook模块
     */
    private void sendPurchaseLogToFacebook(String skuId)
    {
        // Price uses the same micros conversion as elsewhere; the product must be in
        // skuDetailsMap, which both callers check first.
        String price = String.valueOf(skuDetailsMap.get(skuId).getPriceAmountMicros() / 1000000.0);
        String currencyCode = skuDetailsMap.get(skuId).getPriceCurrencyCode();

        try
        {
            // Called by class name through reflection so this module works without the social
            // module present; any failure, including a missing class, is only logged and does not
            // affect the purchase.
            String MODULE_FB_PATH = "com.caltanix.sdk.social.facebook.CGFacebookHelper";
            ReflectionUtils.invokeInstanceMethod(MODULE_FB_PATH, "logPurchase", new Class[]{String.class, String.class, HashMap.class}, new Object[]{price, currencyCode, new HashMap<>()});
        } catch (Exception e)
        {
            logUtil.logToTerminal(logUtil.setBuilder()
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.e)
                    .methodName("sendPurchaseLogToFacebook")
                    .eTag("payment-sdk-to-game-callback-buy")
                    .eventParams(skuId)
                    .currentState("fail")
                    .logs(String.format("CGFacebookHelper module not support(%s)", e.fillInStackTrace()))
                    .build());
        }
    }

    private void setSuccessObject(JSONObject object)
    {
        this.successObject = object;
    }

    /**
     * Success template set by consumePurchase and completed by the consume and acknowledge
     * callbacks with transaction id, time and product type.
     */
    private JSONObject successObject;

    /**
     * 判定是否需要发送给FB
     *
     * @return
     * @param j
     */
    private boolean shouldSendFacebookLog(final JSONObject j)
    {
        // is_test in the verification data decides: absent, unreadable or not 1 means a real
        // purchase, which is always sent. A test purchase is sent only when the logged-in uid
        // appears quoted in the white-list text; uid 42 matches ["42","77"] through the quoted
        // substring, while uid 4 does not.
        int is_test = 0;
        if (j.has("is_test"))
        {
            try
            {
                is_test = j.getInt("is_test") == 1 ? 1 : 0;
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        if (is_test == 0)
        {
            return true;
        } else
        {
            UserInfo user = ContextUtils.getCurrentUser();
            String uid = user == null ? "" : user.getUid();
            if (facebookWhiteList == null)
            {
                return false;
            } else if (facebookWhiteList.contains(String.format("\"%s\"", uid)))
            {
                logUtil.logToTerminal(logUtil.setBuilder()
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("isSendFbPurchaseLog")
                        .eTag("payment-system-to-sdk-callback-buy")
                        .eventParams(j.toString())
                        .logs(String.format("facebook LogPurchase send in the test list uid:%s", uid))
                        .build());

                return true;
            }
        }

        return false;
    }

    @Override
    public boolean canMakePurchases()
    {
        // True only between a successful billing setup and onDestroy.
        return billingReady;
    }

    /**
     * 查询进行中的订阅订单
     */
    @ApiAnnotation(clazz = "CGGoogleiabHelper")
    public void onCheckOnGoingSubscriptOrders()
    {
        // Starts a fresh result list and sets pendingQueries to match the number of queries: 0 for
        // SUBS plus INAPP, so the second finisher delivers, or 1 for SUBS alone, so it delivers at
        // once. Any non-null non-consumable list, even an empty one, selects the two-query form.
        ongoingOrders = null;
        if (nonConsumeProductIds != null && nonConsumeProductIds.size() >= 0)
        {
            pendingQueries = new AtomicInteger(0);
            checkOngoingPurchases(BillingClient.SkuType.SUBS, true);
            checkOngoingPurchases(BillingClient.SkuType.INAPP, true);
        } else
        {
            pendingQueries = new AtomicInteger(1);
            checkOngoingPurchases(BillingClient.SkuType.SUBS, true);
        }
    }

    /**
     * 设置不会被消耗的商品id
     *
     * @param productIds
     */
    @ApiAnnotation(clazz = "CGGoogleiabHelper")
    public void setNonConsumpProductIds(List<String> productIds)
    {
        // The previous list is cleared in place before the new one is kept by reference, so
        // callers should pass a new list each time; passing the list already held would leave it
        // empty.
        if (nonConsumeProductIds != null)
        {
            nonConsumeProductIds.clear();
            nonConsumeProductIds = null;
        }
        nonConsumeProductIds = productIds;
    }

    /**
     * @param errorCode
     */
    private void logBillingErrorHint(int errorCode)
    {
        // Turns a billing response code into a readable hint for the terminal log; OK writes
        // nothing, and codes not listed get "unknown error".
        if (errorCode == BillingClient.BillingResponseCode.OK)
        {
            return;
        }
        StringBuilder message = new StringBuilder();
        message.append("google pay error hint! error code: ")
                .append(errorCode)
                .append(" ， error reason: ");
        switch (errorCode)
        {
            case BillingClient.BillingResponseCode.USER_CANCELED:
                message.append("user pressed back or canceled a dialog");
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                message.append("play store service is not connected now,  \n it could " +
                        "Play Store have been updated in the background while your " +
                        "app was still running, please try again later.");
                break;
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                message.append("requested feature is not supported by Play Store on the " +
                        "current device, \nplease try to update google service");
                break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                message.append("\n an error occurs in relation to the devices " +
                        "network connectivity, please check your device.");
                break;
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                message.append("\n the request has reached the maximum timeout before Google Play responds.");
                break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                message.append("\n the version for the Billing API is not supported for the requested " +
                        "type " +
                        " or the user is not eligible for in-app billing.");
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                message.append("the user attempts to purchases a product that is not available for purchase,\n" +
                        "please checkthe if product ID in your REQUEST_PURCHASE request is misspelled,\n" +
                        "or the product is not published in the application's product list");
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                message.append("the user are trying to send in-app billing request, \nbut the " +
                        "application is not yet in its listing announcement " +
                        "com.Android.Vending.BILLING permissions.\n" +
                        "Or the application was not signed correctly, " +
                        "or that user sent a malformed request, \n" +
                        "such as a request that lacks a Bundle key or that uses an " +
                        "unrecognized request type");
                break;
            case BillingClient.BillingResponseCode.ERROR:
                message.append("an error occurs during the API action being executed, \n" +
                        "if you try to buy an item yourself, which Google " +
                        "Wallet does not allow.");
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                message.append("the user attempts to purchases an item that they " +
                        "already own,\n" +
                        "please try restart the game to get the item");
                break;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                message.append("the user attempts to consume an item that they " +
                        "do not currently own，\n" +
                        "please check if there are unfinished orders.");
                break;
            default:
                message.append("unknown error");
        }
        logUtil.logToTerminal(logUtil.setTerminalBuilder()
                .logLevel(CGLog.LogLevel.d)
                .logs(message.toString())
                .build());
    }

    /**
     * 初始化埋点对象event事件
     */
    private JSONObject initPaymentEvent(String className)
    {
        // Creates a bare event template with only the event name filled in; callers add product,
        // price and cargo themselves.
        if (rumEventModel == null)
        {
            return new JSONObject();
        }
        return rumEventModel.initPaymentModel(className);
    }

    /**
     * 构建Payment事件
     */
    private JSONObject buildPaymentEvent(String className, String productId, String throughCargo)
    {
        if (rumEventModel == null)
        {
            return new JSONObject();
        }
        // Unlike initPaymentEvent, this also fills in the product id and cargo through
        // buildPaymentActions.
        JSONObject jsonObject = rumEventModel.initPaymentModel(className);
        return rumEventModel.buildPaymentActions(jsonObject, productId, throughCargo);
    }

    /**
     * 构建PaymentError事件
     */
    private JSONObject buildPaymentErrorEvent(JSONObject startObject, int errorCode, String errorContent)
    {
        if (rumEventModel == null)
        {
            return new JSONObject();
        }
        // Merges the error code and text into the given template, which is usually the startObject
        // of the failing step.
        return rumEventModel.buildPaymentErrors(startObject, errorCode, errorContent);
    }

    /**
     * 上报Payment事件
     */
    private void sendRumEvent(String event)
    {
        // Empty events are dropped; every payment event goes to the Payment RUM channel.
        if (!TextUtils.isEmpty(event))
        {
            CGRum.getInstance().sendEventAction(event, RumChannel.Payment);
        }
    }

    /**
     * 服务器验证接口
     *
     * @param pType            0为订阅，否则为inapp
     * @param pPurchaseDataStr 支付数据
     */
    @ApiAnnotation(clazz = "CGGoogleiabHelper")
    public void paymentServerApi(final int pType, String pPurchaseDataStr)
    {
        // "type": 0, //inapp : 1 or subcription: 0

        String type = (pType == 0) ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP;
        // pType 0 selects SUBS and any other value INAPP. The signature is read with getString, so
        // JSON without it throws JSONException, which is printed and nothing is sent. The built
        // purchase is verified with requestAgain false, so no cargo row is deleted and nothing is
        // consumed.
        try
        {
            JSONObject jsonPurchaseInfo = new JSONObject(pPurchaseDataStr);
            String signature = jsonPurchaseInfo.getString("signature");
            if (jsonPurchaseInfo.has("signature"))
            {
                jsonPurchaseInfo.remove("signature");
            }
            if (jsonPurchaseInfo.has("type"))
            {
                jsonPurchaseInfo.remove("type");
            }
            String psString = jsonPurchaseInfo.toString();
            logUtil.logToTerminal(logUtil.setTerminalBuilder()
                    .logLevel(CGLog.LogLevel.d)
                    .logs("jsonPurchaseInfo:" + psString)
                    .build());

            Purchase purchase = new Purchase(type, signature);
            sendVerificationRequest(purchase, false);
        } catch (JSONException jsonE)
        {
            jsonE.printStackTrace();
        }
    }

}
