/*
 * Navigation drawer. onCreateView fills a RecyclerView with one row per nav_drawer_labels entry
 * through an anonymous adapter. Tapping a row reports its position to the listener and closes the
 * drawer. Before any row is tapped, the host must call setUp with the drawer layout and toolbar
 * and must also set a listener, because the click handler uses both.
 */
package com.mivanix.app.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivanix.app.cliente.R;

/**
 * Menú lateral: cabecera con la foto y el nombre del cliente y la lista de opciones.
 */
public class FragmentDrawer extends Fragment {

    /**
     * Assigned only in setUp; the click handler uses it to close the drawer.
     */
    private DrawerLayout mDrawerLayout;
    /**
     * Looked up in the activity by the id given to setUp; this is the view closed after each tap.
     */
    private View containerView;
    private FragmentDrawerListener drawerListener;

    public interface FragmentDrawerListener {
        void onDrawerItemSelected(View view, int position);
    }

    public void setDrawerListener(FragmentDrawerListener listener) {
        this.drawerListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        // Read once; the array length sets the item count and its order sets the positions
        // reported to the listener.
        final String[] titulos = getResources().getStringArray(R.array.nav_drawer_labels);
        RecyclerView recyclerView = (RecyclerView) layout.findViewById(R.id.drawerList);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // The anonymous ViewHolder caches no views, so the title view is looked up on
                // every bind.
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.nav_drawer_row, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView.findViewById(R.id.title)).setText(titulos[position]);
                // A fresh listener is set on every bind; getAdapterPosition is read at click time,
                // so it gives the row's current position rather than the one at bind time.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        drawerListener.onDrawerItemSelected(v, holder.getAdapterPosition());
                        mDrawerLayout.closeDrawer(containerView);
                    }
                });
            }

            @Override
            public int getItemCount() {
                return titulos.length;
            }
        });
        return layout;
    }

    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        containerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        // Links the toolbar's button to opening and closing the drawer and animates the button as
        // the drawer slides.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close);
        mDrawerLayout.addDrawerListener(toggle);
        // Makes the toggle icon match whether the drawer is currently open.
        toggle.syncState();
    }
}
