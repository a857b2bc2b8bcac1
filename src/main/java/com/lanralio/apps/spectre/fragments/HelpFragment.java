/*
 * Builds a help screen that pages through help panels with a ViewPager and changes a title and a
 * set of bottom controls to match the page on screen. onCreateView reads the user id and stored
 * watch version from the "SPECTRE" preferences. It then wires the pager, its indicator and the
 * click listeners, shrinks text for German and Polish, moves the bottom controls above the system
 * navigation bar when there is one, and on API 23+ asks for storage write permission. After that,
 * pageChangeListener drives the screen: each page index sets the title, the visibility of
 * buttonBottom, buttonBottom2 and relativeLayoutBottom, and the listener buttonBottom carries. The
 * listeners send email, open a web page or start other activities, and several of them also open
 * the sliding menu.
 */
package com.lanralio.apps.spectre.fragments;

import android.Manifest;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.augustopicciani.drawablepageindicator.widget.DrawablePagerIndicator;
import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.newregisterActivity.MECConnectActivity;
import com.lanralio.apps.spectre.activities.EditTimeActivity;
import com.lanralio.apps.spectre.adapters.HelpPageAdapter;
import com.lanralio.apps.spectre.managers.FreebeeManager;
import com.lanralio.apps.spectre.update.DfuActivity;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.lang.reflect.Method;
import java.util.Locale;

/**
 * Of the FreebeeManager callbacks only readApi has a body; the other three do nothing when called.
 */
public class HelpFragment extends Fragment implements FreebeeManager.FreebeeManagerCallback {

    /**
     * onDestroyView disconnects this manager when it is non-null and connected.
     */
    FreebeeManager freebeeManager;
    /**
     * Set from "USERID" in onCreateView, falling back to 0 when nothing is stored.
     */
    private long userId = 0;
    private ProgressDialog loadingDialog;
    private long deviceId;
    /**
     * buttonBottom is one button reused on every page: onPageSelected rewrites its visibility,
     * text and listener, so its state reflects the last selected page. buttonBottom2 only gets
     * nothingClickListener, so showing it puts an inert button in that spot.
     */
    private Button buttonBottom, buttonBottom2;

    /**
     * Filled in onCreateView and read in the page 2 branch to decide whether the update button is
     * offered.
     */
    String watchVersion = "";
    Button buttonFeedback, buttonIM;
    /**
     * Holds the feedback and IM buttons. It is shown at creation and on page 0, hidden on pages 1
     * to 4 and 6, and page 5 leaves it as the previous page set it.
     */
    RelativeLayout relativeLayoutBottom;

    @Override
    public void getDevice(BluetoothDevice bluetoothDevice) {

    }

    @Override
    public void deviceReady() {

    }

    @Override
    public void noDevice() {

    }

    @Override
    public void readApi(int apiCode, byte[] value) {
        // Logs the API code followed by the value rendered as hex.
        Log.i("readApi",apiCode + " "+ FreebeeManager.byteArrayToＨexString(value));
    }

    /**
     * Dereferenced without a null check by the menu, find, update and reset listeners, so it must
     * be assigned before those buttons can be tapped.
     */
    public SlidingMenu mSlidingMenu;
    ImageButton btnMenu;
    private TextView textViewTitle;
    private ViewPager mViewPager;
    private HelpPageAdapter mAdapter;
    /**
     * Written by onPageSelected with the selected position.
     */
    private int pageIndex = 0;
    private ImageButton imageNothingButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The same private "SPECTRE" file is opened again below to store NotificationFlag.
        SharedPreferences settings = getActivity().getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
        userId = settings.getLong("USERID", 0);

        // Read once per view creation, so a version stored later takes effect only when the view
        // is built again.
        watchVersion = settings.getString("watchversion", "MikeEllis-V03C");

        View view = inflater.inflate(R.layout.fragment_help, container, false);
        textViewTitle = (TextView) view.findViewById(R.id.textViewTitle);
        btnMenu = (ImageButton)view.findViewById(R.id.imageButtonMenu);
        btnMenu.setOnClickListener(menuClickListener);
        mViewPager = (ViewPager) view.findViewById(R.id.viewpager);
        // The adapter gets the child fragment manager, which ties the fragments it manages to this
        // fragment rather than to the activity.
        FragmentManager fm = getChildFragmentManager();
        mAdapter = new HelpPageAdapter(fm);
        mViewPager.setAdapter(mAdapter);
        mViewPager.addOnPageChangeListener(pageChangeListener);
        DrawablePagerIndicator drawablePagerIndicator = (DrawablePagerIndicator) view.findViewById(R.id.drawableIndicator);
        drawablePagerIndicator.setViewPager(mViewPager);

