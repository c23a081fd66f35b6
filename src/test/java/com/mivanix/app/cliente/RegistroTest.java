/*
 * Tests the four-step client sign-up. llenar fills each step's fields by id, pulsar advances, and
 * the last step's button sends the registration, whose answer arrives as an AlertDialog. The
 * server state read through Escenario.estado shows whether a client was added to the one seeded
 * client. error walks one step's validation field by field. llenarPasos builds the valid path that
 * the sending tests reuse.
 */
package com.mivanix.app.cliente;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegistroTest {

    /**
     * Kept so a test can pause, stop and destroy the activity while a request is still in flight.
     */
    private ActivityController<RegistroActivity> pantalla;
    private RegistroActivity registro;

    @Before
    public void setUp() throws Exception {
        Escenario.preparar();
        pantalla = Robolectric.buildActivity(RegistroActivity.class).setup();
        registro = pantalla.get();
    }

    @Test
    public void registraUnClienteEnCuatroPasos() throws Exception {
        AlertDialog alerta = registrar("2020", R.string.registrado_correctamente);
        // Index 1, because the seed holds a single client at index 0.
        JSONObject c = Escenario.estado().getJSONArray("clientes").getJSONObject(1); // tras la clienta 1010
        // Everything from the elegidos key onward is cut and the closing brace is restored. Only
        // the fields the form sends are compared, as one string, so their key order matters.
        assertEquals("{\"id\":7,\"nombre\":\"Bea\",\"apellido\":\"Ruiz\",\"identificacion\":\"2020\",\"celular\":\"311\","
                + "\"correo\":\"bea@correo.example\",\"password\":\"clave1\",\"claveTransaccion\":\"4321\"}",
                c.toString().replaceAll(",\"elegidos.*", "}"));
        alerta.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Escenario.esperar(registro::isFinishing);
    }

    @Test
    public void cedulaYaRegistradaNoCierraElRegistro() throws Exception {
        // This is the seeded client's id, so the server answers "already registered" and no client
        // is added.
        AlertDialog alerta = registrar("1010", R.string.usuario_ya_registrado);
        alerta.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Escenario.esperar(() -> !alerta.isShowing());
        assertFalse(registro.isFinishing());
        assertEquals(1, Escenario.estado().getJSONArray("clientes").length());
    }

    /** The client cancels the wait and leaves: the server still registers them, the late answer is dropped. */
    @Test
    public void salirAntesDeLaRespuesta() throws Exception {
        AtomicBoolean respondido = new AtomicBoolean();
        // Any finished request sets the flag, so the wait ends when the registration call
        // completes, even though no screen is left to show its answer.
        AppController.getInstance().getRequestQueue().addRequestFinishedListener(r -> respondido.set(true));
        llenarPasos("3030");
        registro.findViewById(R.id.btn_siguiente_4).performClick();
        // Cancels the progress dialog; the activity is then destroyed before the answer comes
        // back.
        ShadowDialog.getLatestDialog().cancel();
        pantalla.pause().stop().destroy();
        Escenario.esperar(respondido::get);
        // Two clients, the seeded one and 3030, so the request went through even though its screen
        // was gone.
        assertEquals(2, Escenario.estado().getJSONArray("clientes").length());
    }

    @Test
    public void cadaPasoValidaSusCampos() {
        // Within a step, errors come in field order: empty id, empty confirmation, mismatch, then
        // names and phone. Each error call fixes its field, so the next press shows the next
        // error.
        int b = R.id.btn_siguiente;
        error(b, R.id.text_cedula, R.string.valid_cedula, "2020");
        error(b, R.id.text_confirmar_cedula, R.string.valid_cedula2, "2021");
        error(b, R.id.text_confirmar_cedula, R.string.valid_cedula_confirmar, "2020");
        error(b, R.id.text_nombres, R.string.valid_nombres, "Bea");
        error(b, R.id.text_apellidos, R.string.valid_apellidos, "Ruiz");
        error(b, R.id.text_telefono, R.string.valid_numero, "311");
        // Every field of step one is now valid, so this press moves on to step two.
        pulsar(b);
        b = R.id.btn_siguiente_2;
        error(b, R.id.text_correo, R.string.valid_correo, "bea");
        error(b, R.id.text_confirmar_correo, R.string.valid_confirmar_correo, "bea2");
        error(b, R.id.text_confirmar_correo, R.string.valid_coinciden_correos, "bea");
        // Both emails now match as "bea" but are not in the form of an address. The null text
        // leaves the field as it is, and llenar then fixes both.
        error(b, R.id.text_correo, R.string.valid_correo_no_valido, null);
        llenar(R.id.text_correo, "b@c.co", R.id.text_confirmar_correo, "b@c.co");
        pulsar(b);
        b = R.id.btn_siguiente_3;
        error(b, R.id.text_contrasena, R.string.valid_contrasena, "clave1");
        error(b, R.id.text_confirmar_contrasena, R.string.valid_confirmar_contrasena, "x");
        error(b, R.id.text_confirmar_contrasena, R.string.valid_coinciden_contrasenas, "clave1");
        pulsar(b);
        b = R.id.btn_siguiente_4;
        error(b, R.id.text_clave_transaccion, R.string.valid_clave, "4321");
        error(b, R.id.text_confirmar_clave_transaccion, R.string.valid_confirmar_clave, "1");
        error(b, R.id.text_confirmar_clave_transaccion, R.string.valid_coinciden_claves, "4321");
        // Every field is valid but the terms box is unchecked. The only result is a toast: no
        // request is sent and no dialog appears.
        pulsar(b); // sin aceptar los términos
        assertEquals(registro.getString(R.string.valid_check_terminos), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The terms link opens the terms page in a browser through an ACTION_VIEW intent.
        pulsar(R.id.textView_ver_terminos);
        Intent navegador = shadowOf(registro).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navegador.getAction());
        assertEquals("http://mivanix.example:8080/mivanix/terminosycondicionescliente.html", navegador.getDataString());
    }

    @Test
    public void atrasConservaLoEscrito() {
        llenar(R.id.text_cedula, "2020", R.id.text_confirmar_cedula, "2020", R.id.text_nombres, "Bea",
                R.id.text_apellidos, "Ruiz", R.id.text_telefono, "311");
        pulsar(R.id.btn_siguiente);
        // The confirmation is left half typed, to show that going back keeps step two's text as
        // well.
        llenar(R.id.text_correo, "bea@c.co", R.id.text_confirmar_correo, "bea@");
        pulsar(R.id.btn_atras_2);
        assertEquals("Bea", texto(R.id.text_nombres));
        pulsar(R.id.btn_siguiente);
        assertEquals("bea@", texto(R.id.text_confirmar_correo));
        llenar(R.id.text_confirmar_correo, "bea@c.co");
        pulsar(R.id.btn_siguiente_2);
        llenar(R.id.text_contrasena, "clave1");
        pulsar(R.id.btn_atras_3);
        pulsar(R.id.btn_siguiente_2);
        assertEquals("clave1", texto(R.id.text_contrasena));
        llenar(R.id.text_confirmar_contrasena, "clave1");
        pulsar(R.id.btn_siguiente_3);
        llenar(R.id.text_clave_transaccion, "4321");
        pulsar(R.id.btn_atras_4);
        pulsar(R.id.btn_siguiente_3);
        assertEquals("4321", texto(R.id.text_clave_transaccion));
        // the password and the transaction key stay off the device's preferences
        Map<String, ?> persona = registro.getSharedPreferences("Persona", 0).getAll();
        assertFalse(persona.containsValue("clave1") || persona.containsValue("4321"));
    }

    /** Los cuatro pasos con la cédula dada; espera la alerta de la respuesta del servidor. */
    private AlertDialog registrar(String cedula, int mensaje) {
        llenarPasos(cedula);
        pulsar(R.id.btn_siguiente_4);
        String esperado = registro.getString(mensaje);
        // Polls until the latest dialog carries the expected message, since the server's answer
        // arrives asynchronously.
        Escenario.esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && esperado.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        AlertDialog alerta = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alerta.isShowing());
        return alerta;
    }

    /** The four steps filled with the given id number, up to the last step's button. */
    private void llenarPasos(String cedula) {
        llenar(R.id.text_cedula, cedula, R.id.text_confirmar_cedula, cedula, R.id.text_nombres, "Bea",
                R.id.text_apellidos, "Ruiz", R.id.text_telefono, "311");
        pulsar(R.id.btn_siguiente);
        llenar(R.id.text_correo, "bea@correo.example", R.id.text_confirmar_correo, "bea@correo.example");
        pulsar(R.id.btn_siguiente_2);
        llenar(R.id.text_contrasena, "clave1", R.id.text_confirmar_contrasena, "clave1");
        pulsar(R.id.btn_siguiente_3);
        // Ends with the terms box checked and btn_siguiente_4 not yet pressed, so each caller
        // chooses how the request is sent.
        llenar(R.id.text_clave_transaccion, "4321", R.id.text_confirmar_clave_transaccion, "4321");
        ((CheckBox) registro.findViewById(R.id.check_terminos)).setChecked(true);
    }

    /**
     * Takes alternating id and text pairs. An odd count fails with ArrayIndexOutOfBoundsException,
     * and an id that is not an Integer fails with ClassCastException.
     */
    private void llenar(Object... idTexto) {
        for (int i = 0; i < idTexto.length; i += 2) {
            ((TextView) registro.findViewById((Integer) idTexto[i])).setText((String) idTexto[i + 1]);
        }
    }

    private String texto(int id) {
        return ((TextView) registro.findViewById(id)).getText().toString();
    }

    private void pulsar(int id) {
        registro.findViewById(id).performClick();
        // The condition is always true; only the waiting step after the click is wanted.
        Escenario.esperar(() -> true);
    }

    /** Pulsa el botón, comprueba el error del campo y luego escribe en él. */
    private void error(int boton, int campo, int mensaje, String texto) {
        pulsar(boton);
        TextView t = (TextView) registro.findViewById(campo);
        assertEquals(registro.getString(mensaje), String.valueOf(t.getError()));
        // Cleared so that a later assertion on this field cannot pass on a stale error.
        t.setError(null);
        if (texto != null) {
            t.setText(texto);
        }
    }
}
