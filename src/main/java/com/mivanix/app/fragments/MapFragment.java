/*
 * Shows the customer's map screen for requesting a taxi. The map reverse-geocodes its center into
 * a pickup address, and the screen also holds a pulsing request button, a countdown progress bar
 * and a panel with the assigned driver's details. Ride state lives in the private
 * SharedPreferences file "MyPref" (inService, tiempo, esperando and the taxi_* keys), which the
 * static finishService and the instance methods read and write. progresoManual starts
 * ForegroundService and registers a local broadcast receiver that drives the bar and the label;
 * cancelado, disappear, esperandoInicioDeServicio and inicioServicio switch the screen between
 * idle, waiting and riding. onCreateView must run first, because it binds every view, the map and
 * the preferences the other methods use.
 */
package com.mivanix.app.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.mivanix.app.cliente.AppController;
import com.mivanix.app.cliente.HomeActivity;
import com.mivanix.app.cliente.R;
import com.mivanix.app.cliente.ServicioActivity;
import com.mivanix.app.map.GetDirectionsAsyncTask2;
import com.mivanix.app.model.Turno;
import com.mivanix.app.service.ForegroundService;
import com.mivanix.app.service.GPSTracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.koushikdutta.ion.Ion;
import com.parse.ParseInstallation;
import com.parse.ParsePush;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapFragment extends Fragment {
    private static String TAG = MapFragment.class.getSimpleName();
    private GoogleMap googleMap;
    MapView mMapView;
    LocationManager mLocationManager;
    List<Address> addresses;
    Intent startIntent;
    private ProgressBar progressTaxi = null;
    /**
     * textView_tiempo is bound only in progresoEnInicio, so the receiver and progresoManual rely
     * on onCreateView having made that call; text_esperando stays null until
     * esperandoInicioDeServicio builds it.
     */
    TextView textView_tiempo,text_esperando,placa,telefono,nombre;
    View vista;
    /**
     * handler and r hold the repeating button animation started by loopButton; onDestroy needs
     * both to stop it, so loopButton must have run before the fragment is destroyed.
     */
    Handler handler;
    public ImageView btn_solicitar_servicio,btn_cancelar_servicio,btn_enviar_mensaje;
    Runnable r;
    Circle myCircle;
    RelativeLayout layout_button_servicios,layout_padre,relativeLayout;
    Geocoder geocoder;
    LinearLayout dialog_solicitar,dialog_cancelar,layout_taxista;
    EditText edit_direccion,edit_destino,edit_cerca_de;
    TextView text_direccion;
    ImageView foto_taxista;
    /**
     * Static so that finishService can reach it without an instance; it is null until onCreateView
     * has run once, so finishService needs that call to have happened first.
     */
    static SharedPreferences pref;
    // Stores the previously calculated route, so it can be removed
    // before adding the new one
    private Polyline newPolyline;
    Location location;
    private HashMap<Marker, Turno> eventMarkerMap;

    /**
     * Resets the ride countdown: it writes 0 to min, sec and tiempo and stores inService as false.
     * It then pushes a final onTick(0) to the service's countdowntimer before cancelling it, so
     * the last update shown is a zero state rather than the previous remaining time. It needs
     * ForegroundService.countdowntimer to exist already.
     */
    public static void finishService() {

        long  tiempo = 0;

        System.out.println("TIEMPO DE LLEGADA "+ tiempo);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong("min",tiempo);
        editor.putLong("sec",tiempo);
        editor.putBoolean("inService",false);
        editor.putInt("tiempo",(int)tiempo);
        editor.commit();
        ForegroundService.countdowntimer.onTick(0);
        ForegroundService.countdowntimer.cancel();
    }

    /**
     * Receives the countdown broadcasts, which carry the label text in the mensaje extra and the
     * bar value in progress (0 when absent). It is registered by progresoManual or
     * progresoEnInicio and unregistered in onDestroy.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent ) {
            String tiempoRestante = intent.getStringExtra( "mensaje" );
            int progress = intent.getIntExtra("progress",0);
            textView_tiempo.setText( tiempoRestante );
            progressTaxi.setProgress(progress);
            // A missing inService key counts as still in service. Once the flag is false, each
            // update also wipes the map's markers and route and hides the label and bar.
            if(pref.getBoolean("inService", true) == false){

                googleMap.clear();
                textView_tiempo.setVisibility(View.INVISIBLE);
                progressTaxi.setVisibility(View.INVISIBLE);
            }
        }

    };



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Order matters here: pref and the three buttons are bound before progresoEnInicio, which
        // reads the flag and sets the buttons' visibility. loopButton then creates the handler
        // that onDestroy uses.
        vista = inflater.inflate(R.layout.activity_maps, container, false);
        progressTaxi = (ProgressBar) vista.findViewById(R.id.progressBar);
        layout_padre = (RelativeLayout) vista.findViewById(R.id.relative_padre);
        layout_button_servicios = (RelativeLayout) vista.findViewById(R.id.layout_button_servicios);
        geocoder = new Geocoder(getActivity(), Locale.getDefault());
        pref = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);

        layout_taxista = (LinearLayout) vista.findViewById(R.id.linear_taxista);
        layout_taxista.bringToFront();
        layout_taxista.setVisibility(View.INVISIBLE);

        foto_taxista = (ImageView) vista.findViewById(R.id.image_taxista);
        nombre = (TextView) vista.findViewById(R.id.text_nombre);
        placa =  (TextView) vista.findViewById(R.id.text_placa);
        telefono =  (TextView) vista.findViewById(R.id.text_telefono);

        btn_enviar_mensaje = (ImageView) vista.findViewById(R.id.btn_enviar_mensaje);
        btn_enviar_mensaje.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mostrarMensaje();
            }
        });
        btn_cancelar_servicio = (ImageView) vista.findViewById(R.id.btn_cancelar_servicio);
        btn_cancelar_servicio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelarServicio();
            }
        });
        btn_solicitar_servicio = (ImageView) vista.findViewById(R.id.btn_solicitar_servicio);
        btn_solicitar_servicio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                solicitarServicio();
            }
        });

        text_direccion = (TextView) vista.findViewById(R.id.text_taxista_nombre);

        mMapView = (MapView) vista.findViewById(R.id.map);
        mMapView.onCreate(savedInstanceState);
        mMapView.onResume();// needed to get the map to display immediately

        // An initialisation failure is only printed; the map is still fetched and used below.
        try {
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        googleMap = mMapView.getMap();

        // Turns on the device location layer; findDirections and animateCamera read getMyLocation
        // from it and do nothing while it has no fix.
        googleMap.setMyLocationEnabled(true);


        googleMap.getUiSettings().setZoomControlsEnabled(true);

        googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

            @Override
            public void onCameraChange(CameraPosition position) {
                // Every camera move reverse-geocodes the new center, so the pickup label follows
                // wherever the user drags the map.
                LatLng center = position.target;
                double lat = center.latitude;
                double lng = center.longitude;

                // Clears the whole cache of the shared request queue, not only geocode entries, so
                // each lookup goes to the network again.
                AppController.getInstance().getRequestQueue().getCache().clear();
                String url = "https://maps.googleapis.com/maps/api/geocode/json?latlng=" + lat+","+lng+"&sensor=false&region=Lan&language=es";

                JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                        url, null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {

                                try {
                                    // Parsing json object response

                                    JSONArray results = response.getJSONArray("results");
                                    //Obtenemos el primer resultado de "results"
                                    JSONObject firstResult = results.getJSONObject(0);
                                    //obtenemos la direccion formateada del primer resultado
                                    String address = firstResult.getString("formatted_address");
                                    // Only the text before the first comma is kept; for example
                                    // "Calle 10 #5-20, Centro" becomes "Calle 10 #5-20". An empty
                                    // results array makes getJSONObject(0) throw JSONException,
                                    // which is printed and leaves the label unchanged.
                                    String[] parts = address.split(",");
                                    //Añadimos la direccion a nuestro campo de texto
                                    text_direccion.setText(parts[0]);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network or HTTP errors are only logged, and the label keeps its previous
                        // address.
                        VolleyLog.d(TAG, "Error: " + error.getMessage());
                    }
                });

                // Adding request to request queue
                AppController.getInstance().addToRequestQueue(jsonObjReq);
            }
        });



        // Holds the most accurate cached fix across the enabled providers; it may be null when no
        // provider has one.
        location = getLastKnownLocation();

        //para mostrar el progress
        progresoEnInicio();

        loopButton();
        Log.d("Sin esperar","Create Sin esperar......");
        return vista;
    }



    @Override
    public void onResume(){
        super.onResume();
        mMapView.onResume();
        // The esperando flag defaults to false. When it is true, the driver panel is filled from
        // preferences before the camera is moved.
        Boolean esperando = pref.getBoolean("esperando", false);
        if(esperando){
            mostrarTaxista();
            AsyncTask<Void, Void, Void> voidAsyncTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    try {

                        ProgressDialog progressDialog = new ProgressDialog(getActivity());

                        progressDialog.setMessage(getString(R.string.esperando_respuesta));
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.show();

                        Thread.sleep(30 * 1000);
                        progressDialog.dismiss();
                    } catch (InterruptedException e) {
                        Log.e(TAG, "thread interrupted", e);
                    }
                    return null;
                }
            };
        }else{
            Log.d("Sin esperar","Sin esperar......");
        }


        // Re-centres the map on the tracker's coordinates and zooms to level 16 on every resume.
        GPSTracker gpsTracker = new GPSTracker(getActivity(),1);
        double lat=gpsTracker.getLatitude();
        double lng =gpsTracker.getLongitude();
        LatLng latLng = new LatLng(lat,lng);
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
        googleMap.animateCamera(CameraUpdateFactory.zoomTo(16.0f));

    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
        // Unlike onResume, this moves the camera only when the tracker returns a non-null
        // Location.
        GPSTracker gpsTracker = new GPSTracker(getActivity(),1);
        if (gpsTracker.getLocation() != null) {
            LatLng latLng = new LatLng(gpsTracker.getLocation().getLatitude(),gpsTracker.getLocation().getLongitude());
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
            googleMap.animateCamera(CameraUpdateFactory.zoomTo(16.0f));
        }
    }

    @Override
    public void onDestroy() {
        // Stops the repeating animation and unregisters the countdown receiver before the map view
        // is destroyed.
        handler.removeCallbacks(r);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
        mMapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    /**
     * The View argument is ignored. Nothing happens until the map has a my-location fix; then the
     * camera animates to that point at zoom 16.
     */
    public void animateCamera(View view){
        if (googleMap.getMyLocation() != null){
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(googleMap.getMyLocation().getLatitude(), googleMap.getMyLocation().getLongitude()),16));
        }
    }


    /**
     * Drops a marker at the turn's reported position, titled with the taxi's plate, and returns it
     * so a caller can move or remove it later. It reads the map through mMapView rather than the
     * googleMap field.
     */
    public Marker placeMarker(Turno turnoTaxista){
        LatLng updatedPosition = new LatLng(turnoTaxista.getPosicion().getLatitud(),turnoTaxista.getPosicion().getLongitud());
        return this.mMapView.getMap().addMarker(new MarkerOptions().position(updatedPosition).title(turnoTaxista.getTaxi().getPlaca()));
    }

    /**
     * Asks every enabled provider for its cached fix and keeps the one with the smallest accuracy
     * radius; for example, a 30 m network fix beats a 50 m GPS fix. Providers without a fix are
     * skipped, and null is returned when none has one.
     */
    private Location getLastKnownLocation() {
        mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = mLocationManager.getProviders(true);
        Location bestLocation = null;
        for (String provider : providers) {
            Location l = mLocationManager.getLastKnownLocation(provider);
            if (l == null) {
                continue;
            }
            if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = l;
            }
        }
        return bestLocation;
    }

    /**
     * Starts the ride countdown. The duration in seconds becomes milliseconds plus one extra
     * minute: 120 s gives 120*1000+60000 = 180000. That total is both the bar maximum and the
     * tiempo extra sent to ForegroundService. The int arithmetic overflows for durations above
     * about 2147423 seconds.
     */
    public void progresoManual(int duracion_segundos) {

        final int tiempo = (duracion_segundos*1000)+60000;

        System.out.println("TIEMPO DE LLEGADA "+ tiempo);
        // The same millisecond total is stored under min, sec and tiempo; progresoEnInicio later
        // reads tiempo back as the bar maximum. inService is written as false here.
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong("min",tiempo);
        editor.putLong("sec",tiempo);
        editor.putBoolean("inService",false);
        editor.putInt("tiempo",tiempo);
        editor.commit();
        startIntent = new Intent(getActivity(), ForegroundService.class);
        startIntent.setAction("com.truiton.foregroundservice.action.startforeground");
        startIntent.putExtra("tiempo",new Long(tiempo));
        progressTaxi.setMax(tiempo);
        Drawable customDrawable = getResources().getDrawable(R.drawable.custom_progress_bar);
        progressTaxi.setProgressDrawable(customDrawable);
        btn_solicitar_servicio.setVisibility(View.INVISIBLE);
        btn_cancelar_servicio.setVisibility(View.VISIBLE);
        btn_enviar_mensaje.setVisibility(View.VISIBLE);
        textView_tiempo.setVisibility(View.VISIBLE); //para mostrar contador descendente
        progressTaxi.setVisibility(View.VISIBLE); //para mostrar el progress
        getActivity().startService(startIntent);

        // Listens for the speedExceeded action in the default category; progresoEnInicio registers
        // this same receiver object with an identical filter.
        IntentFilter filter = new IntentFilter();
        filter.addAction( "speedExceeded" );
        filter.addCategory( Intent.CATEGORY_DEFAULT );
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, filter);

    }
    /**
     * Opens a dialog that cannot be dismissed by back or outside touches, prefilled from the map's
     * address label. Only a non-blank address starts ServicioActivity for result with request code
     * 1, passing direccion, destino and cerca_de as extras.
     */
    public void solicitarServicio(){
        final Dialog dialog = new Dialog(getActivity());
        dialog.setCancelable(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_direccion);
        edit_direccion = (EditText) dialog.findViewById(R.id.text_taxista_nombre);
        edit_destino = (EditText) dialog.findViewById(R.id.text_destino);
        edit_cerca_de = (EditText) dialog.findViewById(R.id.text_cerca_de);
        String direccion = text_direccion.getText().toString();
        // Keeps the label up to and including its first hyphen, so "Cra 7 #12-34" becomes "Cra 7
        // #12-". With no hyphen, indexOf returns -1, the end index is 0 and the field starts
        // empty.
        edit_direccion.setText(direccion.substring(0 ,direccion.indexOf("-")+1));
        edit_direccion.setError("Complete su dirección");
        dialog_solicitar = (LinearLayout) dialog.findViewById(R.id.layout_solicitar);
        dialog_solicitar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Whitespace-only input counts as empty and keeps the dialog open with an error on
                // the field.
                if(edit_direccion.getText().toString().trim().equals("")){
                    edit_direccion.setError(getString(R.string.direccion_obligatoria));
                }else{
                    String direccionFinal = edit_direccion.getText().toString().trim();
                    String destino = edit_destino.getText().toString().trim();
                    String cerca_de = edit_cerca_de.getText().toString().trim();
                    dialog.dismiss();
                    Intent i = new Intent(getActivity(),ServicioActivity.class);
                    i.putExtra("direccion",direccionFinal);
                    i.putExtra("destino",destino);
                    i.putExtra("cerca_de",cerca_de);
                    startActivityForResult(i, 1);
                }
            }
        });
        dialog_cancelar = (LinearLayout) dialog.findViewById(R.id.layout_cancelar);
        dialog_cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });
        dialog.show();
    }

    /**
     * Restores the countdown UI whenever the view is created. If inService is true, the bar
     * maximum comes from the stored tiempo (0 if absent) and the receiver is registered again so
     * updates resume. Otherwise the cancel and message buttons, the label and the bar start
     * hidden.
     */
    public void progresoEnInicio() {
        textView_tiempo = (TextView) vista.findViewById(R.id.text_tiempo);
        progressTaxi = (ProgressBar) vista.findViewById(R.id.progressBar);

        Drawable customDrawable = getResources().getDrawable(R.drawable.custom_progress_bar);

        if(pref.getBoolean("inService", false)){
            btn_solicitar_servicio.setVisibility(View.INVISIBLE);

            progressTaxi.setMax(pref.getInt("tiempo",0));
            progressTaxi.setProgressDrawable(customDrawable);

            IntentFilter filter = new IntentFilter();
            filter.addAction( "speedExceeded" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, filter);

        }else{
            btn_cancelar_servicio.setVisibility(View.INVISIBLE);
            btn_enviar_mensaje.setVisibility(View.INVISIBLE);
            textView_tiempo.setVisibility(View.INVISIBLE);
            progressTaxi.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The runnable re-posts itself after each run, so the request button plays a one-second Tada
     * animation every three seconds until onDestroy removes the callback.
     */
    public void loopButton(){
        handler = new Handler();
        r = new Runnable() {
            public void run() {
                animar(vista.findViewById(R.id.btn_solicitar_servicio),Techniques.Tada,1000);
                handler.postDelayed(this, 3000);
            }
        };
        handler.postDelayed(r, 3000);
    }

    /**
     * speed is passed to YoYo as the animation duration in milliseconds.
     */
    public void animar(View v,Techniques techniques,int speed){
        YoYo.with(techniques)
                .duration(speed)
                .playOn(v);
    }

    /**
     * Does nothing without a my-location fix. Otherwise it packs origin, destination and travel
     * mode as strings under fixed keys and hands them to GetDirectionsAsyncTask2, which is given
     * this fragment.
     */
    public void findDirections(double toPositionDoubleLat, double toPositionDoubleLong, String mode)
    {
        if (googleMap.getMyLocation() == null) {
            return; // sin posición no hay ruta desde el cliente
        }
        Map<String, String> map = new HashMap<String, String>();
        map.put("user_current_lat", String.valueOf(googleMap.getMyLocation().getLatitude()));
        map.put("user_current_long", String.valueOf(googleMap.getMyLocation().getLongitude()));
        map.put("destination_lat", String.valueOf(toPositionDoubleLat));
        map.put("destination_long", String.valueOf(toPositionDoubleLong));
        map.put("directions_mode", mode);

        GetDirectionsAsyncTask2 asyncTask = new GetDirectionsAsyncTask2(this);
        asyncTask.execute(map);
    }

    /**
     * Draws the route as a red polyline, 5 pixels wide, through the points in list order. The
     * previous route is removed first, so at most one route from this method stays on the map.
     */
    public void handleGetDirectionsResult(ArrayList<LatLng> directionPoints)
    {
        PolylineOptions rectLine = new PolylineOptions().width(5).color(Color.RED);

        for(int i = 0 ; i < directionPoints.size() ; i++)
        {
            rectLine.add(directionPoints.get(i));
        }
        // Adding route on the map
        if(newPolyline != null)
        {
            newPolyline.remove();
        }
        newPolyline = googleMap.addPolyline(rectLine);
    }

    /**
     * Adds a marker titled Taxi without keeping a reference, so only a googleMap.clear call
     * removes it.
     */
    public void addMarker(double latitude, double longitude) {
        System.out.println("ANADIR MARCADOR");
        googleMap.addMarker(new MarkerOptions()
                .position(new LatLng(latitude, longitude))
                .title("Taxi"));
    }

    /**
     * Clears the map as soon as the confirmation dialog opens, whichever button is pressed next.
     * Confirming dismisses the dialog and calls HomeActivity.cancelarServicio; a
     * NullPointerException from that call is only printed. The other button just dismisses the
     * dialog.
     */
    public void cancelarServicio() {
        googleMap.clear();
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_cancelar_servicio);

        dialog_solicitar = (LinearLayout) dialog.findViewById(R.id.layout_solicitar);
        dialog_solicitar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    dialog.dismiss();
                    HomeActivity.cancelarServicio();
                }catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });
        dialog_cancelar = (LinearLayout) dialog.findViewById(R.id.layout_cancelar);
        dialog_cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public void estadoInicial() {
        btn_solicitar_servicio.setVisibility(View.VISIBLE);
    }

    /**
     * Ends the countdown with a final zero tick and pins a waiting message to the bottom of
     * relativeLayout_progress, full width, with margins of 4, 16, 4 and 0 pixels.
     */
    public void esperandoInicioDeServicio(){
         relativeLayout = (RelativeLayout) vista.findViewById(R.id.relativeLayout_progress);
        relativeLayout.setGravity(Gravity.CENTER);

        ForegroundService.countdowntimer.onTick(0);
        ForegroundService.countdowntimer.cancel();

        ProgressBar progressBar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleSmall);
        Drawable customDrawable = getResources().getDrawable(R.drawable.custom_progress_bar);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgressDrawable(customDrawable);
        text_esperando = new TextView(getActivity());
        text_esperando.setBackground(customDrawable);
        text_esperando.setText(R.string.esperando_inicio_servicio);
        text_esperando.setTextColor(Color.BLACK);
        text_esperando.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams params= new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(4,16,4,0);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        text_esperando.setLayoutParams(params);
        // Each call adds another TextView, and text_esperando keeps only the newest one, which is
        // the one inicioServicio removes.
        relativeLayout.addView(text_esperando);

    }

    /**
     * A non-null text_esperando shows that esperandoInicioDeServicio has run, which also set
     * relativeLayout. The cancel and message buttons are hidden only in that case.
     */
    public void inicioServicio(){
        if(text_esperando != null){
            relativeLayout.removeView(text_esperando);
            btn_cancelar_servicio.setVisibility(View.INVISIBLE);
            btn_enviar_mensaje.setVisibility(View.INVISIBLE);

        }

    }

    /**
     * The send button passes the trimmed text, which may be empty, to HomeActivity.enviarMensaje
     * and then closes the dialog; the other button only closes it.
     */
    public void mostrarMensaje() {

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_mensaje);
        TextView view = (TextView) dialog.findViewById(R.id.text_mesaje);
        final EditText editText_mensaje = (EditText) dialog.findViewById(R.id.editText_mensaje);
        dialog_solicitar = (LinearLayout) dialog.findViewById(R.id.layout_solicitar);
        dialog_solicitar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                HomeActivity.enviarMensaje(editText_mensaje.getText().toString().trim());
                dialog.dismiss();

            }
        });
        dialog_cancelar = (LinearLayout) dialog.findViewById(R.id.layout_cancelar);
        dialog_cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();

    }


    /**
     * Sends a Parse push on the channel "us_" followed by sc. The payload carries this
     * installation's id as pushid, the text, and tipo set to mensaje. A JSONException while
     * building is only printed, and whatever fields were filled are still sent in the background.
     */
    public void enviarMensaje(String mensaje,String sc) {

        ParsePush push = new ParsePush();
        push.setChannel("us_"+sc);

        JSONObject obj = new JSONObject();
        try {
            obj.put("pushid",ParseInstallation.getCurrentInstallation().getInstallationId());
            obj.put("mensaje",mensaje);
            obj.put("tipo","mensaje");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        push.setData(obj);
        push.sendInBackground();
    }

    /**
     * Hides the bar, the buttons and the driver panel and stops the timer with a final zero tick.
     * It requires esperandoInicioDeServicio to have run first, because text_esperando is created
     * only there.
     */
    public void disappear(){

        progressTaxi.setVisibility(View.INVISIBLE);
        btn_enviar_mensaje.setVisibility(View.INVISIBLE);
        btn_cancelar_servicio.setVisibility(View.INVISIBLE);
        quitarTaxista();
        ForegroundService.countdowntimer.onTick(0);
        ForegroundService.countdowntimer.cancel();
        text_esperando.setVisibility(View.INVISIBLE);
    }

    /**
     * Returns the screen to idle after a cancellation. finishService zeroes the stored times and
     * stops the timer, the request button reappears, and all markers and routes are cleared.
     */
    public void cancelado() {
        progressTaxi.setVisibility(View.INVISIBLE);
        btn_enviar_mensaje.setVisibility(View.INVISIBLE);
        btn_cancelar_servicio.setVisibility(View.INVISIBLE);
        finishService();
        btn_solicitar_servicio.setVisibility(View.VISIBLE);
        googleMap.clear();
        quitarTaxista();
    }

    /**
     * Fills the driver panel from preferences. The photo is requested with the stored taxi_id and
     * the stored token sent as X-TOKEN-AUTH, showing profile27 while loading and on failure.
     * Missing name, plate or phone values fall back to empty strings after the fixed prefixes.
     */
    public void mostrarTaxista(){
        layout_taxista.setVisibility(View.VISIBLE);
        String urlfoto = "https://api.example/mivanix/perfil/Foto/Usuario?id="+pref.getString("taxi_id","");
        Ion.with(getActivity())
                .load(urlfoto)
                .setHeader("X-TOKEN-AUTH", pref.getString("token", ""))
                .withBitmap()
                .placeholder(R.drawable.profile27)
                .error(R.drawable.profile27)
                .intoImageView(foto_taxista);
        nombre.setText(" "+pref.getString("taxi_nombre",""));
        placa.setText(" Placa: "+pref.getString("taxi_placa",""));
        telefono.setText(" Telefono: "+pref.getString("taxi_celular",""));

    }
    public void quitarTaxista(){
        layout_taxista.setVisibility(View.INVISIBLE);
    }
}
