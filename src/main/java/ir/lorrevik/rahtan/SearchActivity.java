/*
 * Shows a search screen whose kind comes from the launching intent, with a text box and, for sport
 * searches, muscle, tool and level spinners filled from a server request. Each text change or
 * spinner choice is stored in a field, and the list view's adapter, if one is set, is asked to
 * refilter. The adapter built by getItemsList reads those fields in checkFilter to decide which
 * results stay visible. The index fields are one less than spinner positions, because each spinner
 * starts with an "all" entry.
 */
package ir.lorrevik.rahtan;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import ir.lorrevik.rahtan.http.HTTPRequest;
import ir.lorrevik.rahtan.list.GeneralListAdapter;
import ir.lorrevik.rahtan.list.GeneralListItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchActivity extends HesanActivity {
	
	/**
	 * Filled in the request's onSuccess; the selected index fields point into these arrays.
	 */
	private JSONArray musclesJArray;
	private JSONArray toolsJArray;
	private JSONArray levelsJArray;
	private JSONArray mealsJArray;
	/**
	 * Set to spinner position minus one, so -1 (the "all" entry) means no filter on that property.
	 */
	private int selectedMuscle;
	private int selectedTool;
	private int selectedLevel;
	private int selectedMeal;
	/**
	 * -1 disables the energy filter for food results; nothing here sets another value.
	 */
	private int selectedCalorie;
	private String searchStr;
	private SearchType searchType;

	/**
	 * Order matters, because the intent passes the ordinal as an int.
	 */
	public enum SearchType {FOOD, SPORT, COACH, CLUB, FAQ};

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        
        View mainLayout = findViewById(R.id.main_layout);
        if(isRTL)
        	ViewCompat.setLayoutDirection(mainLayout, ViewCompat.LAYOUT_DIRECTION_RTL);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        searchStr = "";
        selectedMuscle = 0;
        selectedTool = 0;
        selectedLevel = 0;
        selectedMeal = 0;
        selectedCalorie = -1;
        
        Intent intent = getIntent();
        // Defaults to ordinal 1, which is SPORT; a value outside 0 to 4 throws here.
        searchType = SearchType.values()[intent.getIntExtra("SearchType", 1)];
        
        // The stub must be inflated before list_view and search_input can be found.
        ViewStub viewStub = (ViewStub)findViewById(R.id.view_stub);
        viewStub.setLayoutResource(R.layout.content_editg_changeitem);
        viewStub.inflate();
        
        final ListView listView = (ListView) findViewById(R.id.list_view);
        
        switch (searchType) {
		case FOOD:
			break;
		case SPORT:
{
			// Only sport searches show the property spinners.
			findViewById(R.id.sport_settings).setVisibility(View.VISIBLE);
	        final Spinner muscle_combo = (Spinner)findViewById(R.id.muscle_combo);
	        final Spinner tool_combo = (Spinner)findViewById(R.id.tool_combo);
	        final Spinner level_combo = (Spinner)findViewById(R.id.level_combo);
	        
	        muscle_combo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					
					// Position 0 ("all") gives -1; position 3 gives index 2 in musclesJArray.
					selectedMuscle = position - 1;
					
					GeneralListAdapter gAdapter = (GeneralListAdapter) listView.getAdapter();
					// With no adapter there are no results to refilter yet.
					if (gAdapter != null) {
						// checkFilter ignores this constraint text and reads the activity's fields
						// instead.
						gAdapter.getFilter().filter("a");
					}
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
	        
	        tool_combo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					
					selectedTool = position - 1;
					
					GeneralListAdapter gAdapter = (GeneralListAdapter) listView.getAdapter();
					if (gAdapter != null) {
						gAdapter.getFilter().filter("a");
					}
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
	        
	        level_combo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					
					selectedLevel = position - 1;
					
					GeneralListAdapter gAdapter = (GeneralListAdapter) listView.getAdapter();
					if (gAdapter != null) {
						gAdapter.getFilter().filter("a");
					}
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			
	        // The response fills the three spinners; jsonObject is the parsed response held by
	        // HTTPRequest.
	        new HTTPRequest(SearchActivity.this, HTTPRequest.RequestType.GetExProperties, true) {
				@Override
				protected void onSuccess() {
					super.onSuccess();
					
					// Each array has its own try, so a missing key leaves only that spinner empty.
					try {
						musclesJArray = jsonObject.getJSONArray("Muscles");
						List<String> dataList = new ArrayList<String>();
						// The "all" entry comes first, which makes spinner position equal array
						// index plus one.
						dataList.add(SearchActivity.this.getResources().getString(R.string.all));
						for(int i=0; i<musclesJArray.length(); i++)
						{
							dataList.add(musclesJArray.getString(i));
						}
						ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(SearchActivity.this, R.layout.custom_small_spinner, dataList);
						muscle_combo.setAdapter(spinnerArrayAdapter);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					try {
						toolsJArray = jsonObject.getJSONArray("Tool");
						List<String> dataList = new ArrayList<String>();
						dataList.add(SearchActivity.this.getResources().getString(R.string.all));
						for(int i=0; i<toolsJArray.length(); i++)
						{
							dataList.add(toolsJArray.getString(i));
						}
						ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(SearchActivity.this, R.layout.custom_small_spinner, dataList);
						tool_combo.setAdapter(spinnerArrayAdapter);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					try {
						levelsJArray = jsonObject.getJSONArray("Level");
						List<String> dataList = new ArrayList<String>();
						dataList.add(SearchActivity.this.getResources().getString(R.string.all));
						for(int i=0; i<levelsJArray.length(); i++)
						{
							dataList.add(levelsJArray.getString(i));
						}
						ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(SearchActivity.this, R.layout.custom_small_spinner, dataList);
						level_combo.setAdapter(spinnerArrayAdapter);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				}
			}.execute();
			}
	        break;
		case COACH:
			break;
		case CLUB:
			break;
		case FAQ:
			break;
		}
        
        final TextView search_input = (TextView)findViewById(R.id.search_input);
        
        search_input.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
				// Saved before refiltering, because checkFilter reads searchStr and not the
				// constraint.
				searchStr = s.toString();
				
				GeneralListAdapter gAdapter = (GeneralListAdapter) listView.getAdapter();
				if (gAdapter != null) {

					gAdapter.getFilter().filter("a");
				}
			}
		});
        
        
    }
	
	/**
	 * Wraps each result object in a list item labelled with its "Title". An object that fails to
	 * parse or has no title is skipped. Returns an adapter that is not yet attached to any view.
	 */
	public SimpleListAdapter getItemsList(JSONArray rsltsArray) {
		
		//define a list for adapter
        ArrayList<SimpleListAdapter.SimpleListItem> items = new ArrayList<SimpleListAdapter.SimpleListItem>();
        
        //Add the JSON items to adapter list
        for(int i=0; i<rsltsArray.length(); i++)
        {
        	try {
        		JSONObject jObject = rsltsArray.getJSONObject(i);
        		SimpleListAdapter.SimpleListItem listItem = new SimpleListAdapter.SimpleListItem(jObject);
	        	listItem.setValue1(jObject.getString("Title"));
	        	items.add(listItem);
        	} catch (Exception e) {
				e.printStackTrace();
			}
        }
        
        SimpleListAdapter listAdapter = new SimpleListAdapter(SearchActivity.this, R.layout.list_item_eprogram_eitem, items){
        	@Override
        	protected boolean checkFilter(CharSequence constraint, GeneralListItem item) {
        		
        		boolean result = false;
		    	// An empty search string matches every name, since contains("") is true.
		    	if(item.getName().contains(searchStr)) {
		    		try {
		    			switch(searchType) {
		    			case FOOD:
		    				// The item's "Energy" must equal the selected calorie exactly, unless
		    				// the filter is off (-1).
		    				if(selectedCalorie < 0 || selectedCalorie == item.jsonObject.getInt("Energy"))
		    					result = true;
		    				break;
		    			case SPORT:
			    			// Level and tool must both pass. The item's value is used as a regular
			    			// expression that must match the whole selected string, so a selected
			    			// "Barbell" passes an item whose Tool is "Barbell".
			    			if((selectedLevel <= -1 || levelsJArray.getString(selectedLevel).matches(item.jsonObject.getString("Level")))
			    					&& (selectedTool <= -1 || toolsJArray.getString(selectedTool).matches(item.jsonObject.getString("Tool")))) {
			    				if(selectedMuscle < 0)
			        				result = true;
			        			else {
			        				// The item passes if any one of its muscles matches the
			        				// selected muscle.
			        				JSONArray msclesArray = item.jsonObject.getJSONArray("Muscles");
				    				for(int j=0; j<msclesArray.length(); j++) {
				    					if(musclesJArray.getString(selectedMuscle).matches(msclesArray.getString(j))) {
				    						result = true;
				    						// Stops at the first matching muscle, since one match
				    						// is enough.
				    						break;
				    					}
				    				}
			        			}
			    				
			    			}
			    			break;
			    		// Coach, club and FAQ searches filter on the name text alone.
			    		default:
			    			result = true;
		    			}
					} catch (Exception e) {
						e.printStackTrace();
					}
		    	}
		    	return result;
		    	
        	}
        };
        
        return listAdapter;
	}
	

}
