/*
 * Starts the app in Robolectric, its host here, outside the test run: the manifest's LAUNCHER
 * activity opens beside a stand-in watch that advertises, and each visible view of the screen is
 * printed with its id and text. Each argument then acts in turn: "id" taps that view, "id=text"
 * types into it, "wait:S" lets S seconds pass, "press" presses the watch's button; the screen
 * shown after each is printed.
 */
package com.lanralio.apps.spectre.watch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

public class Start {

    public static void main(String[] args) {
        System.setProperty("start.steps", String.join(" ", args));
        Result result = new JUnitCore().run(Request.method(App.class, "run"));
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Runs each service the app asked Android to start, as Android would; the tests use it too. */
    public static List<ServiceController<? extends Service>> runStartedServices(Application app) throws Exception {
        List<ServiceController<? extends Service>> started = new ArrayList<>();
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            // Android keeps one instance per service and calls onCreate only once, then
            // onStartCommand with a start id that grows with each request. Here each start intent
            // builds a new service instance and runs onCreate and onStartCommand with flags 0 and
            // start id 1.
            started.add(Robolectric.buildService(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Service.class), intent).create().startCommand(0, 1));
        }
        return started;
    }

    @RunWith(RobolectricTestRunner.class)
    public static class App {
        Application app;
        Activity screen;

        @Test
        public void run() throws Exception {
            app = RuntimeEnvironment.getApplication();
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            // The phone has a ringtone and sounds to play.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(20000, 0));
            String model = System.getProperty("watch", StandInWatch.BASIC);
            String version = model.equals(StandInWatch.BASIC) ? "MikeEllis-V03C"
                    : model.equals(StandInWatch.REVOLUTION) ? "MER-V03B" : "MEI-V03D";
            StandInWatch watch = new StandInWatch(model, "C0:11:22:33:44:55", version, 90);
            System.out.println("watch " + watch.name() + " advertising");
            open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
            for (String step : System.getProperty("start.steps").trim().split("\\s+")) {
                if (step.isEmpty()) {
                    continue;
                }
                System.out.println("> " + step);
                if (step.equals("press")) {
                    watch.pressButton(1);
                } else if (step.startsWith("wait:")) {
                    for (int i = 0; i < Integer.parseInt(step.substring(5)) * 50; i++) {
                        Thread.sleep(20);
                        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                    }
                } else {
                    String[] parts = step.split("=", 2);
                    View view = screen.findViewById(app.getResources().getIdentifier(parts[0], "id", app.getPackageName()));
                    if (parts.length == 2) {
                        ((TextView) view).setText(parts[1]);
                    } else {
                        view.performClick();
                    }
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                runStartedServices(app);
                Intent next = shadowOf(app).getNextStartedActivity();
                if (next != null && next.getComponent() != null) {
                    open(next);
                } else {
                    print();
                }
            }
        }

        void open(Intent intent) throws Exception {
            screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
            print();
        }

        void print() {
            System.out.println("== " + screen.getClass().getSimpleName());
            print(screen.getWindow().getDecorView());
        }

        void print(View view) {
            if (!view.isShown()) {
                return;
            }
            if (view.getId() > 0 && view.getId() >>> 24 == 0x7f) {
                String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
                System.out.println(app.getResources().getResourceEntryName(view.getId()) + " "
                        + view.getClass().getSimpleName() + text);
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    print(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}
