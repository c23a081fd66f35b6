/*
 * Application class that the rest of the app reaches through the static getInstance. It holds one
 * lazily built Volley request queue, sets up Parse once per process and subscribes this install to
 * its own push channel. Requests are tagged when queued, so they can be cancelled as a group
 * through cancelPendingRequests. It also keeps a taxista that other code sets.
 */
package com.mivanix.app.cliente;

import android.app.Application;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.mivanix.app.model.Taxista;
import com.parse.Parse;
import com.parse.ParseInstallation;
import com.parse.ParsePush;

/**
 * Aplicación: cola de peticiones de Volley, Parse y el taxista del turno solicitado.
 */
public class AppController extends Application {

    public static final String TAG = AppController.class.getSimpleName();

    private static AppController mInstance;
    /**
     * Static, so if onCreate runs again in the same process, Parse.initialize is skipped.
     */
    private static boolean parseIniciado = false;

    private RequestQueue mRequestQueue;
    private Taxista taxista_turno;

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until this line has run, so nothing may call it before the
        // application is created.
        mInstance = this;
        if (!parseIniciado) {
            Parse.initialize(new Parse.Configuration.Builder(this)
                    .applicationId("mivanix")
                    .clientKey("mivanix-cliente")
                    .server("https://api.example/parse/")
                    .build());
            parseIniciado = true;
        }
        // Canal por el que los taxistas responden a este cliente
        ParsePush.subscribeInBackground("cli_" + ParseInstallation.getCurrentInstallation().getInstallationId());
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        // Built on first use from the application context, so the queue is not tied to any
        // activity's lifetime.
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // A null or empty tag falls back to TAG, so cancelPendingRequests(TAG) cancels these
        // requests together with those queued without a tag.
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    public <T> void addToRequestQueue(Request<T> req) {
        req.setTag(TAG);
        getRequestQueue().add(req);
    }

    public void cancelPendingRequests(Object tag) {
        // Reads the field rather than calling getRequestQueue, so cancelling before any request
        // has been queued does not create a queue.
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }

    public void setTaxista_turno(Taxista taxista_turno) {
        this.taxista_turno = taxista_turno;
    }
}
