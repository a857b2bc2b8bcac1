/*
 * Shows one day's sleep totals from the local SQLite table spectre_record, and on request pulls
 * fresh records from a paired wearable over Bluetooth into that table. The displayed day,
 * currentDay, starts from the targetYear/targetMonth/targetDay extras and moves with the back and
 * forward arrows. Each move re-queries getDBRecord and redraws the ring and the three duration
 * labels. A refresh (button, swipe or EventBus ShowActivityEvent) posts message 3 to ringHandler,
 * which connects through FreebeeManager; readApi then chains one device request after another
 * until endConnectDevice stores LastRecordTime and reruns onResume. A one-minute timer rebuilds
 * the "last synced" label from that stored time.
 */
package com.lanralio.apps.spectre.newactivities2;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.managers.FreebeeManager;
import com.lanralio.apps.spectre.newactivities.FunctionActivity;
import com.lanralio.apps.spectre.utilities.MyDBHelper;
import com.lanralio.apps.spectre.views.RingView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * As the FreebeeManagerCallback, the activity receives deviceReady, noDevice and readApi from the
 * manager. readApi acts as the step-by-step driver of a sync: each reply it handles decides which
 * write goes out next. The UI fields below are bound once in onCreate and then rewritten by the
 * date arrows, by onResume and by the two handlers.
 */
