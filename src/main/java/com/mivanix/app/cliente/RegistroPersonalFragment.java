/*
 * First registration screen, collecting identification (entered twice), names, surnames and phone
 * number. Fields are prefilled from the "Persona" SharedPreferences and, once formValid passes,
 * written back trimmed with a synchronous commit. RegistroClaveFragment later reads them to build
 * the registration request. This screen has only a forward button, which swaps itself for the
 * email screen in the shared container; returning here happens through the back button of that
 * screen.
 */
package com.mivanix.app.cliente;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

@SuppressWarnings("serial")
public class RegistroPersonalFragment extends Fragment{
	
	SharedPreferences sharedpreferences;
	public static final String MyPREFERENCES = "Persona";
	
	View vista;
	
	TextView text_confirmar_cedula ;
	TextView text_cedula ;
	TextView text_nombres ;
	TextView text_apellidos ;
	TextView text_numero ;
	
	Button btn_siguiente;
	
	FragmentManager fragmentManager;
	
	public RegistroPersonalFragment() {
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		vista = inflater.inflate(R.layout.activity_registro, container, false);
		
		
	        sharedpreferences = getActivity().getSharedPreferences(MyPREFERENCES,Context.MODE_PRIVATE);
			
			fragmentManager = getFragmentManager();
			
	        text_confirmar_cedula = (TextView) vista.findViewById(R.id.text_confirmar_cedula);
	        text_confirmar_cedula.setText(sharedpreferences.getString("confirmar_identificacion", ""));
	        
			text_cedula = (TextView) vista.findViewById(R.id.text_cedula);
			text_cedula.setText(sharedpreferences.getString("identificacion", ""));
			
			text_nombres = (TextView) vista.findViewById(R.id.text_nombres);
			// Returning false leaves every key event to the field's default handling, so this
			// listener has no effect on typing.
			text_nombres.setOnKeyListener(new OnKeyListener() {
				
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					
					
					return false;
				}
			});
			text_nombres.setText(sharedpreferences.getString("nombres", ""));
			
			text_apellidos = (TextView) vista.findViewById(R.id.text_apellidos);
			text_apellidos.setText(sharedpreferences.getString("apellidos", ""));
			
			text_numero = (TextView) vista.findViewById(R.id.text_telefono);
			text_numero.setText(sharedpreferences.getString("numero", ""));
			
			btn_siguiente = (Button) vista.findViewById(R.id.btn_siguiente);
			btn_siguiente.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					if (formValid()) {
						// Both identification values are stored, so the confirmation field is also
						// restored when the user comes back.
						SharedPreferences.Editor editor = sharedpreferences.edit();
						editor.putString("identificacion", text_cedula.getText().toString().trim());
						editor.putString("confirmar_identificacion", text_confirmar_cedula.getText().toString().trim());
						editor.putString("nombres", text_nombres.getText().toString().trim());
						editor.putString("apellidos", text_apellidos.getText().toString().trim());
						editor.putString("numero", text_numero.getText().toString().trim());
						editor.commit();  
						

						// Removal and addition are committed as separate transactions without a
						// back stack entry, so the system back button will not bring this screen
						// back.
						fragmentManager.beginTransaction().remove(RegistroPersonalFragment.this).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).commit();

						fragmentManager.beginTransaction().add(R.id.relative_contenedor, new RegistroCorreoFragment()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
					}
				}
			});
			
			
		
		return vista ;
	}

	/**
	 * Checks run in a fixed order and only the first failing field gets an error: identification
	 * empty, confirmation empty, trimmed values differ, then names, surnames and phone empty. For
	 * example, identification "0102" with confirmation "0120" stops at the mismatch, and empty
	 * names are not flagged until that is corrected.
	 */
	public boolean formValid() {
		boolean campo_valido = false;

		if (text_cedula.getText().toString().trim().equals("")) {
			text_cedula.setError(getResources().getString(R.string.valid_cedula));
		} else {
			if (text_confirmar_cedula.getText().toString().trim().equals("")) {
				text_confirmar_cedula.setError(getResources().getString(R.string.valid_cedula2));
			} else {
				if (!text_cedula.getText().toString().trim().equals(text_confirmar_cedula.getText().toString().trim())) {
					text_confirmar_cedula.setError(getResources().getString(R.string.valid_cedula_confirmar));
				} else {

					if (text_nombres.getText().toString().trim().equals("")) {
						text_nombres.setError(getResources().getString(R.string.valid_nombres));
					} else {
						if (text_apellidos.getText().toString().trim().equals("")) {
							text_apellidos.setError(getResources().getString(R.string.valid_apellidos));
						} else {
							if (text_numero.getText().toString().trim().equals("")) {
								text_numero.setError(getResources().getString(R.string.valid_numero));
							} else {
								campo_valido = true;
							}
						}
					}
				}
			}
		}
		return campo_valido;
	}
}
