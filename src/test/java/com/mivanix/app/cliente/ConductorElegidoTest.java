/*
 * Robolectric tests of the chosen-drivers screens: listing, searching and adding, removing,
 * requesting a driver, a request with no route, a driver with no shift and an empty search. Every
 * test first resets the stub server and signs in through Escenario, then opens HomeActivity. The
 * counter of finished listing requests is how abrir knows the list is loaded. Cards are reached by
 * forcing a RecyclerView layout, and dialogs through the latest shadow dialog, and results are
 * checked against the server state, the recorded pushes, toasts and SharedPreferences.
 */
package com.mivanix.app.cliente;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConductorElegidoTest {

    /**
     * JUnit creates a new instance for every test, so this count starts at 0 each time.
     */
    private final AtomicInteger listados = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        Escenario.preparar();
        Escenario.home();
        // Only finished requests whose URL ends in ListarMisConductoresElegidos are counted;
        // searches, routes and pushes are left out.
        AppController.getInstance().getRequestQueue().addRequestFinishedListener(r -> {
            if (r.getUrl().endsWith("ListarMisConductoresElegidos")) listados.incrementAndGet();
        });
    }

    /** Opens the list and waits for both listings (onCreate and onResume). */
    private ActivityController<ConductorElegidoActivity> abrir(Intent intent) {
        // A null intent gives the default extras: an address plus the device coordinates.
        // sinRutaTerminaLaEspera passes only the address instead.
        ActivityController<ConductorElegidoActivity> c = Robolectric.buildActivity(ConductorElegidoActivity.class,
                intent != null ? intent : new Intent().putExtra("direccion", "Calle 93 #11-20")
                        .putExtra("latitud", Escenario.LATITUD).putExtra("longitud", Escenario.LONGITUD)).setup();
        Escenario.esperar(() -> listados.get() == 2);
        return c;
    }

    private static View tarjeta(Activity a, int i) {
        RecyclerView r = (RecyclerView) a.findViewById(R.id.reciclador);
        // Measuring at exactly 1000×2000 and laying out creates the view holders, so
        // findViewHolderForAdapterPosition can find a row.
        r.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        r.layout(0, 0, 1000, 2000);
        // Returns null past the item count, which the tests use to check list length; an index
        // inside the count must fit in the 2000 px that were laid out.
        return i < r.getAdapter().getItemCount() ? r.findViewHolderForAdapterPosition(i).itemView : null;
    }

    /** The texts of the views, joined with "|". */
    private static String texto(View v, int... ids) {
        StringBuilder s = new StringBuilder();
        // The separator goes only between entries: ids nombre and votos with texts " Luis
        // Martínez" and "0 " give " Luis Martínez|0 ".
        for (int id : ids) s.append(s.length() > 0 ? "|" : "").append(((TextView) v.findViewById(id)).getText());
        return s.toString();
    }

    private static void buscar(BuscarConductorActivity b, String criterio) {
        EditText e = (EditText) b.findViewById(R.id.edit_buscar);
        e.setText(criterio);
        // Only the ENTER key-down is sent; the search runs from that event.
        e.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Escenario.esperar(() -> true);
    }

    private static AlertDialog alerta() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** A button of the latest AlertDialog; its click arrives through the main looper. */
    private static void pulsar(int boton) {
        alerta().getButton(boton).performClick();
        Escenario.esperar(() -> true);
    }

    /** The service dialog once the route and the ratings have come. */
    private static View servicio() {
        // Two waits: first for the layout that holds the votes to exist, then for its text, which
        // appears once the ratings are in.
        Escenario.esperar(() -> Escenario.dialogo().findViewById(R.id.votos) != null);
        View d = Escenario.dialogo().getWindow().getDecorView();
        Escenario.esperar(() -> texto(d, R.id.votos).length() > 0);
        return d;
    }

    private static String elegidos() throws Exception {
        // The first client's chosen driver ids from the server state, as JSON text such as
        // "[2,5,3]".
        return Escenario.estado().getJSONArray("clientes").getJSONObject(0).getJSONArray("elegidos").toString();
    }

    @Test
    public void listaMisConductoresDesdeServicio() {
        ServicioActivity servicio = Robolectric.buildActivity(ServicioActivity.class,
                new Intent().putExtra("direccion", "Calle 93 #11-20")).setup().get();
        // The card closes the service screen and starts the list; that started intent is passed to
        // abrir, so the extras ServicioActivity actually sends are the ones tested.
        servicio.findViewById(R.id.card_elegidos).performClick();
        assertTrue(servicio.isFinishing());
        ConductorElegidoActivity a = abrir(shadowOf(servicio).getNextStartedActivity()).get();
        assertEquals("Carlos Rodríguez|79543210|3104567890|Activo",
                texto(tarjeta(a, 0), R.id.nombre, R.id.identificacion, R.id.telefono, R.id.estado));
        assertEquals("Andrés Pérez", texto(tarjeta(a, 1), R.id.nombre));
        // No third card, so the seed data lists exactly two drivers.
        assertNull(tarjeta(a, 2));
    }

    @Test
    public void buscaYAgregaUnConductor() throws Exception {
        ActivityController<ConductorElegidoActivity> c = abrir(null);
        c.get().findViewById(R.id.card_agregar).performClick();
        Intent intent = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(BuscarConductorActivity.class.getName(), intent.getComponent().getClassName());
        // The list is paused and stopped while the search screen runs; restart and resume later
        // bring the third listing request.
        c.pause().stop();
        BuscarConductorActivity b = Robolectric.buildActivity(BuscarConductorActivity.class, intent).setup().get();
        buscar(b, "80123456");
        Escenario.esperar(() -> ((RecyclerView) b.findViewById(R.id.reciclador)).getAdapter() != null);
        // Searching by identification returns a single driver.
        assertNull(tarjeta(b, 1));
        tarjeta(b, 0).performClick();
        assertEquals(b.getString(R.string.agregar_conductor) + " Luis Martínez?", shadowOf(alerta()).getMessage().toString());
        pulsar(AlertDialog.BUTTON_POSITIVE);
        Escenario.esperar(b::isFinishing);
        assertEquals(b.getString(R.string.conductor_agregado), ShadowToast.getTextOfLatestToast());
        // The new driver's id is added at the end of the server's list.
        assertEquals("[2,5,3]", elegidos());

        c.restart().resume();
        // A third listing means the resumed list has reloaded with the new driver.
        Escenario.esperar(() -> listados.get() == 3);
        // asked at once: his criteria have no votes, each counts 0 → 0 stars, "0 " votes
        tarjeta(c.get(), 2).performClick();
        // NEGATIVE is the "Solicitar" choice, as in the next tests.
        pulsar(AlertDialog.BUTTON_NEGATIVE);
        View d = servicio();
        assertEquals(" Luis Martínez|0 ", texto(d, R.id.text_taxista_nombre, R.id.votos));
        assertEquals(0f, ((RatingBar) d.findViewById(R.id.ratingBar)).getRating(), 0f);
    }

    @Test
    public void eliminaUnConductor() throws Exception {
        ConductorElegidoActivity a = abrir(null).get();
        tarjeta(a, 1).performClick();
        // The options dialog shows its question as a plain TextView rather than as a message.
        assertEquals("¿Que desea hacer?", ((TextView) shadowOf(alerta()).getView()).getText().toString());
        pulsar(AlertDialog.BUTTON_POSITIVE); // Eliminar
        pulsar(AlertDialog.BUTTON_POSITIVE); // Sí
        // The list updates after the server answers, so the test waits for the second card to go
        // away.
        Escenario.esperar(() -> tarjeta(a, 1) == null);
        assertEquals("[2]", elegidos());
        assertEquals(a.getString(R.string.conductor_eliminado), ShadowToast.getTextOfLatestToast());
        assertEquals("Carlos Rodríguez", texto(tarjeta(a, 0), R.id.nombre));
    }

    @Test
    public void solicitaAUnConductorElegido() throws Exception {
        ConductorElegidoActivity a = abrir(null).get();
        tarjeta(a, 0).performClick();
        pulsar(AlertDialog.BUTTON_NEGATIVE); // Solicitar
        View d = servicio();
        // Each line keeps the leading space and prefix the dialog writes; time and distance come
        // from the stub's route answer.
        assertEquals(" Carlos Rodríguez| Placa: ABC123| 3104567890| Marca: Chevrolet| Modelo: Spark"
                        + "| Tiempo de llegada: 2 mins Aprox.| Distancia: 898 m Aprox.|2 ",
                texto(d, R.id.text_taxista_nombre, R.id.text_cerca_de, R.id.text_telefono, R.id.text_tipo,
                        R.id.text_modelo, R.id.text_duracion, R.id.text_distancia, R.id.votos));
        // (9/2 + 8/2) / 2 = 4 stars; votes (2 + 2) / 2 = 2
        assertEquals(4f, ((RatingBar) d.findViewById(R.id.ratingBar)).getRating(), 0f);
        d.findViewById(R.id.button_llamar).performClick();
        // The call button starts ACTION_CALL with a tel: URI for the driver's phone.
        Intent llamada = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL + " tel:3104567890", llamada.getAction() + " " + llamada.getDataString());

        d.findViewById(R.id.btn_solicitar).performClick();
        // Waits until the server has recorded the first push, then reads its data object.
        JSONObject push = Escenario.esperarPush(1), data = push.getJSONObject("data");
        // The channel is "tax_" followed by the driver id, 2, which also appears as taxi_id in the
        // saved preferences.
        assertEquals("[\"tax_2\"]", push.getJSONArray("channels").toString());
        assertEquals("servicio|Calle 93 #11-20|12", data.get("tipo") + "|" + data.get("direccion") + "|" + data.get("turno"));
        // The client's own push id, sent so the driver can answer it.
        assertTrue(data.getString("pushid").startsWith("cli_"));
        Escenario.esperar(a::isFinishing);
        SharedPreferences p = a.getSharedPreferences("MyPref", 0);
        // After the request, the app saves that it is waiting, plus the channel and the driver's
        // name, id and plate.
        assertEquals("true|tax_2|Carlos Rodríguez|2|ABC123", p.getBoolean("esperando", false) + "|" + p.getString("pushid_servicio", "")
                + "|" + p.getString("taxi_nombre", "") + "|" + p.getString("taxi_id", "") + "|" + p.getString("taxi_placa", ""));
    }

    /** Asked with no fix (0,0): the directions service finds no road and the wait ends. */
    @Test
    public void sinRutaTerminaLaEspera() {
        // No latitude or longitude extras are passed.
        ConductorElegidoActivity a = abrir(new Intent().putExtra("direccion", "Calle 93 #11-20")).get();
        tarjeta(a, 0).performClick();
        pulsar(AlertDialog.BUTTON_NEGATIVE);
        // Only the dialog closing is checked; no push is expected to be sent.
        Escenario.esperar(() -> !Escenario.dialogo().isShowing());
    }

    @Test
    public void conductorSinTurnoNoSeSolicita() throws Exception {
        ConductorElegidoActivity a = abrir(null).get();
        // The second driver has no shift, so the request stops at the sin_turno alert.
        tarjeta(a, 1).performClick();
        pulsar(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(a.getString(R.string.sin_turno), shadowOf(alerta()).getMessage().toString());
        // The push log was reset in setUp, so 0 means this test sent nothing.
        assertEquals(0, Escenario.pushes().length());
    }

    @Test
    public void busquedaVaciaNoPreguntaNada() {
        BuscarConductorActivity b = Robolectric.buildActivity(BuscarConductorActivity.class).setup().get();
        // Whitespace only: the progress bar stays hidden and no adapter is set, so no search
        // started.
        buscar(b, "   ");
        assertEquals(View.INVISIBLE, b.findViewById(R.id.progressBar).getVisibility());
        assertNull(((RecyclerView) b.findViewById(R.id.reciclador)).getAdapter());
    }
}
