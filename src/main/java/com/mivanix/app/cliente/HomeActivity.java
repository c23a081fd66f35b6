/*
 * Drives the client's main screen: a navigation drawer swaps a map, profile or booking fragment
 * into one container, or opens dialogs for balance, recharge history, sharing and logout. A
 * broadcast receiver reacts to pushes about a service request. A request goes to the nearest taxi
 * through enviarSiguiente, and esperandoRespuesta then waits 30 seconds. Acceptance, rejection,
 * cancellation and status pushes update the map fragment and the ESTADO value kept in shared
 * preferences. The nearby-taxi list is rebuilt from preferences on every resume, and index walks
 * through it one taxi per retry, while profile photos are taken or picked, previewed in a dialog
 * and posted as multipart data with progress.
 */
package com.mivanix.app.cliente;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alexzh.circleimageview.CircleImageView;
import com.mivanix.app.controller.CalificarTaxista;
import com.mivanix.app.controller.Estado;
import com.mivanix.app.controller.ServicioController;
import com.mivanix.app.fragments.FragmentDrawer;
import com.mivanix.app.fragments.MapFragment;
import com.mivanix.app.fragments.PerfilFragment;
import com.mivanix.app.fragments.ReservaFragment;
import com.mivanix.app.model.Marca;
import com.mivanix.app.model.Modelo;
import com.mivanix.app.model.SolicitudServicio;
import com.mivanix.app.model.Taxi;
import com.mivanix.app.model.Taxista;
import com.mivanix.app.model.Turno;
import com.mivanix.app.model.TurnoPosicion;
import com.mivanix.app.model.Usuario;
import com.mivanix.app.photo.AndroidMultiPartEntity;
import com.mivanix.app.photo.RoundImage;
import com.mivanix.app.service.GPSTracker;
import com.mivanix.app.util.ImageLoader;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.parse.SendCallback;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Esta clase Activity permite al cliente ver el mapa, solicitar servicios,
 * reservar y ver el perfil. Es la principal.
 * 
 */

public class HomeActivity extends ActionBarActivity implements FragmentDrawer.FragmentDrawerListener {

	private static String TAG = HomeActivity.class.getSimpleName();

	private Fragment perfilFragment;
	private Fragment reservaFragment;
	/**
	 * One-based cursor into turnoList: enviarSiguiente reads element index - 1 and then increments
	 * it, and both cargarList and onResume reset it to 1 when a nearby list is stored.
	 */
	private int index;
	/**
	 * Nearby Turno entries built by cargarList; stays null until a non-empty listCercanos has been
	 * parsed, and the retry paths check for null before reading it.
	 */
	List turnoList;
	/**
	 * Raw JSON array text read from the listCercanos preference on each resume; an empty string
	 * means there is no list to parse.
	 */
	private String listCercanos;

	/**
	 * Request codes that route onActivityResult: camera capture, video capture and gallery pick
	 * each get their own code.
	 */
	private static final int CAMERA_CAPTURE_IMAGE_REQUEST_CODE = 100;
	private static final int CAMERA_CAPTURE_VIDEO_REQUEST_CODE = 200;
	private static final int CAMERA_PICK_IMAGE_REQUEST_CODE = 300;
	/**
	 * getOutputMediaFile does not handle this type and returns null for anything other than
	 * MEDIA_TYPE_IMAGE or MEDIA_TYPE_VIDEO.
	 */
	public static final int MEDIA_TYPE_IMAGE_PICK = 3;

	public static final int MEDIA_TYPE_IMAGE = 1;
	public static final int MEDIA_TYPE_VIDEO = 2;

	/**
	 * Path of the file UploadFileToServer sends; it is static and set by launchUploadActivity
	 * before the upload button can be pressed, so the last dialog opened decides which file goes
	 * out.
	 */
	private static String filePath = null;
	/**
	 * Static so cancelarServicio and the push handling drive the same map; each onCreate replaces
	 * it with a new instance.
	 */
	static MapFragment mapFragment;
	/**
	 * Last push parsed by mMessageReceiver; reassigned on every broadcast, including ones that end
	 * up ignored.
	 */
	public static SolicitudServicio sc;
	/**
	 * Upload dialog shared by launchUploadActivity and UploadFileToServer, which dismisses it in
	 * onPostExecute.
	 */
	private Dialog dialog;
	private ProgressBar progressBar;
	ImageView previewImage;
	private Uri fileUri; // file url to store image/video

	AlertDialog alertPregunta;

	/**
	 * Timeout dialog filled in by esperandoRespuesta; accepted, rejected and cancelled pushes
	 * dismiss it if it is still open.
	 */
	Dialog dialogPregunta;

	LinearLayout dialog_solicitar;
	LinearLayout dialog_cancelar;
	Picasso picasso;
	CircleImageView imageProfile;
	/**
	 * Byte length of the multipart body, set before the request runs so the progress listener can
	 * turn transferred bytes into a percentage.
	 */
	long totalSize = 0;

	/**
	 * Logged-in user deserialized from the Usuario preference in onCreate and again on every
	 * resume; it keeps its previous value, possibly null, when parsing fails.
	 */
	public static Usuario cliente;

	/**
	 * Static so the static helpers enviarMensaje and cancelarServicio can read the driver's push
	 * channel; holds the private MyPref file.
	 */
	static SharedPreferences pref;
	/**
	 * Non-cancelable progress shown while waiting for a taxi's answer; a servicio push dismisses
	 * it, and esperandoRespuesta treats it still showing after 30 seconds as a timeout.
	 */
	ProgressDialog progressDialog;

