/*
 * Drives a connected watch's hands over Bluetooth through three stages (hour, minute, sub),
 * tracked by editTimeCount. Each stage rebinds the turn buttons' click, long-click and touch
 * listeners, so every press writes that stage's byte command through the shared FreebeeManager
 * singleton. On start the activity either uses an existing connection or looks up the stored
 * device address in SQLite and asks the manager to retrieve it. The manager's callbacks
 * deviceReady, noDevice and readApi then drive loading dialogs, retries and a 500 ms connection
 * poll through Handlers. Pressing set on the last stage writes the phone's clock. After that, a
 * reply to any write except a turn write moves on to SyncTimeActivity, with two exceptions: the
 * set-time reply for one stored watch version first triggers a sleep-window write, and a reset
 * flow first reconnects.
 */
package com.lanralio.apps.spectre.newactivities2;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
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
import android.text.style.BackgroundColorSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.activities.SyncTimeActivity;
import com.lanralio.apps.spectre.managers.FreebeeManager;
import com.lanralio.apps.spectre.services.BLENotificationService;
import com.lanralio.apps.spectre.utilities.MyDBHelper;

import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * FreebeeManager reports connection results and write replies back through the implemented
 * callback methods, after initLayout registers this activity with setCallback.
 */
public class EditTimeActivityImp extends AppCompatActivity implements FreebeeManager.FreebeeManagerCallback {

    ImageView backButton;
    ImageView setButton;

    RelativeLayout relativeLayoutHour;
    RelativeLayout relativeLayoutMin;
    RelativeLayout relativeLayoutSec;

    TextView textViewHour;
    TextView textViewMin;
    TextView textViewSec;
    TextView textViewSet;
    TextView textViewEditTimeWord;

    ImageView imageViewWatch;

    /**
     * Inflated picker layout that the hour, minute and second dialogs share; it is rebuilt
     * whenever a previous dialog still holds it as a child.
     */
    View mNumberPickerLayout;
    NumberPicker mNumberPickerView;
    /**
     * Holds the picker's latest value until the user confirms; the confirm button copies it into
     * mHour, mMin or mSec, and cancel discards it.
     */
    int mNumberTmpStorage = 0;
    /**
     * Time shown in the three text views, seeded to 10, 10 and 30 in initLayout and changed only
     * through the picker dialogs.
     */
    int mHour = 0;
    int mMin = 0;
    int mSec = 0;

    TextView textViewDes;
    TextView textViewTitle;
    // 0: have not changed
    // 1: press begin stop
    // 2: press finish stop
    int check_status = 0;
    /**
     * Counts consecutive noDevice retries; loadingHandler raises the alert and resets it when it
     * reaches 4, and deviceReady resets it on success.
     */
    int bluetoothFailcount = 0;
    /**
     * Device MAC address read from the database in initLayout; every later retrieveDevice retry
     * reuses it.
     */
    String targetDev = "";
    /**
     * Watch version read from preferences; readApi compares it case-insensitively to choose
     * whether a set-time reply triggers the sleep-window write.
     */
    String watchVersion = "";
    /**
     * A cancelled java.util.Timer cannot be scheduled again, so deviceReady always builds a fresh
     * one; each path that finishes the activity cancels it first so DataTask stops posting.
     */
    Timer checkConnectTimer;
    FreebeeManager freebeeManager;
    /**
     * Current edit stage: 1 uses the hour-hand image, 2 the minute-hand image, 3 the sub-hand
     * image. The back and set listeners move it by one, and the repeat and stop threads read it to
     * pick commands.
     */
    int editTimeCount = 1;
    private ProgressDialog loadingDialog;
    ImageView turnLeft;
    ImageView turnRight;
    /**
     * Set by the long-click listeners and cleared on ACTION_UP. The repeat thread loops while it
     * is true, and the check stops a second long press from starting a second thread.
     */
    boolean longPressRight = false;
    boolean longPressLeft = false;
    /**
     * Hidden helper buttons: the stop threads give them a stop listener, call performClick, then
     * replace the listener.
     */
    Button stopLeft;
    Button stopRight;
    private ProgressDialog supendDialog;
    /**
     * 1 while the post-reset reconnect is pending. deviceReady sends one command and clears it,
     * and while it is 1 loadingHandler skips the stopwatch command and readApi skips starting
     * another reset thread.
     */
    int supendCommand = 0;
    /**
     * Connection polls that found the link down; the first two trigger a reconnect, the third
     * finishes the activity. Nothing resets it.
     */
    int checkConnectFailCounter = 0;

