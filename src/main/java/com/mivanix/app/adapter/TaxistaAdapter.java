/*
 * Shows the client's chosen drivers as cards in a RecyclerView and lets the user request a service
 * from a driver or remove them from the list. All state lives in static fields filled by the
 * constructor: the context, the list, the pickup and destination data, and the coordinates. The
 * view holder and the static helpers therefore read whatever the most recently built adapter
 * stored. Binding fills each card and loads the driver's photo with the stored auth token, and a
 * tap opens a dialog whose buttons hand off to ServicioController or TaxistaElegidoController. The
 * static post sends a plate and position through Volley and saves the token from the response
 * header, while getLocation reads a last known position from the network or GPS provider.
 */
package com.mivanix.app.adapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.mivanix.app.cliente.ServicioActivity;
import com.mivanix.app.controller.ServicioController;
import com.mivanix.app.controller.TaxistaElegidoController;
import com.mivanix.app.model.Taxista;
import com.mivanix.app.model.TurnoPosicion;
import com.mivanix.app.model.Usuario;
import com.mivanix.app.service.GPSTracker;
import com.koushikdutta.ion.Ion;
import com.parse.ParseInstallation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Esta clase es un adaptador de los tatistas elegidos
 */

public class TaxistaAdapter extends RecyclerView.Adapter<TaxistaAdapter.TaxistaViewHolder> {
    static ConductorElegidoActivity cea;

    /**
     * List backing the cards; the same list object is later handed to eliminarConductor together
     * with the RecyclerView, so that call works on exactly what the adapter displays.
     */
    private static ArrayList<Taxista> items;

    /**
     * Assigned the very same reference as items in the constructor, so it is an alias of that
     * list, not a separate copy.
     */
    private static ArrayList<Taxista> elegidos;

    /**
     * Pickup address, nearby reference and destination captured at construction and passed to
     * every ServicioController built when a service is requested.
     */
    private static String direccion, cerca_de, destino;
    /**
     * Client coordinates used as the origin when a service is requested.
     */
    private static double latitud, longitud;
    private static RecyclerView recyclerView;

    private static Context ctx;
    private static SharedPreferences pref;
    private static GPSTracker gps;
    private static ProgressDialog progressDialog;

    /**
     * Holds the text decoded from the first segment of the token received in post; it is also
     * saved to preferences under "usuario".
     */
    public static String usuario = "";

