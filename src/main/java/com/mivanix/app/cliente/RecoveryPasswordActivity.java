/*
 * Lets a user request password recovery by entering an identification number and an email. The
 * button runs validForm and, only when it passes, calls recuperarPass. That method shows a
 * progress dialog, posts both trimmed values as form parameters, then replaces the progress with
 * an alert for success, a rejected request or a connection problem. recuperarClave builds a
 * similar POST to a password-change endpoint but only logs the outcome.
 */
package com.mivanix.app.cliente;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class RecoveryPasswordActivity extends ActionBarActivity {


    private Toolbar toolbar;
    EditText text_identificacion, text_correo;
    Button btn_recuperar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recovery_password);
        //INICIALIZAR TOOLBAR
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        text_identificacion = (EditText) findViewById(R.id.text_identificacion);
        text_correo = (EditText) findViewById(R.id.text_confirmar_correo);
        btn_recuperar = (Button) findViewById(R.id.btn_recovery);
        btn_recuperar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent while a field is blank or the email fails the pattern; validForm
                // has already marked the offending field.
                if (validForm()) {
                    recuperarPass();
                }
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_recovery_password, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without doing anything.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Posts the same two fields as recuperarPass but to a different endpoint, with an empty
     * request tag and no dialogs. Success and failure are only logged.
     */
    public void recuperarClave() {
        System.out.println("RECUPERAR CLAVE");
        AppController.getInstance().getRequestQueue().getCache().clear();
        StringRequest strReq = new StringRequest(Request.Method.POST,
                "https://api.mivanix.example/mivanix/perfil/CambiarPassword", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d("RECUPERAR ", response.toString());
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("RECUPERAR ERROR ", "Error: " + error.getMessage());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to url
                Map<String, String> params = new HashMap<String, String>();
                params.put("identificacion", text_identificacion.getText().toString().trim());
                params.put("correo", text_correo.getText().toString().trim());

                return params;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "");
    }


    public void recuperarPass() {
        // One alert is created up front and then set up by whichever callback runs.
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getString(R.string.informacion));
        //Progress Dialog set up
        final ProgressDialog pDialog = new ProgressDialog(this);
        pDialog.setMessage(getString(R.string.enviando));
        pDialog.show();

        // Calls cancelPendingRequests with the tag "1", the same tag this method queues its own
        // request under, before sending a new one.
        AppController.getInstance().getRequestQueue().getCache().clear();
        AppController.getInstance().cancelPendingRequests("1");


        StringRequest strReq = new StringRequest(Request.Method.POST,
                "https://api.mivanix.example/mivanix/registro/OlvidePassword", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // The body is only logged. Any reply Volley delivers here counts as success,
                // whatever its content.
                Log.d("", "Respuesta " + response.toString());

                pDialog.dismiss();
                alertDialog.setTitle(getString(R.string.informacion));
                alertDialog.setIcon(R.drawable.info28);
                alertDialog.setMessage(getString(R.string.respuesta_recuperar_password));
                // Pressing the neutral button finishes this activity, ending the recovery flow.
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                alertDialog.show();
                pDialog.dismiss();

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // A missing network response, such as a timeout or no connection, or any status
                // other than 400 shows the generic connection error. A 400 shows the
                // recovery-specific error. In both cases the button only dismisses the alert and
                // the activity stays open.
                if (error.networkResponse == null || error.networkResponse.statusCode != 400) {
                    pDialog.dismiss();
                    alertDialog.setTitle(getString(R.string.informacion));
                    alertDialog.setIcon(R.drawable.alert9);
                    alertDialog.setMessage(getString(R.string.error_conexion));
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertDialog.show();
                } else if (error.networkResponse.statusCode == 400) {
                    pDialog.dismiss();
                    alertDialog.setTitle(getString(R.string.informacion));
                    alertDialog.setIcon(R.drawable.alert9);
                    alertDialog.setMessage(getString(R.string.error_recuperar_password));
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertDialog.show();
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to url
                Map<String, String> params = new HashMap<String, String>();
                params.put("identificacion", text_identificacion.getText().toString().trim());
                params.put("correo", text_correo.getText().toString().trim());

                return params;
            }

        };
        // Sets a 20-second timeout, which TimeUnit turns into 20000 ms, with Volley's default
        // retry count and backoff multiplier. The request is then queued under tag "1".
        strReq.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(20), DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "1");
    }


    public boolean validForm() {
        // Checks run in order and stop at the first problem, so only one error shows. With a blank
        // identification and an invalid email, only the identification field is marked.
        boolean valid = false;
        if (text_identificacion.getText().toString().trim().equals("")) {
            text_identificacion.setError(getString(R.string.valid_cedula));
        } else if (text_correo.getText().toString().trim().equals("")) {
            text_correo.setError(getString(R.string.valid_correo));
        } else if (!isValidEmail(text_correo.getText().toString().trim())) {
            // Reached only for a non-blank email that fails the pattern, such as "ana@" after
            // trimming.
            text_correo.setError(getResources().getString(R.string.valid_correo_no_valido));
        } else {
            valid = true;
        }

        return valid;
    }

    /**
     * Null returns false. Otherwise the whole text must match the EMAIL_ADDRESS pattern, not
     * merely contain an address.
     */
    public final static boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }
}
