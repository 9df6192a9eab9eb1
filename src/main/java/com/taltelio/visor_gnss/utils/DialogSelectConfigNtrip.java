/*
 * Shows the names of the NTRIP profiles stored by TinyDB under the key agenda as a selectable
 * list, or an error notice with an OK button when none are stored. Names are added in stored
 * order, so the position passed to the callback from setItemsCallbackAction is also the index of
 * that profile in the stored list. The callback has to be set before showDialog builds the dialog.
 */
package com.taltelio.visor_gnss.utils;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.taltelio.visor_gnss.R;
import com.taltelio.visor_gnss.models.ConfigNtrip;

import java.util.ArrayList;

/**
 * VENTANA EMERGENTE QUE SE ENCARGA DE SELECCIONAR UNA CONFIGURACIÓN NTRIP.
 */

public class DialogSelectConfigNtrip extends MaterialDialog{

    private Context mContext;

    /**
     * CONSTRUCTOR QUE INCIALIZA EL CUADRO DE DIÁLOGO EN PANTALLA.
     *
     *
     */

    public DialogSelectConfigNtrip(Context context){

        super(new Builder(context));

        this.mContext = context;

        TinyDB tinyDB = new TinyDB(mContext);

        ArrayList<String> namesList = new ArrayList<>();
        ArrayList<ConfigNtrip> configNtripArrayList = new ArrayList<>();
        configNtripArrayList = tinyDB.getListConfigNtrip("agenda");
        for(ConfigNtrip configuracion: configNtripArrayList){
            namesList.add(configuracion.getName());
        }
        // With an empty list no items are set, so an items callback attached later never fires and
        // the caller gets no selection.
        if(!namesList.isEmpty()){
            getBuilder().title("SELECCIONE PERFIL NTRIP")
                    .titleColorRes(R.color.light_blue_500)
                    .icon(ContextCompat.getDrawable(mContext, R.drawable.ic_config_select))
                    .items(namesList);
         }else{
            // If building the error notice throws, a toast reports the exception message and the
            // builder is left without that content.
            try{
                getBuilder().title("ERROR")
                        .content("No se han encontrado configuraciones NTRIP guardadas.")
                        .titleColorRes(R.color.red_500)
                        .icon(ContextCompat.getDrawable(mContext, R.drawable.ic_config_error))
                        .negativeText(android.R.string.ok)
                        .onNegative(new SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                            }
                        })
                        .autoDismiss(true);
            }catch (Exception exception){
                Toast.makeText(mContext, "ERROR: No se ha podido crear un nuevo proyecto: " + exception.getMessage(), Toast.LENGTH_SHORT).show();
            }

        }

    }

    /**
     * MÉTODO QUE SE ENCARGA DE SELECCIONAR LAS ENTRADAS DE LA LISTA DEL CUADRO DE DIÁLOGO.
     *
     *
     */


    public void setItemsCallbackAction(ListCallback callback){

        getBuilder().itemsCallback(callback);
    }

    /**
     * MÉTODO QUE SE ENCARGA DE DIBUJAR EL CUADRO DE DIÁLOGO EN PANTALLA.
     *
     *
     */

    public void showDialog(){
        // Each call builds a new dialog from the builder, so settings made before the call apply
        // to it.
        getBuilder().build().show();
    }
}
