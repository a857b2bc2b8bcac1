/*
 * Shows a summary screen for the user's watch. onCreate reads the stored product model and battery
 * level once, to pick the battery icon and the watch picture. It then builds a three-group
 * expandable list whose adapter fills each row from SharedPreferences, and one row also from the
 * SQLite user table, every time the row is drawn. A "last updated" caption is refreshed by
 * checkHandler on message 1. That message is posted once in onCreate, then by a Timer that
 * onResume starts and onPause cancels: first after 500 ms, then every minute. The timer thread
 * only posts messages, and all view updates run in handleMessage on the thread that created the
 * activity.
 */
package com.lanralio.apps.spectre.newactivities;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.utilities.MyDBHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The adapter is an inner class so its row-building code can call the activity's
 * getSharedPreferences, getResources and getString directly.
 */
public class MyWatchActivity extends AppCompatActivity {

    ExpandableListView expandableListView;
    ImageView imageViewMenu;
    ImageView imageViewBattery;
    TextView textViewBattery;
    ImageView imageViewWatch;
    LinearLayout linearLayoutBattery;
    TextView textViewProduct;
    TextView textViewUpdateDes;

    /**
     * Epoch seconds of the last stored record, read from "LastRecordTime" on every message 1 and
     * used only to work out the elapsed time for the caption.
     */
    int lastDataBaseRecord = 0;

