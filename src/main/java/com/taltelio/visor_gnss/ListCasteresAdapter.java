package com.taltelio.visor_gnss;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.taltelio.visor_gnss.models.Caster;

import java.util.List;

/**
 * ADAPTADOR DE LA LISTA DE CÁSTERES: UNA FILA POR CÁSTER.
 */

public class ListCasteresAdapter extends BaseAdapter {

    private List<Caster> casteres;
    private Activity activity;

    public ListCasteresAdapter(List<Caster> casteres, Activity activity) {
        this.casteres = casteres;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return casteres.size();
    }

    @Override
    public Caster getItem(int position) {
        return casteres.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = activity.getLayoutInflater().inflate(R.layout.list_item_caster, parent, false);
        }
        Caster caster = getItem(position);
        ((TextView) view.findViewById(R.id.txtNombreRed)).setText(caster.getNombreRed());
        ((TextView) view.findViewById(R.id.txtCaster)).setText(caster.getCaster());
        ((TextView) view.findViewById(R.id.txtComunidad)).setText(caster.getComunidad());
        ((TextView) view.findViewById(R.id.txtWeb)).setText(caster.getWeb());
        return view;
    }
}
