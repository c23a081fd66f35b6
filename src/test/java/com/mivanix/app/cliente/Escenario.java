/*
 * Test fixtures shared by the client tests. preparar must run first: it resets the stub server,
 * runs each AsyncTask on its own daemon thread, enables GPS with a fixed location, registers a
 * notification sound the media shadow can play and stores a signed-in user and token in MyPref.
 * The remaining helpers open HomeActivity, wait on the main looper, inject pushes and read the
 * server's state and push log over HTTP.
 */
package com.mivanix.app.cliente;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;


import com.parse.ParsePushBroadcastReceiver;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stub.server.StubServer;

/** The host's part for the tests: server, device position, signed-in session, pushes. */
public final class Escenario {
    /**
     * The fix given to the device, and the coordinates tests pass as extras.
     */
    public static final double LATITUD = 4.6486, LONGITUD = -74.0628;
    /**
     * Has the same fields as the Usuario model.
     */
    public static final String USUARIO =
            "{\"id\":1,\"nombre\":\"Ana\",\"apellido\":\"Gómez\",\"identificacion\":\"1010\",\"celular\":\"3001234567\"}";
    /** Threads of the app's AsyncTasks: interrupting them ends the 30 s waits at once. */
    static final List<Thread> tareas = new CopyOnWriteArrayList<>();

    private Escenario() {}

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Server in its seed state, the device at LATITUD/LONGITUD and a signed-in session. */
    public static void preparar() throws Exception {
        StubServer.ensureStarted();
        // Resets the server before each test, so state and recorded pushes start from the seed
        // data.
        http("POST", "/stub/reset");
        // Each task gets a new daemon thread, so a blocked task neither holds up the others nor
        // keeps the JVM alive; the list is never cleared, and interrupting a thread that has
        // already ended does nothing.
        ShadowPausedAsyncTask.overrideExecutor(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            tareas.add(t);
            t.start();
        });
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(LATITUD);
        l.setLongitude(LONGITUD);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        // Only GPS is enabled, so a lookup that prefers the network provider, as GPSTracker does,
        // falls back to the GPS fix simulated here.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(l);
        // the device's notification sound, which HomeActivity plays on each push
        Uri sonido = Uri.parse("content://media/internal/audio/media/1");
        Settings.System.putString(app().getContentResolver(), Settings.System.NOTIFICATION_SOUND, sonido.toString());
        // Gives the shadow player a 500 ms duration and no preparation delay for this URI, so
        // playing it does not fail.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), sonido), new ShadowMediaPlayer.MediaInfo(500, 0));
        // The token is the user JSON in Base64 on a single line followed by ".firma".
        String token = Base64.encodeToString(USUARIO.getBytes("UTF-8"), Base64.NO_WRAP) + ".firma";
        // commit writes synchronously, so activities built afterward find the session.
        app().getSharedPreferences("MyPref", 0).edit().putString("Usuario", USUARIO).putString("token", token).commit();
    }

    public static HomeActivity home() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        esperar(() -> true);
        return home;
    }

    public static void esperar(BooleanSupplier condicion) {
        // Passes a 15000 ms limit to Loopers.idleMainUntil.
        Loopers.idleMainUntil(condicion, 15000);
    }

    /** Ends the app's background waits (the 30 s "waiting for the driver"). */
    public static void terminarEsperas() {
        for (Thread t : tareas) {
            t.interrupt();
        }
    }

    /** Delivers a driver's push to the app the way Parse does. */
    public static void push(String json) {
        // setPackage keeps the broadcast inside the app; the Parse action and data key are what
        // PushReceiver reads.
        app().sendBroadcast(new Intent(ParsePushBroadcastReceiver.ACTION_PUSH_RECEIVE)
                .setPackage(app().getPackageName())
                .putExtra(ParsePushBroadcastReceiver.KEY_PUSH_DATA, json));
        esperar(() -> true);
    }

    /** Every push the app sent, as the server recorded it. */
    public static JSONArray pushes() throws Exception {
        return new JSONArray(http("GET", "/stub/pushes"));
    }

    /** Waits until the server has recorded n pushes and returns the last one. */
    public static JSONObject esperarPush(int n) throws Exception {
        esperar(() -> {
            try {
                // HTTP errors become AssertionError because BooleanSupplier cannot throw checked
                // exceptions.
                return pushes().length() >= n;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        JSONArray todos = pushes();
        // Returns the push at 1-based position n, which is the newest one only when exactly n have
        // been recorded.
        return todos.getJSONObject(n - 1);
    }

    public static JSONObject estado() throws Exception {
        return new JSONObject(http("GET", "/stub/state"));
    }

    public static Dialog dialogo() {
        return ShadowDialog.getLatestDialog();
    }

    public static String http(String metodo, String ruta) throws Exception {
        return new String(bytes(metodo, ruta, null), "UTF-8");
    }

    /** The server's answer as sent, with the client's token when one is given. */
    public static byte[] bytes(String metodo, String ruta, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://api.example" + ruta).openConnection();
        c.setRequestMethod(metodo);
        if (token != null) {
            c.setRequestProperty("X-TOKEN-AUTH", token);
        }
        // HttpURLConnection.getInputStream throws for error statuses, so a failed call raises an
        // IOException instead of returning a body.
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }
}
