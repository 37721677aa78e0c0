/*
 * Lets the user choose between registering as a coach or as an ordinary user. Each button opens
 * RegisterActivity with the boolean extra "iscoach" set to match, then closes this screen.
 */
package ir.lorrevik.rahtan;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;

public class RegisterUserTypeActivity extends HesanActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_user_type);
        
        // Mirrors the layout for right-to-left languages using the flag inherited from the parent
        // activity.
        if(isRTL){
	        View mainLayout = findViewById(R.id.main_layout);
	        ViewCompat.setLayoutDirection(mainLayout, ViewCompat.LAYOUT_DIRECTION_RTL);
        }

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    
    public void onCoachButtonClick(View view) {
    	Intent myIntent = new Intent(this, RegisterActivity.class);
	    myIntent.putExtra("iscoach", true);
	    startActivity(myIntent);
	    // Finishing removes the choice screen from the back stack, so pressing back from
	    // registration skips it.
	    finish();
    }
    
    public void onUserButtonClick(View view) {
    	Intent myIntent = new Intent(this, RegisterActivity.class);
	    myIntent.putExtra("iscoach", false);
	    startActivity(myIntent);
	    finish();
    }
    

}
