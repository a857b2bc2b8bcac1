/*
 * Lets the user edit a watch's sleep window, up to two activity time windows, measurement units
 * and stride length, then writes these to the paired Bluetooth device and stores them locally.
 * onCreate loads the values from the spectre_user row and the "SPECTRE" preferences. They change
 * through sub-screens started for a result or through the inline buttons and switches, and an
 * expandable list draws every row from the activity's fields. Confirming connects through
 * FreebeeManager and sends four commands in a fixed chain, each one sent from the callback for the
 * one before. Only when the chain ends are preferences and the database updated and the screen
 * closed, with a Handler running the dialog, save and retry steps on the main thread.
 */
package com.lanralio.apps.spectre.newactivities;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.managers.FreebeeManager;
import com.lanralio.apps.spectre.utilities.MyDBHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Registers itself as FreebeeManager's callback during a save, so deviceReady, noDevice and
 * readApi drive the Bluetooth writes.
 */
public class NewSettingActivity extends AppCompatActivity implements FreebeeManager.FreebeeManagerCallback{

    ImageView imageViewMenu, imageViewConfirm;

    ExpandableListView expandableListView;

    /**
     * sleepTimeCount is 1 when sleep tracking is switched on and 0 when off. The hours are whole
     * hours of the day, shown as "%2d:00" and sent to the device as one hex byte each.
     */
    int sleepTimeCount = 1, startSleepHour = 21, endSleepHour = 9;
    /**
     * timeCount is the number of active activity windows, from 0 to 2. Window 0 uses
     * startHour0/endHour0 and window 1 uses startHour1/endHour1, each defaulting to 9 to 21.
     */
    int timeCount = 0, startHour0 = 9, startHour1 = 9, endHour0 = 21, endHour1 = 21;
    /**
     * 0 shows kg / cm in the list and any other value shows lbs / feet; the value is saved back to
     * the units column.
     */
    int unit = 0;
    /**
     * stride is in centimetres. check_stride 1 shows the default-stride label and sends a fixed
     * zero-value stride command; any other value uses stride itself.
     */
    int stride = 100,check_stride=1;

    /**
     * One flag per list group (sleep, activity, units, stride), set when that group's value
     * changes, so onResume can expand the group again after rebuilding the adapter.
     */
    boolean isDataChange1 = false,isDataChange2 = false, isDataChange3 = false, isDataChange4 = false;

    /**
     * These belong to the activity-window child row and are reassigned each time the adapter
     * inflates that row, so the add and remove handlers always act on the most recently built row.
     */
    Button buttonAdd, buttonSub, buttonSub1;
    ToggleButton switchMoving;
    TextView textViewTime0, textViewTime1;

    /**
     * Shown while the device is being written; dismissed on success or on the second failed
     * connection.
     */
    private ProgressDialog loadingDialog;

    /**
     * Kept in a field so the callbacks in the write chain keep writing through the same manager.
     */
    FreebeeManager freebeeManager;
    /**
     * Failed connection attempts in the current save: 0 allows one automatic retry, and any other
     * value shows the not-found alert.
     */
    int bluetoothFailcount = 0;
    /**
     * MAC address found by the confirm click, reused by the retry in loadingHandler so it can
     * reconnect without querying the database again.
     */
    String devMac2 ="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_setting);

        imageViewMenu = (ImageView) findViewById(R.id.imageViewMenu);
        imageViewMenu.setOnClickListener(menuClickListener);

        imageViewConfirm = (ImageView) findViewById(R.id.imageViewConfirm);
        imageViewConfirm.setOnClickListener(confirmClickListener);


        expandableListView = (ExpandableListView) findViewById(R.id.expandableListView);

