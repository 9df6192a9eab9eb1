package com.taltelio.visor_gnss.utils;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.taltelio.visor_gnss.R;

/**
 * VENTANA EMERGENTE QUE PIDE CONFIRMACIÓN ANTES DE ELIMINAR.
 */

public class DialogSureDelete extends MaterialDialog{

    private Context mContext;

    /**
     * MÉTODO QUE INICIALIZA LOS MEMBROS DEL CUADRO DE DIÁLOGO.
     *
     *
     */

    public DialogSureDelete(Context context){

        super(new Builder(context));

        this.mContext = context;

        // autoDismiss(true) closes the dialog after either button, so the positive callback does
        // not need to call dismiss().
        getBuilder().title("¿SEGURO?")
                .titleColorRes(R.color.red_500)
                .icon(ContextCompat.getDrawable(mContext, R.drawable.ic_config_delete))
                .negativeText(android.R.string.cancel)
                .onNegative(new SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .positiveText("ELIMINAR")
                .autoDismiss(true);
    }

    /**
     * MÉTODO QUE SE ENCARGA DE ESPECIFICAR EL CALLBACK ACTION DEL OK DEL CUADRO DE DIÁLOGO.
     *
     *
     */

    public void setPositiveAction(SingleButtonCallback callback){
        // Set this before showDialog(). Without it, ELIMINAR only closes the dialog.
        getBuilder().onPositive(callback);
    }

    /**
     * MÉTODO QUE ESTABLECE EL CONTENIDO DE LA VENTANA EMERGENTE.
     *
     *
     */

    public void setContentAction(SpannableStringBuilder spannableStringBuilder){
        // Styled text is kept, so spans set by the caller show in the dialog. It must also be set
        // before showDialog().
        getBuilder().content(spannableStringBuilder);
    }

    /**
     * MÉTODOS QUE SE ENCARGA DE DIBUJAR EL CUADRO DE DIÁLOGO EN PANTALLA.
     *
     *
     */

    public void showDialog(){
        getBuilder().build().show();
    }
}
