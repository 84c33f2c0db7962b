package com.talnodex.exreport.widget;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.widget.DatePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import com.talnodex.exreport.util.Constants;

/**
 * A date picker dialog of the report screens. Built with a listener, it reports the picked day
 * (its time in milliseconds and "yyyy-MM-dd") or the cancel. Built with a handler, it keeps the
 * picked day as the screens' shared selection and posts message 8 whose obj is
 * "yyyy-MM-dd,milliseconds,yyyy-MM-dd" of that day.
 */
public class DatePickerDialog2 extends DatePickerDialog {

	public interface OnDateSetListener {
		void onDateSet(long time, String description);

		void onCancel();
	}

	/** The day last picked through a handler-built dialog; today until one is picked. */
	private static Calendar selectedDate = Calendar.getInstance();

	private OnDateSetListener listener;

	/**
	 * A dialog opened at the given day (month 0-11; a day of -1 opens the first of the month)
	 * whose result goes to the listener. The mode is the style the caller asks for; the
	 * platform's picker is used for every mode.
	 */
	public DatePickerDialog2(Context context, int mode, String title, int year, int month, int day,
			OnDateSetListener listener) {
		super(context, null, year, month, day < 1 ? 1 : day);
		setTitle(title);
		this.listener = listener;
	}

	/** A dialog opened at the shared selection whose result is posted to the handler. */
	public DatePickerDialog2(Context context, final Handler handler, int width, int height) {
		super(context, null, selectedDate.get(Calendar.YEAR), selectedDate.get(Calendar.MONTH),
				selectedDate.get(Calendar.DAY_OF_MONTH));
		setOnDateSetListener(new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				Calendar picked = Calendar.getInstance();
				picked.set(year, month, day);
				selectedDate = picked;
				String text = format(picked);
				Message message = handler.obtainMessage(Constants.REPORT_CALENDAR_MSG);
				message.obj = text + "," + picked.getTimeInMillis() + "," + text;
				handler.sendMessage(message);
			}
		});
	}

	/** The dialog, wired to the listener given at construction. */
	public DatePickerDialog2 build() {
		setOnDateSetListener(new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				Calendar picked = Calendar.getInstance();
				picked.set(year, month, day);
				listener.onDateSet(picked.getTimeInMillis(), format(picked));
			}
		});
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				listener.onCancel();
			}
		});
		return this;
	}

	public static void setSelectedDate(Calendar date) {
		selectedDate = date;
	}

	/** Makes today the shared selection again. */
	public static void reset() {
		selectedDate = Calendar.getInstance();
	}

	private static String format(Calendar day) {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(day.getTime());
	}
}
