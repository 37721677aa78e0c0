/*
 * Home screen after sign-in, built from the static userInfo that prepareActivity stores before the
 * activity starts. A coach sees a student list loaded from the server. A student sees two day
 * grids, exercise and food, built from the program arrays in userInfo. Both see a chat list.
 * Tapping a student, a chat or a day opens the matching screen with that item's data in the
 * intent, and logout clears the stored sign-in state before returning to IntroActivity.
 */
package ir.lorrevik.rahtan;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import ir.lorrevik.rahtan.http.HTTPRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends HesanActivity {
    /**
     * Set in onCreate, and cleared in onDestroy only if it still points to this activity, so an
     * older instance being destroyed cannot wipe a newer one.
     */
    public static MainActivity instance;
    /**
     * Must be set before onCreate runs. If it is null, the reads in onCreate and setupCalendar end
     * in caught, printed exceptions.
     */
    public static JSONObject userInfo;

    // Takes the sign-in answer (GetUserProgramsAndInfo or GetCoachInfo) before the activity starts
    public static void prepareActivity(JSONObject jsonObject) {
        userInfo = jsonObject;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (isRTL) {
            ViewCompat.setLayoutDirection(findViewById(R.id.main_layout), ViewCompat.LAYOUT_DIRECTION_RTL);
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        instance = this;

        try {
            ((TextView) findViewById(R.id.title)).setText(userInfo.getString("Name"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (isCoach) {
            findViewById(R.id.calendar).setVisibility(View.GONE);
            new HTTPRequest(this, HTTPRequest.RequestType.GetLoggedInCoachStudents) {
                @Override
                protected void onSuccess() {
                    super.onSuccess();
                    setupUserList(R.id.students_list, jsonArray, UserProgramActivity.class);
                }
            }.execute();
        } else {
            findViewById(R.id.students_list).setVisibility(View.GONE);
            setupCalendar();
        }

        new HTTPRequest(this, HTTPRequest.RequestType.GetChatsList) {
            @Override
            protected void onSuccess() {
                super.onSuccess();
                setupUserList(R.id.chat_list, jsonArray, ChatUserActivity.class);
            }
        }.execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this)
            instance = null;
    }

    private void setupCalendar() {
        try {
            final JSONArray sportPrograms = userInfo.getJSONArray("ExercisePrograms");
            JSONArray foodPrograms = userInfo.getJSONArray("FoodPrograms");
            int[] sportDays = new int[sportPrograms.length()];
            int[] foodDays = new int[foodPrograms.length()];
            for (int i = 0; i < sportDays.length; i++)
                sportDays[i] = sportPrograms.getJSONObject(i).getBoolean("IsRestDay") ? 0 : i + 1;
            for (int i = 0; i < foodDays.length; i++)
                foodDays[i] = i + 1;

            int dayOfWeek = 0;
            // The grid's first weekday is the first exercise day's ProgramDayOfWeek plus one,
            // wrapped to 0–6, so 6 gives 0. With no exercise days it stays 0, and the food grid
            // uses the same start.
            if (sportPrograms.length() > 0)
                dayOfWeek = (sportPrograms.getJSONObject(0).getInt("ProgramDayOfWeek") + 1) % 7;

            // Rest days for both grids come from the exercise programs, so a food day's isRestDay
            // is read from the exercise program at the same index.
            setupDays(R.id.sport_grid_view, new DayAdapter(this, sportDays, sportDays.length, dayOfWeek, -1, false), sportPrograms, sportPrograms, false);
            setupDays(R.id.food_grid_view, new DayAdapter(this, foodDays, foodDays.length, dayOfWeek, -1, true), foodPrograms, sportPrograms, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The item id, not the position, picks the program. Ids below 0 or past the end of the program
     * array are ignored.
     */
    private void setupDays(int gridId, DayAdapter dayAdapter, final JSONArray programs, final JSONArray sportPrograms, final boolean isFood) {
        GridView gridView = (GridView) findViewById(gridId);
        gridView.setAdapter(dayAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if (id < 0 || id >= programs.length())
                    return;
                try {
                    JSONObject program = programs.getJSONObject((int) id);
                    Intent intent = new Intent(MainActivity.this, ProgramDayActivity.class);
                    intent.putExtra("title", program.getString("Title"));
                    intent.putExtra("date", program.getString("PersianDate"));
                    intent.putExtra("programId", program.getInt("Id"));
                    // num is the 1-based day number, matching the numbers stored in the day
                    // arrays.
                    intent.putExtra("num", (int) id + 1);
                    intent.putExtra("isfood", isFood);
                    intent.putExtra("isRestDay", sportPrograms.getJSONObject((int) id).getBoolean("IsRestDay"));
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Builds one item for each user JSON. A user whose fields cannot be read is skipped and the
     * rest still show. The display name is Name when that key exists, else FName and LName joined
     * by a space.
     */
    private void setupUserList(int listId, JSONArray users, final Class<?> activityClass) {
        ArrayList<SimpleListAdapter.SimpleListItem> items = new ArrayList<>();
        for (int i = 0; i < users.length(); i++) {
            try {
                JSONObject user = users.getJSONObject(i);
                SimpleListAdapter.SimpleListItem item = new SimpleListAdapter.SimpleListItem(user);
                if (user.has("Name"))
                    item.setValue1(user.getString("Name"));
                else
                    item.setValue1(user.getString("FName") + " " + user.getString("LName"));
                item.setImagePath(user.getString("ImagePath"));
                items.add(item);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        final ListView listView = (ListView) findViewById(listId);
        listView.setAdapter(new SimpleListAdapter(this, R.layout.list_item_user, items));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SimpleListAdapter.SimpleListItem item = (SimpleListAdapter.SimpleListItem) listView.getItemAtPosition(position);
                Intent intent = new Intent(MainActivity.this, activityClass);
                // The whole user JSON is passed as a string under jsonObject for the opened screen
                // to parse.
                intent.putExtra("jsonObject", item.getJsonObject().toString());
                startActivity(intent);
            }
        });
    }

    // Exercises, foods and coaches are searched in EditProgramGroupActivity's search mode
    public void onSearchClick(View view) {
        // The tapped button's own text becomes the title. isfood is true only for the foods
        // button, and only the coaches button sets SearchType, as the enum's ordinal.
        Intent intent = new Intent(this, EditProgramGroupActivity.class);
        intent.putExtra("Search", true);
        intent.putExtra("Title", ((TextView) view).getText().toString());
        intent.putExtra("isfood", view.getId() == R.id.search_foods);
        if (view.getId() == R.id.search_coaches)
            intent.putExtra("SearchType", EditProgramGroupActivity.SearchType.COACH.ordinal());
        startActivity(intent);
    }

    public void onLogoutClick(View view) {
        // The local sign-out runs on both success and failure of the server call.
        new HTTPRequest(this, HTTPRequest.RequestType.Logout) {
            @Override
            protected void onSuccess() {
                super.onSuccess();
                logout();
            }

            @Override
            protected void onFailure() {
                super.onFailure();
                logout();
            }
        }.execute();
    }

    /**
     * Clears the local sign-in state and then replaces this screen with IntroActivity; finish
     * keeps Back from returning to the signed-out home screen.
     */
    private void logout() {
        HTTPRequest.resetValues();
        getSharedPreferences("com.lorrevik.rahtan", MODE_PRIVATE).edit().clear().apply();
        isCoach = false;
        userInfo = null;
        startActivity(new Intent(this, IntroActivity.class));
        finish();
    }
}
