/*
 * Lets the user set up one home-screen widget instance: a cycle start date, a cycle length kept
 * between 24 and 35 days, and two display flags, with the computed next-cycle date shown. onCreate
 * takes the widget id from the launching intent, loads a WidgetData from default shared
 * preferences through loadWidgetPref, applies the theme, and then wires the listeners in
 * initWidgets. The listeners change the shared wd, mCycleLen and periodFirstDate and call
 * updateDisplay. saveWidgetData writes wd back under keys that end with the widget id, and on
 * pause or back the widget is refreshed through Widget.updateAppWidget.
 */
package com.dalvivia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class WidgetConfigure extends Activity {
	
	public static final String TAG = "DalviVia";
	/**
	 * Cycle length used when no value has been saved for this widget yet.
	 */
	private static final int DEFAULT_CYCLE_LEN = 28;
	/**
	 * Inclusive bounds for the cycle length; setIncDecButtonsStates disables the matching button
	 * when a bound is reached.
	 */
	private static final int MIN_CYCLE_LEN = 24;
	private static final int MAX_CYCLE_LEN = 35;
	/**
	 * Stays invalid unless the launching intent carries a widget id, in which case onCreate
	 * finishes at once.
	 */
	private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	private int mResult = RESULT_OK;
	
	private Button decButton;
	private Button incButton;
	private TextView cycleLenEdit;
	private TextView nextCycle;
	private Calendar periodFirstDate;
	private CheckBox fertileCheckbox;
	private static final int DATE_DIALOG_ID = 0;
	private Button mPickDate;
	private Button mStartToday;
	private RelativeLayout mAboutLayout;
	private CheckBox useDark;
	private int mCycleLen;
	/**
	 * Working copy of this widget's settings; the listeners edit it and saveWidgetData persists
	 * it.
	 */
	private WidgetData wd;
	/**
	 * Static so the public static loadWidgetPref can use it without an activity; it is lazily
	 * created there or assigned in onCreate.
	 */
	private static SharedPreferences sp = null;
	
	public WidgetConfigure() {		
		super();
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();		
		if (extras != null) {
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		// Without a widget id there are no preference keys to read or write, so the activity
		// closes.
		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
			return;
		}
		sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());		
		wd = loadWidgetPref(getApplicationContext(), mAppWidgetId);
		// The theme must be set before setContentView, otherwise the inflated views would not use
		// it.
		setTheme(wd.isUseDark()? android.R.style.Theme_Holo : android.R.style.Theme_Light);
		// The result is OK from the start, so the widget is kept however the user leaves this
		// screen.
		setResult(mResult);
		setContentView(R.layout.configure_layout);
				
		decButton = findViewById(R.id.length_dec);
		incButton = findViewById(R.id.length_inc);
		cycleLenEdit = findViewById(R.id.cycle_len);
		nextCycle = findViewById(R.id.next_cycle_date);
		fertileCheckbox = findViewById(R.id.show_fertile_days);
		mPickDate = findViewById(R.id.cycle_start);
		mStartToday = findViewById(R.id.start_today);
		mAboutLayout = findViewById(R.id.aboutLayout);
		useDark = findViewById(R.id.useDark);
		
		
		initWidgets();
		// Persists the loaded or default values right away, so the widget finds stored settings
		// even if nothing is changed.
		saveWidgetData();
		updateDisplay();
		showInstructionDialog();
		
		AdView adView = findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
		adView.loadAd(adRequest);
	}
	
	private void showInstructionDialog() {
		// The dialog appears only while the flag is true; ticking its checkbox clears the flag,
		// and the next saveWidgetData stores it.
		if (wd.isShowInstructions()) {
			final InstructionDialog dialog = new InstructionDialog(this);
			dialog.setTitle(R.string.instructions_title);
			Button okButton = dialog.findViewById(R.id.instruction_ok);
			final CheckBox checkbox = dialog.findViewById(R.id.instructions_checkBox1);
			okButton.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View arg0) {
					if (checkbox.isChecked()) {
						wd.setShowInstructions(false);
					}
					dialog.dismiss();
				}
			});
			dialog.show();
		}
	} 
	

	@Override
	protected void onPause() {
		// Saves first, so Widget.updateAppWidget redraws from the new values.
		saveWidgetData();
		updateWidgetOnExit();
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		saveWidgetData();
	}
	
	private void saveWidgetData() {
		SharedPreferences.Editor spEditor = sp.edit();
		// Each key ends with the widget id, for example "cycle_len" + 7 gives "cycle_len7", so
		// several widgets keep separate settings; commit writes synchronously.
		spEditor.putInt("start_year" + mAppWidgetId, wd.getStartYear());
		spEditor.putInt("start_month" + mAppWidgetId, wd.getStartMonth());
		spEditor.putInt("start_day" + mAppWidgetId, wd.getStartDay());
		spEditor.putInt("cycle_len" + mAppWidgetId, wd.getCycleLen());
		spEditor.putBoolean("show_instructions" + mAppWidgetId, wd.isShowInstructions());
		spEditor.putBoolean("useDark" + mAppWidgetId, wd.isUseDark());
		spEditor.putBoolean("fertile" + mAppWidgetId, wd.isFertile());
		spEditor.commit();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Builds settings for one widget id, defaulting to today's date, a length of 28, and true for
	 * the fertile, instructions and dark flags. The month is zero-based, as Calendar.MONTH and
	 * DatePicker use it.
	 */
	public static WidgetData loadWidgetPref(Context context, int widgetId) {
		Log.d(TAG, "loadWidgetPref for id="+widgetId);
		if(sp == null) {
			sp = PreferenceManager.getDefaultSharedPreferences(context);
		}
		WidgetData wd = new WidgetData();
		int startYear = sp.getInt("start_year" + widgetId, Calendar.getInstance().get(Calendar.YEAR));
		int startMonth = sp.getInt("start_month" + widgetId, Calendar.getInstance().get(Calendar.MONTH));
		int startDay = sp.getInt("start_day" + widgetId, Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
		wd.setStartYear(startYear);
		wd.setStartMonth(startMonth);
		wd.setStartDay(startDay);
		wd.setFertile(sp.getBoolean("fertile" + widgetId, true));
		wd.setCycleLen(sp.getInt("cycle_len" + widgetId, DEFAULT_CYCLE_LEN));
		wd.setShowInstructions(sp.getBoolean("show_instructions" + widgetId, true));
		wd.setUseDark(sp.getBoolean("useDark" + widgetId, true));
		
		return wd;
	}

	private void initWidgets() {
		// With dark mode off, these labels are given white text.
		if (!wd.isUseDark()) {
			 useDark.setTextColor(Color.WHITE);
			 nextCycle.setTextColor(Color.WHITE);
			 fertileCheckbox.setTextColor(Color.WHITE);
			 ((TextView) findViewById(R.id.textView5)).setTextColor(Color.WHITE);
			 ((TextView) findViewById(R.id.textView1)).setTextColor(Color.WHITE);
			 ((TextView) findViewById(R.id.textView2)).setTextColor(Color.WHITE);
			 ((TextView) findViewById(R.id.textView3)).setTextColor(Color.WHITE);
			 ((TextView) findViewById(R.id.cycle_len)).setTextColor(Color.WHITE);
		}
		periodFirstDate = Calendar.getInstance();
		// Copies the stored date into a Calendar that keeps the current time of day.
		periodFirstDate.set(wd.getStartYear(), wd.getStartMonth(), wd.getStartDay());
		mCycleLen = wd.getCycleLen();
		// Only the shown text is clamped to 24–35; mCycleLen keeps the stored value.
		if (mCycleLen >= MIN_CYCLE_LEN && mCycleLen <= MAX_CYCLE_LEN) {
			cycleLenEdit.setText("" + mCycleLen);
		} else {
			if (mCycleLen < MIN_CYCLE_LEN) {
				cycleLenEdit.setText("" + MIN_CYCLE_LEN);
			} else {
				cycleLenEdit.setText("" + MAX_CYCLE_LEN);
			}
		}
		setIncDecButtonsStates(mCycleLen);
		
		decButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// If the text cannot be parsed, the fallback is 25, which the decrement turns into
				// 24. The result then goes to mCycleLen, the text, wd and the button states.
				Integer dayVal = MIN_CYCLE_LEN + 1;
				String val=  cycleLenEdit.getText().toString();
				try {
					dayVal = Integer.valueOf(val);
				} catch(NumberFormatException e) {
				}
				
				dayVal-=1;
				mCycleLen = dayVal;
				cycleLenEdit.setText("" + dayVal);
				wd.setCycleLen(dayVal);
				setIncDecButtonsStates(dayVal);
				updateDisplay();
				
			}
			
		});
		
		incButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// Reads the shown length and adds one; the result goes to the same four places as
				// the decrement.
				Integer dayVal = MAX_CYCLE_LEN + 1;
				String val=  cycleLenEdit.getText().toString();
				try {
					dayVal = Integer.valueOf(val);
				} catch(NumberFormatException e) {
				}
				
				dayVal+=1;
				mCycleLen = dayVal;
				cycleLenEdit.setText("" + dayVal);
				wd.setCycleLen(dayVal);
				setIncDecButtonsStates(dayVal);
				updateDisplay();
				
			}
			
		});
		
		mPickDate.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Opens the dialog that onCreateDialog builds for this id.
				showDialog(DATE_DIALOG_ID);
			}
			
		});
		
		mStartToday.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Sets the start date to today; only wd and the display change until the next
				// save.
				periodFirstDate = Calendar.getInstance();
				wd.setStartYear(periodFirstDate.get(Calendar.YEAR));
				wd.setStartMonth(periodFirstDate.get(Calendar.MONTH));
				wd.setStartDay(periodFirstDate.get(Calendar.DAY_OF_MONTH));
				updateDisplay();
			}
			
		});
		
		fertileCheckbox.setChecked(wd.isFertile());
		fertileCheckbox.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				 // Returns true to consume every touch, so the checkbox never toggles by itself;
				 // on release the listener flips it and stores the new state.
				 if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
			            fertileCheckbox.setBackgroundColor(Color.DKGRAY);
			        } else if (arg1.getAction() == MotionEvent.ACTION_UP) {
			            fertileCheckbox.setBackgroundColor(Color.TRANSPARENT);
			            // wd receives the negation of the current state before the flip, so both
			            // end with the same value.
			            wd.setFertile(!fertileCheckbox.isChecked());
			            fertileCheckbox.setChecked(!fertileCheckbox.isChecked());
			        }
				return true;
			}
			
		});
		
		useDark.setChecked(wd.isUseDark());
		useDark.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				 if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
			            useDark.setBackgroundColor(Color.DKGRAY);
			        }
				 if (arg1.getAction() == MotionEvent.ACTION_UP) {
			            useDark.setBackgroundColor(Color.TRANSPARENT);
			            // Flips the box, stores and saves it, then recreates the activity. Saving
			            // must come first because the new instance reloads wd from preferences in
			            // onCreate and applies the theme there.
			            useDark.setChecked(!useDark.isChecked());
			            wd.setUseDark(useDark.isChecked());
			            saveWidgetData();
			            recreate();
			        }
				return true;
			}
			
		});
		
		// On release, opens AboutActivity; the darker background shows while the layout is
		// pressed.
		mAboutLayout.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
					mAboutLayout.setBackgroundColor(Color.DKGRAY);
			    } else if (arg1.getAction() == MotionEvent.ACTION_UP) {
			    	mAboutLayout.setBackgroundColor(Color.TRANSPARENT);
					Intent intent = new Intent(WidgetConfigure.this, AboutActivity.class);
					startActivity(intent);
			    }
				return true;
			}
			
		});
	}
	
	/**
	 * Accepts a picked date only if adding the cycle length does not land before now and
	 * subtracting it does not land after now. With length 28 and today the 10th of a month, the
	 * 1st of the next month minus 28 days is earlier than today, so it is accepted. On rejection
	 * the picker returns to periodFirstDate.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() { 

        public void onDateSet(DatePicker view, int year, 
                              int monthOfYear, int dayOfMonth) {                    	
        	Calendar tmpCalendar = Calendar.getInstance();
        	tmpCalendar.set(Calendar.YEAR, year);
        	tmpCalendar.set(Calendar.MONTH, monthOfYear);
        	tmpCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        	tmpCalendar.add(Calendar.DAY_OF_YEAR, mCycleLen);
        	if (tmpCalendar.before(Calendar.getInstance())) {
        		Toast.makeText(view.getContext(), R.string.first_day_of_cycle_incorrect, Toast.LENGTH_LONG).show();
        		view.updateDate(periodFirstDate.get(Calendar.YEAR),
        						periodFirstDate.get(Calendar.MONTH),
        						periodFirstDate.get(Calendar.DAY_OF_MONTH));
        	} else {
        		// The previous add moved tmpCalendar, so the picked date is set again before
        		// subtracting.
        		tmpCalendar.set(Calendar.YEAR, year);
	        	tmpCalendar.set(Calendar.MONTH, monthOfYear);
	        	tmpCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
	        	tmpCalendar.add(Calendar.DAY_OF_YEAR, -mCycleLen);
	        	if (tmpCalendar.after(Calendar.getInstance())) {
	        		Toast.makeText(view.getContext(), R.string.first_day_of_cycle_incorrect, Toast.LENGTH_LONG).show();
	        		view.updateDate(periodFirstDate.get(Calendar.YEAR),
	        						periodFirstDate.get(Calendar.MONTH),
	        						periodFirstDate.get(Calendar.DAY_OF_MONTH));
	        	} else {
	        		// The date is stored in both periodFirstDate and wd, so the display and the
	        		// saved settings agree.
	        		periodFirstDate.set(Calendar.YEAR, year);
		        	periodFirstDate.set(Calendar.MONTH, monthOfYear);
		        	periodFirstDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		        	wd.setStartYear(year);
		        	wd.setStartMonth(monthOfYear);
		            wd.setStartDay(dayOfMonth);
		        	updateDisplay(); 
	        	}
        	}
        } 
    };
	
	@Override
    protected Dialog onCreateDialog(int id) { 
        Dialog dialog; 

        switch(id) { 
        case DATE_DIALOG_ID: 
            // The picker opens on the current periodFirstDate; mDateSetListener handles the date
            // the user sets.
            dialog = new DatePickerDialog(this, 
                        mDateSetListener, 
                        periodFirstDate.get(Calendar.YEAR), 
                        periodFirstDate.get(Calendar.MONTH), 
                        periodFirstDate.get(Calendar.DAY_OF_MONTH)); 
            break;            
        default: 
            dialog = null; 
            break; 
        } 
        return dialog; 
    }

	/**
	 * Back saves and refreshes the widget before finishing, and the key is still passed to the
	 * superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		if (keyCode == KeyEvent.KEYCODE_BACK) { 
			saveWidgetData();
			updateWidgetOnExit();
			finish(); 
	    } 
	    return super.onKeyDown(keyCode, event); 
	}
	
	private void updateWidgetOnExit() {
		Intent i = getIntent(); 
		// Returns the launching intent, which carries the widget id, as the result data.
		setResult(RESULT_OK, i);
		// Push widget update to surface
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
		Widget.updateAppWidget(getApplicationContext(), appWidgetManager, mAppWidgetId);
	}
	
	@SuppressLint("SimpleDateFormat")
	protected void updateDisplay() {
		// Formats as a two-digit day, the full month name and a four-digit year.
		SimpleDateFormat df = new SimpleDateFormat("dd MMMM yyyy");
		mPickDate.setText(df.format(periodFirstDate.getTime()));
		
		// A clone is used so that periodFirstDate is not moved. For example, 28 days after the 3rd
		// of a 31-day month falls on the 31st.
		Calendar nextPeriod = (Calendar) periodFirstDate.clone();
		nextPeriod.add(Calendar.DAY_OF_YEAR, mCycleLen);
		nextCycle.setText(df.format(nextPeriod.getTime()));
    }
	
	private void setIncDecButtonsStates(int cycleLen) {
		// At or below 24 only increasing is possible, at or above 35 only decreasing, and both
		// buttons are enabled strictly between the bounds.
		if (cycleLen <= MIN_CYCLE_LEN) {
			decButton.setEnabled(false);
			incButton.setEnabled(true);
		}
		
		if (cycleLen >= MAX_CYCLE_LEN) {
			decButton.setEnabled(true);
			incButton.setEnabled(false);
		}
		
		if (cycleLen > MIN_CYCLE_LEN && cycleLen < MAX_CYCLE_LEN) {
			decButton.setEnabled(true);
			incButton.setEnabled(true);
		}	
	}

}
