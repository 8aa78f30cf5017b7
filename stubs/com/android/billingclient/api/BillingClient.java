/*
 * Stand-in for the Google Play Billing Library 1.x (com.android.billingclient) in this project.
 * It sells the products listed in catalogue.json, a class-path resource beside this class, and
 * keeps the purchases the device owns in the SharedPreferences file "billing_standin". A client
 * built later therefore still sees them, until they are consumed.
 *
 * It never takes money. By default every purchase flow ends as if the user had closed the payment
 * sheet: the PurchasesUpdatedListener gets USER_CANCELED and no purchases. There is no public
 * switch to paid. Test code placed in the package com.android.billingclient.api under
 * src/test/java may set the package-private field BillingClient.paysForTests to true. The flow then
 * records an owned purchase, signs its JSON with HMAC-SHA256 under a random key kept per install
 * in the same preferences file, and reports OK with that purchase.
 *
 * Listeners are called on the main thread (posted to the main looper), as the real library does.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class BillingClient {

    /**
     * Only for test code in this package: when true, launchBillingFlow completes the purchase
     * instead of ending with USER_CANCELED.
     */
    static volatile boolean paysForTests;

    /**
     * Only six of the library's BillingResponse codes exist here. Others, such as
     * BILLING_UNAVAILABLE (3), DEVELOPER_ERROR (5) and ERROR (6), are missing, and this stub never
     * reports them.
     */
    public @interface BillingResponse {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private static final String PREFS_NAME = "billing_standin";
    private static final String KEY_OWNED = "owned_purchases";
    private static final String KEY_SIGNING_KEY = "signing_key";
    private static final String HMAC_ALGORITHM = "HmacSHA256";

    // Guards the owned purchases, which every client of the process shares through the prefs
    private static final Object STORE_LOCK = new Object();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static Map<String, SkuDetails> catalogue;

    private final Context context;
    private final PurchasesUpdatedListener purchasesListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener purchasesListener) {
        Context appContext = context.getApplicationContext();
        this.context = appContext != null ? appContext : context;
        this.purchasesListener = purchasesListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener listener) {
        // Setup in this stub always succeeds at once, and onBillingServiceDisconnected is never
        // called. The library instead binds to the Play Store service and can report
        // BILLING_UNAVAILABLE or a later disconnect.
        ready = true;
        mainHandler.post(() -> listener.onBillingSetupFinished(BillingResponse.OK));
    }

    public void endConnection() {
        ready = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        if (!ready) {
            mainHandler.post(() -> listener.onSkuDetailsResponse(BillingResponse.SERVICE_DISCONNECTED, null));
            return;
        }
        Map<String, SkuDetails> products = loadCatalogue();
        final List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            SkuDetails details = products.get(sku);
            if (details != null && details.getType().equals(params.getSkuType()) && !found.contains(details)) {
                found.add(details);
            }
        }
        mainHandler.post(() -> listener.onSkuDetailsResponse(BillingResponse.OK, found));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(BillingResponse.SERVICE_DISCONNECTED, null);
        }
        List<Purchase> purchases = new ArrayList<>();
        synchronized (STORE_LOCK) {
            JSONArray owned = readOwned();
            for (int i = 0; i < owned.length(); i++) {
                JSONObject entry = owned.optJSONObject(i);
                if (entry.optString("type").equals(skuType)) {
                    purchases.add(toPurchase(entry));
                }
            }
        }
        return new Purchase.PurchasesResult(BillingResponse.OK, purchases);
    }

    /**
     * Returns OK when the flow was started; the outcome then reaches the PurchasesUpdatedListener.
     * When the flow cannot start, the error code is both returned and sent to the listener.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            deliverPurchases(BillingResponse.SERVICE_DISCONNECTED, null);
            return BillingResponse.SERVICE_DISCONNECTED;
        }
        SkuDetails requested = params == null ? null : params.getSkuDetails();
        SkuDetails product = requested == null ? null : loadCatalogue().get(requested.getSku());
        if (product == null || !product.getType().equals(requested.getType())) {
            deliverPurchases(BillingResponse.ITEM_UNAVAILABLE, null);
            return BillingResponse.ITEM_UNAVAILABLE;
        }
        synchronized (STORE_LOCK) {
            JSONArray owned = readOwned();
            for (int i = 0; i < owned.length(); i++) {
                if (toPurchase(owned.optJSONObject(i)).getSku().equals(product.getSku())) {
                    deliverPurchases(BillingResponse.ITEM_ALREADY_OWNED, null);
                    return BillingResponse.ITEM_ALREADY_OWNED;
                }
            }
            if (!paysForTests) {
                deliverPurchases(BillingResponse.USER_CANCELED, null);
            } else {
                Purchase purchase = recordPurchase(owned, product);
                deliverPurchases(BillingResponse.OK, Collections.singletonList(purchase));
            }
        }
        return BillingResponse.OK;
    }

    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener listener) {
        if (!ready) {
            mainHandler.post(() -> listener.onConsumeResponse(BillingResponse.SERVICE_DISCONNECTED, purchaseToken));
            return;
        }
        int code = BillingResponse.ITEM_NOT_OWNED;
        synchronized (STORE_LOCK) {
            JSONArray owned = readOwned();
            for (int i = 0; i < owned.length(); i++) {
                if (toPurchase(owned.optJSONObject(i)).getPurchaseToken().equals(purchaseToken)) {
                    owned.remove(i);
                    writeOwned(owned);
                    code = BillingResponse.OK;
                    break;
                }
            }
        }
        final int responseCode = code;
        mainHandler.post(() -> listener.onConsumeResponse(responseCode, purchaseToken));
    }

    private void deliverPurchases(final int responseCode, final List<Purchase> purchases) {
        mainHandler.post(() -> purchasesListener.onPurchasesUpdated(responseCode, purchases));
    }

    // Called with STORE_LOCK held
    private Purchase recordPurchase(JSONArray owned, SkuDetails product) {
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", newOrderId());
            json.put("packageName", context.getPackageName());
            json.put("productId", product.getSku());
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseToken", UUID.randomUUID().toString());
            String originalJson = json.toString();
            String signature = sign(originalJson);

            JSONObject entry = new JSONObject();
            entry.put("type", product.getType());
            entry.put("originalJson", originalJson);
            entry.put("signature", signature);
            owned.put(entry);
            writeOwned(owned);
            return new Purchase(originalJson, signature);
        } catch (JSONException e) {
            throw new IllegalStateException("Cannot record the purchase", e);
        }
    }

    private static String newOrderId() {
        return "GPA." + randomDigits(4) + "-" + randomDigits(4) + "-" + randomDigits(4) + "-" + randomDigits(5);
    }

    private static String randomDigits(int count) {
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < count; i++) {
            digits.append(RANDOM.nextInt(10));
        }
        return digits.toString();
    }

    // Called with STORE_LOCK held
    private String sign(String data) {
        try {
            Mac mac = Mac.getInstance(HMAC_ALGORITHM);
            mac.init(new SecretKeySpec(signingKey(), HMAC_ALGORITHM));
            byte[] digest = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot sign the purchase", e);
        }
    }

    // The key is made on first use and kept for the life of the install
    private byte[] signingKey() {
        SharedPreferences prefs = prefs();
        String stored = prefs.getString(KEY_SIGNING_KEY, null);
        if (stored != null) {
            return Base64.decode(stored, Base64.NO_WRAP);
        }
        byte[] key = new byte[32];
        RANDOM.nextBytes(key);
        prefs.edit().putString(KEY_SIGNING_KEY, Base64.encodeToString(key, Base64.NO_WRAP)).apply();
        return key;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private JSONArray readOwned() {
        try {
            return new JSONArray(prefs().getString(KEY_OWNED, "[]"));
        } catch (JSONException e) {
            throw new IllegalStateException("The stored purchases are unreadable", e);
        }
    }

    private void writeOwned(JSONArray owned) {
        prefs().edit().putString(KEY_OWNED, owned.toString()).apply();
    }

    private static Purchase toPurchase(JSONObject entry) {
        try {
            return new Purchase(entry.getString("originalJson"), entry.getString("signature"));
        } catch (JSONException e) {
            throw new IllegalStateException("A stored purchase is unreadable", e);
        }
    }

    private static synchronized Map<String, SkuDetails> loadCatalogue() {
        if (catalogue == null) {
            Map<String, SkuDetails> products = new LinkedHashMap<>();
            try (InputStream in = BillingClient.class.getResourceAsStream("catalogue.json")) {
                if (in == null) {
                    throw new IllegalStateException("catalogue.json is not on the class path");
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, read);
                }
                JSONArray entries = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                for (int i = 0; i < entries.length(); i++) {
                    SkuDetails details = new SkuDetails(entries.getJSONObject(i).toString());
                    products.put(details.getSku(), details);
                }
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("Cannot read the product catalogue", e);
            }
            catalogue = products;
        }
        return catalogue;
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (context == null) {
                throw new IllegalArgumentException("A Context is required to build a BillingClient");
            }
            if (listener == null) {
                throw new IllegalArgumentException("A PurchasesUpdatedListener is required to build a BillingClient");
            }
            return new BillingClient(context, listener);
        }
    }
}
