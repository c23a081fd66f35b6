/*
 * Helper that every controller uses to POST form parameters through AppController's queue, with
 * the stored session token attached as the X-TOKEN-AUTH header. Callers pass their own success and
 * error listeners, which Volley calls on the main thread.
 */
package com.mivanix.app.controller;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.mivanix.app.cliente.AppController;

import java.util.HashMap;
import java.util.Map;

/**
 * POST al servidor con los parámetros dados y el token del cliente (X-TOKEN-AUTH).
 */
public class Peticion {

    public static void post(Context context, String url, final Map<String, String> params,
                            Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // Read once when the request is built, so a token saved after this point is not used by
        // this request.
        final String token = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE).getString("token", "");
        // Clears the whole shared cache before every call, which affects all requests in the
        // queue, not just this one.
        AppController.getInstance().getRequestQueue().getCache().clear();
        StringRequest sr = new StringRequest(Request.Method.POST, url, listener, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("X-TOKEN-AUTH", token);
                return headers;
            }
        };
        AppController.getInstance().addToRequestQueue(sr);
    }
}