    /**
     * Because every field is static, building a second adapter overwrites the context, list and
     * address data seen by all existing view holders. The dialogs built later from ctx need it to
     * be an Activity context.
     */
    public TaxistaAdapter(RecyclerView recyclerView, ArrayList<Taxista> items, Context ctx, String dir, String cer, String des
            , double lat, double lon) {
        TaxistaAdapter.items = items;
        elegidos = items;
        TaxistaAdapter.ctx = ctx;
        TaxistaAdapter.recyclerView = recyclerView;
        gps = new GPSTracker(ctx);
        direccion = dir;
        cerca_de = cer;
        destino = des;
        latitud = lat;
        longitud = lon;
        progressDialog = new ProgressDialog(ctx);
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public TaxistaViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflated with attachToRoot false because the RecyclerView attaches the card itself.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.card_taxista_elegido, viewGroup, false);
        return new TaxistaViewHolder(v);
    }

    /**
     * Metodo para settear los valores en la card de taxistas elegidos. Asigna los valores del taxista
     * a mostrar en cada pocision de la card
     *
     * @param viewHolder
     * @param i
     */
    @Override
    public void onBindViewHolder(TaxistaViewHolder viewHolder, int i) {
        // Preferences are read again on every bind so the photo request always carries the latest
        // saved token.
        pref = ctx.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        // Keeps the bound Taxista in the holder so the click dialogs act on the driver shown on
        // this card.
        viewHolder.taxista = items.get(i);
        viewHolder.nombre.setText(items.get(i).getNombre() + " " + items.get(i).getApellido());
        viewHolder.identificacion.setText(items.get(i).getIdentificacion());
        viewHolder.telefono.setText(items.get(i).getCelular());
        viewHolder.estado.setText(items.get(i).getEstado());
        // The photo is fetched by driver id with the token header; the same drawable is shown
        // while it loads and if the load fails.
        Ion.with(ctx)
                .load("https://mivanix-server.example/mivanix/perfil/Foto/Usuario?id=" + items.get(i).getId())
                .setHeader("X-TOKEN-AUTH", pref.getString("token", ""))
                .withBitmap()
                .placeholder(R.drawable.profile27)
                .error(R.drawable.profile27)
                .intoImageView(viewHolder.imagen);
    }

    /**
     * Esta clase arma la card de Taxista para mostrarlo en la lista de conductores elegidos
     */
    public static class TaxistaViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Set on each bind and null until the holder is first bound.
         */
        public Taxista taxista;
        public TextView nombre;
        public TextView identificacion;
        public TextView telefono;
        public TextView estado;
        public ImageView imagen;

        public TaxistaViewHolder(View v) {
            super(v);
            // The whole card is the click target.
            v.setOnClickListener(this);
            nombre = (TextView) v.findViewById(R.id.nombre);
            identificacion = (TextView) v.findViewById(R.id.identificacion);
            telefono = (TextView) v.findViewById(R.id.telefono);
            estado = (TextView) v.findViewById(R.id.estado);
            imagen = (ImageView) v.findViewById(R.id.imagen);
        }

        /**
         * Se ejecuta al dar un click sobre el taxista seleccionado
         *
         * @param v
         */

        @Override
        public void onClick(View v) {
            System.out.println("posicion " + getAdapterPosition());
            AlertDialog.Builder builder = null;

            // The prompt is a custom TextView used as the dialog view so its padding, colour and
            // centring can be set.
            TextView myMsg = new TextView(ctx);
            myMsg.setText("¿Que desea hacer?");
            myMsg.setPadding(16, 16, 16, 16);
            myMsg.setTextColor(Color.BLACK);
            myMsg.setTextSize(16);
            myMsg.setGravity(Gravity.CENTER);
            builder = new AlertDialog.Builder(ctx);
            builder.setIcon(R.drawable.cellphone82);
            builder.setView(myMsg);
            //Los botones para la seleccion del usuario
            builder.setNegativeButton("Solicitar", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Built from the static address and client coordinates captured when the
                    // adapter was constructed.
                    ServicioController servicioController = new ServicioController(ctx, direccion, cerca_de, destino, latitud, longitud);
                    // A driver without a shift has no position to route to, so only an information
                    // message is shown and no request is made.
                    if (taxista.getTurno() == null) {
                        servicioController.mensaje(ctx.getString(R.string.informacion), ctx.getString(R.string.sin_turno));
                    } else {
                        //si el taxista esta de turno no esta null y se procede a extraer latitud y longitud
                        ObjectMapper objectMapper = new ObjectMapper();
                        try {
                            // Serialised only for logging; a failure here is printed and does not
                            // stop the request.
                            String tax = objectMapper.writeValueAsString(taxista);
                            System.out.println("TAXISTA " + tax);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // The driver's coordinates come from the position attached to their
                        // current shift.
                        TurnoPosicion turnoPosicion = taxista.getTurno().getPosicion();
                        pref = ctx.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                        // The logged-in user is stored as JSON under the key "Usuario"; if it
                        // cannot be parsed the IOException is printed and getDatos is never
                        // called.
                        String user = pref.getString("Usuario", "");
                        System.out.println("Usuario " + user);
                        try {
                            Usuario usuario = objectMapper.readValue(user, Usuario.class);
                            System.out.println("Set VALUE " + usuario.getNombre() + " celular " + usuario.getCelular());
                            //se solicita servicio a taxista seleccionado
                            servicioController.getDatos(latitud, longitud, turnoPosicion.getLatitud(), turnoPosicion.getLongitud(),
                                    taxista, usuario.getNombre() + " " + usuario.getApellido(), usuario.getId());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                }
            });
            //Se elimina al taxista
            builder.setPositiveButton("Eliminar", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    System.out.println("Taxista: " + taxista.getId());
                    // Opens a confirmation dialog; nothing is removed until the user confirms
                    // there.
                    eliminar(taxista);
                }
            });

            builder.show();
        }

        /**
         * Metodo para eliminar al conductor en caso de seleccionarlo y presionar el boton eliminar
         * @param taxista
         */
        public void eliminar(final Taxista taxista) {
            final TaxistaElegidoController taxistaElegidoController = new TaxistaElegidoController(ctx);
            TextView myMsg = new TextView(ctx);
            myMsg.setTextColor(Color.BLACK);
            myMsg.setPadding(16, 16, 16, 16);
            myMsg.setTextSize(16);
            myMsg.setText("¿Desea Eliminar Taxista de su lista?");
            myMsg.setGravity(Gravity.CENTER);
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setIcon(R.drawable.cellphone82);
            builder.setView(myMsg);
            // "No" only closes the dialog, since AlertDialog dismisses itself after any button
            // click.
            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            // The position is read when the user confirms, not when the dialog opened, so it
            // matches the card's current place in the list.
            builder.setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //Al momento de dar click en el boton y confirmar la eliminacion del taxista
                    taxistaElegidoController.eliminarConductor(taxista, getAdapterPosition(), items, recyclerView);

                }
            });

            builder.show();
        }

        /**
         * Metodo para mostrar un mensaje informativo
         *
         * @param mensaje
         */
        public void dialog(String mensaje) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setIcon(R.drawable.cellphone82);
            builder.setTitle(R.string.informacion);
            // The neutral OK button has a null listener, so it only closes the message.
            builder.setMessage(mensaje).setNeutralButton(R.string.ok, null).show();
        }


        /**
         * Este metodo abre un dialogo para que se ingrese los datos para que se gestione el servicio.
         * se requieren: Direccion donde requiere el servicio, Destino y Cerca de
         */
        public void solicitarServicio() {
            // Not cancelable, so only the request or cancel layouts can close this dialog.
            final Dialog dialog = new Dialog(ctx);
            dialog.setCancelable(false);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_direccion);
            final EditText edit_direccion = (EditText) dialog.findViewById(R.id.text_taxista_nombre);
            final EditText edit_destino = (EditText) dialog.findViewById(R.id.text_destino);
            final EditText edit_cerca_de = (EditText) dialog.findViewById(R.id.text_cerca_de);
            LinearLayout dialog_solicitar = (LinearLayout) dialog.findViewById(R.id.layout_solicitar);
            dialog_solicitar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The address is required; an empty or blank entry shows an error on the field
                    // and leaves the dialog open.
                    if (edit_direccion.getText().toString().trim().equals("")) {
                        edit_direccion.setError(ctx.getString(R.string.direccion_obligatoria));
                    } else {
                        String direccionFinal = edit_direccion.getText().toString().trim();
                        // These locals shadow the static destino and cerca_de fields; both are
                        // optional and may be empty strings.
                        String destino = edit_destino.getText().toString().trim();
                        String cerca_de = edit_cerca_de.getText().toString().trim();
                        ObjectMapper mapper = new ObjectMapper();
                        // The dialog is dismissed before the activity starts so it does not stay
                        // behind the new screen.
                        dialog.dismiss();
                        Intent i = new Intent(ctx, ServicioActivity.class);
                        i.putExtra("direccion", direccionFinal);
                        i.putExtra("destino", destino);
                        i.putExtra("cerca_de", cerca_de);
                        // The "service" flag is always true on this path.
                        i.putExtra("service", true);
                        try {
                            // If serialisation fails, the taxista extra is omitted but
                            // ServicioActivity is still started.
                            i.putExtra("taxista", mapper.writeValueAsString(taxista));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        ctx.startActivity(i);
                    }
                }
            });

            LinearLayout dialog_cancelar = (LinearLayout) dialog.findViewById(R.id.layout_cancelar);
            dialog_cancelar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }

    }


    /*
     * Envia la placa y la posicion al servidor y guarda el token recibido
     */
    public static void post(final String placa, final double latitud, final double longitud, final View v) {

        // Relies on ctx having been set by a constructed adapter, since this static method has no
        // context of its own.
        pref = ctx.getSharedPreferences("MyPref", Context.MODE_PRIVATE);

        System.out.println("Iniciar Turno");
        // Empties the whole cache of the shared request queue before this request is added.
        AppController.getInstance().getRequestQueue().getCache().clear();
        StringRequest sr = new StringRequest(Request.Method.POST, "https://mivanix-server.example/mivanix/clientes/ListarMisConductoresElegidos", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The progress dialog is dismissed on both the success and the error path.
                progressDialog.dismiss();
                // Replaces the shared GPSTracker with one built from the view's root context.
                gps = new GPSTracker(v.getRootView().getContext());
                LocationManager manager = (LocationManager) v.getRootView().getContext().getSystemService(Context.LOCATION_SERVICE);
                if (gps.canGetLocation()) {

                    gps.getLatitude();
                    gps.getLongitude();
                }
                // The GPSTracker service is started only when the GPS provider is enabled; the
                // network provider alone does not start it.
                if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    v.getRootView().getContext().startService(new Intent(ctx, GPSTracker.class));
                }

                System.out.println("RESPUESTA " + response);
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                // networkResponse is null when no HTTP reply arrived, such as on a timeout, so
                // only real HTTP errors reach the status check, and only 400 is logged.
                if (error.networkResponse != null) {
                    if (error.networkResponse.statusCode == 400) {
                        System.out.println("ERROR AL ENVIAR O CON EL SERVIDOR");
                    }
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Sent as a form body; pushid is the Parse installation id with the prefix "us_".
                Map<String, String> params = new HashMap<>();
                params.put("latitud", Double.toString(latitud));
                params.put("longitud", Double.toString(longitud));
                params.put("placa", placa);
                params.put("pushid", "us_" + ParseInstallation.getCurrentInstallation().getInstallationId());
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("X-TOKEN-AUTH", pref.getString("token", ""));
                // Form-encoded content type to match the body built in getParams.
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }


            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                Map<String, String> headers = response.headers;
                SharedPreferences.Editor editor = pref.edit();
                String token = headers.get("X-TOKEN-AUTH");
                editor.putString("token", token);
                String[] headerUser = token.split("\\.");

                //decodificamos el primer heder de user
                byte[] data = Base64.decode(headerUser[0], Base64.DEFAULT);
                usuario = new String(data);
                editor.putString("usuario", usuario);
                // commit writes synchronously, which is acceptable here because this method runs
                // off the main thread.
                editor.commit();
                // The body is parsed by StringRequest's default handling only after the
                // preferences are updated.
                return super.parseNetworkResponse(response);

            }

        };

        AppController.getInstance().addToRequestQueue(sr);
    }

    /**
     * Provider flags recorded by getLocation; they keep their last values between calls.
     */
    static boolean isGPSEnabled = false;
    static boolean isNetworkEnabled = false;
    static boolean canGetLocation = false;

    // Declaring a Location Manager
    public static LocationManager locationManager;

    /**
     * Returns a last known location, not a fresh fix, and may return null. The network provider is
     * tried first, and GPS is read only when no location is held at that point. Because location
     * is static, when the network provider is off a value from an earlier call is returned
     * unchanged and GPS is not queried.
     */
    public static Location getLocation() {
        try {
            locationManager = (LocationManager) ctx.getApplicationContext()
                    .getSystemService(Context.LOCATION_SERVICE);

            // Getting GPS status
            isGPSEnabled = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);

            // Getting network status
            isNetworkEnabled = locationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // With both providers off nothing is read and the stored location is returned as it
            // is.
            if (!isGPSEnabled && !isNetworkEnabled) {
                // No network provider is enabled
            } else {
                // Set to true here, but this method never sets it back to false.
                canGetLocation = true;
                // First get location from Network Provider
                if (isNetworkEnabled) {
                    Log.d("Network", "Network");
                    if (locationManager != null) {
                        // Can overwrite an earlier location with null when the network provider
                        // has no last fix, which then lets the GPS branch run.
                        location = locationManager
                                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                        if (location != null) {
                            latitude = location.getLatitude();
                            longitude = location.getLongitude();
                        }
                    }
                }
                // If GPS enabled, get latitude/longitude using GPS Services
                if (isGPSEnabled) {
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
            // Any exception, such as a SecurityException when location permission is missing, is
            // printed and the current stored location is returned.
            e.printStackTrace();
        }

        return location;
    }

    /**
     * Updated only when a non-null location is found, so after a failed read they keep the
     * previous values.
     */
    static double latitude; // latitude
    static double longitude; // longitude
    static Location location; // location
}
