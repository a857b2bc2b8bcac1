/*
 * Lets the user set a height by dragging up or down on an image, either in centimetres (120 to
 * 230) or as a total count of inches (48 to 91) shown as feet'inches. The unit field chooses which
 * counter the drag changes: height for centimetres, feet for inches. mPosY is the drag anchor that
 * sets how far each step must move, and imageAnimation cycles five drawables to animate the dial.
 * On next, an inch count is converted to centimetres and clamped. Then the unit, the centimetre
 * height and the raw inch count are saved to "SPECTRE" and RegisterWeightActivity opens.
 */
package com.lanralio.apps.spectre.newregisterActivity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanralio.apps.spectre.R;

public class RegisterTallActivity extends AppCompatActivity {

    ImageView imageViewBack;
    ImageView imageViewTall;
    TextView textViewTall;
    ImageView imageViewCM;
    ImageView imageViewFT;
    TextView textViewUnit;
    TextView textViewCM;
    TextView textViewFT;
    ImageView  imageViewNext;

    /**
     * height is in centimetres. feet holds a total number of inches, not feet, so the default 67
     * displays as 5'7.
     */
    int height = 170;
    int feet = 67;
    float mPosX = 0;
    float mPosY = 0;
    float mCurPosX = 0;
    float mCurPosY = 0;
    /**
     * This counter only ever grows, and its value mod 5 picks which of the five dial images to
     * show.
     */
    int imageAnimation = 0;

    /**
     * 0 means centimetres and 1 means the feet'inches display.
     */
    int unit = 0;

    View.OnClickListener feetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            unit = 1;

            // Each tap on the feet control resets the count to 67 inches and discards any earlier
            // drag in that unit. The centimetre value is left as it was.
            feet = 67;

            textViewUnit.setText(getString(R.string.feet));
            textViewCM.setTextColor(ContextCompat.getColor(RegisterTallActivity.this, R.color.mec_light_gray));
            textViewFT.setTextColor(ContextCompat.getColor(RegisterTallActivity.this, R.color.mec_dark_gray));

            imageViewCM.setImageResource(R.drawable.unit_off_icon);
            imageViewFT.setImageResource(R.drawable.unit_on_icon);

