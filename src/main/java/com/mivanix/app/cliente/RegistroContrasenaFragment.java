/*
 * Third registration screen: it collects a password and its confirmation. Both are stored in
 * RegistroActivity's shared claves Bundle, not in SharedPreferences, so they stay in memory only.
 * Going back saves the fields without checks and reopens the email screen. Going forward needs
 * formValid to pass and then replaces this fragment with the transaction-key screen, which later
 * reads "contrasena" from the same Bundle for the final request.
 */
package com.mivanix.app.cliente;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

@SuppressWarnings("serial")
public class RegistroContrasenaFragment extends Fragment{

	SharedPreferences sharedpreferences;
	public static final String MyPREFERENCES = "Persona";
	Bundle claves;
	
	View vista;
	
	TextView text_contrasena; 
	TextView text_confirmar_contrasena;  
	
	Button btn_atras ;
	Button btn_siguiente;
	
	FragmentManager fragmentManager;
	
	public RegistroContrasenaFragment() {
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		vista = inflater.inflate(R.layout.activity_registro_3, container, false);
		
		sharedpreferences = getActivity().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
		// The Bundle is shared with RegistroClaveFragment, and this screen's keys are what that
		// screen sends as the password.
		claves = ((RegistroActivity) getActivity()).claves;
		
		fragmentManager = getFragmentManager();
		
		text_contrasena = (TextView) vista.findViewById(R.id.text_contrasena); 
		text_contrasena.setText(claves.getString("contrasena", ""));
		
		text_confirmar_contrasena = (TextView) vista.findViewById(R.id.text_confirmar_contrasena); 
		text_confirmar_contrasena.setText(claves.getString("confirmar_contrasena", ""));
		
		
		btn_atras = (Button) vista.findViewById(R.id.btn_atras_3);
		btn_atras.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				claves.putString("contrasena", text_contrasena.getText().toString());
				claves.putString("confirmar_contrasena", text_confirmar_contrasena.getText().toString());
				
				// Two separate transactions with no back stack entry; each screen swaps itself for
				// its neighbour explicitly.
				fragmentManager.beginTransaction().remove(RegistroContrasenaFragment.this).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).commit();
			        
			        fragmentManager.beginTransaction().add(R.id.relative_contenedor, new RegistroCorreoFragment()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
			}
		});
		
		btn_siguiente = (Button) vista.findViewById(R.id.btn_siguiente_3);
		btn_siguiente.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if (formValid()) {
					claves.putString("contrasena", text_contrasena.getText().toString());
					claves.putString("confirmar_contrasena", text_confirmar_contrasena.getText().toString());
					
					fragmentManager.beginTransaction().remove(RegistroContrasenaFragment.this).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).commit();
				        
				       fragmentManager.beginTransaction().add(R.id.relative_contenedor, new RegistroClaveFragment()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
				}
			}
		});
		
		return vista ;
	}


	/**
	 * Stops at the first failing check, marking only that field: password empty, confirmation
	 * empty, then mismatch. Blank-only input counts as empty, but the equality test uses untrimmed
	 * text, so "abc" and "abc " do not match.
	 */
	public boolean formValid() {
		boolean campo_valido = false;

		if (text_contrasena.getText().toString().trim().equals("")) {
			text_contrasena.setError(getResources().getString(R.string.valid_contrasena));
		} else {
			if (text_confirmar_contrasena.getText().toString().trim().equals("")) {
				text_confirmar_contrasena.setError(getResources().getString(R.string.valid_confirmar_contrasena));
			} else {
				if (!text_contrasena.getText().toString().equals(text_confirmar_contrasena.getText().toString())) {
					text_confirmar_contrasena.setError(getResources().getString(R.string.valid_coinciden_contrasenas));
				} else {
					campo_valido = true;
				}
			}
		}
		return campo_valido;
	}

}
