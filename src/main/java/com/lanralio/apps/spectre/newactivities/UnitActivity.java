/*
 * Lets the user choose between two unit systems, held as one int: 0 for the kg/cm pair and 1 for
 * the lb/ft pair. onCreate reads the starting value from the launching intent's "unit" extra,
 * binds the listeners and paints the matching highlight. Each unit tap rewrites the shared unit
 * field and restyles both the weight and the height rows together. The set icon returns unit in a
 * RESULT_OK intent and finishes, while the back arrow finishes without setting any result.
 */
package com.lanralio.apps.spectre.newactivities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanralio.apps.spectre.R;

public class UnitActivity extends AppCompatActivity {

    ImageView imageViewBack, imageViewSet;
    RelativeLayout relativeLayoutWeight, relativeLayoutHeight;
    TextView textViewKG, textViewLB, textViewCM, textViewFT;

    /**
     * 0 selects the left-hand pair (kg and cm) and 1 the right-hand pair (lb and ft); it is the
     * only value handed back to the caller, under the key "unit".
     */
    int unit = 0;

    /**
     * Picking kg sets unit to 0 and also moves the height row to cm, because one int holds both
     * choices. The left drawable on both rows plus white text on the chosen labels marks the
     * selection, and light gray marks the other labels.
     */
    View.OnClickListener kgClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            unit = 0;
            relativeLayoutWeight.setBackgroundDrawable(getResources().getDrawable(R.drawable.set_unit_left));
            textViewKG.setTextColor(getResources().getColor(R.color.white));
            textViewLB.setTextColor(getResources().getColor(R.color.mec_light_gray));
            relativeLayoutHeight.setBackgroundDrawable(getResources().getDrawable(R.drawable.set_unit_left));
            textViewCM.setTextColor(getResources().getColor(R.color.white));
            textViewFT.setTextColor(getResources().getColor(R.color.mec_light_gray));
        }
    };

    /**
     * Mirror of kgClick for unit 1: the right-hand drawable goes on both rows and the lb and ft
     * labels turn white.
     */
    View.OnClickListener lbClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            unit = 1;
            relativeLayoutWeight.setBackgroundDrawable(getResources().getDrawable(R.drawable.set_unit_right));
            textViewKG.setTextColor(getResources().getColor(R.color.mec_light_gray));
            textViewLB.setTextColor(getResources().getColor(R.color.white));
            relativeLayoutHeight.setBackgroundDrawable(getResources().getDrawable(R.drawable.set_unit_right));
            textViewCM.setTextColor(getResources().getColor(R.color.mec_light_gray));
            textViewFT.setTextColor(getResources().getColor(R.color.white));
        }
    };

    /**
     * Has the same effect as kgClick, so tapping cm in the height row also switches the weight row
     * back to kg.
     */
    View.OnClickListener cmClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            unit = 0;
            relativeLayoutWeight.setBackgroundDrawable(getResources().getDrawable(R.drawable.set_unit_left));
            textViewKG.setTextColor(getResources().getColor(R.color.white));
            textViewLB.setTextColor(getResources().getColor(R.color.mec_light_gray));
            relativeLayoutHeight.setBackgroundDrawable(getResources().getDrawable(R.drawable.set_unit_left));
            textViewCM.setTextColor(getResources().getColor(R.color.white));
            textViewFT.setTextColor(getResources().getColor(R.color.mec_light_gray));
        }
    };

    /**
     * Has the same effect as lbClick, so tapping ft also switches the weight row to lb.
     */
    View.OnClickListener ftClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            unit = 1;
            relativeLayoutWeight.setBackgroundDrawable(getResources().getDrawable(R.drawable.set_unit_right));
            textViewKG.setTextColor(getResources().getColor(R.color.mec_light_gray));
            textViewLB.setTextColor(getResources().getColor(R.color.white));
            relativeLayoutHeight.setBackgroundDrawable(getResources().getDrawable(R.drawable.set_unit_right));
            textViewCM.setTextColor(getResources().getColor(R.color.mec_light_gray));
            textViewFT.setTextColor(getResources().getColor(R.color.white));
        }
    };

    /**
     * Finishes without calling setResult, so the caller gets the default cancelled result and no
     * unit value.
     */
    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * Packs the current unit under "unit" and returns it with RESULT_OK. For example, after
     * tapping lb the caller receives 1.
     */
    View.OnClickListener setClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent returnIntent = new Intent();
            Bundle bundle = new Bundle();

            bundle.putInt("unit", unit);

            returnIntent.putExtras(bundle);
            setResult(RESULT_OK, returnIntent);

            finish();
        }
    };

    /**
     * Becomes true for three seconds after a first back press; the Handler posted in onBackPressed
     * clears it again.
     */
    private boolean exit = false;
    /**
     * Double-press guard: the first press only shows the press_back toast and arms exit. A second
     * press within 3 * 1000 ms moves the whole task to the background rather than finishing this
     * activity. A press after the timer has fired starts the cycle over.
     */
    @Override
    public void onBackPressed() {
        if (exit) {
            moveTaskToBack(true);
        } else {
            Toast.makeText(this, R.string.press_back,
                    Toast.LENGTH_SHORT).show();

            exit = true;

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exit = false;
                }
            }, 3 * 1000);

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unit);

        imageViewBack = (ImageView) findViewById(R.id.imageViewBack);
        imageViewBack.setOnClickListener(backClickListener);

        Bundle bundle = getIntent().getExtras();

        // The incoming "unit" extra overrides the default; if the key is absent, getInt falls back
        // to the field's current value, 0.
        unit = bundle.getInt("unit", unit);

        imageViewSet = (ImageView) findViewById(R.id.imageViewSet);
        imageViewSet.setOnClickListener(setClickListener);

        relativeLayoutWeight = (RelativeLayout) findViewById(R.id.relativeLayoutWeight);
        textViewKG = (TextView) findViewById(R.id.textViewKG);
        textViewLB = (TextView) findViewById(R.id.textViewLB);

        relativeLayoutHeight = (RelativeLayout) findViewById(R.id.relativeLayoutHeight);
        textViewCM = (TextView) findViewById(R.id.textViewCM);
        textViewFT = (TextView) findViewById(R.id.textViewFT);

        textViewKG.setOnClickListener(kgClick);
        textViewLB.setOnClickListener(lbClick);

        textViewCM.setOnClickListener(cmClick);
        textViewFT.setOnClickListener(ftClick);

        // Repeats the listener styling because no click has happened yet when the screen opens.
        // Any value other than 0 is shown as the right-hand pair.
        if(unit == 0) {
            relativeLayoutWeight.setBackgroundDrawable(getResources().getDrawable(R.drawable.set_unit_left));
            textViewKG.setTextColor(getResources().getColor(R.color.white));
            textViewLB.setTextColor(getResources().getColor(R.color.mec_light_gray));
            relativeLayoutHeight.setBackgroundDrawable(getResources().getDrawable(R.drawable.set_unit_left));
            textViewCM.setTextColor(getResources().getColor(R.color.white));
            textViewFT.setTextColor(getResources().getColor(R.color.mec_light_gray));
        } else {
            relativeLayoutWeight.setBackgroundDrawable(getResources().getDrawable(R.drawable.set_unit_right));
            textViewKG.setTextColor(getResources().getColor(R.color.mec_light_gray));
            textViewLB.setTextColor(getResources().getColor(R.color.white));
            relativeLayoutHeight.setBackgroundDrawable(getResources().getDrawable(R.drawable.set_unit_right));
            textViewCM.setTextColor(getResources().getColor(R.color.mec_light_gray));
            textViewFT.setTextColor(getResources().getColor(R.color.white));
        }

    }
}
