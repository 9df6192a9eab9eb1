/*
 * Feeds a list of Mountpoint objects into a RecyclerView, one single-line row per item showing its
 * name. Each inflated row gets the adapter itself as its click listener, and the adapter forwards
 * that click to one external listener. The caller receives the clicked row View, not a position.
 * The list is held by reference, so later changes to it show only after the caller notifies the
 * adapter.
 */
package com.taltelio.visor_gnss.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taltelio.visor_gnss.R;
import com.taltelio.visor_gnss.models.Mountpoint;

import java.util.ArrayList;

public class MountpointAdapterRecyclerView extends RecyclerView.Adapter<MountpointAdapterRecyclerView.MountpointsViewHolder> implements View.OnClickListener {

    private ArrayList<Mountpoint> datos;
    private View.OnClickListener listener;

    public MountpointAdapterRecyclerView(ArrayList<Mountpoint> datos)
    {
        this.datos = datos;
    }

    @Override
    public MountpointsViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.simple_dropdown_item_1line_mountpoints, parent, false);
        // The listener is attached once, when a row is created, so recycled rows keep it without
        // rewiring on every bind.
        itemView.setOnClickListener(this);
        return new MountpointsViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MountpointsViewHolder holder, final int position)
    {
        // The position indexes datos directly, so the list must not shrink without notifying the
        // adapter.
        holder.bindName(datos.get(position));
    }

    @Override
    public int getItemCount() { return datos.size(); }

    public static class MountpointsViewHolder extends RecyclerView.ViewHolder {

        private TextView txtMountpoint;

        public MountpointsViewHolder(View itemView){
            super(itemView);
            txtMountpoint = (TextView) itemView.findViewById(R.id.txtMountpoint);
        }

        public void bindName(Mountpoint mount){
            txtMountpoint.setText(mount.getName());
        }

    }

    public void setOnClickListener(View.OnClickListener listener){
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Clicks that arrive before any listener is set are dropped.
        if(listener != null){
            listener.onClick(v);
        }
    }
}