    /**
     * Read once in onCreate. It decides whether the battery block shows, which watch picture is
     * used and whether the notifications group gets its fourth child. The settings row reads the
     * preference again into its own local.
     */
    String product = "";
    /**
     * Created in onResume and cancelled in onPause; a cancelled java.util.Timer cannot schedule
     * tasks again, so every resume needs a new instance.
     */
    Timer checkDataBaseTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_watch);

        expandableListView = (ExpandableListView) findViewById(R.id.expandableListView);

        imageViewMenu = (ImageView) findViewById(R.id.imageViewMenu);
        imageViewMenu.setOnClickListener(menuClickListener);

        SharedPreferences settings =
                getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
        // The defaults apply when nothing is stored: product "Basic" and a battery level of 100.
        product = settings.getString("Product", "Basic");
        int battery = settings.getInt("BATTERY", 100);

        linearLayoutBattery = (LinearLayout) findViewById(R.id.linearLayoutBattery);
        imageViewBattery = (ImageView) findViewById(R.id.imageViewBattery);
        textViewBattery = (TextView) findViewById(R.id.textViewBattery);
        // For "Basic" the whole battery block is gone, so the battery value read above is not
        // shown at all.
        if (product.equals("Basic")) {
            linearLayoutBattery.setVisibility(View.GONE);
        } else {
            // The thresholds are checked from the top, so the first one passed picks the icon. For
            // example, 65 fails > 79 and passes > 59, giving the battery75 drawable and the text
            // "65%". Every branch sets the same percentage text; only the drawable differs.
            if (battery > 79) {
                imageViewBattery.setImageDrawable(getResources().getDrawable(R.drawable.battery100));
                textViewBattery.setText(battery + "%");
            } else if (battery > 59) {
                imageViewBattery.setImageDrawable(getResources().getDrawable(R.drawable.battery75));
                textViewBattery.setText(battery + "%");
            } else if (battery > 39) {
                imageViewBattery.setImageDrawable(getResources().getDrawable(R.drawable.battery50));
                textViewBattery.setText(battery + "%");
            } else if (battery > 19) {
                imageViewBattery.setImageDrawable(getResources().getDrawable(R.drawable.battery25));
                textViewBattery.setText(battery + "%");
            } else {
                imageViewBattery.setImageDrawable(getResources().getDrawable(R.drawable.battery00));
                textViewBattery.setText(battery + "%");
            }
        }

        imageViewWatch = (ImageView) findViewById(R.id.imageViewWatch);
        textViewProduct = (TextView) findViewById(R.id.textViewProduct);
        // Any other product value, including "Basic", keeps whatever picture and text the layout
        // already holds.
        if (product.equals("Revolution")) {
            imageViewWatch.setImageDrawable(getResources().getDrawable(R.drawable.select_rev_watch));
            textViewProduct.setText(getString(R.string.watch_rev));
        } else if (product.equals("Impulse")) {
            imageViewWatch.setImageDrawable(getResources().getDrawable(R.drawable.select_ips_watch));
            textViewProduct.setText(getString(R.string.watch_ips));
        }

        textViewUpdateDes = (TextView) findViewById(R.id.textViewUpdateDes);
        // Queues one caption update so the text is filled right after onCreate returns, without
        // waiting for the timer's first tick 500 ms after onResume.
        Message msg = new Message();
        msg.what = 1;
        checkHandler.sendMessage(msg);

        // The group order is fixed: index 0 is notifications, 1 is time sync, 2 is settings.
        // getGroupView and getChildView branch on these positions, so reordering the groups means
        // changing those branches as well.
        List<Map<String, String>> groups = new ArrayList<Map<String, String>>();
        Map<String, String> group1 = new HashMap<String, String>();
        group1.put("group", getResources().getString(R.string.menu_notifications));
        Map<String, String> group2 = new HashMap<String, String>();
        group2.put("group", getResources().getString(R.string.my_watch_time_sync));
        Map<String, String> group3 = new HashMap<String, String>();
        group3.put("group", getResources().getString(R.string.menu_settings));
        groups.add(group1);
        groups.add(group2);
        groups.add(group3);

        // The notification children take positions 0 to 3 in this order: calls, mail, social,
        // vibration. getChildView matches each position to its own layout and preference key.
        List<Map<String, String>> child1 = new ArrayList<Map<String, String>>();//群組1下的成員
        Map<String, String> child1Data1 = new HashMap<String, String>();
        child1Data1.put("child", getResources().getString(R.string.notification_calls));
        Map<String, String> child1Data2 = new HashMap<String, String>();
        child1Data2.put("child", getResources().getString(R.string.notification_gmail));
        Map<String, String> child1Data3 = new HashMap<String, String>();
        child1Data3.put("child", getResources().getString(R.string.notification_socail));
        Map<String, String> child1Data4 = new HashMap<String, String>();
        // The fourth map is always created but only filled and added for non-Basic products. A
        // Basic watch therefore has three children here, and the position-3 branch of getChildView
        // is never reached for it.
        if (!product.equals("Basic")) {
            child1Data4.put("child", getResources().getString(R.string.notification_vibration));
        }
        child1.add(child1Data1);
        child1.add(child1Data2);
        child1.add(child1Data3);
        if (!product.equals("Basic"))
            child1.add(child1Data4);

        List<Map<String, String>> child2 = new ArrayList<Map<String, String>>();//群組2下的成員
        Map<String, String> child2Data1 = new HashMap<String, String>();
        // The time-sync group's only child is the daily alarm row, built by the group 1, child 0
        // branch of getChildView.
        child2Data1.put("child", getResources().getString(R.string.notification_daily_alarm));
        child2.add(child2Data1);

        List<Map<String, String>> child3 = new ArrayList<Map<String, String>>();//群組3下的成員
        Map<String, String> child3Data1 = new HashMap<String, String>();
        // This label is never displayed. The group 2, child 0 branch of getChildView inflates the
        // settings layout and does not read the child text.
        child3Data1.put("child", "child3Data1");
        child3.add(child3Data1);

        List<List<Map<String, String>>> childs = new ArrayList<List<Map<String, String>>>();
        childs.add(child1);
        childs.add(child2);
        childs.add(child3);

        // The adapter keeps the lists it is given and reads sizes and labels from them on every
        // call.
        ExpandableAdapter viewAdapter = new ExpandableAdapter(this, groups, childs);
        expandableListView.setAdapter(viewAdapter);
    }

    /**
     * The menu icon acts as a back button: it finishes the activity and returns to whatever
     * started it.
     */
    View.OnClickListener menuClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            finish();
        }

    };

    /**
     * A Handler built without a Looper argument binds to the Looper of the thread that creates it.
     * The activity is constructed on the main thread, so messages sent from the Timer thread are
     * handled where views may be changed.
     */
    private Handler checkHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Calendar timeC;
            int timeZone;

            switch (msg.what) {
                case 1: {
                    SharedPreferences settings = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
                    // With no stored record the default 0 makes the elapsed time equal to the
                    // current epoch seconds, which always lands in the days branch.
                    lastDataBaseRecord = settings.getInt("LastRecordTime", 0);

                    timeC = Calendar.getInstance();
                    // Current time in whole seconds since the epoch, cast to int so it can be
                    // subtracted from the stored int value.
                    int timeNow = (int) (timeC.getTimeInMillis() / 1000);
                    // Despite its name, timeZone holds elapsed seconds since the last record, not
                    // a time zone.
                    timeZone = timeNow - lastDataBaseRecord;

                    // The caption uses the largest unit that fits: days above 86400 s, hours above
                    // 3600 s, minutes above 60 s, each with floor division. For example, 90000 s
                    // gives 90000/86400 = 1 and the singular day string, while 200000 s gives 2
                    // and the plural string.
                    if (timeZone > 86400) {
                        // The layout depends on the language. German breaks the line after
                        // update_time and puts update_time2 before the number. Russian breaks the
                        // line between the number and the unit. All other languages keep
                        // everything on one line.
                        if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                            if (timeZone / 86400 > 1) {
                                textViewUpdateDes.setText(getString(R.string.update_time) + "\n" + getString(R.string.update_time2) + " " + timeZone / 86400 + " " + getString(R.string.update_time_days));
                            } else {
                                textViewUpdateDes.setText(getString(R.string.update_time) + "\n" + getString(R.string.update_time2) + " " + timeZone / 86400 + " " + getString(R.string.update_time_day));
                            }
                        } else if (Locale.getDefault().getLanguage().equalsIgnoreCase("ru")) {
                            if (timeZone / 86400 > 1) {
                                textViewUpdateDes.setText(getString(R.string.update_time) + " " + timeZone / 86400 + "\n" + getString(R.string.update_time_days));
                            } else {
                                textViewUpdateDes.setText(getString(R.string.update_time) + " " + timeZone / 86400 + "\n" + getString(R.string.update_time_day));
                            }
                        } else {
                            if (timeZone / 86400 > 1) {
                                textViewUpdateDes.setText(getString(R.string.update_time) + " " + timeZone / 86400 + " " + getString(R.string.update_time_days));
                            } else {
                                textViewUpdateDes.setText(getString(R.string.update_time) + " " + timeZone / 86400 + " " + getString(R.string.update_time_day));
                            }
                        }
                    } else {
                        // Between 3601 and 86400 seconds the count is shown in hours. For example,
                        // 7300 s gives 7300/3600 = 2 and the plural hours string.
                        if (timeZone > 3600) {
                            if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                                if (timeZone / 3600 > 1) {
                                    textViewUpdateDes.setText(getString(R.string.update_time) + "\n" + getString(R.string.update_time2) + " " + timeZone / 3600 + " " + getString(R.string.update_time_hours));
                                } else {
                                    textViewUpdateDes.setText(getString(R.string.update_time) + "\n" + getString(R.string.update_time2) + " " + timeZone / 3600 + " " + getString(R.string.update_time_hour));
                                }
                            } else if (Locale.getDefault().getLanguage().equalsIgnoreCase("ru")) {
                                if (timeZone / 3600 > 1) {
                                    textViewUpdateDes.setText(getString(R.string.update_time) + " " + timeZone / 3600 + "\n" + getString(R.string.update_time_hours));
                                } else {
                                    textViewUpdateDes.setText(getString(R.string.update_time) + " " + timeZone / 3600 + "\n" + getString(R.string.update_time_hour));
                                }
                            } else {
                                if (timeZone / 3600 > 1) {
                                    textViewUpdateDes.setText(getString(R.string.update_time) + " " + timeZone / 3600 + " " + getString(R.string.update_time_hours));
                                } else {
                                    textViewUpdateDes.setText(getString(R.string.update_time) + " " + timeZone / 3600 + " " + getString(R.string.update_time_hour));
                                }
                            }
                        } else {
                            // Between 61 and 3600 seconds the count is shown in minutes. For
                            // example, 150 s gives 2 minutes (plural), while 119 s gives 1 minute
                            // (singular).
                            if (timeZone > 60) {
                                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                                    if (timeZone / 60 > 1) {
                                        textViewUpdateDes.setText(getString(R.string.update_time) + "\n" + getString(R.string.update_time2) + " " + timeZone / 60 + " " + getString(R.string.update_time_mins));
                                    } else {
                                        textViewUpdateDes.setText(getString(R.string.update_time) + "\n" + getString(R.string.update_time2) + " " + timeZone / 60 + " " + getString(R.string.update_time_min));
                                    }
                                } else if (Locale.getDefault().getLanguage().equalsIgnoreCase("ru")) {
                                    if (timeZone / 60 > 1) {
                                        textViewUpdateDes.setText(getString(R.string.update_time) + " " + timeZone / 60 + "\n" + getString(R.string.update_time_mins));
                                    } else {
                                        textViewUpdateDes.setText(getString(R.string.update_time) + " " + timeZone / 60 + "\n" + getString(R.string.update_time_min));
                                    }
                                } else {
                                    if (timeZone / 60 > 1) {
                                        textViewUpdateDes.setText(getString(R.string.update_time) + " " + timeZone / 60 + " " + getString(R.string.update_time_mins));
                                    } else {
                                        textViewUpdateDes.setText(getString(R.string.update_time) + " " + timeZone / 60 + " " + getString(R.string.update_time_min));
                                    }
                                }
                            } else {
                                // This branch covers 1 to 60 seconds: the Russian and default
                                // branches show a fixed count of 1 with the singular minute unit.
                                // A zero or negative difference sets no text, so the previous
                                // caption stays.
                                if (timeZone > 0) {
                                    if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                                        textViewUpdateDes.setText(getString(R.string.update_time) + "\n" + getString(R.string.update_time2) + " " + timeZone / 60 + " " + getString(R.string.update_time_min));
                                    } else if (Locale.getDefault().getLanguage().equalsIgnoreCase("ru")) {
                                        textViewUpdateDes.setText(getString(R.string.update_time) + " 1 " + "\n" + getString(R.string.update_time_min));
                                    } else {
                                        textViewUpdateDes.setText(getString(R.string.update_time) + " 1 " + getString(R.string.update_time_min));
                                    }
                                }
                            }
                        }
                    }
                }
                break;

                default:
                    break;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh Timer is made here because onPause cancelled the previous one, and a cancelled
        // Timer rejects new schedules.
        checkDataBaseTimer = new Timer();
        // The first tick comes 500 ms after resume, then one every 60 000 ms. That matches the
        // caption, whose finest unit is one minute.
        checkDataBaseTimer.schedule(new MyWatchActivity.DataTask(), 500, 60 * 1000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the ticks while the activity is not in the foreground and ends the timer's
        // background thread.
        checkDataBaseTimer.cancel();
    }

    /**
     * Runs on the Timer's own thread, so it touches no views and only hands message 1 to
     * checkHandler.
     */
    private class DataTask extends TimerTask {
        @Override
        public void run() {
            // Each run posts a new Message.
            Message msg = new Message();
            msg.what = 1;
            checkHandler.sendMessage(msg);
        }
    }

    /**
     * Every call inflates a new row view and ignores convertView. Each row's state is therefore
     * read again from preferences whenever the list draws it, and nothing is cached between draws.
     */
    class ExpandableAdapter extends BaseExpandableListAdapter {//實作BaseExpandableListAdapter適配器
        List<List<Map<String, String>>> childs;
        List<Map<String, String>> groups;
        private Context context;

        /**
         * Keeps the lists themselves rather than copies. groups.get(i) must line up with
         * childs.get(i) for every group index.
         */
        public ExpandableAdapter(Context context,
                                 List<Map<String, String>> groups,
                                 List<List<Map<String, String>>> childs) {
            this.groups = groups;
            this.childs = childs;
            this.context = context;
        }

        public Object getChild(int groupPosition, int childPosition) {
            return childs.get(groupPosition).get(childPosition);//取得群組下的成員
        }

        /**
         * Child ids are their positions within the group; hasStableIds returns false to match.
         */
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;//取得群組下的成員Id
        }

        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                 View convertView, ViewGroup parent) {//取得成員下的View
            // Every child map stores its label under the "child" key; the raw Map cast relies on
            // that.
            String text = (String) ((Map) getChild(groupPosition, childPosition)).get("child");
            LayoutInflater layoutInflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Each (group, child) position pair has its own layout and preference key. Any pair
            // not matched below falls through to the generic watch_child row at the end.
            if (groupPosition == 0 && childPosition == 0) {
                LinearLayout linearLayout = (LinearLayout)
                        layoutInflater.inflate(R.layout.watch_child_calls, null);
                TextView tv = (TextView) linearLayout.findViewById(R.id.child_tv);
                tv.setText(text);
                ImageView imageViewStatus = (ImageView) linearLayout.findViewById(R.id.imageViewStatus);

                SharedPreferences settings = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
                // The calls, mail and social toggles default to off when their key has never been
                // stored.
                boolean isCalls = settings.getBoolean("isCalls", false);

                if (isCalls) {
                    imageViewStatus.setImageDrawable(getResources().getDrawable(R.drawable.button_on));
                } else {
                    imageViewStatus.setImageDrawable(getResources().getDrawable(R.drawable.button_off));
                }
                return linearLayout;
            } else if (groupPosition == 0 && childPosition == 1) {
                LinearLayout linearLayout = (LinearLayout)
                        layoutInflater.inflate(R.layout.watch_child_mail, null);
                TextView tv = (TextView) linearLayout.findViewById(R.id.child_tv);
                tv.setText(text);
                ImageView imageViewStatus = (ImageView) linearLayout.findViewById(R.id.imageViewStatus);

                SharedPreferences settings = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
                // The local keeps the name isCalls, but the value comes from the "isEmail" key.
                boolean isCalls = settings.getBoolean("isEmail", false);

                if (isCalls) {
                    imageViewStatus.setImageDrawable(getResources().getDrawable(R.drawable.button_on));
                } else {
                    imageViewStatus.setImageDrawable(getResources().getDrawable(R.drawable.button_off));
                }

                return linearLayout;
            } else if (groupPosition == 0 && childPosition == 2) {
                LinearLayout linearLayout = (LinearLayout)
                        layoutInflater.inflate(R.layout.watch_child_social, null);
                TextView tv = (TextView) linearLayout.findViewById(R.id.child_tv);
                tv.setText(text);
                // German labels for this row are set to 18 sp.
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de"))
                    tv.setTextSize(18);
                ImageView imageViewStatus = (ImageView) linearLayout.findViewById(R.id.imageViewStatus);

                SharedPreferences settings = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
                // Social uses the "isSocial" key, with the same on/off drawables as the other
                // toggles.
                boolean isCalls = settings.getBoolean("isSocial", false);

                if (isCalls) {
                    imageViewStatus.setImageDrawable(getResources().getDrawable(R.drawable.button_on));
                } else {
                    imageViewStatus.setImageDrawable(getResources().getDrawable(R.drawable.button_off));
                }

                return linearLayout;

            } else if (groupPosition == 0 && childPosition == 3) {
                LinearLayout linearLayout = (LinearLayout)
                        layoutInflater.inflate(R.layout.watch_child_vibration, null);
                TextView tv = (TextView) linearLayout.findViewById(R.id.child_tv);
                tv.setText(text);
                ImageView imageViewStatus = (ImageView) linearLayout.findViewById(R.id.imageViewStatus);

                SharedPreferences settings = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
                // Unlike the other notification toggles, vibration defaults to on.
                boolean isVibration = settings.getBoolean("isVibration", true);

                if (isVibration) {
                    imageViewStatus.setImageDrawable(getResources().getDrawable(R.drawable.button_on));
                } else {
                    imageViewStatus.setImageDrawable(getResources().getDrawable(R.drawable.button_off));
                }

                return linearLayout;
            } else if (groupPosition == 1 && childPosition == 0) {
                LinearLayout linearLayout = (LinearLayout)
                        layoutInflater.inflate(R.layout.watch_child_alarm, null);
                TextView tv = (TextView) linearLayout.findViewById(R.id.child_tv);
                tv.setText(text);

                SharedPreferences settings = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
                boolean alarm = settings.getBoolean("alarm", false);
                // The alarm time defaults to 09:00 when the hour and minute have never been
                // stored.
                int hour = settings.getInt("hour", 9);
                int min = settings.getInt("min", 0);
                boolean isMon = settings.getBoolean("isMon", false);
                boolean isTue = settings.getBoolean("isTue", false);
                boolean isWed = settings.getBoolean("isWed", false);
                boolean isThu = settings.getBoolean("isThu", false);
                boolean isFri = settings.getBoolean("isFri", false);
                boolean isSat = settings.getBoolean("isSat", false);
                boolean isSun = settings.getBoolean("isSun", false);
                boolean isRepeat = settings.getBoolean("isRepeat", false);

                TextView textViewAlarmTime = (TextView) linearLayout.findViewById(R.id.textViewAlarmTime);
                // Both fields are zero-padded to two digits. For example, hour 9 and minute 5 give
                // "09:05".
                textViewAlarmTime.setText(String.format("%02d:%02d", hour, min));

                ImageView imageViewRepeat = (ImageView) linearLayout.findViewById(R.id.imageViewRepeat);
                if (isRepeat)
                    imageViewRepeat.setVisibility(View.VISIBLE);
                else
                    imageViewRepeat.setVisibility(View.INVISIBLE);

                ImageView imageViewStatus = (ImageView) linearLayout.findViewById(R.id.imageViewStatus);
                if (alarm) {
                    imageViewStatus.setImageDrawable(getResources().getDrawable(R.drawable.button_on));
                } else {
                    imageViewStatus.setImageDrawable(getResources().getDrawable(R.drawable.button_off));
                }

                TextView textViewCountDown = (TextView) linearLayout.findViewById(R.id.textViewCountDown);
                TextView textViewAlarmDays = (TextView) linearLayout.findViewById(R.id.textViewAlarmDays);

                // Compared below with timeAlarm, which is in seconds, so the stored value is
                // treated as epoch seconds. It defaults to 0.
                long alarmRecordTime = settings.getLong("alarmRecord", 0);

                // weekDayBoolean is indexed Monday = 1 ... Sunday = 7, so DAY_OF_WEEK is always shifted
                boolean isFirstSunday = true;
                // Eight slots so the Monday-to-Sunday values can use indexes 1 to 7 directly; slot
                // 0 is never matched.
                boolean weekDayBoolean[] = new boolean[8];
                Calendar calendarNow = Calendar.getInstance();
                weekDayBoolean[0] = false;
                weekDayBoolean[1] = isMon;
                weekDayBoolean[2] = isTue;
                weekDayBoolean[3] = isWed;
                weekDayBoolean[4] = isThu;
                weekDayBoolean[5] = isFri;
                weekDayBoolean[6] = isSat;
                weekDayBoolean[7] = isSun;

                // Starts from today at the stored hour and minute, keeping the current second
                // fields. It then moves forward one day at a time until the time is no longer
                // before now. For example, at 10:30 with an alarm at 09:00 it lands on tomorrow at
                // 09:00.
                Calendar calendarAlarm = Calendar.getInstance();
                calendarAlarm.set(Calendar.HOUR_OF_DAY, hour);
                calendarAlarm.set(Calendar.MINUTE, min);
                while (calendarAlarm.before(calendarNow)) {
                    calendarAlarm.add(Calendar.DAY_OF_MONTH, 1);
                }

                int weekDay;
                boolean check = true;
                int countForAlarm = 1;
                boolean notFound = false;

                // Calendar.DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7. Subtracting one and
                // turning 0 into 7 gives the Monday-first index: Sunday 1 becomes 7, Wednesday 4
                // becomes 3.
                if (isFirstSunday) {
                    // At most seven days are checked. countForAlarm starts at 1, goes up after
                    // each check, and the loop stops when it reaches 8. Each miss moves the
                    // calendar one day on. For example, if the first candidate is a Tuesday and
                    // only Thursday is selected: Tuesday misses, Wednesday misses, Thursday hits,
                    // and the alarm becomes Thursday at the stored time.
                    while (check) {
                        weekDay = calendarAlarm.get(Calendar.DAY_OF_WEEK);
                        if (--weekDay == 0) {
                            weekDay = 7;
                        }

                        if (weekDayBoolean[weekDay] == true) {
                            check = false;
                        } else {
                            calendarAlarm.add(Calendar.DAY_OF_MONTH, 1);
                        }

                        countForAlarm++;
                        // If the seventh check is a hit, check is already false, so notFound stays
                        // false. notFound is set only when all seven days missed.
                        if (countForAlarm == 8) {
                            if (check) {
                                notFound = true;
                            }

                            check = false;
                        }
                    }
                } else {
                    while (check) {
                        weekDay = calendarAlarm.get(Calendar.DAY_OF_WEEK);
                        if (weekDayBoolean[weekDay] == true) {
                            check = false;
                        } else {
                            calendarAlarm.add(Calendar.DAY_OF_MONTH, 1);
                        }

                        countForAlarm++;
                        if (countForAlarm == 8) {
                            if (check) {
                                notFound = true;
                            }

                            check = false;
                        }
                    }
                }

                // Repeating and one-shot alarms both show a countdown to calendarAlarm. A one-shot
                // alarm also shows zeros when its next occurrence is more than a week after the
                // recorded alarm time.
                if (isRepeat) {
                    if (notFound) {
                        if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                            textViewCountDown.setText("00 Min 00 Sek");
                        } else {
                            textViewCountDown.setText("00 m 00 s");
                        }
                    } else {
                        long timeNow = calendarNow.getTimeInMillis() / 1000;
                        long timeAlarm = calendarAlarm.getTimeInMillis() / 1000;
                        // Seconds left until the alarm, truncated to whole seconds on both sides.
                        int countDown = (int) (timeAlarm - timeNow);

                        // Above one hour the countdown shows hours and minutes; otherwise it shows
                        // minutes and seconds. For example, 5400 s gives "01 h 30 m" and 125 s
                        // gives "02 m 05 s". The German text uses Std/Min/Sek instead.
                        if (countDown > 60 * 60) {
                            if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                                textViewCountDown.setText(String.format("%02d Std %02d Min", countDown / (60 * 60), (countDown / 60) % 60));
                            } else {
                                textViewCountDown.setText(String.format("%02d h %02d m", countDown / (60 * 60), (countDown / 60) % 60));
                            }
                        } else {
                            if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                                textViewCountDown.setText(String.format("%02d Min %02d Sek", countDown / 60, countDown % 60));
                            } else {
                                textViewCountDown.setText(String.format("%02d m %02d s", countDown / 60, countDown % 60));
                            }
                        }
                    }
                } else {
                    if (notFound) {
                        if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                            textViewCountDown.setText("00 Min 00 Sek");
                        } else {
                            textViewCountDown.setText("00 m 00 s");
                        }
                    } else {
                        long timeNow = calendarNow.getTimeInMillis() / 1000;
                        long timeAlarm = calendarAlarm.getTimeInMillis() / 1000;
                        int countDown = (int) (timeAlarm - timeNow);
                        // Measures from the stored alarmRecord seconds to the next occurrence.
                        // Above 604800 s (7 days) the one-shot countdown shows zeros.
                        int countDownFromRecord = (int) (timeAlarm - alarmRecordTime);

                        if (countDownFromRecord > 60 * 60 * 24 * 7) {
                            if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                                textViewCountDown.setText("00 Min 00 Sek");
                            } else {
                                textViewCountDown.setText("00 m 00 s");
                            }
                        } else {
                            if (countDown > 60 * 60) {
                                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                                    textViewCountDown.setText(String.format("%02d Std %02d Min", countDown / (60 * 60), (countDown / 60) % 60));
                                } else {
                                    textViewCountDown.setText(String.format("%02d h %02d m", countDown / (60 * 60), (countDown / 60) % 60));
                                }
                            } else {
                                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                                    textViewCountDown.setText(String.format("%02d Min %02d Sek", countDown / 60, countDown % 60));
                                } else {
                                    textViewCountDown.setText(String.format("%02d m %02d s", countDown / 60, countDown % 60));
                                }
                            }
                        }

                    }
                }


                // With no day selected the days label is cleared and the countdown zeroed,
                // replacing whatever was set above. In that case the day search had already set
                // notFound.
                if (!isSun && !isMon && !isTue && !isWed && !isThu && !isFri && !isSat) {
                    String tmpString = "";
                    textViewAlarmDays.setText(tmpString);
                    if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                        textViewCountDown.setText("00 Min 00 Sek");
                    } else {
                        textViewCountDown.setText("00 m 00 s");
                    }
                } else {
                    Resources tmpRes = getResources();
                    String tmpString = "";
                    boolean frontDay = false;
                    int count = 0;

                    // Selected days are joined Sunday first, with commas and no spaces. For
                    // example, Sunday plus Wednesday gives the sunday string, a comma, then the
                    // wednesday string. When all seven are selected, count reaches 7 and the text
                    // becomes the everyday string.
                    if (isSun) {
                        tmpString += tmpRes.getString(R.string.sunday);
                        frontDay = true;
                        count++;
                    }
                    if (isMon) {
                        if (frontDay) {
                            tmpString += ",";
                        }

                        tmpString += tmpRes.getString(R.string.monday);
                        frontDay = true;
                        count++;
                    }
                    if (isTue) {
                        if (frontDay) {
                            tmpString += ",";
                        }
                        tmpString += tmpRes.getString(R.string.tuesday);
                        frontDay = true;
                        count++;
                    }
                    if (isWed) {
                        if (frontDay) {
                            tmpString += ",";
                        }
                        tmpString += tmpRes.getString(R.string.wednesday);
                        frontDay = true;
                        count++;
                    }
                    if (isThu) {
                        if (frontDay) {
                            tmpString += ",";
                        }
                        tmpString += tmpRes.getString(R.string.thursday);
                        frontDay = true;
                        count++;
                    }
                    if (isFri) {
                        if (frontDay) {
                            tmpString += ",";
                        }
                        tmpString += tmpRes.getString(R.string.friday);
                        frontDay = true;
                        count++;
                    }
                    if (isSat) {
                        if (frontDay) {
                            tmpString += ",";
                        }
                        tmpString += tmpRes.getString(R.string.saturday);
                        frontDay = true;
                        count++;
                    }
                    if (count == 7) {
                        tmpString = "";
                        tmpString += tmpRes.getString(R.string.everyday);
                    }
                    textViewAlarmDays.setText(tmpString);
                }
                // A switched-off alarm always shows a zero countdown. This runs last in the row,
                // so it overrides every countdown set above.
                if (!alarm) {
                    if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                        textViewCountDown.setText("00 Min 00 Sek");
                    } else {
                        textViewCountDown.setText("00 m 00 s");
                    }
                }

                // German text is shrunk to 14 sp in both the countdown and the next-time label of
                // this row.
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                    textViewCountDown.setTextSize(14);
                    TextView textViewNextTime = (TextView) linearLayout.findViewById(R.id.textViewNextTime);
                    textViewNextTime.setTextSize(14);
                }

                return linearLayout;
            }

            else if (groupPosition == 2 && childPosition == 0) {
                LinearLayout linearLayout = (LinearLayout)
                        layoutInflater.inflate(R.layout.watch_child_settings, null);

                SharedPreferences settings = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
                // sleepTimeCount 0 means the sleep window is off; any other value shows it as on.
                // The hours are space-padded to width 2, so the defaults show as "21:00 -  9:00".
                int sleepTimeCount = settings.getInt("SleepTimeCount", 1);
                int startSleepHour = settings.getInt("StartSleepHour", 21);
                int endSleepHour = settings.getInt("EndSleepHour", 9);

                TextView textViewSleepTime = (TextView) linearLayout.findViewById(R.id.textViewSleepTime);
                textViewSleepTime.setText(String.format("%2d:00 - %2d:00", startSleepHour, endSleepHour));

                ImageView imageViewSleepHabitStatus = (ImageView) linearLayout.findViewById(R.id.imageViewSleepHabitStatus);
                if (sleepTimeCount == 0) {
                    imageViewSleepHabitStatus.setImageDrawable(getResources().getDrawable(R.drawable.button_off));
                } else {
                    imageViewSleepHabitStatus.setImageDrawable(getResources().getDrawable(R.drawable.button_on));
                }

                RelativeLayout relativeLayoutImpulse = (RelativeLayout) linearLayout.findViewById(R.id.relativeLayoutImpulse);
                RelativeLayout relativeLayoutPicture = (RelativeLayout) linearLayout.findViewById(R.id.relativeLayoutPicture);
                RelativeLayout relativeLayoutMusic = (RelativeLayout) linearLayout.findViewById(R.id.relativeLayoutMusic);
                RelativeLayout relativeLayoutFind = (RelativeLayout) linearLayout.findViewById(R.id.relativeLayoutFind);

                // Read again here into a local that shadows the activity's product field, so this
                // row uses the value stored at the time it is drawn.
                String product = settings.getString("Product", "Basic");
                if (product.equals("Impulse")) {
                    // For Impulse, each commandMode value 1, 2 or 3 makes the Impulse row visible
                    // plus one more row: picture, find or music. Any other mode, or any other
                    // product, changes no visibility.
                    int commandMode = settings.getInt("commandMode", 0);
                    if (commandMode == 1) {
                        relativeLayoutImpulse.setVisibility(View.VISIBLE);
                        relativeLayoutPicture.setVisibility(View.VISIBLE);
                    } else if (commandMode == 2) {
                        relativeLayoutImpulse.setVisibility(View.VISIBLE);
                        relativeLayoutFind.setVisibility(View.VISIBLE);
                    } else if (commandMode == 3) {
                        relativeLayoutImpulse.setVisibility(View.VISIBLE);
                        relativeLayoutMusic.setVisibility(View.VISIBLE);
                    }
                }

                // TimeCount 0 shows the movement reminder as off. 1 shows only the first window.
                // Any other non-zero value shows both windows.
                int timeCount = settings.getInt("TimeCount", 0);
                int startHour0 = settings.getInt("StartHour0", 9);
                int endHour0 = settings.getInt("EndHour0", 21);
                int startHour1 = settings.getInt("StartHour1", 9);
                int endHour1 = settings.getInt("EndHour1", 21);

                TextView textViewMoving1 = (TextView) linearLayout.findViewById(R.id.textViewMoving1);
                textViewMoving1.setText(String.format("%2d:00 - %2d:00", startHour0, endHour0));
                TextView textViewMoving2 = (TextView) linearLayout.findViewById(R.id.textViewMoving2);
                textViewMoving2.setText(String.format("%2d:00 - %2d:00", startHour1, endHour1));

                ImageView imageViewMovingReminderStatus = (ImageView) linearLayout.findViewById(R.id.imageViewMovingReminderStatus);
                if (timeCount == 0) {
                    imageViewMovingReminderStatus.setImageDrawable(getResources().getDrawable(R.drawable.button_off));
                } else {
                    imageViewMovingReminderStatus.setImageDrawable(getResources().getDrawable(R.drawable.button_on));

                    if (timeCount == 1) {
                        textViewMoving2.setVisibility(View.GONE);
                    }
                }

                // The user id picks the row in spectre_user; it defaults to 0 when none is stored.
                long userId = settings.getLong("USERID", 0);
                int unit;
                int stride;
                int check_stride;

                MyDBHelper dbhelper = new MyDBHelper(MyWatchActivity.this);
                SQLiteDatabase db = dbhelper.getReadableDatabase();
                // The column indexes read below follow the order of this select list: 0 userName
                // through 7 stride_default. Numeric columns are fetched as strings and parsed with
                // Integer.valueOf.
                Cursor cursor = db.rawQuery(
                        "select userName,gender,birth,units,height,weight,stride,stride_default from spectre_user where _id =?",
                        new String[]{userId + ""});

                cursor.moveToFirst();
                String userName = cursor.getString(0); // 姓名
                int userGender = Integer.valueOf(cursor.getString(1));// 性别
                String userBirth = cursor.getString(2); //出生日期
                unit = Integer.valueOf(cursor.getString(3)); // 单位
                int userHeight = Integer.valueOf(cursor.getString(4)); // 身高
                int userWeight = Integer.valueOf(cursor.getString(5));// 体重
                stride = Integer.valueOf(cursor.getString(6)); // 步长
                // A stored stride of 0 is shown as 100 cm.
                if (stride == 0) stride = 100; //default stride is 100cm
                check_stride = Integer.valueOf(cursor.getString(7));
                // All needed values are copied into locals first, so the database and helper can
                // be closed before the views are filled.
                db.close();
                dbhelper.close();
                cursor.close();

                TextView textViewWeightUnit = (TextView) linearLayout.findViewById(R.id.textViewWeightUnit);
                TextView textViewHeightUnit = (TextView) linearLayout.findViewById(R.id.textViewHeightUnit);

                // unit 0 selects metric labels (kg, cm); any other value selects imperial labels
                // (lbs, feet).
                if (unit == 0) {
                    textViewWeightUnit.setText(getString(R.string.kg));
                    textViewHeightUnit.setText(getString(R.string.cm));
                } else {
                    textViewWeightUnit.setText(getString(R.string.lbs));
                    textViewHeightUnit.setText(getString(R.string.feet));
                }

                TextView textViewStepLengthContent = (TextView) linearLayout.findViewById(R.id.textViewStepLengthContent);
                if (unit == 0) {
                    // When stride_default is 1 the row shows the default-stride string instead of
                    // a number, in either unit system.
                    if (check_stride == 1) {
                        textViewStepLengthContent.setText(getString(R.string.register_stride_default));
                    } else {
                        textViewStepLengthContent.setText(stride + getString(R.string.cm));
                    }
                } else {
                    // The imperial stride comes from the "strideF" preference in inches, not from
                    // the database. The table covers 16 to 82 inches, which is 67 entries, at
                    // index inches − 16. For example, 39 gives 39/12 = 3 and 39%12 = 3, so "3'3".
                    int strideF = settings.getInt("strideF", 39);
                    String displayInchesS[] = new String[67];

                    for (int i = 16; i <= 82; i++) {
                        displayInchesS[i - 16] = i / 12 + "'" + i % 12; //feet'inches from inches
                    }
                    if (check_stride == 1) {
                        textViewStepLengthContent.setText(getString(R.string.register_stride_default));
                    } else {
                        textViewStepLengthContent.setText(displayInchesS[strideF - 16] + getString(R.string.feet));
                    }
                }

                TextView textViewStepGoalContent = (TextView) linearLayout.findViewById(R.id.textViewStepGoalContent);
                // STEPGOAL is stored as an index, and the goal shown is (index + 1) × 1000. The
                // default 7 shows 8000.
                int stepGoal = settings.getInt("STEPGOAL", 7);
                textViewStepGoalContent.setText((stepGoal + 1) * 1000 + "");

                TextView textViewRunGoal = (TextView) linearLayout.findViewById(R.id.textViewRunGoal);
                TextView textViewRunGoalContent = (TextView) linearLayout.findViewById(R.id.textViewRunGoalContent);
                // runM_or_runD 0 shows the time goal from RUNMGOAL; any other value shows the
                // distance goal from RUNDGOAL.
                int runM_or_runD = settings.getInt("runM_or_runD", 0);
                int runMGoal = settings.getInt("RUNMGOAL", 5);
                int runDGoal = settings.getInt("RUNDGOAL", 9);

                if (runM_or_runD == 0) {
                    textViewRunGoal.setText(getString(R.string.run_time_goal));
                    // Builds 78 labels in 5-minute steps, where label k stands for (k + 1) × 5
                    // minutes. k = 0 to 10 gives 5 to 55 min. Every k with k % 12 == 11 gives a
                    // whole hour with 0 min. k = 12 gives 1 hour 5 min. The last label, k = 77,
                    // gives 6 hours 30 min. The default index 5 shows 30 min.
                    String[] minuteValues4Plus = new String[78];
                    int k = 0;

                    for (int i = 0; i < 7; i++) {
                        for (int j = 0; j < 12; j++) {
                            if (k < 11) {
                                minuteValues4Plus[k] = (j + 1) * 5 + getString(R.string.min).toLowerCase();
                            } else if (k == 11) {
                                minuteValues4Plus[k] = (i + 1) + getString(R.string.hour).toLowerCase() + "0" + getString(R.string.min).toLowerCase();
                            } else if (k % 12 == 11) {
                                minuteValues4Plus[k] = (i + 1) + getString(R.string.hour).toLowerCase() + "0" + getString(R.string.min).toLowerCase();
                            } else {
                                minuteValues4Plus[k] = i + getString(R.string.hour).toLowerCase() + ((j + 1) * 5) + getString(R.string.min).toLowerCase();
                            }
                            k++;
                            // The inner and outer breaks stop at k = 78, so the nested 7 × 12 loop
                            // never writes past the 78-slot array.
                            if (k > 77)
                                break;
                        }
                        if (k > 77)
                            break;
                    }
                    textViewRunGoalContent.setText(minuteValues4Plus[runMGoal]);
                } else {
                    textViewRunGoal.setText(getString(R.string.run_distance_goal));
                    if (unit == 0) {
                        // Distance label i is 0.5 × (i + 1), printed as a double. The default
                        // index 9 gives "5.0", then km or mile is added depending on unit.
                        String[] minuteValues3 = new String[90];
                        for (int i = 0; i < 90; i++) {
                            minuteValues3[i] = (0.5 * (i + 1)) + "";
                        }
                        textViewRunGoalContent.setText(minuteValues3[runDGoal] + "km");
                    } else {
                        String[] minuteValues3Mile = new String[90];
                        for (int i = 0; i < 90; i++) {
                            minuteValues3Mile[i] = (0.5 * (i + 1)) + "";
                        }
                        textViewRunGoalContent.setText(minuteValues3Mile[runDGoal] + "mile");
                    }
                }

                return linearLayout;
            }
            else {
                // Fallback for any position pair not matched above: a generic row with the label
                // and a fixed menu icon.
                LinearLayout linearLayout = (LinearLayout)
                        layoutInflater.inflate(R.layout.watch_child, null);
                TextView tv = (TextView) linearLayout.findViewById(R.id.child_tv);
                tv.setText(text);
                ImageView imageView = (ImageView) linearLayout.findViewById(R.id.child_iv);
                imageView.setImageResource(R.drawable.menu_icon_black);

                return linearLayout;
            }


        }

        public int getChildrenCount(int groupPosition) {
            return childs.get(groupPosition).size();//取得群組下成員的數量
        }

        public Object getGroup(int groupPosition) {
            return groups.get(groupPosition);//取得群組內容
        }

        public int getGroupCount() {
            return groups.size();//取得群組數目
        }

        public long getGroupId(int groupPosition) {
            return groupPosition;//取得群組Id
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {//取得群組下的View
            // Each group map stores its title under the "group" key.
            String text = (String) ((Map) getGroup(groupPosition)).get("group");
            LayoutInflater layoutInflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Groups 0 to 2 each have their own layout, with an indicator that shows item_on_icon
            // when expanded and item_off_icon when collapsed. Any other position gets a plain
            // layout with no indicator.
            if (groupPosition == 0) {
                LinearLayout linearLayout = (LinearLayout)
                        layoutInflater.inflate(R.layout.watch_group1, null);
                TextView textView = (TextView) linearLayout.findViewById(R.id.group_tv);
                textView.setText(text);
                ImageView group_indicator = (ImageView) linearLayout.findViewById(R.id.group_indicator);

                if (isExpanded) {
                    group_indicator.setImageDrawable(getResources().getDrawable(R.drawable.item_on_icon));
                } else {
                    group_indicator.setImageDrawable(getResources().getDrawable(R.drawable.item_off_icon));
                }

                return linearLayout;
            } else if (groupPosition == 1) {
                LinearLayout linearLayout = (LinearLayout)
                        layoutInflater.inflate(R.layout.watch_group2, null);
                TextView textView = (TextView) linearLayout.findViewById(R.id.group_tv);
                textView.setText(text);
                ImageView group_indicator = (ImageView) linearLayout.findViewById(R.id.group_indicator);

                if (isExpanded) {
                    group_indicator.setImageDrawable(getResources().getDrawable(R.drawable.item_on_icon));
                } else {
                    group_indicator.setImageDrawable(getResources().getDrawable(R.drawable.item_off_icon));
                }

                return linearLayout;
            } else if (groupPosition == 2) {
                LinearLayout linearLayout = (LinearLayout)
                        layoutInflater.inflate(R.layout.watch_group3, null);
                TextView textView = (TextView) linearLayout.findViewById(R.id.group_tv);
                textView.setText(text);
                ImageView group_indicator = (ImageView) linearLayout.findViewById(R.id.group_indicator);

                if (isExpanded) {
                    group_indicator.setImageDrawable(getResources().getDrawable(R.drawable.item_on_icon));
                } else {
                    group_indicator.setImageDrawable(getResources().getDrawable(R.drawable.item_off_icon));
                }

                return linearLayout;
            } else {
                LinearLayout linearLayout = (LinearLayout)
                        layoutInflater.inflate(R.layout.watch_group, null);
                TextView textView = (TextView) linearLayout.findViewById(R.id.group_tv);
                textView.setText(text);

                return linearLayout;
            }

        }

        @Override
        public boolean hasStableIds() {
            // Ids are plain positions, not tied to the data, so they are reported as unstable.
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Every child reports false here, for all groups and positions.
            return false;
        }//選取子成員時呼叫


    }



}
