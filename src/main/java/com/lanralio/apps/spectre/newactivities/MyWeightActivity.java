/*
 * Lets the user pick a body weight by swiping across an image, in kilograms or pounds, and hands
 * the choice back to the calling screen. onCreate reads the starting unit and values from the
 * launching intent, wires the buttons, and draws the unit toggle. A touch listener on the weight
 * image changes either the kilogram value or the pound value by one step per short horizontal
 * drag. The KG and LB listeners reset both values to fixed defaults. The Next listener derives the
 * value for the other unit, puts unit, weight and pounds into a result bundle, and closes the
 * screen.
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

public class MyWeightActivity extends AppCompatActivity {

    /**
     * These are bound once in onCreate; every listener writes to them, so no listener may run
     * before setContentView and the findViewById calls.
     */
    ImageView imageViewWeight, imageViewKG, imageViewLB, imageViewBack, imageViewNext;
    TextView textViewWeight, textViewUnit, textViewKG, textViewLB;
    /**
     * weight holds kilograms while in kilogram mode, but onCreate copies the pound value into it
     * in pound mode; lbs is the pound value the swipe edits in pound mode.
     */
    int weight = 60, lbs = 133;
    /**
     * mPosX is the swipe anchor that each step moves forward; mCurPosX and mCurPosY hold the
     * latest touch point seen during a move.
     */
    float mPosX = 0, mPosY = 0, mCurPosX = 0, mCurPosY = 0;
    /**
     * Running count of animation steps; only its value modulo 5 is used, to pick one of five
     * circle frames.
     */
    int imageAnimation = 0;
    //Unit 0:KG 1:LBS
    int unit = 0;

    /**
     * Switching to pounds resets both values to 133 rather than converting the current kilogram
     * value, so any swipe progress is lost.
     */
    View.OnClickListener lbClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            unit = 1;
            weight = 133;
            lbs = 133;
            textViewUnit.setText(getString(R.string.lbs));
            textViewKG.setTextColor(ContextCompat.getColor(MyWeightActivity.this, R.color.mec_light_gray));
            textViewLB.setTextColor(ContextCompat.getColor(MyWeightActivity.this, R.color.mec_dark_gray));
            imageViewKG.setImageResource(R.drawable.unit_off_icon);
            imageViewLB.setImageResource(R.drawable.unit_on_icon);
            textViewWeight.setText(weight + "");
        }
    };

    /**
     * Switching to kilograms resets weight to 60 and lbs to 133, again dropping any value picked
     * so far.
     */
    View.OnClickListener kgClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            unit = 0;
            weight = 60;
            lbs = 133;
            textViewUnit.setText(getString(R.string.kg));
            textViewKG.setTextColor(ContextCompat.getColor(MyWeightActivity.this, R.color.mec_dark_gray));
            textViewLB.setTextColor(ContextCompat.getColor(MyWeightActivity.this, R.color.mec_light_gray));
            imageViewKG.setImageResource(R.drawable.unit_on_icon);
            imageViewLB.setImageResource(R.drawable.unit_off_icon);
            textViewWeight.setText(weight + "");
        }
    };

    /**
     * Leaves without calling setResult, so the caller gets the activity's default result instead
     * of a weight bundle.
     */
    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * Derives the unit that was not edited from the one that was, then returns all three values
     * with RESULT_OK.
     */
    View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (unit == 1) {
                // The pound value is converted with a 0.45 factor and truncated, for example 133
                // lb gives 59.85 and then 59 kg. The result is then clamped to the kilogram swipe
                // range of 20 to 150.
                weight = (int) (lbs * 0.45f);
                if (weight > 150) {
                    weight = 150;
                } else if (weight < 20) {
                    weight = 20;
                }
            } else {
                // In kilogram mode pounds are derived with a 2.2 factor and truncated, for example
                // 60 kg gives 132 lb. No clamp is applied in this direction.
                lbs = (int) (weight * 2.2);
            }
            Intent intent = new Intent();
            Bundle b = new Bundle();
            // The caller reads these keys: "unit" (0 for kg, 1 for lb), "weight" in kg, and
            // "weightF" in lb.
            b.putInt("unit", unit);
            b.putInt("weight", weight);
            b.putInt("weightF", lbs);
            Log.i("weightF1", lbs + "");
            intent.putExtras(b);
            setResult(RESULT_OK, intent);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_weight);
        // The extras bundle is read without a null check, so the launching intent is expected to
        // carry extras. Each value falls back to its field default (kg, 60, 133) when a key is
        // missing.
        Bundle bundle = getIntent().getExtras();
        // The incoming unit is read under the key "Unit" with a capital U, while the result bundle
        // writes it as "unit".
        unit = bundle.getInt("Unit", unit);
        weight = bundle.getInt("weight", weight);
        lbs = bundle.getInt("weightF", lbs);

        textViewWeight = (TextView) findViewById(R.id.textViewWeight);
        textViewUnit = (TextView) findViewById(R.id.textViewUnit);
        textViewKG = (TextView) findViewById(R.id.textViewKG);
        textViewLB = (TextView) findViewById(R.id.textViewLB);
        imageViewWeight = (ImageView) findViewById(R.id.imageViewWeight);
        imageViewKG = (ImageView) findViewById(R.id.imageViewKG);
        imageViewLB = (ImageView) findViewById(R.id.imageViewLB);
        imageViewBack = (ImageView) findViewById(R.id.imageViewBack);
        imageViewNext = (ImageView) findViewById(R.id.imageViewNext);

        imageViewBack.setOnClickListener(backClickListener);
        imageViewNext.setOnClickListener(nextClickListener);
        textViewWeight.setText(weight + "");
        imageViewKG.setOnClickListener(kgClickListener);
        imageViewLB.setOnClickListener(lbClickListener);
        // Draws the toggle for the starting unit the same way the KG and LB listeners do, without
        // resetting the values passed in.
        if (unit == 0) {
            textViewUnit.setText(getString(R.string.kg));
            textViewKG.setTextColor(ContextCompat.getColor(this, R.color.mec_dark_gray));
            textViewLB.setTextColor(ContextCompat.getColor(this, R.color.mec_light_gray));
            imageViewKG.setImageResource(R.drawable.unit_on_icon);
            imageViewLB.setImageResource(R.drawable.unit_off_icon);
            textViewWeight.setText(weight + "");
        } else {
            // In pound mode the pound value is copied into weight so that the shared display line
            // shows pounds.
            weight = lbs;
            textViewUnit.setText(getString(R.string.lbs));
            textViewKG.setTextColor(ContextCompat.getColor(this, R.color.mec_light_gray));
            textViewLB.setTextColor(ContextCompat.getColor(this, R.color.mec_dark_gray));
            imageViewKG.setImageResource(R.drawable.unit_off_icon);
            imageViewLB.setImageResource(R.drawable.unit_on_icon);
            textViewWeight.setText(weight + "");
        }
        // The swipe works as a dial. Each horizontal move of more than 5 pixels from the anchor
        // changes the value by exactly one, then moves the anchor to the current point.
        imageViewWeight.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {

                    // Only the anchor is recorded on touch down; nothing changes until a move
                    // crosses the 5-pixel threshold.
                    case MotionEvent.ACTION_DOWN:
                        mPosX = event.getX();
                        mPosY = event.getY();
                        Log.i("ACTION_DOWN", mPosX + "," + mPosY);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        mCurPosX = event.getX();
                        mCurPosY = event.getY();
                        Log.i("ACTION_MOVE", mCurPosX + "," + mCurPosY);
                        // A leftward drag (x decreasing) increases the value. For example, anchor
                        // 100 and current 94 gives a difference of -6, which passes the threshold
                        // and adds one.
                        if (mCurPosX - mPosX < 0
                                && (Math.abs(mCurPosX - mPosX) > 5)) {
                            Log.i("ACTION_UP", "向右");

                            if (unit == 0) {
                                // Kilograms are capped at 150. At the cap the text is still
                                // refreshed, but the frame stops advancing.
                                if (weight < 150) {
                                    weight = weight + 1;
                                }
                                textViewWeight.setText(weight + "");
                                if (weight != 150) {
                                    imageAnimation = imageAnimation + 1;
                                    // Increments show the frames in the order 05, 04, 03, 02, 01,
                                    // while decrements use the reverse order, so the circle
                                    // appears to turn in the direction of the drag.
                                    if (imageAnimation % 5 == 0) {
                                        imageViewWeight.setImageResource(R.drawable.weight_circle_icon05);
                                    } else if (imageAnimation % 5 == 1) {
                                        imageViewWeight.setImageResource(R.drawable.weight_circle_icon04);
                                    } else if (imageAnimation % 5 == 2) {
                                        imageViewWeight.setImageResource(R.drawable.weight_circle_icon03);
                                    } else if (imageAnimation % 5 == 3) {
                                        imageViewWeight.setImageResource(R.drawable.weight_circle_icon02);
                                    } else if (imageAnimation % 5 == 4) {
                                        imageViewWeight.setImageResource(R.drawable.weight_circle_icon01);
                                    }
                                }
                            } else {
                                // Pounds are capped at 333 and share the animation counter with
                                // kilograms.
                                if (lbs < 333) {
                                    lbs = lbs + 1;
                                }
                                textViewWeight.setText(lbs + "");
                                if (lbs != 333) {
                                    imageAnimation = imageAnimation + 1;
                                    if (imageAnimation % 5 == 0) {
                                        imageViewWeight.setImageResource(R.drawable.weight_circle_icon05);
                                    } else if (imageAnimation % 5 == 1) {
                                        imageViewWeight.setImageResource(R.drawable.weight_circle_icon04);
                                    } else if (imageAnimation % 5 == 2) {
                                        imageViewWeight.setImageResource(R.drawable.weight_circle_icon03);
                                    } else if (imageAnimation % 5 == 3) {
                                        imageViewWeight.setImageResource(R.drawable.weight_circle_icon02);
                                    } else if (imageAnimation % 5 == 4) {
                                        imageViewWeight.setImageResource(R.drawable.weight_circle_icon01);
                                    }
                                }
                            }

                            // Re-anchoring after each step makes one long drag produce one step
                            // per 5-plus pixels, rather than a single step for the whole gesture.
                            mPosX = mCurPosX;
                        } else if (mCurPosX - mPosX > 0
                                && (Math.abs(mCurPosX - mPosX) > 5)) {
                            Log.i("ACTION_UP", "向左");
                            // A rightward drag lowers kilograms, but never below 20.
                            if (unit == 0) {
                                if (weight > 20) {
                                    weight = weight - 1;
                                }
                                textViewWeight.setText(weight + "");
                                if (weight != 20) {
                                    imageAnimation = imageAnimation + 1;
                                    if (imageAnimation % 5 == 0) {
                                        imageViewWeight.setImageResource(R.drawable.weight_circle_icon01);
                                    } else if (imageAnimation % 5 == 1) {
                                        imageViewWeight.setImageResource(R.drawable.weight_circle_icon02);
                                    } else if (imageAnimation % 5 == 2) {
                                        imageViewWeight.setImageResource(R.drawable.weight_circle_icon03);
                                    } else if (imageAnimation % 5 == 3) {
                                        imageViewWeight.setImageResource(R.drawable.weight_circle_icon04);
                                    } else if (imageAnimation % 5 == 4) {
                                        imageViewWeight.setImageResource(R.drawable.weight_circle_icon05);
                                    }
                                }
                            } else {
                                // Pounds never drop below 44. At 44 the frame is held, mirroring
                                // the upper bound.
                                if (lbs > 44) {
                                    lbs = lbs - 1;
                                }
                                textViewWeight.setText(lbs + "");
                                if (lbs != 44) {
                                    imageAnimation = imageAnimation + 1;
                                    if (imageAnimation % 5 == 0) {
                                        imageViewWeight.setImageResource(R.drawable.weight_circle_icon01);
                                    } else if (imageAnimation % 5 == 1) {
                                        imageViewWeight.setImageResource(R.drawable.weight_circle_icon02);
                                    } else if (imageAnimation % 5 == 2) {
                                        imageViewWeight.setImageResource(R.drawable.weight_circle_icon03);
                                    } else if (imageAnimation % 5 == 3) {
                                        imageViewWeight.setImageResource(R.drawable.weight_circle_icon04);
                                    } else if (imageAnimation % 5 == 4) {
                                        imageViewWeight.setImageResource(R.drawable.weight_circle_icon05);
                                    }
                                }
                            }
                            // The anchor is moved only when a step fires, so smaller movements add
                            // up until they pass 5 pixels.
                            mPosX = mCurPosX;
                        }

                        break;
                    case MotionEvent.ACTION_UP:

                        // The release only logs vertical direction, using a 25-pixel threshold.
                        // mCurPosY is the last point seen during a move, so a tap with no move
                        // compares against an older value.
                        if (mCurPosY - mPosY > 0
                                && (Math.abs(mCurPosY - mPosY) > 25)) {
                            //向下滑動
                            Log.i("ACTION_UP", "向下");
                        } else if (mCurPosY - mPosY < 0
                                && (Math.abs(mCurPosY - mPosY) > 25)) {
                            //向上滑動
                            Log.i("ACTION_UP", "向上");
                        }
                        Log.i("ACTION_UP", "蛤?" + mPosX + "," + mPosY + " " + mCurPosX + "," + mCurPosY);
                        break;
                }
                // Returning true consumes the touch-down, which is needed for the view to keep
                // receiving the move and up events that drive the dial.
                return true;
            }
        });
    }

}
