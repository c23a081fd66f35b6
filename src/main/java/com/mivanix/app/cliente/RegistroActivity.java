package com.mivanix.app.cliente;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;

/**
 * Registro del cliente: los pasos (fragments) se muestran en relative_contenedor.
 */
public class RegistroActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registro_cliente);
        setSupportActionBar((Toolbar) findViewById(R.id.tool_bar));
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.relative_contenedor, new RegistroPersonalFragment()).commit();
        }
    }
}
