/*
 * Provides a Volley request whose parameters go in the form body and whose response is read as one
 * JSON object. The request takes its parameters through getParams and its headers through
 * getHeaders, which hold only what setAuth adds. parseNetworkResponse decodes the body using the
 * charset named in the response headers, or UTF-8 when none is named. A body that is not a JSON
 * object becomes a ParseError and goes to the error listener instead of the listener.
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Volley request that sends its parameters as a form, POST by default, and parses the response as
 * a JSON object.
 */
public class ObterexJsonRequest extends Request<JSONObject> implements Proguard {
    private Response.Listener<JSONObject> listener;
    private Map<String, String> params;
    /**
     * Starts empty, and only setAuth adds to it.
     */
    private Map<String, String> headers = new HashMap<String, String>();

    public ObterexJsonRequest(int method, String url, Map<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
        this.params = params;
    }

    public ObterexJsonRequest(String url, Map<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        this(Method.POST, url, params, listener, errorListener);
    }

    /**
     * Sent as the Authorization header.
     */
    public void setAuth(String auth) {
        headers.put("Authorization", auth);
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // Returned as given. Volley encodes these parameters into the body for POST and PUT
        // requests.
        return params;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers;
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        listener.onResponse(response);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            // The cache entry is built from the response headers.
            return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            // The error goes to the errorListener given in the constructor.
            return Response.error(new ParseError(e));
        }
    }
}
