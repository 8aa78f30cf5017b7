/*
 * Core-tagged payment event that stores its eleven string arguments in properties, each under a
 * key equal to its parameter name.
 */
package com.obterex.sdk.bi.events;

import com.obterex.sdk.proguardkeep.Proguard;

import org.json.JSONException;

public class BiKpiPaymentEvent extends BiEvent implements Proguard {

    public BiKpiPaymentEvent(String amount, String currency, String iap_product_id
            , String iap_product_name, String iap_product_type, String transaction_id
            , String payment_processor, String d_currency_received_type
            , String m_currency_received, String c_items_received
            , String order_id) {
        super("payment", EventTag.Core);
        // All puts share one try block, so a JSONException stops the remaining puts and the event
        // keeps only the properties set before it; the exception is printed, not rethrown.
        try {
            properties.put("amount", amount);
            properties.put("currency", currency);
            properties.put("iap_product_id", iap_product_id);
            properties.put("iap_product_name", iap_product_name);
            properties.put("iap_product_type", iap_product_type);
            properties.put("transaction_id", transaction_id);
            properties.put("payment_processor", payment_processor);
            properties.put("d_currency_received_type", d_currency_received_type);
            properties.put("m_currency_received", m_currency_received);
            properties.put("c_items_received", c_items_received);
            properties.put("order_id", order_id);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


}