    /**
     * Steps back one stage. From stage 3 it also switches the label back to "next", since stage 3
     * shows the set label. From stage 1 it leaves the activity.
     */
    View.OnClickListener backClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            // All four listeners of both turn buttons must be rebound together, otherwise long
            // presses would keep repeating the minute command while the hour stage is shown.
            if (editTimeCount == 2) {
                textViewSet.setText(R.string.btn_next);
                textViewEditTimeWord.setText(R.string.edit_hour);
                turnRight.setOnClickListener(clickRightHour);
                turnLeft.setOnClickListener(clickLeftHour);
                editTimeCount = 1;
                turnRight.setOnLongClickListener(clickRightHourLong);
                turnRight.setOnTouchListener(touchRightHourLong);
                turnLeft.setOnLongClickListener(clickLeftHourLong);
                turnLeft.setOnTouchListener(touchLeftHourLong);

                imageViewWatch.setImageResource(R.drawable.mec3_hr_hand);
            } else if (editTimeCount == 3) {
                textViewSet.setText(R.string.btn_next);
                textViewEditTimeWord.setText(R.string.edit_min);
                turnRight.setOnClickListener(clickRightMin);
                turnLeft.setOnClickListener(clickLeftMin);
                editTimeCount = 2;
                turnRight.setOnLongClickListener(clickRightMinLong);
                turnRight.setOnTouchListener(touchRightMinLong);
                turnLeft.setOnLongClickListener(clickLeftMinLong);
                turnLeft.setOnTouchListener(touchLeftMinLong);
                imageViewWatch.setImageResource(R.drawable.mec3_min_hand);
            } else {
                // When connected, a stopwatch command is written before leaving. In both branches
                // the poll timer is cancelled before finish so its 500 ms ticks stop reaching
                // checkConnectHandler.
                if (freebeeManager.isConnect()) {
                    String command = "6E0302735A";
                    Log.i("command", command);
                    freebeeManager.writeApi(freebeeManager.api_set_time_stopWatch2, FreebeeManager.hexStringToByteArray(command));

                    checkConnectTimer.cancel();
                    finish();
                } else {
                    checkConnectTimer.cancel();
                    finish();
                }

            }
        }
    };

    /**
     * Starts one repeat thread per press. Returning true consumes the long click, so lifting the
     * finger does not also fire the single-step click listener.
     */
    View.OnLongClickListener clickRightHourLong = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if(!longPressRight) {
                longPressRight = true;
                Thread t = new Thread(new longClickRight());
                t.start();
            }
            return true;
        }
    } ;

    /**
     * Returns false so the view still runs its own click and long-click detection. The stop
     * command goes out only on a release that ends an active long press; a short tap never sends
     * it.
     */
    View.OnTouchListener touchRightHourLong = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP && longPressRight) {
                longPressRight = false;
                Log.i("touchRightHourLong", "release");
                Thread t = new Thread(new longClickRightStop());
                t.start();
            }
            return false;
        }
    };

    /**
     * Repeat command for the hour hand. It is never bound directly: longClickRight installs it for
     * one performClick every 200 ms, then restores clickRightHour.
     */
    View.OnClickListener clickRightHourPlus = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Across all turn commands, the second byte differs between right and left writes and
            // the third byte between hour, minute and sub; the last two bytes set single-step,
            // repeat or stop.
            String command = "736268303330";
            freebeeManager.writeApi(freebeeManager.api_turn_right, freebeeManager.hexStringToByteArray(command));
        }
    };

    /**
     * Installed only briefly on stopRight by longClickRightStop when a long press on the right
     * button ends during the hour stage.
     */
    View.OnClickListener clickRightHourStop = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String command = "736268303030";
            freebeeManager.writeApi(freebeeManager.api_turn_right,freebeeManager.hexStringToByteArray(command));
        }
    };

    /**
     * Left-side counterpart of clickRightHourLong, guarded by longPressLeft so left and right
     * repeats run independently.
     */
    View.OnLongClickListener clickLeftHourLong = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if(!longPressLeft) {
                longPressLeft = true;
                Thread t = new Thread(new longClickleft());
                t.start();
            }
            return true;
        }
    };

    /**
     * Ends a left long press on release and sends the matching stop command through
     * longClickLeftStop.
     */
    View.OnTouchListener touchLeftHourLong = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(event.getAction() == MotionEvent.ACTION_UP && longPressLeft) {
                longPressLeft = false;
                Log.i("touchRightHourLong", "release");
                Thread t = new Thread(new longClickLeftStop());
                t.start();
            }
            return false;
        }
    };

    /**
     * Repeat command for the hour hand turning left, installed briefly by longClickleft for each
     * 200 ms tick.
     */
    View.OnClickListener clickLeftHourPlus = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String command = "736368303330";
            freebeeManager.writeApi(freebeeManager.api_turn_left, freebeeManager.hexStringToByteArray(command));
        }
    };

    /**
     * Left hour stop command, triggered through stopLeft when a left long press ends in stage 1.
     */
    View.OnClickListener clickLefttHourStop = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String command = "736368303030";
            freebeeManager.writeApi(freebeeManager.api_turn_left, freebeeManager.hexStringToByteArray(command));
        }
    };

    /**
     * Minute-stage long-press listener for the right button; its behaviour matches the hour
     * version, because longClickRight reads editTimeCount to pick the command.
     */
    View.OnLongClickListener clickRightMinLong = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if(!longPressRight) {
                longPressRight = true;
                Thread t = new Thread(new longClickRight());
                t.start();
            }
            return true;
        }
    };

    /**
     * Minute-stage release handler for the right button; shares longPressRight with the hour and
     * sub handlers because only one stage's listeners are bound at a time.
     */
    View.OnTouchListener touchRightMinLong = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP && longPressRight) {
                longPressRight = false;
                Log.i("touchRightMinLong", "release");
                Thread t = new Thread(new longClickRightStop());
                t.start();
            }
            return false;
        }
    };

    /**
     * Right minute stop command, used by longClickRightStop in stage 2.
     */
    View.OnClickListener clickRightMinStop = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String command = "73626D303030";
            freebeeManager.writeApi(freebeeManager.api_turn_right, freebeeManager.hexStringToByteArray(command));
        }
    };

    /**
     * Right minute repeat command, fired every 200 ms by longClickRight while editTimeCount is 2.
     */
    View.OnClickListener clickRightMinPlus = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String command = "73626D303330";
            freebeeManager.writeApi(freebeeManager.api_turn_right, freebeeManager.hexStringToByteArray(command));
        }
    };

    /**
     * Minute-stage long-press listener for the left button, starting longClickleft once per press.
     */
    View.OnLongClickListener clickLeftMinLong = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if(!longPressLeft) {
                longPressLeft = true;
                Thread t = new Thread(new longClickleft());
                t.start();
            }
            return true;
        }
    };

    /**
     * Minute-stage release handler for the left button, which starts longClickLeftStop.
     */
    View.OnTouchListener touchLeftMinLong = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(event.getAction() == MotionEvent.ACTION_UP && longPressLeft) {
                longPressLeft = false;
                Log.i("touchLeftMinLong", "release");
                Thread t = new Thread(new longClickLeftStop());
                t.start();
            }
            return false;
        }
    };

    /**
     * Left minute repeat command used by longClickleft in stage 2.
     */
    View.OnClickListener clickLeftMinPlus = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String command = "73636D303330";
            freebeeManager.writeApi(freebeeManager.api_turn_left, freebeeManager.hexStringToByteArray(command));
        }
    };

    /**
     * Left minute stop command used by longClickLeftStop in stage 2.
     */
    View.OnClickListener clickLeftMinStop = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String command = "73636D303030";
            freebeeManager.writeApi(freebeeManager.api_turn_left, freebeeManager.hexStringToByteArray(command));
        }
    };

    /**
     * Sub-stage long-press listener for the right button, bound by setClickListener when
     * editTimeCount becomes 3.
     */
    View.OnLongClickListener clickRightSubLong = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if(!longPressRight) {
                longPressRight = true;
                Thread t = new Thread(new longClickRight());
                t.start();
            }
            return true;
        }
    };

    /**
     * Sub-stage release handler for the right button.
     */
    View.OnTouchListener touchRightSubLong = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP && longPressRight) {
                longPressRight = false;
                Log.i("touchRightSubLong", "release");
                Thread t = new Thread(new longClickRightStop());
                t.start();
            }
            return false;
        }
    };

    /**
     * Right sub repeat command used by longClickRight in stage 3.
     */
    View.OnClickListener clickRightSubPlus = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String command = "736273303330";
            freebeeManager.writeApi(freebeeManager.api_turn_right, freebeeManager.hexStringToByteArray(command));
        }
    };

    /**
     * Right sub stop command used by longClickRightStop in stage 3.
     */
    View.OnClickListener clickRightSubStop = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String command = "736273303030";
            freebeeManager.writeApi(freebeeManager.api_turn_right, freebeeManager.hexStringToByteArray(command));
        }
    };

    /**
     * Sub-stage long-press listener for the left button.
     */
    View.OnLongClickListener clickLeftSubLong = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if(!longPressLeft) {
                longPressLeft = true;
                Thread t = new Thread(new longClickleft());
                t.start();
            }
            return true;
        }
    };

    /**
     * Sub-stage release handler for the left button.
     */
    View.OnTouchListener touchLeftSubLong = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(event.getAction() == MotionEvent.ACTION_UP && longPressLeft) {
                longPressLeft = false;
                Log.i("touchLeftSubLong", "release");
                Thread t = new Thread(new longClickLeftStop());
                t.start();
            }
            return false;
        }
    };

    /**
     * Left sub stop command used by longClickLeftStop in stage 3.
     */
    View.OnClickListener clickLeftSubStop = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String command = "736373303030";
            freebeeManager.writeApi(freebeeManager.api_turn_left, freebeeManager.hexStringToByteArray(command));
        }
    };

    /**
     * Left sub repeat command used by longClickleft in stage 3.
     */
    View.OnClickListener clickLeftSubPlus = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String command = "736373303330";
            freebeeManager.writeApi(freebeeManager.api_turn_left, freebeeManager.hexStringToByteArray(command));
        }
    };

    /**
     * Single-step commands: bound as plain click listeners for their stage, and restored after
     * each repeat tick so a short tap after a long press again sends one step.
     */
    View.OnClickListener clickRightHour = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String command = "736268303031";
            freebeeManager.writeApi(freebeeManager.api_turn_right, freebeeManager.hexStringToByteArray(command));
        }
    };

    View.OnClickListener clickLeftHour = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String command = "736368303031";
            freebeeManager.writeApi(freebeeManager.api_turn_left, freebeeManager.hexStringToByteArray(command));
        }
    };

    View.OnClickListener clickRightMin = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String command = "73626D303031";
            freebeeManager.writeApi(freebeeManager.api_turn_right, freebeeManager.hexStringToByteArray(command));
        }
    };

    View.OnClickListener clickLeftMin = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String command = "73636D303031";
            freebeeManager.writeApi(freebeeManager.api_turn_left, freebeeManager.hexStringToByteArray(command));
        }
    };

    View.OnClickListener clickRightSub = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String command = "736273303031";
            freebeeManager.writeApi(freebeeManager.api_turn_right, freebeeManager.hexStringToByteArray(command));
        }
    };

    View.OnClickListener clickLeftSub = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String command = "736373303031";
            freebeeManager.writeApi(freebeeManager.api_turn_left, freebeeManager.hexStringToByteArray(command));
        }
    };

    /**
     * Moves forward one stage, rebinding both turn buttons each time. On stage 3 the label already
     * reads "set" and the press sends the clock instead.
     */
    View.OnClickListener setClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if (editTimeCount == 1) {
                textViewSet.setText(R.string.btn_next);
                textViewEditTimeWord.setText(R.string.edit_min);
                turnRight.setOnClickListener(clickRightMin);
                turnLeft.setOnClickListener(clickLeftMin);
                editTimeCount = 2;
                turnRight.setOnLongClickListener(clickRightMinLong);
                turnRight.setOnTouchListener(touchRightMinLong);
                turnLeft.setOnLongClickListener(clickLeftMinLong);
                turnLeft.setOnTouchListener(touchLeftMinLong);

                imageViewWatch.setImageResource(R.drawable.mec3_min_hand);
            } else if (editTimeCount == 2) {
                textViewSet.setText(R.string.btn_set);
                textViewEditTimeWord.setText(R.string.edit_sub);
                turnRight.setOnClickListener(clickRightSub);
                turnLeft.setOnClickListener(clickLeftSub);
                editTimeCount = 3;
                turnRight.setOnLongClickListener(clickRightSubLong);
                turnRight.setOnTouchListener(touchRightSubLong);
                turnLeft.setOnLongClickListener(clickLeftSubLong);
                turnLeft.setOnTouchListener(touchLeftSubLong);

                imageViewWatch.setImageResource(R.drawable.mec3_sub_hand);
            } else {
                // Sets check_status to 2 before the write, so the reply that readApi receives for
                // this write leads to SyncTimeActivity.
                check_status = 2;
                Calendar c = Calendar.getInstance();
                int year = c.get(Calendar.YEAR);
                int month = c.get(Calendar.MONTH);
                int day = c.get(Calendar.DAY_OF_MONTH);
                // HOUR_OF_DAY gives a 0–23 value, so the watch receives 24-hour time whatever the
                // phone's display setting.
                int hour = c.get(Calendar.HOUR_OF_DAY);
                int min = c.get(Calendar.MINUTE);
                int sec = c.get(Calendar.SECOND);

                // Nine bytes as 18 hex digits: 5A, the year as four digits, then one byte each for
                // month, day, hour, minute and second, then 5A. Calendar.MONTH counts from 0, so
                // one is added. For example, hour 14 becomes "0e" and minute 5 becomes "05".
                String command = "5A" + String.format("%04x", year) +
                        String.format("%02x", month + 1) +
                        String.format("%02x", day) +
                        String.format("%02x", hour) +
                        String.format("%02x", min) +
                        String.format("%02x", sec) +
                        "5A";


                freebeeManager.writeApi(freebeeManager.api_set_time, freebeeManager.hexStringToByteArray(command));
            }
    }
    };

    /**
     * Opens a 1–12 picker for the hour. The layout is re-inflated if it still has a parent,
     * because a view attached to an earlier dialog cannot be set on a new one.
     */
    View.OnClickListener hourClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if (mNumberPickerLayout == null || mNumberPickerView == null || mNumberPickerLayout.getParent() != null) {
                initNumberPickerView();
            }

            // Seeding with the current hour matters because onValueChange fires only on a change;
            // confirming without scrolling therefore keeps the old value.
            mNumberTmpStorage = mHour;
            int max = 12;
            int min = 1;
            // The range is set before the value because NumberPicker clamps setValue to its
            // current bounds. For example, a picker left at 0–59 could not hold 12 before
            // setMaxValue(12).
            mNumberPickerView.setMaxValue(max);
            mNumberPickerView.setMinValue(min);
            mNumberPickerView.setValue(mHour);
            new AlertDialog.Builder(EditTimeActivityImp.this)
                    .setView(mNumberPickerLayout)
                    .setTitle(getString(R.string.select_hour_title))
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mHour = mNumberTmpStorage;
                            textViewHour.setText("" + mHour);
                        }
                    })
                    .setNegativeButton(R.string.cancel, mOnCancelListener)
                    .create().show();
        }
    };

    /**
     * Same flow as the hour dialog with a 0–59 range for the minute.
     */
    View.OnClickListener minClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mNumberPickerLayout == null || mNumberPickerView == null || mNumberPickerLayout.getParent() != null) {
                initNumberPickerView();
            }
            mNumberTmpStorage = mMin;
            int max = 59;
            int min = 0;
            mNumberPickerView.setMaxValue(max);
            mNumberPickerView.setMinValue(min);
            mNumberPickerView.setValue(mMin);
            new AlertDialog.Builder(EditTimeActivityImp.this)
                    .setView(mNumberPickerLayout)
                    .setTitle(getString(R.string.select_min_title))
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mMin = mNumberTmpStorage;
                            textViewMin.setText("" + mMin);
                        }
                    })
                    .setNegativeButton(R.string.cancel, mOnCancelListener)
                    .create().show();
        }
    };

    /**
     * Same flow with a 0–59 range for the second.
     */
    View.OnClickListener secClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mNumberPickerLayout == null || mNumberPickerView == null || mNumberPickerLayout.getParent() != null) {
                initNumberPickerView();
            }
            mNumberTmpStorage = mSec;
            int max = 59;
            int min = 0;
            mNumberPickerView.setMaxValue(max);
            mNumberPickerView.setMinValue(min);
            mNumberPickerView.setValue(mSec);
            new AlertDialog.Builder(EditTimeActivityImp.this)
                    .setView(mNumberPickerLayout)
                    .setTitle(getString(R.string.select_sec_title))
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mSec = mNumberTmpStorage;
                            textViewSec.setText("" + mSec);
                        }
                    })
                    .setNegativeButton(R.string.cancel, mOnCancelListener)
                    .create().show();
        }
    };



    /**
     * Shows the set button when deviceReady posts message 1; initLayout and loadingHandler hide it
     * while the device is not connected.
     */
    Handler uikHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: //show set
                    setButton.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };
    /**
     * Shared negative-button handler for the picker dialogs; it only closes the dialog, so
     * mNumberTmpStorage is never copied.
     */
    private final DialogInterface.OnClickListener mOnCancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
        }
    };

    /**
     * Intent action string of the system Bluetooth settings screen, opened from the enable prompt.
     */
    private static final String ACTION_BLUETOOTH_SETTINGS = "android.settings.BLUETOOTH_SETTINGS";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_time_imp);
        initLayout();
    }

    /**
     * Prompts only when an adapter exists and is off; on devices with no adapter nothing is shown.
     * Because onResume calls this, returning from settings with Bluetooth still off prompts again.
     */
    private void checkBluetooth() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) {
            if (!mBluetoothAdapter.isEnabled()) {
                new AlertDialog.Builder(EditTimeActivityImp.this)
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
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkBluetooth();
        // The flag stays true only between onResume and onPause, so BLENotificationService can
        // tell whether an activity is in front.
        BLENotificationService.isFront = true;
    }

    @Override
    protected void onPause() {
        BLENotificationService.isFront = false;
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Leaving the screen drops the link; a return to this activity therefore does not
        // reconnect by itself, since initLayout runs only in onCreate.
        if(freebeeManager != null && freebeeManager.isConnect()){
            freebeeManager.disconnectDevice();
        }
        super.onStop();
    }

    /**
     * Builds the screen and starts the connection. freebeeManager gets its callback before any
     * connect call, so replies reach this activity. Loading message 1 is queued before any message
     * 2 from deviceReady, so the spinner opens before the close request arrives.
     */
    void initLayout() {
        SharedPreferences spectrePrefs = getSharedPreferences("SPECTRE", 0);
        spectrePrefs.edit().putBoolean("LuanchActivity", false).commit();
        // The fallback version string differs from the one readApi checks, so a device with no
        // stored version skips the sleep-window write.
        watchVersion = spectrePrefs.getString("watchversion", "MikeEllis-V03C");


        setButton = (ImageView) findViewById(R.id.buttonSet);
        setButton.setOnClickListener(setClickListener);

        textViewSet = (TextView) findViewById(R.id.textViewSet);
        imageViewWatch = (ImageView) findViewById(R.id.imageViewWatch);
        // getIntent().getExtras() is dereferenced, so every caller must start this activity with
        // an extras bundle.
        Bundle bundle = getIntent().getExtras();

        bundle.getBoolean("fromHelp", false);

        textViewDes = (TextView) findViewById(R.id.textViewDes);
        textViewTitle = (TextView) findViewById(R.id.textViewTitle);
        checkConnectTimer = new Timer();

        boolean isSetTime = false;
        if (isSetTime) {
            imageViewWatch.setVisibility(View.INVISIBLE);
            textViewDes.setVisibility(View.VISIBLE);
            textViewTitle.setText(R.string.help_title_to_editTime);
        }

        // Highlights a locale-specific tail of the instruction text. Offsets count from the end,
        // so in the default branch the span covers the three characters before the last one. Each
        // translation must be at least as long as its start offset, or setSpan throws.
        Spannable spannable = new SpannableString(getResources().getString(R.string.edit_time_string));
        if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
            spannable.setSpan(new BackgroundColorSpan(getResources().getColor(R.color.lightorange)), spannable.length()-18, spannable.length()-8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (Locale.getDefault().getLanguage().equalsIgnoreCase("fr")) {
            spannable.setSpan(new BackgroundColorSpan(getResources().getColor(R.color.lightorange)), spannable.length()-8, spannable.length()-1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (Locale.getDefault().getLanguage().equalsIgnoreCase("es")) {
            spannable.setSpan(new BackgroundColorSpan(getResources().getColor(R.color.lightorange)), spannable.length()-8, spannable.length()-1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (Locale.getDefault().getLanguage().equalsIgnoreCase("pt")) {
            spannable.setSpan(new BackgroundColorSpan(getResources().getColor(R.color.lightorange)), spannable.length()-8, spannable.length()-1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (Locale.getDefault().getLanguage().equalsIgnoreCase("sl")) {
            spannable.setSpan(new BackgroundColorSpan(getResources().getColor(R.color.lightorange)), spannable.length()-8, spannable.length()-1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (Locale.getDefault().getLanguage().equalsIgnoreCase("nl")) {
            spannable.setSpan(new BackgroundColorSpan(getResources().getColor(R.color.lightorange)), spannable.length()-10, spannable.length()-1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (Locale.getDefault().getLanguage().equalsIgnoreCase("cs")) {
            spannable.setSpan(new BackgroundColorSpan(getResources().getColor(R.color.lightorange)), spannable.length()-9, spannable.length()-1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (Locale.getDefault().getLanguage().equalsIgnoreCase("pl")) {
            spannable.setSpan(new BackgroundColorSpan(getResources().getColor(R.color.lightorange)), spannable.length()-6, spannable.length()-1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            spannable.setSpan(new BackgroundColorSpan(getResources().getColor(R.color.lightorange)), spannable.length()-4, spannable.length()-1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }



        textViewDes.setText(spannable);
        textViewHour = (TextView) findViewById(R.id.textViewHour);
        textViewMin = (TextView) findViewById(R.id.textViewMin);
        textViewSec = (TextView) findViewById(R.id.textViewSec);
        relativeLayoutHour = (RelativeLayout) findViewById(R.id.relativeLayoutHour);
        relativeLayoutHour.setOnClickListener(hourClickListener);
        relativeLayoutMin = (RelativeLayout) findViewById(R.id.relativeLayoutMin);
        relativeLayoutMin.setOnClickListener(minClickListener);
        relativeLayoutSec = (RelativeLayout) findViewById(R.id.relativeLayoutSec);
        relativeLayoutSec.setOnClickListener(secClickListener);

        Calendar.getInstance();
        // Initial picker values; they are shown in the text views but are not part of any command
        // written in this activity.
        mHour = 10;
        textViewHour.setText("" + mHour);
        mMin = 10;
        textViewMin.setText("" + mMin);
        mSec = 30;
        textViewSec.setText("" + mSec);

        Bundle bundleFromIntent = getIntent().getExtras();
        boolean fromDFU = bundleFromIntent.getBoolean("fromDFU", false);

        // getInstance returns the shared manager, and setCallback points its callbacks at this
        // activity instance.
        freebeeManager = FreebeeManager.getInstance(this);
        freebeeManager.setCallback(this);

        // Opens the loading spinner through loadingHandler, which dismisses any earlier dialog
        // before creating a new one.
        Message msg = new Message();
        msg.what = 1;
        loadingHandler.sendMessage(msg);

        textViewEditTimeWord = (TextView)findViewById(R.id.textViewEditTimeWord);
        textViewEditTimeWord.setText(R.string.edit_hour);

        turnRight = (ImageView) findViewById(R.id.turnRight);
        turnLeft = (ImageView) findViewById(R.id.turnLeft);
        stopRight = (Button) findViewById(R.id.stopRight);
        stopLeft = (Button)findViewById(R.id.stopLeft);
        // The turn buttons stay hidden until loadingHandler case 2 reveals them and binds the hour
        // listeners, so no command can be sent before the device is ready.
        turnRight.setVisibility(View.INVISIBLE);
        turnLeft.setVisibility(View.INVISIBLE);
        textViewSet.setText(R.string.btn_next);



        // Without a connection, the target MAC comes from two lookups: user id from preferences,
        // its device id, then that device's MAC. Both cursors are read right after moveToFirst, so
        // the rows must exist.
        if (!freebeeManager.isConnect()) {
            Log.i("ku","should be here");
            setButton.setVisibility(View.INVISIBLE);

            SharedPreferences settings = getSharedPreferences("SPECTRE",0);
            long userId = settings.getLong("USERID", 0);
            MyDBHelper dbhelper = new MyDBHelper(this);
            SQLiteDatabase db = dbhelper.getReadableDatabase();
            Cursor cursor = db.rawQuery("select userDeviceId from spectre_user where _id =?", new String[]{userId + ""});
            cursor.moveToFirst();
            String deviceId = cursor.getString(0);
            cursor.close();
            cursor = db.rawQuery("select deviceMac from spectre_device where _id =?", new String[]{deviceId + ""});
            cursor.moveToFirst();
            String deviceMac = cursor.getString(0);
            dbhelper.close();
            db.close();
            cursor.close();
            targetDev = deviceMac;


            // Coming from DFU, retrieval is delayed 2 s on a background thread by dfu_edit instead
            // of starting immediately.
            if(fromDFU){
                Log.i("EditTimeActivity","sleep");
                Thread t = new Thread(new dfu_edit());
                t.start();
            }  else {
                freebeeManager.retrieveDevice(deviceMac);
            }

        } else {
            Log.i("ku","dont be here");
            // Already connected: deviceReady runs directly, showing the set button, closing the
            // spinner and starting the poll.
            deviceReady();
        }
        backButton = (ImageView) findViewById(R.id.imageButtonBack);
        backButton.setOnClickListener(backClickListener);

        Bundle bundleIn = getIntent().getExtras();
        bundleIn.getBoolean("fromHelp", false);
        bundleIn.getBoolean("fromRegister", false);
        Boolean isFromDFU = bundleIn.getBoolean("fromDFU", false);
        // From DFU the back button is hidden, leaving set as the only way forward.
        if(isFromDFU){
            backButton.setVisibility(View.INVISIBLE);
        }

        // Builds the picker once up front; the dialog listeners rebuild it later only when it is
        // missing or still attached.
        initNumberPickerView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (freebeeManager != null) {
            freebeeManager.disconnectDevice();
        }
    }

    /**
     * Each call inflates a new picker and attaches a listener that mirrors every scroll into
     * mNumberTmpStorage.
     */
    private void initNumberPickerView() {
        mNumberPickerLayout = this.getLayoutInflater().inflate(R.layout.view_number_picker, null);
        mNumberPickerView = (NumberPicker) mNumberPickerLayout.findViewById(R.id.view_number_picker);
        mNumberPickerView.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                mNumberTmpStorage = newVal;
            }
        });
    }

    @Override
    public void getDevice(BluetoothDevice device) {

    }

    /**
     * Called when the manager has a usable connection. It resets the retry count, shows set, and
     * closes loading, which also reveals the turn buttons and may send the stopwatch command. It
     * then starts polling the link every 500 ms after a 500 ms delay.
     */
    @Override
    public void deviceReady() {
        bluetoothFailcount = 0;
        Message msg = new Message();
        msg.what = 1;
        uikHandler.sendMessage(msg);

        Message msgLoading = new Message();
        msgLoading.what = 2;
        loadingHandler.sendMessage(msgLoading);

        checkConnectTimer = new Timer();

        checkConnectTimer.schedule(new DataTask(), 500, 500);

        // After the reset flow's delayed reconnect, one command is written over the sgcode API.
        // The suspend spinner is closed and SyncTimeActivity opens with fromHelp set;
        // supendCommand is cleared first so later readiness does not repeat this.
        if (supendCommand == 1) {
            String command = "736731323334";
            Log.i("fa", "sgcode");
            freebeeManager.writeApi(freebeeManager.api_set_sgcode, freebeeManager.hexStringToByteArray(command));
            supendCommand = 0;
            Message supendMsg = new Message();
            supendMsg.what = 2;
            supendHandler.sendMessage(supendMsg);
            Intent intent = new Intent();
            intent.setClass(EditTimeActivityImp.this, SyncTimeActivity.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean("fromHelp", true);
            intent.putExtras(bundle);
            startActivity(intent);
            checkConnectTimer.cancel();
            finish();
        }
    }

    /**
     * Each failed lookup goes to loadingHandler case 3, which either retries with targetDev or
     * gives up after four retries.
     */
    @Override
    public void noDevice() {

        Message msg = new Message();
        msg.what = 3;
        loadingHandler.sendMessage(msg);

    }

    /**
     * Handles write replies. A set-time reply for the matching watch version writes the sleep
     * window, turn replies are only logged, and every other reply closes loading. Once set was
     * pressed, that reply disconnects and moves on.
     */
    @Override
    public void readApi(int apiCode, byte[] data) {
        Log.i("readApi", "" + apiCode + " " + FreebeeManager.byteArrayToＨexString(data) );
        // Lower-casing both sides makes the version match case-insensitive.
        if (apiCode == freebeeManager.api_set_time && watchVersion.toLowerCase().equals("MEI-V03D".toLowerCase())) { //set time complete
            //send set sleep time
            SharedPreferences settings = getSharedPreferences("SPECTRE", 0);
            // Defaults of 1, 21 and 9 apply when nothing is stored yet; writing them back below
            // persists the defaults.
            int sleepTimeCount = settings.getInt("SleepTimeCount", 1);
            int startHour = settings.getInt("StartSleepHour", 21);
            int endHour = settings.getInt("EndSleepHour", 9);

            if (sleepTimeCount == 1) {
                // The trailing byte is the low byte of the sum of all earlier bytes:
                // 0xC6+0x07+0x01 = 206, and the zero bytes add nothing. With start 21 (0x15) and
                // end 9 (0x09), 206+30 = 236 = 0xec, giving C6070115000900ec5A.
                String command = "C60701" + String.format("%02x", startHour) + "00"
                        + String.format("%02x", endHour) + "00"
                        + String.format("%02x", (206 + startHour + endHour) % 256) + "5A";
                freebeeManager.writeApi(freebeeManager.api_set_sleep, FreebeeManager.hexStringToByteArray(command));
            } else {
                // With the third byte 00, the base drops to 205 to keep the same byte-sum rule.
                String command = "C60700" + String.format("%02x", startHour) + "00"
                        + String.format("%02x", endHour) + "00"
                        + String.format("%02x", (205 + startHour + endHour) % 256) + "5A";
                freebeeManager.writeApi(freebeeManager.api_set_sleep, FreebeeManager.hexStringToByteArray(command));
            }

            settings.edit().putInt("SleepTimeCount", sleepTimeCount)
                    .putInt("StartSleepHour", startHour)
                    .putInt("EndSleepHour", endHour).commit();

        } else if (apiCode == freebeeManager.api_turn_right) {
            Log.i("api_turn_right", "YA");
        } else if (apiCode == freebeeManager.api_turn_left) {
            Log.i("api_turn_left", "YA");
        } else {
            // Closing loading also reveals the turn buttons and rebinds them to the hour
            // listeners.
            Message msg = new Message();
            msg.what = 2;
            loadingHandler.sendMessage(msg);

            // Before set is pressed, check_status is 0 or 1, so replies such as the one to the
            // stopwatch command only close loading here.
            if (check_status == 2) {
                freebeeManager.disconnectDevice();
                Bundle bundle = getIntent().getExtras();
                bundle.getBoolean("fromHelp", false);
                bundle.getBoolean("fromRegister", false);
                bundle.getBoolean("fromHelp1", false);
                boolean isDFU = bundle.getBoolean("fromDFU", false);
                boolean fromReset = bundle.getBoolean("fromReset", false);

                // A reset flow not yet reconnected disconnects, waits 2 s in supend_Thread and
                // reconnects; deviceReady then finishes the flow. Otherwise SyncTimeActivity opens
                // with fromDFU or fromHelp set and FLAG_ACTIVITY_CLEAR_TOP.
                if (fromReset && supendCommand == 0) {
                    Thread t = new Thread(new supend_Thread());
                    t.start();
                } else if(isDFU){
                    Intent intent = new Intent();
                    intent.setClass(EditTimeActivityImp.this, SyncTimeActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Bundle bundleD = new Bundle();
                    bundleD.putBoolean("fromDFU", true);
                    intent.putExtras(bundleD);
                    Log.i("EditTimeActivity", "fromDFU");
                    checkConnectTimer.cancel();
                    startActivity(intent);
                    finish();
                } else {
                    Intent intent = new Intent();
                    intent.setClass(EditTimeActivityImp.this, SyncTimeActivity.class);
                    Bundle bundleH = new Bundle();
                    bundleH.putBoolean("fromHelp", true);
                    intent.putExtras(bundleH);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Log.i("EditTimeActivity", "fromHelp");
                    checkConnectTimer.cancel();
                    startActivity(intent);
                    finish();
                }
            }
        }
    }

    /**
     * Runs on the main thread for each DataTask tick. When isConnect2 reports no link, it shows
     * loading, cancels the timer and retries through dfu_edit. Trace: with the counter at 0 or 1
     * it retries; at 2 it finishes.
     */
    private Handler checkConnectHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case 1:		//check connection
                    Log.i("check connect","begin");
                    if(!freebeeManager.isConnect2()){
                        if(checkConnectFailCounter < 2){
                            Log.i("check connect","no connect");
                            Message msg1 = new Message();
                            msg1.what = 1;
                            loadingHandler.sendMessage(msg1);

                            Thread t = new Thread(new dfu_edit());
                            t.start();
                            // Cancelling here stops further ticks during the retry; deviceReady
                            // starts a fresh timer if the reconnect succeeds.
                            checkConnectTimer.cancel();
                            checkConnectFailCounter++;
                        } else {
                            checkConnectTimer.cancel();
                            finish();
                        }
                    }

                    Log.i("check connect","over");
                    break;
            }
        }

    };

    /**
     * Spinner for the reset reconnect: message 1 replaces any open one, and message 2 from
     * deviceReady dismisses it.
     */
    private Handler supendHandler = new Handler() {


        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if ( supendDialog != null ) {
                        supendDialog.dismiss();
                    }
                    supendDialog = new ProgressDialog(EditTimeActivityImp.this);

                    supendDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    supendDialog.setMessage(EditTimeActivityImp.this.getString(R.string.loading));
                    supendDialog.setIndeterminate(true);
                    supendDialog.setCanceledOnTouchOutside(false);
                    supendDialog.show();
                    break;
                case 2:
                    if ( supendDialog != null ) {
                        supendDialog.dismiss();
                    }
                    break;
            }
        }
    };

    /**
     * Message 1 opens the spinner, 2 closes it and enables the turn buttons, and 3 handles a
     * failed device lookup.
     */
    private Handler loadingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:		//reopen loading
                    if ( loadingDialog != null ) {
                        loadingDialog.dismiss();
                    }
                    loadingDialog = new ProgressDialog(EditTimeActivityImp.this);

                    loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    loadingDialog.setMessage(EditTimeActivityImp.this.getString(R.string.loading));
                    loadingDialog.setIndeterminate(true);
                    loadingDialog.setCanceledOnTouchOutside(false);
                    loadingDialog.show();
                    break;
                case 2:		//close loading
                    turnRight.setVisibility(View.VISIBLE);
                    turnLeft.setVisibility(View.VISIBLE);

                    turnRight.setOnClickListener(clickRightHour);
                    turnLeft.setOnClickListener(clickLeftHour);
                    turnRight.setOnLongClickListener(clickRightHourLong);
                    turnRight.setOnTouchListener(touchRightHourLong);
                    turnLeft.setOnLongClickListener(clickLeftHourLong);
                    turnLeft.setOnTouchListener(touchLeftHourLong);
                    if (loadingDialog != null) {
                        // The stopwatch command is sent at most once: check_status moves from 0 to
                        // 1. It is skipped while a reset reconnect is pending, and only sent if a
                        // spinner was opened at least once.
                        if (check_status == 0 && supendCommand == 0) {
                            check_status = 1;
                            String command = "6E03FF705A";
                            freebeeManager.writeApi(freebeeManager.api_set_time_stopWatch, freebeeManager.hexStringToByteArray(command));
                        }
                        loadingDialog.dismiss();
                    }
                    break;
                case 3:		//no device found

                    // Trace: noDevice calls with counts 0, 1, 2 and 3 each retry and raise the
                    // count, so the fifth consecutive failure, seeing 4, shows the alert and
                    // resets the count.
                    if (bluetoothFailcount == 4) {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        bluetoothFailcount = 0;

                        new AlertDialog.Builder(EditTimeActivityImp.this)
                                .setTitle(getText(R.string.notice))
                                .setMessage(R.string.no_device_find)
                                .setPositiveButton(getText(R.string.confirm), null)
                                .show();
                    } else {
                        Log.i("EditTimeActivity", "reconnect to bluetooth " + bluetoothFailcount);
                        ++bluetoothFailcount;
                        setButton.setVisibility(View.INVISIBLE);
                        getSharedPreferences("SPECTRE", 0);

                        freebeeManager.retrieveDevice(targetDev);
                    }

                    break;
            }
        }
    };

    /**
     * Timer tasks run on the Timer's own thread, so the tick is posted to checkConnectHandler for
     * the UI work.
     */
    private class DataTask extends TimerTask {

        @Override
        public void run() {
            Message msg = new Message();
            msg.what = 1;
            checkConnectHandler.sendMessage(msg);
        }
    }

    /**
     * Set by the first back press and cleared 3 s later; a second press within that window moves
     * the task to the background instead of finishing.
     */
    private boolean exit = false;

    @Override
    public void onBackPressed() {

        if (exit) moveTaskToBack(true);
        else {
            Toast.makeText(this, R.string.press_back, Toast.LENGTH_SHORT).show();
            exit = true;
            Handler handler = new Handler() ;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    exit=false;
                }
            }, 3000);

        }
    }

    /**
     * Waits 2 s off the main thread, then marks the reconnect as pending before retrieving, so
     * deviceReady sees supendCommand as 1. The spinner is opened through supendHandler because
     * this thread cannot touch views.
     */
    public class supend_Thread implements Runnable {
        @Override
        public void run() {
            try {
                Thread.sleep(2000);
                Log.d("EditTimeActivity", "supend");

                supendCommand = 1;
                freebeeManager.retrieveDevice(targetDev);
                Message msg = new Message();
                msg.what = 1;
                supendHandler.sendMessage(msg);

            } catch (InterruptedException e) {
                Log.d("EditTimeActivity", "Thread error");
            }
        }
    }


    /**
     * Waits 2 s off the main thread, then asks the manager to retrieve targetDev again; readiness
     * or failure comes back through deviceReady or noDevice.
     */
    public class dfu_edit implements Runnable {
        @Override
        public void run() {
            try {
                Thread.sleep(2000 );
                Log.d("EditTimeActivity", "dfu_edit");
                freebeeManager.retrieveDevice(targetDev);
            } catch (InterruptedException e) {
                Log.d("EditTimeActivity", "Thread error");
            }
        }
    }

    /**
     * Repeats the left-turn command every 200 ms while the button is held. Each tick posts to the
     * UI thread, swaps in the stage's repeat listener, clicks, and restores the single-step
     * listener. The flag is checked again on the UI thread so a tick queued just before release
     * sends nothing.
     */
    public class longClickleft implements Runnable {
        @Override
        public void run() {
            try {
                Log.d("EditTimeActivity", "longClickRight");
                while(longPressLeft){
                    Thread.sleep(200);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (editTimeCount == 1) {
                                turnLeft.setOnClickListener(clickLeftHourPlus);
                                if(longPressLeft)
                                    turnLeft.performClick();
                                turnLeft.setOnClickListener(clickLeftHour);
                            } else if (editTimeCount == 2) {
                                turnLeft.setOnClickListener(clickLeftMinPlus);
                                if(longPressLeft)
                                    turnLeft.performClick();
                                turnLeft.setOnClickListener(clickLeftMin);
                            } else if (editTimeCount == 3) {
                                turnLeft.setOnClickListener(clickLeftSubPlus);
                                if(longPressLeft)
                                    turnLeft.performClick();
                                turnLeft.setOnClickListener(clickLeftSub);
                            }
                        }
                    });
                }
            } catch (InterruptedException e) {
                Log.d("EditTimeActivity", "longClickRight error");
            }
        }
    }

    /**
     * Sends the stop command for the current stage once a left long press ends, by installing the
     * stage's stop listener on stopLeft and calling performClick on the UI thread.
     */
    public class longClickLeftStop implements Runnable {
        @Override
        public void run() {
                Log.d("EditTimeActivity", "longClickLefttStop");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (editTimeCount == 1) {
                            stopLeft.setOnClickListener(clickLefttHourStop);
                            stopLeft.performClick();
                            stopLeft.setOnClickListener(clickRightHour);
                        } else if (editTimeCount == 2) {
                            stopLeft.setOnClickListener(clickLeftMinStop);
                            stopLeft.performClick();
                            stopLeft.setOnClickListener(clickRightMin);
                        } else if (editTimeCount == 3) {
                            stopLeft.setOnClickListener(clickLeftSubStop);
                            stopLeft.performClick();
                            stopLeft.setOnClickListener(clickRightSub);
                        }
                    }
                });
        }
    }

    /**
     * Right-side counterpart: chooses the stop command from editTimeCount at the moment the posted
     * runnable runs, then installs another listener on stopRight.
     */
    public class longClickRightStop implements Runnable {
        @Override
        public void run() {
            Log.d("EditTimeActivity", "longClickRightStop");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (editTimeCount == 1) {
                        stopRight.setOnClickListener(clickRightHourStop);
                        stopRight.performClick();
                        stopRight.setOnClickListener(clickRightHour);
                    } else if (editTimeCount == 2) {
                        stopRight.setOnClickListener(clickRightMinStop);
                        stopRight.performClick();
                        stopRight.setOnClickListener(clickRightMin);
                    } else if (editTimeCount == 3) {
                        stopRight.setOnClickListener(clickRightSubStop);
                        stopRight.performClick();
                        stopRight.setOnClickListener(clickRightSub);
                    }
                }
            });
        }
    }

    /**
     * Right-side repeat loop. A long press that began in one stage but continues after the stage
     * changes picks the new stage's command, because editTimeCount is read on every tick.
     */
    public class longClickRight implements Runnable {
        @Override
        public void run() {
            try {
                Log.d("EditTimeActivity", "longClickRight");
                while(longPressRight){
                    Thread.sleep(200);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (editTimeCount == 1) {
                                turnRight.setOnClickListener(clickRightHourPlus);
                                if(longPressRight)
                                    turnRight.performClick();
                                turnRight.setOnClickListener(clickRightHour);
                            } else if (editTimeCount == 2) {
                                turnRight.setOnClickListener(clickRightMinPlus);
                                if(longPressRight)
                                    turnRight.performClick();
                                turnRight.setOnClickListener(clickRightMin);
                            } else if (editTimeCount == 3) {
                                turnRight.setOnClickListener(clickRightSubPlus);
                                if(longPressRight)
                                    turnRight.performClick();
                                turnRight.setOnClickListener(clickRightSub);
                            }
                        }
                    });
                }
            } catch (InterruptedException e) {
                Log.d("EditTimeActivity", "longClickRight error");
            }
        }
    }
}
