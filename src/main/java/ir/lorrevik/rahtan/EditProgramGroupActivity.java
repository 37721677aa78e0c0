/*
 * An Android screen for editing one group of a user's workout or meal program. It has two pager
 * pages: a searchable, filterable catalogue loaded from the server (exercise types, food types or
 * coaches), and a drag-sortable list of the group's items with per-item set fields. Intent extras
 * are copied into static flags that every fragment, adapter and listener reads. The program JSON
 * taken from UserProgramActivity is shared static state that changeSetProperty writes into, using
 * keys built from a property name and the item's index. Picking a catalogue row while editing
 * assigns it to the item last chosen by Add or Edit and returns to the items page; in search mode
 * a pick instead returns its Id as the result or opens a details screen.
 */
package ir.lorrevik.rahtan;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import ir.lorrevik.rahtan.draglistview.DragItemAdapter;
import ir.lorrevik.rahtan.draglistview.DragListView;
import ir.lorrevik.rahtan.draglistview.swipe.ListSwipeHelper;
import ir.lorrevik.rahtan.draglistview.swipe.ListSwipeItem;
import ir.lorrevik.rahtan.http.HTTPRequest;
import ir.lorrevik.rahtan.list.GeneralListAdapter;
import ir.lorrevik.rahtan.list.GeneralListItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Nearly all state is held in static fields so that the static fragment class, its adapters and
 * the anonymous listeners can reach it without a reference to the activity instance.
 */
public class EditProgramGroupActivity extends HesanActivity {
	/**
	 * Read as an ordinal from the "SearchType" int extra. Only COACH changes behaviour in this
	 * class; every other value takes the exercise or food path, chosen by isFood.
	 */
	public enum SearchType {
		FOOD_SPORT, COACH, CLUB, FAQ
	};

	/**
	 * Case-sensitive text that an item's name must contain to pass checkFilter. The search box's
	 * watcher updates it, and onCreate resets it.
	 */
	private static String searchStr;
	/**
	 * Filter selections read by checkFilter. For the index fields, spinner position 0 is the "All"
	 * entry, so position - 1 is stored and -1 means "no filter". selectedCalorie holds a calorie
	 * value parsed from the spinner text, not an index.
	 */
	private static int selectedMuscle, selectedTool, selectedLevel, selectedMeal,selectedCalorie,selectedSpec;
	/**
	 * Server lists that back the filter spinners. checkFilter indexes them with the matching
	 * selected* value to get the text an item must match.
	 */
	private static JSONArray musclesJArray, toolsJArray, levelsJArray,specJArray,mealsJArray;
	private static JSONObject jsonObject;
	/**
	 * Static so that catalogue row clicks and the items list's edit button can switch pages from
	 * inside fragment code.
	 */
	private static ViewPager mViewPager;
	/**
	 * The program item that the next catalogue pick fills in. It is set by onAddClick for a new
	 * item and by an item's edit button for an existing one.
	 */
	private static ProgramListItemChild editItem;

