/*
 * Shows one coach's profile, fetched from the server with the Id passed in the intent. The
 * request's onSuccess fills the name, specialty, rate and monthly fee from the response. When an
 * image path is present, it loads a round picture that opens ImageZoomActivity when tapped. A JSON
 * error is printed, and the fields after the failing one stay unset.
 */
package ir.lorrevik.rahtan;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ir.lorrevik.rahtan.http.HTTPRequest;

public class CoachProfileActivity extends HesanActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarContentView(R.layout.activity_coach_profile);

        new HTTPRequest(this, HTTPRequest.RequestType.GetCoachById) {
            @Override
            protected void onSuccess() {
                super.onSuccess();
                try {
                    final String name = jsonObject.getString("FName") + " " + jsonObject.getString("LName");
                    // name and specialty are final so that the click listener below can hand them
                    // to the zoom screen.
                    final String specialty = getStringFromJson(jsonObject.getString("CoachField"));
                    ((TextView) findViewById(R.id.title)).setText(name);
                    ((TextView) findViewById(R.id.specialty)).setText(specialty);
                    ((TextView) findViewById(R.id.rate)).setText(getStringFromJson(jsonObject.getString("CoachRate")));
                    ((TextView) findViewById(R.id.fee)).setText(getStringFromJson(jsonObject.getString("MonthlyFee"), "0")
                            + " " + getResources().getString(R.string.toman));

                    final String imagePath = jsonObject.getString("ImagePath");
                    // A JSON null reaches here as the text "null". In that case no picture is
                    // loaded and the image gets no click action.
                    if (imagePath != null && !imagePath.matches("null")) {
                        ImageView image = (ImageView) findViewById(R.id.image);
                        image.setTag(R.id.round_image, true);
                        // serverUrl is HTTPRequest's static field; the path is appended to it both
                        // for the download and for the zoom screen.
                        HesanApplication.imageDownloadManager.download(serverUrl + imagePath, image);
                        image.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent myIntent = new Intent(CoachProfileActivity.this, ImageZoomActivity.class);
                                myIntent.putExtra("title", name);
                                myIntent.putExtra("label", specialty);
                                myIntent.putExtra("imagePath", serverUrl + imagePath);
                                startActivity(myIntent);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.execute(getIntent().getStringExtra("Id"));
    }
}
