/*
 * Shows the client's identification, names and phone taken from the fragment arguments under the
 * keys identificacion, nombre, apellido and celular.
 */
package com.mivanix.app.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivanix.app.cliente.R;

/**
 * Perfil del cliente con los datos que recibe en sus argumentos.
 */
public class PerfilFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View vista = inflater.inflate(R.layout.fragment_perfil, container, false);
        // Every field reads from this bundle, so the fragment must always be created with
        // arguments set.
        Bundle datos = getArguments();
        ((TextView) vista.findViewById(R.id.text_identificacion)).setText(datos.getString("identificacion"));
        ((TextView) vista.findViewById(R.id.text_nombres)).setText(datos.getString("nombre"));
        ((TextView) vista.findViewById(R.id.text_apellidos)).setText(datos.getString("apellido"));
        ((TextView) vista.findViewById(R.id.text_telefono)).setText(datos.getString("celular"));
        return vista;
    }
}
