/*
 * Final step of a four-screen registration: it collects the transaction key and its confirmation,
 * requires the terms checkbox, then sends every collected field to the registration service. Name,
 * surname, email, phone and identification come from the "Persona" SharedPreferences written by
 * the earlier screens; the password and key live in the Bundle owned by RegistroActivity and
 * shared by the last two screens. formValid gates post(), and post() builds a Cliente into a
 * Volley form POST. A dialog reports the result, and the activity is finished only when the server
 * did not report the user as already registered.
 */
package com.mivanix.app.cliente;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.mivanix.app.model.Cliente;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("serial")
public class RegistroClaveFragment extends Fragment{

	public static final String TAG = AppController.class.getSimpleName();

	String tag_json_obj = "request";
	
	SharedPreferences sharedpreferences;
	public static final String MyPREFERENCES = "Persona" ;
	/**
	 * Same Bundle instance as RegistroActivity.claves, not a copy, so values written here are what
	 * RegistroContrasenaFragment reads when it is shown again.
	 */
	Bundle claves;
	
	View vista;
	
	TextView text_clave;
	TextView text_confirmar_clave;
	CheckBox check_terminos;
	TextView ver_terminos;
	
	Button btn_atras;
	Button btn_siguiente;
	
	FragmentManager fragmentManager;
	
