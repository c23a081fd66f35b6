/*
 * Tests how HomeActivity reacts to a driver's push messages and to the client's actions during a
 * service. setUp stores in MyPref a pending request to driver channel tax_3 in state W, with one
 * other driver, tax_2, listed as the next choice, and then opens the screen. Escenario.push
 * delivers a driver's JSON, and Escenario.esperarPush returns the client's own outgoing pushes by
 * their running count, so their channels and data can be checked. ESTADO tracks the flow: W while
 * waiting, S once accepted, E when the client is free again.
 */
package com.mivanix.app.cliente;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.mivanix.app.service.ForegroundService;
import com.parse.ParseInstallation;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The driver's answers, delivered to the app's push receiver as Parse does, and the in-service actions. */
@RunWith(RobolectricTestRunner.class)
public class RespuestasTaxistaTest {

    /**
     * An acceptance from tax_3 with a five-minute estimate (300 seconds) and the driver's
     * position.
     */
    private static final String ACEPTADO = "{\"tipo\":\"servicio\",\"respuesta\":true,\"pushid\":\"tax_3\","
            + "\"duracion\":\"5 mins\",\"duracion_segundos\":300,\"latitud\":4.6522,\"longitud\":-74.0628}";

    private SharedPreferences pref;
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        Escenario.preparar();
        // The same preferences file the activity reads, so the state written here is what the
        // screen starts from.
        pref = Escenario.app().getSharedPreferences("MyPref", 0);
        // as a request to driver 3 leaves them, with driver 2 next in line
        pref.edit().putString("ESTADO", "W").putString("pushid_servicio", "tax_3").putString("taxi_id", "3")
                .putString("taxi_nombre", "Luis Martínez").putString("taxi_placa", "DEF456")
                .putString("listCercanos",
                        "[[0.898,12,4.6486,-74.0547,5,\"ABC123\",\"Chevrolet\",\"Spark\",2,\"Carlos\",\"Rodríguez\",\"3104567890\",\"tax_2\"]]")
                .commit();
        home = Escenario.home();
    }

    private GoogleMap mapa() {
        // The activity's map, reached through its MapView, so tests can count markers and
        // polylines.
        return ((MapView) home.findViewById(R.id.map)).getMap();
    }

    /** Acceptance, with the countdown service started as the system would. */
    private void aceptar() throws Exception {
        Escenario.push(ACEPTADO);
        // The acceptance only asks for ForegroundService, and Robolectric does not run services by
        // itself. The test therefore builds the service from that exact intent and starts it.
        Intent intent = shadowOf(Escenario.app()).getNextStartedService();
        Robolectric.buildService(ForegroundService.class, intent).create().startCommand(0, 1);
        // Waits for the first outgoing push, the confirmation sent to the driver.
        Escenario.esperarPush(1);
    }

    @Test
    public void aceptadoConfirmaYMuestraTiempoTaxiYRuta() throws Exception {
        aceptar();
        assertEquals("S", pref.getString("ESTADO", ""));
        JSONObject confirmacion = Escenario.pushes().getJSONObject(0);
        assertEquals("tax_3", confirmacion.getJSONArray("channels").getString(0));
        // The confirmation carries the device's latitude from the scenario.
        assertEquals(Escenario.LATITUD, confirmacion.getJSONObject("data").getDouble("latitud"), 1e-6);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("5 mins"));
        // One marker for the taxi; the route polyline arrives later from an asynchronous request.
        assertEquals(1, mapa().getMarkers().size());
        Escenario.esperar(() -> mapa().getPolylines().size() == 1);

        TextView tiempo = (TextView) home.findViewById(R.id.text_tiempo);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After one second the counter reads 05:59. It therefore started at 06:00, which is 360
        // seconds, one minute above the 300 in the push.
        assertEquals("05:59", tiempo.getText().toString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.btn_cancelar_servicio).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(7));
        // Seven more minutes run past the 06:00 start, and the counter stops at 00:00 instead of
        // going negative.
        assertEquals("00:00", tiempo.getText().toString());
    }

    /** Accepted while the profile is shown and before the device has a fix: the map comes back with the taxi. */
    @Test
    public void aceptadoConElPerfilAbiertoYSinPosicion() throws Exception {
        LocationManager lm = (LocationManager) Escenario.app().getSystemService(Context.LOCATION_SERVICE);
        // No provider has a last location, so the activity has no device fix when the answer
        // arrives.
        for (String proveedor : lm.getAllProviders()) {
            shadowOf(lm).setLastKnownLocation(proveedor, null);
        }
        // Position 1 shows the profile in place of the map.
        home.displayView(1);
        Escenario.esperar(() -> true);
        Escenario.push(ACEPTADO);
        assertEquals("S", pref.getString("ESTADO", ""));
        // The acceptance brings the map back with the taxi marker, even without a device fix.
        assertEquals("Mapa", home.getSupportActionBar().getTitle());
        assertEquals(View.VISIBLE, home.findViewById(R.id.btn_cancelar_servicio).getVisibility());
        assertEquals(1, mapa().getMarkers().size());
    }

    @Test
    public void rechazadoPideElSiguienteTaxi() throws Exception {
        Escenario.push("{\"tipo\":\"servicio\",\"respuesta\":false,\"pushid\":\"tax_3\"}");
        AlertDialog alerta = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.servicio_rechazado), shadowOf(alerta).getMessage().toString());
        alerta.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Escenario.esperar(() -> true);
        // Closing the rejection frees the client (state E) before the next driver is offered.
        assertEquals("E", pref.getString("ESTADO", ""));
        Escenario.esperar(() -> Escenario.dialogo().findViewById(R.id.btn_solicitar) != null);
        Dialog servicio = Escenario.dialogo();
        // The next driver's first and last names come from the listCercanos entry, prefixed by a
        // space. The entry's first value, 0.898, appears below as 898 m.
        assertEquals(" Carlos Rodríguez", ((TextView) servicio.findViewById(R.id.text_taxista_nombre)).getText().toString());
        // the route is asked from the device's position, not from 0,0
        assertEquals(" Distancia: 898 m Aprox.", ((TextView) servicio.findViewById(R.id.text_distancia)).getText().toString());
        assertTrue(((TextView) servicio.findViewById(R.id.text_duracion)).getText().toString().endsWith(" 2 mins Aprox."));
        // Requesting the listed driver sends a push to tax_2 with the device's coordinates. The
        // screen stays open with the progress dialog showing.
        servicio.findViewById(R.id.btn_solicitar).performClick();
        JSONObject push = Escenario.esperarPush(1);
        assertEquals("tax_2", push.getJSONArray("channels").getString(0));
        assertEquals(Escenario.LATITUD, push.getJSONObject("data").getDouble("latitud"), 1e-6);
        assertEquals(Escenario.LONGITUD, push.getJSONObject("data").getDouble("longitud"), 1e-6);
        assertTrue(!home.isFinishing());
        assertTrue(home.progressDialog.isShowing());
    }

    /** The channel the app listens on, which every reply to a driver gives. */
    private static String canal() {
        // Every reply the client sends names this channel in its pushid, so the driver can answer
        // back.
        return "cli_" + ParseInstallation.getCurrentInstallation().getInstallationId();
    }

    /** A HomeActivity started afterwards is free to ask again: request button, no counter. */
    private static void nuevaPantallaLibre() {
        // Shows that an ended service leaves no waiting or running state behind for a fresh
        // screen.
        HomeActivity otra = Escenario.home();
        assertEquals(View.VISIBLE, otra.findViewById(R.id.btn_solicitar_servicio).getVisibility());
        assertEquals(View.INVISIBLE, otra.findViewById(R.id.text_tiempo).getVisibility());
    }

    @Test
    public void mensajeDelTaxistaYRespuesta() throws Exception {
        // A driver's text message opens a dialog with the text and a reply box.
        Escenario.push("{\"tipo\":\"mensaje\",\"pushid\":\"tax_3\",\"mensaje\":\"Estoy en la esquina\"}");
        Dialog dialog = Escenario.dialogo();
        assertEquals("Estoy en la esquina", ((TextView) dialog.findViewById(R.id.text_mesaje)).getText().toString());
        ((EditText) dialog.findViewById(R.id.editText_mensaje)).setText("Ya salgo");
        // layout_solicitar is the dialog's send action, and the reply goes to the sender's
        // channel.
        dialog.findViewById(R.id.layout_solicitar).performClick();
        JSONObject push = Escenario.esperarPush(1);
        assertEquals("tax_3", push.getJSONArray("channels").getString(0));
        assertEquals("Ya salgo", push.getJSONObject("data").getString("mensaje"));
        assertEquals(canal(), push.getJSONObject("data").getString("pushid"));
    }

    @Test
    public void llegadaInicioYFinConCalificacion() throws Exception {
        aceptar();
        // "ya" announces the arrival and "iniciarservicio" the start. Once the service has
        // started, the cancel button is hidden.
        Escenario.push("{\"tipo\":\"ya\",\"pushid\":\"tax_3\"}");
        assertEquals(home.getString(R.string.taxi_ha_llegado), ShadowToast.getTextOfLatestToast());
        Escenario.push("{\"tipo\":\"iniciarservicio\",\"pushid\":\"tax_3\"}");
        assertEquals(home.getString(R.string.servicio_iniciado), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, home.findViewById(R.id.btn_cancelar_servicio).getVisibility());

        // The end hides the driver panel, frees the client and opens the payment dialog with its
        // rating bar.
        Escenario.push("{\"tipo\":\"finservicio\",\"pushid\":\"tax_3\",\"taxista\":\"Luis Martínez\"}");
        assertEquals(View.INVISIBLE, home.findViewById(R.id.linear_taxista).getVisibility());
        assertEquals("E", pref.getString("ESTADO", ""));
        Dialog pago = Escenario.dialogo();
        ((RatingBar) pago.findViewById(R.id.ratingBar)).setRating(5);
        pago.findViewById(R.id.btn_aceptar).performClick();
        Escenario.esperar(() -> home.getString(R.string.calificacion_enviada).equals(ShadowToast.getTextOfLatestToast()));
        // This driver is index 1 in the server's list, and one rating of 5 gives a count of 1 and
        // a sum of 5.
        JSONObject luis = Escenario.estado().getJSONArray("taxistas").getJSONObject(1);
        assertEquals(1, luis.getJSONArray("puntuaciones").getJSONObject(0).getInt("cantidad"));
        assertEquals(5, luis.getJSONArray("puntuaciones").getJSONObject(0).getInt("acumulado"));
        nuevaPantallaLibre();
    }

    @Test
    public void canceladoPorElTaxistaVuelveAlInicio() throws Exception {
        aceptar();
        // The driver's cancel shows an alert; confirming it with the neutral button clears the map
        // and brings back the request button.
        Escenario.push("{\"tipo\":\"cancelar\",\"pushid\":\"tax_3\"}");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Escenario.esperar(() -> true);
        assertEquals("E", pref.getString("ESTADO", ""));
        assertEquals(View.VISIBLE, home.findViewById(R.id.btn_solicitar_servicio).getVisibility());
        assertEquals(0, mapa().getMarkers().size());
        nuevaPantallaLibre();
    }

    @Test
    public void duranteElServicioMensajeYCancelacion() throws Exception {
        aceptar();
        // Outgoing pushes are counted from the start: 1 is the acceptance confirmation, 2 is this
        // message and 3 is the cancel.
        home.findViewById(R.id.btn_enviar_mensaje).performClick();
        ((EditText) Escenario.dialogo().findViewById(R.id.editText_mensaje)).setText("Voy con maleta");
        Escenario.dialogo().findViewById(R.id.layout_solicitar).performClick();
        assertEquals("Voy con maleta", Escenario.esperarPush(2).getJSONObject("data").getString("mensaje"));

        // The cancel button asks first; the dialog's send action confirms it, and the client is
        // freed at once.
        home.findViewById(R.id.btn_cancelar_servicio).performClick();
        Escenario.dialogo().findViewById(R.id.layout_solicitar).performClick();
        JSONObject cancelar = Escenario.esperarPush(3);
        assertEquals("tax_3", cancelar.getJSONArray("channels").getString(0));
        assertEquals("cancelar", cancelar.getJSONObject("data").getString("tipo"));
        assertEquals(canal(), cancelar.getJSONObject("data").getString("pushid"));
        assertEquals(View.VISIBLE, home.findViewById(R.id.btn_solicitar_servicio).getVisibility());
        assertEquals(View.INVISIBLE, home.findViewById(R.id.linear_taxista).getVisibility());
    }

    /** While waiting, a driver's cancel is not taken and a push of another kind is refused back. */
    @Test
    public void esperandoSoloSeTomanLasRespuestasDelServicio() throws Exception {
        // In state W a driver's cancel has no effect and shows no alert.
        Escenario.push("{\"tipo\":\"cancelar\",\"pushid\":\"tax_3\"}");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // A reservation answer is still taken and shown as a toast.
        Escenario.push("{\"tipo\":\"reserva\",\"respuesta\":true,\"pushid\":\"tax_3\"}");
        assertEquals(home.getString(R.string.reserva_aceptada), ShadowToast.getTextOfLatestToast());
        // An offer from another driver is refused with a cancel push. That push goes to tax_3, the
        // pending request's channel, not to tax_6.
        Escenario.push("{\"tipo\":\"oferta\",\"pushid\":\"tax_6\"}");
        JSONObject rechazo = Escenario.esperarPush(1);
        assertEquals("tax_3", rechazo.getJSONArray("channels").getString(0));
        assertEquals("cancelar", rechazo.getJSONObject("data").getString("tipo"));
        assertEquals(canal(), rechazo.getJSONObject("data").getString("pushid"));
    }
}
