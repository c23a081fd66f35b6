/*
 * Manages the client's chosen drivers. Adding and removing both post the driver's id through
 * enviar, to a clientes endpoint named after the action, and share one connection-error toast.
 * Adding asks first and finishes the hosting activity on success. Removing drops the row from the
 * list and tells its adapter.
 */
package com.mivanix.app.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mivanix.app.cliente.ConductorElegidoActivity;
import com.mivanix.app.cliente.R;
import com.mivanix.app.model.Taxista;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Agrega y elimina taxistas de la lista de conductores elegidos del cliente.
 */
public class TaxistaElegidoController {

    private Context ctx;

    public TaxistaElegidoController(Context ctx) {
        this.ctx = ctx;
    }

    // Pregunta si se agrega el taxista buscado a los conductores elegidos.
    public void dialogPregunta(final Taxista taxista, ArrayList<Taxista> items, ArrayList<Taxista> elegidos, ConductorElegidoActivity cea) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setIcon(R.drawable.cellphone82);
        builder.setTitle(R.string.informacion);
        // The question ends with the driver's first and last name taken from the Taxista.
        builder.setMessage(ctx.getString(R.string.agregar_conductor) + " " + taxista.getNombre() + " " + taxista.getApellido() + "?");
        builder.setNegativeButton(R.string.no, null);
        builder.setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only a successful reply finishes the activity; on error the toast appears and
                // the screen stays.
                enviar("AgregarConductorElegido", taxista, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // ctx must be an Activity, because the success path casts it in order to
                        // finish it.
                        Toast.makeText(ctx, ctx.getString(R.string.conductor_agregado), Toast.LENGTH_SHORT).show();
                        ((Activity) ctx).finish();
                    }
                });
            }
        });
        builder.show();
    }

    public void eliminarConductor(Taxista taxista, final int position, final ArrayList<Taxista> items, final RecyclerView recyclerView) {
        enviar("EliminarConductorElegido", taxista, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Uses the index given when the call was made, so the list must not change before
                // the reply arrives.
                items.remove(position);
                recyclerView.getAdapter().notifyItemRemoved(position);
                Toast.makeText(ctx, ctx.getString(R.string.conductor_eliminado), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void enviar(String accion, Taxista taxista, Response.Listener<String> listener) {
        Map<String, String> params = new HashMap<String, String>();
        // The id is sent as its String.valueOf text, for example 42 is sent as 42.
        params.put("id", String.valueOf(taxista.getId()));
        // The action is the last path segment, so the add and remove calls differ only in the
        // endpoint.
        Peticion.post(ctx, "https://api.mivanix.example/mivanix/clientes/" + accion, params, listener,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(ctx, ctx.getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