	/**
	 * Default notification sound, loaded once in onCreate and played for every handled push.
	 */
	private Ringtone ringtone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_prueba);
		progressDialog = new ProgressDialog(HomeActivity.this);
		progressDialog.setCancelable(false);

		Toolbar mToolbar = (Toolbar) findViewById(R.id.tool_bar);
		mToolbar.setLogo(R.drawable.ic_toolbar);
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		// Wires the drawer to the toolbar and routes item taps back to displayView through
		// onDrawerItemSelected.
		FragmentDrawer drawerFragment = (FragmentDrawer) getSupportFragmentManager()
				.findFragmentById(R.id.fragment_navigation_drawer);
		drawerFragment.setUp(R.id.fragment_navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout),
				mToolbar);
		drawerFragment.setDrawerListener(this);

		imageProfile = (CircleImageView) findViewById(R.id.imageProfile);

		// Preferences must be loaded before the user JSON is read below and before any Ion call
		// reads the token header.
		pref = this.getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
		pref.edit().putString("ESTADO","E");
		
		// Created here so the receiver can check and dismiss it even before esperandoRespuesta has
		// given it content.
		dialogPregunta = new Dialog(this);


		// Subir imagen de perfil
		ImageView imageEdit = (ImageView) findViewById(R.id.imageEdit);
		imageEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Dialogo con opciones de Camara de fotos o imagenes
				// de la galería
				AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
				builder.setTitle(R.string.dialog_tittle_image);
				builder.setMessage(R.string.dialog_image);
				// Camera option: the photo is written to a new timestamped file whose Uri is kept
				// in fileUri, because onActivityResult finds the capture through that field.
				builder.setNeutralButton(R.string.camara, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Camara
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
						startActivityForResult(intent, CAMERA_CAPTURE_IMAGE_REQUEST_CODE);
					}
				});
				// Gallery option: the chosen content Uri comes back in onActivityResult under
				// CAMERA_PICK_IMAGE_REQUEST_CODE and is resolved to a file path there.
				builder.setNegativeButton(R.string.album, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Album de fotos
						Intent intent = new Intent();
						intent.setType("image/*");
						intent.setAction(Intent.ACTION_GET_CONTENT);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
						startActivityForResult(Intent.createChooser(intent, getString(R.string.seleccionar_foto)),
								CAMERA_PICK_IMAGE_REQUEST_CODE);

					}
				});

				builder.create();
				builder.show();
			}
		});

		// Sonido para notificación
		Uri ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION);
		ringtone = RingtoneManager.getRingtone(getApplicationContext(), ringtoneUri);

		// An empty or malformed stored user makes readValue throw an IOException; the catch only
		// prints it, so cliente keeps whatever it held before.
		String clienteJson = pref.getString("Usuario", "");
		System.out.println("Usuario " + clienteJson);
		ObjectMapper objectMapper = new ObjectMapper();
		try {
			cliente = objectMapper.readValue(clienteJson, Usuario.class);
			System.out.println("Set VALUE " + cliente.getNombre() + " celular " + cliente.getCelular());
			((TextView) findViewById(R.id.text_user)).setText(cliente.getNombre() + " " + cliente.getApellido());
		}

		catch (IOException e) {
			e.printStackTrace();
		}
		// The fragments are built after cliente is read so ReservaFragment receives the parsed
		// user; displayView reuses these instances rather than creating new ones.
		mapFragment = new MapFragment();
		perfilFragment = new PerfilFragment();
		reservaFragment = new ReservaFragment();
		((ReservaFragment) reservaFragment).setUsuario(cliente);
		
		System.out.println("Token " + (pref.getString("token", "").isEmpty() ? "vacio" : "presente"));
		
		// Fetches the profile picture with the stored token in the X-TOKEN-AUTH header and
		// bypasses the cache so a newly uploaded photo appears; on failure the result is null and
		// the image view is cleared.
		Ion.with(HomeActivity.this).load("https://api.example/mivanix/perfil/Foto").noCache().setHeader("X-TOKEN-AUTH", pref.getString("token", "")).withBitmap().asBitmap().setCallback(new FutureCallback<Bitmap>() {
			  @Override
			  public void onCompleted(Exception e, Bitmap result) {
				
				  imageProfile.setImageBitmap(result);
				 
			  }
			});

		// Opens on the map screen.
		displayView(0);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_prueba, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			// The settings item is consumed without any further action.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDrawerItemSelected(View view, int position) {
		// Drawer positions map directly to the cases in displayView.
		displayView(position);

	}

	/**
	 * Cambiar el fragment dependiendo de la opción seleccionada del menu.
	 * 
	 * @param position
	 *            int número de la posición
	 */
	public void displayView(int position) {

		// One builder serves the dialog cases 2, 3 and 7; only one case runs per call, so their
		// settings never mix.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		Fragment fragment = null;
		FragmentManager fragmentManager = getSupportFragmentManager();

		// Inicio de transacción de fragment
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		String title = getString(R.string.app_name);
		// Positions: 0 map, 1 profile, 2 balance, 3 last recharge, 4 recharge history, 5 bookings,
		// 6 share, 7 logout; any other value does nothing. The dialog and share cases leave the
		// transaction begun above uncommitted.
		switch (position) {
		case 0:

			// The same mapFragment instance goes back each time, so the push handlers keep a
			// reference to the one on screen.
			fragmentTransaction.replace(R.id.container_body, mapFragment);
			fragmentTransaction.commit();
			title = getString(R.string.title_home);
			getSupportActionBar().setTitle("Mapa");
			break;
		case 1:
			// Arguments are set only while the fragment is detached, since setArguments on an
			// active fragment throws IllegalStateException; later visits reuse the first bundle.
			if (!perfilFragment.isAdded()) {
				Bundle bundle = new Bundle();
				bundle.putString("identificacion", cliente.getIdentificacion());
				bundle.putString("apellido", cliente.getApellido());
				bundle.putString("nombre", cliente.getNombre());
				bundle.putString("celular", cliente.getCelular());
				perfilFragment.setArguments(bundle);
			}
			fragmentTransaction.replace(R.id.container_body, perfilFragment);
			fragmentTransaction.commit();
			// The title comes from the drawer label array at the same index, so the array order
			// must match these case numbers.
			title = getResources().getStringArray(R.array.nav_drawer_labels)[position];
			fragment = perfilFragment;
			getSupportActionBar().setTitle(title);
			break;
		case 2:
			alertDialogBuilder.setTitle(getString(R.string.saldo));
			// set dialog message
			alertDialogBuilder.setMessage(getString(R.string.tu_saldo) + " $10.000");
			alertDialogBuilder.setNeutralButton(getString(R.string.aceptar), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int id) {

				}
			});
			// create alert dialog
			AlertDialog alertDialog = alertDialogBuilder.create();

			// show it
			alertDialog.show();
			break;
		case 3:
			alertDialogBuilder.setTitle(getString(R.string.ultima_recarga));
			// set dialog message
			alertDialogBuilder.setMessage(getString(R.string.mi_ultima_recarga) + "15/06/2015 $10.000");
			alertDialogBuilder.setNeutralButton(getString(R.string.aceptar), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int id) {

				}
			});
			// create alert dialog
			AlertDialog alertDialog1 = alertDialogBuilder.create();
			// show it
			alertDialog1.show();
			break;
		case 4:
			// custom dialog

			final Dialog dialog = new Dialog(this);
			dialog.setTitle(getString(R.string.historial_recargas));
			dialog.setContentView(R.layout.dialog_historial_recargas);

			// Widens the dialog to the screen width and lets the content decide its height.
			dialog.getWindow().setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

			Button btn_aceptar = (Button) dialog.findViewById(R.id.btn_aceptar);

			btn_aceptar.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			dialog.show();
			break;

		case 5:
			// Agendar
			if (!reservaFragment.isAdded()) {
				Bundle bundle = new Bundle();
				bundle.putString("id", Float.toString(cliente.getId()));
				reservaFragment.setArguments(bundle);
			}
			fragmentTransaction.replace(R.id.container_body, reservaFragment);
			// commitAllowingStateLoss tolerates being reached from onActivityResult, where the
			// saved-state flag may still be set and a plain commit would throw
			// IllegalStateException.
			fragmentTransaction.commitAllowingStateLoss();
			title = getString(R.string.reservas);
			getSupportActionBar().setTitle(title);
			break;

		case 6:
			// Compartir
			Ion.with(HomeActivity.this).load("https://api.example/mivanix/parametro/6").noCache()
			.setHeader("X-TOKEN-AUTH", pref.getString("token", "")).asString().setCallback(new FutureCallback<String>() {
				@Override
				public void onCompleted(Exception e, String result) {
					if (e != null) {
						Toast.makeText(HomeActivity.this, getString(R.string.error_conexion), Toast.LENGTH_LONG).show();
						return;
					}
					// The server's response body becomes the shared text unchanged; on a
					// connection error a toast is shown instead and no chooser opens.
					Intent i = new Intent(android.content.Intent.ACTION_SEND);
					i.setType("text/plain");
					i.putExtra(android.content.Intent.EXTRA_SUBJECT, "Descarga la App!");
					i.putExtra(android.content.Intent.EXTRA_TEXT, result);
					startActivity(Intent.createChooser(i, "Compartir!"));
				}
			});
			break;

		case 7:
			// set title
			alertDialogBuilder.setTitle(getString(R.string.salir));
			// set dialog message
			alertDialogBuilder.setMessage(getString(R.string.salir_app));
			alertDialogBuilder.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {

					// Logout wipes every stored value, including the token and user JSON, then
					// flags logged as false and returns RESULT_OK with the salir extra before
					// finishing.
					SharedPreferences.Editor editor = pref.edit();
					editor.clear();
					editor.putBoolean("logged", false).apply();
					editor.commit();
					Intent returnIntent = new Intent();
					returnIntent.putExtra("salir", "salir");
					setResult(RESULT_OK, returnIntent);
					finish();

				}
			});
			alertDialogBuilder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int id) {

				}
			});
			// create alert dialog
			AlertDialog alertDialog2 = alertDialogBuilder.create();

			// show it
			alertDialog2.show();

			break;

		default:
			break;
		}

		// Only the profile case sets fragment, so this repeats the title that case already set.
		if (fragment != null) {
			getSupportActionBar().setTitle(title);
		}
	}

	/**
	 * Verifica si el dispositivo cuenta con camara
	 * 
	 * @return booleano que condicional
	 */
	private boolean isDeviceSupportCamera() {

		if (getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {

			return true;
		} else {

			return false;
		}
	}

	/**
	 * Captura la imagen en un intent implicito.
	 */
	private void captureImage() {
		// Same flow as the camera button in onCreate: fileUri must be set before launching,
		// because the result is read from that file.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
		startActivityForResult(intent, CAMERA_CAPTURE_IMAGE_REQUEST_CODE);

	}

	public Uri getOutputMediaFileUri(int type) {
		// getOutputMediaFile returns null when the folder cannot be created or the type is
		// unsupported.
		return Uri.fromFile(getOutputMediaFile(type));
	}

	/**
	 * Obtiene el archivo según el tipo.
	 * 
	 * @param type
	 *            int tipo de extension
	 * @return archivo.
	 */
	@SuppressLint("SimpleDateFormat")
	private static File getOutputMediaFile(int type) {

		// Files go to a folder named Android File Upload under the public Pictures directory,
		// created on first use.
		File mediaFile = null;

		// External sdcard location
		File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				"Android File Upload");

		// Create the storage directory if it does not exist
		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				Log.d(TAG, "Oops! "
						+ "Failed create "
						+ "Android File Upload"
						+ " directory");
				return null;
			}
		}

		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());

		if (type == MEDIA_TYPE_IMAGE) {
			mediaFile = new File(mediaStorageDir.getPath() + File.separator
					+ "IMG_" + timeStamp + ".jpg");
		} else if (type == MEDIA_TYPE_VIDEO) {
			mediaFile = new File(mediaStorageDir.getPath() + File.separator
					+ "VID_" + timeStamp + ".mp4");
		} else {
			return null;
		}

		return mediaFile;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Paired with onRestoreInstanceState below; without it fileUri would be null after
		// recreation, and the camera branch of launchUploadActivity would fail on
		// fileUri.getPath().
		super.onSaveInstanceState(outState);

		// save the file url: the camera app may outlive this activity
		outState.putParcelable("file_uri", fileUri);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// get the file url
		fileUri = savedInstanceState.getParcelable("file_uri");
	}

	/**
	 * Dialogo de subir imagen.
	 * 
	 * @param isImage
	 */
	private void launchUploadActivity(boolean isImage) {
		// Dialogo para subir imagen
		System.out.println("SUBIR IMAGEN");

		// Single-argument variant: previews the file behind fileUri and arms the upload button,
		// with no cancel button handler and no disabling of the button during the upload.
		dialog = new Dialog(this);

		dialog.setContentView(R.layout.dialog_upload_image);

		previewImage = (ImageView) dialog.findViewById(R.id.imagePreview);

		dialog.setTitle(R.string.dialog_tittle_image);
		Button btn_subir = (Button) dialog.findViewById(R.id.btn_subir);

		progressBar = (ProgressBar) dialog.findViewById(R.id.progressBar);

		btn_subir.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// uploading the file to server
				new UploadFileToServer().execute();

			}
		});

		dialog.show();

		// filePath is set after show() but still before any click can be handled, since both run
		// on the main thread.
		filePath = fileUri.getPath();

		previewMedia(isImage, fileUri.getPath());
	}

	/**
	 * Hace visible el imageview.
	 * 
	 * @param isImage
	 *            check img
	 * @param filePath
	 *            dir
	 */
	private void previewMedia(boolean isImage, String filePath) {

		// Only images are previewed; for video the view is left as it is.
		if (isImage) {

			previewImage.setVisibility(View.VISIBLE);

			// bitmap factory
			BitmapFactory.Options options = new BitmapFactory.Options();

			// downsizing image as it throws OutOfMemory Exception for larger
			// images
			options.inSampleSize = 10;

			// The decoder rounds an inSampleSize of 10 down to 8, so a 4000x3000 photo previews at
			// 500x375.
			final Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);

			previewImage.setImageBitmap(bitmap);

		}

	}

	/**
	 * Shows the uploaded file in the round profile view after a successful upload, decoded at the
	 * same reduced size as the preview.
	 */
	private void previewMediaFinal(boolean isImage, String filePath) {

		if (isImage) {

			imageProfile.setVisibility(View.VISIBLE);

			// bitmap factory
			BitmapFactory.Options options = new BitmapFactory.Options();

			// downsizing image as it throws OutOfMemory Exception for larger
			// images
			options.inSampleSize = 10;

			Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
			imageProfile.setImageDrawable(new RoundImage(bitmap));

		}

	}

	/**
	 * Mensaje de alerta.
	 * 
	 * @param message
	 *            mensaje
	 */
	private void showAlert(String message) {
		// Information dialog whose single OK button only closes it.
		AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
		builder.setMessage(message).setTitle(getString(R.string.informacion)).setCancelable(false)
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
					}
				});

		AlertDialog alert = builder.create();
		alert.show();
	}

	// Post de imagen
	private class UploadFileToServer extends AsyncTask<Void, Integer, String> {
		/**
		 * Runs the multipart upload off the main thread; progress reaches the bar through
		 * publishProgress, and onPostExecute decides the outcome from the returned status text.
		 */
		@Override
		protected void onPreExecute() {
			// setting progress bar to zero
			progressBar.setProgress(0);
			super.onPreExecute();
		}

		/**
		 * The bar stays hidden until the first progress report arrives.
		 */
		@Override
		protected void onProgressUpdate(Integer... progress) {
			// Making progress bar visible
			progressBar.setVisibility(View.VISIBLE);

			// updating progress bar value
			progressBar.setProgress(progress[0]);
		}

		@Override
		protected String doInBackground(Void... params) {
			return uploadFile();
		}

		@SuppressWarnings("deprecation")
		private String uploadFile() {
			// Stays empty unless the server answers 200, so every failure, including an exception,
			// yields an empty string.
			String statusCodeFinal = "";

			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost("https://api.example/mivanix/perfil/CambiarFotoDePerfil");
			// The session token authenticates the upload the same way it does the Ion requests.
			httppost.addHeader("X-TOKEN-AUTH", pref.getString("token", ""));
			try {
				AndroidMultiPartEntity entity = new AndroidMultiPartEntity(
						new AndroidMultiPartEntity.ProgressListener() {

							@Override
							public void transferred(long num) {
								// Turns bytes sent into a percentage: 50000 of 200000 bytes gives
								// 25.
								publishProgress((int) ((num / (float) totalSize) * 100));
							}
						});

				// Reads the static filePath, so whichever preview dialog ran last decides the
				// file.
				File sourceFile = new File(filePath);

				// Adding file data to http body
				entity.addPart("file", new FileBody(sourceFile));

				// Measured before execute, because the listener above divides by it as soon as
				// bytes start flowing.
				totalSize = entity.getContentLength();
				httppost.setEntity(entity);

				// Making server call
				HttpResponse response = httpclient.execute(httppost);
				HttpEntity r_entity = response.getEntity();

				int statusCode = response.getStatusLine().getStatusCode();
				String responseString = null;

				if (statusCode == 200) {
					statusCodeFinal = String.valueOf(statusCode);
					// Server response
					responseString = EntityUtils.toString(r_entity);
				} else {
					responseString = "Error occurred! Http Status Code: " + statusCode;
				}
				// Printed for every answer, including success, where it holds the response body.
				System.out.println("ERROR SUBIENDO LA FOTO " + responseString);
			} catch (ClientProtocolException e) {
				e.toString();
			} catch (IOException e) {
				e.toString();
			}
			// Closes the client's connections whether or not the request succeeded.
			httpclient.getConnectionManager().shutdown();

			return statusCodeFinal;
		}

		@Override
		protected void onPostExecute(String result) {

			Log.e(TAG, "Response from server: " + result);

			dialog.dismiss();

			// On success the local file becomes the new profile photo and ImageLoader's cache is
			// cleared.
			if (result.equals("200")) {
				previewMediaFinal(true, filePath);
				showAlert(HomeActivity.this.getResources().getString(R.string.upload_image_ok));

				ImageLoader imageLoader = new ImageLoader(HomeActivity.this);
				imageLoader.clearCache();

			} else
				showAlert(HomeActivity.this.getResources().getString(R.string.upload_image_error));

			super.onPostExecute(result);
		}

		private void showAlert(String message) {
			AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
			builder.setMessage(message).setTitle(getString(R.string.informacion)).setCancelable(false)
					.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int id) {
						}
					});

			AlertDialog alert = builder.create();
			alert.show();
		}

	}

	/**
	 * receiving push notifications of the service request
	 */

	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		// Registered in onResume and unregistered in onPause, so pushes relayed as the
		// solicitud_servicio broadcast are handled only while this screen is in the foreground.
		@SuppressLint("UseValueOf")
		@Override
		public void onReceive(final Context context, Intent intent) {

			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

			ObjectMapper mapper = new ObjectMapper();
			try {
				// The payload is the JSON string in the message extra; any mapping, parse or read
				// error shows a toast and drops the push before any state changes.
				sc = mapper.readValue(intent.getExtras().getString("message"), SolicitudServicio.class);
				Log.d("HomeActivity", "Tipo de Push " + sc.getTipo());
			} catch (JsonMappingException e) {

				e.printStackTrace();
				Toast.makeText(HomeActivity.this, getString(R.string.error_recibiendo_solicitud), Toast.LENGTH_LONG).show();
				return;
			} catch (JsonParseException e) {

				e.printStackTrace();
				Toast.makeText(HomeActivity.this, getString(R.string.error_recibiendo_solicitud), Toast.LENGTH_LONG).show();
				return;
			} catch (IOException e) {

				e.printStackTrace();
				Toast.makeText(HomeActivity.this, getString(R.string.error_recibiendo_solicitud), Toast.LENGTH_LONG).show();
				return;
			}
			System.out.println("PUSH RECIBIDO " + sc.getPushid());
			System.out.println("PUSH PUSH GUARDADO" + pref.getString("pushid_servicio", ""));
			System.out.println("Tipo: " + sc.getTipo() + " Respuesta:" + sc.getRespuesta());
			System.out.println("PUSH");
			System.out.println("ESTADO " + pref.getString("ESTADO", ""));

			// A push is handled when ESTADO is neither W nor S, or in any state when its type is
			// servicio, cancelar, ya, iniciarservicio, mensaje, finservicio or reserva. Any other
			// type arriving in W or S goes to the else branch, which tells the sender this client
			// is not interested.
			if (!(pref.getString("ESTADO", "").equals("W") || pref.getString("ESTADO", "").equals("S")) || sc.getTipo().equals("servicio")&&(sc.getRespuesta()||!sc.getRespuesta()) || sc.getTipo().equals("cancelar") || sc.getTipo().equals("ya")
					|| sc.getTipo().equals("iniciarservicio") || sc.getTipo().equals("mensaje") || sc.getTipo().equals("finservicio") || sc.getTipo().equals("reserva")) {

				// push válido
				// notificar abriendo el diálogo.

				if (vibrator.hasVibrator()) {
					// Vibrates for one second when the device has a vibrator, then plays the
					// notification sound.
					vibrator.vibrate(1000);

				}
				ringtone.play();
				// Each branch re-checks sc and its type; a handled push whose type matches none of
				// them only vibrates and plays the sound.
				if (sc != null && sc.getTipo() != null && sc.getTipo().equals("servicio")) {
					// Respuesta del servicio
					AlertDialog alertDialog1;

					// Acceptance: the progress and timeout dialogs are closed first, so the
					// 30-second timer in esperandoRespuesta finds nothing showing and offers no
					// retry.
					if (sc.isRespuesta() == true) {

						progressDialog.dismiss();
						if (dialogPregunta.isShowing()) {

							dialogPregunta.dismiss();
						}

						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(HomeActivity.this);
						alertDialogBuilder.setCancelable(false);

						alertDialogBuilder.setTitle(getString(R.string.servicio));

						alertDialogBuilder.setMessage(getString(R.string.servicio_aceptado) + sc.getDuracion());
						alertDialogBuilder.setNeutralButton(getString(R.string.aceptar), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int id) {

							}
						});

						// The state moves to S for this request before the map is touched.
						Estado estado = new Estado(pref, sc);
						estado.cambiarEstado("S");
						// If another screen is showing, the map is swapped in and the transaction
						// is executed at once, because getView below is null until the fragment is
						// attached.
						if (!mapFragment.isAdded()) {
							// El servicio se sigue en el mapa
							displayView(0);
							getSupportFragmentManager().executePendingTransactions();
						}
						MapView mMapView = (MapView) mapFragment.getView().findViewById(R.id.map);

						GoogleMap googleMap = mMapView.getMap();
						// The confirmation carries the client's current location and is skipped
						// while the map has no fix.
						if (googleMap.getMyLocation() != null) {
							estado.enviarConfirmacion(googleMap.getMyLocation().getLatitude(), googleMap.getMyLocation().getLongitude());
						}

						alertDialog1 = alertDialogBuilder.create();

						alertDialog1.show();

						// Starts the countdown from the driver's estimated seconds and draws a
						// driving route to the position the driver reported.
						mapFragment.progresoManual(sc.getDuracion_segundos());
						mapFragment.addMarker(sc.getLatitud(), sc.getLongitud());
						mapFragment.findDirections(sc.getLatitud(), sc.getLongitud(), "driving");
						System.out.println("Aceptado coordenadas " + sc.getLatitud() + " " + sc.getLongitud());
					} else {
						// Rechazado
						progressDialog.dismiss();
						dialogPregunta.dismiss();

						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(HomeActivity.this);
						alertDialogBuilder.setCancelable(false);

						alertDialogBuilder.setTitle(getString(R.string.servicio));

						alertDialogBuilder.setMessage(getString(R.string.servicio_rechazado));
						alertDialogBuilder.setNeutralButton(getString(R.string.aceptar), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Closing the notice resets the state to E and, while index - 1 is
								// still a position in turnoList, asks the next taxi and starts
								// another 30-second wait. For example, with three taxis and index
								// 2, the second taxi is asked.
								Estado estado = new Estado(pref, null);
								estado.cambiarEstado("E");
								Log.d("Servicio rechazado", "Validando turno list null " + (turnoList != null));
								if (turnoList != null && turnoList.size() > (index - 1)) {
									Log.d("Servicio rechazado", "Size de turnoList " + turnoList.size());
									// Obtener los datos del Servicio Y luego
									// enviarlos
									enviarSiguiente();
									esperandoRespuesta();
								}
							}
						});

						AlertDialog alertRechazado = alertDialogBuilder.create();
						alertRechazado.show();
						System.out.println("Denegado");
						// The rejected driver leaves the map right away, before the user closes
						// the notice.
						mapFragment.quitarTaxista();
					}
				} else if (sc != null && sc.getTipo() != null && sc.getTipo().equals("mensaje")) {
					System.out.println("Mensaje " + sc.getMensaje());
					// A driver message opens a reply dialog through mostrarMensaje.
					mostrarMensaje(sc);
				} else if (sc != null && sc.getTipo() != null && sc.getTipo().equals("finservicio")) {
					System.out.print("Taxista notificación: " + sc.getTaxista());
					// Finalizó servicio enviar fin
					CalificarTaxista calificarTaxista = new CalificarTaxista(HomeActivity.this);

					mapFragment.quitarTaxista();
					calificarTaxista.dialogPago(sc);

					mapFragment.estadoInicial();
				} else if (sc != null && sc.getTipo() != null && sc.getTipo().equals("reserva")) {
					// Reserva

					Toast.makeText(HomeActivity.this, sc.getRespuesta() ? getString(R.string.reserva_aceptada) : getString(R.string.reserva_cancelada), Toast.LENGTH_SHORT).show();
				} else if (sc != null && sc.getTipo() != null && sc.getTipo().equals("ya")) {
					// El taxi llegó al origen

					Toast.makeText(HomeActivity.this, getString(R.string.taxi_ha_llegado), Toast.LENGTH_SHORT).show();
					// The driver has reached the pickup point; the map moves to waiting for the
					// trip to start.
					mapFragment.esperandoInicioDeServicio();
				} else if (sc != null && sc.getTipo() != null && sc.getTipo().equals("iniciarservicio")) {
					// El servicio ha iniciado

					Toast.makeText(HomeActivity.this, getString(R.string.servicio_iniciado), Toast.LENGTH_SHORT).show();
					mapFragment.inicioServicio();
				} else if (sc != null && sc.getTipo() != null && sc.getTipo().equals("cancelar")
						&& !pref.getString("ESTADO", "").equals("W")) {
					// A driver cancellation is shown only when ESTADO is not W; in W no branch
					// matches, and the push ends after the sound.
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(HomeActivity.this);
					alertDialogBuilder.setCancelable(false);

					alertDialogBuilder.setTitle(getString(R.string.servicio));

					alertDialogBuilder.setMessage("El servicio ha sido cancelado por el taxista");
					alertDialogBuilder.setNeutralButton(getString(R.string.aceptar), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int id) {
							// The reset to E waits for the user to close the notice, while
							// mapFragment.cancelado runs right away.
							Estado estado = new Estado(pref, null);
							estado.cambiarEstado("E");

						}
					});

					AlertDialog alertRechazado = alertDialogBuilder.create();

					alertRechazado.show();

					if (dialogPregunta.isShowing()) {

						dialogPregunta.dismiss();
					}
					System.out.println("Denegado");
					mapFragment.cancelado();
				}
			} else {
				// ACTION Ignorar push y enviar al taxista info de que el
				// usuario no está interesado
				ParsePush push = new ParsePush();
				// Canal del taxista
				push.setChannel(pref.getString("pushid_servicio", sc.getPushid()));
				// Replies on the stored pushid_servicio channel, or on the push's own pushid when
				// none is stored, with a cancelar message tagged cli_ plus this installation's id.
				JSONObject obj = new JSONObject();
				try {
					obj.put("pushid", "cli_" + ParseInstallation.getCurrentInstallation().getInstallationId());
					obj.put("tipo", "cancelar");

					// Establecer datos de contador
					SharedPreferences.Editor editor = pref.edit();
					// Zeroes the stored counter and in-service flag, the same reset
					// cancelarServicio performs.
					editor.putLong("min", 0);
					editor.putLong("sec", 0);
					editor.putBoolean("inService", false);
					editor.commit();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				push.setData(obj);

				// Sent in the background without a completion callback.
				push.sendInBackground();
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// The user and the nearby-taxi list are re-read on every resume, so index returns to the
		// first taxi whenever a list is stored.
		String clienteJson = pref.getString("Usuario", "");

		listCercanos = pref.getString("listCercanos", "");

		ObjectMapper objectMapper = new ObjectMapper();
		try {
			cliente = objectMapper.readValue(clienteJson, Usuario.class);
			((TextView) findViewById(R.id.text_user)).setText(cliente.getNombre() + " " + cliente.getApellido());
		}

		catch (IOException e) {
			e.printStackTrace();
		}
		Log.d("onResume", "List cercanos: " + listCercanos);
		Log.d("Listado de cercanos", "" + !listCercanos.equals(""));
		if (!listCercanos.equals("")) {
			// Cargar el list de cercanos
			cargarList();
			// cargarList sets index to 1 only when parsing finishes; this line also resets it
			// after a parse error.
			index = 1;

		}

		// Registered here rather than in onCreate so the unregister in onPause always has a
		// matching registration.
		registerReceiver(mMessageReceiver, new IntentFilter("solicitud_servicio"));
		// A stored esperando flag reopens the waiting dialog and the driver marker when the screen
		// comes back.
		boolean esperando = pref.getBoolean("esperando", false);
		if (esperando) {
			esperandoRespuesta();
			mapFragment.mostrarTaxista();
		} else {
			Log.d("Sin esperar", "Sin esperar......");
		}
	}

	public void cargarList() {
		Log.d("Cargando cercanos", "Creando list de taxis cercanos");
		if (!listCercanos.equals("")) {

			System.out.println(listCercanos);
			try {
				// Each array element is itself an array, read as text and split into thirteen
				// positional fields: distance, turn id, latitude, longitude, taxi id, plate,
				// brand, model, driver id, first name, last name, phone and push id.
				JSONArray jsonArray = new JSONArray(listCercanos);

				turnoList = new ArrayList();
				for (int i = 0; i < jsonArray.length(); i++) {
					String jsonObject = jsonArray.get(i).toString();
					Turno turno = new Turno();
					Taxista taxista = new Taxista();
					Taxi taxi = new Taxi();
					TurnoPosicion turnoPosicion = new TurnoPosicion();
					System.out.println("OBJETO " + jsonObject.toString());
					String objeto = jsonObject.toString();
					// Strips the surrounding brackets, so [1.2,7,...] becomes 1.2,7,... . Text
					// fields arrive quoted and are cut by one character at each end, and a comma
					// inside any value would shift every later position.
					String quitar = objeto.substring(1, objeto.length() - 1);
					String[] partes = quitar.split(",");
					turnoPosicion.setDistancia(Double.parseDouble(partes[0]));

					// id turno
					turno.setId(Long.parseLong(partes[1]));
					// TURNO_POSICION

					turnoPosicion.setLatitud(Double.parseDouble(partes[2]));
					turnoPosicion.setLongitud(Double.parseDouble(partes[3]));

					// TAXI

					taxi.setId(Long.parseLong(partes[4]));
					taxi.setPlaca(partes[5].substring(1, partes[5].length() - 1));
					taxi.setMarca(partes[6].substring(1, partes[6].length() - 1));

					Marca marca = new Marca();
					marca.setNombre(partes[6].substring(1, partes[6].length() - 1));
					Modelo modelo = new Modelo();
					modelo.setMarca(marca);
					modelo.setNombre(partes[7].substring(1, partes[7].length() - 1));
					taxi.setModelo(modelo);
					// TAXISTA
					taxista.setId(Long.parseLong(partes[8]));
					taxista.setNombre(partes[9].substring(1, partes[9].length() - 1));
					taxista.setApellido(partes[10].substring(1, partes[10].length() - 1));
					taxista.setCelular(partes[11].substring(1, partes[11].length() - 1));
					// pushId
					turno.setPushId(partes[12].substring(1, partes[12].length() - 1));

					turno.setTaxi(taxi);
					turno.setTaxista(taxista);
					turno.setPosicion(turnoPosicion);
					// Links the driver back to its turn, so either object can reach the other.
					turno.getTaxista().setTurno(turno);
					turnoList.add(turno);

				}
				index = 1;

			} catch (JSONException e) {
				// A malformed list stops parsing here; turnoList keeps the entries already added,
				// and index is left unchanged.
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pushes arriving while the screen is paused are not processed by this activity.
		unregisterReceiver(mMessageReceiver);
	}

	/**
	 * Shows the driver's message in a dialog that cannot be dismissed by back; layout_solicitar
	 * sends the trimmed reply, even when it is empty, and layout_cancelar closes without replying.
	 */
	public void mostrarMensaje(final SolicitudServicio sc) {

		final Dialog dialog = new Dialog(HomeActivity.this);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_mensaje);
		dialog.setCancelable(false);

		TextView text_mensaje = (TextView) dialog.findViewById(R.id.text_mesaje);

		text_mensaje.setText(sc.getMensaje());

		final EditText editText_mensaje = (EditText) dialog.findViewById(R.id.editText_mensaje);
		// if button is clicked, close the custom dialog
		dialog_solicitar = (LinearLayout) dialog.findViewById(R.id.layout_solicitar);
		dialog_solicitar.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {

				enviarMensaje(editText_mensaje.getText().toString().trim());

				dialog.dismiss();
			}
		});

		dialog_cancelar = (LinearLayout) dialog.findViewById(R.id.layout_cancelar);

		dialog_cancelar.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	// Enviar un mensaje al taxista en cualquier punto del servicio.
	public static void enviarMensaje(String mensaje) {
		// Sends to the channel stored as pushid_servicio; being static, it depends on pref having
		// been set by onCreate.
		ParsePush push = new ParsePush();
		// Canal del taxista
		push.setChannel(pref.getString("pushid_servicio", ""));
		JSONObject obj = new JSONObject();
		try {
			obj.put("pushid", "cli_" + ParseInstallation.getCurrentInstallation().getInstallationId());
			obj.put("mensaje", mensaje);
			obj.put("tipo", "mensaje");

		} catch (JSONException e) {
			e.printStackTrace();
		}
		push.setData(obj);

		push.sendInBackground();
	}

	public static void cancelarServicio() {
		// Restores the request button and hides the cancel and message buttons before notifying
		// the driver; it relies on the static mapFragment holding a created view.
		mapFragment.btn_solicitar_servicio.setVisibility(View.VISIBLE);
		mapFragment.btn_cancelar_servicio.setVisibility(View.INVISIBLE);
		mapFragment.btn_enviar_mensaje.setVisibility(View.INVISIBLE);
		ParsePush push = new ParsePush();
		// Canal del taxista
		push.setChannel(pref.getString("pushid_servicio", ""));
		JSONObject obj = new JSONObject();
		try {
			obj.put("pushid", "cli_" + ParseInstallation.getCurrentInstallation().getInstallationId());
			obj.put("tipo", "cancelar");

			// Establecer datos de contador
			SharedPreferences.Editor editor = pref.edit();
			// The counter and in-service flag are zeroed before the push is sent.
			editor.putLong("min", 0);
			editor.putLong("sec", 0);
			editor.putBoolean("inService", false);
			editor.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		push.setData(obj);

		push.sendInBackground();

		mapFragment.disappear();
		mapFragment.quitarTaxista();
	}

	public void servicioOk() {
		// Confirmation shown after a request goes out; closing it does nothing else.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(HomeActivity.this);

		alertDialogBuilder.setTitle(getString(R.string.servicio));

		alertDialogBuilder.setMessage("Solicitud enviada correctamente. Espere la respuesta del taxista.");
		alertDialogBuilder.setNeutralButton("Aceptar", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {

			}
		});

		AlertDialog alertDialog1 = alertDialogBuilder.create();
		alertDialog1.show();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// if the result is capturing Image
		if (requestCode == CAMERA_CAPTURE_IMAGE_REQUEST_CODE) {
			// Camera results are found through fileUri, which onRestoreInstanceState brings back
			// after recreation.
			if (resultCode == RESULT_OK) {

				// successfully captured the image
				// launching upload activity
				launchUploadActivity(true, CAMERA_CAPTURE_IMAGE_REQUEST_CODE, "");
			}

		} else if (requestCode == CAMERA_CAPTURE_VIDEO_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {

				// video successfully recorded
				// launching upload activity
				launchUploadActivity(false, CAMERA_CAPTURE_VIDEO_REQUEST_CODE, "");

			}
		} else if (requestCode == CAMERA_PICK_IMAGE_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {

				// The picked content Uri replaces fileUri and is resolved to a file path for
				// decoding and upload.
				fileUri = data.getData();

				launchUploadActivity(true, CAMERA_PICK_IMAGE_REQUEST_CODE, getRealPathFromURI2(fileUri));
			}

		}
		// Runs for every request code: a returned Intent with agendar set opens the bookings view.
		// When no Intent came back, data is null, and the resulting NullPointerException is caught
		// and printed.
		try {
		
		if(String.valueOf(data.getStringExtra("agendar")).equals("agendar")){
			
			displayView(5);
		}
		}catch(NullPointerException e){
			e.printStackTrace();
		}
	}

	public String getRealPathFromURI2(Uri contentUri) {
		String[] proj = { MediaStore.Audio.Media.DATA };
		// managedQuery ties the cursor to this activity's lifecycle; the media-store _data column
		// holds the item's file path.
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
		if (!cursor.moveToFirst()) {
			return null; // sin fila no hay ruta de archivo
		}
		return cursor.getString(column_index);
	}

	/**
	 * sdPath carries the resolved gallery path for picks and is ignored for camera results, which
	 * use fileUri instead.
	 */
	private void launchUploadActivity(boolean isImage, int requestCode, String... sdPath) {
		// Dialogo para subir imagen

		System.out.println("SUBIR IMAGEN");

		dialog = new Dialog(this);

		dialog.setContentView(R.layout.dialog_upload_image);

		previewImage = (ImageView) dialog.findViewById(R.id.imagePreview);

		dialog.setTitle(R.string.dialog_tittle_image);
		final Button btn_cancelar = (Button) dialog.findViewById(R.id.btn_cancelar);

		// Cancel closes the dialog without uploading; once an upload starts, both buttons are
		// disabled and it cannot be cancelled.
		btn_cancelar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				dialog.dismiss();

			}
		});
		final Button btn_subir = (Button) dialog.findViewById(R.id.btn_subir);

		progressBar = (ProgressBar) dialog.findViewById(R.id.progressBar);

		btn_subir.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Deshabilitar botones durante subida del archivo.
				btn_cancelar.setEnabled(false);
				btn_subir.setEnabled(false);
				// uploading the file to server
				new UploadFileToServer().execute();

			}
		});

		dialog.show();
		// Gallery branch: the loop runs once for each path passed, normally one.
		if (CAMERA_PICK_IMAGE_REQUEST_CODE == requestCode) {

			for (String s : sdPath) {
				System.out.println("PICK FROM ALBUM");
				// Decodificar reducida: una foto grande no cabe en memoria
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(s, options);
				// A 3000-pixel-wide photo gives 3000 / 400 = 7, which the decoder rounds down to
				// 4, so it decodes 750 wide; a width under 400 or a failed bounds read gives 1.
				options.inSampleSize = Math.max(1, options.outWidth / 400);
				options.inJustDecodeBounds = false;
				Bitmap bitmapOrg = BitmapFactory.decodeFile(s, options);
				if (bitmapOrg == null) {
					// Sin ruta o sin imagen: nada que subir
					dialog.dismiss();
					showAlert(getString(R.string.upload_image_error));
					return;
				}

				ByteArrayOutputStream bao = new ByteArrayOutputStream();

				// Resize the bitmap to 400 wide preserving aspect ratio
				int width = bitmapOrg.getWidth();
				int height = bitmapOrg.getHeight();

				double scaleWidth = 400;
				// Scales to 400 wide and keeps the ratio: a 750x1000 bitmap becomes 400x533, since
				// 400 / 750 * 1000 = 533.3, truncated.
				int newheight = (int) ((scaleWidth / width) * height);
				bitmapOrg = Bitmap.createScaledBitmap(bitmapOrg, (int) scaleWidth, newheight, true);

				// The upload reads filePath, so the server receives the original file; the scaled
				// bitmap feeds only the preview.
				filePath = s;
				bitmapOrg.compress(Bitmap.CompressFormat.JPEG, 75, bao);
				previewImage.setImageBitmap(bitmapOrg);
			}

		} else {

			// Camera branch: upload and preview both use the file the camera wrote to fileUri.
			filePath = fileUri.getPath();
			System.out.println("FILE PATH " + fileUri.getPath());

			previewMedia(isImage, fileUri.getPath());
		}

	}

	// Post con aviso de envío o no.
	public void sendReservaPush(ParsePush push) {
		// Reports the outcome on a toast once the background send finishes; e is null on success.
		push.sendInBackground(new SendCallback() {
			@Override
			public void done(ParseException e) {
				if (e == null) {
					Log.d("push", "success!");
					Toast.makeText(HomeActivity.this, "La reserva ha sido enviada", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(HomeActivity.this, "Error al enviar la reserva", Toast.LENGTH_SHORT).show();
					Log.d("push", "failure");
				}
			}

		});

	}

	// Esperando respuesta del taxista.
	public void esperandoRespuesta() {

		progressDialog.setMessage(getString(R.string.esperando_respuesta));
		progressDialog.setCanceledOnTouchOutside(false);

		// Clears the esperando flag, so onResume does not restart this wait unless the flag is set
		// again.
		pref.edit().putBoolean("esperando", false).commit();
		// Sleeps 30 seconds on a worker thread; a servicio push dismisses progressDialog in the
		// meantime, and onPostExecute treats it still showing as a timeout.
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			protected void onPreExecute() {
				progressDialog.show();
			};

			protected Void doInBackground(Void... params) {

				try {
					Thread.sleep(30000);

				} catch (InterruptedException e) {
					Log.e(TAG, "thread interrupted", e);
				}
				return null;
			}

			protected void onPostExecute(Void result) {

				if (progressDialog.isShowing()) {

					progressDialog.dismiss();

					// The timeout dialog is refilled on each timeout and reused, so the listeners
					// below replace earlier ones.
					dialogPregunta.setCancelable(true);
					dialogPregunta.setTitle(getString(R.string.solicitud_ha_tardado));
					dialogPregunta.setContentView(R.layout.dialog_pregunta);

					Button button_nueva_solicitud = (Button) dialogPregunta.findViewById(R.id.button_aceptar);
					button_nueva_solicitud.setOnClickListener(new android.view.View.OnClickListener() {

						// Tries the next taxi while index - 1 is a position in turnoList; index 3
						// with three taxis is still valid and asks the third. Otherwise the
						// request ends with state E.
						public void onClick(View v) {
							// Enviar nueva solicitud a siguiente taxista
							if (index > 0 && turnoList != null && (index - 1) < turnoList.size()) {
								enviarSiguiente();
								dialogPregunta.dismiss();
								
								esperandoRespuesta();
								
							} else {
								// No hay más taxis: preparar al usuario para que
								// realice otra solicitud
								Estado estado = new Estado(pref);
								estado.cambiarEstado("E");
								mapFragment.quitarTaxista();
								dialogPregunta.dismiss();
							}

						}
					});

					Button button_esperar = (Button) dialogPregunta.findViewById(R.id.button_cancelar);
					button_esperar.setOnClickListener(new android.view.View.OnClickListener() {

						public void onClick(View v) {
							// Waiting again restarts the 30-second timer with the same taxi.
							dialogPregunta.dismiss();
							esperandoRespuesta();

						}
					});

					// Cancelling the dialog, for example with back, abandons the request just like
					// having no taxis left.
					dialogPregunta.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							Estado estado = new Estado(pref);
							estado.cambiarEstado("E");
							mapFragment.quitarTaxista();

						}
					});

					dialogPregunta.show();

				}

			};
		};
		// The thread pool keeps this timer from queuing behind other AsyncTasks, such as
		// UploadFileToServer, on the default serial executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private class myCustomAlertDialog extends AlertDialog {

		AlertDialog alert;

		protected myCustomAlertDialog(Context context) {
			super(context);

			alert = new myCustomAlertDialog(HomeActivity.this);
			setTitle("Profile");

			Button connect = new Button(getContext());

			setView(connect);
			connect.setText("Don't push me");
			connect.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});

		}

	}

	/**
	 * Asks the taxi at position index - 1 and advances index: right after cargarList, index 1 asks
	 * the first taxi and becomes 2. Callers check the bound first, and the request carries the
	 * client's full name and id with the driver's stored position.
	 */
	public void enviarSiguiente() {
		// Solicitar el siguiente turno de la lista de cercanos
		Turno t = (Turno) turnoList.get(index - 1);
		index++;
		// A new GPSTracker supplies the current coordinates used both to build the controller and
		// as the origin of the request.
		GPSTracker gpsTracker = new GPSTracker(HomeActivity.this);
		ServicioController servicioController = new ServicioController(HomeActivity.this, "", "", "", gpsTracker.getLatitude(), gpsTracker.getLongitude());
		servicioController.getDatos(gpsTracker.getLatitude(), gpsTracker.getLongitude(), t.getPosicion().getLatitud(), t.getPosicion().getLongitud(),
				t.getTaxista(), cliente.getNombre() + " " + cliente.getApellido(), cliente.getId());
	}

}