public class SleepActivity2 extends AppCompatActivity implements FreebeeManager.FreebeeManagerCallback{
	/**
	 * Intent action opened by checkBluetooth when the user agrees to turn Bluetooth on.
	 */
	private static final String ACTION_BLUETOOTH_SETTINGS = "android.settings.BLUETOOTH_SETTINGS";
	private RingView mRingView;
	/**
	 * Passed as the first argument to every RingView.start call, together with the sleep ratio.
	 */
	private static final int TIMER_LENGTH = 1;
	private ProgressDialog loadingDialog;
	public TextView textViewResult;
	TextView textViewDeepSleep;
	TextView textViewLightSleep;
	TextView textViewDes;
	TextView textViewSleepTime;
	TextView textViewDate;
	/**
	 * currentDay is midnight of the day on screen; today is midnight of the current date,
	 * recomputed in onCreate, onResume and onEvent so the arrow and sync comparisons use the date
	 * at that moment.
	 */
	Date currentDay;
	Date today;
	ImageButton btn_Refresh;
	/**
	 * These statics hold the ring ratio and its label text when setRingView runs before mRingView
	 * exists; onCreate applies them as soon as the ring is bound, and setRingView overwrites them
	 * right after.
	 */
	private static float ratioTmp = 0f;
	private static String valueTmp = "";
	private static String ratioStrTmp = "51";
	private long userId;
	private long deviceId;
	FreebeeManager freebeeManager;
	/**
	 * First recorded day as a "yyyy-MM-dd" string, persisted under RecordFirstDay; the back arrow
	 * hides once currentDay reaches it.
	 */
	String recordFirstDayString = "";
	/**
	 * recordDate is the date the sync is reading; setLastIncompleteDate sets its start and readApi
	 * moves it forward one day per stored history record.
	 */
	private Date recordDate;
	private Date recordFirstDay;
	/**
	 * Counts failed device lookups in the current attempt; ringHandler case 4 allows one automatic
	 * retry while it is 0, then resets it to 0 and shows an alert.
	 */
	int bluetoothFailcount = 0;
	ImageView imageViewMenu;
	ImageView imageViewFunction;
	ImageView imageViewBackDate;
	ImageView imageViewForwardDate;
	RelativeLayout activity_sleep;
	SwipeRefreshLayout swiperefresh;
	Timer checkDataBaseTimer;
	TextView textViewUpdateDes;
	/**
	 * Seconds since the epoch of the last finished sync, read from LastRecordTime by checkHandler.
	 */
	int lastDataBaseRecord = 0;
	/**
	 * Touch positions from ACTION_DOWN and the latest ACTION_MOVE, compared on ACTION_UP to detect
	 * a vertical swipe.
	 */
	float mPosX = 0;
	float mPosY = 0;
	float mCurPosX = 0;
	float mCurPosY = 0;
	/**
	 * Fallbacks used when the launching intent lacks a key; the month is Calendar-based and
	 * zero-based, so 8 is September, matching how onActivityResult fills the same keys from
	 * Calendar.MONTH.
	 */
	int targetYear = 2017;
	int targetMonth = 8;
	int targetDay = 1;
	/**
	 * Number of consecutive records in saveRecord that failed checkData; when it reaches 3 the
	 * record is stored anyway with its step fields zeroed.
	 */
	int checkDataFailCount = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sleep2);

		// EventBus.register throws if the subscriber is already registered, so the check guards
		// repeated calls; onDestroy unregisters.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
		SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
		// userId falls back to 0 when no user is stored; ringHandler case 3 uses it to look up the
		// device.
		userId = settings.getLong("USERID", 0);
		imageViewMenu = (ImageView)findViewById(R.id.imageViewMenu);
		imageViewMenu.setOnClickListener(menuClickListener);
		imageViewFunction = (ImageView)findViewById(R.id.imageViewFunction);
		imageViewFunction.setOnClickListener(functionClickListener);
		textViewDeepSleep = (TextView)findViewById(R.id.textViewDeepSleep);
		textViewLightSleep = (TextView)findViewById(R.id.textViewLightSleep);
		textViewSleepTime = (TextView)findViewById(R.id.textViewSleepTime);
		btn_Refresh = (ImageButton) findViewById(R.id.imageRefreshButton);
		btn_Refresh.setOnClickListener(refreshClickListener);	
		textViewDes= (TextView)findViewById(R.id.textViewDes);
		// The stated goal of 8 hours matches the 28800-second divisor used for the ring ratio.
		textViewDes.setText(getString(R.string.step_goal_sentence_1) +" 8 "+ getString(R.string.sleep_time_goal_hours));
		today = new Date();
		Calendar c = Calendar.getInstance();
		c.setTime(today);

		// Clearing the time fields makes today exactly midnight, so equals() against other
		// midnight dates (currentDay, recordDate, recordFirstDay) works.
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);	
		today = c.getTime();
		currentDay = today;
		Bundle bundle = getIntent().getExtras();
		// Each missing key keeps the field default set above.
		targetYear = bundle.getInt("targetYear", targetYear);
		targetMonth = bundle.getInt("targetMonth", targetMonth);
		targetDay = bundle.getInt("targetDay", targetDay);
		Log.i("targetDate", "" + targetYear + "-" + targetMonth + "-" + targetDay);
		Calendar calendarTarget = Calendar.getInstance();
		calendarTarget.setTime(today);
		// The target date keeps today's time fields, then they are cleared again so currentDay is
		// midnight of the chosen day.
		calendarTarget.set(Calendar.YEAR, targetYear);
		calendarTarget.set(Calendar.MONTH, targetMonth);
		calendarTarget.set(Calendar.DATE, targetDay);

		calendarTarget.set(Calendar.HOUR_OF_DAY, 0);
		calendarTarget.set(Calendar.MINUTE, 0);
		calendarTarget.set(Calendar.SECOND, 0);
		calendarTarget.set(Calendar.MILLISECOND, 0);	
		currentDay = calendarTarget.getTime();

		textViewDate = (TextView)findViewById(R.id.textViewDate);	
		// Formats with the default locale, e.g. 2017-09-01 shows as "Fri, Sep 1" in English.
		SimpleDateFormat df = new SimpleDateFormat("EEE, MMM d");
		String strToday = df.format(calendarTarget.getTime());		
		textViewDate.setText(strToday);	
		imageViewBackDate = (ImageView)findViewById(R.id.imageViewBackDate);
		imageViewForwardDate = (ImageView)findViewById(R.id.imageViewForwardDate);	
		imageViewBackDate.setOnClickListener(clickBackDate);
		imageViewForwardDate.setOnClickListener(clickForwardDate);


		// On the first launch the default is today's date, and writing it back keeps that first
		// day fixed for every later launch.
		recordFirstDayString = settings.getString("RecordFirstDay", getDateTimeString(today));
		settings.edit().putString("RecordFirstDay", recordFirstDayString).commit();	
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date tempDate = today;
		try {
			// If the stored string does not parse, tempDate keeps today; a successful parse of
			// "yyyy-MM-dd" yields midnight in the default time zone, comparable with currentDay.
			tempDate = sdf.parse(recordFirstDayString);
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		recordFirstDay	= new Date();
		Calendar recordDay = Calendar.getInstance();
		recordDay.setTime(tempDate);
		recordFirstDay = recordDay.getTime();
		// Both arrows start visible; forward hides when today is shown, back hides when the first
		// recorded day is shown.
		imageViewForwardDate.setVisibility(View.VISIBLE);
		imageViewBackDate.setVisibility(View.VISIBLE);	
		if(currentDay.equals(today)){
			imageViewForwardDate.setVisibility(View.INVISIBLE);
		}
		if(recordFirstDayString.equals(getDateTimeString(currentDay))){
			imageViewBackDate.setVisibility(View.INVISIBLE);
		}
		//set RingView
		mRingView = (RingView)findViewById(R.id.timer);		
		// Applies any ratio stashed by setRingView before the ring view existed; the call at the
		// end of this block then replaces it with the value for currentDay.
		mRingView.start(TIMER_LENGTH,ratioTmp);
		textViewResult = (TextView) findViewById(R.id.textViewResult);
		textViewResult.setText(ratioStrTmp);
		// getDBRecord(0) averages recordSleep and getDBRecord(2) averages recordAwakenedSleep for
		// currentDay; the second is shown as deep sleep and light sleep is the difference, e.g.
		// 27000 - 9000 = 18000 seconds.
		int sleepTime = getDBRecord(0);
		int deepSleep = getDBRecord(2);
		int lightSleep = sleepTime-deepSleep;
		// getDBRecord returns 0 when there is no data, so these clamps only matter when stored
		// values make a total or the difference negative; a negative total zeroes all three.
		if(sleepTime<0){
			sleepTime = 0;
			deepSleep = 0;
			lightSleep = 0;
		}
		if(deepSleep<0){
			deepSleep=0;
		}
		if(lightSleep<0){
			lightSleep=0;
		}
		
		// The ratio is measured against 8 hours: 21600 seconds gives 21600 / 28800 = 0.75, shown
		// as 75.
		setRingView(sleepTime/28800f);


		// Under an hour shows minutes and seconds, e.g. 2700 becomes "45 m 00 s"; otherwise hours
		// and minutes, e.g. 27000 becomes "07 h 30 m". German uses Std/Min/Sek, and only the deep
		// and light labels shrink to 24sp there.
		if(sleepTime<3600){
			if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
				textViewSleepTime.setText(String.format("%02d Min %02d Sek",sleepTime/60,sleepTime%60));
			}
			else{
				textViewSleepTime.setText(String.format("%02d m %02d s",sleepTime/60,sleepTime%60));
			}
		}
		else{
			if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
				textViewSleepTime.setText(String.format("%02d Std %02d Min",sleepTime/3600,(sleepTime/60)%60));
			}						
			else{
				textViewSleepTime.setText(String.format("%02d h %02d m",sleepTime/3600,(sleepTime/60)%60));				
			}			
		}

		if(deepSleep<3600){
			if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
				textViewDeepSleep.setText(String.format("%02d Min %02d Sek",deepSleep/60,deepSleep%60));
				textViewDeepSleep.setTextSize(24);
			}
			else{
				textViewDeepSleep.setText(String.format("%02d m %02d s",deepSleep/60,deepSleep%60));				
			}
		}
		else{
			if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
				textViewDeepSleep.setText(String.format("%02d Std %02d Min",deepSleep/3600,(deepSleep/60)%60));
				textViewDeepSleep.setTextSize(24);
			}
			else{
				textViewDeepSleep.setText(String.format("%02d h %02d m",deepSleep/3600,(deepSleep/60)%60));				
			}					
		}

		if(lightSleep<3600){
			if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
				textViewLightSleep.setText(String.format("%02d Min %02d Sek",lightSleep/60,lightSleep%60));
				textViewLightSleep.setTextSize(24);
			}
			else{
				textViewLightSleep.setText(String.format("%02d m %02d s",lightSleep/60,lightSleep%60));				
			}	
		}
		else{
			if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
				textViewLightSleep.setText(String.format("%02d Std %02d Min",lightSleep/3600,(lightSleep/60)%60));
				textViewLightSleep.setTextSize(24);
			}
			else{
				textViewLightSleep.setText(String.format("%02d h %02d m",lightSleep/3600,(lightSleep/60)%60));				
			}			
		}
		
		swiperefresh = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
		// A swipe takes the same EventBus path as the refresh button; the spinner is stopped at
		// once because the sync shows its own progress dialog.
		swiperefresh.setOnRefreshListener(
				new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						EventBus.getDefault().post(new ShowActivityEvent());
						swiperefresh.setRefreshing(false);
					}
				}
				);
		textViewUpdateDes = (TextView) findViewById(R.id.textViewUpdateDes);

		// Fills the last-sync label straight away instead of waiting for the first DataTask tick.
		Message msg = new Message();  
		msg.what = 1;
		checkHandler.sendMessage(msg);

		activity_sleep = (RelativeLayout) findViewById(R.id.activity_sleep2);
		// An upward drag of more than 300 pixels opens the week view; a downward drag of more than
		// 25 pixels is only logged. Returning true consumes ACTION_DOWN, which is what keeps the
		// MOVE and UP events of the same gesture coming to this listener.
		activity_sleep.setOnTouchListener(new View.OnTouchListener() {
			@Override

			public boolean onTouch(View v, MotionEvent event) {

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mPosX = event.getX();
					mPosY = event.getY();
					mCurPosX = mPosX;
					mCurPosY = mPosY;

					break;
				case MotionEvent.ACTION_MOVE:
					mCurPosX = event.getX();
					mCurPosY = event.getY();
					break;
				case MotionEvent.ACTION_UP:

					if (mCurPosY - mPosY > 0 && Math.abs(mCurPosY - mPosY) > 25) {
						Log.i("ACTION_UP", "向下");

					} else if (mCurPosY - mPosY < 0 && Math.abs(mCurPosY - mPosY) > 300) {
						Log.i("ACTION_UP", "向上");
						collapse();
					}

					break;
				}

				return true;

			}

		});
	}


	 /**
	  * Opens the week view with a slide animation and finishes this screen so the two replace each
	  * other instead of stacking; overridePendingTransition has to follow startActivity to take
	  * effect.
	  */
	 private void collapse() {
			
			Intent intent = new Intent(this, SleepActivityWeek.class);
		    startActivity(intent);
		    overridePendingTransition(R.anim.in_from_down, R.anim.out_to_top);
		    finish();
		}
	
	/**
	 * Moves currentDay back one day, normalised to midnight, then redraws the date label, the
	 * arrows and all sleep values for the new day. The forward arrow becomes visible because the
	 * new day lies before whatever day was shown.
	 */
	View.OnClickListener clickBackDate = new View.OnClickListener(){
		public void onClick(View v) {
			Calendar currentDate = Calendar.getInstance();
			currentDate.setTime(currentDay);
			currentDate.add(Calendar.DATE, -1);	
			currentDate.set(Calendar.HOUR_OF_DAY, 0);
			currentDate.set(Calendar.MINUTE, 0);
			currentDate.set(Calendar.SECOND, 0);
			currentDate.set(Calendar.MILLISECOND, 0);		
			currentDay = currentDate.getTime();
			Log.i("currentDate", currentDate.toString());
			SimpleDateFormat df = new SimpleDateFormat("EEE, MMM d");			
			textViewDate.setText(df.format(currentDay.getTime()));

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Date tempDate = currentDate.getTime();
			try {
				// Formatting and parsing back through "yyyy-MM-dd" gives a midnight Date built the
				// same way as recordFirstDay, so the equals test below compares like with like.
				tempDate = sdf.parse(getDateTimeString(tempDate));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			Date tempCurrent	= new Date();
			Calendar recordDay = Calendar.getInstance();
			recordDay.setTime(tempDate);
			tempCurrent = recordDay.getTime();
			imageViewForwardDate.setVisibility(View.VISIBLE);
			imageViewBackDate.setVisibility(View.VISIBLE);	
			if(tempCurrent.equals(recordFirstDay)){
				imageViewBackDate.setVisibility(View.INVISIBLE);
			}
			// Same load, clamp and format sequence as onCreate, now for the new currentDay.
			int sleepTime = getDBRecord(0);
			int deepSleep = getDBRecord(2);
			int lightSleep = sleepTime-deepSleep;
			if(sleepTime<0){
				sleepTime = 0;
				deepSleep = 0;
				lightSleep = 0;
			}
			if(deepSleep<0){
				deepSleep=0;
			}
			if(lightSleep<0){
				lightSleep=0;
			}
			
			setRingView(sleepTime/28800f);


			if(sleepTime<3600){
				if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
					textViewSleepTime.setText(String.format("%02d Min %02d Sek",sleepTime/60,sleepTime%60));
				}
				else{
					textViewSleepTime.setText(String.format("%02d m %02d s",sleepTime/60,sleepTime%60));
				}
			}
			else{
				if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
					textViewSleepTime.setText(String.format("%02d Std %02d Min",sleepTime/3600,(sleepTime/60)%60));
				}						
				else{
					textViewSleepTime.setText(String.format("%02d h %02d m",sleepTime/3600,(sleepTime/60)%60));				
				}			
			}

			if(deepSleep<3600){
				if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
					textViewDeepSleep.setText(String.format("%02d Min %02d Sek",deepSleep/60,deepSleep%60));
					textViewDeepSleep.setTextSize(24);
				}
				else{
					textViewDeepSleep.setText(String.format("%02d m %02d s",deepSleep/60,deepSleep%60));				
				}
			}
			else{
				if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
					textViewDeepSleep.setText(String.format("%02d Std %02d Min",deepSleep/3600,(deepSleep/60)%60));
					textViewDeepSleep.setTextSize(24);
				}
				else{
					textViewDeepSleep.setText(String.format("%02d h %02d m",deepSleep/3600,(deepSleep/60)%60));				
				}					
			}

			if(lightSleep<3600){
				if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
					textViewLightSleep.setText(String.format("%02d Min %02d Sek",lightSleep/60,lightSleep%60));
					textViewLightSleep.setTextSize(24);
				}
				else{
					textViewLightSleep.setText(String.format("%02d m %02d s",lightSleep/60,lightSleep%60));				
				}	
			}
			else{
				if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
					textViewLightSleep.setText(String.format("%02d Std %02d Min",lightSleep/3600,(lightSleep/60)%60));
					textViewLightSleep.setTextSize(24);
				}
				else{
					textViewLightSleep.setText(String.format("%02d h %02d m",lightSleep/3600,(lightSleep/60)%60));				
				}			
			}			
		 }
	};
	
	/**
	 * Moves currentDay forward one day and redraws everything; the forward arrow hides when the
	 * new day equals today, so the user cannot step past the current date.
	 */
	View.OnClickListener clickForwardDate = new View.OnClickListener(){
		public void onClick(View v) {
			Calendar currentDate = Calendar.getInstance();
			currentDate.setTime(currentDay);
			currentDate.add(Calendar.DATE, 1);	
			currentDate.set(Calendar.HOUR_OF_DAY, 0);
			currentDate.set(Calendar.MINUTE, 0);
			currentDate.set(Calendar.SECOND, 0);
			currentDate.set(Calendar.MILLISECOND, 0);
			currentDay = currentDate.getTime();
			SimpleDateFormat df = new SimpleDateFormat("EEE, MMM d");			
			textViewDate.setText(df.format(currentDay.getTime()));

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Date tempDate = currentDate.getTime();
			try {
				tempDate = sdf.parse(getDateTimeString(tempDate));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			Date tempCurrent	= new Date();
			Calendar recordDay = Calendar.getInstance();
			recordDay.setTime(tempDate);
			tempCurrent = recordDay.getTime();
			imageViewForwardDate.setVisibility(View.VISIBLE);
			imageViewBackDate.setVisibility(View.VISIBLE);	
			// tempCurrent is rebuilt from the "yyyy-MM-dd" string, so it is midnight and can equal
			// today.
			if(tempCurrent.equals(today)){
				imageViewForwardDate.setVisibility(View.INVISIBLE);
			}
			int sleepTime = getDBRecord(0);
			int deepSleep = getDBRecord(2);
			int lightSleep = sleepTime-deepSleep;
			if(sleepTime<0){
				sleepTime = 0;
				deepSleep = 0;
				lightSleep = 0;
			}
			if(deepSleep<0){
				deepSleep=0;
			}
			if(lightSleep<0){
				lightSleep=0;
			}
			
			setRingView(sleepTime/28800f);


			if(sleepTime<3600){
				if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
					textViewSleepTime.setText(String.format("%02d Min %02d Sek",sleepTime/60,sleepTime%60));
				}
				else{
					textViewSleepTime.setText(String.format("%02d m %02d s",sleepTime/60,sleepTime%60));
				}
			}
			else{
				if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
					textViewSleepTime.setText(String.format("%02d Std %02d Min",sleepTime/3600,(sleepTime/60)%60));
				}						
				else{
					textViewSleepTime.setText(String.format("%02d h %02d m",sleepTime/3600,(sleepTime/60)%60));				
				}			
			}

			if(deepSleep<3600){
				if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
					textViewDeepSleep.setText(String.format("%02d Min %02d Sek",deepSleep/60,deepSleep%60));
					textViewDeepSleep.setTextSize(24);
				}
				else{
					textViewDeepSleep.setText(String.format("%02d m %02d s",deepSleep/60,deepSleep%60));				
				}
			}
			else{
				if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
					textViewDeepSleep.setText(String.format("%02d Std %02d Min",deepSleep/3600,(deepSleep/60)%60));
					textViewDeepSleep.setTextSize(24);
				}
				else{
					textViewDeepSleep.setText(String.format("%02d h %02d m",deepSleep/3600,(deepSleep/60)%60));				
				}					
			}

			if(lightSleep<3600){
				if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
					textViewLightSleep.setText(String.format("%02d Min %02d Sek",lightSleep/60,lightSleep%60));
					textViewLightSleep.setTextSize(24);
				}
				else{
					textViewLightSleep.setText(String.format("%02d m %02d s",lightSleep/60,lightSleep%60));				
				}	
			}
			else{
				if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
					textViewLightSleep.setText(String.format("%02d Std %02d Min",lightSleep/3600,(lightSleep/60)%60));
					textViewLightSleep.setTextSize(24);
				}
				else{
					textViewLightSleep.setText(String.format("%02d h %02d m",lightSleep/3600,(lightSleep/60)%60));				
				}			
			}
		}
	};

	View.OnClickListener menuClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {

			// Closes this screen and returns to whatever started it.
			finish();
		}

	};

	View.OnClickListener refreshClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Starts a sync through onEvent, which posts message 3 to ringHandler; bluetoothRe
			// also clicks this button to retry.
			EventBus.getDefault().post(new ShowActivityEvent());
		}

	};
	
	View.OnClickListener functionClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View view) {
			Intent intent = new Intent(SleepActivity2.this, FunctionActivity.class);
			// Request code 777 is the one onActivityResult checks before it reads the "choose"
			// extra.
			startActivityForResult(intent, 777);		
		}
	};

	/**
	 * Before the ring is bound, the ratio and its label are stashed in the statics; afterwards
	 * they go straight to the view. The label truncates ratio * 100, e.g. 0.756 shows "75", and a
	 * ratio above 1 shows more than 100.
	 */
	public void setRingView(float ratio){
		if (mRingView == null){
			ratioTmp = ratio;
			ratioStrTmp =  String.valueOf((int) (ratio*100));
		}
		else{
			mRingView.start(TIMER_LENGTH,ratio);
			textViewResult.setText(String.valueOf((int) (100*ratio)));
		}

	}

	/**
	 * Runs on the main looper, so device callbacks and timer threads can reach the UI through it.
	 * Message 1 reloads the screen through onResume, 2 shows a spinner, 3 starts or stops a sync,
	 * and 4 handles a failed device lookup.
	 */
	private Handler ringHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) 
		{
			switch(msg.what){
			case 1:
				onResume();
				break;
			case 2:
				if(loadingDialog!=null){
					loadingDialog.dismiss();
				}
				// Any earlier dialog is dismissed first so only one spinner is on screen.
				loadingDialog = new ProgressDialog(SleepActivity2.this);   // Progress Dialog
				loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				loadingDialog.setMessage(getString(R.string.loading));
				loadingDialog.setIndeterminate(true);
				loadingDialog.setCanceledOnTouchOutside(false);		
				loadingDialog.show();
				break;
			case 3:
				freebeeManager = FreebeeManager.getInstance(SleepActivity2.this); 
				// When not connected, the device id comes from the user's row and the MAC address
				// from the device row; retrieveDevice then starts the connection, and the result
				// comes back through the callback registered just before it.
				if(!freebeeManager.isConnect()){
					if(loadingDialog!=null){
						loadingDialog.dismiss();
					}		
					loadingDialog = new ProgressDialog(SleepActivity2.this);   // Progress Dialog
					loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					loadingDialog.setMessage(getString(R.string.loading));
					loadingDialog.setIndeterminate(true);
					loadingDialog.setCanceledOnTouchOutside(false);		
					// Showing a dialog for an activity that is finishing fails, so the spinner is
					// skipped in that case.
					if(!isFinishing()){
						loadingDialog.show();
					}						
					MyDBHelper dbhelper = new MyDBHelper(SleepActivity2.this);
					SQLiteDatabase db = dbhelper.getReadableDatabase();
					Cursor	cursor =	db.rawQuery("select userDeviceId from spectre_user where _id =?",new String[]{""+userId});
					cursor.moveToFirst();	
					String deviceIdString = cursor.getString(0);
					deviceId = Long.valueOf(deviceIdString);
					cursor.close();
					cursor =	db.rawQuery("select deviceMac from spectre_device where _id =?",new String[]{""+deviceIdString});
					cursor.moveToFirst();			
					String deviceMac = cursor.getString(0);
					db.close();
					dbhelper.close();		
					cursor.close();					
					freebeeManager.setCallback(SleepActivity2.this);
					freebeeManager.retrieveDevice(deviceMac);
				}
				else{
					// A refresh while a connection is open ends that connection instead of
					// starting a second sync.
					freebeeManager.disconnectDevice();
				}
				break;	
			case 4:	
				// The first noDevice of an attempt schedules a single retry; a second one in a row
				// shows the no-device alert and resets the counter so the next manual refresh
				// again gets one retry.
				if(bluetoothFailcount != 0){
					if(loadingDialog!=null){
						loadingDialog.dismiss();
					}		
					bluetoothFailcount = 0;
					AlertDialog.Builder alert = new AlertDialog.Builder(SleepActivity2.this)
					.setTitle(getText(R.string.notice))
					.setMessage(R.string.no_device_find)
					.setPositiveButton(getText(R.string.confirm), null);
					AlertDialog alertDialog = alert.create();
					alertDialog.show();					
				}
				else{
					// retry once by triggering the refresh button again
					bluetoothFailcount++;                             
					Thread thread = new Thread(new bluetoothRe());        
					thread.start();
				}
				break;
			}						
		}           
	};


	/**
	 * Runs on a worker thread: it waits 100 ms, then clicks the refresh button on the UI thread,
	 * so the retry goes through the same event path as a user tap.
	 */
	public class bluetoothRe implements Runnable{

		@Override
		public void run() {
			try {
				synchronized (this) {
					Thread.sleep(100);
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							btn_Refresh.performClick();
						}                       
					});                        
				}               
			} 
			catch (InterruptedException e) {
				Log.d("ActivityFragment", "bluetoothRe error");
			}
		}           
	}	

	/**
	 * Averages one column for currentDay's "yyyy-MM-dd" date, ignoring rows with 0, so empty rows
	 * do not lower the result. pageIndex 0 selects recordSleep and 2 selects recordAwakenedSleep.
	 * AVG returns one row holding null when nothing matches, which leaves the result at 0.
	 */
	private int getDBRecord(int pageIndex){
		int i = 0;
		Calendar c = Calendar.getInstance();
		c.setTime(currentDay);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		Date startDate = c.getTime();

		String columName = "";
		if(pageIndex==0){
			columName = "recordSleep";
		}
		else if(pageIndex==2){
			columName = "recordAwakenedSleep";
		}

		MyDBHelper dbhelper = new MyDBHelper(SleepActivity2.this);
		SQLiteDatabase db = dbhelper.getWritableDatabase();		

		Cursor	cursor =	db.rawQuery("select AVG("+columName+") from spectre_record where recordDate =? and "+columName+" >0",new String[]{getDateTimeString(startDate)});
		// Built only for the debug log; the real query above binds the date as a parameter.
		String dbStreing = "select AVG("+columName+") from spectre_record where recordDate = "+getDateTimeString(startDate).toString();
		Log.d("sampleuser dbQ: ",  dbStreing);	
		if(cursor.getCount()>0){
			cursor.moveToFirst();	
			String stepCount = cursor.getString(0);
			if(stepCount!=null){
				// AVG returns a decimal string, so it is parsed as a float and truncated, e.g.
				// rows 25200 and 27001 give "26100.5" and then 26100.
				i = Float.valueOf(stepCount).intValue();
				db.close();
				dbhelper.close();
				cursor.close();
				return i;
			}
		}
		db.close();
		dbhelper.close();
		cursor.close();
		return i;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode==RESULT_OK && requestCode==777){
			String resultString = data.getExtras().getString("choose");
			if (resultString.equals("choose_run")) {
				Intent intent = new Intent(this, RunActivity2.class);
				Calendar today = Calendar.getInstance();			
				Bundle bundle = new Bundle();
				bundle.putInt("targetYear",today.get(Calendar.YEAR));
				bundle.putInt("targetMonth",today.get(Calendar.MONTH));
				bundle.putInt("targetDay",today.get(Calendar.DAY_OF_MONTH));
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
			} 
			else if(resultString.equals("choose_step")){
				Intent intent = new Intent(this, StepActivity2.class);
				Calendar today = Calendar.getInstance();			
				Bundle bundle = new Bundle();
				bundle.putInt("targetYear",today.get(Calendar.YEAR));
				bundle.putInt("targetMonth",today.get(Calendar.MONTH));
				bundle.putInt("targetDay",today.get(Calendar.DAY_OF_MONTH));
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
			}	
		}

	}
	
	@Override
	protected void onDestroy() {
		if(freebeeManager!=null&&freebeeManager.isConnect()){
			freebeeManager.disconnectDevice();
		}
		
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
		
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		today = new Date();
		Calendar c = Calendar.getInstance();
		c.setTime(today);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);	
		today = c.getTime();		
		checkBluetooth				();
		int sleepTime = getDBRecord(0);
		int deepSleep = getDBRecord(2);
		int lightSleep = sleepTime-deepSleep;
		if(sleepTime<0){
			sleepTime = 0;
			deepSleep = 0;
			lightSleep = 0;
		}
		if(deepSleep<0){
			deepSleep=0;
		}
		if(lightSleep<0){
			lightSleep=0;
		}
		textViewDes.setText(getString(R.string.step_goal_sentence_1) +" 8 "+ getString(R.string.sleep_time_goal_hours));
		setRingView(sleepTime/28800f);
		
		if(sleepTime<3600){
			if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
				textViewSleepTime.setText(String.format("%02d Min %02d Sek",sleepTime/60,sleepTime%60));
			}
			else{
				textViewSleepTime.setText(String.format("%02d m %02d s",sleepTime/60,sleepTime%60));
			}
		}
		else{
			if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
				textViewSleepTime.setText(String.format("%02d Std %02d Min",sleepTime/3600,(sleepTime/60)%60));
			}						
			else{
				textViewSleepTime.setText(String.format("%02d h %02d m",sleepTime/3600,(sleepTime/60)%60));				
			}			
		}

		if(deepSleep<3600){
			if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
				textViewDeepSleep.setText(String.format("%02d Min %02d Sek",deepSleep/60,deepSleep%60));
				textViewDeepSleep.setTextSize(24);
			}
			else{
				textViewDeepSleep.setText(String.format("%02d m %02d s",deepSleep/60,deepSleep%60));				
			}
		}
		else{
			if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
				textViewDeepSleep.setText(String.format("%02d Std %02d Min",deepSleep/3600,(deepSleep/60)%60));
				textViewDeepSleep.setTextSize(24);
			}
			else{
				textViewDeepSleep.setText(String.format("%02d h %02d m",deepSleep/3600,(deepSleep/60)%60));				
			}					
		}

		if(lightSleep<3600){
			if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
				textViewLightSleep.setText(String.format("%02d Min %02d Sek",lightSleep/60,lightSleep%60));
				textViewLightSleep.setTextSize(24);
			}
			else{
				textViewLightSleep.setText(String.format("%02d m %02d s",lightSleep/60,lightSleep%60));				
			}	
		}
		else{
			if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
				textViewLightSleep.setText(String.format("%02d Std %02d Min",lightSleep/3600,(lightSleep/60)%60));
				textViewLightSleep.setTextSize(24);
			}
			else{
				textViewLightSleep.setText(String.format("%02d h %02d m",lightSleep/3600,(lightSleep/60)%60));				
			}			
		}
		// Cancelling the old timer first keeps a single DataTask schedule; the new one ticks after
		// 500 ms and then every 60 seconds.
		if(checkDataBaseTimer!=null){
			checkDataBaseTimer.cancel();
		}
		checkDataBaseTimer = new Timer();
		checkDataBaseTimer.schedule(new DataTask(), 500, 60 * 1000);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops the update ticks while the screen is not in the foreground; onResume creates a new
		// timer.
		checkDataBaseTimer.cancel();
	}	

	/**
	 * Runs on the Timer's own thread, so it only posts message 1 and leaves the view update to
	 * checkHandler.
	 */
	private class DataTask extends TimerTask
	{
		public void run()
		{
			Message msg = new Message();  
			msg.what = 1;
			checkHandler.sendMessage(msg);		
		}
	}


	/**
	 * Built with the no-argument constructor during field setup, so it is bound to the looper of
	 * the thread that created the activity.
	 */
	private Handler checkHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// show how long ago the last sync happened
				SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
				lastDataBaseRecord = settings.getInt("LastRecordTime", 0);
				Calendar timeC = Calendar.getInstance();
				int timeNow = (int)(timeC.getTimeInMillis()/1000);
				// Elapsed seconds since the last sync pick the unit by integer division: above
				// 86400 days, above 3600 hours, above 60 minutes, above 0 a fixed "1" minute. For
				// example, 7500 seconds gives 7500 / 3600 = 2 hours. With no stored time, the
				// elapsed value is the whole epoch time and shows as days.
				int timeZone = timeNow - lastDataBaseRecord;
				if(timeZone>86400){
					// German text puts update_time2 in front of the number; other languages show
					// the number and unit only. A count of exactly 1 uses the singular string.
					if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
						if(timeZone/86400==1){
							textViewUpdateDes.setText(getString(R.string.update_time2)+" "+(timeZone/86400)+" "+ getString(R.string.update_time_day));
						}
						else{
							textViewUpdateDes.setText(getString(R.string.update_time2)+" "+(timeZone/86400)+" "+ getString(R.string.update_time_days));
						}						
					}
					else{
						if(timeZone/86400==1){
							textViewUpdateDes.setText((timeZone/86400)+" "+ getString(R.string.update_time_day));
						}
						else{
							textViewUpdateDes.setText((timeZone/86400)+" "+ getString(R.string.update_time_days));
						}											
					}
				}
				else if(timeZone>3600){
					if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
						if(timeZone/3600==1){
							textViewUpdateDes.setText(getString(R.string.update_time2)+" "+ (timeZone/3600)+" "+getString(R.string.update_time_hour));
						}
						else{
							textViewUpdateDes.setText(getString(R.string.update_time2)+" "+ (timeZone/3600)+" "+getString(R.string.update_time_hours));
						}						
					}
					else{
						if(timeZone/3600==1){
							textViewUpdateDes.setText((timeZone/3600)+" "+getString(R.string.update_time_hour));
						}
						else{
							textViewUpdateDes.setText((timeZone/3600)+" "+getString(R.string.update_time_hours));
						}										
					}	
				}
				else if(timeZone>60){
					if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
						if(timeZone/60==1){
							textViewUpdateDes.setText(getString(R.string.update_time2)+" "+ (timeZone/60)+" "+getString(R.string.update_time_min));
						}
						else{
							textViewUpdateDes.setText(getString(R.string.update_time2)+" "+ (timeZone/60)+" "+getString(R.string.update_time_mins));
						}						
					}
					else{
						if(timeZone/60==1){
							textViewUpdateDes.setText((timeZone/60)+" "+getString(R.string.update_time_min));
						}
						else{
							textViewUpdateDes.setText((timeZone/60)+" "+getString(R.string.update_time_mins));
						}										
					}	
				}	
				else if(timeZone>0){
					if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
						textViewUpdateDes.setText(getString(R.string.update_time2)+" "+ 1+" "+getString(R.string.update_time_min));
					}
					else{
						textViewUpdateDes.setText(1+" "+getString(R.string.update_time_min));
					}	
				}						
				break;
			}
		}
	};

	/**
	 * Prompts only when the device has a Bluetooth adapter that is turned off; confirming opens
	 * the system Bluetooth settings, and cancel just closes the dialog.
	 */
	private void checkBluetooth(){
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if ((mBluetoothAdapter!= null) && (!mBluetoothAdapter.isEnabled())){
			new AlertDialog.Builder(this)
			.setTitle(getText(R.string.bluetooth_access))
			.setMessage(R.string.bluetooth_enable)
			.setPositiveButton(getText(R.string.confirm), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					startActivity(new Intent(ACTION_BLUETOOTH_SETTINGS));

				}
			})
			.setNegativeButton(getText(R.string.cancel), null)
			.show(); 
		}            
	}

	/**
	 * Produces the "yyyy-MM-dd" key used for recordDate in every spectre_record query and for
	 * RecordFirstDay, e.g. 2017-09-01; every lookup relies on the same format.
	 */
	private String getDateTimeString(Date date){
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		String stringTime = dateFormat.format(date);
		return stringTime;
	}

	@Override
	public void getDevice(BluetoothDevice device) {
	}

	/**
	 * First step of a sync once the device is ready: it sends the current local time. The command
	 * is "A0", the year as 4 hex digits, then month (1-based), day, hour, minute and second as 2
	 * hex digits each, then "5A". For 2017-09-01 13:05:09 that is "A0" + "07e1" + "09" + "01" +
	 * "0d" + "05" + "09" + "5A".
	 */
	@Override
	public void deviceReady() {
		// sync the watch clock first
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DATE);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int min = c.get(Calendar.MINUTE);
		int sec = c.get(Calendar.SECOND);

		String command = "A0"+String.format("%04x",year)+String.format("%02x",month+1)+String.format("%02x",day)
				+String.format("%02x",hour)+String.format("%02x",min)+String.format("%02x",sec)+"5A";
		freebeeManager.writeApi(freebeeManager.api_set_time, freebeeManager.hexStringToByteArray(command));		
	}

	@Override
	public void noDevice() {

		Message msg = new Message();  
		msg.what = 4;
		ringHandler.sendMessage(msg);		
	}


	@Override
	public void readApi(int apiCode,byte[] readValue) {
		Log.i("readApi",""+apiCode+" "+freebeeManager.byteArrayToＨexString(readValue));	
		if(apiCode==FreebeeManager.api_check_ver){	
			String tempString = freebeeManager.byteArrayToＨexString(readValue);
			// Drops 4 hex characters at each end, then turns each remaining hex pair into one
			// character, e.g. "3132" becomes "12"; trim removes surrounding padding before the
			// value is saved.
			String hexVerString = tempString.substring(4, tempString.length()-4);
			StringBuilder verString = new StringBuilder();
			for( int i=0; i<hexVerString.length(); i+=2 ){
				String str = hexVerString.substring(i, (i + 2));
				verString.append((char)Integer.parseInt(str, 16));
			}
			String watchVersion = verString.toString().trim();
			Log.i("watchVersion", watchVersion);
			SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
			settings.edit().putString("watchversion", watchVersion.trim()).commit();
			getBattery();

		}
		else if(apiCode==FreebeeManager.api_set_time){
			String command = "BB02005A";
			freebeeManager.writeApi(freebeeManager.api_check_ver, freebeeManager.hexStringToByteArray(command));
		}
		else if(apiCode==FreebeeManager.api_get_battery){
			// Stores the battery value under BATTERY and posts BatteryEvent to EventBus
			// subscribers.
			int battery = freebeeManager.byteArrayToInt(readValue, 6,8);
			SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
			settings.edit().putInt("BATTERY", battery).commit();
			EventBus.getDefault().post(new BatteryEvent());
			// recordDate becomes the oldest row still marked incomplete, or today. If that is
			// today, only the current record is read; if it is earlier, history is read day by day
			// from there; otherwise the sync ends.
			setLastIncompleteDate("recordIsComplete");	
			if(today.equals(recordDate)){
				getReordNow();
			}
			else if(today.after(recordDate)){
				getReord();
			}
			else{
				endConnectDevice();
			}
		}
		else if(apiCode==FreebeeManager.api_get_record_by_date){
			// A record read by date is saved as complete ("1"), then recordDate moves one day on.
			// For example, starting at Aug 30 with today Sep 1, Aug 30 and Aug 31 are read by date
			// and then Sep 1 by getReordNow.
			saveRecord(readValue, "1");
			Calendar c = Calendar.getInstance();
			c.setTime(recordDate);
			c.add(Calendar.DATE, 1);
			recordDate = c.getTime();			
			if(today.equals(recordDate)){
				getReordNow();
			}
			else if(today.after(recordDate)){
				getReord();
			}
			else{
				endConnectDevice();
			}
		}
		else if(apiCode==FreebeeManager.api_get_record_now){
			// The current day is saved as incomplete ("0"), so the next sync reads it again. The
			// run data then restarts its own walk from the oldest row with recordRunIsComplete =
			// 0.
			saveRecord(readValue, "0");
			setLastIncompleteDate("recordRunIsComplete");
			if(today.equals(recordDate)){
				getRunReordNow();
			}
			else if(today.after(recordDate)){
				getRunReord();
			}	
			else{
				endConnectDevice();
			}
		}
		else if(apiCode==FreebeeManager.api_get_run_record_by_date){
			saveRunRecord(readValue, "1");
			Calendar c = Calendar.getInstance();
			c.setTime(recordDate);
			c.add(Calendar.DATE, 1);
			recordDate = c.getTime();			
			if(today.equals(recordDate)){
				getRunReordNow();
			}
			else if(today.after(recordDate)){
				getRunReord();
			}
			else{
				endConnectDevice();
			}
		}
		else if(apiCode==FreebeeManager.api_get_run_record_now){
			// The run walk only reaches this code through getRunReordNow, which runs when
			// recordDate equals today, so the awakened data below is saved against today.
			saveRunRecord(readValue, "0");
			getAwakenedSleepNow();
		}
		else if(apiCode==FreebeeManager.api_get_awakened){
			Log.i("api_get_awakened", readValue.toString());
			saveAwakenedRecord(readValue, "0");
			SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
			// The second time-zone command is sent only when the stored Product setting matches
			// the one value checked here and isTimeZoneArea is set; every other case ends the
			// sync.
			String product = settings.getString("Product", "Basic");
			if(product.equals("Impulse")){
				TimeZone localTimeZone = TimeZone.getDefault();
				String localTimezoneArea = localTimeZone.getID();

				String timezoneArea = settings.getString("TimeZoneArea", "");
				boolean isTimeZoneArea = settings.getBoolean("isTimeZoneArea", false);
				if (isTimeZoneArea) {
					TimeZone timeZoneLocal = TimeZone.getTimeZone(localTimezoneArea);
					TimeZone timeZoneSecond = TimeZone.getTimeZone(timezoneArea);			
					boolean isDSTLocal = timeZoneLocal.inDaylightTime(new Date());	
					boolean isDSTSecond = timeZoneSecond.inDaylightTime(new Date());
					// Splits each raw offset into signed hours and an absolute minute remainder.
					// For UTC-3:30 (-210 minutes), hours = -3 and minutes = |-210 - (-180)| = 30.
					long hoursLocal = TimeUnit.MILLISECONDS.toHours(timeZoneLocal.getRawOffset());
					long minutesLocal = TimeUnit.MILLISECONDS.toMinutes(timeZoneLocal.getRawOffset()) - TimeUnit.HOURS.toMinutes(hoursLocal); 
					minutesLocal = Math.abs(minutesLocal);	
					long hoursSecond = TimeUnit.MILLISECONDS.toHours(timeZoneSecond.getRawOffset());
					long minutesSecond = TimeUnit.MILLISECONDS.toMinutes(timeZoneSecond.getRawOffset()) - TimeUnit.HOURS.toMinutes(hoursSecond); 
					minutesSecond = Math.abs(minutesSecond);	

					// Daylight saving in effect now adds one hour to that zone's hour part.
					if (isDSTLocal) {
						hoursLocal = hoursLocal+1;
					}
					if (isDSTSecond) {
						hoursSecond = hoursSecond+1;
					}			

					int tempLocal = 0;
					// Rebuilds signed total minutes from the split parts, applying the sign of the
					// hours: -3 h 30 gives -3*60 - 30 = -210, and 5 h 30 gives 330.
					if (hoursLocal<0) {
						tempLocal = ((int)hoursLocal)*60-(int)minutesLocal;
					}
					else{
						tempLocal = ((int)hoursLocal)*60+(int)minutesLocal;
					}

					int tempSecond = 0;
					if (hoursSecond<0) {
						tempSecond = ((int)hoursSecond)*60-(int)minutesSecond;
					}
					else{
						tempSecond = ((int)hoursSecond)*60+(int)minutesSecond;
					}

					// offset in minutes; negative values are flagged with the high bit
					int timeMin = tempSecond-tempLocal;
					// For example, local +60 and second zone -300 give -360, which becomes 32768 +
					// 360 = 33128, written as "8168".
					int timeControl = 0;
					if(timeMin<0){
						timeControl = 32768;
						timeControl += Math.abs(timeMin);
					}
					else{
						timeControl=timeMin;
					}
					int controlCode =0;            
					if( isTimeZoneArea){
						controlCode=1;
					}
					else{
						controlCode=0;
					}
					// The byte before "5A" is (58 + controlCode + high byte + low byte) % 256.
					// With controlCode 1 and 33128 that is (58 + 1 + 129 + 104) % 256 = 36, so the
					// command is "330601018168245A".
					String command = "3306"+"01"+String.format("%02x",controlCode)+String.format("%04x",timeControl)+String.format("%02x",((58+controlCode+timeControl/256+timeControl%256)%256))+"5A";
					Log.i("timezone Command",command);
					freebeeManager.writeApi(freebeeManager.api_set_second_timezone, freebeeManager.hexStringToByteArray(command));
				}
				else{
					endConnectDevice();
				}
			}
			else{
				endConnectDevice();
			}
		}	
		else{
			endConnectDevice();
		}
	}

	/**
	 * Plausibility test: distance*10 must lie strictly between step*3 and step*22, and calories*35
	 * strictly between step and step*7. For 1000 steps, that means distance 301 to 2199 and
	 * calories 29 to 199. Zero steps always fails, because 0 < 0 is false.
	 */
	private boolean checkData(int step, int calories, int stepDistance){
		if(step*3<stepDistance*10&&stepDistance*10<step*22&&step<calories*35&&calories*35<step*7){
			return true;
		}
		else{
			return false;
		}
	}

	/**
	 * Reads the daily fields from fixed positions in the reply; any value of 65530 or more is
	 * stored as 0, and sleep under 7200 seconds is zeroed. isComplete "1" marks a finished past
	 * day and "0" the current day.
	 */
	private void saveRecord(byte[] readValue, String isComplete){	
		int step = freebeeManager.byteArrayToInt(readValue, 4,8);
		if(step>=65530){
			step = 0;
		}	
		int calories = freebeeManager.byteArrayToInt(readValue, 12,16);
		if(calories>=65530){
			calories = 0;
		}	
		int sleep = freebeeManager.byteArrayToInt(readValue, 20,24);
		if(sleep>=65530){
			sleep = 0;
		}
		if(sleep<7200){
			sleep = 0;
		}		
		int stepDistance = freebeeManager.byteArrayToInt(readValue, 16,20);
		if(stepDistance>=65530){
			stepDistance = 0;
		}	
		int stepTime = freebeeManager.byteArrayToInt(readValue, 8,12);
		if(stepTime>=65530){
			stepTime = 0;
		}
		int awakenedsleep = 0;
		// Only complete days carry an awakened value here. The stored figure is sleep minus the
		// raw value, e.g. 25200 - 9000 = 16200; a raw value above sleep stores the full sleep. For
		// the current day it stays 0 until saveAwakenedRecord fills it.
		if(isComplete.equals("1")){
			awakenedsleep  = freebeeManager.byteArrayToInt(readValue, 24,28);
			if(awakenedsleep>=65530){
				awakenedsleep = 0;
			}
			if(awakenedsleep>sleep){
				awakenedsleep = sleep;
			}
			else{
				awakenedsleep = sleep - awakenedsleep;
			}
		}
		// A failing record is skipped unless it is the third failure in a row, in which case it is
		// saved with its step, distance, time and calorie fields zeroed but sleep kept. readApi
		// still moves recordDate on, so a skipped day gets no row from this sync.
		boolean checkDataCorrect = checkData(step, calories, stepDistance);
		if(!checkDataCorrect){
			checkDataFailCount++;
		}
		else{
			checkDataFailCount = 0;
		}
		
		if(checkDataFailCount==3){
			step = 0;
			calories = 0;
			stepDistance = 0;
			stepTime = 0;			
		}
		if(checkDataCorrect || checkDataFailCount==3){
			checkDataFailCount = 0;
			Log.i("readApi value",""+step+" "+calories+" "+sleep);
			MyDBHelper dbhelper = new MyDBHelper(this);
			SQLiteDatabase db = dbhelper.getWritableDatabase();
			Cursor	cursor =	db.rawQuery("select _id from spectre_record where recordDate =?",
					new String[]{getDateTimeString(recordDate)});  
			Log.i("readApi value","select _id from spectre_record where recordDate = "+getDateTimeString(recordDate));
			ContentValues values = new ContentValues();
			// An existing row for the date gets its daily fields updated; otherwise a new row is
			// inserted with all run fields at 0 and marked run-incomplete.
			if(cursor.getCount()!=0){ 
				Log.i("readApi value","1");
				cursor.moveToFirst();	
				String recordId = cursor.getString(0);
				values.put("recordIsComplete", isComplete);    
				values.put("recordStep", ""+step);
				values.put("recordStepDistance", ""+stepDistance);
				values.put("recordStepTime", ""+stepTime);
				values.put("recordCalories", ""+calories);
				values.put("recordAwakenedSleep", ""+awakenedsleep);
				values.put("recordSleep", ""+sleep);
				db.update("spectre_record", values, "_id="+recordId, null);
			}
			else{
				Log.i("readApi value","2");
				values.put("recordDeviceId", deviceId);
				values.put("recordUserId", userId);
				values.put("recordDate", ""+getDateTimeString(recordDate));
				values.put("recordIsComplete", isComplete);  
				values.put("recordRunIsComplete", "0");    
				values.put("recordStep", ""+step);
				values.put("recordStepDistance", ""+stepDistance);
				values.put("recordStepTime", ""+stepTime);
				values.put("recordCalories", ""+calories);
				values.put("recordRunDistance", "0");
				values.put("recordRunTime", "0");
				values.put("recordRunStep", "0");
				values.put("recordRunCalories", "0");
				values.put("recordAwakenedSleep", ""+awakenedsleep);
				values.put("recordSleep", ""+sleep);
				db.insert("spectre_record", null, values);	        	
			}	
			db.close();
			dbhelper.close();	
			cursor.close();
		}
	}

	/**
	 * Reads sleep and the awakened value from the reply, applies the same 65530 and 7200 rules,
	 * and stores sleep minus awakened. Unlike saveRecord, an awakened value above sleep stores 0.
	 * An existing row has only recordAwakenedSleep updated.
	 */
	private void saveAwakenedRecord(byte[] readValue, String isComplete){		
		int awakened = freebeeManager.byteArrayToInt(readValue, 8,12);
		int sleep = freebeeManager.byteArrayToInt(readValue, 4,8);
		if(awakened>=65530){
			awakened = 0;
		}	
		if(sleep>=65530){
			sleep = 0;
		}
		if(sleep<7200){
			sleep = 0;
		}
		if(awakened>sleep){
			awakened = 0;
		}
		else{
			awakened = sleep - awakened;
		}

		MyDBHelper dbhelper = new MyDBHelper(this);
		SQLiteDatabase db = dbhelper.getWritableDatabase();		

		Cursor	cursor =	db.rawQuery("select _id from spectre_record where recordDate =?",
				new String[]{getDateTimeString(recordDate)});

		ContentValues values = new ContentValues();
		if(cursor.getCount()!=0){  
			Log.i("saveAwakenedRecord","update");
			cursor.moveToFirst();	
			String recordId = cursor.getString(0);
			values.put("recordAwakenedSleep", ""+awakened);
			db.update("spectre_record", values, "_id="+recordId, null);
		}
		else{
			Log.i("saveAwakenedRecord","insert");
			values.put("recordDeviceId", deviceId);
			values.put("recordUserId", userId);
			values.put("recordDate", ""+getDateTimeString(recordDate));
			values.put("recordIsComplete", "0");  
			values.put("recordRunIsComplete", isComplete);    
			values.put("recordStep", "0");
			values.put("recordStepDistance", "0");
			values.put("recordStepTime", "0");
			values.put("recordCalories", "0");
			values.put("recordRunDistance", "0");
			values.put("recordRunTime", "0");
			values.put("recordRunStep", "0");
			values.put("recordRunCalories", "0");
			values.put("recordAwakenedSleep", awakened);
			values.put("recordSleep", "0");
			db.insert("spectre_record", null, values);	        	
		}	
		db.close();
		dbhelper.close();	
		cursor.close();
	}

	/**
	 * Reads four run fields from fixed positions, zeroing any of 65530 or more, with no
	 * plausibility check. An existing row for recordDate has only its run columns and run flag
	 * updated; otherwise a row is inserted with the daily fields at 0.
	 */
	private void saveRunRecord(byte[] readValue, String isComplete){
		int runStep = freebeeManager.byteArrayToInt(readValue, 4,8);
		if(runStep>=65530){
			runStep = 0;
		}
		int runTime = freebeeManager.byteArrayToInt(readValue, 8,12);
		if(runTime>=65530){
			runTime = 0;
		}
		int runDistance = freebeeManager.byteArrayToInt(readValue, 12,16);
		if(runDistance>=65530){
			runDistance = 0;
		}	
		int runCalories = freebeeManager.byteArrayToInt(readValue, 16,20);
		if(runCalories>=65530){
			runCalories = 0;
		}			
		Log.i("readApi value run",""+runTime+" "+runDistance);
		MyDBHelper dbhelper = new MyDBHelper(this);
		SQLiteDatabase db = dbhelper.getWritableDatabase();		

		Cursor	cursor =	db.rawQuery("select _id from spectre_record where recordDate =?",
				new String[]{getDateTimeString(recordDate)});

		ContentValues values = new ContentValues();
		if(cursor.getCount()!=0){  
			cursor.moveToFirst();	
			String recordId = cursor.getString(0);
			values.put("recordRunIsComplete", isComplete);
			values.put("recordRunTime", ""+runTime);
			values.put("recordRunDistance", ""+runDistance);
			values.put("recordRunStep", ""+runStep);
			values.put("recordRunCalories", ""+runCalories);
			db.update("spectre_record", values, "_id="+recordId, null);
		}
		else{
			values.put("recordStep", "0");
			values.put("recordStepDistance", "0");
			values.put("recordStepTime", "0");	
			values.put("recordDeviceId", deviceId);
			values.put("recordUserId", userId);		
			values.put("recordDate", ""+getDateTimeString(recordDate));
			values.put("recordIsComplete", "0");
			values.put("recordRunIsComplete", isComplete);
			values.put("recordCalories", "0");
			values.put("recordRunDistance", ""+runDistance);
			values.put("recordRunTime", ""+runTime);
			values.put("recordRunStep", ""+runStep);
			values.put("recordRunCalories", ""+runCalories);
			values.put("recordSleep", "0");
			db.insert("spectre_record", null, values);	        	
		}	
		db.close();
		dbhelper.close();	
		cursor.close();		
	}

	/**
	 * Ends a sync on every path: it disconnects, dismisses the spinner, stamps LastRecordTime in
	 * epoch seconds for checkHandler, resets the retry counter, and sends message 1 so onResume
	 * redraws with the new data.
	 */
	private void endConnectDevice(){
		if (freebeeManager != null){
			freebeeManager.disconnectDevice();
		}
		if(loadingDialog!=null){
			loadingDialog.dismiss();
		}		
		SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
		Calendar calendarNow = Calendar.getInstance();
		int lastRecordTime = (int) (calendarNow.getTimeInMillis()/1000);
		settings.edit().putInt("LastRecordTime", lastRecordTime).commit();
		bluetoothFailcount = 0;
		Message msg = new Message();  
		msg.what = 1;
		ringHandler.sendMessage(msg);		
	}

	/**
	 * Sets recordDate to the date of the lowest-_id row whose given flag column is "0", or to
	 * today's midnight when there is none. The column name is put directly into the SQL and is
	 * only called with the two flag column names.
	 */
	private void setLastIncompleteDate(String columName){
		MyDBHelper dbhelper = new MyDBHelper(this);
		SQLiteDatabase db = dbhelper.getReadableDatabase();					
		Cursor	cursor =	db.rawQuery("select recordDate from spectre_record where "+columName+" =? order by _id",new String[]{"0"});
		if(cursor.getCount()!=0){  
			cursor.moveToFirst();	
			String dateString = cursor.getString(0);
			Date lastDate = getDateTime(dateString);
			recordDate = lastDate;
		}
		else{
			recordDate = new Date();
			Calendar c = Calendar.getInstance();
			c.setTime(recordDate);
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);	
			recordDate = c.getTime();
		}
		db.close();
		dbhelper.close();
		cursor.close();

	}

	/**
	 * Asks for the record of recordDate as "D303", month (1-based) and day in hex, then "5A". On
	 * the last day of a month it sends the next month with day 0 instead: Aug 31 becomes
	 * "D30309005A", while Aug 30 becomes "D303081e5A". recordDate is set back to the same date.
	 */
	private void getReord(){
		Calendar c = Calendar.getInstance();
		c.setTime(recordDate);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DATE);
		Calendar check = Calendar.getInstance();
		check.setTime(recordDate);
		check.add(Calendar.DATE, 1);
		int checkMonth = check.get(Calendar.MONTH);
		int checkDay = check.get(Calendar.DATE);
		boolean isLastDayOfMonth = false;
		if(checkDay==1){
			isLastDayOfMonth = true;
			checkDay = 0;
		}
		if(isLastDayOfMonth){		     		
			String command = "D303"+String.format("%02x",checkMonth+1)+String.format("%02x",checkDay)+"5A";
			recordDate = c.getTime();
			freebeeManager.writeApi(freebeeManager.api_get_record_by_date, freebeeManager.hexStringToByteArray(command));
			Log.i("Reordcommand", command);
		}
		else{
			String command = "D303"+String.format("%02x",month+1)+String.format("%02x",day)+"5A";		
			recordDate = c.getTime();
			freebeeManager.writeApi(freebeeManager.api_get_record_by_date, freebeeManager.hexStringToByteArray(command));
			Log.i("Reordcommand", command);
		}
	}

	private void getAwakenedSleepNow(){
		// Fixed request; its reply arrives as api_get_awakened and is saved against today.
		String command = "C302005A";
		freebeeManager.writeApi(freebeeManager.api_get_awakened, freebeeManager.hexStringToByteArray(command));
		Log.i("ReordNowcommand", command);
	}

	private void getReordNow(){
		// Fixed request for the current day's record; its reply arrives as api_get_record_now.
		String command = "B002005A";
		freebeeManager.writeApi(freebeeManager.api_get_record_now, freebeeManager.hexStringToByteArray(command));
		Log.i("ReordNowcommand", command);
	}


	/**
	 * Same "month, day" layout as getReord, with prefix "D103" and no month-end special case; its
	 * reply arrives as api_get_run_record_by_date.
	 */
	private void getRunReord(){
		Calendar c = Calendar.getInstance();
		c.setTime(recordDate);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DATE);		    		
		String command = "D103"+String.format("%02x",month+1)+String.format("%02x",day)+"5A";		
		recordDate = c.getTime();
		freebeeManager.writeApi(freebeeManager.api_get_run_record_by_date, freebeeManager.hexStringToByteArray(command));
	}

	private void getRunReordNow(){
		// Fixed request for the current day's run record; its reply leads on to the awakened
		// request.
		String command = "B102005A";
		freebeeManager.writeApi(freebeeManager.api_get_run_record_now, freebeeManager.hexStringToByteArray(command));
	}

	private void getBattery(){
		// Battery request; readApi stores its reply and then picks the starting date for the
		// daily-record walk.
		String command = "42-01-5A";
		freebeeManager.writeApi(freebeeManager.api_get_battery, freebeeManager.hexStringToByteArray(command));
	}

	/**
	 * Parses the "yyyy-MM-dd" key back to a midnight Date, returning null if the string does not
	 * parse.
	 */
	private Date getDateTime(String dateString) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		Date date = null;
		try {
			date = dateFormat.parse(dateString);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}

	@Subscribe
	public void onEvent(ShowActivityEvent eventId) {
		today = new Date();
		Calendar c = Calendar.getInstance();
		c.setTime(today);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);	
		today = c.getTime();	
		Message msg = new Message();  
		msg.what = 3;
		ringHandler.sendMessage(msg);		
	}

	/**
	 * Marker event with no data: posting it starts a sync through onEvent.
	 */
	public static class ShowActivityEvent {}

	/**
	 * Marker event posted after a new battery value is saved under BATTERY.
	 */
	public static class BatteryEvent {}	
}
