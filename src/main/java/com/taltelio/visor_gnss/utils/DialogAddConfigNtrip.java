/*
 * Collects one NTRIP caster profile through a dialog and saves it into the profile list kept by
 * TinyDB under the key agenda. The constructor sets up the builder with a custom six-field layout
 * and grabs the EditTexts. setPositiveAction then attaches the save logic, so it has to be called
 * before showDialog, which builds and shows a dialog from the same builder. Saving loads the
 * stored list, drops an entry whose name matches, appends the new profile and writes the list
 * back.
 */
package com.taltelio.visor_gnss.utils;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.taltelio.visor_gnss.R;
import com.taltelio.visor_gnss.models.ConfigNtrip;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;

/**
 * VENTANA EMERGENTE QUE GESTIONA LAS CONFIGURACIONES DEL SERVIDOR NTRIP CASTER.
 */

public class DialogAddConfigNtrip extends MaterialDialog{

    private static final String TAG = "APP1-DialogAddConfigNtrip";
    private Context mContext;
    private View mView;

    /**
     * Filled once by InitLayoutView from the builder's custom view, and read only when Guardar is
     * pressed.
     */
    private EditText txtAddNombrePerfil, txtAddIp, txtAddPuerto, txtAddMount,txtAddUsuario,txtAddContrasena;

    /**
     * CONSTRUCTOR QUE CONFIGURA EL CUADRO DE DIALOGO QUE SE VISUALIZARÁ EN LA ACTIVIDAD.
     *
     *
     */

    public DialogAddConfigNtrip(Context context){

        super(new Builder(context));

        this.mContext = context;

        // autoDismiss(false) keeps the buttons from closing the dialog by themselves, which is why
        // both the Cancel callback and the save callback call dismiss explicitly.
        getBuilder().title("NUEVO PERFIL NTRIP")
                .titleColorRes(R.color.light_blue_500)
                .customView(R.layout.dialog_add_configntrip, true)
                .icon(ContextCompat.getDrawable(mContext, R.drawable.ic_config_add))
                .positiveText("Guardar")
                .negativeText(android.R.string.cancel)
                .onNegative(new SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .autoDismiss(false);
        // Must run after customView has been set on the builder above; otherwise there is no
        // custom view to search for the fields.
        InitLayoutView();
    }

    /**
     * MÉTODO QUE SE ENCARGA DE DIBUJAR EL CUADRO DE DIÁLOGO EN PANTALLA.
     *
     *
     */

    public void showDialog(){
        getBuilder().build().show();
    }

    /**
     * MÉTODO QUE INICIALIZA LA VISTA DEL CUADRO DE DIÁLOGO EN PANTALLA.
     *
     *
     */


    private void InitLayoutView(){

        this.mView = getBuilder().build().getCustomView();

        this.txtAddNombrePerfil = (EditText) mView.findViewById(R.id.txtAddNombrePerfil);
        this.txtAddIp = (EditText) mView.findViewById(R.id.txtAddIp);
        this.txtAddPuerto = (EditText) mView.findViewById(R.id.txtAddPuerto);
        this.txtAddMount = (EditText) mView.findViewById(R.id.txtAddMount);
        this.txtAddUsuario = (EditText) mView.findViewById(R.id.txtAddUsuario);
        this.txtAddContrasena = (EditText) mView.findViewById(R.id.txtAddContrasena);

    }

    /**
     * MÉTODO DE ACCIÓN QUE SE ENCARGA DE ESCUCHAR LA PULSACIÓN DEL USUARIO SOBRE EL BOTÓN OK.
     *
     *
     */

    public void setPositiveAction(){

        getBuilder().onPositive(new SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                TinyDB tinyDB = new TinyDB(mContext);
                ArrayList<ConfigNtrip> configNtripArrayList = new ArrayList<>();
                configNtripArrayList = tinyDB.getListConfigNtrip("agenda");
                int i = 0;
                boolean repeated = false;
                int index = 0;

                String mName = txtAddNombrePerfil.getText().toString();
                String mIp = txtAddIp.getText().toString();
                String mPort = txtAddPuerto.getText().toString();
                String mMountpoint = txtAddMount.getText().toString();
                String mUser = txtAddUsuario.getText().toString();
                String mPassword = txtAddContrasena.getText().toString();


                // Compares names exactly and case-sensitively; with several matches, index keeps
                // the last one. For example, names [A, B, A] with input A give index 2, so only
                // that entry is removed.
                for(ConfigNtrip ntrip: configNtripArrayList){
                    if(mName.equals(ntrip.getName())){
                        repeated = true;
                        index = i;
                    }
                    i++;
                }

                if(repeated == true){
                    // Removes by position, so after the add below an edited profile ends up at the
                    // end of the list rather than in its old place.
                    configNtripArrayList.remove(index);
                }

                ConfigNtrip mConfigNtrip = new ConfigNtrip(mName, mIp, mPort, mMountpoint, mUser, mPassword);
                configNtripArrayList.add(mConfigNtrip);

                // Only the write and the success toast are guarded; a failure there shows the
                // error toast instead, and the dialog is closed in both cases.
                try{
                    tinyDB.putListConfigNtrip("agenda", configNtripArrayList);
                    Toasty.custom(mContext, "Nuevo perfil guardado", R.drawable.ic_check_circle_white_24dp, ContextCompat.getColor(mContext, R.color.green_500), Toast.LENGTH_SHORT, true, true).show();
                }catch (Exception excepcion){
                    Toasty.custom(mContext, "Èrror al guardar perfil...", R.drawable.ic_error_outline_white_24dp, ContextCompat.getColor(mContext, R.color.red_500), Toast.LENGTH_SHORT, true, true).show();
                }
                dialog.dismiss();
            }
        });
    }


}
