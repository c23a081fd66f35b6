/*
 * Turns each Parse push into the global broadcast "solicitud_servicio" with the raw push JSON as
 * its only extra. super is not called, so only this re-broadcast happens here.
 */
package com.mivanix.app.service;

import android.content.Context;
import android.content.Intent;

import com.parse.ParsePushBroadcastReceiver;

/**
 * Recibe los push de Parse (respuestas del taxista) y los entrega a HomeActivity
 * como el broadcast "solicitud_servicio" con el JSON en "message".
 */
public class PushReceiver extends ParsePushBroadcastReceiver {

    @Override
    protected void onPushReceive(Context context, Intent intent) {
        Intent solicitud = new Intent("solicitud_servicio");
        // The value is the push payload string, or null when the push has none.
        solicitud.putExtra("message", intent.getStringExtra(KEY_PUSH_DATA));
        // Sent through Context.sendBroadcast, not through LocalBroadcastManager as
        // ForegroundService does.
        context.sendBroadcast(solicitud);
    }
}
