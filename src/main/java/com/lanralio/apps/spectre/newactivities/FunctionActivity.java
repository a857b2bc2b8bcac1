/*
 * Shows three choices. One listener serves all three: it turns the tapped view's id into a result
 * string, sets RESULT_OK with that string, and finishes.
 */
package com.lanralio.apps.spectre.newactivities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.lanralio.apps.spectre.R;

/**
 * Chooses between the Steps, Run and Sleep screens: returns RESULT_OK with extra "choose" set to
 * "choose_step", "choose_run" or "choose_sleep". Back returns nothing.
 */
public class FunctionActivity extends AppCompatActivity {

    View.OnClickListener chooseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Sleep is the default, so any view other than the step and run choices yields
            // "choose_sleep". In practice that is only textViewChooseSleep.
            String choose = "choose_sleep";
            if (v.getId() == R.id.textViewChooseStep) {
                choose = "choose_step";
            } else if (v.getId() == R.id.textViewChooseRun) {
                choose = "choose_run";
            }
            Intent intent = new Intent();
            intent.putExtra("choose", choose);
            // setResult must come before finish() for the caller's onActivityResult to receive the
            // choice.
            setResult(RESULT_OK, intent);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_function);
        findViewById(R.id.textViewChooseStep).setOnClickListener(chooseClickListener);
        findViewById(R.id.textViewChooseRun).setOnClickListener(chooseClickListener);
        findViewById(R.id.textViewChooseSleep).setOnClickListener(chooseClickListener);
    }
}