        // ViewPager does not report its first page through onPageSelected, so the lines from here
        // to the locale check set up the page 0 state by hand: feedback text and listener, contact
        // title, both single buttons hidden and relativeLayoutBottom shown.
        buttonBottom = (Button)view.findViewById(R.id.buttonBottom);
        buttonBottom.setText(R.string.help_button_feedback);
        buttonBottom.setOnClickListener(feedbackClickListener);
        textViewTitle.setText(R.string.help_title_contact);

        buttonBottom2 = (Button)view.findViewById(R.id.buttonBottom2);
        buttonBottom2.setVisibility(View.INVISIBLE);
        buttonBottom2.setOnClickListener(nothingClickListener);

        imageNothingButton = (ImageButton)view.findViewById(R.id.imageNothingButton);
        imageNothingButton.setOnClickListener(nothingClickListener);


        relativeLayoutBottom = (RelativeLayout)view.findViewById(R.id.relativeLayoutBottom);
        buttonFeedback = (Button)view.findViewById(R.id.buttonFeedback);
        buttonIM = (Button)view.findViewById(R.id.buttonIM);
        buttonFeedback.setOnClickListener(feedbackClickListener);
        buttonIM.setOnClickListener(instructionListener);

        relativeLayoutBottom.setVisibility(View.VISIBLE);
        buttonBottom.setVisibility(View.INVISIBLE);

