/*
 * Reservation dialogs built around the JSON reservation given to the constructor. dialogElegidos
 * opens a list dialog and loads the client's chosen drivers with Jackson. It hands each driver to
 * TaxistaAdapterReserva together with the reservation and both dialogs. dialogPregunta asks for
 * confirmation, posts the cancel, and on success removes the row from the list and the adapter.
 */
package com.mivanix.app.controller;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mivanix.app.adapter.TaxistaAdapterReserva;
import com.mivanix.app.cliente.R;
import com.mivanix.app.model.Reserva;
import com.mivanix.app.model.Taxista;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.type.TypeFactory;
import org.json.JSONObject;

/**
 * Reservas: enviar una reserva a un conductor elegido y cancelar una reserva.
 */
public class ReservaController {

    private Context context;
    /**
     * Passed on to TaxistaAdapterReserva; dialogPregunta does not use it.
     */
    private JSONObject jsonObject;

    public ReservaController(Context context, JSONObject jsonObject) {
        this.context = context;
        this.jsonObject = jsonObject;
    }

    // Lista de conductores elegidos a los que se puede enviar la reserva.
    public void dialogElegidos(final Dialog dialogReserva) {
        final Dialog dialogElegido = new Dialog(context);
        dialogElegido.setTitle(context.getString(R.string.conductores_elegidos));
        dialogElegido.setContentView(R.layout.dialog_elegidos);
        final RecyclerView recycler = (RecyclerView) dialogElegido.findViewById(R.id.reciclador);
        recycler.setLayoutManager(new LinearLayoutManager(context));
        final ProgressBar progressBar = (ProgressBar) dialogElegido.findViewById(R.id.progressBar);
        // Shown before the request starts, so the progress bar is visible while the list loads.
        dialogElegido.show();

        // No parameters go with this request; only the token header that Peticion adds.
        Peticion.post(context, "https://mivanix.example/mivanix/clientes/ListarMisConductoresElegidos",
                new HashMap<String, String>(), new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Hidden on both outcomes, including a parse failure that leaves the list
                        // empty.
                        progressBar.setVisibility(View.GONE);
                        try {
                            // Expects a JSON array of Taxista objects. A parse error is only
                            // logged, and the dialog stays open with no items.
                            ArrayList<Taxista> list = new ObjectMapper().readValue(response,
                                    TypeFactory.defaultInstance().constructCollectionType(List.class, Taxista.class));
                            // The reservation and both dialogs go to the adapter, which handles
                            // what happens when a driver is tapped.
                            recycler.setAdapter(new TaxistaAdapterReserva(list, context, jsonObject, dialogReserva, dialogElegido));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(context, context.getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    // Pregunta si se cancela la reserva y la quita de la lista.
    public void dialogPregunta(final String id, final int position, final List<Reserva> reservas, final RecyclerView recyclerView) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.drawable.cellphone82);
        builder.setTitle(R.string.reservas);
        builder.setMessage(R.string.cancelar_reserva);
        // A null listener means that choosing no just closes the dialog.
        builder.setNegativeButton(R.string.no, null);
        builder.setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("id", id);
                Peticion.post(context, "https://mivanix.example/mivanix/reserva/CancelarReserva", params,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // Removes by the index passed in when the dialog was opened, so
                                // the list must not change between the question and the reply.
                                reservas.remove(position);
                                // Notified after the removal, so the adapter's count matches the
                                // list.
                                recyclerView.getAdapter().notifyItemRemoved(position);
                                Toast.makeText(context, context.getString(R.string.reserva_cancelada), Toast.LENGTH_SHORT).show();
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Toast.makeText(context, context.getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                            }
                        });
            }
        });
        builder.show();
    }
}
