/*
 * Ends a service. dialogPago calls MapFragment.finishService, sets the stored state to free, then
 * shows a non-cancelable dialog that names the driver and has a rating bar. Accepting posts the
 * rounded rating for the taxi_id kept in preferences and closes the dialog. The server's answer
 * only produces a toast.
 */
package com.mivanix.app.controller;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mivanix.app.cliente.R;
import com.mivanix.app.fragments.MapFragment;
import com.mivanix.app.model.SolicitudServicio;

import java.util.HashMap;
import java.util.Map;

/**
 * Fin del servicio: el cliente califica al taxista.
 */
public class CalificarTaxista {

    private Activity activity;
    private SharedPreferences pref;

    public CalificarTaxista(Activity activity) {
        this.activity = activity;
        // Same MyPref file that holds ESTADO and the taxi_id and taxi_nombre read in dialogPago.
        this.pref = activity.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
    }

    public void dialogPago(SolicitudServicio sc) {
        MapFragment.finishService();
        // The state becomes E before the dialog appears, so the client counts as free even if no
        // rating is ever sent.
        new Estado(pref, sc).cambiarEstado("E");
        // Read when the dialog opens, not when the button is tapped, so the id that is sent is the
        // one stored at that moment.
        final String taxistaId = pref.getString("taxi_id", "");

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_pago);
        // Back cannot dismiss the dialog; the accept button is the only way out, and it always
        // sends a rating.
        dialog.setCancelable(false);
        ((TextView) dialog.findViewById(R.id.text_pago)).setText(activity.getString(R.string.servicio_finalizado) + " "
                + (sc.getTaxista() != null ? sc.getTaxista() : pref.getString("taxi_nombre", "")));
        final RatingBar ratingBar = (RatingBar) dialog.findViewById(R.id.ratingBar);
        Button btn_aceptar = (Button) dialog.findViewById(R.id.btn_aceptar);
        btn_aceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rounds to the nearest whole star, for example 3.5 becomes 4 and 2.4 becomes 2.
                // The dialog closes without waiting for the response.
                calificar(taxistaId, Math.round(ratingBar.getRating()));
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Both outcomes end in a toast; a failed rating is not retried.
     */
    private void calificar(String taxistaId, int puntuacion) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("id", taxistaId);
        params.put("puntuacion", String.valueOf(puntuacion));
        Peticion.post(activity, "https://api.example/mivanix/taxista/Calificar", params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Toast.makeText(activity, activity.getString(R.string.calificacion_enviada), Toast.LENGTH_SHORT).show();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(activity, activity.getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
