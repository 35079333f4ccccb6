package com.mivorio.dev663676.app715551;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The launcher: lists the seven audio screens and opens the one tapped. Each screen's Up leads back here. */
public class Activity000 extends AppCompatActivity {
    /** The screens by class name: not every one is in every build, so none is referenced as a class. */
    private static final String[] SCREENS = {"Audio233022", "Audio233024", "Audio233030", "Audio233031",
            "Audio233033", "Audio233449", "Audio233450"};
    private static final int[] TITLES = {R.string.Audio233022_activity_title, R.string.Audio233024_activity_title,
            R.string.Audio233030_activity_title, R.string.Audio233031_activity_title,
            R.string.Audio233033_activity_title, R.string.Audio233449_activity_title,
            R.string.Audio233450_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startActivity(new Intent().setClassName(Activity000.this,
                        "com.mivorio.dev663676.app715551." + SCREENS[position]));
            }
        });
        setContentView(list);
    }
}
