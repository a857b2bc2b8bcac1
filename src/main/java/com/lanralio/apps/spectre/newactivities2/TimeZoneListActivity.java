/*
 * Fills a ListView built in code with every id from TimeZone.getAvailableIDs(). The item listener
 * stores the tapped id and closes the screen. The adapter and the listener index the same array,
 * so the stored value is exactly the text of the tapped row.
 */
package com.lanralio.apps.spectre.newactivities2;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.TimeZone;

/**
 * Lists the time zones; the one tapped becomes the second time zone, stored as "TimeZoneArea" for
 * TimeZoneActivity and the day screens.
 */
public class TimeZoneListActivity extends AppCompatActivity {

    String[] timeZoneIds;

    AdapterView.OnItemClickListener timeZoneClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            SharedPreferences settings = getSharedPreferences("SPECTRE", 0);
            // commit() writes synchronously, so the screen that resumes after finish() reads the
            // new zone. Leaving with Back keeps the old value.
            settings.edit().putString("TimeZoneArea", timeZoneIds[position]).commit();
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The ids come in the order the runtime returns them and are not sorted here.
        timeZoneIds = TimeZone.getAvailableIDs();
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, timeZoneIds));
        listView.setOnItemClickListener(timeZoneClickListener);
        setContentView(listView);
    }
}
