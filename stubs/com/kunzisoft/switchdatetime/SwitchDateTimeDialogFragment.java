package com.kunzisoft.switchdatetime;

// Stand-in for the SwitchDateTime library's dialog (not served here): a date picker and a time
// picker, one shown at a time; the middle button, labelled with the hidden picker's value, switches.

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.Date;

public class SwitchDateTimeDialogFragment extends DialogFragment {
	private OnButtonClickListener listener;
	private Date defaultDate = new Date();
	private Date minimumDate;
	private boolean dateShown = true;
	private DatePicker datePicker;
	private TimePicker timePicker;

	/** Picked date and time to the positive callback; to the negative callback on cancel too. */
	public interface OnButtonClickListener {
		void onPositiveButtonClick(Date date);

		void onNegativeButtonClick(Date date);
	}

	public static SwitchDateTimeDialogFragment newInstance(String title, String positive, String negative) {
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("positive", positive);
		args.putString("negative", negative);
		SwitchDateTimeDialogFragment fragment = new SwitchDateTimeDialogFragment();
		fragment.setArguments(args);
		return fragment;
	}

	public void setOnButtonClickListener(OnButtonClickListener listener) {
		this.listener = listener;
	}

	/** The date and time the dialog opens on. */
	public void setDefaultDateTime(Date date) {
		defaultDate = date;
	}

	/** The earliest date and time that can be picked. */
	public void setMinimumDateTime(Date date) {
		minimumDate = date;
	}

	/** The next opening starts at the date picker. */
	public void startAtCalendarView() {
		dateShown = true;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(minimumDate != null && defaultDate.before(minimumDate) ? minimumDate : defaultDate);
		datePicker = new DatePicker(getActivity());
		datePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		if (minimumDate != null)
			datePicker.setMinDate(minimumDate.getTime());
		timePicker = new TimePicker(getActivity());
		timePicker.setIs24HourView(DateFormat.is24HourFormat(getActivity()));
		timePicker.setHour(cal.get(Calendar.HOUR_OF_DAY));
		timePicker.setMinute(cal.get(Calendar.MINUTE));
		FrameLayout content = new FrameLayout(getActivity());
		content.addView(datePicker);
		content.addView(timePicker);

		final AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setTitle(getArguments().getString("title"))
				.setView(content)
				.setPositiveButton(getArguments().getString("positive"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						if (listener != null)
							listener.onPositiveButtonClick(pickedDate());
					}
				})
				.setNegativeButton(getArguments().getString("negative"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						if (listener != null)
							listener.onNegativeButtonClick(pickedDate());
					}
				})
				.setNeutralButton(hiddenValue(), null)
				.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface d) {
				showPicker(dialog);
				dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dateShown = !dateShown;
						showPicker(dialog);
					}
				});
			}
		});
		return dialog;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if (listener != null)
			listener.onNegativeButtonClick(pickedDate());
	}

	private void showPicker(AlertDialog dialog) {
		datePicker.setVisibility(dateShown ? View.VISIBLE : View.GONE);
		timePicker.setVisibility(dateShown ? View.GONE : View.VISIBLE);
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setText(hiddenValue());
	}

	/** The hidden picker's value: the time while the date shows, else the date. */
	private String hiddenValue() {
		java.text.DateFormat format = dateShown ? DateFormat.getTimeFormat(getActivity()) : DateFormat.getDateFormat(getActivity());
		return format.format(pickedDate());
	}

	/** The pickers' date and time, seconds dropped, kept no earlier than the minimum. */
	private Date pickedDate() {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
				timePicker.getHour(), timePicker.getMinute());
		Date date = cal.getTime();
		return minimumDate != null && date.before(minimumDate) ? minimumDate : date;
	}
}