	protected static boolean isFood = false, isSearch = false, isSelect = false , isPurchase=false,hideFilters=false;
	/**
	 * relatedTo is sent as the argument of the exercise or food type request. selected is the
	 * catalogue Id to highlight, or -1 for none.
	 */
	protected static int relatedTo = -1, selected = -1;
	private static SearchType searchType;
	private SectionsPagerAdapter mSectionsPagerAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_edit_program_group);
		View mainLayout = findViewById(R.id.main_layout);
		if (isRTL) ViewCompat.setLayoutDirection(mainLayout, ViewCompat.LAYOUT_DIRECTION_RTL);

		// The static filter state outlives any one activity instance, so it is cleared here;
		// otherwise a new screen would open with the previous screen's filters still applied.
		searchStr = "";
		selectedMuscle = selectedTool = selectedLevel = -1;
		selectedMeal=-1;
		selectedCalorie=-1;

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Intent intent = getIntent();
		String title = intent.getStringExtra("Title");
		TextView titleText=(TextView)findViewById(R.id.title);
		titleText.setText(title);

		isFood = intent.getBooleanExtra("isfood", false);
		isSearch = intent.getBooleanExtra("Search", false);
		isSelect = intent.getBooleanExtra("Select", false);
		isPurchase = intent.getBooleanExtra("Purchase", false);
		hideFilters = intent.getBooleanExtra("HideFilters", false);
		relatedTo = intent.getIntExtra("RelatedTo", -1);
		selected = intent.getIntExtra("Selected", -1);
		// The int extra indexes SearchType.values() directly, so 0 (the default) gives FOOD_SPORT,
		// and a number outside 0..3 throws ArrayIndexOutOfBoundsException.
		searchType = SearchType.values()[intent.getIntExtra("SearchType", 0)];
		try {
			// The same object is assigned, not copied, so every changeSetProperty write below
			// changes UserProgramActivity.curProgramJsonObject.
			jsonObject = UserProgramActivity.curProgramJsonObject;
		} catch (Exception e) {
			e.printStackTrace();
		}

		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

		mViewPager = (ViewPager) findViewById(R.id.container);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		// Page 0 is the catalogue and the last page (index 1) is the item list. A search opens
		// straight on the catalogue; editing opens on the group's items.
		if (isSearch) mViewPager.setCurrentItem(0);
		else mViewPager.setCurrentItem(mSectionsPagerAdapter.getCount() - 1);

		// Pans the window rather than resizing it when the keyboard opens for the set fields.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}

	/**
	 * Appends a blank item, clears any catalogue highlight, makes the new item editItem and shows
	 * the catalogue. The user's next pick there sets what the item is.
	 */
	public void onAddClick(View view) {
		DragListView mDragListView = (DragListView) findViewById(R.id.drag_list_view);
		ProgramListItemChild item = createProgramItemChild();
		mDragListView.getAdapter().addItem(item);

		// A new item has no catalogue entry yet, so no row should stay highlighted from an earlier
		// edit.
		selected = -1;
		ListView listView = (ListView) findViewById(R.id.list_view);
		if (listView != null) {
			if (listView.getAdapter() != null) {
				((SimpleListAdapter) listView.getAdapter()).setSelected(selected);
				((SimpleListAdapter) listView.getAdapter()).notifyDataSetChanged();
			}
		}

		editItem = item;
		mViewPager.setCurrentItem(0);
	}

	/**
	 * Builds a placeholder item whose JSON carries only Id -1 until a catalogue pick replaces it.
	 * For exercises the index is the current child count as text: with programItemChildCount 3 the
	 * index is "3", its keys look like "ExerciseType3" or "Set1Rest3", its id is 3, and the count
	 * becomes 4. Food items share selectedProgramItemIndex as their index instead.
	 */
	public ProgramListItemChild createProgramItemChild() {
		ProgramListItemChild programListItemChild = new ProgramListItemChild();

		JSONObject exJObject = new JSONObject();
		try {
			exJObject.put("Id", -1);
		} catch (Exception e) {
			e.printStackTrace();
		}

		programListItemChild.setJsonObject(exJObject);

		if (isFood) {
			programListItemChild.index = UserProgramActivity.selectedProgramItemIndex;
		} else {
			programListItemChild.index = "" + UserProgramActivity.programItemChildCount;
		}

		// The post-increment makes each new item's id the counter value before the increment,
		// which gives the drag adapter the stable ids it needs.
		programListItemChild.setId(UserProgramActivity.programItemChildCount++);

		return programListItemChild;
	}

	/**
	 * Maps the view id that changed to a program JSON key and stores value there. For example,
	 * setNumber 2, R.id.rest and index "3" give "Set2Rest3". setNumber is used only by the three
	 * set fields; the item, timing and super-set keys ignore it. For food, the item key is the
	 * index itself.
	 */
	public static void changeSetProperty(int setNumber, int propertyId, String index, Object value) {
		String propertyName = "";
		switch (propertyId) {
			case R.id.percent:
				propertyName = "Set" + setNumber + "AbilityPercent" + index;
				break;
			case R.id.amount:
				propertyName = "Set" + setNumber + "Count" + index;
				break;
			case R.id.rest:
				propertyName = "Set" + setNumber + "Rest" + index;
				break;
			case R.id.item:
				if (isFood) propertyName = index;
				else propertyName = "ExerciseType" + index;
				break;
			case R.id.is_sets_timing:
				propertyName = "IsSetsTiming" + index;
				break;
			case R.id.super_set:
				propertyName = "SuperSet" + index;
				break;
		}

		if (jsonObject.has(propertyName)) jsonObject.remove(propertyName);

		try {
			jsonObject.put(propertyName, value);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_edit_program_group, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The settings item is consumed and does nothing. Home/up acts exactly like the back key.
		switch (item.getItemId()) {
			case R.id.action_settings:
				return true;
			case android.R.id.home:
				onBackPressed();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * In search mode, or when already on the items page, back closes the screen. From the
	 * catalogue page it adds 2 to the current page (0 becomes 2), which ViewPager clamps to the
	 * last page, so back returns to the items list.
	 */
	@Override
	public void onBackPressed() {
		if (isSearch) finish();
		else{
			if (mViewPager.getCurrentItem() == mSectionsPagerAdapter.getCount() - 1) {
				finish();
			}else{
				mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 2);
			}
		}
	}

	/**
	 * One fragment class serves both pages. Section 1 builds the catalogue and its filters, and
	 * section 2 builds the group's drag list.
	 */
	public static class PlaceholderFragment extends Fragment {
		private static final String ARG_SECTION_NUMBER = "section_number";

		public PlaceholderFragment() {
		}

		/**
		 * The section number goes in the arguments bundle so that it survives when the framework
		 * re-creates the fragment.
		 */
		public static PlaceholderFragment newInstance(int sectionNumber) {
			PlaceholderFragment fragment = new PlaceholderFragment();
			Bundle args = new Bundle();
			args.putInt(ARG_SECTION_NUMBER, sectionNumber);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			final Context context = this.getContext();
			// This default layout is returned only if the section number is neither 1 nor 2; both
			// cases inflate and return their own layout instead.
			View rootView = inflater.inflate(R.layout.tab1, container, false);
			switch (getArguments().getInt(ARG_SECTION_NUMBER)) {
				case 1:

					rootView = inflater.inflate(R.layout.content_editg_changeitem, container, false);

					final Activity activity = getActivity();

					SwipeRefreshLayout swipe_refresh_layout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
					// The pull-to-refresh gesture is turned off; the layout is still passed to the
					// list requests below.
					swipe_refresh_layout.setEnabled(false);

					final ListView listView = (ListView) rootView.findViewById(R.id.list_view);

					TextView search_input = (TextView) rootView.findViewById(R.id.search_input);
					// Typing only stores the text in searchStr and reruns the filter. The "a"
					// constraint is ignored, because checkFilter reads the static fields instead.
					search_input.addTextChangedListener(new TextWatcher() {
						public void afterTextChanged(Editable s) {
							searchStr = s.toString();

							GeneralListAdapter listAdapter = (GeneralListAdapter) listView.getAdapter();
							if (listAdapter != null) listAdapter.getFilter().filter("a");
						}

						public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

						public void onTextChanged(CharSequence s, int start, int before, int count) {}
					});

                    final View food_settings = rootView.findViewById(R.id.food_settings);
                    final View sport_settings = rootView.findViewById(R.id.sport_settings);
					final View coach_settings = rootView.findViewById(R.id.coach_settings);

                    // All three filter panels start hidden, and exactly one is shown later for the
                    // coach, food or exercise case. The food panel stays hidden when hideFilters
                    // is set.
                    sport_settings.setVisibility(View.GONE);
                    food_settings.setVisibility(View.GONE);
					coach_settings.setVisibility(View.GONE);

					if(searchType==SearchType.COACH){
						coach_settings.setVisibility(View.VISIBLE);


						Spinner level_combo = (Spinner) rootView.findViewById(R.id.rate_combo);
						// The coach_rate2 array's first entry lines up with "All". Position p
						// stores p - 1, and checkFilter reads levels[selectedLevel + 1], so
						// position 2 gives selectedLevel 1 and compares against levels[2].
						ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(), R.array.coach_rate2, R.layout.custom_center_spinner);
						adapter.setDropDownViewResource(R.layout.custom_center_spinner);
						level_combo.setAdapter(adapter);
						level_combo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
								selectedLevel = position - 1;

								GeneralListAdapter listAdapter = (GeneralListAdapter) listView.getAdapter();
								if (listAdapter != null) listAdapter.getFilter().filter("a");
							}

							public void onNothingSelected(AdapterView<?> adapterView) {}
						});


						// This spinner gets no adapter until GetCoachSpecialties answers, so the
						// specialty filter cannot be used until then.
						final Spinner spec_combo = (Spinner) rootView.findViewById(R.id.spec_combo);
						spec_combo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
								selectedSpec = position - 1;

								GeneralListAdapter listAdapter = (GeneralListAdapter) listView.getAdapter();
								if (listAdapter != null) listAdapter.getFilter().filter("a");
							}

							public void onNothingSelected(AdapterView<?> adapterView) {}
						});


						// "All" is put before the specialty titles, so spinner position p maps to
						// specJArray index p - 1, which checkFilter uses to read the chosen Title.
						new HTTPRequest(activity, HTTPRequest.RequestType.GetCoachSpecialties, true) {
							protected void onSuccess() {
								super.onSuccess();
								try {
									specJArray = jsonArray;
									List<String> dataList = new ArrayList<String>();

									dataList.add(getResources().getString(R.string.all));
									for (int i = 0; i < specJArray.length(); i++) {
										dataList.add(specJArray.getJSONObject(i).getString("Title"));
									}

									spec_combo.setAdapter(new ArrayAdapter<String>(context, R.layout.custom_center_spinner, dataList));
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}.execute();


						// Loads the coaches. A row click opens CoachProfileActivity with the
						// coach's Id, taken from the row's JSON as a string.
						new HTTPRequest(activity, HTTPRequest.RequestType.GetCoaches, swipe_refresh_layout) {
							protected void onSuccess() {
								super.onSuccess();
								final ListView listView = (ListView) ((Activity) mContext).findViewById(R.id.list_view);
								final SimpleListAdapter simpleListAdapter = getItemsList(jsonArray);
								if (simpleListAdapter != null) {
									listView.setAdapter(simpleListAdapter);
									listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
										public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
											if (searchType==SearchType.COACH){
												SimpleListAdapter.SimpleListItem item = (SimpleListAdapter.SimpleListItem) listView.getAdapter().getItem(position);

												Intent myIntent = new Intent(getActivity(), CoachProfileActivity.class);
												try {
													myIntent.putExtra("Id", item.getJsonObject().getString("Id"));
												} catch (Exception e) {
													e.printStackTrace();
												}
												startActivity(myIntent);
											}
										}
									});
								}
							}
						}.execute();
					}
                    else{
						// The catalogue lists exercise types unless isFood is set. Both requests
						// pass relatedTo as their argument at execute.
						HTTPRequest.RequestType requestType = HTTPRequest.RequestType.GetExerciseTypes;
						if (isFood) requestType = HTTPRequest.RequestType.GetFoodTypes;

						new HTTPRequest(activity, requestType, swipe_refresh_layout) {
							protected void onSuccess() {
								super.onSuccess();
								final ListView listView = (ListView) ((Activity) mContext).findViewById(R.id.list_view);
								// The current selected Id is passed so that the adapter can
								// highlight the entry already assigned to the item being edited.
								final SimpleListAdapter simpleListAdapter = getItemsList(jsonArray, selected);
								if (simpleListAdapter != null && listView != null) {
									listView.setAdapter(simpleListAdapter);
									listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
										public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
											SimpleListAdapter.SimpleListItem item = (SimpleListAdapter.SimpleListItem) listView.getAdapter().getItem(position);

											// There are three outcomes. When editing, the picked
											// JSON is written to the program under the item's key,
											// replaces the item's own JSON, and the items list is
											// refreshed and scrolled to its end. A
											// search-and-select returns the picked Id as RESULT_OK
											// and closes the screen. A food search opens
											// ProgramDetailsActivity for the picked Id. Any other
											// search click does nothing.
											if (isSearch == false) {
												mViewPager.setCurrentItem(mViewPager.getChildCount() - 1);
												// setNumber 0 is passed only to fill the parameter;
												// the R.id.item key never uses it.
												changeSetProperty(0, R.id.item, editItem.index, item.getJsonObject());

												editItem.setJsonObject(item.getJsonObject());
												DragListView mDragListView = (DragListView) getActivity().findViewById(R.id.drag_list_view);
												mDragListView.getAdapter().notifyDataSetChanged();
												mDragListView.scrollToEnd();
											} else if (isSearch == true && isSelect == true) {
												Intent returnIntent = new Intent();
												try {
													returnIntent.putExtra("selectedId", item.getJsonObject().getInt("Id"));
													getActivity().setResult(RESULT_OK, returnIntent);
													getActivity().finish();
												} catch (Exception e) {
													e.printStackTrace();
												}
											} else if (isSearch == true && isFood == true) {
												Intent myIntent = new Intent(getActivity(), ProgramDetailsActivity.class);
												myIntent.putExtra("jsonObject", "");
												try {
													myIntent.putExtra("id", item.getJsonObject().getInt("Id"));
												} catch (Exception e) {
													e.printStackTrace();
												}
												myIntent.putExtra("isfood", isFood);
												getActivity().startActivity(myIntent);
											}
										}
									});
								}
							}
						}.execute("" + relatedTo);

						// Food filters are calorie range and meal. With hideFilters set, none of
						// these spinners is wired, so the calorie and meal filters stay at the
						// values onCreate gave them.
						if (isFood) {
							if(!hideFilters) {
                                food_settings.setVisibility(View.VISIBLE);

								Spinner calorie_combo = (Spinner) rootView.findViewById(R.id.calorie_combo);
								// Position 0 of calorie_array means "All" and stores -1. Every
								// other entry's text is parsed as the lower bound of a calorie
								// band; checkFilter derives the band's width.
								ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(), R.array.calorie_array, R.layout.custom_small_spinner);
								adapter.setDropDownViewResource(R.layout.custom_small_spinner);
								calorie_combo.setAdapter(adapter);
								calorie_combo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
									public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
										if(position>0) selectedCalorie = Integer.parseInt(calorie_combo.getSelectedItem().toString());
                                        else
                                            selectedCalorie=-1;

										GeneralListAdapter listAdapter = (GeneralListAdapter) listView.getAdapter();
										if (listAdapter != null) listAdapter.getFilter().filter("a");
									}

									public void onNothingSelected(AdapterView<?> adapterView) {}
								});




								Spinner meal_combo = (Spinner) rootView.findViewById(R.id.meal_combo);
								meal_combo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
									public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
										// meal_combo gets its adapter only when GetMeals answers.
										// Position p maps to mealsJArray index p - 1 because "All"
										// is put first below.
										selectedMeal = position - 1;

										GeneralListAdapter listAdapter = (GeneralListAdapter) listView.getAdapter();
										if (listAdapter != null) listAdapter.getFilter().filter("a");
									}

									public void onNothingSelected(AdapterView<?> adapterView) {
									}
								});


								new HTTPRequest(activity, HTTPRequest.RequestType.GetMeals, true) {
									protected void onSuccess() {
										super.onSuccess();
										try {
											mealsJArray = jsonArray;
											List<String> dataList = new ArrayList<String>();

											dataList.add(getResources().getString(R.string.all));
											for (int i = 0; i < mealsJArray.length(); i++) {
												dataList.add(mealsJArray.getJSONObject(i).getString("Title"));
											}

											meal_combo.setAdapter(new ArrayAdapter<String>(context, R.layout.custom_small_spinner, dataList));
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}.execute();
							}
						} else {
                            // Exercise filters are muscle, tool and level. Their spinners are
                            // filled from a single GetExProperties request further down.
                            sport_settings.setVisibility(View.VISIBLE);

                            final View muscle_container = rootView.findViewById(R.id.muscle_container);
							final Spinner muscle_combo = (Spinner) rootView.findViewById(R.id.muscle_combo);
							final Spinner tool_combo = (Spinner) rootView.findViewById(R.id.tool_combo);
							Spinner level_combo = (Spinner) rootView.findViewById(R.id.level_combo);

							// Hiding the muscle filter also sets selectedMuscle to -1, so
							// checkFilter skips the muscle test entirely. The tool and level
							// filters stay active.
							if(hideFilters){
								muscle_container.setVisibility(View.GONE);
								selectedMuscle=-1;
							}
							else {
								muscle_container.setVisibility(View.VISIBLE);
								muscle_combo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
									public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
										selectedMuscle = position - 1;

										GeneralListAdapter listAdapter = (GeneralListAdapter) listView.getAdapter();
										if (listAdapter != null) listAdapter.getFilter().filter("a");
									}

									public void onNothingSelected(AdapterView<?> adapterView) {
									}
								});
							}

							tool_combo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
								public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
									selectedTool = position - 1;

									GeneralListAdapter listAdapter = (GeneralListAdapter) listView.getAdapter();
									if (listAdapter != null) listAdapter.getFilter().filter("a");
								}

								public void onNothingSelected(AdapterView<?> adapterView) {}
							});
							level_combo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
								public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
									selectedLevel = position - 1;

									GeneralListAdapter listAdapter = (GeneralListAdapter) listView.getAdapter();
									if (listAdapter != null) listAdapter.getFilter().filter("a");
								}

								public void onNothingSelected(AdapterView<?> adapterView) {}
							});



							// The Muscles, Tool and Level arrays are each read in their own try
							// block, so a missing or malformed array leaves only its own spinner
							// empty. Each list gets "All" at position 0 to match the position - 1
							// mapping in the listeners.
							new HTTPRequest(activity, HTTPRequest.RequestType.GetExProperties, true) {
								protected void onSuccess() {
									super.onSuccess();
									try {
										musclesJArray = jsonObject.getJSONArray("Muscles");
										List<String> dataList = new ArrayList<String>();

										dataList.add(getResources().getString(R.string.all));
										for (int i = 0; i < musclesJArray.length(); i++) {
											dataList.add(musclesJArray.getString(i));
										}

										muscle_combo.setAdapter(new ArrayAdapter<String>(context, R.layout.custom_small_spinner, dataList));
									} catch (Exception e) {
										e.printStackTrace();
									}

									try {
										toolsJArray = jsonObject.getJSONArray("Tool");
										List<String> dataList = new ArrayList<String>();

										dataList.add(getResources().getString(R.string.all));
										for (int i = 0; i < toolsJArray.length(); i++) {
											dataList.add(toolsJArray.getString(i));
										}

										tool_combo.setAdapter(new ArrayAdapter<String>(context, R.layout.custom_small_spinner, dataList));
									} catch (Exception e) {
										e.printStackTrace();
									}

									try {
										levelsJArray = jsonObject.getJSONArray("Level");
										List<String> dataList = new ArrayList<String>();

										dataList.add(getResources().getString(R.string.all));
										for (int i = 0; i < levelsJArray.length(); i++) {
											dataList.add(levelsJArray.getString(i));
										}

										level_combo.setAdapter(new ArrayAdapter<String>(context, R.layout.custom_small_spinner, dataList));
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}.execute();
						}
					}

					break;

				case 2:
					rootView.setTag("content_editg_items");
					rootView = inflater.inflate(R.layout.content_editg_items, container, false);
					final Button button = (Button) rootView.findViewById(R.id.button);
					// The button label follows the mode: add food or add exercise.
					button.setText(getResources().getString(isFood ? R.string.add_food : R.string.add_ex));

					final DragListView mDragListView = (DragListView) rootView.findViewById(R.id.drag_list_view);
					mDragListView.getRecyclerView().setVerticalScrollBarEnabled(true);
					mDragListView.setDragListListener(new DragListView.DragListListenerAdapter() {
						@Override
						public void onItemDragStarted(int position) {
						}

						@Override
						public void onItemDragEnded(int fromPosition, int toPosition) {
						}
					});
					mDragListView.setLayoutManager(new LinearLayoutManager(getContext()));
					// The adapter is built over the group's current children, taken from
					// UserProgramActivity.
					mDragListView.setAdapter(getProgramGroupList(), true);
					// Items can only be dragged vertically to reorder them. The drag and swipe
					// listeners are empty, so dropping or swiping an item triggers nothing extra
					// here.
					mDragListView.setCanDragHorizontally(false);
					mDragListView.setSwipeListener(new ListSwipeHelper.OnSwipeListenerAdapter() {
						@Override
						public void onItemSwipeStarted(ListSwipeItem item) {

						}

						@Override
						public void onItemSwipeEnded(ListSwipeItem item, ListSwipeItem.SwipeDirection swipedDirection) {

						}
					});
					break;

			}
			return rootView;
		}

		/**
		 * Builds the catalogue adapter with no highlighted entry (-1); used for the coach list.
		 */
		public SimpleListAdapter getItemsList(JSONArray jsonArray) {
			return getItemsList(jsonArray, -1);
		}

		/**
		 * Returns null once the fragment has no context, for example when a response arrives after
		 * the page is gone; callers skip null. Any JSON object missing a required field throws
		 * inside its own try, so that row is left out and the rest are still listed.
		 */
		public SimpleListAdapter getItemsList(JSONArray jsonArray, final int selectedId) {
			if (getContext() == null) return null;

			ArrayList<SimpleListAdapter.SimpleListItem> items = new ArrayList<SimpleListAdapter.SimpleListItem>();
			for (int i = 0; i < jsonArray.length(); i++) {
				try {
					JSONObject jObject = jsonArray.getJSONObject(i);
					SimpleListAdapter.SimpleListItem listItem=new SimpleListAdapter.SimpleListItem(jObject);
					if(searchType==SearchType.COACH) {
						// Coach rows show first and last name, a photo and the monthly fee
						// followed by the toman currency label. Exercise and food rows show Title
						// and ThumbPath.
						listItem.setValue1(jObject.getString("FName") + " " + jObject.getString("LName"));
						listItem.setImagePath(jObject.getString("ImagePath"));
						listItem.setJsonObject(jObject);
						listItem.setValue2(
								HesanActivity.getStringFromJson(jObject.getString("MonthlyFee"),"0")
										+ " "
										+ getResources().getString(R.string.toman)
						);
					}else {
						listItem.setValue1(jObject.getString("Title"));
						listItem.setImagePath(jObject.getString("ThumbPath"));
						listItem.setFood(isFood);
					}
					items.add(listItem);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Coaches use their own row layout, which has the degree, state and rate fields filled
			// in otherLayoutSettings below.
			int layoutId=R.layout.list_item_eprogram_eitem;
			if(searchType==SearchType.COACH) layoutId=R.layout.list_item_coach;

			SimpleListAdapter simpleListAdapter = new SimpleListAdapter(getContext(), layoutId, items, selectedId) {

				@Override
				protected void otherLayoutSettings(View rootView, SimpleListItem item) {
					super.otherLayoutSettings(rootView, item);
					if(searchType==SearchType.COACH){
						TextView degree=(TextView)rootView.findViewById(R.id.degree);
						TextView state=(TextView)rootView.findViewById(R.id.state);
						TextView rate=(TextView)rootView.findViewById(R.id.rate);

						try {
							degree.setText(HesanActivity.getStringFromJson(item.getJsonObject().getString("CoachRate")));
							state.setText(HesanActivity.getStringFromJson(item.getJsonObject().getString("State")));
							rate.setText(HesanActivity.getStringFromJson(item.getJsonObject().getString("Score")));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

				@Override
				protected boolean checkFilter(CharSequence constraint, GeneralListItem item) {
					if (!item.getName().contains(searchStr)) return false;

					try {
						if(searchType==SearchType.COACH){
							String levels[] = getResources().getStringArray(R.array.coach_rate2);
							// String.matches treats the spinner text as a regular expression that
							// must match the item's whole value. The level is read from
							// coach_rate2 at selectedLevel + 1 because that array's first entry is
							// "All".
							if(
									(selectedLevel>-1 && !levels[selectedLevel+1].matches(item.jsonObject.getString("CoachRate")))
									||
									(selectedSpec>=0 && !specJArray.getJSONObject(selectedSpec).getString("Title").matches(item.jsonObject.getString("CoachField")))
									)
								return false;


						}
						else {
							if (isFood) {
								int energy=item.jsonObject.getInt("Energy");
								// The band is [selectedCalorie, selectedCalorie + 49] below 100
								// and [selectedCalorie, selectedCalorie + 99] from 100 up. For
								// example, 50 accepts energy 50..99, and 200 accepts 200..299.
								if(selectedCalorie>-1){
									if(energy < selectedCalorie) return false;
									if(energy > selectedCalorie+(selectedCalorie<100?49:99)) return false;
								}

								// A food passes if any one of its Meals equals the Name of the
								// chosen meal. The early return true is correct because the meal
								// test is the last food check.
								if (selectedMeal >= 0) {
									JSONArray jArray = item.jsonObject.getJSONArray("Meals");
									for (int i = 0; i < jArray.length(); i++) {
										if (mealsJArray.getJSONObject(selectedMeal).getString("Name").matches(jArray.getString(i)))
											return true;
									}
									return false;
								}
							}
							else {

								// Level and tool are single values on the item and must each match
								// the chosen spinner text.
								if (
										(selectedLevel > -1 && !levelsJArray.getString(selectedLevel).matches(item.jsonObject.getString("Level")))
												||
												(selectedTool > -1 && !toolsJArray.getString(selectedTool).matches(item.jsonObject.getString("Tool")))
										)
									return false;

								// The muscle test runs last for exercises, so returning true on
								// the first matching muscle skips nothing else. If the item lists
								// no matching muscle, it is excluded.
								if (selectedMuscle >= 0) {
									JSONArray muscleJArray = item.jsonObject.getJSONArray("Muscles");
									for (int i = 0; i < muscleJArray.length(); i++) {
										if (musclesJArray.getString(selectedMuscle).matches(muscleJArray.getString(i)))
											return true;
									}
									return false;
								}
							}
						}
					} catch (Exception e) {
						// Any JSON failure, such as a missing Energy, Meals, Level or Muscles
						// field, removes the item from the filtered list instead of showing it.
						e.printStackTrace();
						return false;
					}


					return true;
				}
			};

			return simpleListAdapter;
		}

		/**
		 * Falls back to an empty list when UserProgramActivity has no selected children, so the
		 * drag list always gets an adapter.
		 */
		public EditProgramChildListAdapter getProgramGroupList() {
			ArrayList<ProgramListItemChild> mItemArray = new ArrayList<>();
			if(UserProgramActivity.selectedItemChildren!=null)
				mItemArray=UserProgramActivity.selectedItemChildren;

			// Items are dragged by their R.id.handle view on touch rather than on long press (the
			// last argument is false).
			return new EditProgramChildListAdapter(mItemArray, R.layout.list_item_eprogram_item, R.id.handle, false);
		}

		/**
		 * Adapter for the group's items. Each row shows the title, a collapsible settings panel
		 * with up to four sets, super-set and timing checkboxes, and delete and edit buttons, all
		 * writing through changeSetProperty.
		 */
		public class EditProgramChildListAdapter extends DragItemAdapter<ProgramListItemChild, EditProgramChildListAdapter.ViewHolder> {

			private int mLayoutId;
			private int mGrabHandleId;
			private boolean mDragOnLongPress;

			EditProgramChildListAdapter(ArrayList<ProgramListItemChild> list, int layoutId, int grabHandleId, boolean dragOnLongPress) {
				mLayoutId = layoutId;
				mGrabHandleId = grabHandleId;
				mDragOnLongPress = dragOnLongPress;
				// Stable ids come from each item's id, which createProgramItemChild assigns from
				// an increasing counter.
				setHasStableIds(true);
				setItemList(list);
			}

			@Override
			public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				View view = LayoutInflater.from(parent.getContext())
						.inflate(mLayoutId, parent, false);
				return new ViewHolder(view);
			}

			@Override
			public void onBindViewHolder(ViewHolder holder, int position) {
				super.onBindViewHolder(holder, position);

				final ProgramListItemChild item = mItemList.get(position);
				final String index = item.index;
				final ListSwipeItem swipeItem = (ListSwipeItem) holder.rootView.findViewById(R.id.swipe_item);
				// Rows can only be swiped to the left.
				swipeItem.setSupportedSwipeDirection(ListSwipeItem.SwipeDirection.LEFT);

				TextView title = (TextView) holder.rootView.findViewById(R.id.title);
				title.setText(item.getTitle());

				final View add_set = holder.rootView.findViewById(R.id.add_set);
				// The row root is stored on the button so its click handler can find the set rows
				// next to it.
				add_set.setTag(holder.rootView);

				// Each click reveals the next hidden set in order: set2, then set3, then set4.
				// Once set4 is shown, the button hides itself.
				add_set.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						View rootView = (View) v.getTag();
						View set2 = rootView.findViewById(R.id.set2);
						if (set2.getVisibility() != View.VISIBLE) set2.setVisibility(View.VISIBLE);
						else {
							View set3 = rootView.findViewById(R.id.set3);
							if (set3.getVisibility() != View.VISIBLE) set3.setVisibility(View.VISIBLE);
							else {
								View set4 = rootView.findViewById(R.id.set4);
								if (set4.getVisibility() != View.VISIBLE) {
									set4.setVisibility(View.VISIBLE);
									v.setVisibility(View.GONE);
								}
							}
						}
					}
				});


				try {

					// Food items have no set or super-set settings, so both panels are hidden and
					// no watchers are attached.
					if (isFood) {
						View s_setting = holder.rootView.findViewById(R.id.s_setting);
						View setting = holder.rootView.findViewById(R.id.setting);
						s_setting.setVisibility(View.GONE);
						setting.setVisibility(View.GONE);
					} else {
						CheckBox super_set = (CheckBox) holder.rootView.findViewById(R.id.super_set);
						// Checkbox clicks store their checked state under "SuperSet" + index or
						// "IsSetsTiming" + index. The saved values are then restored onto the
						// boxes.
						super_set.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								changeSetProperty(0, v.getId(), item.index, ((CheckBox) v).isChecked());
							}
						});
						if (jsonObject.has("SuperSet" + index))
							super_set.setChecked(jsonObject.getBoolean("SuperSet" + index));

						CheckBox is_sets_timing = (CheckBox) holder.rootView.findViewById(R.id.is_sets_timing);
						is_sets_timing.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								changeSetProperty(0, v.getId(), item.index, ((CheckBox) v).isChecked());
							}
						});
						if (jsonObject.has("IsSetsTiming" + index))
							is_sets_timing.setChecked(jsonObject.getBoolean("IsSetsTiming" + index));


						final View[] sets = {
								holder.rootView.findViewById(R.id.set1),
								holder.rootView.findViewById(R.id.set2),
								holder.rootView.findViewById(R.id.set3),
								holder.rootView.findViewById(R.id.set4)
						};

						// A recycled row still has the watchers of the item it showed before; drop them
						// before restoring, or the restored values would be written into that item.
						for (View set : sets)
							for (int id : new int[]{R.id.percent, R.id.amount, R.id.rest}) {
								EditText text = (EditText) set.findViewById(id);
								text.removeTextChangedListener((TextWatcher) text.getTag());
							}

						// Show every stored set; the first one is shown even with a zero percent
						int i;
						// The loop stops at the first set with a missing key, or at a later set
						// whose percent is 0. If sets 1 and 2 are stored and set 3 has percent 0,
						// i ends at 3 and only sets 1 and 2 are shown.
						for (i = 1; i <= 4 && jsonObject.has("Set" + i + "AbilityPercent" + index) && jsonObject.has("Set" + i + "Count" + index) && jsonObject.has("Set" + i + "Rest" + index) && (jsonObject.getInt("Set" + i + "AbilityPercent" + index) > 0 || i == 1); i++) {
							((EditText) sets[i - 1].findViewById(R.id.percent)).setText("" + jsonObject.getInt("Set" + i + "AbilityPercent" + index));
							((EditText) sets[i - 1].findViewById(R.id.amount)).setText("" + jsonObject.getInt("Set" + i + "Count" + index));
							((EditText) sets[i - 1].findViewById(R.id.rest)).setText("" + jsonObject.getInt("Set" + i + "Rest" + index));
							sets[i - 1].setVisibility(View.VISIBLE);
						}

						// i reaches 5 only if all four sets were shown, and then no set is left
						// for the add button to reveal.
						if (i == 5) {
							add_set.setVisibility(View.GONE);
						}

						// Watchers are added after the stored values are written into the fields,
						// and kept in the field's tag so that a later bind can drop them. Hidden
						// sets get watchers too, so they are ready when add_set reveals them.
						for (i = 0; i < 4; i++) {
							EditText texts[] = {
									((EditText) sets[i].findViewById(R.id.percent)),
									((EditText) sets[i].findViewById(R.id.amount)),
									((EditText) sets[i].findViewById(R.id.rest))
							};

							for (final EditText text : texts) {
								// The set number is fixed per loop pass so that each watcher
								// writes to its own "Set" + n key.
								final int setNumber = i + 1;
								TextWatcher watcher = new TextWatcher() {
									public void onTextChanged(CharSequence s, int start, int before, int count) {
										int val = 0;

										try {
											// Empty or non-numeric text fails to parse and leaves
											// val at 0, so clearing a field stores 0 for that key.
											val = Integer.parseInt(s.toString());
										} catch (Exception e) {
											e.printStackTrace();
										}

										changeSetProperty(setNumber, text.getId(), item.index, val);
									}

									public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

									public void afterTextChanged(Editable s) {}
								};
								text.setTag(watcher);
								text.addTextChangedListener(watcher);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}


				title.setTag(holder.rootView);
				title.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final View setting = ((View) v.getTag()).findViewById(R.id.setting);
						// A layout height of 0 marks the settings panel as collapsed, and the
						// panel expands to the height saved in its tag. Otherwise the panel
						// collapses, saving its current height first. For example, a 300px panel
						// collapses with tag 300, and the next click animates from 0 to 300 and
						// ends at MATCH_PARENT.
						if (setting.getLayoutParams().height == 0) {
							int height = (int) setting.getTag();
							animateHeight(setting, 0, height, true);
						} else if (setting.getTag() == null || (int) setting.getTag() <= setting.getHeight()) {
							setting.setTag(setting.getHeight());
							animateHeight(setting, setting.getHeight(), 0, false);
						}
					}
				});

				// The item is stored on the button, and its position is found at click time,
				// because dragging or removing other rows changes positions after this bind.
				View delete = holder.rootView.findViewById(R.id.delete);
				delete.setTag(item);
				delete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ProgramListItemChild adapterItem = (ProgramListItemChild) v.getTag();
						removeItem(getPositionForItem(adapterItem));
					}
				});


				// Marks this item as editItem, highlights its current catalogue Id in the list on
				// the catalogue page, and switches to that page so the user's next pick replaces
				// the item.
				final View edit = holder.rootView.findViewById(R.id.edit);
				edit.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						editItem = item;

						try {
							selected = item.getJsonObject().getInt("Id");

							ListView listView = (ListView) PlaceholderFragment.this.getActivity().findViewById(R.id.list_view);
							((SimpleListAdapter) listView.getAdapter()).setSelected(selected);
							((SimpleListAdapter) listView.getAdapter()).notifyDataSetChanged();
						} catch (Exception e) {
							e.printStackTrace();
						}

						mViewPager.setCurrentItem(0);
					}
				});
			}

			/**
			 * Returns the item's id rather than its position, so drags keep each row's identity as
			 * setHasStableIds requires.
			 */
			@Override
			public long getItemId(int position) {
				return mItemList.get(position).getId();
			}

			/**
			 * Passes the grab-handle id and long-press flag to the base holder. Row clicks do
			 * nothing, and long clicks are reported as handled.
			 */
			class ViewHolder extends DragItemAdapter.ViewHolder {
				View rootView;

				public ViewHolder(final View itemView) {
					super(itemView, mGrabHandleId, mDragOnLongPress);
					rootView = itemView;
				}

				@Override
				public void onItemClicked(View view) {
				}

				@Override
				public boolean onItemLongClicked(View view) {
					return true;
				}
			}
		}
	}

	/**
	 * Two pages. Position p creates section p + 1, so position 0 is the catalogue and position 1
	 * is the item list.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {
		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return PlaceholderFragment.newInstance(position + 1);
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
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
	 * Animates the layout height from startValue to endValue over 500 ms, setting the minimum
	 * height to the same value on each frame. When opening, the height is switched to MATCH_PARENT
	 * at the end so the panel can follow its content. When closing, the height stays at 0, which
	 * the title click handler reads as collapsed.
	 */
	public static void animateHeight(final View v, int startValue, int endValue, final boolean open) {
		ValueAnimator valueAnimator = ValueAnimator.ofInt(startValue, endValue);
		valueAnimator.setDuration(500);
		valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				v.setMinimumHeight((int) animation.getAnimatedValue());
				v.getLayoutParams().height = (int) animation.getAnimatedValue();
			}
		});

		if (open) {
			valueAnimator.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {}

				@Override
				public void onAnimationEnd(Animator animation) {
					v.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;

				}

				@Override
				public void onAnimationCancel(Animator animation) {}

				@Override
				public void onAnimationRepeat(Animator animation) {}
			});
		}

		valueAnimator.start();
	}

}
