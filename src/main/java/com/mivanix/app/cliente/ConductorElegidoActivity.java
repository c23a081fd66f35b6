/*
 * Shows the drivers the client has already chosen and lets them add more. onCreate reads the trip
 * details from the launching intent and then calls listarTaxistas. That call POSTs an
 * authenticated request, parses the reply into Taxista objects and hands them, with the trip
 * details, to a TaxistaAdapter. onResume calls listarTaxistas again, so the list is reloaded
 * whenever the screen returns to the foreground, including after the search screen opened by the
 * add card. listarTaxistas is static and works through static fields, so onCreate must set ctx,
 * pref, recycler and progressBar before it runs.
 */
package com.mivanix.app.cliente;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.mivanix.app.adapter.TaxistaAdapter;
import com.mivanix.app.model.Taxista;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.type.TypeFactory;

public class ConductorElegidoActivity extends ActionBarActivity {

    private Toolbar toolbar;
    private static RecyclerView recycler;
    private RecyclerView.LayoutManager lManager;
    ArrayList<Taxista> taxistaArrayList;
    private static Context ctx;
    static SharedPreferences pref;
    private int progressStatus = 0;
    private CardView card_agregar;

    private static RecyclerView.Adapter adapter;
    private static ProgressBar progressBar;
    private String direccion, cerca_de, destino;
    private double latitud, longitud;

    /**
     * Holds the latest list returned by the server, replaced on each successful load and readable
     * from other classes in the package.
     */
    static ArrayList<Taxista> elegidos;

    @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
        // Assigned before anything else because the static listarTaxistas passes ctx to the
        // adapter it builds.
        ctx = this;

        setContentView(R.layout.activity_conductor_elegido);
        //INICIALIZAR TOOLBAR
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setLogo(R.drawable.ic_toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        pref = getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        //INICIALIZAR RECYCLER
        recycler = (RecyclerView) findViewById(R.id.reciclador);
        recycler.setHasFixedSize(true);
        lManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(lManager);
        //PROGRESS BAR LOADING
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        //ONCLICK AGREGAR MAS CONDUCTORES
        card_agregar = (CardView) findViewById(R.id.card_agregar);
        // Opens the driver search without expecting a result; coming back triggers the reload in
        // onResume.
        card_agregar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ConductorElegidoActivity.this, BuscarConductorActivity.class);
                startActivity(intent);
            }
        });

        // The fields must be filled from the intent before the first load, because they are passed
        // into listarTaxistas and on to the adapter.
        getExtras();
        listarTaxistas(direccion, cerca_de, destino, latitud, longitud);

    }

    /**
     * The trip values are final so the anonymous listener can capture them and give them to each
     * new TaxistaAdapter.
     */
    public static void listarTaxistas(final String direccion, final String cerca_de, final String destino, final double latitud, final double longitud) {
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(ProgressBar.VISIBLE);
        System.out.println("Listando");
        // Clearing the cache makes each call fetch the server's current list instead of a cached
        // copy.
        AppController.getInstance().getRequestQueue().getCache().clear();
        StringRequest sr = new StringRequest(Request.Method.POST,
                "https://api.mivanix.example/mivanix/clientes/ListarMisConductoresElegidos",
                new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                ObjectMapper mapper = new ObjectMapper();
                try {
                    ArrayList<Taxista> list = mapper.readValue(response,
                            TypeFactory.defaultInstance().constructCollectionType(List.class, Taxista.class));
                    // The adapter receives the recycler and all five trip values alongside the
                    // parsed list.
                    adapter = new TaxistaAdapter( recycler, list, ctx, direccion, cerca_de, destino, latitud, longitud);
                    recycler.setAdapter(adapter);
                    elegidos = list;
                    progressBar.setVisibility(ProgressBar.GONE);
                } catch (IOException e) {
                    // On a parse failure the spinner is hidden, the adapter is not replaced and
                    // elegidos keeps its previous value.
                    progressBar.setVisibility(ProgressBar.GONE);
                    e.printStackTrace();
                }
                System.out.println("RESPUESTA " + response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any error hides the spinner, and only a 400 status prints a message.
                progressBar.setVisibility(ProgressBar.GONE);
                if (error.networkResponse != null && error.networkResponse.statusCode == 400) {
                    System.out.println("IDENTIFICACION O CONTRASENA INVALIDA");
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Only the headers are overridden, so this POST sends no form parameters, just the
                // stored token as X-TOKEN-AUTH.
                Map<String, String> params = new HashMap<String, String>();
                params.put("X-TOKEN-AUTH", pref.getString("token", ""));
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(sr);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Uses the fields that getExtras filled in onCreate, which always runs before the first
        // onResume.
        listarTaxistas(direccion, cerca_de, destino, latitud, longitud);
    }

    public void getExtras() {
        // Missing string extras come back as null and missing coordinates as 0.0. Both are passed
        // to the adapter unchanged.
        Intent intent = getIntent();
        direccion = intent.getStringExtra("direccion");
        cerca_de = intent.getStringExtra("cerca_de");
        destino = intent.getStringExtra("destino");
        latitud = intent.getDoubleExtra("latitud", 0.0);
        longitud = intent.getDoubleExtra("longitud", 0.0);
    }

}
