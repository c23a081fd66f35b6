/*
 * Writes the client state to preferences under ESTADO and sends the driver a Parse push. The push
 * carries the client's position and the cli_ channel the driver can answer on.
 */
package com.mivanix.app.controller;

import android.content.SharedPreferences;

import com.mivanix.app.model.SolicitudServicio;
import com.parse.ParseInstallation;
import com.parse.ParsePush;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Estado del cliente guardado en la preferencia ESTADO:
 * E libre, W esperando respuesta, S en servicio.
 */
public class Estado {

    private SharedPreferences pref;
    private SolicitudServicio solicitud;

    public Estado(SharedPreferences pref) {
        this(pref, null);
    }

    public Estado(SharedPreferences pref, SolicitudServicio solicitud) {
        this.pref = pref;
        this.solicitud = solicitud;
    }

    public void cambiarEstado(String estado) {
        // commit is synchronous, so any code that reads ESTADO right after this sees the new
        // value.
        pref.edit().putString("ESTADO", estado).commit();
    }

    // Confirma al taxista que aceptó el servicio la posición del cliente.
    public void enviarConfirmacion(double latitud, double longitud) {
        // Needs the two-argument constructor with a non-null solicitud, because its push id is
        // evaluated as the default before the pushid_servicio preference is looked up.
        ParsePush push = new ParsePush();
        // Canal del taxista
        push.setChannel(pref.getString("pushid_servicio", solicitud.getPushid()));
        JSONObject obj = new JSONObject();
        try {
            // The same cli_ channel that AppController subscribes to, so the driver's reply
            // reaches this device.
            obj.put("pushid", "cli_" + ParseInstallation.getCurrentInstallation().getInstallationId());
            obj.put("tipo", "confirmacion");
            obj.put("latitud", latitud);
            obj.put("longitud", longitud);
        } catch (JSONException e) {
            // put(String, double) throws for NaN or infinite coordinates; the push is still sent
            // with the fields added before the failure.
            e.printStackTrace();
        }
        push.setData(obj);
        push.sendInBackground();
    }
}
