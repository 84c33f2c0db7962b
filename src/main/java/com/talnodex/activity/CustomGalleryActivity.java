/*
 * Queries the paths of all images in the external media store, newest first, and lists them in a
 * multiple-choice list built in code. On the button it collects the checked rows into the result,
 * then finishes.
 */
package com.talnodex.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks several pictures from the device's media store. "确定" returns the checked files'
 * paths in the result extra "all_path".
 */
public class CustomGalleryActivity extends Activity {

    private final List<String> paths = new ArrayList<String>();
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the DATA column is asked for, so column 0 of each row is a file path.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        // Without a cursor the list stays empty and the button returns an empty array.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                paths.add(cursor.getString(0));
            }
            cursor.close();
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        listView = new ListView(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, paths));
        // Height 0 with weight 1 lets the list fill the space the button leaves.
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        Button ok = new Button(this);
        ok.setText("确定");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<String> chosen = new ArrayList<String>();
                // Row i is paths.get(i), since the adapter wraps this same list in the same order.
                for (int i = 0; i < paths.size(); i++) {
                    if (listView.isItemChecked(i)) {
                        chosen.add(paths.get(i));
                    }
                }
                Intent data = new Intent();
                data.putExtra("all_path", chosen.toArray(new String[chosen.size()]));
                // RESULT_OK is sent even when no row is checked.
                setResult(RESULT_OK, data);
                finish();
            }
        });
        root.addView(ok);
        setContentView(root);
    }
}
