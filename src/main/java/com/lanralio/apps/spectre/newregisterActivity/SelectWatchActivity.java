/*
 * Lets the user pick one of three watch products after registration and passes the registration
 * values on to the connect screen. onCreate copies the user id, height, weight, stride, stride
 * flag, birthday and origin flags from the launching intent into fields. The three product
 * listeners later read these fields at click time. Each listener saves its product name under
 * ProductC in the SPECTRE preferences, then starts MECConnectActivity with those values as extras.
 */
package com.lanralio.apps.spectre.newregisterActivity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanralio.apps.spectre.R;

public class SelectWatchActivity extends AppCompatActivity {

    LinearLayout linearLayoutBasic;
    LinearLayout linearLayoutRevolution;
    LinearLayout linearLayoutImpulse;
    ImageView imageViewBack;

    /**
     * These initial values are replaced in onCreate, which applies its own defaults when a key is
     * missing, such as 170 for height and 100 for stride instead of 39.
     */
    long id = 0;
    int mHeight=0;
    int mWeight=0;
    int mStride=39;
    int check_stride=1; // 1: default, 0: 自定義
    String birthday="";
    boolean fromRegister = false;
    boolean fromHelp = false;


    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * The three product listeners differ only in the string saved under ProductC; the extras they
     * send are identical.
     */
    View.OnClickListener clickBasic = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SharedPreferences settings = getSharedPreferences("SPECTRE", 0);
            settings.edit().putString("ProductC", "Basic").commit();
            Bundle bundle = new Bundle();
            bundle.putLong("userId", id);
            bundle.putInt("height", mHeight);
            bundle.putInt("weight", mWeight);
            bundle.putInt("stride", mStride);
            bundle.putInt("check_stride", check_stride);           // 1: default, 0: 自定義
            bundle.putString("birthday", birthday);
            bundle.putBoolean("fromRegister", fromRegister);
            // The help flag is both read and sent under the key fromHelp1, not fromHelp.
            bundle.putBoolean("fromHelp1", fromHelp);
            Intent intent = new Intent(SelectWatchActivity.this, MECConnectActivity.class);
            intent.putExtras(bundle);
            // This activity stays on the stack, so Back from the connect screen returns to the
            // product list.
            startActivity(intent);
        }
    };

    View.OnClickListener clickRevolution = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SharedPreferences settings = getSharedPreferences("SPECTRE", 0);
            settings.edit().putString("ProductC", "Revolution").commit();
            Bundle bundle = new Bundle();
            bundle.putLong("userId", id);
            bundle.putInt("height", mHeight);
            bundle.putInt("weight", mWeight);
            bundle.putInt("stride", mStride);
            bundle.putInt("check_stride", check_stride);           // 1: default, 0: 自定義
            bundle.putString("birthday", birthday);
            bundle.putBoolean("fromRegister", fromRegister);
            bundle.putBoolean("fromHelp1", fromHelp);
            Intent intent = new Intent(SelectWatchActivity.this, MECConnectActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    };

    View.OnClickListener clickImpulse = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SharedPreferences settings = getSharedPreferences("SPECTRE", 0);
            settings.edit().putString("ProductC", "Impulse").commit();
            Bundle bundle = new Bundle();
            bundle.putLong("userId", id);
            bundle.putInt("height", mHeight);
            bundle.putInt("weight", mWeight);
            bundle.putInt("stride", mStride);
            bundle.putInt("check_stride", check_stride);           // 1: default, 0: 自定義
            bundle.putString("birthday", birthday);
            bundle.putBoolean("fromRegister", fromRegister);
            bundle.putBoolean("fromHelp1", fromHelp);
            Intent intent = new Intent(SelectWatchActivity.this, MECConnectActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_watch);

        linearLayoutBasic = (LinearLayout)findViewById(R.id.linearLayoutBasic);
        linearLayoutBasic.setOnClickListener(clickBasic);
        linearLayoutRevolution = (LinearLayout)findViewById(R.id.linearLayoutRevolution);
        linearLayoutRevolution.setOnClickListener(clickRevolution);
        linearLayoutImpulse = (LinearLayout)findViewById(R.id.linearLayoutImpulse);
        linearLayoutImpulse.setOnClickListener(clickImpulse);
        imageViewBack = (ImageView)findViewById(R.id.imageViewBack);
        imageViewBack.setOnClickListener(backClickListener);

        // Expects to be started with extras, as RegisterWeightActivity does; the values read here
        // are what each product listener forwards.
        Bundle bundle1 = getIntent().getExtras();
        fromHelp = bundle1.getBoolean("fromHelp1", false);
        id = bundle1.getLong("userId", 0);
        mHeight = bundle1.getInt("height", 170);
        mWeight = bundle1.getInt("weight", 60);
        // When coming from registration, stride arrives as 0 with check_stride 1, so the default
        // of 100 applies only when the key is absent.
        mStride = bundle1.getInt("stride", 100);
        check_stride = bundle1.getInt("check_stride",1);
        birthday = bundle1.getString("birthday", "01/01/1990");
        fromRegister = bundle1.getBoolean("fromRegister", false);
    }
}
