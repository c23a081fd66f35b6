/*
 * Shows a list of drivers (Taxista) as cards, and holds static helpers that post the client's
 * position and plate to the backend and read the device location. Every field is static, so the
 * last adapter constructed supplies the context, lists, progress dialog and GPS tracker that the
 * view holders, post and getLocation all use. A tap on a card hands the driver and both lists to
 * TaxistaElegidoController. post sends form data with the saved token, and its response parser
 * saves the renewed token and a decoded user value into the "MyPref" preferences before the
 * success listener runs.
 */
package com.mivanix.app.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.mivanix.app.cliente.AppController;
import com.mivanix.app.cliente.ConductorElegidoActivity;
import com.mivanix.app.cliente.R;
import com.mivanix.app.controller.TaxistaElegidoController;
import com.mivanix.app.model.Taxista;
import com.mivanix.app.service.GPSTracker;
import com.koushikdutta.ion.Ion;
import com.parse.ParseInstallation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BuscarTaxistaAdapter extends RecyclerView.Adapter<BuscarTaxistaAdapter.TaxistaViewHolder> {

    /**
     * items and elegidos are set from the same constructor argument, so they point to one list
     * object and a change through either is seen by both.
     */
    private static ArrayList<Taxista> items;
    private static ArrayList<Taxista> elegidos;
    /**
     * Static so the static TaxistaViewHolder and the static post/getLocation methods can reach it
     * without an adapter instance; it is replaced by each new adapter.
     */
    private static Context ctx;
    static ConductorElegidoActivity cea;
    private static SharedPreferences pref;
    private static ProgressDialog progressDialog;
    private static GPSTracker gps;

    public static LocationManager locationManager;
    static boolean isGPSEnabled = false;
    static boolean isNetworkEnabled = false;
    static boolean canGetLocation = false;
    static Location location;
    static double latitude;
    static double longitude;

    /**
     * Filled by post's response parser with the decoded first dot-separated segment of the
     * returned token; it stays empty until one such response has been parsed.
     */
    public static String usuario = "";

    /**
     * Besides storing the list and context, this creates the GPS tracker and the progress dialog
     * that post's listeners later dismiss.
     */
    public BuscarTaxistaAdapter(ArrayList<Taxista> taxistas, Context context) {
        items = taxistas;
        elegidos = taxistas;
        ctx = context;
        gps = new GPSTracker(context);

        progressDialog = new ProgressDialog(context);

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public BuscarTaxistaAdapter.TaxistaViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_taxista, parent, false);
        TaxistaViewHolder vh = new TaxistaViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(BuscarTaxistaAdapter.TaxistaViewHolder holder, int position) {
        // Read on every bind so the photo request carries the latest token that post's parser may
        // have saved.
        pref = ctx.getSharedPreferences("MyPref",Context.MODE_PRIVATE);
        holder.taxista = items.get(position);
        holder.nombre.setText(items.get(position).getNombre() + " " + items.get(position).getApellido());
        holder.identificacion.setText(items.get(position).getIdentificacion());
        holder.telefono.setText(items.get(position).getCelular());
        // The driver's id selects the photo; profile27 shows while it loads and stays if the
        // request fails, and an empty token is sent when none has been saved.
        Ion.with(ctx)
                .load("https://backend.example/mivanix/perfil/Foto/Usuario?id=" + items.get(position).getId())
                .setHeader("X-TOKEN-AUTH", pref.getString("token", ""))
                .withBitmap()
                .placeholder(R.drawable.profile27)
                .error(R.drawable.profile27)
                .intoImageView(holder.imagen);
    }

    /**
     * Keeps the bound Taxista so a click can pass the exact driver shown on this card.
     */
    public static class TaxistaViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        public TextView nombre, identificacion, telefono, estado;
        public Taxista taxista;
        public ImageView imagen;

        public TaxistaViewHolder(View v) {
            super(v);
            v.setOnClickListener(this);
            nombre = (TextView) v.findViewById(R.id.nombre);
            identificacion = (TextView) v.findViewById(R.id.identificacion);
            telefono = (TextView) v.findViewById(R.id.telefono);
            estado = (TextView) v.findViewById(R.id.estado);
            imagen = (ImageView) v.findViewById(R.id.imagen);
        }

        @Override
        public void onClick(View v) {
            // The controller receives the shared items/elegidos lists and cea, so it works on the
            // same list this adapter displays.
            TaxistaElegidoController taxistaElegidoController = new TaxistaElegidoController(ctx);
            taxistaElegidoController.dialogPregunta(taxista, items, elegidos, cea);
        }
    }

    //Iniciar Turno
    public static void post(final String placa, final double latitud, final double longitud, final View v) {
        // Uses ctx and progressDialog, so an adapter must have been constructed before this static
        // method is called.
        pref = ctx.getSharedPreferences("MyPref",Context.MODE_PRIVATE);
        System.out.println("Iniciar Turno");

        // Clearing the whole Volley cache makes sure this POST reaches the server rather than
        // being answered from a stored response.
        AppController.getInstance().getRequestQueue().getCache().clear();


        StringRequest sr = new StringRequest(Request.Method.POST,
                "https://backend.example/mivanix/clientes/ListarMisConductoresElegidos",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // On success the dialog is closed first, then a tracker is built from the
                        // given view's root context.
                        progressDialog.dismiss();
                        gps = new GPSTracker(v.getRootView().getContext());
                        LocationManager locationManager = (LocationManager) v.getRootView().getContext().getSystemService(Context.LOCATION_SERVICE);
                        if(gps.canGetLocation()){
                            gps.getLatitude(); // returns latitude
                            gps.getLongitude(); // returns longitude

                        }

                        // The GPSTracker service is started only while the GPS provider is on; a
                        // network-only location does not start it.
                        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                            v.getRootView().getContext().startService(new Intent(ctx,GPSTracker.class));

                        }
                        System.out.println("RESPUESTA " + response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        // Only a 400 status is logged; other statuses and failures without a
                        // network response just close the dialog.
                        if (error.networkResponse != null) {
                            if (error.networkResponse.statusCode == 400) {
                                System.out.println("ERROR AL ENVIAR O CON EL SERVIDOR");
                            }
                        }
                    }
                }) {
            @Override
            protected Map<String, String> getParams()
            {
                // Coordinates are sent as plain Double.toString text along with the plate, as form
                // fields matching the Content-Type header below.
                Map<String, String>  params = new HashMap<String, String>();
                params.put("latitud", Double.toString(latitud));
                params.put("longitud", Double.toString(longitud));
                params.put("placa", placa);
                // The push id is the Parse installation id with a "us_" prefix.
                ParseInstallation installation = ParseInstallation.getCurrentInstallation();
                String id = installation.getInstallationId();
                params.put("pushid", "us_" + id);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // The saved token authenticates the request; an empty string is sent if none was
                // stored.
                params.put("X-TOKEN-AUTH", pref.getString("token",""));
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {

                // Volley runs this on a worker thread before onResponse, so the new token is
                // already stored when the listener runs; it relies on the X-TOKEN-AUTH header
                // being present.
                Map<String, String> responseHeaders = response.headers;
                SharedPreferences.Editor editor = pref.edit();
                String token = responseHeaders.get("X-TOKEN-AUTH");
                editor.putString("token", token);

                // Only the part before the first dot is Base64-decoded; with a token of the form
                // A.B.C, segment A becomes usuario.
                String[] headerUser = token.split("\\.");
                byte[] data = Base64.decode(headerUser[0], Base64.DEFAULT);
                usuario = new String(data);
                editor.putString("usuario", usuario);
                editor.commit();
                // The body is then parsed as a string as usual, after commit has written the
                // preferences synchronously.
                return super.parseNetworkResponse(response);
            }
        };
        AppController.getInstance().addToRequestQueue(sr);
    }

    /**
     * Returns the last known location from the enabled providers without requesting updates, and
     * copies its coordinates into the static latitude/longitude.
     */
    public static Location getLocation() {
        try {
            locationManager = (LocationManager) ctx.getApplicationContext()
                    .getSystemService(Context.LOCATION_SERVICE);

            // getting GPS status
            isGPSEnabled = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);

            // getting network status
            isNetworkEnabled = locationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // With both providers off, nothing changes and whatever location was kept from an
            // earlier call is returned.
            if (!isGPSEnabled && !isNetworkEnabled) {
                // no network provider is enabled
            } else {
                canGetLocation = true;
                // First get location from Network Provider
                if (isNetworkEnabled) {
                    Log.d("Network", "Network");
                    if (locationManager != null) {
                        location = locationManager
                                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        if (location != null) {
                            latitude = location.getLatitude();
                            longitude = location.getLongitude();
                        }
                    }
                }
                // if GPS Enabled get lat/long using GPS Services
                if (isGPSEnabled) {
                    // The GPS provider is asked only when the network provider gave no fix, so a
                    // network fix takes priority.
                    if (location == null) {
                        Log.d("GPS Enabled", "GPS Enabled");
                        if (locationManager != null) {
                            location = locationManager
                                    .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                            if (location != null) {
                                latitude = location.getLatitude();
                                longitude = location.getLongitude();
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Any exception is printed and the location held at that moment is returned, which can be
        // null.
        return location;
    }
}
