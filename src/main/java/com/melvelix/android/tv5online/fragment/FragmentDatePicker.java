/*
 * Shows a date picker dialog seeded from the argument keys calendar_year, calendar_month,
 * calendar_day and set_max. The chosen date goes back to the Handler given at construction, as a
 * Message whose data bundle holds the numeric parts and a display label. onCreate dismisses the
 * dialog when there is no handler. That is the case when the framework rebuilds it through the
 * no-argument constructor.
 */
package com.melvelix.android.tv5online.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import com.melvelix.android.tv5online.R;

import java.util.Date;

public class FragmentDatePicker extends DialogFragment {
	private int mYear;
	private int mMonth;
	private int mDay;
	private Handler mHandler;
	
	/**
	 * For the framework, which re-creates the picker with its activity. That activity opens on live
	 * TV, so the screen that asked for a date and its handler are gone, and the picker closes.
	 */
	public FragmentDatePicker() {
	}

	public FragmentDatePicker(Handler handler) {
		mHandler = handler;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a handler, onDateSet would have nowhere to send the result, so the dialog is
		// neither shown nor kept.
		if (mHandler == null) {
			setShowsDialog(false);
			dismiss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle arg = getArguments();
		mYear = arg.getInt("calendar_year");
		mMonth = arg.getInt("calendar_month");
		mDay = arg.getInt("calendar_day");
		boolean setMax = arg.getBoolean("set_max");
		
		DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				mYear = year;
				mMonth = monthOfYear;
				mDay = dayOfMonth;
				
				String[] mArrMonth = getActivity().getResources().getStringArray(R.array.arr_thai_month);
				
				Bundle arg = new Bundle();
				
				arg.putInt("calendar_set_year", year);
				arg.putInt("calendar_set_month", monthOfYear);
				arg.putInt("calendar_set_day", dayOfMonth);
				// The month name is taken from the string array at the zero-based month index, and
				// the year is shifted and cut to two digits; for example a year value of 2000
				// gives (2000 + 543) % 100 = 43.
				arg.putString("calendar_set_date", dayOfMonth + " " + mArrMonth[monthOfYear] + " " + ( (year + 543) % 100 ));
				
				Message message = new Message();
				message.setData(arg);
				
				// The receiver reads the calendar_set_* keys from the message data.
				mHandler.sendMessage(message);
			}
		};
		
		DatePickerDialog dlg = new DatePickerDialog(getActivity(), listener, mYear, mMonth, mDay);
		if (setMax) {
			// The upper limit is the current instant, so future days cannot be picked when set_max
			// is true.
			dlg.getDatePicker().setMaxDate(new Date().getTime());
		}
		return dlg;
	}
}
