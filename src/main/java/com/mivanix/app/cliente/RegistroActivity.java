/*
 * Hosts the registration steps, starting with RegistroPersonalFragment in relative_contenedor. The
 * claves bundle survives recreation: onSaveInstanceState stores it and onCreate reads it back.
 */
package com.mivanix.app.cliente;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;

/**
 * Registro del cliente: los pasos (fragments) se muestran en relative_contenedor.
 */
public class RegistroActivity extends ActionBarActivity {

    /** Contraseña y clave de transacción: en memoria y en el estado guardado, no en las preferencias. */
    Bundle claves = new Bundle();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registro_cliente);
        setSupportActionBar((Toolbar) findViewById(R.id.tool_bar));
        // Only on first creation. After recreation the fragment manager restores the fragment
        // itself, and adding it again would stack a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.relative_contenedor, new RegistroPersonalFragment()).commit();
        } else {
            // Replaces the empty bundle with the saved one, read under the same key that
            // onSaveInstanceState writes.
            claves = savedInstanceState.getBundle("claves");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle("claves", claves);
    }
}
