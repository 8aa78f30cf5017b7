/*
 * A Volley request that sends a fixed string body and hands the response text to a single
 * listener. Volley calls getBody and getHeaders while sending, and parseNetworkResponse to decode
 * the returned bytes. It then calls deliverResponse to pass the text to the listener.
 */
package com.obterex.sdk.internal;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.obterex.sdk.proguardkeep.Proguard;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class ObterexStringRequest extends Request<String> implements Proguard {
    private Response.Listener<String> listener;
    private String body;
    private Map<String, String> headers;

    public ObterexStringRequest(int method, String url, String body, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
        this.body = body;
        // The map starts empty and nothing here fills it, so only entries that a caller puts into
        // the returned map are sent.
        this.headers = new HashMap<String, String>();
    }

    public ObterexStringRequest(String url, String body, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // This form always uses POST.
        super(Method.POST, url, errorListener);
        this.listener = listener;
        this.body = body;
        this.headers = new HashMap<String, String>();
    }

    @Override
    protected void deliverResponse(String response) {
        listener.onResponse(response);
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // Encodes with the platform default charset, and body must not be null when Volley sends
        // the request.
        return body.getBytes();
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header; Volley's HttpHeaderParser falls back
            // to ISO-8859-1 when none is given.
            String parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));

        } catch (UnsupportedEncodingException e) {
            // An unsupported charset name becomes a ParseError, which Volley delivers to the error
            // listener instead of listener.
            return Response.error(new ParseError(e));
        }
    }
}
