/*
 * Shows chosen drivers in a RecyclerView and lets the user send one of them a reservation as a
 * Parse push. The constructor stores the list, context, JSON payload and both dialogs in static
 * fields, which the nested view holder reads when a card is clicked. The click opens a
 * confirmation; accepting sends the push, closes both dialogs and switches the home screen view.
 * Static helpers POST the user's position with the saved auth token, replace that token from the
 * response header, and read the last known location from the system providers.
 */
package com.mivanix.app.adapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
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
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.mivanix.app.cliente.AppController;
import com.mivanix.app.cliente.ConductorElegidoActivity;
import com.mivanix.app.cliente.HomeActivity;
import com.mivanix.app.cliente.R;
import com.mivanix.app.cliente.ServicioActivity;
import com.mivanix.app.model.Taxista;
import com.mivanix.app.service.GPSTracker;
import com.koushikdutta.ion.Ion;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.parse.SendCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Binds each Taxista to a card_taxista_elegido row; all state it shares with its holders is
 * static, so the most recently constructed adapter's values apply to every holder and to the
 * static methods.
 */
public class TaxistaAdapterReserva extends
		RecyclerView.Adapter<TaxistaAdapterReserva.TaxistaViewHolder> {
	/**
	 * Backing list for getItemCount and onBindViewHolder; the constructor sets it, and elegidos,
	 * to the same list object.
	 */
	private static ArrayList<Taxista> items;
	private static ArrayList<Taxista> elegidos;
	static ConductorElegidoActivity cea;
	/**
	 * Created in the constructor; only the callbacks of post dismiss it.
	 */
	private static ProgressDialog progressDialog;
	private static SharedPreferences pref;
	private static Context ctx;
	/**
	 * Push payload; every reservation push sends this one object.
	 */
	private static JSONObject jsonObject;
	/**
	 * Holds the decoded first segment of the latest auth token; it is set in parseNetworkResponse
	 * and also saved under "usuario".
	 */
	public static String usuario = "";
	// flag for GPS status
	static boolean isGPSEnabled = false;
	// flag for network status
	static boolean isNetworkEnabled = false;

	// flag for location availability
	static boolean canGetLocation = false;

	/**
	 * Last location from getLocation; it stays set between calls, and a non-null value makes later
	 * calls skip the GPS read.
	 */
	static Location location; // location
	static double latitude; // latitude
	static double longitude;
	private static GPSTracker gps;
	public static LocationManager locationManager;
	private static Dialog dialogReserva;
	private static Dialog dialogElegido;

	/**
	 * The context must be a HomeActivity, because enviarPush casts it to one to change the screen.
	 */
	public TaxistaAdapterReserva(ArrayList<Taxista> items, Context ctx,
			JSONObject jsonObject, Dialog dialogReserva, Dialog dialogElegido) {
		this.items = items;
		this.elegidos = items;
		this.ctx = ctx;
		this.jsonObject = jsonObject;
		gps = new GPSTracker(ctx);
		this.dialogReserva = dialogReserva;
		this.dialogElegido = dialogElegido;

		// Writes "elegido" into the caller's JSONObject itself, so every push sent through this
		// adapter carries it.
		try {
			jsonObject.put("elegido", "true");
		} catch (JSONException e1) {

			e1.printStackTrace();
		}
		progressDialog = new ProgressDialog(ctx);
	}

	/**
	 * Holds one card's views and the Taxista bound to it; taxista is set in onBindViewHolder,
	 * before any click can reach onClick.
	 */
	public static class TaxistaViewHolder extends
			RecyclerView.ViewHolder implements
			View.OnClickListener {
		public TextView nombre;
		public TextView identificacion;
		public TextView telefono;
		public TextView estado;
		public ImageView imagen;
		public Taxista taxista;

		public TaxistaViewHolder(View v) {
			super(v);
			// The whole card is clickable, so a tap anywhere on the row reaches onClick.
			v.setOnClickListener(this);
			nombre = (TextView) v.findViewById(R.id.nombre);
			identificacion = (TextView) v.findViewById(R.id.identificacion);
			telefono = (TextView) v.findViewById(R.id.telefono);
			estado = (TextView) v.findViewById(R.id.estado);
			imagen = (ImageView) v.findViewById(R.id.imagen);

		}

		@Override
		public void onClick(View v) {
			// A driver with no turno gives no push id, so the user only sees an information
			// message.
			if (taxista.getTurno() == null) {
				dialog("Taxista no disponible");
			} else {
				TextView myMsg;
				myMsg = new TextView(ctx);

				myMsg.setText("Confirme la solicitud de reserva");
				myMsg.setPadding(16, 16, 16, 16);
				myMsg.setTextColor(Color.BLACK);

				myMsg.setTextSize(16);
				myMsg.setGravity(Gravity.CENTER);
				AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
				builder.setIcon(R.drawable.cellphone82);
				builder.setView(myMsg);
				// The negative button, labelled "Aceptar", sends the reservation; the positive
				// "Cancelar" button only closes the dialog.
				builder.setNegativeButton("Aceptar",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								enviarPush(taxista.getTurno().getPushId());

							}
						});
				builder.setPositiveButton("Cancelar",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						});
				builder.show();
			}

		}

		/**
		 * Sends the push in the background, then closes both dialogs and calls displayView(0) at
		 * once, without waiting for the result. The success or error toast appears later, from the
		 * callback.
		 */
		public void enviarPush(String pushId) {
			ParsePush push = new ParsePush();
			// The driver's push id serves as the channel name, so only installations subscribed to
			// that channel get the push.
			push.setChannel(pushId);
			push.setData(jsonObject);
			push.sendInBackground(new SendCallback() {

				@Override
				public void done(ParseException e) {
					if (e == null) {
						Log.d("push", "success!");
						Toast.makeText(ctx, "Reserva ha sido enviada",
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(ctx, "Error al enviar la reserva",
								Toast.LENGTH_SHORT).show();
						Log.d("push", "failure");
					}
				}
			});
			Log.d("Enviando reserva", "Reserva eniada");
			dialogElegido.dismiss();
			dialogReserva.dismiss();
			((HomeActivity) ctx).displayView(0);
		}

		/**
		 * Shows mensaje with a single neutral OK button. The click listener built here is never
		 * attached to the dialog.
		 */
		public void dialog(String mensaje) {

			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:

						break;

					case DialogInterface.BUTTON_NEGATIVE:
						// No button clicked

						break;
					}
				}
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setIcon(R.drawable.cellphone82);
			builder.setTitle(R.string.informacion);
			builder.setMessage(mensaje).setNeutralButton(R.string.ok, null);

			builder.show();
		}

		

		/**
		 * Asks for a pickup address, an optional destination and an optional "cerca de" hint, then
		 * opens ServicioActivity with them. Nothing in this document calls it.
		 */
		public void solicitarServicio() {
			final Dialog dialog = new Dialog(ctx);
			// The dialog cannot be dismissed with back or an outside tap, so it closes only
			// through the two layout buttons.
			dialog.setCancelable(false);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			dialog.setContentView(R.layout.dialog_direccion);
			final EditText edit_direccion = (EditText) dialog
					.findViewById(R.id.text_taxista_nombre);
			final EditText edit_destino = (EditText) dialog
					.findViewById(R.id.text_destino);
			final EditText edit_cerca_de = (EditText) dialog
					.findViewById(R.id.text_cerca_de);
			LinearLayout dialog_solicitar = (LinearLayout) dialog
					.findViewById(R.id.layout_solicitar);
			dialog_solicitar.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// An address that is empty once trimmed shows the required-field error and
					// leaves the dialog open.
					if (edit_direccion.getText().toString().trim().equals("")) {
						edit_direccion
								.setError(ctx.getString(R.string.direccion_obligatoria));
					} else {
						String direccionFinal = edit_direccion.getText()
								.toString().trim();
						String destino = edit_destino.getText().toString()
								.trim();
						String cerca_de = edit_cerca_de.getText().toString()
								.trim();
						// Jackson turns the Taxista into a JSON string so it can travel as a
						// String extra.
						ObjectMapper mapper = new ObjectMapper();
						dialog.dismiss();

						Intent i = new Intent(ctx, ServicioActivity.class);
						i.putExtra("direccion", direccionFinal);
						i.putExtra("destino", destino);
						i.putExtra("cerca_de", cerca_de);
						i.putExtra("service", true);

						// If serialization throws, the activity still starts, just without the
						// "taxista" extra.
						try {
							i.putExtra("taxista",
									mapper.writeValueAsString(taxista));
						} catch (IOException e) {

							e.printStackTrace();
						}
						ctx.startActivity(i);

					}

				}
			});
			LinearLayout dialog_cancelar = (LinearLayout) dialog
					.findViewById(R.id.layout_cancelar);
			dialog_cancelar.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			dialog.show();

		}
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public TaxistaViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		// Inflates with attachToRoot false so the RecyclerView can attach the row itself.
		View v = LayoutInflater.from(viewGroup.getContext()).inflate(
				R.layout.card_taxista_elegido, viewGroup, false);
		return new TaxistaViewHolder(v);
	}

	@Override
	public void onBindViewHolder(TaxistaViewHolder viewHolder, int position) {
		// Reloads the preferences on every bind, so the image request uses the newest saved token.
		pref = ctx.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
		viewHolder.taxista = items.get(position);
		viewHolder.nombre.setText(items.get(position).getNombre() + " "
				+ items.get(position).getApellido());
		viewHolder.identificacion
				.setText(items.get(position).getIdentificacion());
		viewHolder.telefono.setText(items.get(position).getCelular());
		viewHolder.estado.setText(items.get(position).getEstado());
		// Loads the driver's photo by id and sends the saved token as X-TOKEN-AUTH. The same
		// drawable serves as placeholder and error image, so a failed load looks like a photo that
		// has not loaded yet.
		Ion.with(ctx)
				.load("https://server.example/mivanix/perfil/Foto/Usuario?id="
						+ items.get(position).getId()).setHeader("X-TOKEN-AUTH", pref.getString("token", "")).
				withBitmap().placeholder(R.drawable.profile27).error(R.drawable.profile27)
				.intoImageView(viewHolder.imagen);
	}

	/**
	 * Posts plate, coordinates and push id as form fields. Volley runs parseNetworkResponse on its
	 * worker thread before onResponse runs on the main thread, so the new token is saved before
	 * the success handling. Both outcomes dismiss progressDialog. v supplies the context used for
	 * GPS.
	 */
	public static void post(final String placa, final double latitud,
			final double longitud, final View v) {
		pref = ctx.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
		System.out.println("Iniciar Turno");
		// Clears Volley's whole cache before the request, so no cached response can be returned.
		AppController.getInstance().getRequestQueue().getCache().clear();
		StringRequest sr = new StringRequest(Method.POST,
				"https://server.example/mivanix/clientes/ListarMisConductoresElegidos",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						progressDialog.dismiss();
						gps = new GPSTracker(v.getRootView().getContext());

						LocationManager service = (LocationManager) v
								.getRootView().getContext()
								.getSystemService(Context.LOCATION_SERVICE);

						if (gps.canGetLocation()) {

							double latitude = gps.getLatitude();
							double longitude = gps.getLongitude();

						}

						// Starts the GPSTracker service only when the GPS provider is on; with
						// only network location enabled, no service starts.
						if (service
								.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
							v.getRootView()
									.getContext()
									.startService(
											new Intent(ctx, GPSTracker.class));
						}

						System.out.println("RESPUESTA " + response);

					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						progressDialog.dismiss();

						// A failure without an HTTP response, such as a timeout, has a null
						// networkResponse, so only status 400 is logged.
						if (error.networkResponse != null) {
							if (error.networkResponse.statusCode == 400)

								System.out.println("ERROR AL ENVIAR O CON EL SERVIDOR");
						}

					}

				}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				// the POST parameters:
				params.put("latitud", Double.toString(latitud));
				params.put("longitud", Double.toString(longitud));
				params.put("placa", placa);
				// The "us_" prefix is joined to this device's Parse installation id.
				params.put("pushid", "us_"
						+ ParseInstallation.getCurrentInstallation()
								.getInstallationId());
				return params;
			}

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("X-TOKEN-AUTH", pref.getString("token", ""));
				params.put("Content-Type", "application/x-www-form-urlencoded");

				return params;
			}

			@Override
			protected Response<String> parseNetworkResponse(NetworkResponse response) {
				// The token in the response header replaces the stored one. For a token "a.b.c",
				// split("\\.") gives "a" as headerUser[0], and only that part is decoded.
				Map<String, String> headers = response.headers;
				Editor editor = pref.edit();
				String token = headers.get("X-TOKEN-AUTH");
				editor.putString("token", token);
				// the user data is the Base64-encoded first segment of the token
				String[] headerUser = token.split("\\.");
				byte[] data = Base64.decode(headerUser[0], Base64.DEFAULT);
				usuario = new String(data);
				editor.putString("usuario", usuario);
				// commit writes the preferences synchronously on the worker thread, so they are
				// saved before the response is handed on.
				editor.commit();
				// The parent method builds the String body that onResponse receives.
				return super.parseNetworkResponse(response);
			}

		};

		AppController.getInstance().addToRequestQueue(sr);

	}

	/**
	 * Reads the last known fix from the network provider, then from GPS only if location is still
	 * null. It asks for no updates, so the result may be stale or null.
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

			// With both providers off, canGetLocation keeps its earlier value and location is
			// returned unchanged.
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
			// Any exception, for example a SecurityException when location permission is missing,
			// is printed, and the previous location is returned.
			e.printStackTrace();
		}

		return location;
	}

}
