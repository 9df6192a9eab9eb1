package com.taltelio.visor_gnss.utils;

import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;
import com.taltelio.visor_gnss.R;

import java.util.ArrayList;

/**
 * VENTANA QUE SE ENCARGA DE SELECCIONAR UNA ESTACIÓN DE LA RED NTRIP CASTER.
 */

public class DialogSelectMountpoint extends MaterialDialog{

    private Context mContext;

    /**
     * CONSTRUCTOR QUE INICIALIZA EL CUADRO DE DIÁLOGO.
     *
     *
     */

    public DialogSelectMountpoint(Context context, ArrayList<String> stringArrayList){

        super(new Builder(context));

        this.mContext = context;

        // Item order follows stringArrayList, so the index passed to the callback refers to that
        // list.
        getBuilder().title(mContext.getResources().getString(R.string.dialog_select_mountpoints_title))
                .items(stringArrayList);
    }

    /**
     * MÉTODO QUE SE ENCARGA DE SELECCIONAR LAS ENTRADAS DE LA LISTA.
     *
     *
     */

    public void setItemsCallbackAction(ListCallback callback){

        // Call before showDialog(). The callback is taken when the dialog is built.
        getBuilder().itemsCallback(callback);
    }

    /**
     * MÉTODOS QUE SE ENCARGA DE DIBUJAR UNA VENTANA EN PANTALLA.
     *
     *
     */

    public void showDialog(){
        getBuilder().build().show();
    }
}
