/*
 * Lists the addresses passed in the launching intent's "addresses" extra, one line per item, and
 * starts map navigation to whichever address the user taps by passing it to MapNavigator.
 */
package com.valvovel.ascar.smartdriver.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.valvovel.ascar.smartdriver.R;
import com.valvovel.ascar.smartdriver.maps.MapNavigator;

import java.util.List;

public class ChooseAddress extends Activity {

    List<String> addresses;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_address);

        // The extra is read as a string ArrayList, and the adapter below draws its rows straight
        // from this list.
        addresses = this.getIntent().getStringArrayListExtra("addresses");

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, addresses);
        final ListView listView = (ListView) findViewById(R.id.ordersList);
        listView.setAdapter(adapter);
        // Kept in a final local so the anonymous listener can hand this activity to MapNavigator,
        // since inside the listener "this" means the listener.
        final Activity activity = this;

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // The adapter holds Strings, so the item at the tapped position is the address
                // text shown on that row.
                String address = (String) parent.getItemAtPosition(position);
                MapNavigator.navigateTo(address, activity);
            }
        });
    }

}
