/*
 * Reads the user JSON passed as a string under jsonObject and fills the screen from it. The title
 * is FName and LName joined. Every other key except Id, FName, LName and ImagePath becomes a "key:
 * value" line, in the order the JSON iterator gives. An image path that is present loads a round
 * picture that opens ImageZoomActivity with an empty label. A JSON error is printed and stops
 * filling the screen at that point.
 */
package ir.lorrevik.rahtan;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ir.lorrevik.rahtan.http.HTTPRequest;

import java.util.Iterator;

import org.json.JSONObject;

// A student's details for the coach: name, photo and the other fields of the student's JSON
public class PersonalInfoActivity extends HesanActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarContentView(R.layout.activity_personal_info);

        try {
            JSONObject jsonObject = new JSONObject(getIntent().getStringExtra("jsonObject"));
            final String name = jsonObject.getString("FName") + " " + jsonObject.getString("LName");
            ((TextView) findViewById(R.id.title)).setText(name);

            StringBuilder info = new StringBuilder();
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (key.equals("Id") || key.equals("FName") || key.equals("LName") || key.equals("ImagePath"))
                    continue;
                // Each line ends with a newline, so keys Age and Height give "Age: 25\nHeight:
                // 180\n".
                info.append(key).append(": ").append(getStringFromJson(jsonObject.getString(key))).append("\n");
            }
            ((TextView) findViewById(R.id.info)).setText(info.toString());

            final String imagePath = jsonObject.getString("ImagePath");
            // A JSON null arrives as the text "null", and no picture or click action is set then.
            if (imagePath != null && !imagePath.matches("null")) {
                ImageView image = (ImageView) findViewById(R.id.image);
                image.setTag(R.id.round_image, true);
                HesanApplication.imageDownloadManager.download(HTTPRequest.serverUrl + imagePath, image);
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent myIntent = new Intent(PersonalInfoActivity.this, ImageZoomActivity.class);
                        myIntent.putExtra("title", name);
                        myIntent.putExtra("label", "");
                        myIntent.putExtra("imagePath", HTTPRequest.serverUrl + imagePath);
                        startActivity(myIntent);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