        // Mode 0 is MODE_PRIVATE. The same "SPECTRE" file holds USERID, Product and the window
        // values that loadingHandler saves.
        SharedPreferences settings = getSharedPreferences("SPECTRE", 0);
        long userId = settings.getLong("USERID", 0);

        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select userName,gender,birth,units,height,weight,stride,stride_default from " +
                "spectre_user" + " where _id =?", new String[]{userId + ""});
        // A spectre_user row with this id must exist; on an empty cursor the getString calls below
        // throw.
        cursor.moveToFirst();

        unit = Integer.valueOf(cursor.getString(3));
        stride = Integer.valueOf(cursor.getString(6));
        // A stored stride of 0 is replaced by 100, so a missing stride never shows or sends as 0
        // cm.
        if(stride == 0){
            stride = 100;
        }
        check_stride = Integer.valueOf(cursor.getString(7));
        cursor.close();
        db.close();
        dbhelper.close();

        sleepTimeCount = settings.getInt("SleepTimeCount", 1);
        startSleepHour = settings.getInt("StartSleepHour", 21);
        endSleepHour = settings.getInt("EndSleepHour", 9);

        timeCount = settings.getInt("TimeCount", 0);
        startHour0 = settings.getInt("StartHour0", 9);
        endHour0 = settings.getInt("EndHour0", 21);
        startHour1 = settings.getInt("StartHour1", 9);
        endHour1 = settings.getInt("EndHour1", 21);

        // Runs last because the adapter's child views read the fields loaded above.
        setListData();
    }

    /**
     * Builds four groups with exactly one child each. The child map strings only reach the screen
     * through the fallback child layout, because child 0 of groups 0–3 has its own layout in
     * getChildView. Setting a new adapter redraws every row from the current fields and leaves the
     * groups collapsed.
     */
    private void setListData() {
        List<Map<String, String>> groups = new ArrayList<Map<String, String>>();
        //group
        Map<String, String> group1 = new HashMap<String, String>();
        group1.put("group", getResources().getString(R.string.account_sleep_habit));
        Map<String, String> group2 = new HashMap<String, String>();
        group2.put("group", getResources().getString(R.string.register_habits_title));
        Map<String, String> group3 = new HashMap<String, String>();
        group3.put("group", getResources().getString(R.string.register_units_title));
        Map<String, String> group4 = new HashMap<String, String>();
        group4.put("group", getResources().getString(R.string.register_stride_title));

        groups.add(group1);
        groups.add(group2);
        groups.add(group3);
        groups.add(group4);

        //child1
        List<Map<String, String>> child1 = new ArrayList<Map<String, String>>();
        Map<String, String> child1Data1 = new HashMap<String, String>();
        child1Data1.put("child", "child1Data1");
        child1.add(child1Data1);

        //child2
        List<Map<String, String>> child2 = new ArrayList<Map<String, String>>();
        Map<String, String> child2Data1 = new HashMap<String, String>();
        child2Data1.put("child", "child2Data1");
        child2.add(child2Data1);

        //child3
        List<Map<String, String>> child3 = new ArrayList<Map<String, String>>();
        Map<String, String> child3Data1 = new HashMap<String, String>();
        child3Data1.put("child", "child3Data1");
        child3.add(child3Data1);

        //child4
        List<Map<String, String>> child4 = new ArrayList<Map<String, String>>();
        Map<String, String> child4Data1 = new HashMap<String, String>();
        child4Data1.put("child", "chil43Data1");
        child4.add(child4Data1);

        //add
        List<List<Map<String, String>>> childs = new ArrayList<List<Map<String, String>>>();
        childs.add(child1);
        childs.add(child2);
        childs.add(child3);
        childs.add(child4);

        // Group order must match the positions tested in getGroupView and getChildView: 0 sleep, 1
        // activity, 2 units, 3 stride.
        ExpandableAdapter viewAdapter = new ExpandableAdapter(
                this, groups, childs);

        expandableListView.setAdapter(viewAdapter);
    }
    @Override
    protected void onResume() {
        super.onResume();

        setListData();

        if (isDataChange1)
            expandableListView.expandGroup(0);
        if (isDataChange2)
            expandableListView.expandGroup(1);
        if (isDataChange3)
            expandableListView.expandGroup(2);
        if (isDataChange4)
            expandableListView.expandGroup(3);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            if (requestCode == 666) {
                startSleepHour = data.getExtras().getInt("StartSleepHour", startSleepHour);
                endSleepHour = data.getExtras().getInt("EndSleepHour", endSleepHour);
                isDataChange1 = true;
            } else if (requestCode == 771) {
                startHour0 = data.getExtras().getInt("StartHour", startHour0);
                endHour0 = data.getExtras().getInt("EndHour", endHour0);
                isDataChange2 = true;
            } else if (requestCode == 772) {
                startHour1 = data.getExtras().getInt("StartHour", startHour1);
                endHour1 = data.getExtras().getInt("EndHour", endHour1);
                isDataChange2 = true;
                // A 772 result forces two windows, because window 1 is only drawn and flagged
                // active when timeCount is 2.
                timeCount = 2;
            } else if (requestCode == 888) {
                unit = data.getExtras().getInt("unit", unit);
                isDataChange3 = true;
            } else if (requestCode == 999) {
                stride = data.getExtras().getInt("stride", stride);
                check_stride = data.getExtras().getInt("check_stride",check_stride);
                isDataChange4 = true;
            }
        }
    }

    /**
     * Closes the screen without saving; values are only written by the confirm flow.
     */
    View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    View.OnClickListener sleepClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(NewSettingActivity.this, SleepHabitActivity.class);
            // The sleep result comes back under 666 with StartSleepHour and EndSleepHour extras.
            startActivityForResult(intent, 666);
        }
    };

    /**
     * The "moving" extra tells MovingActivity which window, 0 or 1, it edits. The matching result
     * returns as 771 or 772.
     */
    View.OnClickListener clickTime0 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(NewSettingActivity.this, MovingActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("moving", 0);
            intent.putExtras(bundle);
            startActivityForResult(intent, 771);
        }
    };

    View.OnClickListener clickTime1 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(NewSettingActivity.this, MovingActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("moving", 1);
            intent.putExtras(bundle);
            startActivityForResult(intent, 772);
        }
    };

    /**
     * Passes the current unit so UnitActivity can open with it preselected.
     */
    View.OnClickListener unitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(NewSettingActivity.this, UnitActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("unit", unit);
            intent.putExtras(bundle);
            startActivityForResult(intent, 888);
        }
    };

    /**
     * Returns stride and check_stride under request code 999.
     */
    View.OnClickListener stepLengthClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(NewSettingActivity.this, StepLengthActivity.class);
            startActivityForResult(intent, 999);
        }
    };

    /**
     * Only records the on/off state. The list is not refreshed because the sleep row's text does
     * not depend on it.
     */
    CompoundButton.OnCheckedChangeListener sleepSwitchClickListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            if (b) {
                sleepTimeCount = 1;
                isDataChange1 = true;
            } else {
                sleepTimeCount = 0;
                isDataChange1 = true;
            }
        }
    };

    /**
     * Switching on always gives one window and switching off gives none, whatever timeCount was
     * before. For example, with two windows, off then on leaves timeCount at 1. Hours are kept.
     * notifyDataSetChanged rebuilds the child row so buttons and colors follow the new count.
     */
    CompoundButton.OnCheckedChangeListener movingSwitchClickListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            if (b) {
                timeCount = 1;
                isDataChange2 = true;
            } else {
                timeCount = 0;
                isDataChange2 = true;
            }
            ((BaseExpandableListAdapter) expandableListView.getExpandableListAdapter()).notifyDataSetChanged();
        }
    };

    /**
     * Adds a window, moving timeCount from 0 to 1 or from 1 to 2; at 2 nothing happens. From 0,
     * setChecked(true) changes the switch, so movingSwitchClickListener also runs, sets timeCount
     * to 1 again and rebuilds the row. From 1 the switch is already checked, so no listener runs,
     * and the views set here stay until the next rebuild.
     */
    View.OnClickListener clickAdd = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (timeCount == 0) {
                timeCount = 1;
                buttonAdd.setVisibility(View.VISIBLE);
                buttonSub.setVisibility(View.VISIBLE);
                textViewTime0.setBackground(getResources().getDrawable(R.drawable.black_border));
                // Replaced if the switch listener rebuilds the row, which formats
                // startHour0/endHour0 with "%2d"; for example, 9 and 21 give " 9:00 - 21:00".
                textViewTime0.setText("9:00 - 21:00");
                textViewTime0.setTextColor(getResources().getColor(R.color.darkgray));
                textViewTime1.setVisibility(View.INVISIBLE);
                switchMoving.setChecked(true);
                textViewTime0.setOnClickListener(clickTime0);
            } else if (timeCount == 1) {
                timeCount = 2;
                buttonAdd.setVisibility(View.INVISIBLE);
                buttonSub.setVisibility(View.VISIBLE);
                buttonSub1.setVisibility(View.VISIBLE);
                textViewTime1.setVisibility(View.VISIBLE);
                switchMoving.setChecked(true);
            }
        }
    };

    /**
     * Removes the first window. From one window it resets window 0 to 9–21 and unchecks the
     * switch; the switch listener then sets timeCount to 0 and rebuilds the row. From two windows,
     * window 1's hours and text move into slot 0 and slot 1 resets to 9–21. The switch stays
     * checked, so no rebuild follows. At 0 nothing happens.
     */
    View.OnClickListener clickSub = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (timeCount == 1) {
                timeCount = 0;
                buttonAdd.setVisibility(View.VISIBLE);
                buttonSub.setVisibility(View.INVISIBLE);
                textViewTime0.setBackground(getResources().getDrawable(R.drawable.gray_border));
                textViewTime0.setTextColor(getResources().getColor(R.color.mec_light_gray));
                textViewTime0.setText("9:00 - 21:00");
                textViewTime0.setOnClickListener(null);
                startHour0 = 9;
                endHour0 = 21;
                switchMoving.setChecked(false);
            } else if (timeCount == 2) {
                timeCount = 1;
                buttonAdd.setVisibility(View.VISIBLE);
                buttonSub.setVisibility(View.VISIBLE);
                buttonSub1.setVisibility(View.INVISIBLE);
                textViewTime0.setText(textViewTime1.getText());
                startHour0 = startHour1;
                endHour0 = endHour1;
                startHour1 = 9;
                endHour1 = 21;
                textViewTime1.setVisibility(View.INVISIBLE);
                textViewTime1.setText("9:00 - 21:00");
                switchMoving.setChecked(true);
            }
        }
    };
    /**
     * Removes only the second window, resetting its hours to 9–21 and leaving window 0 as it is.
     * If the switch is already checked, setChecked(true) fires nothing and the row is not rebuilt.
     */
    View.OnClickListener clickSub1 = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            timeCount = 1;
            buttonAdd.setVisibility(View.VISIBLE);
            buttonSub.setVisibility(View.VISIBLE);
            buttonSub1.setVisibility(View.INVISIBLE);
            textViewTime1.setVisibility(View.INVISIBLE);
            textViewTime1.setText("9:00 - 21:00");
            startHour1 = 9;
            endHour1 = 21;
            switchMoving.setChecked(true);
        }
    };

    /**
     * Serves the fixed four-group list. The group and child maps supply only titles; the rows for
     * groups 0–3 are filled from the activity's fields whenever a view is requested.
     */
    class ExpandableAdapter extends BaseExpandableListAdapter {
        private Context context;
        List<Map<String, String>> groups;
        List<List<Map<String, String>>> childs;

        public ExpandableAdapter(Context context, List<Map<String, String>> groups,
                                 List<List<Map<String, String>>> childs) {
            this.groups = groups;
            this.childs = childs;
            this.context = context;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Children are not selectable as list items; taps are handled by the clickable views
            // inside each row.
            return false;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are plain positions (see getGroupId and getChildId), so they are not declared
            // stable.
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {
            LinearLayout linearLayout;
            String text = groups.get(groupPosition).get("group");
            LayoutInflater layoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (groupPosition == 0) {
                linearLayout = (LinearLayout) layoutInflater.inflate(
                        R.layout.watch_group_sleep, null);

                TextView textView = (TextView) linearLayout
                        .findViewById(R.id.group_tv);
                textView.setText(text);
                ImageView group_indicator = (ImageView) linearLayout
                        .findViewById(R.id.group_indicator);
                if (isExpanded)
                    group_indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.item_on_icon));
                else
                    group_indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.item_off_icon));
            } else if (groupPosition == 1){
                linearLayout = (LinearLayout) layoutInflater.inflate(
                        R.layout.watch_group_moving, null);

                TextView textView = (TextView) linearLayout
                        .findViewById(R.id.group_tv);
                textView.setText(text);
                ImageView group_indicator = (ImageView) linearLayout
                        .findViewById(R.id.group_indicator);
                if (isExpanded)
                    group_indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.item_on_icon));
                else
                    group_indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.item_off_icon));
            } else if (groupPosition == 2){
                linearLayout = (LinearLayout) layoutInflater.inflate(
                        R.layout.watch_group_unit, null);

                TextView textView = (TextView) linearLayout
                        .findViewById(R.id.group_tv);
                textView.setText(text);
                ImageView group_indicator = (ImageView) linearLayout
                        .findViewById(R.id.group_indicator);
                if (isExpanded)
                    group_indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.item_on_icon));
                else
                    group_indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.item_off_icon));
            } else if (groupPosition == 3){
                linearLayout = (LinearLayout) layoutInflater.inflate(
                        R.layout.watch_group_step_length, null);

                TextView textView = (TextView) linearLayout
                        .findViewById(R.id.group_tv);
                textView.setText(text);
                ImageView group_indicator = (ImageView) linearLayout
                        .findViewById(R.id.group_indicator);
                if (isExpanded)
                    group_indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.item_on_icon));
                else
                    group_indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.item_off_icon));
            }else {
                linearLayout = (LinearLayout) layoutInflater.inflate(
                        R.layout.watch_group, null);
                TextView textView = (TextView) linearLayout
                        .findViewById(R.id.group_tv);
                textView.setText(text);
            }
            return linearLayout;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

            LinearLayout linearLayout;
            String text = (String) ((Map) getChild(groupPosition, childPosition)).get("child");
            LayoutInflater layoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (groupPosition == 0 && childPosition == 0) {
                linearLayout = (LinearLayout) layoutInflater.inflate(
                        R.layout.watch_child_sleep, null);
                TextView child_sleep_habit = (TextView) linearLayout
                        .findViewById(R.id.child_sleep_habit);
                // "%2d" pads one-digit hours with a space; for example, 21 and 9 give "21:00 -
                // 9:00".
                child_sleep_habit.setText(String.format("%2d:00 - %2d:00", startSleepHour, endSleepHour));
                child_sleep_habit.setOnClickListener(sleepClickListener);

                boolean isSleep = false;
                if (sleepTimeCount == 0) {
                    isSleep = false;
                } else {
                    isSleep = true;
                }
                ToggleButton switch1 = (ToggleButton) linearLayout.findViewById(R.id.switch1);
                // The state is set before the listener is attached, so building the row does not
                // fire sleepSwitchClickListener.
                switch1.setChecked(isSleep);
                switch1.setOnCheckedChangeListener(sleepSwitchClickListener);

                TextView textViewDes = (TextView) linearLayout.findViewById(R.id.textViewDes);

                // Picks the description string from the stored "Product" value ("Basic" when
                // unset) and colors two character ranges in it. The offsets are fixed per string
                // and per language: German uses its own pair, and Russian or Polish leave
                // textViewDes as inflated. Each range must lie within its string's length, or
                // setSpan throws.
                SharedPreferences settings = getSharedPreferences("SPECTRE", 0);
                String product = settings.getString("Product", "Basic");
                if (product.equals("Basic")) {
                    if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                        Spannable wordtoSpan = new SpannableString(getResources().getString(R.string.sleep_habit_des));
                        wordtoSpan.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.lightorange)), 10, 13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        wordtoSpan.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.lightorange)), 62, 65, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        textViewDes.setText(wordtoSpan);
                    } else if (Locale.getDefault().getLanguage().equalsIgnoreCase("ru") || Locale.getDefault().getLanguage().equalsIgnoreCase("pl")) {
                    } else {
                        Spannable wordtoSpan = new SpannableString(getResources().getString(R.string.sleep_habit_des));
                        wordtoSpan.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.lightorange)), 8, 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        wordtoSpan.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.lightorange)), 51, 53, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        textViewDes.setText(wordtoSpan);
                    }
                } else {
                    if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                        Spannable wordtoSpan = new SpannableString(getResources().getString(R.string.sleep_habit_des_rev_ips));
                        wordtoSpan.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.lightorange)), 10, 13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        wordtoSpan.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.lightorange)), 36, 39, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        textViewDes.setText(wordtoSpan);
                    } else if (Locale.getDefault().getLanguage().equalsIgnoreCase("ru") || Locale.getDefault().getLanguage().equalsIgnoreCase("pl")) {
                    } else {
                        Spannable wordtoSpan = new SpannableString(getResources().getString(R.string.sleep_habit_des_rev_ips));
                        wordtoSpan.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.lightorange)), 8, 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        wordtoSpan.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.lightorange)), 38, 40, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        textViewDes.setText(wordtoSpan);
                    }
                }


            } else if (groupPosition == 1 && childPosition == 0) {
                linearLayout = (LinearLayout) layoutInflater.inflate(
                        R.layout.watch_child_moving, null);

                // Reassigns the activity's button and text fields so clickAdd, clickSub and
                // clickSub1 act on this newly inflated row.
                buttonAdd = (Button) linearLayout.findViewById(R.id.buttonAdd);
                buttonAdd.setOnClickListener(clickAdd);
                buttonSub = (Button) linearLayout.findViewById(R.id.buttonSub);
                buttonSub.setOnClickListener(clickSub);
                buttonSub1 = (Button) linearLayout.findViewById(R.id.buttonSub1);
                buttonSub1.setOnClickListener(clickSub1);
                textViewTime0 = (TextView) linearLayout.findViewById(R.id.textViewTime0);
                textViewTime1 = (TextView) linearLayout.findViewById(R.id.textViewTime1);
                textViewTime1.setOnClickListener(clickTime1);
                // The branches draw zero, one or two windows. With none, window 0 shows its hours
                // greyed and is not clickable. With one, it is outlined and opens MovingActivity.
                // With two, both times show and the add button is hidden. "<= 0" and the final
                // else also catch counts outside 0–2.
                if (timeCount <= 0) {
                    buttonAdd.setVisibility(View.VISIBLE);
                    buttonSub.setVisibility(View.INVISIBLE);
                    textViewTime0.setBackground(getResources().getDrawable(R.drawable.gray_border));
                    textViewTime0.setOnClickListener(null);
                    textViewTime0.setText(String.format("%2d:00 - %2d:00", startHour0, endHour0));
                    textViewTime0.setTextColor(getResources().getColor(R.color.gray));
                    textViewTime1.setVisibility(View.INVISIBLE);
                } else if (timeCount == 1) {
                    buttonAdd.setVisibility(View.VISIBLE);
                    buttonSub.setVisibility(View.VISIBLE);
                    textViewTime0.setBackground(getResources().getDrawable(R.drawable.black_border));
                    textViewTime0.setText(String.format("%2d:00 - %2d:00", startHour0, endHour0));
                    textViewTime0.setOnClickListener(clickTime0);
                    textViewTime0.setTextColor(getResources().getColor(R.color.mec_dark_gray));
                    textViewTime1.setVisibility(View.INVISIBLE);
                } else {
                    buttonAdd.setVisibility(View.INVISIBLE);
                    textViewTime0.setTextColor(getResources().getColor(R.color.mec_dark_gray));
                    textViewTime0.setOnClickListener(clickTime0);
                    buttonSub.setVisibility(View.VISIBLE);
                    buttonSub1.setVisibility(View.VISIBLE);
                    textViewTime1.setVisibility(View.VISIBLE);
                    textViewTime0.setText(String.format("%2d:00 - %2d:00", startHour0, endHour0));
                    textViewTime1.setText(String.format("%2d:00 - %2d:00", startHour1, endHour1));
                }
                // Any non-zero count turns the switch on. As with the sleep switch, the state is
                // set before the listener is attached.
                boolean isMoving = false;
                if (timeCount == 0) {
                    isMoving = false;
                } else {
                    isMoving = true;
                }
                switchMoving = (ToggleButton) linearLayout.findViewById(R.id.switch1);
                switchMoving.setChecked(isMoving);
                switchMoving.setOnCheckedChangeListener(movingSwitchClickListener);
            } else if (groupPosition == 2 && childPosition == 0) {
                linearLayout = (LinearLayout) layoutInflater.inflate(
                        R.layout.watch_child_unit, null);

                TextView textViewUnit = (TextView) linearLayout.findViewById(R.id.textViewUnit);
                textViewUnit.setOnClickListener(unitClickListener);
                // Units are shown as a weight/length pair built from string resources.
                if (unit == 0) {
                    textViewUnit.setText(getString(R.string.kg) + " / " + getString(R.string.cm));
                } else {
                    textViewUnit.setText(getString(R.string.lbs) + " / " + getString(R.string.feet));
                }
            } else if (groupPosition == 3 && childPosition == 0) {
                linearLayout = (LinearLayout) layoutInflater.inflate(
                        R.layout.watch_child_step_lenght, null);

                TextView stepLength = (TextView) linearLayout.findViewById(R.id.stepLength);
                // check_stride 1 shows the default label whatever stride holds; otherwise, for
                // example, stride 72 shows "72" followed by the cm string.
                if(check_stride == 1){
                    stepLength.setText(getString(R.string.register_stride_default));
                }else {
                    stepLength.setText(stride + getString(R.string.cm));
                }
                stepLength.setOnClickListener(stepLengthClickListener);
            } else {
                linearLayout = (LinearLayout) layoutInflater.inflate(
                        R.layout.watch_child, null);
                TextView tv = (TextView) linearLayout.findViewById(R.id.child_tv);
                tv.setText(text);
                ImageView imageView = (ImageView) linearLayout.findViewById(R.id.child_iv);
                imageView.setImageResource(R.drawable.menu_icon_black);
            }
            return linearLayout;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return childs.get(groupPosition).size();
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return childs.get(groupPosition).get(childPosition);
        }

    }

    /**
     * Starts the save by showing the loading dialog and finding the device's MAC in two queries:
     * user row to userDeviceId, then the spectre_device row with that id. It then reconnects
     * through FreebeeManager. Nothing is stored here; the flow continues in deviceReady when the
     * device is ready, or in noDevice if it cannot be found.
     */
    View.OnClickListener confirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SharedPreferences settings = getSharedPreferences("SPECTRE", 0);
            long userId = settings.getLong("USERID", 0);

            // Goes through the handler so the dialog is built in case 1, which first dismisses any
            // dialog still open.
            Message msg = new Message();
            msg.what = 1;
            loadingHandler.sendMessage(msg);

            MyDBHelper dbhelper = new MyDBHelper(NewSettingActivity.this);
            SQLiteDatabase db = dbhelper.getReadableDatabase();
            Cursor cursor = db.rawQuery("select userDeviceId from " +
                    "spectre_user" + " where _id =?", new String[]{userId + ""});
            cursor.moveToFirst();
            String deviceIdString = cursor.getString(0);
            // Throws NumberFormatException if userDeviceId is not a decimal number, which stops
            // the save before the device query.
            Long.valueOf(deviceIdString);
            cursor.close();

            cursor = db.rawQuery("select deviceMac from " +
                    "spectre_device" + " where _id =?", new String[]{deviceIdString + ""});
            cursor.moveToFirst();
            String deviceMac = cursor.getString(0);

            dbhelper.close();
            db.close();
            cursor.close();


            // Kept for the single retry in loadingHandler case 3.
            devMac2 = deviceMac;
            freebeeManager = FreebeeManager.getInstance(NewSettingActivity.this);
            // The callback is set before connecting so this attempt's deviceReady, noDevice and
            // readApi calls arrive here.
            freebeeManager.setCallback(NewSettingActivity.this);

            //連接裝置
            freebeeManager.disconnectDevice();

            // Called after disconnectDevice, in the same order the retry in loadingHandler uses.
            freebeeManager.retrieveDevice(deviceMac);
        }
    };

    @Override
    public void getDevice(BluetoothDevice device) {

    }

    @Override
    public void deviceReady() {
        //連接後做的事情
        if (timeCount >= 1) {
            String command = "6C0701" + String.format("%02x", startHour0) + "00" + String.format("%02x", endHour0) + "00" + String.format("%02x", (108 + 8 + startHour0 + endHour0) % 256) + "5A";
            freebeeManager.writeApi(FreebeeManager.api_set_time_1, FreebeeManager.hexStringToByteArray(command));
        } else {
            // With no window active the prefix ends in 00 and the constant is one lower, but the
            // hours are still sent. For 9 to 21 the check byte is (108+7+30)%256 = 145 = 0x91.
            String command = "6C0700" + String.format("%02x", startHour0) + "00" + String.format("%02x", endHour0) + "00" + String.format("%02x", (108 + 7 + startHour0 + endHour0) % 256) + "5A";
            freebeeManager.writeApi(FreebeeManager.api_set_time_1, FreebeeManager.hexStringToByteArray(command));
        }
    }

    @Override
    public void noDevice() {
        Message msg = new Message();
        msg.what = 3;
        loadingHandler.sendMessage(msg);
    }

    @Override
    public void readApi(int apiCode, byte data[]) {
        if (apiCode == FreebeeManager.api_set_time_1) {
            if (timeCount >= 2) {
                // Window 1 is flagged active only when two windows exist. Example with timeCount 2
                // and 13 to 18: "6D0701"+"0d"+"00"+"12"+"00"+"94"+"5A", since (108+9+13+18)%256 =
                // 148 = 0x94.
                String command = "6D0701" + String.format("%02x", startHour1) + "00" + String.format("%02x", endHour1) + "00" + String.format("%02x", (108 + 9 + startHour1 + endHour1) % 256) + "5A";
                freebeeManager.writeApi(FreebeeManager.api_set_time_2, FreebeeManager.hexStringToByteArray(command));
            } else {
                String command = "6D0700" + String.format("%02x", startHour1) + "00" + String.format("%02x", endHour1) + "00" + String.format("%02x", (108 + 8 + startHour1 + endHour1) % 256) + "5A";
                freebeeManager.writeApi(FreebeeManager.api_set_time_2, FreebeeManager.hexStringToByteArray(command));
            }
        }
        else if(apiCode == FreebeeManager.api_set_time_2){
            if(check_stride == 1){
                // The default stride is sent as this fixed command with a zero value.
                String command = "AE05000000B35A";
                freebeeManager.writeApi(FreebeeManager.api_set_stride, FreebeeManager.hexStringToByteArray(command));
            }else{
                // Example with stride 100: "AE0520"+"64"+"00"+"37"+"5A", since (174+37+100+0)%256
                // = 311-256 = 55 = 0x37.
                String command = "AE0520" + String.format("%02x", stride) + "00" + String.format("%02x", (174+37+stride+0) % 256) + "5A";
                Log.i("spectre_stride",command.toString());
                freebeeManager.writeApi(FreebeeManager.api_set_stride, FreebeeManager.hexStringToByteArray(command));
            }
        }
        else if(apiCode == FreebeeManager.api_set_stride){
            // Only a value of exactly 1 sends the on form. Example with 21 to 9:
            // "C60701"+"15"+"00"+"09"+"00"+"ec"+"5A", since (198+8+21+9)%256 = 236 = 0xec.
            if (sleepTimeCount == 1) {
                String command = "C60701" + String.format("%02x", startSleepHour) + "00" + String.format("%02x", endSleepHour) + "00" + String.format("%02x", (198 + 8 + startSleepHour + endSleepHour) % 256) + "5A";
                freebeeManager.writeApi(FreebeeManager.api_set_sleep, FreebeeManager.hexStringToByteArray(command));
            } else {
                String command = "C60700" + String.format("%02x", startSleepHour) + "00" + String.format("%02x", endSleepHour) + "00" + String.format("%02x", (198 + 7 + startSleepHour + endSleepHour) % 256) + "5A";
                freebeeManager.writeApi(FreebeeManager.api_set_sleep, FreebeeManager.hexStringToByteArray(command));
            }
        }
        else {
            //做完關閉連接
            freebeeManager.disconnectDevice();

            //更新資料庫
            Message msg = new Message();
            // Case 2 saves and closes, so values reach storage only after every write in the chain
            // has replied.
            msg.what = 2;
            loadingHandler.sendMessage(msg);
        }
    }

    /**
     * Handles messages on the thread that created it, here the main thread, because the field is
     * set while the activity is constructed. Message 1 comes from the confirm click, 2 from the
     * end of the write chain and 3 from noDevice.
     */
    private Handler loadingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    // A new dialog is made for each save. setCanceledOnTouchOutside(false) keeps a
                    // stray touch from hiding it while the chain runs.
                    loadingDialog = new ProgressDialog(NewSettingActivity.this);
                    loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    loadingDialog.setMessage(getString(R.string.loading));
                    loadingDialog.setIndeterminate(true);
                    loadingDialog.setCanceledOnTouchOutside(false);
                    loadingDialog.show();
                    break;

                case 2:
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    // Success clears the failure count so a later save gets its own retry.
                    bluetoothFailcount = 0;
                    SharedPreferences settings = getSharedPreferences("SPECTRE", 0);
                    // commit writes synchronously, so the keys onCreate reads back are on disk
                    // before finish() runs.
                    settings.edit().putInt("TimeCount", timeCount)
                            .putInt("StartHour0", startHour0)
                            .putInt("EndHour0", endHour0)
                            .putInt("StartHour1", startHour1)
                            .putInt("EndHour1", endHour1).commit();
                    settings.edit().putInt("SleepTimeCount", sleepTimeCount)
                            .putInt("StartSleepHour", startSleepHour)
                            .putInt("EndSleepHour", endSleepHour)
                            .commit();
                    long userId = settings.getLong("USERID", 0);

                    MyDBHelper dbhelper = new MyDBHelper(NewSettingActivity.this);
                    SQLiteDatabase db = dbhelper.getWritableDatabase();
                    ContentValues values = new ContentValues();
                    values.put("units", unit + "");
                    values.put("stride", stride + "");
                    values.put("stride_default", check_stride + "");
                    // units, stride and stride_default are stored as text, matching how onCreate
                    // parses them with Integer.valueOf.
                    db.update("spectre_user", values, "_id" + "=" + userId, null);
                    db.close();
                    dbhelper.close();

                    // The screen closes only here, after a full successful save.
                    finish();
                    break;

                case 3:
                    // The first failure (count 0) bumps the count and reconnects to devMac2. A
                    // second failure dismisses the dialog, shows the not-found alert and resets
                    // the count, so the next confirm again gets one retry. Sequence: fail, retry,
                    // fail, alert.
                    if(bluetoothFailcount!=0){
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        new AlertDialog.Builder(NewSettingActivity.this)
                                .setTitle(getText(R.string.notice))
                                .setMessage(R.string.no_device_find)
                                .setPositiveButton(getText(R.string.confirm), null).show();
                        bluetoothFailcount = 0;
                    }else {
                        bluetoothFailcount++;
                        freebeeManager =  FreebeeManager.getInstance(NewSettingActivity.this);
                        freebeeManager.setCallback(NewSettingActivity.this);

                        //連接裝置
                        freebeeManager.disconnectDevice();

                        freebeeManager.retrieveDevice(devMac2);
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Set by the first back press and cleared by a delayed runnable 3000 ms later.
     */
    private boolean exit = false;

    @Override
    public void onBackPressed() {
        if (exit) {
            moveTaskToBack(true);
        } else {
            Toast.makeText(this, R.string.press_back, Toast.LENGTH_SHORT).show();
            exit = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exit = false;
                }
            }, 3000);
        }
    }
}