	public RegistroClaveFragment() {
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		vista = inflater.inflate(R.layout.activity_registro_4, container, false);
		
		 sharedpreferences = getActivity().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
		 claves = ((RegistroActivity) getActivity()).claves;
		 
		 fragmentManager = getFragmentManager();
			
		 ver_terminos = (TextView) vista.findViewById(R.id.textView_ver_terminos);
		 ver_terminos.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://mivanix.example:8080/mivanix/terminosycondicionescliente.html"));
				startActivity(browserIntent);
			}
		});
		
			
			text_clave = (TextView) vista.findViewById(R.id.text_clave_transaccion); 
			// Restores the key typed before the user went back, or shows an empty field on the
			// first visit.
			text_clave.setText(claves.getString("clave", ""));
			
			text_confirmar_clave = (TextView) vista.findViewById(R.id.text_confirmar_clave_transaccion); 
			text_confirmar_clave.setText(claves.getString("confirmar_clave", ""));
			
			check_terminos = (CheckBox) vista.findViewById(R.id.check_terminos);
			
			
			btn_atras = (Button) vista.findViewById(R.id.btn_atras_4);
			btn_atras.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Saves the fields without validating them, so a half-filled key survives the
					// trip back to the password screen.
					claves.putString("clave", text_clave.getText().toString());
					claves.putString("confirmar_clave", text_confirmar_clave.getText().toString());

			        
			        // Removal and addition are two separate transactions with no back stack entry,
			        // so the system back button does not return to this screen.
			        fragmentManager.beginTransaction().remove(RegistroClaveFragment.this).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).commit();
			        
			        fragmentManager.beginTransaction().add(R.id.relative_contenedor, new RegistroContrasenaFragment()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
				}
			});
			
			btn_siguiente = (Button) vista.findViewById(R.id.btn_siguiente_4);
			btn_siguiente.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Nothing is sent unless every check in formValid passes; a failed check has
					// already shown its own message.
					if (formValid()) {
						claves.putString("clave", text_clave.getText().toString());
						claves.putString("confirmar_clave", text_confirmar_clave.getText().toString());
						
						Cliente cliente = new Cliente();
						cliente.setNombres(sharedpreferences.getString("nombres", ""));
						cliente.setApellidos(sharedpreferences.getString("apellidos", ""));
						cliente.setEmail(sharedpreferences.getString("correo", ""));
						cliente.setNumero(sharedpreferences.getString("numero", ""));
						// The password comes from the Bundle written by
						// RegistroContrasenaFragment; if it was never stored, an empty string is
						// sent.
						cliente.setPassword(claves.getString("contrasena", ""));
						cliente.setIdentificacion(sharedpreferences.getString("identificacion", ""));
						cliente.setClave(claves.getString("clave", ""));
						
						post(cliente);
					}
				}
			});
		
		return vista ;
	}

	/**
	 * Checks run in a fixed order and stop at the first failure, marking only that field: key
	 * empty, confirmation empty, the two differ, terms unchecked. Emptiness is tested on trimmed
	 * text, but equality is not, so "12 " and "12" are reported as a mismatch.
	 */
	public boolean formValid() {
		boolean campo_valido = false;

		if (text_clave.getText().toString().trim().equals("")) {
			text_clave.setError(getResources().getString(R.string.valid_clave));
		} else {
			if (text_confirmar_clave.getText().toString().trim().equals("")) {
				text_confirmar_clave.setError(getResources().getString(R.string.valid_confirmar_clave));
			} else {
				if (!text_clave.getText().toString().equals(text_confirmar_clave.getText().toString())) {
					text_confirmar_clave.setError(getResources().getString(R.string.valid_coinciden_claves));
				} else {
					if (!check_terminos.isChecked()) {
						Toast.makeText(getActivity(), getResources().getString(R.string.valid_check_terminos), Toast.LENGTH_LONG).show();
					} else {
						campo_valido = true;
					}
				}
			}
		}
		return campo_valido;
	}
	
	/**
	 * Shared by the three dialog listeners built in post(): true means closing the result dialog
	 * finishes the activity.
	 */
	boolean salir = false;
	
	/**
	 * Shows a progress dialog, then queues an asynchronous POST. The request keeps this call's
	 * dialogs, which are dismissed and reused by whichever callback runs, success or error.
	 */
	public void post(final Cliente cliente) {
		
		final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
    	alertDialog.setTitle("Info");
    	
		
		System.out.println("Nombres "+cliente.getNombres());
		
		
		final ProgressDialog pDialog = new ProgressDialog(getActivity());
		pDialog.setMessage(getString(R.string.cargando));
		pDialog.show();
		
		
		String url = "https://mivanix.example/mivanix/registro/Cliente";
		
		
		// Empties the whole shared Volley cache before queueing, not just entries for this URL.
		AppController.getInstance().getRequestQueue().getCache().clear();

		
		StringRequest strReq = new StringRequest(Method.POST, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.d(TAG, "Respuesta del servidor: " + response);
						// The reply can arrive after the fragment has left its activity; getString
						// and getActivity would then fail, so the reply is dropped.
						if (!isAdded()) {
							return;
						}
						
						pDialog.dismiss();
				    	
						// String.matches must match the entire response, so the phrase is wrapped
						// in ".*". Any response without the phrase, including an empty one, is
						// treated as a successful registration.
						if ((response.toString().matches(".*ya registrado.*"))) {
							alertDialog.setTitle(getString(R.string.error));
				    		alertDialog.setMessage(getString(R.string.usuario_ya_registrado));
				    		salir=false;
						} else {
				    		alertDialog.setTitle(getString(R.string.informacion));
				    		alertDialog.setMessage(getString(R.string.registrado_correctamente));
				    		salir=true;
						}
						
						
						// Finishing is wired to the button, to cancel and to dismiss, so the
						// activity closes however the user leaves the dialog after a success.
						alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,
								getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										if (salir) {
											getActivity().finish();
										}
									}
								});
						
						
						alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
							
							@Override
							public void onCancel(DialogInterface dialog) {
								if (salir) {
									getActivity().finish();
								}
							}
						});
						alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							
							@Override
							public void onDismiss(DialogInterface dialog) {
								if (salir) {
									getActivity().finish();
								}
							}
						});
						
						alertDialog.show();
						
						System.out.println("RESPUESTA " + response);
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// Same detached-fragment guard as the success path.
						if (!isAdded()) {
							return;
						}
						pDialog.dismiss();
						
				    	// An error leaves salir unchanged and sets no finishing listeners, so the
				    	// user stays on this screen and can press next again to retry.
				    	alertDialog.setTitle(getString(R.string.error));
				    	alertDialog.setMessage(getResources().getString(R.string.error_registro));
						alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,
								getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
									}
								});
						
						alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
							
							@Override
							public void onCancel(DialogInterface dialog) {
							}
						});
						
						alertDialog.show();
						
						System.out.println("Error !" + error.getCause());
						System.out.println("Error !" + error.getStackTrace());
						System.out.println("Error !" + error.getLocalizedMessage());
						System.out.println("Error !" + error.getMessage());
						
					}
				}) {

			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				
				params.put("nombre", cliente.getNombres());
				params.put("apellido", cliente.getApellidos());
				params.put("celular", cliente.getNumero());
				params.put("identificacion", cliente.getIdentificacion());
				params.put("correo", cliente.getEmail());
				params.put("password", cliente.getPassword());
				params.put("claveTransaccion", cliente.getClave());
				
				System.out.println("Nombres "+cliente.getNombres());

				return params;
			}

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> params = new HashMap<String, String>();

				return params;
			}
		};



		AppController.getInstance().addToRequestQueue(strReq);

	}
}
