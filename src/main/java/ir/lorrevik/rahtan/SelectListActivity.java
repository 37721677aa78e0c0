/*
 * Shows the string list passed as array, under the given title, and returns the user's pick. A tap
 * sets RESULT_OK with the tapped index and text plus the editPosition it was given (−1 if none),
 * then closes. The caller can use editPosition to tell which of its own rows the choice belongs
 * to. Leaving with Back sets no result data.
 */
package ir.lorrevik.rahtan;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class SelectListActivity extends HesanActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarContentView(R.layout.activity_select_list);

        Intent intent = getIntent();
        ((TextView) findViewById(R.id.title)).setText(intent.getStringExtra("title"));
        final int editPosition = intent.getIntExtra("editPosition", -1);
        final ArrayList<String> array = intent.getStringArrayListExtra("array");

        ListView listView = (ListView) findViewById(R.id.list_view);
        listView.setAdapter(new ArrayAdapter<String>(this, R.layout.list_item_general, R.id.value1, array));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("selectedIndex", position);
                returnIntent.putExtra("selectedTitle", array.get(position));
                returnIntent.putExtra("editPosition", editPosition);
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });
    }
}
