/*
 * Shows one day of a user's exercise or food program as an expandable list. onCreate reads the
 * day's details from the launching Intent and fetches the program JSON over HTTP. The success
 * callback then builds the groups with getListItems and getMealItem and binds them through the
 * inner adapter. That JSON stays in programJSONObject and is shared by the list builders, by the
 * child click handler (which forwards it to ProgramDetailsActivity) and by onActivityResult.
 * Editing is a round trip: a row's edit button stores its child in editProgramItem and starts
 * EditProgramGroupActivity, and onActivityResult sends the chosen id to the server and patches
 * both the child and the stored JSON with the reply before redrawing.
 */
package ir.lorrevik.rahtan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import ir.lorrevik.rahtan.http.HTTPRequest;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Extends HesanActivity, whose isRTL flag decides here whether the main layout and each child row
 * are mirrored.
 */
public class ProgramDayActivity extends HesanActivity {

    private int lastExpandedPosition = -1;
    /**
     * Copied from the "isfood" extra. It switches the load request, the list builder, the colours
     * and the update parameters between the food and exercise variants.
     */
    private boolean isFood = false;
    /**
     * Holds -1 only until onCreate runs. After that it holds the "programId" extra, or 0 when that
     * extra is absent, and it is sent with every request.
     */
    private int programId = -1;
    /**
     * Null until the load request succeeds. getListItems, getMealItem and the click and result
     * handlers all read it, so they rely on that callback having run first.
     */
    private JSONObject programJSONObject;

