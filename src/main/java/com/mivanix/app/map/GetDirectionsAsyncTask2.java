/*
 * Fetches a route from the Google Directions API off the main thread and hands the decoded points
 * to the fragment on the main thread. The caller passes one map with origin, destination and mode
 * keys, and only the first route's overview polyline is used. Any failure is logged and yields
 * null, and the fragment is then not called.
 */
package com.mivanix.app.map;

import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.mivanix.app.fragments.MapFragment;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * Pide a Google la ruta desde la posición del mapa hasta el destino y entrega
 * sus puntos a MapFragment.handleGetDirectionsResult.
 */
public class GetDirectionsAsyncTask2 extends AsyncTask<Map<String, String>, Object, ArrayList<LatLng>> {

    private MapFragment fragment;

    public GetDirectionsAsyncTask2(MapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    protected ArrayList<LatLng> doInBackground(Map<String, String>... params) {
        // Only the first map is read, and its values are put into the query exactly as given.
        Map<String, String> map = params[0];
        String url = "https://maps.googleapis.com/maps/api/directions/json?origin="
                + map.get("user_current_lat") + "," + map.get("user_current_long")
                + "&destination=" + map.get("destination_lat") + "," + map.get("destination_long")
                + "&mode=" + map.get("directions_mode");
        try (InputStream in = new URL(url).openStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            // The \A delimiter makes next() return the whole response as a single token.
            JSONObject json = new JSONObject(scanner.useDelimiter("\\A").next());
            // Throws if routes is empty, for example when no route exists; the catch below handles
            // it like a network error.
            String puntos = json.getJSONArray("routes").getJSONObject(0)
                    .getJSONObject("overview_polyline").getString("points");
            return decodificar(puntos);
        } catch (Exception e) {
            Log.e("GetDirections", "Error obteniendo la ruta", e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(ArrayList<LatLng> puntos) {
        if (puntos != null) {
            fragment.handleGetDirectionsResult(puntos);
        }
    }

    // Decodifica una polilínea codificada de Google (precisión 1e5).
    private static ArrayList<LatLng> decodificar(String codificada) {
        ArrayList<LatLng> puntos = new ArrayList<LatLng>();
        int index = 0, lat = 0, lng = 0;
        // Each pass reads one latitude value and then one longitude value; a string that ends in
        // the middle of a value throws, and doInBackground catches it.
        while (index < codificada.length()) {
            int[] valor = new int[2];
            for (int k = 0; k < 2; k++) {
                int b, shift = 0, result = 0;
                do {
                    // Each character minus 63 holds 5 data bits plus a continuation bit (0x20);
                    // the chunks are stacked lowest first into result.
                    b = codificada.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                // The lowest bit is the sign: result 3 is odd, giving ~1 = -2, while result 4
                // gives 2.
                valor[k] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            // Values are deltas from the previous point, so the running sums give absolute
            // coordinates. For example, 3850000 followed by a delta of -2 gives 3849998, which is
            // 38.49998.
            lat += valor[0];
            lng += valor[1];
            puntos.add(new LatLng(lat / 1e5, lng / 1e5));
        }
        return puntos;
    }
}
