package com.taltelio.visor_gnss.utils;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;
import android.widget.TextView;

import com.taltelio.visor_gnss.R;

import java.util.Calendar;
import java.util.Locale;

/**
 * VENTANA PARA ELEGIR UNA FECHA (HOY POR DEFECTO). LA FECHA ELEGIDA (AAAA-MM-DD) SE ESCRIBE EN EL
 * CAMPO txtFecha DE LA ACTIVIDAD.
 */

public class DatepickerDialogFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar hoy = Calendar.getInstance();
        return new DatePickerDialog(getActivity(), this, hoy.get(Calendar.YEAR), hoy.get(Calendar.MONTH), hoy.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        TextView txtFecha = (TextView) getActivity().findViewById(R.id.txtFecha);
        txtFecha.setText(String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day));
    }
}
