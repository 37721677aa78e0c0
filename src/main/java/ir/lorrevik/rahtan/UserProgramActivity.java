/*
 * Shows one user's 28 day slots of food and exercise programs and lets each day's program be
 * edited and saved to the server. onCreate reads the user JSON from the launching intent and
 * fetches the user's programs. Only after that does it build a three-page ViewPager: page 0 lists
 * archived one-day templates, page 1 edits the chosen day as a draggable group list, and page 2
 * shows food and sport day grids. Picking a day or a template calls LoadDayProgram, which fills
 * page 1 through activity.findViewById; onSaveClick later reads those same views plus the static
 * selection fields to post UpdateProgram. The pages, adapters and dialogs share state through
 * static fields rather than arguments, so a day must be picked before saving does anything.
 */
package ir.lorrevik.rahtan;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.Toast;

import ir.lorrevik.rahtan.draglistview.DragItemAdapter;
import ir.lorrevik.rahtan.draglistview.DragListView;
import ir.lorrevik.rahtan.http.HTTPRequest;
import ir.lorrevik.rahtan.http.HTTPRequest.HttpParam;
import ir.lorrevik.rahtan.http.HTTPRequest.RequestType;
import ir.lorrevik.rahtan.http.ImageDownloader;
import ir.lorrevik.rahtan.list.GeneralListAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserProgramActivity extends HesanActivity {

    /**
     * The {@link android.support.v4.view.PagerAdapter} that will provide
     * fragments for each of the sections. We use a
     * {@link FragmentPagerAdapter} derivative, which will keep every
     * loaded fragment in memory. If this becomes too memory intensive, it
     * may be best to switch to a
     * {@link android.support.v4.app.FragmentStatePagerAdapter}.
     */
    private SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private static ViewPager mViewPager;
    /**
     * User JSON passed in the launching intent (FName, LName, Id, ImagePath are read from it);
     * static so the static PlaceholderFragment can read it.
     */
    private static JSONObject jsonObject;
    /**
     * JSON stored by the first request's callback; page 2 reads the ExercisePrograms and
     * FoodPrograms arrays from it, so it must be set before the pager is built.
     */
    private static JSONObject programJsonObject = null;
    /**
     * Id of the day program picked on a grid, or -1 when none; onSaveClick and the rest toggle
     * both send it, and saving is skipped while it is negative.
     */
    private static int selectedProgramId = -1;
    /**
     * Id of the archive template picked on page 0, or -1; while set, onSaveClick sends it as
     * TplId. Choosing a sport day or starting a new template resets it.
     */
    private static int selectedArchiveId = -1;
    /**
     * Grid slot (0 to 27) of the picked day; the rest toggle uses it to update that cell of the
     * sport grid.
     */
    private static int selectedDayIndex = -1;
    /**
     * True when the loaded day is a food program; it switches onSaveClick between meal parameters
     * and exercise parameters.
     */
    private static boolean selectedProgramIsFood = false;
    /**
     * True when the loaded sport day is a rest day; onBackPressed then leaves page 1 without
     * offering the save dialog.
     */
    private static boolean selectedProgramIsRestDay = false;
    /**
     * Day program JSON last loaded by LoadDayProgram. getProgramGroupList builds the edit list
     * from it, and onSaveClick reads per-exercise settings back from it under suffixed keys.
     */
    public static JSONObject curProgramJsonObject;
    /**
     * Children of the group whose details were opened, handed to EditProgramGroupActivity through
     * this field because the list itself is not put into the intent.
     */
    public static ArrayList<ProgramListItemChild> selectedItemChildren;
    /**
     * Running count of children added by getProgramGroupList and getMealItem; within this file it
     * is only ever incremented.
     */
    public static int programItemChildCount = 0;
    /**
     * index of the group opened for editing, such as a meal key like "Lunch", published alongside
     * selectedItemChildren.
     */
    public static String selectedProgramItemIndex = "";

    // Day number per slot; 0 marks a rest day, -1 a slot without a program
    public static int[] sportDays = {1,0,2,3,0,0,4,5,0,6,0,7,0,8,9,0,10,11,12,0,13,14,0,15,0,16,0,17};

    /**
     * Request code for adding a new exercise group; its result appends a group in
     * onActivityResult.
     */
    static final int SELECT_FROM_LIST_REQUEST = 0;
    /**
     * Request code for renaming an existing group; its result carries back the position to rename.
     */
    static final int SELECT_FROM_LIST_EDIT_REQUEST = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be inflated before any findViewById call below.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_program);
        // The chosen day is static and outlives the screen; a new screen starts with none.
        selectedProgramId = selectedArchiveId = selectedDayIndex = -1;

        // Fix Right to Left Layout
        View mainLayout = findViewById(R.id.main_layout);
        if (isRTL) {
            ViewCompat.setLayoutDirection(mainLayout,
                    ViewCompat.LAYOUT_DIRECTION_RTL);
        }

        // Initialize Toolbar with menus
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Sets a negative first slot, which makes page 2 rebuild every slot of sportDays from the
        // server data when it is next created, instead of keeping earlier values.
        sportDays[0] = -1;

        Intent intent = getIntent();
        try {
            // Any missing or non-JSON extra throws here; the catch then skips the request, so the
            // pager is never built and onBackPressed simply finishes.
            jsonObject = new JSONObject(intent.getStringExtra("jsonObject"));
            String title = jsonObject.getString("FName") + " " + jsonObject.getString("LName");
            TextView userTitle = (TextView) findViewById(R.id.title);
            userTitle.setText(title);



            // Fetches the user's programs by the user's Id; the pager is built only in the success
            // callback, because the page 2 fragment needs programJsonObject when it creates its
            // view.
            new HTTPRequest(this, RequestType.GetUserProgramsAndInfo) {
                @Override
                protected void onSuccess() {
                    super.onSuccess();
                    // Stores the JSON seen by this callback; setupTabView must follow it, because
                    // building the pager creates the page that reads this field.
                    programJsonObject = jsonObject;
                    setupTabView();
                }
            }.execute(jsonObject.getString("Id"));


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the three pages and opens on the last one, the day grids; the ViewPager's default
     * offscreen limit of one also creates page 1, whose views LoadDayProgram and onSaveClick look
     * up.
     */
    public void setupTabView() {
// Create the adapter that will return a fragment for each of the three
        // primary sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        // Navigate to main view on start
        mViewPager.setCurrentItem(mSectionsPagerAdapter.getCount() - 1);
    }

    /**
     * Both request codes come from EditProgramListAdapter.showCatSelector, which launches
     * SelectListActivity from this activity so that the results arrive here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        if (requestCode == SELECT_FROM_LIST_REQUEST) {
            // Make sure the request was successful
            if (resultCode == RESULT_OK) {
                // The edit list for exercise days always ends with an empty placeholder row that
                // is drawn as the add button.
                String selected_title = data.getStringExtra("selectedTitle");

                DragListView mDragListView = (DragListView) findViewById(R.id.drag_list_view);
                DragItemAdapter dragItemAdapter = mDragListView.getAdapter();
                // The placeholder is removed, the new group is appended, and a fresh empty
                // placeholder is re-added so the add button stays last. For example, [Chest,
                // placeholder] becomes [Chest, Back, placeholder].
                dragItemAdapter.removeItem(dragItemAdapter.getItemCount() - 1);
                dragItemAdapter.addItem(createProgramItem(selected_title));
                dragItemAdapter.addItem(createProgramItem(""));
            }
        }
        if (requestCode == SELECT_FROM_LIST_EDIT_REQUEST) {
            // Make sure the request was successful
            if (resultCode == RESULT_OK) {
                // The position sent out as "editPosition" is expected back in the result; -1 means
                // it is missing, and then nothing is renamed.
                int edit_position = data.getIntExtra("editPosition", -1);
                String selected_title = data.getStringExtra("selectedTitle");

                if (edit_position > -1) {
                    DragListView mDragListView = (DragListView) findViewById(R.id.drag_list_view);
                    EditProgramListAdapter dragItemAdapter = (EditProgramListAdapter) mDragListView.getAdapter();
                    dragItemAdapter.updateItemTitle(selected_title, edit_position);
                }
            }
        }
    }

    /**
     * Builds an exercise group with an empty child list; an empty title is used for the trailing
     * add-button placeholder.
     */
    public ProgramListItem createProgramItem(String title) {
        ProgramListItem programListItem = new ProgramListItem();
        programListItem.setFood(false);
        programListItem.setTitle(title);
        programListItem.setChildren(new ArrayList<ProgramListItemChild>());
        return programListItem;
    }

    /**
     * Called with the clicked save button, or with null from the save dialog; null means "not to
     * archive" and also moves the pager forward once the save succeeds.
     */
    public void onSaveClick(View view) {
        // Without a day chosen on a grid there is no program Id to update, so nothing is sent.
        if (selectedProgramId >= 0) {
            TextView title = (TextView) findViewById(R.id.program_title);
            final ArrayList<HttpParam> params = new ArrayList<HttpParam>();
            params.add(new HttpParam("Id", selectedProgramId));
            params.add(new HttpParam("Published", "True"));

            // A food day is tied to its exercise program's Id. If that Id cannot be read, the save
            // is aborted with a toast instead of posting incomplete data.
            if (selectedProgramIsFood) {
                try {
                    params.add(new HttpParam("ExerciseProgram", curProgramJsonObject.getJSONObject("ExerciseProgram").getInt("Id")));
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, getResources().getString(R.string.program_save_error), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            else { // if not food
                // Only the save_to_archive button sets SaveToArchive to true; the plain save
                // button and the dialog send false.
                boolean saveInArchive = false;
                if (view != null) saveInArchive = (view.getId() == R.id.save_to_archive);
                params.add(new HttpParam("SaveToArchive", "" + saveInArchive));
                if (selectedArchiveId > -1)
                    params.add(new HttpParam("TplId", selectedArchiveId));
                // ExcerciseTime is optional here; a missing key is only logged and the save
                // continues without it.
                try {
                    params.add(new HttpParam("ExcerciseTime", curProgramJsonObject.getInt("ExcerciseTime")));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            params.add(new HttpParam("Title", title.getText().toString(), true));

            // Counts the children sent, which the server receives as CustomGroupsCount.
            int itemCount = 0;
            DragListView mDragListView = (DragListView) findViewById(R.id.drag_list_view);
            DragItemAdapter dragItemAdapter = mDragListView.getAdapter();
            List<ProgramListItem> itemList = dragItemAdapter.getItemList();

            // Groups are walked in their current on-screen order, so dragging rows changes the
            // order of the parameters sent. Items whose children list is null, such as a bare
            // placeholder, are skipped.
            for (ProgramListItem program_item : itemList) {
                if (program_item.getChildren() != null)
                    for (ProgramListItemChild programListItemChild : program_item.getChildren()) {
                        // For food, each child is posted under its group's index (the meal key,
                        // e.g. "Lunch") with the food Id, so a meal with three foods yields three
                        // "Lunch" parameters.
                        if (selectedProgramIsFood) {
                            try {
                                params.add(new HttpParam(program_item.index, programListItemChild.getJsonObject().getInt("Id")));
                                itemCount++;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else { // if not food
                            // Counted before the try, so an exercise whose JSON has no Id still
                            // counts even though its remaining parameters are not added.
                            itemCount++;
                            // Each exercise posts one block in a fixed order (Cat, ExerciseType,
                            // SuperSet, IsSetsTiming, then the four set triplets), repeating the
                            // same names once per exercise.
                            params.add(new HttpParam("Cat", program_item.getTitle(), true));
                            try {
                                params.add(new HttpParam("ExerciseType", programListItemChild.getJsonObject().getInt("Id")));

                                boolean superSet = false;
                                // Settings live in curProgramJsonObject under the base key plus
                                // the child's index suffix; for example, a child with index "2"
                                // reads "SuperSet2" and "Set1Count2", and the first child (index
                                // "") reads "SuperSet".
                                if (curProgramJsonObject.has("SuperSet" + programListItemChild.index))
                                    superSet = curProgramJsonObject.getBoolean("SuperSet" + programListItemChild.index);
                                params.add(new HttpParam("SuperSet", "" + superSet));

                                boolean isSetsTiming = false;
                                if (curProgramJsonObject.has("IsSetsTiming" + programListItemChild.index))
                                    isSetsTiming = curProgramJsonObject.getBoolean("IsSetsTiming" + programListItemChild.index);
                                params.add(new HttpParam("IsSetsTiming", "" + isSetsTiming));

                                // All four sets are always sent. A set is sent with its stored
                                // values only when its percent, count and rest keys all exist;
                                // otherwise all three go out as 0.
                                for (int i = 1; i <= 4; i++) {
                                    if (curProgramJsonObject.has("Set" + i + "AbilityPercent" + programListItemChild.index) &&
                                            curProgramJsonObject.has("Set" + i + "Count" + programListItemChild.index) &&
                                            curProgramJsonObject.has("Set" + i + "Rest" + programListItemChild.index)) {
                                        params.add(new HttpParam("Set" + i + "AbilityPercent", curProgramJsonObject.getInt("Set" + i + "AbilityPercent" + programListItemChild.index)));
                                        params.add(new HttpParam("Set" + i + "Count", curProgramJsonObject.getInt("Set" + i + "Count" + programListItemChild.index)));
                                        params.add(new HttpParam("Set" + i + "Rest", curProgramJsonObject.getInt("Set" + i + "Rest" + programListItemChild.index)));
                                    } else {
                                        params.add(new HttpParam("Set" + i + "AbilityPercent", 0));
                                        params.add(new HttpParam("Set" + i + "Count", 0));
                                        params.add(new HttpParam("Set" + i + "Rest", 0));
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
            }

            // Sent after the item parameters, with the number of children counted above.
            params.add(new HttpParam("CustomGroupsCount", itemCount));

            new HTTPRequest(this, RequestType.UpdateProgram, params) {
                @Override
                protected void onSuccess() {
                    super.onSuccess();
                    try {
                        // Shows the server's message when the response contains one.
                        if (jsonObject.has("Message"))
                            Toast.makeText(mContext, jsonObject.getString("Message"), Toast.LENGTH_SHORT).show();

                        // go to next page when saved from the dialog
                        if (view == null)
                            mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.execute();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_user_program, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_settings:
                // The settings item is consumed but does nothing.
                return true;
            case android.R.id.home:
                // The toolbar's up arrow follows the same page logic as the back key.
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Before the programs have loaded the pager does not exist, so back just closes the
        // screen.
        if (mViewPager == null || mSectionsPagerAdapter == null)
            finish();
        else if (mViewPager.getCurrentItem() == mSectionsPagerAdapter.getCount() - 1)
            finish();
        else if (mViewPager.getCurrentItem() == mSectionsPagerAdapter.getCount() - 3) // if on the archive
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
        else if (selectedProgramIsRestDay && !selectedProgramIsFood) // if rest day, and not food
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
        else
            showSaveDialog(); // ask to save the edited program
    }

    /**
     * The positive button saves through onSaveClick(null), whose success callback then moves to
     * the grids; if no day is selected nothing is sent and the page stays. The negative button
     * moves to the grids without saving.
     */
    public void showSaveDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TextView titleView = (TextView) inflater.inflate(R.layout.custom_title, null);
        titleView.setText(getResources().getString(R.string.save_changes));
        builder.setCustomTitle(titleView);
        builder.setPositiveButton(getResources().getString(R.string.save_program), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onSaveClick(null);
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
            }
        });
        builder.show();
    }


    /**
     * Drag-and-drop adapter for one day's groups: meal groups for food days, and category groups
     * plus a trailing add-button placeholder for exercise days.
     */
    public static class EditProgramListAdapter extends DragItemAdapter<ProgramListItem, EditProgramListAdapter.ViewHolder> {

        /**
         * Category titles fetched once per adapter instance on the first selector use; every list
         * rebuilt by LoadDayProgram gets a new adapter and fetches them again.
         */
        private ArrayList<String> exerciseCats = null;
        private int mLayoutId;
        private int mGrabHandleId;
        private boolean mDragOnLongPress;
        private Activity context;

        /**
         * The grab handle id and the long-press flag are kept for ViewHolder, which passes them to
         * the drag base class.
         */
        EditProgramListAdapter(ArrayList<ProgramListItem> list, int layoutId, int grabHandleId, boolean dragOnLongPress, Activity context) {
            mLayoutId = layoutId;
            mGrabHandleId = grabHandleId;
            mDragOnLongPress = dragOnLongPress;
            setItemList(list);
            this.context = context;
        }

        @Override
        public EditProgramListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(mLayoutId, parent, false);
            return new EditProgramListAdapter.ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(EditProgramListAdapter.ViewHolder holder, final int position) {
            super.onBindViewHolder(holder, position);
            final ProgramListItem item = mItemList.get(position);
            TextView number = (TextView) holder.rootView.findViewById(R.id.value1);
            View delete = holder.rootView.findViewById(R.id.delete);

            TextView title = (TextView) holder.rootView.findViewById(R.id.value2);
            title.setText(item.getTitle());
            // Food rows show a 1-based position number and cannot be deleted; for example, the
            // third meal shows "3".
            if (item.isFood()) {
                number.setText("" + (position + 1));
                number.setVisibility(View.VISIBLE);
                delete.setVisibility(View.GONE);
            }
            else {
                // The delete click reads the item from the tag and looks up its position at click
                // time, because the bound position is stale once rows have been dragged or
                // removed.
                delete.setTag(item);
                delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ProgramListItem item = (ProgramListItem) v.getTag();
                        int pos = getPositionForItem(item);
                        removeItem(pos);
                    }
                });
                delete.setVisibility(View.VISIBLE);
                number.setVisibility(View.GONE);

                // Tapping an exercise group's title reopens the category selector to rename it;
                // the position is looked up at click time, for the same reason as delete.
                title.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showCatSelector(context.getResources().getString(R.string.edit_program_group), getPositionForItem(item), SELECT_FROM_LIST_EDIT_REQUEST);
                    }
                });

            }

            View add_btn = holder.rootView.findViewById(R.id.add_btn);
            View theItem = holder.rootView.findViewById(R.id.item);
            // Only exercise lists end with the placeholder, so only their last row turns into the
            // add button; the last row of a food list is an ordinary meal.
            if (mItemList.size() - 1 == position && !item.isFood()) {
                theItem.setVisibility(View.GONE);
                add_btn.setVisibility(View.VISIBLE);

                TextView add_group = (TextView) holder.rootView.findViewById(R.id.add_group);
                add_group.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position passed here is unused, because the add-request result
                        // handler appends rather than replaces.
                        showCatSelector(context.getResources().getString(R.string.new_program_group), 0, SELECT_FROM_LIST_REQUEST);
                    }
                });
            } else {
                add_btn.setVisibility(View.GONE);
                theItem.setVisibility(View.VISIBLE);
                View show_children = holder.rootView.findViewById(R.id.show_children);
                // Opens the group editor. The program JSON goes in the intent as a string, while
                // the group's children and index are shared through static fields that must be set
                // before the activity starts.
                show_children.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent myIntent = new Intent(context, EditProgramGroupActivity.class);
                        myIntent.putExtra("Title", item.getTitle());
                        myIntent.putExtra("jsonObject", curProgramJsonObject.toString());
                        myIntent.putExtra("isfood", item.isFood());
                        selectedItemChildren = item.getChildren();
                        selectedProgramItemIndex = item.index;
                        context.startActivity(myIntent);
                    }
                });
            }


        }

        /**
         * The selector is started with startActivityForResult on the activity, so its result
         * reaches UserProgramActivity.onActivityResult with the given request code.
         */
        public void showCatSelector(String title, int pos, int requestCode) {
            final Intent myIntent = new Intent(context, SelectListActivity.class);
            myIntent.putExtra("title", title);
            myIntent.putExtra("editPosition", pos);
            // On the first use the category list is fetched first and the selector opens from the
            // success callback; later uses open it at once with the cached list.
            if (exerciseCats == null) {
                new HTTPRequest(context, RequestType.GetExerciseCats) {
                    @Override
                    protected void onSuccess() {
                        super.onSuccess();
                        exerciseCats = new ArrayList<String>();
                        // Entries that cannot be read as strings are logged and skipped, so the
                        // selector may list fewer categories than the response holds.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            try {
                                exerciseCats.add(jsonArray.getString(i));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        myIntent.putExtra("array", exerciseCats);
                        context.startActivityForResult(myIntent, requestCode);
                    }
                }.execute();
            } else {
                myIntent.putExtra("array", exerciseCats);
                context.startActivityForResult(myIntent, requestCode);
            }
        }

        @Override
        public long getItemId(int position) {
            // The item id is just the current position, so it changes when rows move.
            return position;
        }

        /**
         * Used only for rename results; the position must lie within the list, and
         * notifyDataSetChanged redraws every row.
         */
        public void updateItemTitle(String selected_title, int edit_position) {
            ProgramListItem item = mItemList.get(edit_position);
            item.setTitle(selected_title);
            notifyDataSetChanged();
        }

        /**
         * Row holder that keeps the row's root view so onBindViewHolder can find the row's
         * widgets.
         */
        class ViewHolder extends DragItemAdapter.ViewHolder {

            View rootView;

            ViewHolder(final View itemView) {
                // The grab handle and drag-on-long-press setting decide how a drag starts for this
                // row.
                super(itemView, mGrabHandleId, mDragOnLongPress);
                rootView = itemView;
            }

            /**
             * Plain clicks are left to the row's own listeners set in onBindViewHolder.
             */
            @Override
            public void onItemClicked(View view) {
            }

            @Override
            public boolean onItemLongClicked(View view) {
                // Long clicks are reported as consumed.
                return true;
            }
        }
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        /**
         * Page fragments are created by the given manager and kept in memory once loaded.
         */
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            // Return a PlaceholderFragment (defined as a static inner class below).
            return PlaceholderFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {
            // Show 3 total pages.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Plain labels for positions 0 to 2; any other position has no title.
            switch (position) {
                case 0:
                    return "SECTION 1";
                case 1:
                    return "SECTION 2";
                case 2:
                    return "SECTION 3";
            }
            return null;
        }
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * The empty constructor is needed so the framework can recreate the fragment; the section
         * number travels in the arguments.
         */
        public PlaceholderFragment() {
        }

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            // Stores the section number in the arguments bundle, which the fragment keeps when it
            // is recreated.
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // The archive layout is always inflated first; sections 2 and 3 then replace rootView
            // with their own layout, and that replacement is the view returned.
            final Context context = getContext();

            View rootView = inflater.inflate(R.layout.content_archive, container, false);
            final View fragmentView = rootView;
            switch (getArguments().getInt(ARG_SECTION_NUMBER)) {
                // Archive
                case 1:
                    fragmentView.setTag("content_archive");

                    // Starts a blank template in the editor: the title is cleared, the list holds
                    // only the add-button placeholder, and the training view is shown. The chosen
                    // day (selectedProgramId) is kept, so saving writes the new program into that
                    // day.
                    View fab = fragmentView.findViewById(R.id.fab);
                    fab.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // new program template, should reset
                            Activity activity = getActivity();
                            EditText program_title = (EditText) activity.findViewById(R.id.program_title);
                            program_title.setText("");

                            DragListView mDragListView = (DragListView) activity.findViewById(R.id.drag_list_view);
                            ArrayList<ProgramListItem> itemList = new ArrayList<ProgramListItem>();
                            itemList.add(new ProgramListItem());
                            // The new adapter is built from a one-item list, so the single row is
                            // also the last row and is drawn as the add button.
                            mDragListView.setAdapter(new EditProgramListAdapter(itemList, R.layout.list_item_eprogram_group, R.id.handle, false, getActivity()), true);
                            // the new one is edited as a training day, also when the selected day rests
                            activity.findViewById(R.id.rest_view).setVisibility(View.GONE);
                            activity.findViewById(R.id.no_rest_view).setVisibility(View.VISIBLE);
                            selectedProgramIsRestDay = false;
                            mViewPager.setCurrentItem(1);
                            // Cleared so the save does not link the new program to a previously
                            // picked template.
                            selectedArchiveId = -1;
                        }
                    });

                    // The archive list loads once on creation and again on each swipe-to-refresh.
                    final ListView list_view = (ListView) fragmentView.findViewById(R.id.list_view);
                    final SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) fragmentView.findViewById(R.id.swipe_refresh_layout);
                    refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            loadArchiveList(list_view, refreshLayout);
                        }
                    });
                    loadArchiveList(list_view, refreshLayout);

                    // select the archived item
                    list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Loads the template through the exercise program request and opens
                            // the editor, while the day to save into stays as previously chosen.
                            selectedArchiveId = (int) id;
                            LoadDayProgram(false, (int) id, false);
                            mViewPager.setCurrentItem(1);
                        }
                    });

                    // implement the searching
                    final TextView search_input = (TextView) fragmentView.findViewById(R.id.search_input);
                    search_input.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // Typing before the list has loaded finds no adapter, and the text is
                            // then ignored.
                            GeneralListAdapter listAdapter = (GeneralListAdapter) list_view.getAdapter();
                            if (listAdapter != null)
                                listAdapter.getFilter().filter(s.toString());
                        }
                    });
                    break;

                // Edit User Program
                case 2:
                    fragmentView.setTag("content_userp_edit");
                    // rootView now points at the editor layout, which is the view returned.
                    rootView = inflater.inflate(R.layout.content_userp_edit, container, false);
                    View show_archive = rootView.findViewById(R.id.show_archive);
                    show_archive.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mViewPager.setCurrentItem(0);
                        }
                    });

                    // One listener serves both buttons; which view was clicked decides the
                    // IsRestDay value sent for the selected program.
                    View.OnClickListener restButtonClick = new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            final boolean rest = (v.getId() == R.id.rest_button);
                            final ArrayList<HttpParam> params = new ArrayList<HttpParam>();
                            params.add(new HttpParam("FieldName", "IsRestDay"));
                            params.add(new HttpParam("FieldValue", "" + rest));
                            params.add(new HttpParam("ProgramId", "" + selectedProgramId));
                            new HTTPRequest(getActivity(), RequestType.UpdateProgramSingleValue, params) {
                                @Override
                                protected void onSuccess() {
                                    super.onSuccess();

                                    // The sport grid is on page 2, next to this page, and is found
                                    // through the activity.
                                    GridView sportGridView = (GridView) getActivity().findViewById(R.id.sport_grid_view);
                                    DayAdapter dayAdapter = (DayAdapter) sportGridView.getAdapter();

                                    if (rest) {
                                        ((CheckBox)v).setChecked(false);
                                        // A rest day is shown as 0 in its grid cell.
                                        dayAdapter.setItem(selectedDayIndex, 0);
                                        getActivity().findViewById(R.id.rest_view).setVisibility(View.VISIBLE);
                                        getActivity().findViewById(R.id.no_rest_view).setVisibility(View.GONE);
                                        selectedProgramIsRestDay = true;
                                    }
                                    else {
                                        // A training day is shown as its slot number plus one, the
                                        // same numbering page 2 uses when it builds sportDays; for
                                        // example, slot 4 shows 5.
                                        dayAdapter.setItem(selectedDayIndex, selectedDayIndex + 1);
                                        getActivity().findViewById(R.id.rest_view).setVisibility(View.GONE);
                                        getActivity().findViewById(R.id.no_rest_view).setVisibility(View.VISIBLE);
                                        selectedProgramIsRestDay = false;
                                    }
                                }
                            }.execute();
                        }
                    };

                    View rest_button = rootView.findViewById(R.id.rest_button);
                    rest_button.setOnClickListener(restButtonClick);
                    View no_rest_button = rootView.findViewById(R.id.no_rest_button);
                    no_rest_button.setOnClickListener(restButtonClick);
                    break;

                case 3:
                    fragmentView.setTag("content_userp_program");
                    // rootView now points at the program page layout, which is the view returned.
                    rootView = inflater.inflate(R.layout.content_userp_program, container, false);

                    try {
                        // If ImagePath is missing, getString throws before the click listener is
                        // set, so the avatar then neither opens the personal info screen nor loads
                        // an image.
                        final String imagePath = jsonObject.getString("ImagePath");
                        final ImageView userAvatar = ((ImageView) rootView.findViewById(R.id.user_image));
                        userAvatar.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent myIntent = new Intent(context, PersonalInfoActivity.class);
                                // The user JSON from the launching intent is passed on unchanged.
                                myIntent.putExtra("jsonObject", jsonObject.toString());
                                context.startActivity(myIntent);
                            }
                        });
                        // org.json returns the text "null" for a JSON null, so that value counts
                        // as no image.
                        if (imagePath != null && !imagePath.matches("null")) {
                            new ImageDownloader() {
                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    super.onPostExecute(aVoid);
                                    // The avatar is set and rounded only when the download
                                    // produced a bitmap.
                                    if (image != null) {
                                        userAvatar.setImageBitmap(image);
                                        RoundImage.RoundIt(userAvatar);
                                    }
                                }
                            }.execute(HTTPRequest.serverUrl + imagePath);
                        }
                    } catch (Exception ex) {
                    }

                    final TabHost host = (TabHost) rootView.findViewById(R.id.program_tab_host);
                    host.setup();
                    final int[] tabIcons = {R.drawable.ic_food, R.drawable.ic_sport};
                    final int[] tabIconsInactive = {R.drawable.ic_food_inactive, R.drawable.ic_sport_inactive};
                    // On Tab Change Listener
                    host.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                        @Override
                        public void onTabChanged(String tabId) {
                            // With exactly two tabs, 1 minus the current index is the other tab:
                            // the current tab gets the active icon and white text, the other the
                            // inactive icon and black text.
                            TextView tabView = (TextView) host.getTabWidget().getChildTabViewAt(host.getCurrentTab());
                            tabView.setCompoundDrawablesWithIntrinsicBounds(0, tabIcons[host.getCurrentTab()], 0, 0);
                            TextView tabName = (TextView) tabView.findViewById(R.id.tab);
                            tabName.setTextColor(getResources().getColor(android.R.color.white));


                            // The other tab can be missing while tabs are still being added, so a
                            // failure here is only logged.
                            try {
                                tabView = (TextView) host.getTabWidget().getChildTabViewAt(1 - host.getCurrentTab());
                                tabView.setCompoundDrawablesWithIntrinsicBounds(0, tabIconsInactive[1 - host.getCurrentTab()], 0, 0);
                                tabName = (TextView) tabView.findViewById(R.id.tab);
                                tabName.setTextColor(getResources().getColor(android.R.color.black));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });

                    try {
                        TabSpec tabSpec;
                        // If either array is missing, the whole section throws and no tabs or
                        // grids are added.
                        final JSONArray sportPrograms = programJsonObject.getJSONArray("ExercisePrograms");
                        final JSONArray foodPrograms = programJsonObject.getJSONArray("FoodPrograms");

                        // Stays 0 unless there is at least one sport program; it is derived from
                        // the first one.
                        int dayOfWeek = 0;
                        int today = -1;
                        // Slots with a program are overwritten below from SeenBySportMan; slots
                        // past the end of the program list keep these initial values.
                        boolean[] seenDays = {true, false, true, true, false, false, false, false, false, false, false, true, true, false, true, false, false, false, false, true, false, false, true, false, false, false, false, false};

                        // A negative first slot (set in onCreate, or left by an empty program
                        // list) means sportDays is rebuilt; otherwise each slot's existing value
                        // is kept.
                        boolean newSportDays = true;
                        if (sportDays[0] >= 0) newSportDays = false;

                        // Slot i matches sport program i; the loop assumes at most 28 programs are
                        // shown.
                        for (int i = 0; i < 28; i++) {
                            if (sportPrograms.length() > i) { // if there is a program for the given day
                                JSONObject sportObject = sportPrograms.getJSONObject(i);
                                seenDays[i] = sportObject.getBoolean("SeenBySportMan");
                                if (i == 0)
                                    dayOfWeek = (sportObject.getInt("ProgramDayOfWeek") + 1) % 7;

                                if (newSportDays) {
                                    // On a rebuild, a rest day stores 0 and any other day its
                                    // 1-based slot; for example, three programs with the second a
                                    // rest day give 1, 0, 3, then -1 for every later slot.
                                    if (sportObject.getBoolean("IsRestDay"))
                                        sportDays[i] = 0;
                                    else
                                        sportDays[i] = i + 1;
                                }
                            } else {
                                // Slots past the program list are marked -1 even when existing
                                // values are kept.
                                sportDays[i] = -1;
                            }
                        }


                        tabSpec = host.newTabSpec("food");
                        tabSpec.setContent(R.id.food);
                        tabSpec.setIndicator("food");
                        final TextView foodTab = (TextView) inflater.inflate(R.layout.food_tab, null);
                        foodTab.setText(R.string.food);
                        // Food is the first tab added and so starts as the current tab, which is
                        // why it gets the active icon and sport gets the inactive one.
                        foodTab.setCompoundDrawablesWithIntrinsicBounds(0, tabIcons[0], 0, 0);
                        tabSpec.setIndicator(foodTab);
                        host.addTab(tabSpec);

                        GridView foodGridView = (GridView) rootView.findViewById(R.id.food_grid_view);
                        // Food cells are always numbered 1 to 28, while the sport grid uses
                        // sportDays.
                        int[] foodDays = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28};
                        DayAdapter dayAdapter = new DayAdapter(getContext(), foodDays, sportPrograms.length(), seenDays, dayOfWeek, today, true, false);
                        foodGridView.setAdapter(dayAdapter);
                        foodGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                                try {
                                    // The grid id indexes foodPrograms directly; an id beyond the
                                    // array throws and is logged, and the editor is not opened.
                                    selectedProgramId = foodPrograms.getJSONObject((int) id).getInt("Id");
                                    selectedProgramIsFood = true;
                                    selectedDayIndex = (int) id;
                                    // A food day is loaded with rest-day meals when the sport
                                    // program in the same slot is a rest day.
                                    LoadDayProgram(true, selectedProgramId, (sportDays[(int) id] == 0));
                                    mViewPager.setCurrentItem(1);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                        tabSpec = host.newTabSpec("sport");
                        tabSpec.setContent(R.id.sport);
                        tabSpec.setIndicator("sport");
                        final TextView sportTab = (TextView) inflater.inflate(R.layout.sport_tab, null);
                        sportTab.setText(R.string.sport);
                        sportTab.setCompoundDrawablesWithIntrinsicBounds(0, tabIconsInactive[1], 0, 0);
                        tabSpec.setIndicator(sportTab);
                        host.addTab(tabSpec);


                        GridView sportGridView = (GridView) rootView.findViewById(R.id.sport_grid_view);
                        DayAdapter sportDayAdapter = new DayAdapter(getContext(), sportDays, sportPrograms.length(), seenDays, dayOfWeek, today, false, true);
                        sportGridView.setAdapter(sportDayAdapter);
                        sportGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                                try {
                                    selectedProgramId = sportPrograms.getJSONObject((int) id).getInt("Id");
                                    selectedProgramIsFood = false;
                                    selectedDayIndex = (int) id;
                                    // Clears the template id so that saving this sport day does
                                    // not send TplId from an earlier archive pick.
                                    selectedArchiveId = -1;
                                    LoadDayProgram(false, selectedProgramId, (sportDays[(int) id] == 0));
                                    mViewPager.setCurrentItem(1);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
            }

            return rootView;
        }

        /**
         * Loads one day program into the editor page. The rest flag is set at once, before the
         * response arrives, so onBackPressed already uses it while loading; the editor's views are
         * found through the activity, so page 1 must already be created.
         */
        public void LoadDayProgram(boolean isFood, int id, boolean isRestDay) {
            selectedProgramIsRestDay = isRestDay;
            final Activity activity = getActivity();
            RequestType requestType = RequestType.GetExerciseProgram;
            if (isFood) requestType = RequestType.GetFoodProgram;
            new HTTPRequest(activity, requestType) {
                @Override
                protected void onSuccess() {
                    super.onSuccess();
                    // Must be assigned before getProgramGroupList runs below, because that method
                    // builds the list from this field.
                    curProgramJsonObject = jsonObject;
                    EditText title = (EditText) activity.findViewById(R.id.program_title);
                    View rest_button = activity.findViewById(R.id.rest_button);
                    View energy_container = activity.findViewById(R.id.energy_container);
                    TextView energy = (TextView) activity.findViewById(R.id.energy);
                    View archive_buttons = activity.findViewById(R.id.archive_buttons);

                    // Food days hide the rest toggle and the archive buttons and show the energy
                    // total; exercise days do the opposite.
                    if (isFood) {
                        rest_button.setVisibility(View.GONE);
                        archive_buttons.setVisibility(View.GONE);
                        energy_container.setVisibility(View.VISIBLE);
                    }
                    else {
                        rest_button.setVisibility(View.VISIBLE);
                        archive_buttons.setVisibility(View.VISIBLE);
                        energy_container.setVisibility(View.GONE);
                    }

                    // Title and total calories share one try: if the title is missing, the energy
                    // is not set either, and if only TotalCalory is missing, the title is still
                    // shown.
                    try {
                        title.setText(jsonObject.getString("Title"));
                        energy.setText("" + jsonObject.getInt("TotalCalory"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    // Only sport rest days show the rest view; food days always show the group
                    // list.
                    if (isRestDay && !isFood) {
                        activity.findViewById(R.id.rest_view).setVisibility(View.VISIBLE);
                        activity.findViewById(R.id.no_rest_view).setVisibility(View.GONE);
                    }
                    else {
                        activity.findViewById(R.id.rest_view).setVisibility(View.GONE);
                        activity.findViewById(R.id.no_rest_view).setVisibility(View.VISIBLE);
                    }

                    DragListView mDragListView = (DragListView) activity.findViewById(R.id.drag_list_view);
                    mDragListView.getRecyclerView().setVerticalScrollBarEnabled(true);
                    mDragListView.setDragListListener(new DragListView.DragListListenerAdapter() {
                        @Override
                        public void onItemDragStarted(int position) {
                            // Drag start and a drag that changes position each show a toast with
                            // the position.
                            Toast.makeText(mDragListView.getContext(), "Start - position: " + position, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onItemDragEnded(int fromPosition, int toPosition) {
                            if (fromPosition != toPosition) {
                                Toast.makeText(mDragListView.getContext(), "End - position: " + toPosition, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    mDragListView.setLayoutManager(new LinearLayoutManager(getContext()));
                    // Each load replaces the adapter, and with it the cached category list and any
                    // unsaved edits to the previous list.
                    mDragListView.setAdapter(getProgramGroupList(isFood, id, isRestDay), true);
                    mDragListView.setCanDragHorizontally(false);
                }
            }.execute(""+id);
        }

        /**
         * Each call replaces the list adapter with fresh rows, so a search filter applied earlier
         * is not carried over.
         */
        public void loadArchiveList(ListView list_view, SwipeRefreshLayout refreshLayout) {
            new HTTPRequest(getContext(), RequestType.GetOneDayProgramTemplates, refreshLayout) {
                @Override
                protected void onSuccess() {
                    super.onSuccess();
                    SimpleListAdapter.SimpleListItem listItem;
                    ArrayList<SimpleListAdapter.SimpleListItem> items = new ArrayList<SimpleListAdapter.SimpleListItem>();
                    // Each template becomes a row with its Title and Id; entries that fail to
                    // parse are logged and left out.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        try {
                            listItem = new SimpleListAdapter.SimpleListItem();
                            listItem.setValue1(jsonArray.getJSONObject(i).getString("Title"));
                            listItem.setId(jsonArray.getJSONObject(i).getInt("Id"));
                            items.add(listItem);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    SimpleListAdapter listAdapter = new SimpleListAdapter(getContext(), R.layout.list_item_general, items);
                    list_view.setAdapter(listAdapter);
                }
            }.execute();
        }


        /**
         * Food days get a fixed set of meal groups. Exercise days get category groups collected
         * from the program's suffixed keys, followed by a trailing empty item drawn as the add
         * button.
         */
        public EditProgramListAdapter getProgramGroupList(final boolean isFood, int id, boolean isRestDay) {

            ArrayList<ProgramListItem> list = new ArrayList<>();
            ProgramListItem item;
            try {
                if (isFood) {
                    // Rest-day food programs use six meals, without the snacks around exercise.
                    if (isRestDay) {
                        list.add(getMealItem("BreakFast", getResources().getString(R.string.breakfast)));
                        list.add(getMealItem("FirstSnack", getResources().getString(R.string.first_snack)));
                        list.add(getMealItem("Lunch", getResources().getString(R.string.lunch)));
                        list.add(getMealItem("SecondSnack", getResources().getString(R.string.second_snack)));
                        list.add(getMealItem("Dinner", getResources().getString(R.string.dinner)));
                        list.add(getMealItem("ThirdSnack", getResources().getString(R.string.third_snack)));
                    }
                    else {
                        // An ExcerciseTime of 0 puts the three exercise snacks right after
                        // breakfast; any other value puts them after lunch. If the key is missing,
                        // the outer catch returns an empty list.
                        if (curProgramJsonObject.getInt("ExcerciseTime") == 0) {
                            list.add(getMealItem("BreakFast", getResources().getString(R.string.breakfast)));
                            list.add(getMealItem("BeforeExcercise", getResources().getString(R.string.before_ex_snack)));
                            list.add(getMealItem("MeanWhileExcercise", getResources().getString(R.string.while_ex_snack)));
                            list.add(getMealItem("AfterExcercise", getResources().getString(R.string.after_ex_snack)));
                            list.add(getMealItem("Lunch", getResources().getString(R.string.lunch)));
                            list.add(getMealItem("SecondSnack", getResources().getString(R.string.second_snack)));
                            list.add(getMealItem("Dinner", getResources().getString(R.string.dinner)));
                            list.add(getMealItem("ThirdSnack", getResources().getString(R.string.third_snack)));
                        }
                        else {
                            list.add(getMealItem("BreakFast", getResources().getString(R.string.breakfast)));
                            list.add(getMealItem("FirstSnack", getResources().getString(R.string.first_snack)));
                            list.add(getMealItem("Lunch", getResources().getString(R.string.lunch)));
                            list.add(getMealItem("BeforeExcercise", getResources().getString(R.string.before_ex_snack)));
                            list.add(getMealItem("MeanWhileExcercise", getResources().getString(R.string.while_ex_snack)));
                            list.add(getMealItem("AfterExcercise", getResources().getString(R.string.after_ex_snack)));
                            list.add(getMealItem("Dinner", getResources().getString(R.string.dinner)));
                            list.add(getMealItem("ThirdSnack", getResources().getString(R.string.third_snack)));
                        }
                    }

                }
                else {
                    int counter = 0;
                    String catTitle;
                    String keySuffix = "";
                    // Reads Cat, Cat1, Cat2 and so on, and stops at the first missing key, so Cat
                    // and Cat2 without Cat1 yield only the first exercise.
                    do {
                        keySuffix = "";
                        if (counter > 0) {
                            keySuffix += counter;
                        }
                        if (curProgramJsonObject.has("Cat" + keySuffix)) {
                            catTitle = curProgramJsonObject.getString("Cat" + keySuffix);
                            int catIndex = 0;
                            ProgramListItem programListItem;
                            // Looks for an existing group with the same title; when none is found
                            // catIndex ends at list.size().
                            for (ProgramListItem curCatItem : list) {
                                if (curCatItem.getTitle().equals(catTitle)) {
                                    break;
                                }
                                catIndex++;
                            }

                            // Groups appear in order of their first exercise; for example, Cat
                            // "Chest", Cat1 "Back", Cat2 "Chest" give Chest with suffixes "" and
                            // "2", then Back with "1".
                            if (catIndex >= list.size()) {
                                catIndex = list.size();
                                programListItem = new ProgramListItem();
                                programListItem.setFood(false);
                                programListItem.setTitle(catTitle);
                                programListItem.setChildren(new ArrayList<ProgramListItemChild>());
                                list.add(programListItem);
                            }

                            // A group is already created before its exercise is read, so a missing
                            // ExerciseType leaves the exercise out but still keeps the group and
                            // continues the loop.
                            try {
                                programListItem = list.get(catIndex);
                                ProgramListItemChild programListItemChild = new ProgramListItemChild();
                                programListItemChild.setJsonObject(curProgramJsonObject.getJSONObject("ExerciseType" + keySuffix));

                                if (curProgramJsonObject.has("SuperSet" + keySuffix))
                                    programListItemChild.isSuperSet = curProgramJsonObject.getBoolean("SuperSet" + keySuffix);

                                // Each exercise records whether the previous exercise in the same
                                // group is a superset; the first exercise of a group keeps the
                                // default.
                                if (programListItem.getChildren().size() > 0)
                                    programListItemChild.isSuperSetPrev = programListItem.getChildren().get(programListItem.getChildren().size() - 1).isSuperSet;

                                // The suffix becomes the child's index, which onSaveClick appends
                                // to keys such as "SuperSet" and "Set1Count" to read this
                                // exercise's settings.
                                programListItemChild.index = keySuffix;
                                programListItemChild.setId(counter);
                                programListItem.getChildren().add(programListItemChild);
                                programItemChildCount++;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            catTitle = null;
                        }

                        counter++;
                    } while (catTitle != null);

                    // Appended last so the list ends with the add-button placeholder that
                    // onBindViewHolder and onActivityResult rely on.
                    item = new ProgramListItem();
                    list.add(item);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Built even when parsing failed, so the editor shows whatever groups were collected.
            return new EditProgramListAdapter(list, R.layout.list_item_eprogram_group, R.id.handle, false, getActivity());
        }

        /**
         * Collects the foods stored under mealName, mealName1, mealName2 and so on into one food
         * group, and stops at the first missing key.
         */
        public ProgramListItem getMealItem(String mealName, String mealTitle) {
            ProgramListItem programListItem;

            programListItem = new ProgramListItem();
            programListItem.setTitle(mealTitle);
            programListItem.setFood(true);
            // The group index is the bare meal key; onSaveClick uses it as the parameter name for
            // every food in this meal.
            programListItem.index = mealName;
            programListItem.setChildren(new ArrayList<ProgramListItemChild>());

            int counter = 0;
            String keySuffix;
            JSONObject childJsonObject;

            try {
                do {
                    keySuffix = "";
                    if (counter > 0) {
                        keySuffix += counter;
                    }
                    if (curProgramJsonObject.has(mealName + keySuffix)) {
                        childJsonObject = curProgramJsonObject.getJSONObject(mealName + keySuffix);
                        ProgramListItemChild programListItemChild = new ProgramListItemChild();
                        programListItemChild.setJsonObject(childJsonObject);
                        // Child indexes carry the suffix, so the third lunch food becomes
                        // "Lunch2".
                        programListItemChild.index = mealName + keySuffix;
                        programListItemChild.setId(counter);
                        programListItem.getChildren().add(programListItemChild);
                        programItemChildCount++;
                    }
                    else
                        childJsonObject = null;

                    counter++;
                } while (childJsonObject != null);
            }
            catch (Exception ex) {
                // A value that is not a JSON object stops the loop, and the foods collected before
                // it are kept.
                ex.printStackTrace();
            }

            return programListItem;
        }
    }
}
