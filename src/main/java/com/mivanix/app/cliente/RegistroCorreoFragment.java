/*
 * Second registration screen, for the email address and its confirmation. Values are read from and
 * written to the "Persona" SharedPreferences, trimmed and committed synchronously, so they outlive
 * the activity and are later read by RegistroClaveFragment when the request is built. The back
 * button saves without validation and returns to the personal-data screen. The next button
 * requires formValid, which ends with a format check through isValidEmail, before moving to the
 * password screen.
 */
package com.mivanix.app.cliente;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

@SuppressWarnings("serial")
public class RegistroCorreoFragment extends Fragment{
	
	SharedPreferences sharedpreferences;
	public static final String MyPREFERENCES = "Persona";
	
	TextView text_correo ;
	TextView text_confirmar_correo ;
	
	Button btn_atras;
	Button btn_siguiente;
	
	View vista;
	
	FragmentManager fragmentManager;
	
	public RegistroCorreoFragment() {
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		vista = inflater.inflate(R.layout.activity_registro_2, container, false);
		
		sharedpreferences = getActivity().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
		
		fragmentManager = getFragmentManager();
		
		
		
		text_correo = (TextView) vista.findViewById(R.id.text_correo);
		// Prefills from stored preferences, so data from an earlier attempt reappears.
		text_correo.setText(sharedpreferences.getString("correo", ""));
		
		text_confirmar_correo = (TextView) vista.findViewById(R.id.text_confirmar_correo);
		text_confirmar_correo.setText(sharedpreferences.getString("confirmar_correo", ""));
		
		btn_atras = (Button) vista.findViewById(R.id.btn_atras_2);
		btn_atras.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences.Editor editor = sharedpreferences.edit();
				editor.putString("correo", text_correo.getText().toString().trim());
				editor.putString("confirmar_correo", text_confirmar_correo.getText().toString().trim());
				// commit() writes synchronously, so the values are on disk before the next screen
				// reads them.
				editor.commit();  


				fragmentManager.beginTransaction().remove(RegistroCorreoFragment.this).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).commit();

				fragmentManager.beginTransaction().add(R.id.relative_contenedor, new RegistroPersonalFragment()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
			}
		});
		
		btn_siguiente = (Button) vista.findViewById(R.id.btn_siguiente_2);
		btn_siguiente.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if (formValid()) {
					SharedPreferences.Editor editor = sharedpreferences.edit();
					editor.putString("correo", text_correo.getText().toString().trim());
					editor.putString("confirmar_correo", text_confirmar_correo.getText().toString().trim());
					editor.commit();  
					

					fragmentManager.beginTransaction().remove(RegistroCorreoFragment.this).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).commit();

					fragmentManager.beginTransaction().add(R.id.relative_contenedor, new RegistroContrasenaFragment()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
				}
			}
		});
		
		
		
		return vista ;
	}

	public boolean formValid() {
		boolean campo_valido = false;

		if (text_correo.getText().toString().trim().equals("")) {
			text_correo.setError(getResources().getString(R.string.valid_correo));
		} else {
			if (text_confirmar_correo.getText().toString().trim().equals("")) {
				text_confirmar_correo.setError(getResources().getString(R.string.valid_confirmar_correo));
			} else {
				if (!text_correo.getText().toString().trim().equals(text_confirmar_correo.getText().toString().trim())) {
					text_confirmar_correo.setError(getResources().getString(R.string.valid_coinciden_correos));
				} else {
					if (!isValidEmail(text_correo.getText().toString().trim())) {
						text_correo.setError(getResources().getString(R.string.valid_correo_no_valido));
					} else {
						campo_valido = true;
					}
				}
			}
		}
		return campo_valido;
	}

	/**
	 * Null is rejected before matching, because the platform's EMAIL_ADDRESS pattern is applied to
	 * the whole sequence through matches().
	 */
	public final static boolean isValidEmail(CharSequence target) {
		if (target == null) {
			return false;
		} else {
			return Patterns.EMAIL_ADDRESS.matcher(target).matches();
		}
	}
}
