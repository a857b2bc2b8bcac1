/*
 * Menu screen with two rows, each opening another screen through a plain startActivity with no
 * result expected. The general row opens NewSettingActivity and the special row opens
 * IMPSpecialSettingActivity. The menu icon finishes this screen and returns to whatever launched
 * it.
 */
package com.lanralio.apps.spectre.newactivities2;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.newactivities.NewSettingActivity;

public class IMPSettingActivity extends AppCompatActivity {

    ImageView imageViewMenu;
    RelativeLayout relativeLayoutGeneral, relativeLayoutSpecial;

    View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * Uses startActivity without finishing, so this menu stays on the back stack and reappears
     * when the opened screen closes.
     */
    View.OnClickListener generalClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(IMPSettingActivity.this, NewSettingActivity.class);
            startActivity(intent);
        }
    };

    View.OnClickListener specialClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(IMPSettingActivity.this, IMPSpecialSettingActivity.class);
            startActivity(intent);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_impsetting);
        
        imageViewMenu = (ImageView)findViewById(R.id.imageViewMenu);
        imageViewMenu.setOnClickListener(menuClickListener);
        
        relativeLayoutGeneral = (RelativeLayout)findViewById(R.id.relativeLayoutGeneral);
        relativeLayoutSpecial = (RelativeLayout)findViewById(R.id.relativeLayoutSpecial);
        
        // The whole rows take the clicks, not only their labels, so a tap anywhere on a row
        // navigates.
        relativeLayoutGeneral.setOnClickListener(generalClickListener);
        relativeLayoutSpecial.setOnClickListener(specialClickListener);
        
    }
}
