/*
 * Lets the user set which of three functions, picture, music or find-device, is the BLE service's
 * command mode by swiping through a three-page ViewPager. The static BLEService.commandMode is
 * shared state: each confirm listener writes it and also persists it to the "SPECTRE" preferences
 * under "commandMode". onPageSelected shows the icon, title, panel and description for the page
 * index and rebinds buttonSet to that page's listener. Whether the page's mode is already active
 * decides the textViewSet label and whether relativeLayoutNext is visible. onCreate also starts
 * BLEService when no running instance is found.
 */
package com.lanralio.apps.spectre.newactivities2;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.adapters.SpecialPageAdapter;
import com.lanralio.apps.spectre.services.BLEService;

import java.util.ArrayList;
import java.util.List;

public class IMPSpecialSettingActivity extends AppCompatActivity {

    private static final int CAPTURE_MEDIA = 368;

    ViewPager viewPager;

    SpecialPageAdapter myPagerAdapter;

    ImageView imageViewMenu, imageViewCamera, imageViewMusic, imageViewFinder, buttonSet;
    TextView textViewCamera, textViewControl, textViewFinder, textViewCameraDes, textViewMusicDes, textViewFindDes, textViewSet;
    LinearLayout relativeLayoutCamera, relativeLayoutMusic, relativeLayoutFinder;
    RelativeLayout relativeLayoutNext;

    View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * Makes picture the active mode by updating the static field in memory and committing the same
     * value to preferences. commit writes synchronously, so the value is stored before the click
     * returns. The label then switches to function_select and relativeLayoutNext is hidden, which
     * is the same state shown for a page whose mode is already active.
     */
    View.OnClickListener photoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            BLEService.commandMode = BLEService.PICTURE;
            SharedPreferences settings = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
            settings.edit().putInt("commandMode", BLEService.PICTURE).commit();

            textViewSet.setText(R.string.function_select);
            relativeLayoutNext.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Same pattern for MUSIC; onPageSelected binds it to buttonSet on page 1.
     */
    View.OnClickListener musicClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            BLEService.commandMode = BLEService.MUSIC;
            SharedPreferences settings = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
            settings.edit().putInt("commandMode", BLEService.MUSIC).commit();

            textViewSet.setText(R.string.function_select);
            relativeLayoutNext.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Same pattern for FINDDEVICE; onPageSelected binds it to buttonSet on page 2.
     */
    View.OnClickListener findClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            BLEService.commandMode = BLEService.FINDDEVICE;
            SharedPreferences settings = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
            settings.edit().putInt("commandMode", BLEService.FINDDEVICE).commit();