            // Integer division and remainder split the total: 67 gives 67/12 = 5 and 67%12 = 7,
            // shown as "5'7".
            textViewTall.setText(""+feet/12+"'"+feet%12);
        }
    };

    View.OnClickListener cmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            unit = 0;

            // Each tap on the cm control resets the height to 170 and leaves the inch count
            // unchanged.
            height = 170;

            textViewUnit.setText(getString(R.string.cm));
            textViewCM.setTextColor(ContextCompat.getColor(RegisterTallActivity.this, R.color.mec_dark_gray));
            textViewFT.setTextColor(ContextCompat.getColor(RegisterTallActivity.this, R.color.mec_light_gray));

            imageViewCM.setImageResource(R.drawable.unit_on_icon);
            imageViewFT.setImageResource(R.drawable.unit_off_icon);

            textViewTall.setText(""+height);
        }
    };

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            finish();
        }
    };

    View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            // Write the height to the preferences
            if (unit == 1)
            {
                // 1ft == 30.48cm, 1inch == 2.54cm
                height = (int) (feet * 2.54f);

                // Worked values for the conversion: 67 inches gives 170.18, truncated to 170. 91
                // inches gives 231.14, truncated to 231 and clamped to 230. The clamp keeps the
                // saved height inside the 120 to 230 centimetre range.
                if (height > 230) height = 230;
                else if (height < 120) height = 120;
            }

            // Height is always saved in centimetres. heightF gets the current inch count even when
            // the unit is centimetres. Each key is written with its own committed edit.
            SharedPreferences settings = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
            settings.edit().putInt("Unit", unit).commit();
            settings.edit().putInt("Height", height).commit();
            settings.edit().putInt("heightF", feet).commit();

            Intent intent = new Intent(RegisterTallActivity.this, RegisterWeightActivity.class);
            startActivity(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_tall);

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

        // Vertical drags on the dial image step the value one unit at a time. The direction
        // decides increase or decrease.
        imageViewTall.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // The press position becomes the first anchor for the step checks in
                        // ACTION_MOVE.
                        mPosX = event.getX();
                        mPosY = event.getY();

                        Log.i("ACTION_DOWN", mPosX + "," + mPosY);
                        break;

                    case MotionEvent.ACTION_MOVE:
                        mCurPosX = event.getX();
                        mCurPosY = event.getY();

                        Log.i("ACTION_MOVE", mCurPosX + "," + mCurPosY);

                        // A move more than 10 px below the anchor counts as one downward step,
                        // which increases the value. For example, a press at y=100 then a move to
                        // 112 adds one and re-anchors at 112, and a move to 125 adds another.
                        if ((mCurPosY - mPosY) > 0 && (Math.abs(mCurPosY - mPosY)) > 10)
                        {
                            Log.i("ACTION_UP", "向下");

                            if (unit == 0)
                            {
                                // The value stops at 230. At the cap the text is still refreshed
                                // but the dial image no longer advances.
                                if (height < 230) height += 1;

                                textViewTall.setText(""+height);

                                if (height != 230)
                                {
                                    imageAnimation += 1;

                                    // Downward steps show the images in order 01 to 05. Upward
                                    // steps use the reverse order, so the dial seems to turn the
                                    // other way.
                                    if (imageAnimation%5 == 0) imageViewTall.setImageResource(R.drawable.high_circle_icon01);
                                    else if (imageAnimation%5 == 1) imageViewTall.setImageResource(R.drawable.high_circle_icon02);
                                    else if (imageAnimation%5 == 2) imageViewTall.setImageResource(R.drawable.high_circle_icon03);
                                    else if (imageAnimation%5 == 3) imageViewTall.setImageResource(R.drawable.high_circle_icon04);
                                    else if (imageAnimation%5 == 4) imageViewTall.setImageResource(R.drawable.high_circle_icon05);
                                }
                            }
                            else
                            {
                                // The inch count stops at 91, shown as 7'7.
                                if (feet < 91) feet += 1;

                                textViewTall.setText(""+feet/12+"'"+feet%12);

                                if (feet != 91)
                                {
                                    imageAnimation += 1;

                                    if (imageAnimation%5 == 0) imageViewTall.setImageResource(R.drawable.high_circle_icon01);
                                    else if (imageAnimation%5 == 1) imageViewTall.setImageResource(R.drawable.high_circle_icon02);
                                    else if (imageAnimation%5 == 2) imageViewTall.setImageResource(R.drawable.high_circle_icon03);
                                    else if (imageAnimation%5 == 3) imageViewTall.setImageResource(R.drawable.high_circle_icon04);
                                    else if (imageAnimation%5 == 4) imageViewTall.setImageResource(R.drawable.high_circle_icon05);
                                }
                            }

                            // Re-anchoring at the current position makes each further 10 px of
                            // travel one more step, instead of a single step per gesture.
                            mPosY = mCurPosY;
                        }
                        else if ((mCurPosY - mPosY) < 0 && (Math.abs(mCurPosY - mPosY)) > 10)
                        {
                            // A move more than 10 px above the anchor counts as one upward step,
                            // which decreases the value.
                            Log.i("ACTION_UP", "向上");

                            if (unit == 0)
                            {
                                // The value stops at 120 cm. At the floor the text updates but the
                                // dial image stays still.
                                if (height > 120) height -= 1;

                                textViewTall.setText(""+height);

                                if (height != 120)
                                {
                                    imageAnimation += 1;

                                    if (imageAnimation%5 == 0) imageViewTall.setImageResource(R.drawable.high_circle_icon05);
                                    else if (imageAnimation%5 == 1) imageViewTall.setImageResource(R.drawable.high_circle_icon04);
                                    else if (imageAnimation%5 == 2) imageViewTall.setImageResource(R.drawable.high_circle_icon03);
                                    else if (imageAnimation%5 == 3) imageViewTall.setImageResource(R.drawable.high_circle_icon02);
                                    else if (imageAnimation%5 == 4) imageViewTall.setImageResource(R.drawable.high_circle_icon01);
                                }
                            }
                            else
                            {
                                // The inch count stops at 48, shown as 4'0.
                                if (feet > 48)  feet -= 1;

                                textViewTall.setText(""+feet/12+"'"+feet%12);

                                if (feet != 48)
                                {
                                    imageAnimation += 1;

                                    if (imageAnimation%5 == 0) imageViewTall.setImageResource(R.drawable.high_circle_icon05);
                                    else if (imageAnimation%5 == 1) imageViewTall.setImageResource(R.drawable.high_circle_icon04);
                                    else if (imageAnimation%5 == 2) imageViewTall.setImageResource(R.drawable.high_circle_icon03);
                                    else if (imageAnimation%5 == 3) imageViewTall.setImageResource(R.drawable.high_circle_icon02);
                                    else if (imageAnimation%5 == 4) imageViewTall.setImageResource(R.drawable.high_circle_icon01);
                                }
                            }

                            mPosY = mCurPosY;
                        }

                        break;

                    case MotionEvent.ACTION_UP:
                        // Lifting the finger changes no value and only logs a direction. It uses a
                        // 25 px threshold, measured against the last anchor set during the moves.
                        if ((mCurPosY - mPosY) > 0 && (Math.abs(mCurPosY - mPosY)) > 25)
                        {
                            Log.i("ACTION_UP", "向下");
                        }
                        else if ((mCurPosY - mPosY) < 0 && (Math.abs(mCurPosY - mPosY)) > 25)
                        {
                            Log.i("ACTION_UP", "向上");
                        }

                        Log.i("ACTION_UP", "蛤?" + mPosX + "," + mPosY + " " + mCurPosX + "," + mCurPosY);
                        break;
                }

                // Returning true consumes the press, so this listener also receives the
                // ACTION_MOVE and ACTION_UP events that follow it.
                return true;
            }

        });
    }
}
