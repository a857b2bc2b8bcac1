/*
 * Lets the user pick male or female by tapping one of two icons. The choice is stored as the int
 * "Gender" in the private "SPECTRE" preferences, then RegisterBirthdayActivity opens. The male and
 * female listeners set the shared gender field and swap the drawables so only the chosen icon
 * shows its selected image. The next listener saves whatever gender holds at that moment.
 */
package com.lanralio.apps.spectre.newregisterActivity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.lanralio.apps.spectre.R;

public class RegisterGenderActivity extends AppCompatActivity {

    ImageView imageViewBack;
    ImageView imageViewMale;
    ImageView imageViewFemale;
    ImageView imageViewNext;

    /**
     * 0 means male and 1 means female. If the user taps neither icon, 0 is saved.
     */
    int gender = 0;

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            // This only closes this screen, and nothing is saved.
            finish();
        }
    };


    View.OnClickListener maleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            gender = 0;

            // Each tap sets both icons, so the selected image always follows the last one tapped.
            imageViewMale.setImageResource(R.drawable.man_icon_select);
            imageViewFemale.setImageResource(R.drawable.girl_icon);
        }
    };

    View.OnClickListener femaleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            gender = 1;

            imageViewMale.setImageResource(R.drawable.man_icon);
            imageViewFemale.setImageResource(R.drawable.girl_icon_select);
        }
    };

    View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            SharedPreferences settings = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
            // commit finishes the write before the birthday screen is started.
            settings.edit().putInt("Gender", gender).commit();

            Intent intent = new Intent(RegisterGenderActivity.this, RegisterBirthdayActivity.class);
            startActivity(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_gender);

        imageViewBack = (ImageView)findViewById(R.id.imageViewBack);
        imageViewBack.setOnClickListener(backClickListener);

        imageViewMale = (ImageView)findViewById(R.id.imageViewMale);
        imageViewFemale = (ImageView)findViewById(R.id.imageViewFemale);

        imageViewMale.setOnClickListener(maleClickListener);
        imageViewFemale.setOnClickListener(femaleClickListener);

        imageViewNext = (ImageView)findViewById(R.id.imageViewNext);

        imageViewNext.setOnClickListener(nextClickListener);
    }
}
