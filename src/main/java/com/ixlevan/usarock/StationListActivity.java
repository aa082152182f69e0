/*
 * Builds the launcher list of the app's other screens. On creation it reads the activities the
 * package declares, drops this one, sorts the rest by class name and shows their labels in a plain
 * ListView. The screens list is filled once in onCreate and then only read by the click listener,
 * so adapter positions map straight onto its entries.
 */
package com.ixlevan.usarock;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The entry point: lists every station screen declared in the manifest by its label, sorted by
 * class name, and opens the one tapped.
 */
public class StationListActivity extends AppCompatActivity {
    private final List<ActivityInfo> screens = new ArrayList<ActivityInfo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PackageManager pm = getPackageManager();
        try {
            // GET_ACTIVITIES is needed or the activities array comes back empty of entries; it can
            // still be null, which the next check handles.
            ActivityInfo[] activities =
                    pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities;
            if (activities != null) {
                for (ActivityInfo info : activities) {
                    // Compared by fully qualified class name, so the list never offers itself.
                    if (!info.name.equals(getClass().getName())) {
                        screens.add(info);
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Our own package is always there.
        }
        // Sorting by class name, not by label, keeps the order fixed whatever the labels or locale
        // say.
        Collections.sort(screens, new Comparator<ActivityInfo>() {
            @Override
            public int compare(ActivityInfo a, ActivityInfo b) {
                return a.name.compareTo(b.name);
            }
        });
        List<String> labels = new ArrayList<String>();
        for (ActivityInfo info : screens) {
            labels.add(info.loadLabel(pm).toString());
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                // The labels were built from screens after the sort, in the same order, so the
                // tapped position indexes screens directly.
                intent.setClassName(StationListActivity.this, screens.get(position).name);
                startActivity(intent);
            }
        });
        setContentView(list);
    }
}