            textViewSet.setText(R.string.function_select);
            relativeLayoutNext.setVisibility(View.INVISIBLE);
        }
    };


    /**
     * Page images in ViewPager order. Indexes 0, 1 and 2 must stay in step with the branches in
     * onPageSelected and with the photo, music and find listeners.
     */
    private static final int[] pictures = new int[]{
            R.drawable.speccial_camera,
            R.drawable.speccial_music,
            R.drawable.speccial_find_phone
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_impspecial_setting);

        viewPager = (ViewPager) findViewById(R.id.viewpager);

        imageViewMenu = (ImageView) findViewById(R.id.imageViewMenu);
        imageViewMenu.setOnClickListener(menuClickListener);

        imageViewCamera = (ImageView) findViewById(R.id.imageViewCamera);
        imageViewMusic = (ImageView) findViewById(R.id.imageViewMusic);
        imageViewFinder = (ImageView) findViewById(R.id.imageViewFinder);

        textViewCamera = (TextView) findViewById(R.id.textViewCamera);
        textViewControl = (TextView) findViewById(R.id.textViewControl);
        textViewFinder = (TextView) findViewById(R.id.textViewFinder);

        relativeLayoutCamera = (LinearLayout) findViewById(R.id.relativeLayoutCamera);
        relativeLayoutMusic = (LinearLayout) findViewById(R.id.relativeLayoutMusic);
        relativeLayoutFinder = (LinearLayout) findViewById(R.id.relativeLayoutFinder);

        buttonSet = (ImageView) findViewById(R.id.buttonSet);

        // The pager opens on page 0 and onPageSelected is not called for that first page, so the
        // camera page's state is set up here by hand.
        imageViewCamera.setVisibility(View.VISIBLE);
        imageViewMusic.setVisibility(View.INVISIBLE);
        imageViewFinder.setVisibility(View.INVISIBLE);

        textViewCamera.setVisibility(View.VISIBLE);
        textViewControl.setVisibility(View.INVISIBLE);
        textViewFinder.setVisibility(View.INVISIBLE);

        relativeLayoutCamera.setVisibility(View.VISIBLE);
        relativeLayoutMusic.setVisibility(View.INVISIBLE);
        relativeLayoutFinder.setVisibility(View.INVISIBLE);

        // Starts bound to the picture listener; onPageSelected rebinds it on each page change, so
        // this one view confirms all three modes.
        buttonSet.setOnClickListener(photoClickListener);

        textViewCameraDes = (TextView) findViewById(R.id.textViewCameraDes);
        textViewMusicDes = (TextView) findViewById(R.id.textViewMusicDes);
        textViewFindDes = (TextView) findViewById(R.id.textViewFindDes);

        textViewCameraDes.setVisibility(View.VISIBLE);
        textViewMusicDes.setVisibility(View.INVISIBLE);
        textViewFindDes.setVisibility(View.INVISIBLE);

        relativeLayoutNext = (RelativeLayout) findViewById(R.id.relativeLayoutNext);
        textViewSet = (TextView) findViewById(R.id.textViewSet);

        // Example: if commandMode is MUSIC on entry, page 0 shows the confirm label with
        // relativeLayoutNext visible, offering to switch to picture.
        if (BLEService.commandMode == BLEService.PICTURE) {
            textViewSet.setText(R.string.function_select);
            relativeLayoutNext.setVisibility(View.INVISIBLE);
        } else {
            textViewSet.setText(R.string.confirm);
            relativeLayoutNext.setVisibility(View.VISIBLE);
        }

        // Boxes the int resource ids into a List for the adapter.
        List<Integer> list = new ArrayList<>();
        for (int res : pictures)
            list.add(res);

        myPagerAdapter = new SpecialPageAdapter(this, list);
        viewPager.setAdapter(myPagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            // Each branch shows exactly one of the three icons, titles, panels and descriptions
            // for index i and hides the other two. An index outside 0 to 2 changes nothing, which
            // covers every page only while pictures holds three entries.
            @Override
            public void onPageSelected(int i) {
                Log.i("onPageSelected", i + "");

                if (i == 0) {
                    imageViewCamera.setVisibility(View.VISIBLE);
                    imageViewMusic.setVisibility(View.INVISIBLE);
                    imageViewFinder.setVisibility(View.INVISIBLE);

                    textViewCamera.setVisibility(View.VISIBLE);
                    textViewControl.setVisibility(View.INVISIBLE);
                    textViewFinder.setVisibility(View.INVISIBLE);

                    relativeLayoutCamera.setVisibility(View.VISIBLE);
                    relativeLayoutMusic.setVisibility(View.INVISIBLE);
                    relativeLayoutFinder.setVisibility(View.INVISIBLE);

                    buttonSet.setOnClickListener(photoClickListener);

                    textViewCameraDes.setVisibility(View.VISIBLE);
                    textViewMusicDes.setVisibility(View.INVISIBLE);
                    textViewFindDes.setVisibility(View.INVISIBLE);

                    // relativeLayoutNext is shown first and may be hidden again by the check
                    // below; the check decides its final state.
                    relativeLayoutNext.setVisibility(View.VISIBLE);
                    textViewSet.setVisibility(View.VISIBLE);

                    if (BLEService.commandMode == BLEService.PICTURE) {
                        textViewSet.setText(R.string.function_select);
                        relativeLayoutNext.setVisibility(View.INVISIBLE);
                    } else {
                        textViewSet.setText(R.string.confirm);
                        relativeLayoutNext.setVisibility(View.VISIBLE);
                    }

                } else if (i == 1) {
                    imageViewCamera.setVisibility(View.INVISIBLE);
                    imageViewMusic.setVisibility(View.VISIBLE);
                    imageViewFinder.setVisibility(View.INVISIBLE);

                    textViewCamera.setVisibility(View.INVISIBLE);
                    textViewControl.setVisibility(View.VISIBLE);
                    textViewFinder.setVisibility(View.INVISIBLE);

                    relativeLayoutCamera.setVisibility(View.INVISIBLE);
                    relativeLayoutMusic.setVisibility(View.VISIBLE);
                    relativeLayoutFinder.setVisibility(View.INVISIBLE);

                    textViewCameraDes.setVisibility(View.INVISIBLE);
                    textViewMusicDes.setVisibility(View.VISIBLE);
                    textViewFindDes.setVisibility(View.INVISIBLE);

                    buttonSet.setOnClickListener(musicClickListener);
                    relativeLayoutNext.setVisibility(View.VISIBLE);

                    // Page 1 compares against MUSIC: if music is already the mode, the label reads
                    // function_select and next is hidden; otherwise confirm is shown.
                    if (BLEService.commandMode == BLEService.MUSIC) {
                        textViewSet.setText(R.string.function_select);
                        relativeLayoutNext.setVisibility(View.INVISIBLE);
                    } else {
                        textViewSet.setText(R.string.confirm);
                        relativeLayoutNext.setVisibility(View.VISIBLE);
                    }

                } else if (i == 2) {
                    imageViewCamera.setVisibility(View.INVISIBLE);
                    imageViewMusic.setVisibility(View.INVISIBLE);
                    imageViewFinder.setVisibility(View.VISIBLE);

                    textViewCamera.setVisibility(View.INVISIBLE);
                    textViewControl.setVisibility(View.INVISIBLE);
                    textViewFinder.setVisibility(View.VISIBLE);

                    relativeLayoutCamera.setVisibility(View.INVISIBLE);
                    relativeLayoutMusic.setVisibility(View.INVISIBLE);
                    relativeLayoutFinder.setVisibility(View.VISIBLE);

                    textViewCameraDes.setVisibility(View.INVISIBLE);
                    textViewMusicDes.setVisibility(View.INVISIBLE);
                    textViewFindDes.setVisibility(View.VISIBLE);

                    buttonSet.setOnClickListener(findClickListener);

                    relativeLayoutNext.setVisibility(View.VISIBLE);
                    textViewSet.setVisibility(View.VISIBLE);

                    if (BLEService.commandMode == BLEService.FINDDEVICE) {
                        textViewSet.setText(R.string.function_select);
                        relativeLayoutNext.setVisibility(View.INVISIBLE);
                    } else {
                        textViewSet.setText(R.string.confirm);
                        relativeLayoutNext.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

        });

        // Starts BLEService only when the scan finds no running instance, so reopening this screen
        // does not send another start command to a service that is already up.
        if (!isMyServiceRunning(BLEService.class)) {
            Intent intentBLEService = new Intent(this, BLEService.class);
            startService(intentBLEService);
        }
    }

    /**
     * Scans the running-services list for an entry whose class name equals serviceClass's name. It
     * returns true at the first match and false if none match. Integer.MAX_VALUE places no limit
     * on how many entries are listed.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

}
