/*
 * Inflates the instruction layout, wires the back arrow to finish(), and loads the manual address
 * into the layout's WebView. No WebViewClient is set, so a link the page navigates to is handed to
 * another app rather than opened in this view.
 */
package com.lanralio.apps.spectre.newactivities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.lanralio.apps.spectre.R;

/**
 * The instruction manual: the manual's web page, the one the help pages open.
 */
public class InstructionActivity extends AppCompatActivity {

    /**
     * Package-private, so other classes in this package can reach the same address.
     */
    static final String MANUAL_URL = "http://www.watchmaker.example/im";

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instruction);
        ImageView imageViewBack = (ImageView) findViewById(R.id.imageViewBack);
        imageViewBack.setOnClickListener(backClickListener);
        WebView webView = (WebView) findViewById(R.id.webView);
        webView.loadUrl(MANUAL_URL);
    }
}