    /**
     * Request code passed to startActivityForResult by the edit button and matched in
     * onActivityResult.
     */
    private int EDIT_PROGRAM_REQUEST = 0;
    /**
     * The child row being edited. The edit button sets it just before starting the picker, and it
     * is cleared only after the server accepts the change, so a failed update leaves it set.
     */
    private ProgramListItemChild editProgramItem = null;
    /**
     * Looked up in onCreate. Its adapter is attached only once the program has loaded.
     */
    private AnimatedExpandableListView program_list = null;
    /**
     * Created in the load callback. onActivityResult uses it to redraw after an edit.
     */
    private ProgramExpandableListAdapter programExpandableListAdapter = null;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_program_day);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });

        // isRTL comes from HesanActivity. Mirroring the root layout makes the whole screen lay out
        // right to left.
        if(isRTL) {
            ViewCompat.setLayoutDirection(findViewById(R.id.main_layout), ViewCompat.LAYOUT_DIRECTION_RTL);
        }
        // The resulting up arrow is handled in onOptionsItemSelected, which finishes the activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);



        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        String date = intent.getStringExtra("date");
        // Falls back to 0 when the launcher passed no id.
        programId = intent.getIntExtra("programId", 0);
        int num = intent.getIntExtra("num", 1);
        isFood = intent.getBooleanExtra("isfood", false);
        // Declared final because the anonymous request callback below reads it when building the
        // list.
        final boolean isRestDay = intent.getBooleanExtra("isRestDay", false);

        ((TextView) findViewById(R.id.title)).setText(title);
        final Spinner ex_time_combo = (Spinner) findViewById(R.id.ex_time_combo);
        TextView numText = (TextView) findViewById(R.id.num);
        TextView dateText = (TextView) findViewById(R.id.date);

        numText.setText("" + num);
        dateText.setText(date);

        // Food days hide the exercise-time picker and recolour the icon, day number and date.
        if(isFood) {
            ((ImageView) findViewById(R.id.icon)).setImageResource(R.drawable.ic_food_inactive);
            findViewById(R.id.ex_time_wrapper).setVisibility(View.GONE);
            numText.setTextColor(getResources().getColor(R.color.colorFood));
            dateText.setTextColor(getResources().getColor(R.color.colorFood));
        }

        program_list = (AnimatedExpandableListView)findViewById(R.id.program_list);

        // The same id is fetched from a different endpoint depending on the food flag.
        HTTPRequest.RequestType requestType = HTTPRequest.RequestType.GetExerciseProgram;
        if(isFood)
            requestType = HTTPRequest.RequestType.GetFoodProgram;

        // The load runs asynchronously. Everything that needs the program JSON is done in
        // onSuccess.
        new HTTPRequest(this, requestType) {
            @Override
            protected void onSuccess() {
                super.onSuccess();
                // Keeps the parsed response so that later handlers can read it and patch it in
                // place.
                programJSONObject =  jsonObject;
                // getListItems reads programJSONObject, which is why the assignment above must
                // come first.
                programExpandableListAdapter = new ProgramExpandableListAdapter(getListItems(isFood, isRestDay));
                programExpandableListAdapter.isFood = isFood;
                program_list.setAdapter(programExpandableListAdapter);

                try {
                    // The stored ExcerciseTime is used directly as the spinner position. A missing
                    // key throws here, skipping the spinner setup, and is caught below without
                    // affecting the list.
                    int ex_time = programJSONObject.getInt("ExcerciseTime");
                    ex_time_combo.setSelection(ex_time, false);
                    // The listener is attached after the selection is set from the loaded value.
                    // Each later selection posts UserUpdateProgram with the new position and the
                    // program id.
                    ex_time_combo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                            ArrayList<HTTPRequest.HttpParam> params = new ArrayList<HTTPRequest.HttpParam>();
                            params.add(new HTTPRequest.HttpParam("ExcerciseTime", "" + position));
                            params.add(new HTTPRequest.HttpParam("ProgramId", "" + programId));
                            new HTTPRequest(ProgramDayActivity.this, HTTPRequest.RequestType.UserUpdateProgram, params) {
                                @Override
                                protected void onSuccess() {
                                    super.onSuccess();
                                }
                            }.execute();
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });
                } catch (Exception ex) {ex.printStackTrace();}
            }
        }.execute("" + programId);

        // Gives accordion behaviour. The adapter's flags on each ProgramListItem tell getGroupView
        // whether to animate the arrow and backgrounds.
        program_list.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                ProgramListItem tmpItem;
                ProgramExpandableListAdapter adapter = ((ProgramExpandableListAdapter) program_list
                        .getExpandableListAdapter());

                int i = 0;
                // i counts alongside the iterator because the positions in listItems are the
                // list's group positions.
                for (Iterator<ProgramListItem> it = adapter.listItems.iterator(); it.hasNext(); ) {
                    tmpItem = it.next();
                    // Each currently expanded group is collapsed and marked not expanded and to be
                    // animated, before the clicked group is toggled.
                    if (program_list.isGroupExpanded(i)) {
                        program_list.collapseGroupWithAnimation(i);
                        tmpItem.setExpanded(false);
                        tmpItem.setDoAnimation(true);
                    }
                    i++;
                }

                // Toggles the clicked group and records the new state on its item so that the next
                // group draw animates toward it.
                if (program_list.isGroupExpanded(groupPosition)) {

                    program_list.collapseGroupWithAnimation(groupPosition);
                    ProgramListItem item = ((ProgramExpandableListAdapter) program_list
                            .getExpandableListAdapter()).listItems.get(groupPosition);
                    item.setExpanded(false);
                    item.setDoAnimation(true);
                } else {
                    program_list.expandGroupWithAnimation(groupPosition);
                    ProgramListItem item = ((ProgramExpandableListAdapter) program_list
                            .getExpandableListAdapter()).listItems.get(groupPosition);
                    item.setExpanded(true);
                    item.setDoAnimation(true);
                }
                // Returning true consumes the click, so ExpandableListView does not apply its own
                // expand or collapse on top of the animated one.
                return true;
            }
        });



        // Opens the details screen for the tapped row, passing the whole program JSON as a string
        // along with a key that locates the row in it.
        program_list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                Intent myIntent = new Intent(ProgramDayActivity.this, ProgramDetailsActivity.class);
                ProgramListItemChild item = ((ProgramExpandableListAdapter)
                        program_list.getExpandableListAdapter()).listItems.get(groupPosition).getChildren().get(childPosition);

                myIntent.putExtra("jsonObject", programJSONObject.toString());
                try {
                    // For food, item.index is the full meal key such as "Lunch1", so that object's
                    // Id is sent. For exercise, only the key suffix is sent: "" for the first
                    // entry, or "2" for the third. If the lookup throws, the details screen still
                    // starts without the id.
                    if (isFood) {
                        myIntent.putExtra("id", programJSONObject.getJSONObject(item.index).getInt("Id"));
                    } else
                        myIntent.putExtra("index", item.index);
                } catch (Exception ex) {ex.printStackTrace();}
                myIntent.putExtra("isfood", isFood);
                startActivity(myIntent);

                return true;
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Acts only on a confirmed result for the edit request code while a row is pending.
        if(requestCode == EDIT_PROGRAM_REQUEST && resultCode == Activity.RESULT_OK && editProgramItem != null) {
            // Reads -1 if the picker returned no selection.
            int selectedId = data.getIntExtra("selectedId", -1);
            Log.i("", "onActivityResult: " + selectedId);
            try {
                ArrayList<HTTPRequest.HttpParam> params = new ArrayList<HTTPRequest.HttpParam>();
                params.add(new HTTPRequest.HttpParam("ProgramId", "" + programId));

                HTTPRequest.RequestType requestType = HTTPRequest.RequestType.UpdateProgramExcercise;
                if (isFood) {
                    requestType = HTTPRequest.RequestType.UpdateFoodProgram;
                    // Food updates name the meal by its full key, for example "Dinner" or
                    // "Dinner1".
                    params.add(new HTTPRequest.HttpParam("MealName", editProgramItem.index + ""));
                    params.add(new HTTPRequest.HttpParam("NewFoodId", "" + selectedId));
                } else {
                    // The first exercise entry has an empty key suffix and is sent as "0". Other
                    // entries send their suffix, so suffix "3" is sent as "3".
                    String index = "0";
                    if (editProgramItem.index.length() > 0)
                        index = editProgramItem.index;
                    params.add(new HTTPRequest.HttpParam("Index", "" + index));
                    params.add(new HTTPRequest.HttpParam("NewExcerciseId", "" + selectedId));

                }

                new HTTPRequest(this, requestType, params) {
                    @Override
                    protected void onSuccess() {
                        super.onSuccess();
                        try {
                            // The reply carries the replacement object under NewFood or
                            // NewExerciseType. Putting it on the child changes what that row
                            // shows.
                            editProgramItem.setJsonObject(jsonObject.getJSONObject(isFood ? "NewFood" : "NewExerciseType"));
                            // The new object is stored under the same key the list was built from:
                            // the meal key for food, or "ExerciseType" plus the suffix for
                            // exercise. This way a later child click forwards the updated JSON.
                            if (isFood)
                                programJSONObject.put(editProgramItem.index, jsonObject.getJSONObject("NewFood"));
                            else
                                programJSONObject.put("ExerciseType" + editProgramItem.index, jsonObject.getJSONObject("NewExerciseType"));
                            // Redraws the rows so the edited child shows its new title and image.
                            programExpandableListAdapter.notifyDataSetChanged();
                            // Clearing the pending row means a repeated result cannot patch the
                            // same child again.
                            editProgramItem = null;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }.execute();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow closes this screen.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the groups from programJSONObject, which must already be set. Food days get one group
     * per meal in a fixed order, and a meal with no entries is left out. Any exception stops
     * building and returns the groups made so far.
     */
    public ArrayList<ProgramListItem> getListItems(boolean isFood, boolean isRestDay) {
        ArrayList<ProgramListItem> listItems = new ArrayList<ProgramListItem>();
        ProgramListItem listItem;
        String catName;
        try {
            if(isFood) {
                listItem =  getMealItem("BreakFast", getResources().getString(R.string.breakfast));
                if(listItem != null)
                    listItems.add(listItem);

                // On a rest day, FirstSnack follows breakfast and SecondSnack follows lunch.
                // Otherwise, ExcerciseTime 0 puts the three exercise snacks between breakfast and
                // lunch and SecondSnack after lunch. ExcerciseTime 1 puts FirstSnack after
                // breakfast and the exercise snacks between lunch and dinner.
                if(isRestDay || programJSONObject.getInt("ExcerciseTime") == 1) {
                    listItem = getMealItem("FirstSnack", getResources().getString(R.string.first_snack));
                    if(listItem != null)
                        listItems.add(listItem);

                } else if(programJSONObject.getInt("ExcerciseTime") == 0) {
                    listItem = getMealItem("BeforeExcercise", getResources().getString(R.string.before_ex_snack));
                    if(listItem != null)
                        listItems.add(listItem);

                    listItem = getMealItem("MeanWhileExcercise", getResources().getString(R.string.while_ex_snack));
                    if(listItem != null)
                        listItems.add(listItem);

                    listItem = getMealItem("AfterExcercise", getResources().getString(R.string.after_ex_snack));
                    if(listItem != null)
                        listItems.add(listItem);
                }

                listItem = getMealItem("Lunch", getResources().getString(R.string.lunch));
                if(listItem != null)
                    listItems.add(listItem);

                // Worked case: with ExcerciseTime 2 on a non-rest day, neither branch pair
                // matches, so only BreakFast, Lunch, Dinner and ThirdSnack groups can appear.
                if(isRestDay || programJSONObject.getInt("ExcerciseTime") == 0) {
                    listItem = getMealItem("SecondSnack", getResources().getString(R.string.second_snack));
                    if(listItem != null)
                        listItems.add(listItem);

                } else if(programJSONObject.getInt("ExcerciseTime") == 1) {
                    listItem = getMealItem("BeforeExcercise", getResources().getString(R.string.before_ex_snack));
                    if(listItem != null)
                        listItems.add(listItem);

                    listItem = getMealItem("MeanWhileExcercise", getResources().getString(R.string.while_ex_snack));
                    if(listItem != null)
                        listItems.add(listItem);

                    listItem = getMealItem("AfterExcercise", getResources().getString(R.string.after_ex_snack));
                    if(listItem != null)
                        listItems.add(listItem);
                }

                listItem = getMealItem("Dinner", getResources().getString(R.string.dinner));
                if(listItem != null)
                    listItems.add(listItem);

                listItem = getMealItem("ThirdSnack", getResources().getString(R.string.third_snack));
                if(listItem != null)
                    listItems.add(listItem);

            } else {
                // Exercise entries are keyed by a suffix that is "" for the first and then "1",
                // "2" and so on. "Cat" plus the suffix names the entry's group, and "ExerciseType"
                // plus the suffix holds the exercise.
                int count = 0;

                do {
                    catName = null;
                    String tmpIndex = "";
                    if(count > 0)
                        tmpIndex += count;
                    // The loop ends through this return at the first missing Cat key. With "Cat"
                    // and "Cat1" present but "Cat2" absent, two entries are built.
                    if(programJSONObject.has("Cat" + tmpIndex))
                        catName = programJSONObject.getString("Cat" + tmpIndex);
                    else
                        return listItems;


                    int i = 0;
                    // Linear search for a group with the same title. When none matches, i ends
                    // equal to the size and a new group is appended. Entries that share a category
                    // join one group even when they are not adjacent, and groups keep the order in
                    // which their categories first appear.
                    for (Iterator<ProgramListItem> it = listItems.iterator(); it.hasNext(); ) {
                        listItem = it.next();
                        if (listItem.getTitle().equals(catName)) {
                            break;
                        }
                        i++;
                    }

                    if (i >= listItems.size()) {
                        i = listItems.size();
                        listItem = new ProgramListItem();
                        listItem.setTitle(catName);
                        listItem.setChildren(new ArrayList<ProgramListItemChild>());
                        listItems.add(listItem);
                    }
                    listItem = listItems.get(i);


                    ProgramListItemChild child = new ProgramListItemChild();
                    // A missing ExerciseType key throws. The catch below then returns the groups
                    // built so far.
                    child.setJsonObject(programJSONObject.getJSONObject("ExerciseType" + tmpIndex));
                    // SuperSet is optional. When it is absent, the child's flag is left unchanged.
                    if(programJSONObject.has("SuperSet" + tmpIndex))
                        child.isSuperSet = programJSONObject.getBoolean("SuperSet" + tmpIndex);

                    // Copies the previous child's super-set flag in this group, so the adapter can
                    // draw a marker linking the two consecutive rows.
                    if(listItem.getChildren().size() > 0)
                        child.isSuperSetPrev = listItem.getChildren().get(listItem.getChildren().size() - 1).isSuperSet;
                    // The suffix is what the click handler and onActivityResult use to locate this
                    // entry again.
                    child.index = tmpIndex;
                    // Records the child's position within its group.
                    child.setChildIndex(listItem.getChildren().size());
                    listItem.getChildren().add(child);
                    count++;
                } while (catName != null);
            }
        }catch (Exception ex) {ex.printStackTrace();}

        return listItems;
    }

    /**
     * Collects mealName, mealName plus "1", and so on, stopping at the first missing key. With
     * "Lunch" and "Lunch1" present and "Lunch2" absent, the group gets two children. Each child
     * keeps its full key as index.
     */
    public ProgramListItem getMealItem(String mealName, String mealTitle) {
        ProgramListItem listItem = new ProgramListItem();
        listItem.setTitle(mealTitle);
        listItem.setChildren(new ArrayList<ProgramListItemChild>());
        boolean exists;
        int count = 0;
        JSONObject jsonObj;

        try {
            do {
                String tmpIndex = "";
                if (count > 0)
                    tmpIndex += count;

                exists = programJSONObject.has(mealName + tmpIndex);
                if (exists) {
                    jsonObj = programJSONObject.getJSONObject(mealName + tmpIndex);
                    ProgramListItemChild child = new ProgramListItemChild();
                    child.setJsonObject(jsonObj);
                    child.index = mealName + tmpIndex;
                    listItem.getChildren().add(child);
                    count++;
                }
            } while (exists);
        } catch (Exception ex) {ex.printStackTrace();}

        // A meal with no entries yields null so the caller skips it. If an exception occurs after
        // some entries, the partial group is still returned.
        if(count == 0)
            listItem = null;

        return listItem;
    }

    /**
     * Adapter over the ProgramListItem groups built above. The activity's handlers index into its
     * listItems by group position.
     */
    private class ProgramExpandableListAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {
        /**
         * Assigned by the load callback after construction. It picks the index colour, the row
         * background and whether super-set markers are shown.
         */
        public boolean isFood = false;
        private LayoutInflater inflater;
        /**
         * The list passed in, not a copy, so the activity's click handlers see the same items the
         * rows are drawn from.
         */
        private ArrayList<ProgramListItem> listItems;

        public ProgramExpandableListAdapter(ArrayList<ProgramListItem> inListItems){
            listItems = inListItems;
            inflater = LayoutInflater.from(ProgramDayActivity.this);
        }

        /**
         * Clears the animation flag so that the next draw of this group is static.
         */
        @Override
        public void onCollapseWithoutAnimation(int groupPos) {
            listItems.get(groupPos).setDoAnimation(false);
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parentView) {


            ProgramListItem listItem = listItems.get(groupPosition);

            // Recycled rows are reused. Every view property is therefore set below rather than
            // only at inflation.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.program_list_item, parentView, false);
            }

            TextView index = (TextView)convertView.findViewById(R.id.index);
            // Groups are numbered from 1 in display order.
            index.setText("" + (groupPosition + 1));

            if(isFood)
                index.setTextColor(getResources().getColor(R.color.colorFood));
            else
                index.setTextColor(getResources().getColor(R.color.colorSport));

            ImageView arrow = (ImageView)convertView.findViewById(R.id.arrow);
            TextView back2 = (TextView)convertView.findViewById(R.id.back2);
            TextView title = (TextView)convertView.findViewById(R.id.title);
            TextView food_back = (TextView)convertView.findViewById(R.id.food_back);
            TextView sport_back = (TextView)convertView.findViewById(R.id.sport_back);

            title.setText(listItem.getTitle());
            food_back.setText(listItem.getTitle());
            sport_back.setText(listItem.getTitle());

            if(isExpanded) {
                // The list still reports the group expanded, but the click handler has already
                // cleared the item's flag, so a collapse is under way: animate to the closed look.
                if (listItem.isExpanded() == false) {
                    arrow.animate().rotation(-180);
                    back2.animate().alpha(0);
                    if(isFood)
                        food_back.animate().alpha(0);
                    else
                        sport_back.animate().alpha(0);
                } else if (listItem.getDoAnimation()) {
                    arrow.animate().rotation(0);
                    back2.animate().alpha(1);
                    if(isFood)
                        food_back.animate().alpha(1);
                    else
                        sport_back.animate().alpha(1);
                }
                else {

                    arrow.setRotation(0);
                    back2.setAlpha(1);
                    if(isFood)
                        food_back.setAlpha(1);
                    else
                        sport_back.setAlpha(1);
                }
            } else {
                // Collapsed groups always get the static closed look.
                arrow.setRotation(-180);
                back2.setAlpha(0);
                if(isFood)
                    food_back.setAlpha(0);
                else
                    sport_back.setAlpha(0);
            }

            // Resetting the flag keeps later redraws of this group from replaying the animation.
            listItem.setDoAnimation(false);

            return convertView;
        }

        @Override
        public View getRealChildView(int groupPosition, final int childPosition, boolean isLastChild,
                                     View convertView, ViewGroup parent) {
            final ProgramListItem listItem = listItems.get(groupPosition);
            final ProgramListItemChild child = listItem.getChildren().get(childPosition);

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.program_list_item_child, parent, false);
            }

            // Recycled child rows are mirrored again in right-to-left mode.
            if(isRTL) {
                ViewCompat.setLayoutDirection(convertView, ViewCompat.LAYOUT_DIRECTION_RTL);
            }

            // The listener is set on every bind because rows are recycled. Each listener captures
            // this row's child.
            final View editButton = convertView.findViewById(R.id.edit);
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        Intent myIntent = new Intent(ProgramDayActivity.this, EditProgramGroupActivity.class);
                        myIntent.putExtra("Search", true);
                        myIntent.putExtra("Select", true);
                        myIntent.putExtra("HideFilters", true);
                        // Both RelatedTo and Selected carry the current item's Id.
                        myIntent.putExtra("RelatedTo", child.getJsonObject().getInt("Id"));
                        myIntent.putExtra("Selected", child.getJsonObject().getInt("Id"));
                        myIntent.putExtra("isfood", isFood);
                        // Must be set before the picker starts, since onActivityResult ignores a
                        // result while it is null.
                        editProgramItem = child;
                        startActivityForResult(myIntent, EDIT_PROGRAM_REQUEST);
                    } catch (Exception ex) {ex.printStackTrace();}
                }
            });

            TextView title = (TextView)convertView.findViewById(R.id.title);
            TextView super_set;

            TextView back = (TextView)convertView.findViewById(R.id.back);
            // Food rows only get the food colour. Super-set markers are shown or hidden only on
            // exercise rows.
            if(isFood)
                back.setBackgroundColor(getResources().getColor(R.color.colorFood));
            else {
                TextView super_set_pev;
                super_set = (TextView) convertView.findViewById(R.id.super_set);
                super_set_pev = (TextView) convertView.findViewById(R.id.super_set_pev);
                // The two markers link a row to the next and the previous row of a super-set.
                if(child.isSuperSet)
                    super_set.setVisibility(View.VISIBLE);
                else
                    super_set.setVisibility(View.GONE);

                if(child.isSuperSetPrev)
                    super_set_pev.setVisibility(View.VISIBLE);
                else
                    super_set_pev.setVisibility(View.GONE);
            }

            title.setText(child.getTitle());

            ImageView imageView = (ImageView) convertView.findViewById(R.id.image);
            // Downloads from the server URL plus the path only when no bitmap is held yet and the
            // path is set and is not the literal text "null". matches needs the whole string to
            // equal "null".
            if(child.image == null && child.getImagePath() != null && !child.getImagePath().matches("null")) {
                HesanApplication.imageDownloadManager.download(HTTPRequest.serverUrl + child.getImagePath(), imageView);
            } else {
                if(child.image != null) {
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageView.setImageBitmap(child.image);
                } else
                    imageView.setImageDrawable(null); // a reused row may still show another item's picture
            }

            return convertView;
        }

        @Override
        public int getRealChildrenCount(int groupPosition) {
            // A group whose children list is null counts as having no rows.
            return listItems.get(groupPosition).getChildren() == null ? 0 : listItems.get(groupPosition).getChildren().size();
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return listItems.get(groupPosition).getChildren().get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Child ids are their positions within the group.
            return childPosition;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return listItems.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return listItems.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public void notifyDataSetChanged() {
            // Refresh List rows
            super.notifyDataSetChanged();
        }

        @Override
        public boolean isEmpty() {
            // A null list and an empty list both count as empty.
            return ((listItems == null) || listItems.isEmpty());
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }
    }
}
