/*
 * Collects the user's weight during registration through horizontal drags on a dial image, in
 * kilograms or pounds, then saves the registration record and moves on to watch selection. The
 * drag handler and the two unit listeners share the weight, lbs and unit fields. The Next listener
 * reads those fields together with the name, birthday, gender and height stored under the SPECTRE
 * preferences. Next converts pounds to kilograms, writes one spectre_user row (updating the same
 * row on later presses), and stores default hour windows. It then starts SelectWatchActivity with
 * the row id and body values in the extras.
 */
package com.lanralio.apps.spectre.newregisterActivity;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.utilities.MyDBHelper;

public class RegisterWeightActivity extends AppCompatActivity {

    TextView textViewWeight;
    TextView textViewUnit;
    TextView textViewKG;
    TextView textViewLB;
    ImageView imageViewWeight;
    ImageView imageViewKG;
    ImageView imageViewLB;
    ImageView imageViewBack;
    ImageView imageViewNext;

    /**
     * Kilogram value, kept within 20..150 by the drag handler in kg mode; in pounds mode the Next
     * listener overwrites it with the converted kilograms before it is saved.
     */
    int weight = 60;
    /**
     * Pound value, kept within 44..333 by the drag handler; switching to pounds resets it to 133,
     * while switching to kg leaves it unchanged.
     */
    int lbs = 133;

    /**
     * Drag baseline set on ACTION_DOWN; mPosX moves to the current x after every step, so each
     * further stretch of more than 5 pixels counts as a new step.
     */
    float mPosX = 0;
    float mPosY = 0;
    /**
     * Latest pointer position from ACTION_MOVE, compared with the baseline on each move and, for
     * y, again on ACTION_UP.
     */
    float mCurPosX = 0;
    float mCurPosY = 0;

    /**
     * Step counter for the dial image; its value modulo 5 picks one of five frames, so the dial
     * changes one frame per weight step.
     */
    int imageAnimation =0;
    int unit = 0;       //0: kg,1: lbs
    /**
     * Row id of the user row written by Next, or -1 while none has been written.
     */
    long insertedUserId = -1;

