/*
 * Base class for Robolectric tests that drive the app's screens end to end. Before each test it
 * resets the app's static singletons and flags by reflection, so state from an earlier test cannot
 * leak in. It also enables the shadow Bluetooth adapter and gives media players a fixed length.
 * Helpers start activities through tracked controllers, follow the intents the app started, click
 * views and idle the main looper so posted work runs. Higher-level helpers chain these into
 * registration and pairing flows, or write a registered user directly into the database and
 * preferences. After each test, the Timer fields of any services it ran are cancelled.
 */
package com.lanralio.apps.spectre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.lanralio.apps.spectre.activities.LaunchActivity;
import com.lanralio.apps.spectre.activities.SyncTimeActivity;
import com.lanralio.apps.spectre.managers.FreebeeManager;
import com.lanralio.apps.spectre.newactivities.NewHelpActivity;
import com.lanralio.apps.spectre.newregisterActivity.MECConnectActivity;
import com.lanralio.apps.spectre.newregisterActivity.RegisterBirthdayActivity;
import com.lanralio.apps.spectre.newregisterActivity.RegisterGenderActivity;
import com.lanralio.apps.spectre.newregisterActivity.RegisterTallActivity;
import com.lanralio.apps.spectre.newregisterActivity.RegisterWeightActivity;
import com.lanralio.apps.spectre.newregisterActivity.SelectWatchActivity;
import com.lanralio.apps.spectre.utilities.MyDBHelper;
import com.lanralio.apps.spectre.watch.StandInWatch;
import com.lanralio.apps.spectre.watch.Start;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Runs the app's screens as a user would, with the phone's Bluetooth on. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    /**
     * The Robolectric application, which the helpers use for preferences, the database and started
     * intents.
     */
    protected Application app;
    /** The weight step of the last register(), left open below the model choice. */
    protected RegisterWeightActivity weightScreen;

    @Before
    public void freshApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The app's singletons outlive a test; each test starts as a new install.
        setStatic(FreebeeManager.class, "instance", null);
        // Clearing the cached helper makes the next getInstance build a new one against this
        // test's application.
        setStatic(MyDBHelper.class, "mInstance", null);
        setStatic(org.greenrobot.eventbus.EventBus.class, "defaultInstance", null);
        // Bluetooth is enabled before the test starts any activity.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The phone has a ringtone and sounds to play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(20000, 0));
        // Drops activities from the previous test, so resume() cannot drive a stale controller.
        controllers.clear();
        setStatic(com.lanralio.apps.spectre.managers.FreebeeManager2.class, "instance", null);
        // Each name must match a declared static field exactly. Otherwise getDeclaredField throws
        // NoSuchFieldException and the setup fails.
        for (String flag : new String[]{"isStart", "haveCall", "haveSMS", "haveSNS", "isFront"}) {
            setStatic(com.lanralio.apps.spectre.services.BLENotificationService.class, flag, false);
        }
        for (String flag : new String[]{"isStart", "music_open", "camera_front"}) {
            setStatic(com.lanralio.apps.spectre.services.BLEService.class, flag, false);
        }
        // commandMode is an int field, so it is reset to 0 rather than false.
        setStatic(com.lanralio.apps.spectre.services.BLEService.class, "commandMode", 0);
        setStatic(com.lanralio.apps.spectre.services.BLEService.class, "freebeeManager", null);
        setStatic(com.lanralio.apps.spectre.services.BLEBackupService.class, "isStart", false);
        // A fresh process has no service instance and no call state yet.
        setStatic(com.lanralio.apps.spectre.services.BLENotificationService.class, "bLENotificationService", null);
        setStatic(com.lanralio.apps.spectre.services.NotificationMonitorService.class, "isStart", false);
        // PhoneBroadcastReceiver keeps call tracking in statics. Clearing them makes the first
        // phone-state broadcast of a test look like the first one of the process.
        setStatic(com.lanralio.apps.spectre.helpers.PhoneBroadcastReceiver.class, "lastState", 0);
        setStatic(com.lanralio.apps.spectre.helpers.PhoneBroadcastReceiver.class, "callStartTime", null);
        setStatic(com.lanralio.apps.spectre.helpers.PhoneBroadcastReceiver.class, "isIncoming", false);
        setStatic(com.lanralio.apps.spectre.helpers.PhoneBroadcastReceiver.class, "savedNumber", null);
    }

    /**
     * Holds every service that runStartedServices ran, so stopServices can find its timers.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();

    /** Stops the services a test ran, with the timers they poll on. */
    @After
    public void stopServices() throws Exception {
        for (ServiceController<?> service : services) {
            // Only fields declared on the service's own class are searched, so Timer fields
            // inherited from a superclass are not cancelled here.
            for (Field field : service.get().getClass().getDeclaredFields()) {
                // Matches the field's declared type exactly, so a field typed as a Timer subclass
                // is skipped.
                if (field.getType() == Timer.class) {
                    field.setAccessible(true);
                    Timer timer = (Timer) field.get(service.get());
                    // A service may never have created its timer, so a null field is passed over.
                    if (timer != null) {
                        timer.cancel();
                    }
                }
            }
        }
        // Cleared so the next test starts with an empty list.
        services.clear();
    }

    /** Runs the services the app asked Android to start, as Android would. */
    protected List<Service> runStartedServices() throws Exception {
        List<Service> started = new ArrayList<>();
        for (ServiceController<? extends Service> service : Start.runStartedServices(app)) {
            // Recorded before returning so teardown can cancel the service's timers even if the
            // test fails afterwards.
            services.add(service);
            started.add(service.get());
        }
        return started;
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // getDeclaredField also finds private fields, and setAccessible lifts the access check.
        // The null target works only because the field is static.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected SharedPreferences prefs() {
        // Uses the same file name and mode as the app, so tests read and seed the app's own
        // settings.
        return app.getSharedPreferences("SPECTRE", 0);
    }

    protected Cursor query(String sql, String... args) {
        // The cursor is left on its first row, so callers can read columns at once. On an empty
        // result moveToFirst returns false and any column read throws. Callers close the cursor.
        Cursor cursor = MyDBHelper.getInstance(app).getReadableDatabase().rawQuery(sql, args);
        cursor.moveToFirst();
        return cursor;
    }

    protected static void idle(long ms) {
        // Advances the paused main looper's clock by ms and runs the tasks that fall due in that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the app's own timers and threads run, idling the main looper in step, until done. */
    protected static void waitUntil(BooleanSupplier done, long maxMs) throws InterruptedException {
        // Each round sleeps 20 ms of real time so background threads and Timers can progress, then
        // idles the looper 20 ms so main-thread posts catch up. With maxMs 10000, the test fails
        // on the round where waited reaches 10020, after about 500 rounds.
        for (long waited = 0; !done.getAsBoolean(); waited += 20) {
            if (waited > maxMs) {
                fail("still waiting after " + maxMs + " ms");
            }
            Thread.sleep(20);
            idle(20);
        }
    }

    /**
     * Maps each started activity to its controller so resume() can drive it later. It is static,
     * which is why freshApp clears it.
     */
    private static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() runs create, start, post-create, resume and visible, so the returned screen is
        // laid out and ready for clicks.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** Brings a screen back to the front, as when the screen above it finishes. */
    protected static void resume(Activity activity) {
        // pause() then resume() replays what an activity sees when it comes back to the top. The
        // activity must have come from start(), or the map lookup returns null and this throws.
        controllers.get(activity).pause().resume();
        idle(10);
    }

    /** Drags a finger across a view in steps of (dx, dy) pixels. */
    protected static void drag(View view, int steps, float dx, float dy) {
        long now = android.os.SystemClock.uptimeMillis();
        // All events share one down time and event time. The finger starts at (100, 100) in the
        // view's coordinates, so 5 steps of dx 30 end at (250, 100).
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int i = 1; i <= steps; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100 + i * dx, 100 + i * dy, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100 + steps * dx, 100 + steps * dy, 0));
    }

    /** Starts the activity the app started last, as Android would. */
    protected <T extends Activity> T next(Class<T> type) {
        // getNextStartedActivity removes each intent from the queue as it reads it. Intents
        // skipped for having another class are lost to later next() calls.
        Intent intent = shadowOf(app).getNextStartedActivity();
        while (intent != null && !type.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(app).getNextStartedActivity();
        }
        if (intent == null) {
            // fail throws, so start is reached only with a matching intent.
            fail("not started: " + type.getSimpleName());
        }
        return start(type, intent);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        // isShown is false if the view or any ancestor is not visible, so a test cannot click a
        // hidden control. The assertion message names the view's resource entry.
        assertEquals("visible " + activity.getResources().getResourceEntryName(id), true, view.isShown());
        view.performClick();
        // Gives work posted by the click 10 ms of looper time.
        idle(10);
    }

    protected static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).isShown();
    }

    /** The app as the launcher starts it. */
    protected Activity launch() throws Exception {
        // Resolves the launcher activity from the manifest, so tests start wherever the manifest
        // points.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    /** A new user registers from the start: Ada Lovelace, female, 20 May 1990, 5'7", 133 lb. */
    protected SelectWatchActivity register() throws Exception {
        // The cast holds only while "ISREGISTER" is unset; otherwise LaunchActivity finishes at
        // once and the name fields are never looked up.
        LaunchActivity launch = (LaunchActivity) launch();
        ((EditText) launch.findViewById(R.id.editTextFirstName)).setText("Ada");
        ((EditText) launch.findViewById(R.id.editTextLastName)).setText("Lovelace");
        click(launch, R.id.imageViewNext);
        RegisterGenderActivity gender = next(RegisterGenderActivity.class);
        click(gender, R.id.imageViewFemale);
        click(gender, R.id.imageViewNext);
        RegisterBirthdayActivity birthday = next(RegisterBirthdayActivity.class);
        ((DatePicker) birthday.findViewById(R.id.datePicker)).updateDate(1990, 4, 20);
        click(birthday, R.id.imageViewNext);
        RegisterTallActivity tall = next(RegisterTallActivity.class);
        click(tall, R.id.imageViewFT);
        click(tall, R.id.imageViewNext);
        RegisterWeightActivity weight = next(RegisterWeightActivity.class);
        click(weight, R.id.imageViewLB);
        click(weight, R.id.imageViewNext);
        // Kept so tests can inspect or resume the weight step after the flow has moved on.
        weightScreen = weight;
        return next(SelectWatchActivity.class);
    }

    /** Registers, chooses the watch model (a LinearLayout id) and opens the pairing screen. */
    protected MECConnectActivity choose(int model) throws Exception {
        SelectWatchActivity select = register();
        click(select, model);
        // The model view's click must start MECConnectActivity, or next() fails.
        return next(MECConnectActivity.class);
    }

    /** Registers, chooses the model and pairs the watch, the only one about; Basic confirms by button. */
    protected void pair(int model, StandInWatch watch) throws Exception {
        MECConnectActivity connect = choose(model);
        click(connect, R.id.imageViewNext);
        if (watch.model.equals(StandInWatch.BASIC)) {
            // Only for the Basic model does the harness wait for the security panel and then press
            // the watch's button once. For other models it goes straight to waiting for the screen
            // to finish.
            waitUntil(() -> shown(connect, R.id.relativeLayoutSecurity), 10000);
            watch.pressButton(1);
        }
        // Pairing counts as done once the pairing screen finishes itself, within 10 s.
        waitUntil(connect::isFinishing, 10000);
    }

    /** A user registered and paired with the watch, as registration and pairing leave them. */
    protected long pairedWith(StandInWatch watch, String product) {
        // Writes the rows directly, skipping the screens: a user row, then a device row pointing
        // at the user, then the user's userDeviceId pointing back at the device.
        SQLiteDatabase db = MyDBHelper.getInstance(app).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("userName", "Ada,Lovelace");
        values.put("birth", "20/05/1990");
        values.put("gender", "1");
        values.put("units", "0");
        values.put("height", "170");
        values.put("weight", "60");
        values.put("stride", "0");
        values.put("stride_default", "1");
        // insert returns the new row id, which the device row stores as text.
        long userId = db.insert("spectre_user", null, values);
        values.clear();
        values.put("deviceMac", watch.address);
        values.put("deviceName", watch.name());
        values.put("deviceUserId", "" + userId);
        long deviceId = db.insert("spectre_device", null, values);
        values.clear();
        values.put("userDeviceId", "" + deviceId);
        db.update("spectre_user", values, "_id=?", new String[]{"" + userId});
        // A true "ISREGISTER" makes LaunchActivity go straight to the main screen. The other keys
        // set the product and watch version and seed one pair of hours (9 and 21) and one pair of
        // sleep hours (21 and 9). commit() makes them visible before the test launches anything.
        prefs().edit().putBoolean("ISREGISTER", true).putLong("USERID", userId).putString("Product", product)
                .putString("ProductC", product).putString("watchversion", watch.version)
                .putInt("TimeCount", 1).putInt("StartHour0", 9).putInt("EndHour0", 21)
                .putInt("StartHour1", 9).putInt("EndHour1", 21).putInt("SleepTimeCount", 1)
                .putInt("StartSleepHour", 21).putInt("EndSleepHour", 9).commit();
        return userId;
    }

    /** The main screen, as the launcher opens it for a registered user. */
    protected SyncTimeActivity mainScreen() throws Exception {
        // With the flag set, launch() runs LaunchActivity, which starts SyncTimeActivity and
        // finishes; next() then picks up that intent.
        launch();
        return next(SyncTimeActivity.class);
    }

    /** Hands a finished screen's result back to the screen that started it. */
    protected static void returnTo(Activity parent, Activity child) {
        // receiveResult matches the child's starting intent to the request the parent made, so the
        // parent's onActivityResult receives the right request code with the child's result.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle(10);
    }

    /** Taps a time field and picks the hour in the time dialog it opens. */
    protected static void pickHour(Activity screen, int field, int hour) {
        click(screen, field);
        // The click must have opened a TimePickerDialog, or this cast fails.
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The minutes are always set to 0.
        dialog.updateTime(hour, 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
    }

    /** The frame bytes written as ints. */
    protected static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // The cast keeps the low eight bits, so 0xFF becomes -1 and 256 becomes 0.
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    protected static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // %X formats a negative byte as its unsigned value, so each byte gives two upper-case
            // digits; bytes(0x0A, 0xFF) gives "0AFF".
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    /** Turns a number picker to the value, as a swipe does. */
    protected static void pickNumber(NumberPicker picker, int value) {
        int old = picker.getValue();
        picker.setValue(value);
        // setValue does not notify the listener, so the listener is called directly with the old
        // and new values, as a swipe would.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
    }

    protected NewHelpActivity helpMenu() throws Exception {
        // Opens the main screen for a registered user, then taps Help in its menu.
        click(mainScreen(), R.id.textViewMenuHelp);
        return next(NewHelpActivity.class);
    }
}
