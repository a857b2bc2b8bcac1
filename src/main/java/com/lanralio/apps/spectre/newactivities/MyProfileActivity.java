/*
 * Edits the signed-in user's profile (name, gender, birthday, height, weight) and pushes it to a
 * paired wearable over Bluetooth before saving it. onCreate loads the row for the user id in the
 * "SPECTRE" preferences from the spectre_user table, and three picker screens return new values
 * through onActivityResult. Confirm validates the form, looks up the device MAC and asks
 * FreebeeManager to connect. deviceReady then saves the row and starts a chain in readApi where
 * each acknowledged write triggers the next: settings, two time ranges, stride, then disconnect
 * and finish. loadingHandler runs the spinner, the single reconnect retry and closing the screen.
 */
package com.lanralio.apps.spectre.newactivities;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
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
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.managers.FreebeeManager;
import com.lanralio.apps.spectre.utilities.MyDBHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class MyProfileActivity extends AppCompatActivity implements FreebeeManager.FreebeeManagerCallback{
    /**
     * Assigned only when confirm passes validation or on the retry in loadingHandler; deviceReady
     * and readApi call writeApi on it, so they rely on one of those having run first.
     */
    FreebeeManager freebeeManager;
    private static final String ACTION_BLUETOOTH_SETTINGS = "android.settings.BLUETOOTH_SETTINGS";
    private ProgressDialog loadingDialog;

    ImageView imageViewMenu, imageViewConfirm,imageViewMale,imageViewFemale;
    EditText editTextFirstName,editTextLastName;
    TextView textViewBirthdayContent,textViewHeightContent,textViewWeightContent;
    /**
     * Gender 0 shows the male icon selected and any other value the female one; unit 0 means
     * metric display, any other value means imperial.
     */
    int gender=0;
    int unit=0;
    int height=170;
    int weight=60;
    /**
     * Imperial height in inches and weight in pounds, kept in SharedPreferences rather than the
     * database; the default 67 is shown as 5'7".
     */
    int heightF=67;
    int weightF=133;
    String birthdayStr="";
    Calendar mCalendar = Calendar.getInstance();
    /**
     * Counts failed connection attempts for one confirm, so noDevice triggers a single retry
     * before the error dialog.
     */
    int bluetoothFailcount=0;
    /**
     * MAC looked up on confirm, kept so the retry in loadingHandler can reconnect without querying
     * the database again.
     */
    String devMac2="";
    /**
     * Stride values are loaded in onCreate and written back unchanged in deviceReady; readApi uses
     * check_stride to pick which stride command to send.
     */
    int stride=0;
    int check_stride=1;
    /**
     * Read from the "TimeCount" preference in onCreate; readApi compares it against 1 and 2 to
     * choose the flag byte and trailing byte of each time command.
     */
    int timeCount=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profile);
        imageViewMenu=(ImageView)findViewById(R.id.imageViewMenu);
        imageViewMenu.setOnClickListener(menuClickListener);
        final SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
        long userId=settings.getLong("USERID", 0);

        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getReadableDatabase();
        // moveToFirst's result is not checked, so a spectre_user row must exist for the stored
        // USERID.
        Cursor cursor = db.rawQuery("select userName,gender,birth,units,height,weight,stride,stride_default" +
                " from spectre_user where _id =?", new String[]{ "" + userId });
        cursor.moveToFirst();
        String name = cursor.getString(0);//user Name

        // Every column is read as a string and parsed with Integer.valueOf, so each must hold
        // digits; a null or empty value would throw.
        gender=Integer.valueOf(cursor.getString(1));//user gender
        birthdayStr= cursor.getString(2);//user birthday
        unit=Integer.valueOf(cursor.getString(3));//user unit
        height=Integer.valueOf(cursor.getString(4));//user height
        weight=Integer.valueOf(cursor.getString(5));//user weight
        stride=Integer.valueOf(cursor.getString(6));
        // A stored stride of 0 becomes 100, and deviceReady later saves 100 back to the row.
        if(stride==0){
            stride=100;
        }
        check_stride=Integer.valueOf(cursor.getString(7));
        db.close();
        dbhelper.close();
        cursor.close();

        // Preference values win over the field defaults, so imperial figures survive between
        // visits once confirm has stored them.
        heightF=(settings.getInt("heightF",heightF));
        weightF=(settings.getInt("weightF",weightF));

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        editTextFirstName=(EditText)findViewById(R.id.editTextFirstName);
        editTextLastName=(EditText)findViewById(R.id.editTextLastName);
        ArrayList<String> nameAL = new ArrayList<String>();
        // The name is stored as first and last joined by a comma (see deviceReady): "Ann,Lee"
        // fills both fields, while "Ann" or an empty string fills only the first and clears the
        // last.
        nameAL = new ArrayList<String>(Arrays.asList(name.split(",")));
        Log.i("nameAL",""+ nameAL.size());
        if(nameAL.size()==2)
        {
            editTextFirstName.setText(nameAL.get(0));
            editTextLastName.setText(nameAL.get(1));
        }
        else
        {
            editTextFirstName.setText(nameAL.get(0));
            editTextLastName.setText("");
        }

        imageViewMale=(ImageView)findViewById(R.id.imageViewMale);
        imageViewFemale=(ImageView)findViewById(R.id.imageViewFemale);
        imageViewMale.setOnClickListener(maleClickListener);
        imageViewFemale.setOnClickListener(femaleClickListener);
        if(gender==0){
            imageViewMale.setImageResource(R.drawable.man_icon_select);
            imageViewFemale.setImageResource(R.drawable.girl_icon);
        }else{
            imageViewMale.setImageResource(R.drawable.man_icon);
            imageViewFemale.setImageResource(R.drawable.girl_icon_select);
        }

        textViewBirthdayContent=(TextView)findViewById(R.id.textViewBirthdayContent);
        textViewBirthdayContent.setOnClickListener(birthdayClickListener);
        mCalendar= new GregorianCalendar();
        // Birthdays are stored as dd/MM/yyyy and shown with dots, so "05/03/1990" appears as
        // "05.03.1990"; deviceReady converts the dots back to slashes.
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
        Date birthday= null;
        try {
            birthday = formatter.parse(birthdayStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        mCalendar.setTime(birthday);
        textViewBirthdayContent.setText(formatter.format(mCalendar.getTime()).replace("/","."));

        textViewHeightContent=(TextView)findViewById(R.id.textViewHeightContent);

        textViewWeightContent=(TextView) findViewById(R.id.textViewWeightContent);
        if(unit==0){
            textViewHeightContent.setText(height+getString(R.string.cm)); //+"cm"
            textViewWeightContent.setText(weight+getString(R.string.kg));
        }else{
            // Inches are split into feet and inches by integer division and remainder: 67 / 12 =
            // 5, 67 % 12 = 7, shown as 5'7".
            textViewHeightContent.setText(heightF/12+"'"+heightF%12+getString(R.string.feet));
            textViewWeightContent.setText(weightF+getString(R.string.lbs));
        }
        textViewHeightContent.setOnClickListener(heightClickListener);
        textViewWeightContent.setOnClickListener(weightClickListener);

        imageViewConfirm=(ImageView)findViewById(R.id.imageViewConfirm);
        imageViewConfirm.setOnClickListener(confirmClickListener);
        timeCount=settings.getInt("TimeCount", 0);
    }
    View.OnClickListener menuClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * Does nothing when the device has no Bluetooth adapter; when Bluetooth is off it offers to
     * open the system Bluetooth settings. Runs on every onResume, so the prompt reappears after
     * returning from settings with Bluetooth still off.
     */
    private void checkBluetooth(){
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!(mBluetoothAdapter == null)) {
            if (!mBluetoothAdapter.isEnabled()) {
                new AlertDialog.Builder(this)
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

    View.OnClickListener birthdayClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Bundle bundle = new Bundle();
            bundle.putString("birthday",birthdayStr);
            Intent intent = new Intent(MyProfileActivity.this, MyBirthdayActivity.class);
            intent.putExtras(bundle);
            // Request codes 666, 777 and 888 are matched in onActivityResult to tell the birthday,
            // height and weight results apart.
            startActivityForResult(intent, 666);
        }
    };
    View.OnClickListener heightClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Bundle bundle = new Bundle();
            bundle.putInt("Unit",unit);
            bundle.putInt("height",height);
            bundle.putInt("heightF",heightF);
            Intent intent = new Intent(MyProfileActivity.this, MyHeightActivity.class);
            intent.putExtras(bundle);
            startActivityForResult(intent, 777);
        }
    };
    View.OnClickListener weightClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Bundle bundle = new Bundle();
            bundle.putInt("Unit",unit);
            bundle.putInt("weight",weight);
            bundle.putInt("weightF",weightF);
            Intent intent = new Intent(MyProfileActivity.this, MyWeightActivity.class);
            intent.putExtras(bundle);
            startActivityForResult(intent, 888);
        }
    };
    View.OnClickListener confirmClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final SharedPreferences settings = getSharedPreferences("SPECTRE",MODE_PRIVATE);
            long userId=settings.getLong("USERID",0);
            // Imperial values are committed before validation runs, so they are kept even when the
            // form is rejected.
            settings.edit()
                    .putInt("weightF", weightF)
                    .putInt("heightF", heightF)
                    .commit();

            // Only first name, birthday text and nonzero metric height and weight are required;
            // last name, gender and unit are always accepted.
            if(
                    (editTextFirstName.getText()!=null&&editTextFirstName.getText().length()!=0)
                    &&(textViewBirthdayContent.getText()!=null&&textViewBirthdayContent.getText().length()!=0)
                    &&(height!=0)
                    &&(weight!=0)
              )
            {
                // Message 1 shows the blocking spinner before the Bluetooth work starts; messages
                // 2 and 3 from later callbacks take it down.
                Message msg= new Message();
                msg.what = 1;
                loadingHandler.sendMessage(msg);

                    //地址資料庫擷取
                MyDBHelper dbhelper = new MyDBHelper(MyProfileActivity.this);
                SQLiteDatabase db = dbhelper.getReadableDatabase();
                // Two lookups: the user's device id from spectre_user, then that device's MAC from
                // spectre_device; both assume the rows exist.
                Cursor cursor = db.rawQuery("select userDeviceId from spectre_user where _id =?", new String[]{""+userId});
                cursor.moveToFirst();
                String deviceIdString=cursor.getString(0);
                Long.valueOf(deviceIdString);
                cursor.close();

                cursor = db.rawQuery("select deviceMac from spectre_device where _id =?", new String[]{""+deviceIdString});
                cursor.moveToFirst();
                String deviceMac=cursor.getString(0);
                dbhelper.close();
                db.close();
                cursor.close();
                devMac2=deviceMac;
                freebeeManager = FreebeeManager.getInstance(MyProfileActivity.this);
                freebeeManager.setCallback(MyProfileActivity.this);
                // Any existing connection is dropped before retrieving the saved device; the
                // result comes back through deviceReady or noDevice.
                freebeeManager.disconnectDevice();
                freebeeManager.retrieveDevice(deviceMac);
            }else{
                new AlertDialog.Builder(MyProfileActivity.this)
                        .setTitle(getText(R.string.notice))
                        .setMessage(R.string.please_input_required_data)
                        .setPositiveButton(getText(R.string.confirm), null)
                        .show();
            }
        }
    };
    View.OnClickListener maleClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            gender=0;
            imageViewMale.setImageResource(R.drawable.man_icon_select);
            imageViewFemale.setImageResource(R.drawable.girl_icon);
        }
    };
    View.OnClickListener femaleClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            gender=1;
            imageViewMale.setImageResource(R.drawable.man_icon);
            imageViewFemale.setImageResource(R.drawable.girl_icon_select);
        }
    };
    /**
     * Created on the thread that builds the activity, so the Bluetooth callbacks send messages
     * here to drive dialogs and finish() from that thread.
     */
    private Handler loadingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case 1:
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    loadingDialog=new ProgressDialog(MyProfileActivity.this);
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
                    /*
                    * 資料回存恢復重系藍牙次數條件
                    * */
                    bluetoothFailcount=0;
                    finish();
                    break;
                // On the first miss the connection is retried once with the remembered MAC; on the
                // second the spinner closes and an alert is shown.
                case 3://找不到裝置
                    if(bluetoothFailcount==0)
                    {
                        bluetoothFailcount++;
                        freebeeManager = FreebeeManager.getInstance(MyProfileActivity.this);
                        freebeeManager.setCallback(MyProfileActivity.this);
                        freebeeManager.disconnectDevice();
                        freebeeManager.retrieveDevice(devMac2);
                    }
                    else
                    {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        new AlertDialog.Builder(MyProfileActivity.this)
                                .setTitle(getText(R.string.notice))
                                .setMessage(R.string.no_device_find)
                                .setPositiveButton(getText(R.string.confirm), null)
                                .show();
                        // Reset so the next confirm again gets one retry.
                        bluetoothFailcount=0;
                    }

                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 666) {
                // Only the displayed text changes; deviceReady reads the birthday back from this
                // text view, so it holds the value that gets saved. A missing extra falls back to
                // "01/01/1990".
                String birthdayString = data.getExtras().getString("Birthday", "01/01/1990");
                textViewBirthdayContent.setText(birthdayString.replace("/", "."));
            } else if (requestCode == 777) {
                // Both picker screens may return a unit, so changing units in either one switches
                // the format of both height and weight.
                unit = data.getExtras().getInt("unit", unit);
                height = data.getExtras().getInt("height", height);
                heightF = data.getExtras().getInt("heightF", heightF);
                if (unit == 0) {
                    textViewHeightContent.setText(height + getString(R.string.cm)); //+"cm"
                    textViewWeightContent.setText(weight + getString(R.string.kg));
                } else {
                    // Here the pound figure is recomputed from kilograms and truncated by the int
                    // cast: 60 * 2.2 = 132.0 gives 132. weightF itself is left unchanged.
                    int tempWeightF=(int)(weight*2.2);
                    textViewHeightContent.setText(heightF / 12 + "'" + heightF % 12 + getString(R.string.feet));
                    textViewWeightContent.setText(tempWeightF + getString(R.string.lbs));
                }
            } else if (requestCode == 888) {
                unit = data.getExtras().getInt("unit", unit);
                weight = data.getExtras().getInt("weight", weight);
                weightF = data.getExtras().getInt("weightF", weightF);
                Log.i("weightF2", ""+ weightF);
                if (unit == 0) {
                    textViewHeightContent.setText(height + getString(R.string.cm)); //+"cm"
                    textViewWeightContent.setText(weight + getString(R.string.kg));
                } else {
                    textViewHeightContent.setText(heightF / 12 + "'" + heightF % 12 + getString(R.string.feet));
                    textViewWeightContent.setText(weightF + getString(R.string.lbs));
                }


            }
        }
    }
    @Override
    protected void onResume(){
        super.onResume();
        checkBluetooth();
    }
    @Override
    public void getDevice(BluetoothDevice device) {

    }

    @Override
    public void deviceReady() {
        final SharedPreferences settings = getSharedPreferences("SPECTRE",MODE_PRIVATE);
        long userId=settings.getLong("USERID",0);
        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        // Joined with a comma so onCreate can split it back into first and last name.
        values.put("userName",editTextFirstName.getText().toString()+","+editTextLastName.getText().toString());
        values.put("birth",textViewBirthdayContent.getText().toString().replace(".","/"));
        values.put("gender",""+gender);
        values.put("units",""+unit);
        values.put("height",""+height);
        values.put("weight",""+weight);
        values.put("stride",""+stride);
        values.put("stride_default",""+check_stride);
        // Updates only the row whose _id is the stored USERID.
        db.update("spectre_user", values, "_id=" + userId, null);

        db.close();
        dbhelper.close();

        //設定使用者個人資料時，更新使用者個人資料ok
        String birthdayStr=textViewBirthdayContent.getText().toString().replace(".","/");
        Calendar dateBirth= new GregorianCalendar();
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
        Date birthday= null;
        try {
            birthday = formatter.parse(birthdayStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        dateBirth.setTime(birthday);
        Calendar today = Calendar.getInstance();
        int age=0;
        // Age is the year difference, minus one if this year's birthday has not yet come: born
        // 15/06/1990 and today 01/03/2024 gives 34, and 15/06/2024 is after today, so age becomes
        // 33.
        age = today.get(Calendar.YEAR) - dateBirth.get(Calendar.YEAR);
        dateBirth.add(Calendar.YEAR, age);
        if(today.before(dateBirth)){
            age--;
        }
        // Each value is written as two hex digits: height 170 gives "aa", weight 60 gives "3c",
        // age 33 gives "21". A value of 256 or more produces three digits and shifts the following
        // bytes, so these must stay in 0–255.
        String command="630A01"+String.format("%02x",height)+String.format("%02x",weight)+"0000"+String.format("%02x",age)+"00006D5A";
        freebeeManager.writeApi(FreebeeManager.api_set_settings, FreebeeManager.hexStringToByteArray(command));

    }

    @Override
    public void noDevice() {
        Message msg= new Message();
        msg.what = 3;
        loadingHandler.sendMessage(msg);
    }


    @Override
    public void readApi(int apiCode, byte[] data) {

        Log.i("read", " api aaacccc");
        if(apiCode==FreebeeManager.api_set_settings){
            final SharedPreferences settings = getSharedPreferences("SPECTRE",MODE_PRIVATE);
            int startHour0=settings.getInt("StartHour0",9);
            int endHour0=settings.getInt("EndHour0",21);

                if(timeCount>=1){
                    // The flag byte is 01 when timeCount is at least 1, otherwise 00, and the
                    // trailing byte changes with it: start 9 and end 21 give (9 + 116 + 21) % 256
                    // = 146, "92", or "91" with 115.
                    String command="6C0701"+String.format("%02x",startHour0)+"00"+String.format("%02x",endHour0)+"00"+String.format("%02x",(startHour0+116+endHour0)%256)+"5A";
                    freebeeManager.writeApi(FreebeeManager.api_set_time_1,FreebeeManager.hexStringToByteArray(command));
                }
                else{
                    String command="6C0700"+String.format("%02x",startHour0)+"00"+String.format("%02x",endHour0)+"00"+String.format("%02x",(startHour0+115+endHour0)%256)+"5A";
                    freebeeManager.writeApi(FreebeeManager.api_set_time_1,FreebeeManager.hexStringToByteArray(command));
                }

        }else if(apiCode==FreebeeManager.api_set_time_1){
            final SharedPreferences settings = getSharedPreferences("SPECTRE",MODE_PRIVATE);
            int startHour1=settings.getInt("StartHour1",9);
            int endHour1=settings.getInt("EndHour1",21);

                if(timeCount>=2){//手錶已經有兩個時間
                    // Same layout as time 1, using the StartHour1 and EndHour1 preferences: with
                    // defaults 9 and 21 and timeCount of 2 or more, (9 + 117 + 21) % 256 = 147,
                    // "93".
                    String command="6D0701"+String.format("%02x",startHour1)+"00"+String.format("%02x",endHour1)+"00"+String.format("%02x",(startHour1+117+endHour1)%256)+"5A";
                    freebeeManager.writeApi(FreebeeManager.api_set_time_2,FreebeeManager.hexStringToByteArray(command));
                }
                else{//手錶只有一個鬧鐘時間
                    String command="6D0700"+String.format("%02x",startHour1)+"00"+String.format("%02x",endHour1)+"00"+String.format("%02x",(startHour1+116+endHour1)%256)+"5A";
                    freebeeManager.writeApi(FreebeeManager.api_set_time_2,FreebeeManager.hexStringToByteArray(command));
                }

        } else if(apiCode==FreebeeManager.api_set_time_2) {
            // When check_stride is 1 a fixed command is sent and the stored stride is not used.
            if(check_stride==1){
                String command="AE05000000B35A";
                freebeeManager.writeApi(FreebeeManager.api_set_stride,FreebeeManager.hexStringToByteArray(command));
            }else{
                // The stride goes in as two hex digits with a trailing byte of (0xD3 + stride) %
                // 256: stride 100 gives "64" and (211 + 100) % 256 = 55, "37".
                String command="AE0520"+String.format("%02x",stride)+"00"+String.format("%02x",(0xD3+stride)%256)+"5A";
                Log.i("kufuchung_stride",command.toString());
                freebeeManager.writeApi(FreebeeManager.api_set_stride,FreebeeManager.hexStringToByteArray(command));
            }
        } else if(apiCode==FreebeeManager.api_set_stride){
            // Last step of the chain: disconnect, then message 2 closes the dialog, resets the
            // retry counter and finishes the activity.
            freebeeManager.disconnectDevice();
            Message msg = new Message();
            msg.what = 2;
            loadingHandler.sendMessage(msg);
        } else{
            freebeeManager.disconnectDevice();
            Message msg = new Message();
            msg.what = 2;
            loadingHandler.sendMessage(msg);
        }

    }
    //按兩次返回回桌面
    private boolean exit = false;
    @Override
    public void onBackPressed() {
        // A second back press within 3000 ms moves the whole task to the background instead of
        // finishing this activity; the delayed runnable clears the flag so a late press shows the
        // toast again.
        if (exit) {
            this.moveTaskToBack(true);
        } else {
            Toast.makeText(this, R.string.press_back,
                    Toast.LENGTH_SHORT).show();
            exit = true;
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    exit = false;
                }
            }, 3000);
        }
    }
}
