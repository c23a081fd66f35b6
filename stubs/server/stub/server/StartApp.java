/*
 * StartApp: the start example's host part. With the stub back end already running as its own
 * process (stubs/start.sh), it launches HomeActivity under Robolectric (the device) with a
 * signed-in session, as a sign-in would leave it, and prints what the screen shows.
 */
package stub.server;

import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivanix.app.cliente.Escenario;
import com.mivanix.app.cliente.HomeActivity;
import com.mivanix.app.cliente.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Escenario.preparar();
        HomeActivity home = Escenario.home();
        TextView direccion = (TextView) home.findViewById(R.id.text_taxista_nombre);
        Escenario.esperar(() -> direccion.getText().length() > 0);
        RecyclerView menu = (RecyclerView) home.findViewById(R.id.drawerList);
        StringBuilder items = new StringBuilder();
        for (String item : home.getResources().getStringArray(R.array.nav_drawer_labels)) {
            items.append(items.length() > 0 ? ", " : "").append(item);
        }
        System.out.println("PANTALLA barra: " + home.getSupportActionBar().getTitle());
        System.out.println("PANTALLA menú (" + menu.getAdapter().getItemCount() + "): " + items);
        System.out.println("PANTALLA cliente: " + ((TextView) home.findViewById(R.id.text_user)).getText());
        System.out.println("PANTALLA dirección en el mapa: " + direccion.getText());
        ImageView avatar = (ImageView) home.findViewById(R.id.imageProfile);
        Escenario.esperar(() -> avatar.getDrawable() instanceof BitmapDrawable);
        System.out.println("PANTALLA foto del cliente: " + ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth()
                + "×" + ((BitmapDrawable) avatar.getDrawable()).getBitmap().getHeight());
    }
}
