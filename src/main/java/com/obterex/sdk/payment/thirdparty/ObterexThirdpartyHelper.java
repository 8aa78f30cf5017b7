package com.obterex.sdk.payment.thirdparty;

import com.obterex.sdk.payment.BasePaymentHelper;

import org.json.JSONObject;

/**
 * Third-party payment gateways: holds the payment app id, the gateway list url and the api
 * version from the "thirdpartyhelper" config section.
 */
public class ObterexThirdpartyHelper extends BasePaymentHelper {
    private static final ObterexThirdpartyHelper instance = new ObterexThirdpartyHelper();
    private String paymentAppId;
    private String paymentServerUrl;
    private String apiVersion;

    public static ObterexThirdpartyHelper getInstance() {
        return instance;
    }

    @Override
    public void initialize(JSONObject config) throws Exception {
        paymentAppId = config.getString("payment_app_id");
        paymentServerUrl = config.getString("payment_server_url");
        apiVersion = config.getString("api_version");
        helperInitialized = true;
    }

    public String getPaymentAppId() {
        return paymentAppId;
    }

    public String getPaymentServerUrl() {
        return paymentServerUrl;
    }

    public String getApiVersion() {
        return apiVersion;
    }
}