    View.OnClickListener lbClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Switching to pounds restarts both weight and lbs at 133; the display shows weight
            // here but lbs on each later drag step, which is the same number until the first step.
            unit = 1;
            weight = 133;
            lbs = 133;
            textViewUnit.setText(getString(R.string.lbs));
            textViewKG.setTextColor(ContextCompat.getColor(RegisterWeightActivity.this,R.color.mec_light_gray));
            textViewLB.setTextColor(ContextCompat.getColor(RegisterWeightActivity.this,R.color.mec_dark_gray));
            imageViewKG.setImageResource(R.drawable.unit_off_icon);
            imageViewLB.setImageResource(R.drawable.unit_on_icon);
            textViewWeight.setText(""+weight);
        }
    };

    View.OnClickListener kgClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Resets only the kilogram value to 60; lbs keeps whatever the last pounds session
            // left in it.
            unit = 0;
            weight = 60;
            textViewUnit.setText(getString(R.string.kg));
            textViewKG.setTextColor(ContextCompat.getColor(RegisterWeightActivity.this,R.color.mec_dark_gray));
            textViewLB.setTextColor(ContextCompat.getColor(RegisterWeightActivity.this,R.color.mec_light_gray));
            imageViewKG.setImageResource(R.drawable.unit_on_icon);
            imageViewLB.setImageResource(R.drawable.unit_off_icon);
            textViewWeight.setText(""+weight);
        }
    };

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Name, birthday, gender and height come from preferences rather than extras; missing
            // keys fall back to empty names, a fixed birthday, and zero for gender and height.
            SharedPreferences settings = getSharedPreferences("SPECTRE", 0);
            String firstName = settings.getString("FirstName", "");
            String lastName = settings.getString("LastName", "");
            String birthday = settings.getString("Birthday", "01/01/1990");
            int gender = settings.getInt("Gender", 0);
            int height = settings.getInt("Height", 0);

            // In pounds mode the pounds are saved under weightF, then converted by truncating
            // pounds times 0.45 and clamped to 20..150 kg. For example, 133 lb gives 59.85, stored
            // as 59, and 44 lb gives 19.8, truncated to 19 and raised to 20. In kg mode weight is
            // used as it is.
            if(unit == 1){
                // the pounds value is what the user picked in lbs mode
                weight = lbs;
                settings.edit().putInt("weightF", weight).commit();
                weight = (int)(weight * (float)0.45);
                if(weight > 150)
                    weight = 150;
                else if(weight < 20)
                    weight = 20;
            }

            MyDBHelper dbhelper = new MyDBHelper(RegisterWeightActivity.this);
            SQLiteDatabase db = dbhelper.getWritableDatabase();
            ContentValues values = new ContentValues();

            // Every column is stored as text; units records the chosen unit (0 or 1) while weight
            // holds kilograms in both modes, and the first and last names are joined with a comma.
            values.put("userName", firstName+","+lastName);
            values.put("birth", birthday);
            values.put("gender", gender+"");
            values.put("units", unit+"");
            values.put("height", height+"");
            values.put("weight", weight+"");
            values.put("stride", 0+"");
            values.put("stride_default", 1+"");

            // The first press inserts and remembers the row id; later presses, for example after
            // coming back from the watch screen, update that same row instead of adding another.
            // If the insert fails, SQLite returns -1, so the next press tries to insert again, and
            // -1 is passed on as userId.
            if(insertedUserId == -1)
                insertedUserId = db.insert("spectre_user", null, values);
            else
                db.update("spectre_user", values, "_id=?", new String[]{"" + insertedUserId});
            long id = insertedUserId;
            // Both the database and the helper are closed before leaving, so nothing stays open
            // while the next activity runs.
            db.close();
            dbhelper.close();

            Bundle bundle = new Bundle();
            bundle.putLong("userId", id);
            bundle.putInt("height", height);
            bundle.putInt("weight", weight);
            bundle.putInt("stride", 0);
            bundle.putInt("check_stride", 1);           // 1: default, 0: 自定義
            bundle.putString("birthday", birthday);
            bundle.putBoolean("fromRegister", true);

            // Each press writes the same default windows, overwriting earlier values: two active
            // windows from hour 9 to 21 and one sleep window from 21 to 9.
            settings.edit().putInt("TimeCount",1).putInt("StartHour0",9).putInt("EndHour0", 21)
                    .putInt("StartHour1",9).putInt("EndHour1",21).commit();
            settings.edit().putInt("SleepTimeCount", 1).putInt("StartSleepHour", 21)
                    .putInt("EndSleepHour", 9).commit();

            // This activity is not finished, so Back from the watch screen returns here with the
            // fields and insertedUserId intact.
            Intent intent = new Intent(RegisterWeightActivity.this, SelectWatchActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_weight);

        textViewWeight = (TextView)findViewById(R.id.textViewWeight);
        textViewUnit = (TextView)findViewById(R.id.textViewUnit);
        textViewKG = (TextView)findViewById(R.id.textViewKG);
        textViewLB = (TextView)findViewById(R.id.textViewLB);
        imageViewWeight = (ImageView)findViewById(R.id.imageViewWeight);
        imageViewKG = (ImageView)findViewById(R.id.imageViewKG);
        imageViewLB = (ImageView)findViewById(R.id.imageViewLB);
        imageViewBack = (ImageView)findViewById(R.id.imageViewBack);
        imageViewNext = (ImageView)findViewById(R.id.imageViewNext);

        imageViewBack.setOnClickListener(backClickListener);
        imageViewNext.setOnClickListener(nextClickListener);

        textViewWeight.setText(""+weight);
        imageViewKG.setOnClickListener(kgClickListener);
        imageViewLB.setOnClickListener(lbClickListener);

        imageViewWeight.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    // 當螢幕被壓住時
                    case MotionEvent.ACTION_DOWN:
                        // The down position becomes the baseline for both axes.
                        mPosX = event.getX();
                        mPosY = event.getY();
                        Log.i("ACTION_DOWN", mPosX +","+ mPosY);
                        break;
                    // 當螢幕上移動時
                    case MotionEvent.ACTION_MOVE:
                        mCurPosX = event.getX();
                        mCurPosY = event.getY();
                        Log.i("ACTION_MOVE", mCurPosX +","+ mCurPosY);
                        // A move of more than 5 pixels toward smaller x raises the value by one.
                        // For example, moving from x=100 to x=94 takes 60 kg to 61 and moves the
                        // baseline to 94; a further move to 90 is only 4 pixels and changes
                        // nothing.
                        if(mCurPosX - mPosX < 0 && Math.abs(mCurPosX - mPosX)>5){
                            Log.i("ACTION_UP", "向右");
                            if(unit == 0){
                                if(weight < 150)
                                    weight++;
                                textViewWeight.setText(""+weight);
                                // The frame advances only while the value is below the cap, so the
                                // step that reaches 150, and any drag at the cap, leave the image
                                // unchanged; when increasing, frames run from 05 down to 01.
                                if(weight != 150){
                                    imageAnimation++;
                                    if(imageAnimation%5 == 0){
                                        imageViewWeight.setImageResource(R.drawable.weight_circle_icon05);
                                    }else if(imageAnimation%5 == 1){
                                        imageViewWeight.setImageResource(R.drawable.weight_circle_icon04);
                                    }else if(imageAnimation%5 == 2){
                                        imageViewWeight.setImageResource(R.drawable.weight_circle_icon03);
                                    }else if(imageAnimation%5 == 3){
                                        imageViewWeight.setImageResource(R.drawable.weight_circle_icon02);
                                    }else if(imageAnimation%5 == 4){
                                        imageViewWeight.setImageResource(R.drawable.weight_circle_icon01);
                                    }
                                }
                            }else{
                                // The pounds ceiling is 333, checked the same way as the kilogram
                                // cap, including the frame staying put once 333 is reached.
                                if(lbs < 333)
                                    lbs++;
                                textViewWeight.setText(""+lbs);
                                if(lbs != 333){
                                    imageAnimation++;
                                    if(imageAnimation%5 == 0){
                                        imageViewWeight.setImageResource(R.drawable.weight_circle_icon05);
                                    }else if(imageAnimation%5 == 1){
                                        imageViewWeight.setImageResource(R.drawable.weight_circle_icon04);
                                    }else if(imageAnimation%5 == 2){
                                        imageViewWeight.setImageResource(R.drawable.weight_circle_icon03);
                                    }else if(imageAnimation%5 == 3){
                                        imageViewWeight.setImageResource(R.drawable.weight_circle_icon02);
                                    }else if(imageAnimation%5 == 4){
                                        imageViewWeight.setImageResource(R.drawable.weight_circle_icon01);
                                    }
                                }
                            }
                            // Moving the baseline lets one long drag produce one step per stretch
                            // of more than 5 pixels, instead of only one step for the whole drag.
                            mPosX = mCurPosX;
                        }else if(mCurPosX - mPosX > 0 && Math.abs(mCurPosX - mPosX)>5){
                            Log.i("ACTION_UP", "向左");
                            if(unit == 0){
                                if(weight > 20)
                                    weight--;
                                textViewWeight.setText(""+weight);
                                if(weight != 20){
                                    imageAnimation++;
                                    if(imageAnimation%5 == 0){
                                        imageViewWeight.setImageResource(R.drawable.weight_circle_icon01);
                                    }else if(imageAnimation%5 == 1){
                                        imageViewWeight.setImageResource(R.drawable.weight_circle_icon02);
                                    }else if(imageAnimation%5 == 2){
                                        imageViewWeight.setImageResource(R.drawable.weight_circle_icon03);
                                    }else if(imageAnimation%5 == 3){
                                        imageViewWeight.setImageResource(R.drawable.weight_circle_icon04);
                                    }else if(imageAnimation%5 == 4){
                                        imageViewWeight.setImageResource(R.drawable.weight_circle_icon05);
                                    }
                                }
                            }else{
                                // The pounds floor is 44; once the value is at 44, both the number
                                // and the frame stay put.
                                if(lbs > 44)
                                    lbs--;
                                textViewWeight.setText(""+lbs);
                                if(lbs != 44){
                                    imageAnimation++;
                                    if(imageAnimation%5 == 0){
                                        imageViewWeight.setImageResource(R.drawable.weight_circle_icon01);
                                    }else if(imageAnimation%5 == 1){
                                        imageViewWeight.setImageResource(R.drawable.weight_circle_icon02);
                                    }else if(imageAnimation%5 == 2){
                                        imageViewWeight.setImageResource(R.drawable.weight_circle_icon03);
                                    }else if(imageAnimation%5 == 3){
                                        imageViewWeight.setImageResource(R.drawable.weight_circle_icon04);
                                    }else if(imageAnimation%5 == 4){
                                        imageViewWeight.setImageResource(R.drawable.weight_circle_icon05);
                                    }
                                }
                            }
                            mPosX = mCurPosX;
                        }
                        break;
                    // 當螢幕離開時
                    case MotionEvent.ACTION_UP:
                        // Vertical travel of more than 25 pixels between the down point and the
                        // last move is only logged and changes no value; if the gesture had no
                        // move, mCurPosY still holds the previous gesture's value.
                        if(mCurPosY - mPosY > 0
                                && ( Math.abs(mCurPosY - mPosY) > 25) ) {
                            Log.i("ACTION_UP", "向下");
                        }else if(mCurPosY - mPosY < 0
                                && ( Math.abs(mCurPosY - mPosY) > 25) ) {
                            Log.i("ACTION_UP", "向上");
                        }
                        Log.i("ACTION_UP", "蛤?" + mPosX +","+ mPosY+" " + mCurPosX +","+ mCurPosY);
                        break;
                }
                // Returning true for every event, including ACTION_DOWN, keeps the following move
                // and up events coming to this listener.
                return true;
            }
        });
    }
}
