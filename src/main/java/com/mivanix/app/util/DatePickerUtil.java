/*
 * Opens date and time pickers that start at the current moment and write the chosen value into the
 * given EditText as text. Nothing is returned; the field is only updated when the user confirms.
 */
package com.mivanix.app.util;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Locale;

public class DatePickerUtil {

    // Escribe la fecha elegida como yyyy-MM-dd
    public void getDatePicker(final EditText editText, Context context) {
        Calendar hoy = Calendar.getInstance();
        new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int anio, int mes, int dia) {
                // DatePicker months start at 0, hence mes + 1: month 0 on day 5 is written as
                // "-01-05". Locale.US keeps the digits ASCII on any device locale.
                editText.setText(String.format(Locale.US, "%04d-%02d-%02d", anio, mes + 1, dia));
            }
        }, hoy.get(Calendar.YEAR), hoy.get(Calendar.MONTH), hoy.get(Calendar.DAY_OF_MONTH)).show();
    }

    // Escribe la hora elegida (24 horas) como H:mm
    public void getTimePicker(final EditText editText, Context context) {
        Calendar ahora = Calendar.getInstance();
        new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hora, int minuto) {
                // The hour is not padded and the minute is: 9 h 5 min becomes "9:05", 21 h 30 min
                // "21:30".
                editText.setText(String.format(Locale.US, "%d:%02d", hora, minuto));
            }
        }, ahora.get(Calendar.HOUR_OF_DAY), ahora.get(Calendar.MINUTE), true).show();
    }
}
