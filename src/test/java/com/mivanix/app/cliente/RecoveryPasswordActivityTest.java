/*
 * Tests password recovery. The two fields are filled and btn_recovery is pressed, and the
 * recuperar helper then waits for the AlertDialog carrying the expected answer. On success the
 * neutral button finishes the activity, while a rejected pair only closes the dialog. Local
 * validation runs before any request and flags one field at a time.
 */
package com.mivanix.app.cliente;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RecoveryPasswordActivityTest {

    private RecoveryPasswordActivity recuperar;
    private EditText cedula, correo;

    @Before
    public void setUp() throws Exception {
        Escenario.preparar();
        recuperar = Robolectric.buildActivity(RecoveryPasswordActivity.class).setup().get();
        cedula = (EditText) recuperar.findViewById(R.id.text_identificacion);
        correo = (EditText) recuperar.findViewById(R.id.text_confirmar_correo);
    }

    @Test
    public void recuperaLaContrasenaYCierraAlAceptar() {
        // The seeded client's id number and email, a pair the server accepts.
        cedula.setText("1010");
        correo.setText("ana@correo.example");
        AlertDialog alerta = recuperar(R.string.respuesta_recuperar_password);
        alerta.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Escenario.esperar(recuperar::isFinishing);
    }

    @Test
    public void validaLosCamposYMuestraElErrorDelServidor() {
        // With both fields empty, only the id number is flagged. The email checks apply once the
        // id is filled, first for an empty email and then for a malformed one.
        recuperar.findViewById(R.id.btn_recovery).performClick();
        assertEquals(recuperar.getString(R.string.valid_cedula), String.valueOf(cedula.getError()));
        cedula.setText("1010");
        recuperar.findViewById(R.id.btn_recovery).performClick();
        assertEquals(recuperar.getString(R.string.valid_correo), String.valueOf(correo.getError()));
        correo.setText("ana-correo");
        recuperar.findViewById(R.id.btn_recovery).performClick();
        assertEquals(recuperar.getString(R.string.valid_correo_no_valido), String.valueOf(correo.getError()));
        // No dialog has appeared yet, so invalid input never reaches the server.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Un par que el servidor no conoce: 400
        correo.setText("otra@correo.example");
        AlertDialog alerta = recuperar(R.string.error_recuperar_password);
        alerta.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Escenario.esperar(() -> !alerta.isShowing());
        assertFalse(recuperar.isFinishing());
    }

    /**
     * Polls because the answer arrives asynchronously and an earlier dialog may still be the
     * latest one. It waits until a dialog exists and its message equals the expected string, then
     * asserts that the dialog is showing.
     */
    private AlertDialog recuperar(int mensaje) {
        recuperar.findViewById(R.id.btn_recovery).performClick();
        String esperado = recuperar.getString(mensaje);
        Escenario.esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && esperado.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        AlertDialog alerta = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alerta.isShowing());
        return alerta;
    }
}
