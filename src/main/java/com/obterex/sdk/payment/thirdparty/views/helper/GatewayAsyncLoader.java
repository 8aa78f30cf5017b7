/*
 * Fetches the list of payment channels from the payment server with a Volley GET, showing a
 * loading dialog that cannot be cancelled while the request runs. load builds the query from the
 * helper's server URL and app id, the current user's uid, the API version and, when one was given,
 * a country code. On success the "channels" array under "data" goes to the delegate's onFinished.
 * A non-success status, missing keys, a JSON parse failure or a network error each show an alert
 * and then report their own ObterexError through onError. The dialog is built once in the
 * constructor against the activity that is current at that moment.
 */
package com.obterex.sdk.payment.thirdparty.views.helper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.internal.ObterexJsonRequest;
import com.obterex.sdk.payment.thirdparty.ObterexThirdpartyHelper;
import com.obterex.sdk.payment.thirdparty.util.PLog;
import com.obterex.sdk.payment.thirdparty.util.ThemeContext;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.NetworkUtils;
import com.obterex.sdk.utils.ResourceUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GatewayAsyncLoader {
    private Dialog loadingDialog;
    /**
     * Captured when the loader is built and used by both dialogs, while resource ids are looked up
     * against whichever activity is current at each call.
     */
    private Context context = ContextUtils.getCurrentActivity();
    private Delegate delegate;
    /**
     * Optional filter; null leaves country_code out of the query.
     */
    private String countryCode;

    /**
     * After each load(), the response callbacks call exactly one of these two methods.
     */
    public interface Delegate {
        void onFinished(JSONArray gateways);

        void onError(final ObterexError obterexError);
    }

    /**
     * Builds the loading dialog right away, so a current activity must exist when the loader is
     * constructed.
     */
    public GatewayAsyncLoader(Delegate delegate, String countryCode) {
        this.countryCode = countryCode;
        this.delegate = delegate;
        this.loadingDialog = createThemeDialog();
    }

    /**
     * Loads channels with no country filter.
     */
    public GatewayAsyncLoader(Delegate delegate) {
        this(delegate, null);
    }

    private Dialog createThemeDialog() {
        final Dialog loadingDialog = new Dialog(context, ResourceUtils.getStyleId(ContextUtils.getCurrentActivity(),
                "StyleLoadingWindow"));

        loadingDialog.setContentView(ThemeContext.getInstance().getLoadingWindowLayout());

        loadingDialog.getWindow().setBackgroundDrawableResource(
                ThemeContext.getInstance().getLoadingWindowBackgroundResource());

        // Back press cannot close the dialog; only dismissLoading in a response callback removes
        // it.
        loadingDialog.setCancelable(false);

        return loadingDialog;
    }

    private void showLoading() {
        loadingDialog.show();
    }

    private void dismissLoading() {
        loadingDialog.dismiss();
    }

    /**
     * Shown before the delegate's onError in all three failure paths; the OK button only closes
     * the alert.
     */
    private void showError() {
        new AlertDialog.Builder(context)
                .setTitle(ResourceUtils.getStringId(ContextUtils.getCurrentActivity(), "fp__payment_thirdparty_oppps"))
                .setMessage(ResourceUtils.getStringId(ContextUtils.getCurrentActivity(),
                        "fp__payment_thirdparty_unavailable_at_this_moment"))
                .setPositiveButton(ResourceUtils.getStringId(ContextUtils.getCurrentActivity(), "fp__payment_thirdparty_ok"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }).show();
    }

    /**
     * Each call sends a new request and reuses the one dialog built in the constructor; every
     * callback dismisses it before notifying the delegate.
     */
    public void load() {
        final Uri.Builder builder = Uri.parse(ObterexThirdpartyHelper.getInstance().getPaymentServerUrl()).buildUpon();
        builder.appendQueryParameter("appid", ObterexThirdpartyHelper.getInstance().getPaymentAppId());
        builder.appendQueryParameter("uid", ContextUtils.getCurrentUser().getUid());
        builder.appendQueryParameter("api_version", ObterexThirdpartyHelper.getInstance().getApiVersion());

        if (countryCode != null) {
            builder.appendQueryParameter("country_code", countryCode);
        }

        // Shown before the request is queued so that it covers the whole wait.
        showLoading();

        PLog.v("Loading gateways from " + builder.toString());

        final ObterexJsonRequest request = new ObterexJsonRequest(Request.Method.GET, builder.toString(), null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        dismissLoading();

                        try {
                            // Success needs status 1 and a data object that has channels. For
                            // example, status 0, or status 1 with data lacking channels, takes the
                            // else branch, while a missing status key throws and lands in the
                            // catch.
                            if (response.getInt("status") == 1 && response.has("data") && response.getJSONObject("data").has("channels")) {
                                delegate.onFinished(response.getJSONObject("data").getJSONArray("channels"));
                            } else {
                                PLog.e("Non-successful get_local_package response: " + response.toString());
                                showError();
                                delegate.onError(ObterexError.NonSuccessGetLocalPackagesResponse);
                            }
                        } catch (JSONException e) {
                            // Reached when status is absent or a key holds the wrong JSON type.
                            PLog.e("Illegal get_local_package response: " + response.toString());
                            showError();
                            delegate.onError(ObterexError.ErrorParsingGetLocalPackagesResponse);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Transport failures come here only after the retries set below are used up.
                dismissLoading();
                PLog.e("Failed to send get_local_package request: " + error.toString());
                showError();
                delegate.onError(ObterexError.ErrorSendingGetLocalPackagesRequest);
            }
        });

        // Uses the default timeout and backoff but two retries, so one load may send the GET up to
        // three times before the error listener runs.
        RetryPolicy retryPolicy = new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        request.setRetryPolicy(retryPolicy);
        NetworkUtils.add(request);
    }
}
