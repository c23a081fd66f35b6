/*
 * Screen with three ways to get a taxi, using the address, landmark and destination from the
 * intent and the GPS position read at creation. For the nearest taxi it posts the position and
 * parses the returned rows. It stores every row but the first in preferences under listCercanos,
 * then passes the first row to ServicioController.getDatos2 with the client's name and id from
 * HomeActivity.cliente. For chosen drivers it forwards the same data to ConductorElegidoActivity
 * and finishes. For scheduling it returns RESULT_OK with an agendar extra and finishes.
 */
package com.mivanix.app.cliente;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mivanix.app.controller.Peticion;
import com.mivanix.app.controller.ServicioController;
import com.mivanix.app.model.Marca;
import com.mivanix.app.model.Modelo;
import com.mivanix.app.model.Taxi;
import com.mivanix.app.model.Taxista;
import com.mivanix.app.model.Turno;
import com.mivanix.app.model.TurnoPosicion;
import com.mivanix.app.service.GPSTracker;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Opciones para pedir el servicio: el taxi más cercano, uno de mis conductores elegidos
 * o agendar una reserva.
 */
public class ServicioActivity extends ActionBarActivity {

    /**
     * Intent extras, passed on unchanged to ConductorElegidoActivity and ServicioController; they
     * are null if the caller did not put them.
     */
    private String direccion, cerca_de, destino;
    /**
     * Read once from GPSTracker in onCreate and never refreshed, so every request from this screen
     * uses the position at creation time.
     */
    private double latitud, longitud;
    private SharedPreferences pref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_servicio);
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setLogo(R.drawable.ic_toolbar);
        setSupportActionBar(toolbar);

        // The same MyPref file that Peticion reads the token from; listCercanos is written here.
        pref = getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        direccion = getIntent().getStringExtra("direccion");
        cerca_de = getIntent().getStringExtra("cerca_de");
        destino = getIntent().getStringExtra("destino");
        GPSTracker gps = new GPSTracker(this);
        latitud = gps.getLatitude();
        longitud = gps.getLongitude();

        findViewById(R.id.card_cercano).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                solicitarCercano();
            }
        });
        findViewById(R.id.card_elegidos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ServicioActivity.this, ConductorElegidoActivity.class);
                intent.putExtra("direccion", direccion);
                intent.putExtra("cerca_de", cerca_de);
                intent.putExtra("destino", destino);
                intent.putExtra("latitud", latitud);
                intent.putExtra("longitud", longitud);
                startActivity(intent);
                // Finishing means that going back from ConductorElegidoActivity skips this screen.
                finish();
            }
        });
        findViewById(R.id.card_agendar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No new screen is opened; scheduling is left to whatever activity started this
                // one for a result.
                setResult(RESULT_OK, new Intent().putExtra("agendar", "agendar"));
                finish();
            }
        });
    }

    // Pide los turnos cercanos, guarda los siguientes en listCercanos y solicita el más cercano.
    public void solicitarCercano() {
        // Coordinates go as form fields in String.valueOf(double) text, for example -0.18 is sent
        // as -0.18.
        Map<String, String> params = new HashMap<String, String>();
        params.put("latitud", String.valueOf(latitud));
        params.put("longitud", String.valueOf(longitud));
        Peticion.post(this, "https://api.example/mivanix/turno/ListarTurnosCercanos", params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONArray filas = new JSONArray(response);
                            // An empty array means no taxi is nearby. The user is told, and
                            // listCercanos is not rewritten, so it keeps whatever an earlier call
                            // stored.
                            if (filas.length() == 0) {
                                mensaje(getString(R.string.sin_taxis_cercanos));
                                return;
                            }
                            // Copies rows 1 to n-1. With 4 rows, rows 1, 2 and 3 are saved and row
                            // 0 is requested now; with one row an empty array is saved.
                            JSONArray siguientes = new JSONArray();
                            for (int i = 1; i < filas.length(); i++) {
                                siguientes.put(filas.get(i));
                            }
                            // commit writes synchronously, so the remaining candidates are stored
                            // before the request for the first one starts.
                            pref.edit().putString("listCercanos", siguientes.toString()).commit();
                            // Row 0 is taken as the nearest; the order comes from the server
                            // response and is not sorted here.
                            Taxista taxista = taxista(filas.getJSONArray(0));
                            TurnoPosicion posicion = taxista.getTurno().getPosicion();
                            // A new controller is built for each request and seeded with this
                            // screen's trip data. It receives the client position first, then the
                            // taxi position from the row.
                            new ServicioController(ServicioActivity.this, direccion, cerca_de, destino, latitud, longitud)
                                    .getDatos2(latitud, longitud, posicion.getLatitud(), posicion.getLongitud(), taxista,
                                            HomeActivity.cliente.getNombre() + " " + HomeActivity.cliente.getApellido(),
                                            HomeActivity.cliente.getId());
                        } catch (JSONException e) {
                            // A malformed response is only logged; the user sees no message.
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Any network or HTTP failure shows the same connection message.
                        mensaje(getString(R.string.error_conexion));
                    }
                });
    }

    /**
     * Reuses ServicioController's dialog, with the information title.
     */
    private void mensaje(String texto) {
        new ServicioController(this, direccion, cerca_de, destino, latitud, longitud)
                .mensaje(getString(R.string.informacion), texto);
    }

    // Fila: [distancia, turnoId, latitud, longitud, taxiId, placa, marca, modelo, taxistaId, nombre, apellido, celular, pushId]
    private Taxista taxista(JSONArray fila) throws JSONException {
        // Reads fixed indexes; a shorter row or a wrong type throws JSONException, which
        // solicitarCercano catches and only logs.
        TurnoPosicion posicion = new TurnoPosicion();
        posicion.setDistancia(fila.getDouble(0));
        posicion.setLatitud(fila.getDouble(2));
        posicion.setLongitud(fila.getDouble(3));
        Marca marca = new Marca();
        marca.setNombre(fila.getString(6));
        Modelo modelo = new Modelo();
        modelo.setMarca(marca);
        modelo.setNombre(fila.getString(7));
        Taxi taxi = new Taxi(modelo);
        taxi.setId(fila.getLong(4));
        taxi.setPlaca(fila.getString(5));
        // The brand name is stored twice: inside the Modelo's Marca and directly on the taxi.
        taxi.setMarca(fila.getString(6));
        Taxista taxista = new Taxista();
        taxista.setId(fila.getLong(8));
        taxista.setNombre(fila.getString(9));
        taxista.setApellido(fila.getString(10));
        taxista.setCelular(fila.getString(11));
        Turno turno = new Turno();
        turno.setId(fila.getLong(1));
        turno.setPushId(fila.getString(12));
        turno.setTaxi(taxi);
        turno.setTaxista(taxista);
        turno.setPosicion(posicion);
        // Closes the cycle taxista → turno → taxista, which is how solicitarCercano reaches the
        // position through taxista.getTurno().getPosicion().
        taxista.setTurno(turno);
        return taxista;
    }
}
