package com.lanralio.apps.spectre.newactivities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.widget.DatePicker;
import android.widget.EditText;

import com.lanralio.apps.spectre.AppHarness;
import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.activities.SyncTimeActivity;
import com.lanralio.apps.spectre.watch.StandInWatch;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ProfileTest extends AppHarness {

    @Test
    public void anEditedProfileIsSavedAndSentToTheWatch() throws Exception {
        StandInWatch watch = new StandInWatch(StandInWatch.REVOLUTION, "C0:11:22:33:19:55", "MER-V03B", 80);
        long userId = pairedWith(watch, "Revolution");
        SyncTimeActivity main = mainScreen();
        click(main, R.id.textViewMenuProfile);
        MyProfileActivity profile = next(MyProfileActivity.class);
        // The form opens showing the stored first name.
        assertEquals("Ada", ((EditText) profile.findViewById(R.id.editTextFirstName)).getText().toString());

        ((EditText) profile.findViewById(R.id.editTextFirstName)).setText("Grace");
        ((EditText) profile.findViewById(R.id.editTextLastName)).setText("Hopper");
        click(profile, R.id.imageViewMale);

        click(profile, R.id.textViewBirthdayContent);
        MyBirthdayActivity birthday = next(MyBirthdayActivity.class);
        ((DatePicker) birthday.findViewById(R.id.datePicker)).updateDate(1986, 11, 9);
        click(birthday, R.id.imageViewNext);
        returnTo(profile, birthday);

        click(profile, R.id.textViewHeightContent);
        MyHeightActivity height = next(MyHeightActivity.class);
        // Dragging the tall image sets the height that is later saved and sent as 175.
        drag(height.findViewById(R.id.imageViewTall), 5, 0, 11);
        click(height, R.id.imageViewNext);
        returnTo(profile, height);

        click(profile, R.id.textViewWeightContent);
        MyWeightActivity weight = next(MyWeightActivity.class);
        // Choosing pounds is saved as units 1, while the weight is still stored and sent as 59.
        click(weight, R.id.imageViewLB);
        click(weight, R.id.imageViewNext);
        returnTo(profile, weight);

        click(profile, R.id.imageViewConfirm);
        waitUntil(profile::isFinishing, 5000);

        Calendar today = Calendar.getInstance();
        // The age is the current year minus 1986, one less when today falls in December before the
        // 9th.
        int age = today.get(Calendar.YEAR) - 1986 - (today.get(Calendar.MONTH) == Calendar.DECEMBER && today.get(Calendar.DAY_OF_MONTH) < 9 ? 1 : 0);
        // Height 175 and weight 59 sit at bytes 3 and 4, and the computed age at byte 7.
        assertArrayEquals(bytes(0x63, 0x0A, 0x01, 175, 59, 0, 0, age, 0, 0, 0x6D, 0x5A), watch.last(0x63));
        // Confirming also sends 0x6C, 0x6D and 0xAE frames.
        assertTrue(watch.last(0x6C) != null && watch.last(0x6D) != null && watch.last(0xAE) != null);
        Cursor user = query("select userName, gender, birth, units, height, weight from spectre_user where _id=?", "" + userId);
        // The first and last names are stored as one comma-joined value, and choosing male stores
        // gender 0.
        assertEquals("Grace,Hopper", user.getString(0));
        assertEquals("0", user.getString(1));
        assertEquals("09/12/1986", user.getString(2));
        assertEquals("1", user.getString(3));
        assertEquals("175", user.getString(4));
        assertEquals("59", user.getString(5));
    }

    @Test
    public void anEmptyFirstNameIsRefusedAndNothingIsSent() throws Exception {
        StandInWatch watch = new StandInWatch(StandInWatch.REVOLUTION, "C0:11:22:33:19:55", "MER-V03B", 80);
        pairedWith(watch, "Revolution");
        click(mainScreen(), R.id.textViewMenuProfile);
        MyProfileActivity profile = next(MyProfileActivity.class);
        ((EditText) profile.findViewById(R.id.editTextFirstName)).setText("");
        click(profile, R.id.imageViewConfirm);
        idle(1000);
        // Confirming with an empty first name shows a dialog and keeps the form open.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(profile.isFinishing());
        // No 0x63 frame reached the watch.
        assertNull(watch.last(0x63));
    }
}
