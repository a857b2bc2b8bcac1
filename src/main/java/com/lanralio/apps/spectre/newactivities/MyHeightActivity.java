/*
 * Collects the user's height either in centimetres or as a count of inches shown as feet and
 * inches, and returns it to the caller. onCreate takes the unit and both values from the intent
 * extras and draws the matching unit toggle; the two unit listeners switch mode and reset the
 * value to its default. A vertical drag on the ruler image is turned into one-step changes, and
 * each step advances a five-frame image cycle. The next button converts an inch count to
 * centimetres, clamps it, and returns unit, height and heightF together.
 */
package com.lanralio.apps.spectre.newactivities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanralio.apps.spectre.R;

public class MyHeightActivity extends AppCompatActivity {

    /**
     * Centimetre value, held within 120 to 230 by the drag handler and by the final clamp.
     */
    int height = 170;
    /**
     * A count of whole inches: 67 is shown as 5'7. The drag handler keeps it within 48 to 91, that
     * is 4'0 to 7'7.
     */
    int feet = 67;

    ImageView imageViewBack;
    ImageView imageViewTall;
    TextView textViewTall;
    TextView textViewUnit;
    ImageView imageViewCM;
    ImageView imageViewFT;
    TextView textViewCM;
    TextView textViewFT;
    ImageView imageViewNext;

    /**
     * Anchor of the current drag; mPosY moves forward after each counted step, so further movement
     * is measured from there.
     */
    float mPosX = 0;
    float mPosY = 0;
    float mCurPosX = 0;
    float mCurPosY = 0;

    /**
     * Step counter that only ever grows; its remainder mod 5 picks one of five ruler images, so
     * repeated steps look like a turning wheel.
     */
    int imageAnimation = 0;

    /**
     * 0 means centimetres and 1 means the inch-based display; nextClickListener uses it to decide
     * whether to convert.
     */
    int unit = 0;

