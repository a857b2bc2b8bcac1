/*
 * Shows a reset screen with a watch image that matches the stored product. The reset button opens
 * the product's edit-time screen with a true "fromReset" flag. The product is loaded once in
 * onCreate and then read by the reset listener.
 */
package com.lanralio.apps.spectre.newactivities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.activities.EditTimeActivity;
import com.lanralio.apps.spectre.newactivities2.EditTimeActivityImp;

public class ResetActivity extends AppCompatActivity {
    ImageView imageViewBack, imageViewReset,imageViewWatch;
    boolean fromReset = false;
    String product = "";

    View.OnClickListener backClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            finish();
        }
    };

    View.OnClickListener resetClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Every product except "Impulse", including the "Basic" fallback, goes to
            // EditTimeActivity. Both branches pass the same "fromReset" flag.
            if (!product.equals("Impulse")) {
                Intent intent = new Intent(ResetActivity.this, EditTimeActivity.class);

                Bundle bundle = new Bundle();
                bundle.putBoolean("fromReset", true);
                intent.putExtras(bundle);
                startActivity(intent);
            } else {

                Intent intentImp = new Intent(ResetActivity.this, EditTimeActivityImp.class);
                Bundle bundleImp = new Bundle();
                bundleImp.putBoolean("fromReset", true);
                intentImp.putExtras(bundleImp);
                startActivity(intentImp);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset);

        imageViewBack = (ImageView) findViewById(R.id.imageViewBack);
        imageViewBack.setOnClickListener(backClickListener);

        imageViewReset = (ImageView) findViewById(R.id.imageViewReset);
        imageViewReset.setOnClickListener(resetClickListener);

        // getExtras() is used directly, so callers must attach a bundle, as NewHelpActivity does.
        // A bundle without the key yields false.
        fromReset = getIntent().getExtras().getBoolean("fromReset", false);

        SharedPreferences settings = getSharedPreferences("SPECTRE", 0);
        product = settings.getString("Product", "Basic");

        imageViewWatch = (ImageView) findViewById(R.id.imageViewWatch);

        // Only Revolution and Impulse swap the image. Basic and any other value keep the drawable
        // set in the layout.
        if(product.equals("Revolution")){
            imageViewWatch.setImageDrawable(getResources().getDrawable(R.drawable.revolution_connect_now02));

        } else if(product.equals("Impulse")){
            imageViewWatch.setImageDrawable(getResources().getDrawable(R.drawable.impulse_connect_now02));
        }
    }
}
