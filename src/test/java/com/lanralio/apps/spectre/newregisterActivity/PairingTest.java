/*
 * Runs pairing from the model choice against StandInWatch devices and checks what each outcome
 * stores, sends or shows. A Basic watch is confirmed by a press of its button and then receives
 * profile and settings frames. A Revolution search first finds nothing, then lists only the
 * Revolution watches on retry. An Impulse watch whose connection never answers is retried once
 * before a notice appears. Each step waits on a layout or on the screen finishing, since scanning
 * and connecting run asynchronously.
 */
package com.lanralio.apps.spectre.newregisterActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.database.Cursor;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanralio.apps.spectre.AppHarness;
import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.activities.EditTimeActivity;
import com.lanralio.apps.spectre.activities.SyncTimeActivity;
import com.lanralio.apps.spectre.watch.StandInWatch;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class PairingTest extends AppHarness {

    /**
     * Age from the birth date 20/05/1990 that registration stores: whole years since 1990, less
     * one while this year's birthday is still ahead.
     */
    private static int age() {
        Calendar today = Calendar.getInstance();
        int age = today.get(Calendar.YEAR) - 1990;
        Calendar birthday = Calendar.getInstance();
        birthday.set(today.get(Calendar.YEAR), Calendar.MAY, 20);
        return birthday.after(today) ? age - 1 : age;
    }

    /** Taps the watch with this address in the list of two that pairing found. */
    private static ListView pick(MECConnectActivity connect, String address) {
        ListView list = (ListView) connect.findViewById(R.id.listView);
        ListAdapter adapter = list.getAdapter();
        // Needs exactly two rows: only row 0's second line is compared with the address, and any
        // mismatch takes row 1.
        int position = ((TextView) adapter.getView(0, null, list).findViewById(android.R.id.text2))
                .getText().toString().equals(address) ? 0 : 1;
        list.performItemClick(adapter.getView(position, null, list), position, position);
        return list;
    }

    @Test
    public void aBasicWatchConfirmedByItsButtonIsStoredAndGetsProfileAndSettings() throws Exception {
        MECConnectActivity connect = choose(R.id.linearLayoutBasic);
        StandInWatch watch = new StandInWatch(StandInWatch.BASIC, "C0:11:22:33:16:55", "MikeEllis-V03C", 80);
        click(connect, R.id.imageViewNext);
        assertTrue(shown(connect, R.id.relativeLayoutSearching));
        // Finding the watch shows the security layout, which waits for the press on the watch.
        waitUntil(() -> shown(connect, R.id.relativeLayoutSecurity), 10000);

        watch.pressButton(1);
        waitUntil(connect::isFinishing, 5000);
        EditTimeActivity edit = next(EditTimeActivity.class);
        assertTrue(edit.getIntent().getExtras().getBoolean("fromRegister"));

        long userId = prefs().getLong("USERID", 0);
        assertTrue(prefs().getBoolean("ISREGISTER", false));
        assertEquals("MikeEllis-V03C", prefs().getString("watchversion", null));
        // The join checks both links: the device row points to the user, and the user row points
        // back to the device by id.
        Cursor device = query("select d._id, d.deviceMac, d.deviceUserId, u.userDeviceId from spectre_device d, spectre_user u where u._id = ?", "" + userId);
        assertEquals(1, device.getCount());
        assertEquals(watch.address, device.getString(1));
        assertEquals("" + userId, device.getString(2));
        assertEquals(device.getString(0), device.getString(3));

        // age() is computed when the test runs, so the expected frame follows the registered birth
        // date on any day.
        assertArrayEquals(bytes(0x63, 0x0A, 0x01, 170, 59, 0, 0, age(), 0, 0, 0x6D, 0x5A), watch.last(0x63));
        // registration stores one move-reminder window, 9 to 21, and a second from 9 to 21
        assertArrayEquals(bytes(0x6C, 0x07, 0x01, 9, 0, 21, 0, (9 + 116 + 21), 0x5A), watch.last(0x6C));
        // This frame sums to the same 116 + 9 + 21 as the 0x6C frame before it, since 0x6D + 7 + 0
        // and 0x6C + 7 + 1 are both 116.
        assertArrayEquals(bytes(0x6D, 0x07, 0x00, 9, 0, 21, 0, (9 + 116 + 21), 0x5A), watch.last(0x6D));
        // With an all-zero payload the checksum is just 0xAE + 5 = 0xB3.
        assertArrayEquals(bytes(0xAE, 0x05, 0, 0, 0, 0xB3, 0x5A), watch.last(0xAE));
        // 0xC6 + 7 + 1 = 206, and 21 + 206 + 9 = 236 fits without wrapping.
        assertArrayEquals(bytes(0xC6, 0x07, 0x01, 21, 0, 9, 0, (21 + 206 + 9) % 256, 0x5A), watch.last(0xC6));
    }

    @Test
    public void noWatchOffersRetryAndAPickedWatchInSuspendModeGetsTheTimeAtOnce() throws Exception {
        MECConnectActivity connect = choose(R.id.linearLayoutRevolution);
        click(connect, R.id.imageViewNext);
        // Before any StandInWatch exists, the scan ends on the no-watch layout with its retry
        // button.
        waitUntil(() -> shown(connect, R.id.relativeLayoutNoWatch), 10000);

        // Three watches now answer a scan, but only the two Revolution ones are listed for the
        // Revolution choice.
        new StandInWatch(StandInWatch.REVOLUTION, "C0:11:22:33:44:01", "MER-V03B", 60);
        StandInWatch mine = new StandInWatch(StandInWatch.REVOLUTION, "C0:11:22:33:44:02", "MER-V03B", 60);
        // The picked watch starts suspended; after pairing it has the time set, is no longer
        // suspended and is disconnected.
        mine.suspended = true;
        new StandInWatch(StandInWatch.BASIC, "C0:11:22:33:44:03", "MikeEllis-V03C", 60);
        click(connect, R.id.imageViewNowatchRetry);
        waitUntil(() -> shown(connect, R.id.relativeLayoutFound), 10000);

        assertEquals(2, ((ListView) connect.findViewById(R.id.listView)).getAdapter().getCount());
        pick(connect, mine.address);
        waitUntil(connect::isFinishing, 5000);

        next(SyncTimeActivity.class);
        assertEquals("Revolution", prefs().getString("Product", null));
        assertEquals(mine.address, query("select deviceMac from spectre_device").getString(0));
        assertTrue(mine.time.matches("\\d\\d:\\d\\d:\\d\\d"));
        assertTrue(!mine.suspended && !mine.connected());
    }

    @Test
    public void anImpulseWatchPickedButOutOfReachIsRetriedOnceThenNoticedWithTheListEmptied() throws Exception {
        MECConnectActivity connect = choose(R.id.linearLayoutImpulse);
        StandInWatch away = new StandInWatch(StandInWatch.IMPULSE, "C0:11:22:33:45:01", "MEI-V03D", 60);
        new StandInWatch(StandInWatch.IMPULSE, "C0:11:22:33:45:03", "MEI-V03D", 60);
        click(connect, R.id.imageViewNext);
        waitUntil(() -> shown(connect, R.id.relativeLayoutFound), 10000);

        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(away.address);
        // The interceptor swallows the connect, so the device never answers and only the simulated
        // state changes below drive the flow.
        shadowOf(device).setGattConnectionInterceptor(gatt -> { });
        ListView list = pick(connect, away.address);
        idle(10);
        // A first failure with status 133 leads to a second connect attempt, seen as a second GATT
        // on the device.
        shadowOf(device).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
        idle(10);
        assertEquals(2, shadowOf(device).getBluetoothGatts().size());
        // A second failure ends the retries: a notice shows, the list is emptied and the pairing
        // screen stays open.
        shadowOf(device).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
        idle(100);
        TextView notice = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(connect.getString(R.string.no_device_find), notice.getText().toString());
        assertEquals(0, list.getCount());
        assertFalse(connect.isFinishing());
    }

}