    View.OnClickListener feetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Switching resets the value to 67 instead of converting the current centimetre value,
            // so a height set in the other unit is lost.
            unit = 1;
            feet = 67;
            textViewUnit.setText(getString(R.string.feet));
            textViewCM.setTextColor(ContextCompat.getColor(MyHeightActivity.this, R.color.mec_light_gray));
            textViewFT.setTextColor(ContextCompat.getColor(MyHeightActivity.this, R.color.mec_dark_gray));
            imageViewCM.setImageResource(R.drawable.unit_off_icon);
            imageViewFT.setImageResource(R.drawable.unit_on_icon);
            // Integer division and remainder split the inches: 67 / 12 = 5 and 67 % 12 = 7, which
            // gives "5'7".
            textViewTall.setText((feet/12)+"'" + (feet%12));
        }
    };

    View.OnClickListener cmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            unit = 0;
            height = 170;
            textViewUnit.setText(getString(R.string.cm));
            textViewCM.setTextColor(ContextCompat.getColor(MyHeightActivity.this, R.color.mec_dark_gray));
            textViewFT.setTextColor(ContextCompat.getColor(MyHeightActivity.this, R.color.mec_light_gray));
            imageViewCM.setImageResource(R.drawable.unit_on_icon);
            imageViewFT.setImageResource(R.drawable.unit_off_icon);
            textViewTall.setText(""+height);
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

            if (unit == 1){
                // Example: 67 × 2.54 = 170.18, truncated to 170; 91 gives 231.14, so 231, clamped
                // to 230; 48 gives 121.92, so 121, which passes. In centimetre mode height is
                // returned as dragged, and heightF is sent in both modes.
                height = (int)(feet*2.54f);
                if (height > 230) height = 230;
                else if (height < 120) height = 120;
            }

            Intent intent = new Intent();
            Bundle b = new Bundle();
            b.putInt("unit", unit);
            b.putInt("height", height);
            b.putInt("heightF", feet);
            intent.putExtras(b);
            setResult(RESULT_OK, intent);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_height);

        Bundle bundle = getIntent().getExtras();
        // Keys that are absent keep the field defaults 0, 170 and 67.
        unit = bundle.getInt("Unit", unit);
        height = bundle.getInt("height", height);
        feet = bundle.getInt("heightF", feet);

        imageViewBack = (ImageView)findViewById(R.id.imageViewBack);
        imageViewBack.setOnClickListener(backClickListener);

        textViewTall = (TextView)findViewById(R.id.textViewTall);
        imageViewTall = (ImageView)findViewById(R.id.imageViewTall);

        textViewUnit = (TextView)findViewById(R.id.textViewUnit);

        textViewCM = (TextView)findViewById(R.id.textViewCM);
        textViewFT = (TextView)findViewById(R.id.textViewFT);

        imageViewNext = (ImageView)findViewById(R.id.imageViewNext);
        imageViewNext.setOnClickListener(nextClickListener);

        textViewTall.setText(""+height);

        imageViewCM = (ImageView)findViewById(R.id.imageViewCM);
        imageViewCM.setOnClickListener(cmClickListener);

        imageViewFT = (ImageView)findViewById(R.id.imageViewFT);
        imageViewFT.setOnClickListener(feetClickListener);

        // Draws the same toggle state the unit listeners set, but keeps the passed-in value
        // instead of resetting it.
        if (unit ==0){
            textViewUnit.setText(getString(R.string.cm));
            textViewCM.setTextColor(ContextCompat.getColor(MyHeightActivity.this, R.color.mec_dark_gray));
            textViewFT.setTextColor(ContextCompat.getColor(MyHeightActivity.this, R.color.mec_light_gray));
            imageViewCM.setImageResource(R.drawable.unit_on_icon);
            imageViewFT.setImageResource(R.drawable.unit_off_icon);
            textViewTall.setText(""+height);
        }else{
            textViewUnit.setText(getString(R.string.feet));
            textViewCM.setTextColor(ContextCompat.getColor(MyHeightActivity.this, R.color.mec_light_gray));
            textViewFT.setTextColor(ContextCompat.getColor(MyHeightActivity.this, R.color.mec_dark_gray));
            imageViewCM.setImageResource(R.drawable.unit_off_icon);
            imageViewFT.setImageResource(R.drawable.unit_on_icon);
            textViewTall.setText((feet/12)+"'" + (feet%12));
        }

        // Screen Y grows downward, so dragging down raises the value and dragging up lowers it.
        imageViewTall.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    // Records the start point; returning true for this event is what makes Android
                    // deliver the following MOVE and UP events to this listener.
                    case MotionEvent.ACTION_DOWN:
                        //获取Y坐标点
                        mPosX = event.getX();
                        mPosY = event.getY();

                        Log.i("ACTION_DOWN",""+mPosX+","+mPosY);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        mCurPosX = event.getX();
                        mCurPosY = event.getY();
                        Log.i("ACTION_MOVE",""+mCurPosX+","+mCurPosY);
                        // A step counts once the finger is more than 10 pixels from the anchor,
                        // and the anchor then jumps to the current position. So a 35-pixel drag
                        // that arrives in one event gives one step, while moves of 12, 12 and 11
                        // pixels give three.
                        if (mCurPosY - mPosY > 0
                                && (Math.abs(mCurPosY - mPosY) > 10)) {

                            Log.i("ACTION_UP","向下");

                            if (unit == 0){
                                // At 230 the value stops and the label is still refreshed, but the
                                // frame does not advance, and that includes the step that reaches
                                // 230.
                                if (height<230){
                                    height++;
                                }
                                textViewTall.setText(""+height);
                                if (height!=230) {
                                    imageAnimation++;
                                    // On upward steps the frames run from 01 to 05 as the counter
                                    // grows.
                                    if (imageAnimation % 5 == 0) {
                                        imageViewTall.setImageResource(R.drawable.high_circle_icon01);
                                    } else if (imageAnimation % 5 == 1) {
                                        imageViewTall.setImageResource(R.drawable.high_circle_icon02);
                                    } else if (imageAnimation % 5 == 2) {
                                        imageViewTall.setImageResource(R.drawable.high_circle_icon03);
                                    } else if (imageAnimation % 5 == 3) {
                                        imageViewTall.setImageResource(R.drawable.high_circle_icon04);
                                    } else if (imageAnimation % 5 == 4) {
                                        imageViewTall.setImageResource(R.drawable.high_circle_icon05);
                                    }
                                }

                            }else{

                                // Inch mode follows the same pattern with limits of 48 and 91.
                                if (feet<91){
                                    feet++;
                                }
                                textViewTall.setText((feet/12)+"'" + (feet%12));
                                if (feet!=91) {
                                    imageAnimation++;
                                    if (imageAnimation % 5 == 0) {
                                        imageViewTall.setImageResource(R.drawable.high_circle_icon01);
                                    } else if (imageAnimation % 5 == 1) {
                                        imageViewTall.setImageResource(R.drawable.high_circle_icon02);
                                    } else if (imageAnimation % 5 == 2) {
                                        imageViewTall.setImageResource(R.drawable.high_circle_icon03);
                                    } else if (imageAnimation % 5 == 3) {
                                        imageViewTall.setImageResource(R.drawable.high_circle_icon04);
                                    } else if (imageAnimation % 5 == 4) {
                                        imageViewTall.setImageResource(R.drawable.high_circle_icon05);
                                    }
                                }

                            }

                            // Moving the anchor means the next step needs another 10 pixels of
                            // travel.
                            mPosY = mCurPosY;

                        } else if (mCurPosY - mPosY < 0
                                && (Math.abs(mCurPosY - mPosY) > 10)) {

                            Log.i("ACTION_UP","向上");

                            if (unit == 0){
                                if (height>120){
                                    height--;
                                }
                                textViewTall.setText(""+height);
                                // Downward steps map the same remainders to frames 05 to 01, so
                                // the wheel seems to turn the other way; both directions share one
                                // counter.
                                if (height!=120){
                                    imageAnimation ++;
                                    if (imageAnimation%5 ==0){
                                        imageViewTall.setImageResource(R.drawable.high_circle_icon05);
                                    }else if (imageAnimation%5==1){
                                        imageViewTall.setImageResource(R.drawable.high_circle_icon04);
                                    }else if (imageAnimation%5==2){
                                        imageViewTall.setImageResource(R.drawable.high_circle_icon03);
                                    }else if (imageAnimation%5==3){
                                        imageViewTall.setImageResource(R.drawable.high_circle_icon02);
                                    }else if (imageAnimation%5==4){
                                        imageViewTall.setImageResource(R.drawable.high_circle_icon01);
                                    }
                                }
                            }else{
                                if (feet>48){
                                    feet--;
                                }
                                textViewTall.setText((feet/12)+"'" + (feet%12));
                                if (feet!=48){
                                    imageAnimation ++;
                                    if (imageAnimation%5 ==0){
                                        imageViewTall.setImageResource(R.drawable.high_circle_icon05);
                                    }else if (imageAnimation%5==1){
                                        imageViewTall.setImageResource(R.drawable.high_circle_icon04);
                                    }else if (imageAnimation%5==2){
                                        imageViewTall.setImageResource(R.drawable.high_circle_icon03);
                                    }else if (imageAnimation%5==3){
                                        imageViewTall.setImageResource(R.drawable.high_circle_icon02);
                                    }else if (imageAnimation%5==4){
                                        imageViewTall.setImageResource(R.drawable.high_circle_icon01);
                                    }
                                }
                            }
                            mPosY = mCurPosY;
                        }
                        break;
                    // Release only logs the overall direction using a 25-pixel threshold; the
                    // value was already changed during the move events.
                    case MotionEvent.ACTION_UP:
                        if (mCurPosY - mPosY > 0
                                && (Math.abs(mCurPosY - mPosY) > 25)) {

                            Log.i("ACTION_UP","向下");
                        } else if (mCurPosY - mPosY < 0
                                && (Math.abs(mCurPosY - mPosY) > 25)) {

                            Log.i("ACTION_UP","向上");
                        }

                        Log.i("ACTION_UP","蛤?"+mPosX+","+mPosY+" "+mCurPosX+","+mCurPosY);
                        break;
                }
                // Every event is consumed, so touches on the image never reach other handlers.
                return true;
            }
        });
    }
}
