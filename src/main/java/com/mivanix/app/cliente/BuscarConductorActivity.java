/*
 * Lets the user search for drivers by identification or name and lists the matches. onCreate wires
 * up the toolbar, the recycler and the search field. A completing key in the field calls
 * buscarTaxistas with the trimmed text. That method sends an authenticated GET, shows a spinner,
 * and on success swaps in a new BuscarTaxistaAdapter over the parsed Taxista list. The recycler,
 * adapter and progress bar are static fields, so they point at the views of the most recently
 * created instance, and buscarTaxistas needs onCreate to have run first.
 */
package com.mivanix.app.cliente;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.mivanix.app.adapter.BuscarTaxistaAdapter;
import com.mivanix.app.model.Taxista;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.type.TypeFactory;

public class BuscarConductorActivity extends ActionBarActivity {

    private Toolbar toolbar;

    private static RecyclerView recycler;
    private RecyclerView.LayoutManager lManager;
    ArrayList<Taxista> taxistaArrayList;
    private static Context ctx;
    static SharedPreferences pref;
    private int progressStatus = 0;

    private static RecyclerView.Adapter adapter;
    private static ProgressBar progressBar;
    static ArrayList<Taxista> elegidos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_buscar_conductor);
        //INICIALIZAR TOOLBAR
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setLogo(R.drawable.ic_toolbar);
        setSupportActionBar(toolbar);

        // Up navigation is sent to onBackPressed by the listener below, so it returns to the
        // previous screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        // The "MyPref" file holds the session token that getHeaders reads for every search
        // request.
        pref = getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        //INICIALIZAR RECYCLER
        recycler = (RecyclerView) findViewById(R.id.reciclador);
        // The recycler's own size does not depend on its content, so layout can skip re-measuring
        // when results change.
        recycler.setHasFixedSize(true);
        lManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(lManager);
        //PROGRESS BAR LOADING
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // The bar is made invisible rather than gone until a search starts, so it keeps its space
        // in the layout.
        progressBar.setVisibility(ProgressBar.INVISIBLE);

        //ONCLICK BUSCAR
        final EditText editTextBuscar = (EditText) findViewById(R.id.edit_buscar);
        editTextBuscar.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (event != null) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                            actionId == EditorInfo.IME_ACTION_DONE ||
                            actionId == EditorInfo.IME_ACTION_NEXT ||
                            event.getAction() == KeyEvent.ACTION_DOWN &&
                                    event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        String taxista = editTextBuscar.getText().toString().trim();
                        // Text made only of spaces trims to "" and sends no request, but the key
                        // may still be consumed below.
                        if (!taxista.equals("")) {
                            buscarTaxistas(taxista);

                        }
                        // With Shift held the search has already been queued, yet the event falls
                        // through to return false, so other listeners still see it.
                        if (!event.isShiftPressed()) {
                            // the user is done typing.
                            Log.e("", "FINISHED Typing : " + editTextBuscar.getText().toString());

                            handled = true;
                            return handled; // consume.
                        }
                    }

                } else {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                            actionId == EditorInfo.IME_ACTION_DONE ||
                            actionId == EditorInfo.IME_ACTION_NEXT) {
                        Log.e("", "Next/Done/Search Pressed");
                        // the user is done typing.
                        String taxista = editTextBuscar.getText().toString().trim();
                        if (!taxista.equals("")) {
                            buscarTaxistas(taxista);
                        }

                        handled = true;
                        return handled; // consume.
                    }
                }
                // Returning false leaves ordinary typing keys to the EditText itself.
                return false; // pass on to other listeners.
            }
        });

    }

    public void buscarTaxistas( String criterio ) {
        // Removes the rows currently laid out, so old results disappear while the new request
        // runs.
        recycler.removeAllViewsInLayout();
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(ProgressBar.VISIBLE);
        System.out.println("BUSCANDO");
        // Emptying the Volley cache forces a fresh network response instead of reusing an earlier
        // one for the same criterion.
        AppController.getInstance().getRequestQueue().getCache().clear();
        // Uri.encode escapes the criterion for the query string, so "Ana Ruiz" is sent as
        // "Ana%20Ruiz".
        StringRequest sr = new StringRequest(Request.Method.GET,
                "https://api.mivanix.example/mivanix/taxista/ListarTaxistasIdentificacionONombreCliente?criterio="
                + Uri.encode(criterio), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("Taxistas", response);
                ObjectMapper mapper = new ObjectMapper();
                try {
                    // Jackson maps a JSON array into a list of Taxista. A parse failure goes to
                    // the catch, which only hides the spinner and installs no new adapter.
                    ArrayList<Taxista> list = mapper.readValue(response,
                            TypeFactory.defaultInstance().constructCollectionType(List.class, Taxista.class));
                    // Each search builds a new adapter and replaces the previous one rather than
                    // updating it.
                    adapter = new BuscarTaxistaAdapter(list, BuscarConductorActivity.this);

                    recycler.setAdapter(adapter);
                    progressBar.setVisibility(ProgressBar.GONE);

                } catch (IOException e) {
                    progressBar.setVisibility(ProgressBar.GONE);
                    e.printStackTrace();
                }
                System.out.println("RESPUESTA " + response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Every failure hides the spinner, but only a 400 status is printed.
                progressBar.setVisibility(ProgressBar.GONE);
                if (error.networkResponse != null && error.networkResponse.statusCode == 400) {
                    System.out.println("ERROR " + error.networkResponse.statusCode);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The map is rebuilt each time Volley asks for headers. It carries the stored
                // session token as X-TOKEN-AUTH.
                Map<String, String> params = new HashMap<String, String>();
                params.put("X-TOKEN-AUTH", pref.getString("token", ""));
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }
        };

        // The request goes on the app-wide Volley queue, and Volley delivers the callbacks above
        // on the main thread.
        AppController.getInstance().addToRequestQueue(sr);
    }

}
