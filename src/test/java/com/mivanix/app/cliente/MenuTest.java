/*
 * Drives the drawer of a signed-in HomeActivity and checks what each entry opens. elegir lays out
 * the drawer list and clicks one entry by adapter position. mensaje reads the latest AlertDialog's
 * text, which most tests assert on. setUp gives every test a fresh seed from Escenario.preparar
 * and a new screen from Escenario.home. The photo tests go through the edit button's chooser, feed
 * the camera or album result back with receiveResult, and then check both the message shown and
 * the server state read through Escenario.
 */
package com.mivanix.app.cliente;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivanix.app.photo.RoundImage;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;

/** The drawer's items: profile and its photo, balance dialogs, share and sign out. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        Escenario.preparar();
        home = Escenario.home();
    }

    /**
     * posicion is the adapter position as the tests use it: 1 profile, 2 balance, 3 last recharge,
     * 4 history, 6 share, 7 sign out.
     */
    private void elegir(int posicion) {
        RecyclerView lista = (RecyclerView) home.findViewById(R.id.drawerList);
        // Under Robolectric the list has no size until it is measured and laid out, and until then
        // findViewHolderForAdapterPosition finds no holder. A fixed 600×2000 area gives the rows
        // bound holders that can be clicked.
        lista.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        lista.layout(0, 0, 600, 2000);
        lista.findViewHolderForAdapterPosition(posicion).itemView.performClick();
        // The condition is always true, so the call is only there for the waiting step itself,
        // which runs before the caller asserts.
        Escenario.esperar(() -> true);
    }

    /**
     * Reads the most recently created AlertDialog, so it must be called only after the dialog
     * under test has appeared.
     */
    private String mensaje() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void perfilMuestraLosDatosDelCliente() {
        elegir(1);
        assertEquals("Perfil", home.getSupportActionBar().getTitle());
        assertEquals("1010", ((TextView) home.findViewById(R.id.text_identificacion)).getText().toString());
        assertEquals("Gómez", ((TextView) home.findViewById(R.id.text_apellidos)).getText().toString());
        assertEquals("3001234567", ((TextView) home.findViewById(R.id.text_telefono)).getText().toString());
    }

    /** Camera → preview → Subir: multipart upload, then the photo is the client's and the avatar's; a refused one says so. */
    @Test
    public void cambiaLaFotoDePerfil() throws Exception {
        // The first pass uploads with the session's token and must succeed. The second pass
        // repeats the same steps but breaks the token first, so the server refuses that upload.
        for (boolean aceptada : new boolean[] {true, false}) {
            home.findViewById(R.id.imageEdit).performClick();
            // The edit button opens a chooser: its neutral button starts the camera, and its
            // negative button opens the album, as the next test uses.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            Escenario.esperar(() -> true);
            Intent camara = shadowOf(home).getNextStartedActivityForResult().intent;
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camara.getAction());
            Uri salida = camara.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            // Writes a 40×30 PNG to the path the app gave in EXTRA_OUTPUT, as a camera app would,
            // so the app must read its photo from that file.
            try (FileOutputStream foto = new FileOutputStream(salida.getPath())) {
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, foto);
            }
            // The result Intent is empty, so the app has to find the photo through the output Uri
            // it chose itself, not in the result.
            shadowOf(home).receiveResult(camara, Activity.RESULT_OK, new Intent());
            Dialog subir = Escenario.dialogo();
            if (!aceptada) {
                // A token of the wrong form, set after the preview dialog shows and before Subir
                // is pressed, so only the upload request carries it.
                home.getSharedPreferences("MyPref", 0).edit().putString("token", "x.y").commit();
            }
            subir.findViewById(R.id.btn_subir).performClick();
            Escenario.esperar(() -> !subir.isShowing());
            assertEquals(home.getString(aceptada ? R.string.upload_image_ok : R.string.upload_image_error), mensaje());
            if (aceptada) {
                assertTrue(((ImageView) home.findViewById(R.id.imageProfile)).getDrawable() instanceof RoundImage);
                String token = home.getSharedPreferences("MyPref", 0).getString("token", "");
                // The server must now serve, for this client's photo, exactly the bytes of the
                // file written above.
                assertArrayEquals(Files.readAllBytes(Paths.get(salida.getPath())), Escenario.bytes("GET", "/mivanix/perfil/Foto", token));
            }
        }
        // The flag is set by the first, accepted pass, and the refused second pass leaves it true.
        assertTrue(Escenario.estado().getJSONArray("clientes").getJSONObject(0).getBoolean("foto"));
    }

    /** The camera's photo after the screen was recreated meanwhile; an album entry with no file is refused. */
    @Test
    public void fotoTrasRecrearLaPantallaYFotoSinArchivo() {
        // A separate HomeActivity under its own controller, so that it can be recreated while the
        // camera is out.
        ActivityController<HomeActivity> pantalla = Robolectric.buildActivity(HomeActivity.class).setup();
        pantalla.get().findViewById(R.id.imageEdit).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Escenario.esperar(() -> true);
        Intent camara = shadowOf(pantalla.get()).getNextStartedActivityForResult().intent;
        // The result reaches the new instance. That instance must still know the output file in
        // order to show the Subir dialog.
        pantalla.recreate();
        shadowOf(pantalla.get()).receiveResult(camara, Activity.RESULT_OK, new Intent());
        assertTrue(Escenario.dialogo().findViewById(R.id.btn_subir).isShown());

        // The second part uses the home from setUp; the negative chooser button opens the album.
        home.findViewById(R.id.imageEdit).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Escenario.esperar(() -> true);
        Intent album = shadowOf(home).getNextStartedActivityForResult().intent;
        Uri foto = Uri.parse("content://media/external/images/media/7"); // no file behind it
        // By default Robolectric returns a bitmap even for unreadable data. With this set, the
        // missing file makes decoding fail and the app shows upload_image_error.
        ShadowBitmapFactory.setAllowInvalidImageData(false); // decoding fails as on a device
        shadowOf(home).receiveResult(album, Activity.RESULT_OK, new Intent().setData(foto));
        assertEquals(home.getString(R.string.upload_image_error), mensaje());
    }

    @Test
    public void saldoRecargasYHistorial() {
        elegir(2);
        // Balance and last recharge answer with plain AlertDialogs whose message begins with a
        // fixed label.
        assertTrue(mensaje().startsWith(home.getString(R.string.tu_saldo)));
        elegir(3);
        assertTrue(mensaje().startsWith(home.getString(R.string.mi_ultima_recarga)));
        elegir(4);
        // History is a custom dialog that closes through its own btn_aceptar.
        Dialog historial = Escenario.dialogo();
        historial.findViewById(R.id.btn_aceptar).performClick();
        assertFalse(historial.isShowing());
    }

    @Test
    public void compartirEnviaElTextoDelServidor() {
        elegir(6);
        // The share text comes from the server, so the chooser is awaited until an activity has
        // actually been started.
        Escenario.esperar(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent eleccion = shadowOf(home).getNextStartedActivity();
        // The started intent is a chooser that wraps the ACTION_SEND intent in EXTRA_INTENT.
        Intent envio = eleccion.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, envio.getAction());
        assertTrue(envio.getStringExtra(Intent.EXTRA_TEXT).startsWith("Descarga la app"));
    }

    @Test
    public void salirBorraLaSesion() {
        SharedPreferences pref = home.getSharedPreferences("MyPref", 0);
        elegir(7);
        // The negative button dismisses the dialog and keeps the session, so the activity must not
        // finish.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Escenario.esperar(() -> true);
        assertFalse(home.isFinishing());
        elegir(7);
        // The positive button signs out: the token is cleared, logged is set to false, and the
        // caller gets a result intent whose salir extra is "salir".
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Escenario.esperar(home::isFinishing);
        assertEquals("", pref.getString("token", ""));
        assertFalse(pref.getBoolean("logged", true));
        assertEquals("salir", shadowOf(home).getResultIntent().getStringExtra("salir"));
    }
}