        // For German the title drops to 20 sp and both bottom buttons to 14 sp; for Polish only
        // the title changes. The one-argument setTextSize uses sp units.
        if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")){
            textViewTitle.setTextSize(20);
            buttonFeedback.setTextSize(14);
            buttonIM.setTextSize(14);
        } else {
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("pl")) {
                textViewTitle.setTextSize(20);
            }
        }
        // Each value is wrapped in "1" on both sides, so an empty country is logged as "11" and
        // stays visible in the log.
        Log.i("country", "1"+Locale.getDefault().getCountry()+"1");
        Log.i("language", "1"+Locale.getDefault().getLanguage()+"1");
        // Height of the system navigation bar in pixels from the platform dimen, or 0 when that
        // resource is not found.
        int navigationbar_heigt = get_navigationbar_heigt();
        DisplayMetrics dm = new DisplayMetrics();
        Boolean havsNavigationBar  = checkDeviceHasNavigationBar(getContext());
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int vHeight = dm.heightPixels;

        // Place the bottom controls just above the navigation bar
        if (navigationbar_heigt > 0 && havsNavigationBar) {
            // The top margin is screen height minus bar height minus 66 pixels. For example,
            // heightPixels 1920 and a 126 px bar give a margin of 1728. The same params object is
            // given to both buttonBottom and relativeLayoutBottom.
            RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            llp.setMargins(0, (vHeight - navigationbar_heigt - 66), 0, 0);
            buttonBottom.setLayoutParams(llp);
            // 20 dp converted for the current density; at 480 dpi that is 20 × 3 = 60 px.
            buttonBottom.setHeight(convertDpToPixel(20,getActivity()));
            buttonBottom.setTextSize(16);
            relativeLayoutBottom.setLayoutParams(llp);
        }

        // Runtime permission only exists from API 23. NotificationFlag is written as 1 with a
        // synchronous commit before the request, and request code 100 marks the result when it
        // comes back. The page 2 branch checks the same permission again.
        if (Build.VERSION.SDK_INT >= 23) {
            int permission = ActivityCompat.checkSelfPermission(getContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                SharedPreferences settings1 = getActivity().getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings1.edit();
                editor.putInt("NotificationFlag", 1).commit();
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
            }
        }
        return view;
    }

    /**
     * Starts from the framework's config_showNavigationBar boolean, false if that resource is
     * absent. It then reads the system property "qemu.hw.mainkeys": "1" forces false, "0" forces
     * true, and any other value or any exception keeps the resource result.
     */
    public static boolean checkDeviceHasNavigationBar(Context activity) {
        boolean hasNavigationBar = false;
        Resources rs = activity.getResources();
        int id = rs.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0) {
            hasNavigationBar = rs.getBoolean(id);
        }
        try {
            // SystemProperties is not public API, so it is reached by reflection; the null
            // receiver is not needed because get is static, and the class object passed in is
            // ignored.
            Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method m = systemPropertiesClass.getMethod("get", String.class);
            String navBarOverride = (String) m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
            if ("1".equals(navBarOverride)) {
                hasNavigationBar = false;
            } else if ("0".equals(navBarOverride)) {
                hasNavigationBar = true;
            }
        } catch (Exception e) {

        }
        return hasNavigationBar;
    }

    /**
     * Returns the raw dimen even on devices with no bar, which is why onCreateView also checks
     * checkDeviceHasNavigationBar.
     */
    public int get_navigationbar_heigt(){
        Resources resources = getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        return resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Disconnecting runs before super so the device link is closed while the fragment's views
     * still exist.
     */
    @Override
    public void onDestroyView() {
        if(freebeeManager!=null && freebeeManager.isConnect()) {
            freebeeManager.disconnectDevice();
        }
        super.onDestroyView();
    }

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            pageIndex = position;
            // Hiding first means pages that never touch buttonBottom, such as 1 and 3, keep it
            // hidden. Positions outside 0 to 6 get only this change.
            buttonBottom.setVisibility(View.INVISIBLE);
            switch (position) {
                // The net result on page 0 is that both single buttons are hidden and
                // relativeLayoutBottom is shown; buttonBottom still gets the feedback text and
                // listener.
                case 0:
                    buttonBottom2.setVisibility(View.VISIBLE);
                    textViewTitle.setText(R.string.help_title_contact);
                    buttonBottom.setVisibility(View.INVISIBLE);
                    buttonBottom.setText(R.string.help_button_feedback);
                    buttonBottom.setOnClickListener(feedbackClickListener);
                    textViewTitle.setTextColor(Color.WHITE);
                    buttonBottom.setVisibility(View.INVISIBLE);
                    buttonBottom2.setVisibility(View.INVISIBLE);
                    relativeLayoutBottom.setVisibility(View.VISIBLE);
                    break;
                // Page 1 shows only the inert buttonBottom2 in the bottom area.
                case 1:
                    textViewTitle.setText(R.string.help_title_version);
                    textViewTitle.setTextColor(Color.WHITE);
                    buttonBottom2.setVisibility(View.VISIBLE);
                    relativeLayoutBottom.setVisibility(View.INVISIBLE);
                    break;
                // Page 2 offers the firmware update through updateClickListener, unless one of the
                // checks below swaps it for the inert button.
                case 2:
                    textViewTitle.setText(R.string.help_title_firmware_update);
                    buttonBottom.setVisibility(View.VISIBLE);
                    buttonBottom2.setVisibility(View.INVISIBLE);
                    buttonBottom.setText(R.string.help_bottom_update);
                    buttonBottom.setOnClickListener(updateClickListener);
                    textViewTitle.setTextColor(Color.WHITE);
                    relativeLayoutBottom.setVisibility(View.INVISIBLE);
                    // The comparison ignores case. "MikeEllis-V03C" is also the default used when no
                    // "watchversion" is stored, so an unknown version hides the update button as
                    // well.
                    if(watchVersion.toLowerCase().equals("MikeEllis-V03C".toLowerCase()) || watchVersion.toLowerCase().equals("MikeEllis-V03C".toLowerCase())){
                        buttonBottom.setVisibility(View.INVISIBLE);
                        buttonBottom2.setVisibility(View.VISIBLE);
                    }
                    else if (Build.VERSION.SDK_INT >= 23) {
                        int permission = ActivityCompat.checkSelfPermission(getContext(),
                                Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        if (permission != PackageManager.PERMISSION_GRANTED) {
                            buttonBottom.setVisibility(View.INVISIBLE);
                            buttonBottom2.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                // The only page whose title is not white.
                case 3:
                    textViewTitle.setText(R.string.menu_notifications);
                    textViewTitle.setTextColor(0xFF414141);
                    buttonBottom2.setVisibility(View.VISIBLE);
                    relativeLayoutBottom.setVisibility(View.INVISIBLE);
                    break;
                // Page 4 turns buttonBottom into the find button, which opens MECConnectActivity
                // through editClickListener.
                case 4:
                    textViewTitle.setText(R.string.help_title_watches);
                    buttonBottom.setVisibility(View.VISIBLE);
                    buttonBottom.setText(R.string.help_button_find);
                    buttonBottom.setOnClickListener(editClickListener);
                    textViewTitle.setTextColor(Color.WHITE);
                    buttonBottom2.setVisibility(View.INVISIBLE);
                    relativeLayoutBottom.setVisibility(View.INVISIBLE);
                    break;
                // Page 5 sets neither the title color nor relativeLayoutBottom, so both keep what
                // the previous page left. Arriving from page 3, for example, the title keeps page
                // 3's color.
                case 5:
                    textViewTitle.setText(R.string.help_reset);
                    buttonBottom.setVisibility(View.VISIBLE);
                    buttonBottom2.setVisibility(View.INVISIBLE);
                    buttonBottom.setText(R.string.help_reset);
                    buttonBottom.setOnClickListener(resetClickListener);
                    break;
                // The instruction text and listener are attached but the button stays hidden, so
                // page 6 shows no bottom control at all.
                case 6:
                    textViewTitle.setText(R.string.help_title_terms);
                    textViewTitle.setTextColor(Color.WHITE);
                    buttonBottom.setVisibility(View.INVISIBLE);
                    buttonBottom.setText(R.string.instruction);
                    buttonBottom.setOnClickListener(instructionListener);
                    buttonBottom2.setVisibility(View.INVISIBLE);
                    relativeLayoutBottom.setVisibility(View.INVISIBLE);
                    break;
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mSlidingMenu.showMenu();
        }
    };

    View.OnClickListener instructionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the fixed web address with ACTION_VIEW and lets the system pick the app.
            Uri uri = Uri.parse("http://www.watchmaker.example/im");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    };

    View.OnClickListener feedbackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // setType is called twice and the second call wins, so the intent is sent as
            // "message/rfc822". The recipient comes from a string resource, and the subject and
            // body are empty.
            Intent Email = new Intent(Intent.ACTION_SEND);
            Email.setType("text/plain");
            Email.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.contact_email_europe)});
            Email.putExtra(Intent.EXTRA_SUBJECT, "");
            Email.putExtra(Intent.EXTRA_TEXT, "");
            Email.setType("message/rfc822");
            try {
                // If no app can take the chooser, the ActivityNotFoundException is caught and a
                // short toast is shown instead.
                startActivity(Intent.createChooser(Email, getString(R.string.send_email)));
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(getActivity(), getString(R.string.cant_send_email),
                        Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Starts MECConnectActivity with "fromHelp1" set to true, then opens the sliding menu behind
     * it.
     */
    View.OnClickListener editClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Bundle bundle=new Bundle();
            bundle.putBoolean("fromHelp1", true);
            Intent intent = new Intent(getActivity(), MECConnectActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
            mSlidingMenu.showMenu();
        }
    };

    /**
     * Same pattern as editClickListener but targets EditTimeActivity with the "fromHelp" key.
     */
    View.OnClickListener editClickListener2 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), EditTimeActivity.class);
            Bundle bundle=new Bundle();
            bundle.putBoolean("fromHelp", true);
            intent.putExtras(bundle);
            startActivity(intent);
            mSlidingMenu.showMenu();
        }
    };

    /**
     * Starts DfuActivity with "fromHelp" true; page 2 attaches this listener to buttonBottom.
     */
    View.OnClickListener updateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), DfuActivity.class);
            Bundle bundle=new Bundle();
            bundle.putBoolean("fromHelp", true);
            intent.putExtras(bundle);
            startActivity(intent);
            mSlidingMenu.showMenu();
        }
    };

    /**
     * Having a listener makes imageNothingButton and buttonBottom2 clickable, so taps on them are
     * taken and nothing happens.
     */
    View.OnClickListener nothingClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    /**
     * Starts EditTimeActivity with "fromReset" instead of "fromHelp", so the same activity can
     * tell the reset entry apart.
     */
    View.OnClickListener resetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), EditTimeActivity.class);
            Bundle bundle=new Bundle();
            bundle.putBoolean("fromReset", true);
            intent.putExtras(bundle);
            startActivity(intent);
            mSlidingMenu.showMenu();
        }
    };

    /**
     * Divides pixels by densityDpi / 160 and truncates toward zero; for example, 90 px at 240 dpi
     * gives 90 / 1.5 = 60 dp.
     */
    int convertPixelsToDp(int px, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dp = px / (metrics.densityDpi / 160f);
        return (int)dp;
    }
    /**
     * Multiplies by densityDpi / 160 and truncates; for example, 20 dp at 420 dpi gives 52.5,
     * returned as 52 px.
     */
    int convertDpToPixel(int dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return (int)px;
    }
}
