/*
 * Requests a taxi for the client. The Google Directions API supplies the duration and distance
 * from the first leg of the first route between two points. The flow then either shows a
 * driver-details dialog (getDatos, then mostrarTaxista, then solicitarServicio on confirm) or
 * sends the request at once (getDatos2, then solicitarServicioTaxiCercano). The request travels as
 * a Parse push on the driver turn's channel and carries the pickup address, reference, destination
 * and coordinates given to the constructor. Success is written to the "MyPref" shared preferences,
 * and every step is asynchronous, so results arrive only through callbacks, never through return
 * values.
 */
package com.mivanix.app.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.mivanix.app.cliente.AppController;
import com.mivanix.app.cliente.HomeActivity;
import com.mivanix.app.cliente.R;
import com.mivanix.app.model.Puntuacion;
import com.mivanix.app.model.Taxista;
import com.mivanix.app.model.Turno;
import com.mivanix.app.service.GPSTracker;
import com.koushikdutta.ion.Ion;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.parse.SendCallback;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServicioController {
    /**
     * Used both as a plain Context for dialogs and resources and, in the push callbacks, cast to
     * Activity so the current screen can be finished.
     */
    private Context context;
    /**
     * Shared preferences read for the auth token and client id and written with the
     * waiting-service details after a successful push.
     */
    private SharedPreferences pref;
    /**
     * Pickup address, reference and destination are never used for the route lookup; they are only
     * copied into the push payload.
     */
    private String direccion;
    private String cerca_de;
    private String destino;
    /**
     * Pickup coordinates sent in the payload; the directions URL uses the coordinates passed to
     * getDatos or getDatos2 instead.
     */
    private double latitud;
    private double longitud;

    public ServicioController(Context context, String direccion, String cerca_de, String destino, double latitud, double longitud) {
        this.context = context;
        this.direccion = direccion;
        this.cerca_de = cerca_de;
        this.destino = destino;
        this.latitud = latitud;
        this.longitud = longitud;
        // The "MyPref" file is opened once here, so every method of this instance reads and writes
        // the same preferences.
        this.pref = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
    }

    /**
     * Always returns null; the route data reaches mostrarTaxista only through the response
     * callback, after this method has already returned.
     */
    public String[] getDatos(double latitudInicial, double longitudInicial, double latitudFinal, double longitudFinal, final Taxista taxista, final String cliente, final long clienteid) {
        // Coordinates are joined with Java's double-to-string, so origin -12.05, -77.04 yields
        // "origin=-12.05,-77.04".
        String url = "https://maps.googleapis.com/maps/api/directions/json?origin=" + latitudInicial + "," + longitudInicial + "&destination=" + latitudFinal + "," + longitudFinal;

        System.out.println("URL " + url);

        // Non-cancelable so the user cannot leave it while the lookup runs; every callback path
        // below dismisses it.
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Cargando...");
        progressDialog.show();

        // Clears the whole cache of the shared Volley queue, so the route is fetched fresh rather
        // than served from a cached response; other cached entries are dropped as well.
        AppController.getInstance().getRequestQueue().getCache().clear();

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                url, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {

                            JSONArray jsonArr = response.getJSONArray("routes");
                            System.out.println("ARRAY LENGTH" + jsonArr.length());
                            System.out.println("ARRAY " + jsonArr);

                            // Only the first route and its first leg are read; an empty "routes"
                            // array makes getJSONObject(0) throw a JSONException, handled below.
                            JSONArray objeto = jsonArr.getJSONObject(0).getJSONArray("legs");
                            System.out.println("OBJETO " + objeto);

                            JSONObject tiempo = objeto.getJSONObject(0);

                            // "text" is the readable form of the duration and "value" its length
                            // in seconds, read as a string, so a value of 754 becomes "754".
                            String duration = tiempo.getJSONObject("duration").getString("text");
                            String duration_seconds = tiempo.getJSONObject("duration").getString("value");
                            String distance = tiempo.getJSONObject("distance").getString("text");

                            progressDialog.dismiss();

                            System.out.println("DURACION " + duration + " " + distance + " " + duration_seconds);

                            // The spinner is dismissed before the driver dialog opens, so the two
                            // never overlap.
                            mostrarTaxista(taxista, duration,distance,duration_seconds,cliente,clienteid);

                        } catch (JSONException e) {
                            // On a malformed or empty response the spinner closes and nothing else
                            // is shown to the user.
                            progressDialog.dismiss();
                            e.printStackTrace();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network and HTTP failures only close the spinner and log; no driver
                        // dialog appears.
                        progressDialog.dismiss();
                        VolleyLog.d("ServicioActivity", "Error: " + error.getMessage());
                    }
                });

        // Each attempt gets a 10-second timeout, with Volley's default retry count and backoff
        // multiplier.
        jsonObjReq.setRetryPolicy(
                new DefaultRetryPolicy(10000,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq);

        return null;
    }

    /**
     * Builds the driver dialog from the selected turn, which holds the driver, the taxi and the
     * push channel. It starts the rating lookup, wires the call, cancel and request buttons, and
     * loads the driver photo after the dialog is visible.
     */
    public void mostrarTaxista(final Taxista taxista, final String duracion, final String distancia,final String duracion_segundos,final String cliente,final long clienteid) {

        final Turno turno = taxista.getTurno();

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_servicio);
        // Without this the dialog would wrap its content width; the window is stretched to the
        // full screen width.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ImageView ivTaxista = (ImageView) dialog.findViewById(R.id.ivTaxista);

        Log.d("PERFIL::::::", "https://api.example/mivanix/perfil/Foto/Usuario?id=" + turno.getTaxista().getId());

        TextView text_nombre = (TextView) dialog.findViewById(R.id.text_taxista_nombre);
        TextView text_placa = (TextView) dialog.findViewById(R.id.text_cerca_de);
        TextView text_telefono = (TextView) dialog.findViewById(R.id.text_telefono);
        TextView text_duracion = (TextView) dialog.findViewById(R.id.text_duracion);
        TextView text_distancia = (TextView) dialog.findViewById(R.id.text_distancia);
        TextView text_tipo = (TextView) dialog.findViewById(R.id.text_tipo);
        TextView text_modelo = (TextView) dialog.findViewById(R.id.text_modelo);
        TextView tvVotos = (TextView) dialog.findViewById(R.id.votos);
        RatingBar ratingBar= (RatingBar)dialog.findViewById(R.id.ratingBar);
        // Caps the rating bar at five stars, matching the integer averages computed in
        // llamarPuntuacion.
        ratingBar.setMax(5);

        ImageButton button_llamar = (ImageButton) dialog.findViewById(R.id.button_llamar);
        button_llamar.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                // ACTION_CALL places the call directly instead of opening the dialer, which the
                // platform allows only when the app holds the CALL_PHONE permission.
                Intent callIntent = new Intent(Intent.ACTION_CALL,
                        Uri.parse("tel:" + turno.getTaxista().getCelular()));
                context.startActivity(callIntent);
            }
        });

        // Started before the dialog is shown; its callback fills tvVotos and the rating bar
        // whenever the response arrives.
        llamarPuntuacion(turno, tvVotos, ratingBar);

        // Each label is a leading space, a localized caption and the value, e.g. " " + caption +
        // "Toyota".
        text_tipo.setText(" " + context.getString(R.string.marca) + turno.getTaxi().getMarca());
        text_modelo.setText(" " + context.getString(R.string.modelo) + turno.getTaxi().getModelo().getNombre());
        text_duracion.setText(" " + context.getString(R.string.tiempo_llegada) + duracion + " Aprox.");
        text_nombre.setText(" " + turno.getTaxista().getNombre() + " " + turno.getTaxista().getApellido());
        text_placa.setText(" " + context.getString(R.string.placa) + turno.getTaxi().getPlaca());
        text_telefono.setText(" " + turno.getTaxista().getCelular());
        text_distancia.setText(" " + context.getString(R.string.distancia) + distancia + " Aprox.");

        LinearLayout btn_cancelar = (LinearLayout) dialog.findViewById(R.id.btn_cancelar);
        btn_cancelar.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // The dialog is passed on so solicitarServicio can close it once the push succeeds or
        // fails.
        LinearLayout btn_solicitar = (LinearLayout) dialog.findViewById(R.id.btn_solicitar);

        btn_solicitar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                solicitarServicio(taxista, dialog, distancia,duracion,duracion_segundos,cliente,clienteid);

            }
        });

        dialog.show();

        // The photo request carries the stored token in X-TOKEN-AUTH (empty when none is stored)
        // and shows the profile placeholder while loading and on error.
        Ion.with(context)
                .load("https://api.example/mivanix/perfil/Foto/Usuario?id=" + turno.getTaxista().getId())
                .setHeader("X-TOKEN-AUTH", pref.getString("token", ""))
                .withBitmap()
                .placeholder(R.drawable.profile27)
                .error(R.drawable.profile27)
                .intoImageView(ivTaxista);
    }

    /**
     * Builds the service payload, sets the client state to "W" through Estado and shows a blocking
     * spinner while the push is sent. On success the driver details are stored and the dialogs
     * closed; on failure an error alert is shown instead.
     */
    public void solicitarServicio(final Taxista taxista, final Dialog dialog,  final String distancia_text,final String duracion, final String duracion_segundos,final String cliente,final long clienteid) {

        GPSTracker gps = new GPSTracker(context);
        gps.getLocation();

        final Turno turno = taxista.getTurno();

        System.out.println("INICIAR SERVICIO");

        ParsePush push = new ParsePush();
        // Only devices subscribed to the turn's push id receive this request.
        push.setChannel(turno.getPushId());
        System.out.println("CODIGO DEL PUSH " + turno.getPushId());

        final JSONObject object = new JSONObject();

        try {
            // " Aprox." is appended to the readable values, so "3.2 km" is sent as "3.2 km
            // Aprox."; the seconds value is sent unchanged.
            object.put("distancia",distancia_text+" Aprox." );
            object.put("duracion",duracion+" Aprox." );
            object.put("duracion_segundos",duracion_segundos);
            object.put("tipo", "servicio");
            object.put("direccion", direccion);
            object.put("cerca_de", cerca_de);//lugar y referencia
            object.put("destino", destino);
            object.put("is_background", true);
            object.put("turno", turno.getId());
            object.put("latitud", latitud);
            object.put("longitud", longitud);
            object.put("cliente", cliente);
            object.put("clienteid", clienteid);
            // Falls back to 0 when no client id has been stored.
            object.put("id", pref.getLong("id", 0));//id cliente
            // Identifies this device by its Parse installation id with a "cli_" prefix.
            object.put("pushid", "cli_" + ParseInstallation.getCurrentInstallation().getInstallationId());
            // Runs before the push is sent and only if every put above succeeded; the failure
            // branch below does not change the state back.
            new Estado(pref, null).cambiarEstado("W");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // If a put threw, the payload holds only the fields added before the exception and is
        // still sent.
        push.setData(object);

        final ProgressDialog pDialog = new ProgressDialog(context);
        pDialog.setMessage(context.getString(R.string.enviando_solicitud));
        pDialog.setCancelable(false);
        pDialog.show();

        // The callback runs once the send completes, with ex null on success or the Parse error
        // otherwise.
        push.sendInBackground(new SendCallback() {

            @Override
            public void done(ParseException ex) {

                if (ex == null) {

                    // These keys record that a request is pending and which driver and taxi it
                    // went to; commit writes them synchronously before the screen closes.
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean("esperando", true);
                    editor.putString("pushid_servicio", turno.getPushId());
                    editor.putString("taxi_nombre", taxista.getNombre() + " " + taxista.getApellido());
                    editor.putString("taxi_id", String.valueOf(taxista.getId()));
                    editor.putString("taxi_celular", taxista.getCelular());
                    editor.putString("taxi_placa", turno.getTaxi().getPlaca());
                    editor.commit();

                    System.out.println("ENVIADO ");
                    dialog.dismiss();
                    pDialog.dismiss();

                    // Stores the turn's driver in the application singleton so it outlives this
                    // controller and the closed screen.
                    AppController.getInstance().setTaxista_turno(turno.getTaxista());
                    // Cierra la lista de elegidos, no la pantalla principal
                    if (!(context instanceof HomeActivity)) {
                        ((Activity) context).finish();
                    }

                } else {
                    // On failure both the driver dialog and the spinner are closed, and an alert
                    // whose only button just dismisses it explains that the request was not sent.
                    Log.d("mivanix", "Error:" + ex.getMessage());
                    ex.printStackTrace();
                    dialog.dismiss();
                    pDialog.dismiss();
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( context);
                    alertDialogBuilder.setTitle(context.getString(R.string.servicio) );

                    alertDialogBuilder.setMessage(context.getString(R.string.error_enviar_servicio));
                    alertDialogBuilder.setNeutralButton(context.getString(R.string.aceptar),new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();

                }
            }
        });

    }

    /**
     * POSTs the driver id as a form field with the token header and parses the JSON body with
     * Jackson into a list of Puntuacion. It averages per-entry integer ratings into the bar and
     * averages vote counts into tv.
     */
    private void llamarPuntuacion(final Turno turno, final TextView tv, final RatingBar ratingBar) {

        AppController.getInstance().getRequestQueue().getCache().clear();

        StringRequest sr = new StringRequest(Request.Method.POST, "https://api.example/mivanix/taxista/ListarPuntuacion", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Per entry the score is acumulado / cantidad in integer division. For entries (9,
                // 2), (5, 1), the scores are 4 and 5, the total is 9/2 = 4 stars, and the votes
                // are 3/2 = 1.
                int puntuacion = 0;
                int puntuacionTotal = 0;
                List<Puntuacion> puntuaciones = null;
                try {

                    ObjectMapper om = new ObjectMapper();
                    System.out.println("Puntuacion " + response);
                    // Any parse failure leaves puntuaciones null, which later yields a rating of 0
                    // and a vote text of "0 ".
                    puntuaciones = om.readValue(response, om.getTypeFactory().constructCollectionType(List.class, Puntuacion.class));

                } catch (JsonMappingException e) {
                    e.printStackTrace();
                } catch (JsonParseException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                int cantidad = 0;
                int cantidadVotos=0;
                if (puntuaciones != null) {
                    for (Puntuacion p : puntuaciones) {
                        cantidad++;
                        // Entries with zero votes add nothing to the sums but are still counted in
                        // cantidad, so they lower both averages.
                        if (p.getCantidad()>0)
                        {
                            puntuacion = p.getAcumulado() / p.getCantidad();
                            puntuacionTotal += puntuacion;
                            cantidadVotos+= p.getCantidad();

                        }
                    }


                    // an empty list leaves the averages at zero
                    if (cantidad > 0) {
                        puntuacionTotal=puntuacionTotal/cantidad;
                        cantidadVotos=cantidadVotos/cantidad;
                    }
                }
                // The integer average is set directly, so the bar shows whole stars only.
                ratingBar.setRating(puntuacionTotal);
                tv.setText((puntuaciones != null ? cantidadVotos : 0) + " ");


            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                System.out.println("ERROR");
                // Errors, including a 400 response, are only logged; the bar and vote text keep
                // their layout defaults.
                if (error.networkResponse != null)
                    if (error.networkResponse.statusCode == HttpStatus.SC_BAD_REQUEST) {

                        System.out.println("ERROR");
                    }

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The driver id is sent as a string form parameter.
                params.put("id", turno.getTaxista().getId() + "");
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("X-TOKEN-AUTH", pref.getString("token", ""));

                // Matches the form-encoded body Volley builds from getParams.
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Logs the status code of every response, successful ones included, then leaves
                // parsing to StringRequest.
                System.out.println("ERROR: "+response.statusCode);
                System.out.println(response.data.toString());
                return super.parseNetworkResponse(response);
            }

        };

        AppController.getInstance().addToRequestQueue(sr);

    }
    /**
     * Shows a non-cancelable alert that can be closed only through its neutral button, which does
     * nothing else.
     */
    public void mensaje(String titulo,String mensaje) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( context);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setTitle(titulo);
        alertDialogBuilder.setMessage(mensaje);
        alertDialogBuilder.setNeutralButton(context.getString(R.string.aceptar),new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        alertDialogBuilder.show();
    }

    /**
     * Same route lookup as getDatos, but the result goes straight to solicitarServicioTaxiCercano
     * with no confirmation dialog; it also always returns null.
     */
    public String[] getDatos2(double latitudInicial, double longitudInicial, double latitudFinal, double longitudFinal, final Taxista taxista, final String cliente, final long clienteid) {
        String url = "https://maps.googleapis.com/maps/api/directions/json?origin=" + latitudInicial + "," + longitudInicial + "&destination=" + latitudFinal + "," + longitudFinal;

        System.out.println("URL " + url);

        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Cargando...");
        progressDialog.show();

        AppController.getInstance().getRequestQueue().getCache().clear();

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                url, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {

                            JSONArray jsonArr = response.getJSONArray("routes");
                            System.out.println("ARRAY LENGTH" + jsonArr.length());
                            System.out.println("ARRAY " + jsonArr);

                            JSONArray objeto = jsonArr.getJSONObject(0).getJSONArray("legs");
                            System.out.println("OBJETO " + objeto);

                            JSONObject tiempo = objeto.getJSONObject(0);

                            String duration = tiempo.getJSONObject("duration").getString("text");
                            String duration_seconds = tiempo.getJSONObject("duration").getString("value");
                            String distance = tiempo.getJSONObject("distance").getString("text");

                            progressDialog.dismiss();

                            System.out.println("DURACION " + duration + " " + distance + " " + duration_seconds);

                           // Distance is passed before duration to match the parameter order of
                           // solicitarServicioTaxiCercano.
                           solicitarServicioTaxiCercano(taxista, distance,duration,duration_seconds,cliente,clienteid);
                        } catch (JSONException e) {
                            progressDialog.dismiss();
                            e.printStackTrace();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        VolleyLog.d("ServicioActivity", "Error: " + error.getMessage());
                    }
                });

        jsonObjReq.setRetryPolicy(
                new DefaultRetryPolicy(10000,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq);

        return null;
    }

    /**
     * Sends the same payload as solicitarServicio but has no driver dialog to close. On success it
     * always finishes context as an Activity, so callers must pass an Activity.
     */
    public void solicitarServicioTaxiCercano(final Taxista taxista, final String distancia_text,final String duracion, final String duracion_segundos,final String cliente,final long clienteid) {

        GPSTracker gps = new GPSTracker(context);
        gps.getLocation();

        final Turno turno = taxista.getTurno();

        System.out.println("INICIAR SERVICIO");

        ParsePush push = new ParsePush();
        // The push reaches only devices subscribed to the turn's push id.
        push.setChannel(turno.getPushId());
        System.out.println("CODIGO DEL PUSH " + turno.getPushId());

        final JSONObject object = new JSONObject();

        try {
            object.put("distancia",distancia_text+" Aprox." );
            object.put("duracion",duracion+" Aprox." );
            object.put("duracion_segundos",duracion_segundos);
            object.put("tipo", "servicio");
            object.put("direccion", direccion);
            object.put("cerca_de", cerca_de);//lugar y referencia
            object.put("destino", destino);
            object.put("is_background", true);
            object.put("turno", turno.getId());
            object.put("latitud", latitud);
            object.put("longitud", longitud);
            object.put("cliente", cliente);
            object.put("clienteid", clienteid);
            object.put("id", pref.getLong("id", 0));//id cliente
            object.put("pushid", "cli_" + ParseInstallation.getCurrentInstallation().getInstallationId());
            // Sets state "W" before sending; a failed push leaves it as is.
            new Estado(pref, null).cambiarEstado("W");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        push.setData(object);

        final ProgressDialog pDialog = new ProgressDialog(context);
        pDialog.setMessage(context.getString(R.string.enviando_solicitud));
        pDialog.setCancelable(false);
        pDialog.show();

        // Completion runs in the callback, with ex null on success or the Parse error otherwise.
        push.sendInBackground(new SendCallback() {

            @Override
            public void done(ParseException ex) {

                if (ex == null) {

                    // Stores the same pending-request keys as solicitarServicio, so later screens
                    // read one format whichever path sent the request.
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean("esperando", true);
                    editor.putString("pushid_servicio", turno.getPushId());
                    editor.putString("taxi_nombre", taxista.getNombre() + " " + taxista.getApellido());
                    editor.putString("taxi_id", String.valueOf(taxista.getId()));
                    editor.putString("taxi_celular", taxista.getCelular());
                    editor.putString("taxi_placa", turno.getTaxi().getPlaca());
                    editor.commit();

                    System.out.println("ENVIADO ");

                    pDialog.dismiss();

                    // The driver is kept in the singleton before finishing, because this screen
                    // closes right after.
                    AppController.getInstance().setTaxista_turno(turno.getTaxista());
                    ((Activity) context).finish();

                } else {
                    // Only the spinner exists here, so the failure branch closes it and shows the
                    // error alert.
                    Log.d("mivanix", "Error:" + ex.getMessage());
                    ex.printStackTrace();
                    pDialog.dismiss();
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( context);
                    alertDialogBuilder.setTitle(context.getString(R.string.servicio) );

                    alertDialogBuilder.setMessage(context.getString(R.string.error_enviar_servicio));
                    alertDialogBuilder.setNeutralButton(context.getString(R.string.aceptar),new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();

                }
            }
        });

    }

}
