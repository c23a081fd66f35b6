/*
 * Checks the screen a signed-in client lands on. Escenario.preparar seeds the state before each
 * test, and Escenario.home opens the HomeActivity. The single test then reads its title, drawer,
 * main fragment and the header views. The address and the avatar are filled after the screen
 * opens, so they are awaited with Escenario.esperar rather than asserted at once.
 */
package com.mivanix.app.cliente;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivanix.app.fragments.MapFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Before
    public void setUp() throws Exception {
        Escenario.preparar();
    }

    @Test
    public void abreConMapaDrawerYNombreDelCliente() {
        HomeActivity home = Escenario.home();
        assertEquals("Mapa", home.getSupportActionBar().getTitle());
        assertEquals("Ana Gómez", ((TextView) home.findViewById(R.id.text_user)).getText().toString());
        RecyclerView lista = (RecyclerView) home.findViewById(R.id.drawerList);
        // Eight drawer entries; MenuTest reaches the ones it needs by adapter position, 1 to 7.
        assertEquals(8, lista.getAdapter().getItemCount());
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.container_body) instanceof MapFragment);
        TextView direccion = (TextView) home.findViewById(R.id.text_taxista_nombre);
        // The header shows an address once it has been resolved, so only its "Calle" prefix is
        // checked.
        Escenario.esperar(() -> direccion.getText().toString().startsWith("Calle"));
        // the drawer's avatar is the client's photo from perfil/Foto (48×48 in the seed)
        ImageView avatar = (ImageView) home.findViewById(R.id.imageProfile);
        Escenario.esperar(() -> avatar.getDrawable() instanceof BitmapDrawable);
        assertEquals(48, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());
    }
}
