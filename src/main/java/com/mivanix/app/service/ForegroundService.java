/*
 * Countdown service: each start saves inService=true in MyPref, cancels any timer still running
 * and starts a new one from the "tiempo" extra in milliseconds. The timer lives in a static field,
 * so a second start replaces the first countdown instead of running next to it. The final zero
 * update comes from onFinish, after which the service stops itself.
 */
package com.mivanix.app.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Locale;

/**
 * Cuenta regresiva de la llegada del taxista. Cada segundo envía el broadcast local
 * "speedExceeded" con el tiempo restante ("mensaje") y el progreso ("progress").
 */
public class ForegroundService extends Service {

    public static CountDownTimer countdowntimer;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With no extra the duration is 0 and the timer goes straight to onFinish.
        long tiempo = intent.getLongExtra("tiempo", 0);
        final Context context = getApplicationContext();
        // commit writes synchronously, so the flag is already saved when this returns.
        context.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit().putBoolean("inService", true).commit();
        if (countdowntimer != null) {
            countdowntimer.cancel();
        }
        countdowntimer = new CountDownTimer(tiempo, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                Intent intent = new Intent("speedExceeded");
                // Minutes and seconds come from the remaining milliseconds: 125000 becomes
                // "02:05".
                intent.putExtra("mensaje", String.format(Locale.getDefault(), "%02d:%02d",
                        millisUntilFinished / 60000, (millisUntilFinished / 1000) % 60));
                // Cast to int, so the value wraps for durations above Integer.MAX_VALUE ms (about
                // 24.8 days).
                intent.putExtra("progress", (int) millisUntilFinished);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }

            @Override
            public void onFinish() {
                // The timer does not tick again at zero by itself, so this sends "00:00" with
                // progress 0 before the service stops.
                onTick(0);
                stopSelf();
            }
        }.start();
        // If the process is killed, the service is not recreated and the countdown is not resumed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
