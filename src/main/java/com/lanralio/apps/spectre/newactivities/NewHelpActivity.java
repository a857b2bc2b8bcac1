/*
 * Shows the help menu, where each row opens another screen and the back arrow closes this one. The
 * firmware row takes two values from the "SPECTRE" preferences: the product, loaded once in
 * onCreate, and the watch version, read on each tap. From these it opens either a "firmware done"
 * screen or the update activity for that product. The back key must be pressed twice within three
 * seconds before the app's task is sent to the background.
 */
package com.lanralio.apps.spectre.newactivities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.update.DfuActivity;
import com.lanralio.apps.spectre.update.DfuActivityIMP;
import com.lanralio.apps.spectre.update.DfuActivityREV;

public class NewHelpActivity extends AppCompatActivity {
    ImageView imageViewMenu;
    RelativeLayout relativeLayoutService, relativeLayoutInstruction, relativeLayoutFirmware;
    RelativeLayout relativeLayoutChange, relativeLayoutReset, relativeLayoutTerms;
    RelativeLayout relativeLayoutPrivacy;
    /**
     * Empty until onCreate loads it, with "Basic" as the fallback. The firmware listener reads it,
     * and taps can only arrive after onCreate has finished, so the firmware row always sees the
     * loaded value.
     */
    String product = "";

    View.OnClickListener menuClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Closes only this screen and returns to whichever activity launched it.
            finish();
        }
    };

    View.OnClickListener serviceClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(NewHelpActivity.this, ServiceActivity.class);
            startActivity(intent);
        }
    };

    View.OnClickListener imClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(NewHelpActivity.this, InstructionActivity.class);
            startActivity(intent);
        }
    };

    View.OnClickListener changeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(NewHelpActivity.this, ChangeWatchActivity.class);
            Bundle bundle = new Bundle();
            // Passes a true "fromHelp1" flag in the extras, which the target screen can read to
            // know it was opened from here.
            bundle.putBoolean("fromHelp1", true);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    };

    View.OnClickListener resetClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(NewHelpActivity.this, ResetActivity.class);
            Bundle bundle = new Bundle();
            // ResetActivity calls getExtras() without a null check, so a bundle must be attached
            // when launching it, even if the flag were not needed.
            bundle.putBoolean("fromReset", true);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    };

    View.OnClickListener fwClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Mode 0 is MODE_PRIVATE. Every screen here shares the same "SPECTRE" file. If no
            // watch version is stored, the fallback string is used. For a Basic product that
            // fallback matches the Basic comparison below, so the done screen opens with no update
            // offered.
            SharedPreferences settings = getSharedPreferences("SPECTRE", 0);
            String watchVersion = settings.getString("watchversion", "MikeEllis-V03C");

            // Watches already on the current firmware skip the update screen
            if (product.equals("Basic")) {
                // Both sides are lowercased, so a stored version that differs only in letter case
                // still counts as current.
                if (watchVersion.toLowerCase().equals("MikeEllis-V03C".toLowerCase()) ||
                        watchVersion.toLowerCase().equals("MikeEllis-V03C".toLowerCase())) {
                    Intent intent = new Intent(NewHelpActivity.this, FirmwareDoneActivity.class);
                    startActivity(intent);

                } else {
                    // A Basic watch with any other version goes to DfuActivity. Revolution and
                    // Impulse below use their own update activities, DfuActivityREV and
                    // DfuActivityIMP.
                    Intent intent = new Intent(NewHelpActivity.this, DfuActivity.class);
                    startActivity(intent);
                }

            } else if(product.equals("Revolution")){

                // The fallback version read above matches neither Revolution string. So a
                // Revolution product with no stored version is sent to the update screen.
                if (watchVersion.toLowerCase().equals("MER-V03B".toLowerCase()) ||
                        watchVersion.toLowerCase().equals("JaneDoe-V03B".toLowerCase())) {
                    Intent intent = new Intent(NewHelpActivity.this, FirmwareDoneActivity.class);
                    startActivity(intent);

                } else {
                    Intent intent = new Intent(NewHelpActivity.this, DfuActivityREV.class);
                    startActivity(intent);
                }

            }else if (product.equals("Impulse")){
                if (watchVersion.toLowerCase().equals("MEI-V03D".toLowerCase()) ||
                        watchVersion.toLowerCase().equals("MEI-V03D".toLowerCase())) {
                    Intent intent = new Intent(NewHelpActivity.this, FirmwareDoneActivity.class);
                    startActivity(intent);

                } else {
                    Intent intent = new Intent(NewHelpActivity.this, DfuActivityIMP.class);
                    startActivity(intent);
                }
            } else {
                // Any product value other than the three known names skips the version check and
                // opens the done screen.
                Intent intent = new Intent(NewHelpActivity.this, FirmwareDoneActivity.class);
                startActivity(intent);
            }
        }
    };

    View.OnClickListener termsClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(NewHelpActivity.this, TermOfUseActivity.class);
            startActivity(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_help);

        imageViewMenu = (ImageView) findViewById(R.id.imageViewMenu);
        imageViewMenu.setOnClickListener(menuClickListener);

        relativeLayoutService = (RelativeLayout) findViewById(R.id.relativeLayoutService);
        relativeLayoutInstruction = (RelativeLayout) findViewById(R.id.relativeLayoutInstruction);
        relativeLayoutFirmware = (RelativeLayout) findViewById(R.id.relativeLayoutFirmware);

        relativeLayoutChange = (RelativeLayout) findViewById(R.id.relativeLayoutChange);
        relativeLayoutReset = (RelativeLayout) findViewById(R.id.relativeLayoutReset);
        relativeLayoutTerms = (RelativeLayout) findViewById(R.id.relativeLayoutTerms);
        relativeLayoutPrivacy = (RelativeLayout) findViewById(R.id.relativeLayoutPrivacy);

        relativeLayoutService.setOnClickListener(serviceClickListener);
        relativeLayoutInstruction.setOnClickListener(imClickListener);
        relativeLayoutFirmware.setOnClickListener(fwClickListener);

        relativeLayoutChange.setOnClickListener(changeClickListener);
        relativeLayoutReset.setOnClickListener(resetClickListener);
        relativeLayoutTerms.setOnClickListener(termsClickListener);

        SharedPreferences settings = getSharedPreferences("SPECTRE", 0);
        // When no product has been stored yet, "Basic" is assumed. This drives the firmware
        // branching above.
        product = settings.getString("Product", "Basic");
    }

    //-------exit application------------------
    private boolean exit = false;

    /**
     * The first press shows a toast and arms the exit flag. A second press while the flag is still
     * true calls moveTaskToBack(true), which sends the whole task to the background instead of
     * finishing this activity.
     */
    @Override
    public void onBackPressed() {
        if (exit) {
            moveTaskToBack(true);
        } else {
            Toast.makeText(this, R.string.press_back,
                    Toast.LENGTH_SHORT).show();
            exit = true;

            // A Handler created on the main thread clears the flag after 3 * 1000 = 3000 ms. For
            // example, presses at 0 s and 2 s background the app, while presses at 0 s and 4 s
            // show the toast twice.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    exit = false;
                }
            }, 3 * 1000);
        }

    }
}
