/*
 * Robolectric tests of the reservations screen that HomeActivity.displayView(5) opens. They cover
 * the list, a new reservation sent to all drivers or to one chosen driver, cancelling, and the
 * form's required fields. setUp sets Bogotá as the default zone, then waits for the list to have
 * an adapter and lays it out with listo, because rows can only be read and clicked through view
 * holders, which fila looks up. Results are checked on push bodies, on Escenario.estado(), whose
 * clientes/reservas shape matches StubServer.state, on toasts, and on which fragment fills
 * container_body. formulario and elegidos drive the shared date, time and place inputs.
 */
package com.mivanix.app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mivanix.app.cliente.Escenario;
import com.mivanix.app.cliente.HomeActivity;
import com.mivanix.app.cliente.R;

import java.time.LocalDateTime;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReservaFragmentTest {

    /**
     * Read when JUnit creates the instance for each test, before setUp changes the zone, so
     * tearDown can restore the machine's zone for later test classes.
     */
    private final TimeZone zona = TimeZone.getDefault();
    private HomeActivity home;
    private RecyclerView reservas;
    private MapFragment mapa;

    @Before
    public void setUp() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("America/Bogota")); // the device is in Bogotá, like the seed's dates
        Escenario.preparar();
        home = Escenario.home();
        // Taken while the map still fills container_body, so listaMisReservas can check it after
        // displayView(5) has replaced it.
        mapa = (MapFragment) pantalla();
        home.displayView(5);
        // Assigns the field inside the condition, since a local could not be set from the lambda;
        // true only once the RecyclerView exists and listo has laid it out.
        Escenario.esperar(() -> (reservas = (RecyclerView) home.findViewById(R.id.recyclerReservas)) != null && listo(reservas));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zona);
    }

    /** Lays the list out once it has an adapter. */
    static boolean listo(RecyclerView r) {
        // Without an adapter there is nothing to lay out, so false lets the caller keep waiting.
        if (r.getAdapter() == null) return false;
        int x = View.MeasureSpec.EXACTLY;
        // Robolectric does not measure or lay out views by itself, and RecyclerView creates view
        // holders only during layout. A fixed EXACTLY size of 1000 by 2000 pixels gives the rows
        // room, so findViewHolderForAdapterPosition can find them afterwards.
        r.measure(View.MeasureSpec.makeMeasureSpec(1000, x), View.MeasureSpec.makeMeasureSpec(2000, x));
        r.layout(0, 0, 1000, 2000);
        return true;
    }

    static View fila(RecyclerView r, int pos) {
        // For a position that was not laid out the holder is null, and this throws a
        // NullPointerException.
        return r.findViewHolderForAdapterPosition(pos).itemView;
    }

    private Object pantalla() {
        return home.getSupportFragmentManager().findFragmentById(R.id.container_body);
    }

    static long ms(int h, int m) {
        // Epoch milliseconds of that time on 2026-12-20 in the default zone; with setUp's Bogotá
        // (UTC-5), ms(7, 5) is 12:05 UTC that day.
        return LocalDateTime.of(2026, 12, 20, h, m).atZone(TimeZone.getDefault().toZoneId()).toInstant().toEpochMilli();
    }

    /** "+ Nueva reserva": 2026-12-20 and the time answered in the pickers, the places typed. */
    private Dialog formulario(String destino, int h, int m) {
        home.findViewById(R.id.card_reservar).performClick();
        Dialog form = Escenario.dialogo();
        form.findViewById(R.id.etFechaReserva).performClick();
        DatePickerDialog fecha = (DatePickerDialog) Escenario.dialogo();
        // DatePicker months are zero-based, so 11 is December.
        fecha.updateDate(2026, 11, 20);
        fecha.getButton(Dialog.BUTTON_POSITIVE).performClick();
        form.findViewById(R.id.etHoraReserva).performClick();
        TimePickerDialog hora = (TimePickerDialog) Escenario.dialogo();
        hora.updateTime(h, m);
        hora.getButton(Dialog.BUTTON_POSITIVE).performClick();
        Escenario.esperar(() -> true);
        ((EditText) form.findViewById(R.id.etLugarOrigen)).setText("Calle 100 #15-10");
        ((EditText) form.findViewById(R.id.etLugarDestino)).setText(destino);
        return form;
    }

    private RecyclerView elegidos() {
        // Unicentro at 19:45. The chosen-driver button does not send; it opens the list of the
        // client's chosen drivers.
        formulario("Unicentro", 19, 45).findViewById(R.id.btnReservaElegido).performClick();
        RecyclerView r = (RecyclerView) Escenario.dialogo().findViewById(R.id.reciclador);
        Escenario.esperar(() -> listo(r));
        return r;
    }

    @Test
    public void listaMisReservas() {
        assertEquals(1, reservas.getAdapter().getItemCount());
        String vista = "";
        for (int id : new int[]{R.id.tvFechaHora, R.id.tvOrigen, R.id.tvDestino, R.id.tvTaxista, R.id.tvCelular})
            vista += ((TextView) fila(reservas, 0).findViewById(id)).getText() + "|";
        // The row's five fields in this order, each followed by |, for the single reservation in
        // the seed.
        assertEquals("2026-12-20 08:30|Calle 93 #11-20|Aeropuerto El Dorado|Carlos|3104567890|", vista);
        assertFalse(mapa.handler.hasCallbacks(mapa.r)); // the request button's animation went with the map
    }

    @Test
    public void reservaParaTodos() throws Exception {
        Dialog form = formulario("Terminal Salitre", 7, 5);
        form.findViewById(R.id.btnEnviarReserva).performClick();
        JSONObject push = Escenario.esperarPush(1), d = push.getJSONObject("data");
        assertEquals("reserva_servicio", push.getJSONArray("channels").getString(0));
        assertEquals("reserva", d.getString("tipo"));
        // Only the shape is checked, 40 lowercase hexadecimal characters; the value itself is not
        // fixed.
        assertTrue(d.getString("hash").matches("[0-9a-f]{40}"));
        assertEquals("Calle 100 #15-10 > Terminal Salitre", d.getString("origen") + " > " + d.getString("destino"));
        // Client name, client id and the phone sent as mensaje, joined so one assertion compares
        // all three.
        assertEquals("Ana Gómez 1 3001234567", d.getString("cliente") + " " + d.getString("clienteid") + " " + d.getString("mensaje"));
        assertEquals(ms(7, 5), d.getLong("fechaHoraReserva"));
        // The all-drivers path shows La reserva ha sido enviada and the chosen-driver path shows
        // Reserva ha sido enviada, so each test matches its own text.
        Escenario.esperar(() -> "La reserva ha sido enviada".equals(ShadowToast.getTextOfLatestToast()));
        // After sending, container_body holds the map again.
        assertTrue(pantalla() instanceof MapFragment);
    }

    @Test
    public void reservaParaUnConductorElegido() throws Exception {
        RecyclerView r = elegidos();
        // Two chosen drivers: row 0 has an open shift and row 1 has none, which
        // conductorSinTurnoNoRecibeLaReserva relies on.
        assertEquals(2, r.getAdapter().getItemCount());
        fila(r, 0).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // "Aceptar"
        JSONObject push = Escenario.esperarPush(1), d = push.getJSONObject("data");
        // A chosen-driver reservation goes to that driver's own channel instead of
        // reserva_servicio, with elegido sent as the string true.
        assertEquals("tax_2", push.getJSONArray("channels").getString(0));
        assertEquals("true", d.getString("elegido"));
        assertEquals("Unicentro", d.getString("destino"));
        assertEquals(ms(19, 45), d.getLong("fechaHoraReserva")); // a two-digit hour is kept, 7:05 is padded
        Escenario.esperar(() -> "Reserva ha sido enviada".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(pantalla() instanceof MapFragment);
    }

    @Test
    public void cancelaUnaReserva() throws Exception {
        fila(reservas, 0).performClick();
        // The positive button confirms the cancellation.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Escenario.esperar(() -> reservas.getAdapter().getItemCount() == 0);
        // The first client's reservations are now empty on the server as well, not only in the
        // on-screen list.
        assertEquals(0, Escenario.estado().getJSONArray("clientes").getJSONObject(0).getJSONArray("reservas").length());
        assertEquals(home.getString(R.string.reserva_cancelada), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void conductorSinTurnoNoRecibeLaReserva() throws Exception {
        RecyclerView r = elegidos();
        fila(r, 1).performClick();
        // A driver without a shift produces a message dialog instead of a reservation.
        assertEquals("Taxista no disponible", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        Escenario.esperar(() -> true);
        // No push was recorded at all.
        assertEquals(0, Escenario.pushes().length());
    }

    /** "Enviar" marks the first empty field, in this order. */
    @Test
    public void exigeLosCuatroCampos() {
        home.findViewById(R.id.card_reservar).performClick();
        Dialog form = Escenario.dialogo();
        for (int id : new int[]{R.id.etFechaReserva, R.id.etHoraReserva, R.id.etLugarDestino, R.id.etLugarOrigen}) {
            EditText campo = (EditText) form.findViewById(id);
            form.findViewById(R.id.btnEnviarReserva).performClick();
            // String.valueOf turns a missing error into "null", so the assertion fails with a
            // message instead of throwing.
            assertEquals(home.getString(R.string.campo_requerido), String.valueOf(campo.getError()));
            assertTrue(form.isShowing()); // not sent
            // Any text makes the field non-empty, so in the next round the error must move to the
            // next field in the list.
            campo.setText("x");
        }
    }
}
