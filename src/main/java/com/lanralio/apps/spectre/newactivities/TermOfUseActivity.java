/*
 * Shows a fixed layout whose text comes from activity_term_of_use. The back arrow finishes this
 * screen and returns to whichever screen opened it. Nothing is loaded or saved.
 */
package com.lanralio.apps.spectre.newactivities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.lanralio.apps.spectre.R;

/**
 * The terms of use, as text.
 */
public class TermOfUseActivity extends AppCompatActivity {

    /**
     * Acts the same as the system Back key.
     */
    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_term_of_use);
        ImageView imageViewBack = (ImageView) findViewById(R.id.imageViewBack);
        imageViewBack.setOnClickListener(backClickListener);
    }
}
