/*
 * Robolectric tests of the client's taxi request. They are driven only by clicks on HomeActivity,
 * its dialogs and ServicioActivity. Results are judged by three things: the push bodies Escenario
 * hands back in order, the ESTADO and listCercanos keys in the MyPref preferences, and
 * HomeActivity's fields turnoList, progressDialog and dialogPregunta. Every test starts from
 * Escenario.preparar(). Tests that need a starting state commit preferences before HomeActivity is
 * created, because the activity reads them as it starts: a committed listCercanos row is already
 * in turnoList. The long test follows one request from the address dialog to the nearest taxi and
 * then, after the wait runs out, to the next taxi.
 */
package com.mivanix.app.cliente;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mivanix.app.model.Turno;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SolicitudCercanoTest {

    private SharedPreferences pref;

    @Before
    public void setUp() throws Exception {
        Escenario.preparar();
        // Mode 0 on the application context; the tests both seed this file and read back the state
        // HomeActivity leaves in it.
        pref = Escenario.app().getSharedPreferences("MyPref", 0);
    }

    /** Map → address dialog → ServicioActivity → nearest taxi: push to its shift, then "next taxi". */
    @Test
    public void pideElTaxiMasCercanoYLuegoElSiguiente() throws Exception {
        // setup() takes the activity through create, start, resume and visible, so the map screen
        // is live; the controller is kept for the pause/resume step further down.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        TextView direccion = (TextView) home.findViewById(R.id.text_taxista_nombre);
        // The request dialog copies the map's address line, so that line must be non-empty before
        // the dialog is opened.
        Escenario.esperar(() -> direccion.getText().length() > 0);

        home.findViewById(R.id.btn_solicitar_servicio).performClick();
        Dialog dialog = Escenario.dialogo();
        EditText editDireccion = (EditText) dialog.findViewById(R.id.text_taxista_nombre);
        // A prefix check, not equality: the dialog's field may hold only the start of the map's
        // address line.
        assertTrue(direccion.getText().toString().startsWith(editDireccion.getText().toString()));
        ((EditText) dialog.findViewById(R.id.text_destino)).setText("Centro Andino");
        dialog.findViewById(R.id.layout_solicitar).performClick();

        // Robolectric records started activities but does not launch them, so the test takes the
        // recorded intent and builds ServicioActivity from it; the ForResult variant is needed
        // because HomeActivity starts it for a result.
        Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(ServicioActivity.class.getName(), intent.getComponent().getClassName());
        ServicioActivity servicio = Robolectric.buildActivity(ServicioActivity.class, intent).setup().get();
        servicio.findViewById(R.id.card_cercano).performClick();

        JSONObject push = Escenario.esperarPush(1);
        // The push goes only to the chosen taxi's channel; with the seed data the nearest taxi is
        // tax_3.
        assertEquals("tax_3", push.getJSONArray("channels").getString(0));
        JSONObject data = push.getJSONObject("data");
        assertEquals("servicio", data.getString("tipo"));
        assertEquals("Centro Andino", data.getString("destino"));
        assertEquals("Ana Gómez", data.getString("cliente"));
        assertTrue(data.getString("pushid").startsWith("cli_"));
        // ServicioActivity closes itself once the push is sent, leaving the client in state W.
        Escenario.esperar(servicio::isFinishing);
        assertEquals("W", pref.getString("ESTADO", ""));

        // back on the map: waiting dialog, taxi panel, the other shifts in turnoList
        controller.pause().resume();
        assertTrue(home.progressDialog.isShowing());
        assertEquals(View.VISIBLE, home.findViewById(R.id.linear_taxista).getVisibility());
        // Compared as the exact text, leading space included.
        assertEquals(" Placa: DEF456", ((TextView) home.findViewById(R.id.text_placa)).getText().toString());
        assertEquals(3, home.turnoList.size());

        // 30 s later: "took too long" → next taxi → service dialog → Solicitar
        Escenario.terminarEsperas();
        Escenario.esperar(() -> home.dialogPregunta.isShowing());
        home.dialogPregunta.findViewById(R.id.button_aceptar).performClick();
        // The newest dialog must be the service dialog with btn_solicitar, which follows the
        // question dialog after Aceptar.
        Escenario.esperar(() -> Escenario.dialogo().findViewById(R.id.btn_solicitar) != null);
        Escenario.dialogo().findViewById(R.id.btn_solicitar).performClick();
        // esperarPush(2) takes the second push; it goes to tax_2, the taxi after tax_3 in this
        // seed.
        assertEquals("tax_2", Escenario.esperarPush(2).getJSONArray("channels").getString(0));
        // Asking the next taxi keeps the map screen open, whereas ServicioActivity finished.
        assertTrue(!home.isFinishing());
    }

    @Test
    public void direccionVaciaNoSeSolicita() {
        HomeActivity home = Escenario.home();
        home.findViewById(R.id.btn_solicitar_servicio).performClick();
        Dialog dialog = Escenario.dialogo();
        EditText editDireccion = (EditText) dialog.findViewById(R.id.text_taxista_nombre);
        // A single space, so the address check must trim and not only test for an empty string.
        editDireccion.setText(" ");
        dialog.findViewById(R.id.layout_solicitar).performClick();
        assertEquals(home.getString(R.string.direccion_obligatoria), editDireccion.getError().toString());
        // When the address is rejected, no intent for ServicioActivity is recorded.
        assertEquals(null, shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void cargarListConvierteLasFilasEnTurnos() {
        // One row in the column order that StubServer.cercanos builds: distance, turno id,
        // latitude, longitude, taxi id, plate, make, model, driver id, first name, last name,
        // phone, push id.
        pref.edit().putString("listCercanos",
                "[[0.898,12,4.6486,-74.0547,5,\"ABC123\",\"Chevrolet\",\"Spark\",2,\"Carlos\",\"Rodríguez\",\"3104567890\",\"tax_2\"]]")
                .commit();
        HomeActivity home = Escenario.home();
        Turno turno = (Turno) home.turnoList.get(0);
        assertEquals(Long.valueOf(12), turno.getId());
        assertEquals("tax_2", turno.getPushId());
        assertEquals(-74.0547, turno.getPosicion().getLongitud(), 1e-9);
        assertEquals("ABC123", turno.getTaxi().getPlaca());
        assertEquals("Spark", turno.getTaxi().getModelo().getNombre());
        assertEquals("Rodríguez", turno.getTaxista().getApellido());
        // The driver points back to the same Turno, so the conversion links both ways.
        assertEquals(turno, turno.getTaxista().getTurno());
    }

    @Test
    public void sinMasTaxisSeVuelveAlEstadoLibre() {
        // A client already waiting (W, esperando) with no nearby taxis left in listCercanos.
        pref.edit().putString("listCercanos", "[]").putBoolean("esperando", true).putString("ESTADO", "W").commit();
        HomeActivity home = Escenario.home();
        Escenario.terminarEsperas();
        Escenario.esperar(() -> home.dialogPregunta.isShowing());
        home.dialogPregunta.findViewById(R.id.button_aceptar).performClick();
        // With no next taxi, accepting sets the state back to E. It also hides the taxi panel as
        // INVISIBLE rather than GONE.
        assertEquals("E", pref.getString("ESTADO", ""));
        assertEquals(View.INVISIBLE, home.findViewById(R.id.linear_taxista).getVisibility());
        assertTrue(!home.dialogPregunta.isShowing());
    }
}
