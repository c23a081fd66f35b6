/*
 * Shows the user's reservations as cards with date, origin, destination and the driver's name,
 * phone and photo. Static fields let the static ViewHolder reach the list, RecyclerView and
 * context, so the last adapter built serves every holder. A tap hands the reservation id, its
 * position, the list and the RecyclerView to ReservaController, which acts on that shared list.
 */
package com.mivanix.app.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivanix.app.cliente.R;
import com.mivanix.app.controller.ReservaController;
import com.mivanix.app.model.Reserva;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.text.SimpleDateFormat;
import java.util.List;

public class ReservasAdapter extends RecyclerView.Adapter<ReservasAdapter.ViewHolder> {

    private static List<Reserva> reservas;
    private static RecyclerView recyclerView;
    private static Context context;
    /**
     * Formats each reservation as year-month-day followed by 24-hour hour and minute; the instance
     * is reused for every bind.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private SharedPreferences pref;

    public ReservasAdapter(List<Reserva> reservas, Context context, RecyclerView recyclerView) {
        this.reservas = reservas;
        this.recyclerView = recyclerView;
        this.context = context;
        // Preferences are read from the application context, and the token they hold is read again
        // on each bind.
        this.pref = context.getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
    }

    @Override
    public ReservasAdapter.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_reserva, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.reserva = reservas.get(position);
        // The reservation is captured here so the asynchronous photo callback can tell whether
        // this holder was rebound meanwhile.
        final Reserva reserva = holder.reserva;
        holder.tvFechaHora.setText(sdf.format(reservas.get(position).getFechaHora()));
        holder.tvOrigen.setText(reservas.get(position).getOrigen());
        holder.tvDestino.setText(reservas.get(position).getDestino());
        holder.tvTaxista.setText(reservas.get(position).getTaxista().getNombre());
        holder.tvCelular.setText(reservas.get(position).getTaxista().getCelular());

        // noCache forces a fresh download on every bind, and the bitmap is set in the callback
        // rather than loaded directly into the view.
        Ion.with(context)
                .load("https://backend.example/mivanix/perfil/Foto/Usuario?id="+reservas.get(position).getTaxista().getId())
                .noCache()
                .setHeader("X-TOKEN-AUTH", pref.getString("token", ""))
                .withBitmap()
                .asBitmap().setCallback(new FutureCallback<Bitmap>() {
            // On an error, or when the holder has been rebound, the ImageView keeps whatever
            // bitmap it already showed.
            @Override
            public void onCompleted(Exception e, Bitmap result) {
                // the holder may be showing another reservation by now
                if (e == null && holder.reserva == reserva)
                    holder.ivFotoConductor.setImageBitmap(result);
            }
        });
    }

    @Override
    public int getItemCount() {
        return reservas.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView tvFechaHora;
        public TextView tvOrigen;
        public TextView tvDestino;
        public TextView tvTaxista;
        public ImageView ivFotoConductor;
        public Reserva reserva;
        private TextView tvCelular;

        public ViewHolder(View v) {
            super(v);
            v.setOnClickListener(this);
            tvFechaHora = (TextView) v.findViewById(R.id.tvFechaHora);
            tvOrigen = (TextView) v.findViewById(R.id.tvOrigen);
            tvDestino = (TextView) v.findViewById(R.id.tvDestino);
            tvTaxista = (TextView) v.findViewById(R.id.tvTaxista);
            ivFotoConductor = (ImageView) v.findViewById(R.id.fotoConductor);
            tvCelular = (TextView) v.findViewById(R.id.tvCelular);
        }

        @Override
        public void onClick(View v) {
            // The id is passed as text, and getAdapterPosition gives the holder's current position
            // in the adapter, which can be RecyclerView.NO_POSITION (-1) while an update is still
            // pending.
            ReservaController reservaController = new ReservaController(context,null);
            reservaController.dialogPregunta(Long.toString(reserva.getId()), getAdapterPosition(), reservas, recyclerView);
        }
    }
}
