/*
 * End-to-end tests of the coach's screens against the stub server. Each test signs in as the
 * coach, opens a student, opens a day from a calendar, and changes it through the real views. It
 * then saves and checks the program JSON the server now holds. The helpers at the end wrap the
 * shared steps: openDay and load wait for the edit page's new adapter, row scrolls a RecyclerView
 * to a row, and selectFromList passes a picker's result back. items and set read a saved program's
 * flat, index-suffixed fields. Program ids such as 101 and the expected values come from the
 * server's seed data.
 */
package ir.lorrevik.rahtan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import ir.lorrevik.rahtan.draglistview.DragListView;
import ir.lorrevik.rahtan.http.HTTPRequest;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The coach's jobs: students, their calendars, editing a day, its groups and items, templates, student info. */
public class CoachJobsTest extends AppTestBase {
    /**
     * Rows 0 and 2 of the group-title picker give WARM_UP and COOL_DOWN, as the tests below check.
     */
    private static final String WARM_UP = "گرم کردن", MAIN = "تمرین اصلی", COOL_DOWN = "سرد کردن";

    @Test
    public void coachHomeListsStudentsAndOpensOne() throws Exception {
        MainActivity main = signIn("coach", "654321");
        assertEquals(View.GONE, main.findViewById(R.id.calendar).getVisibility());
        ListView students = main.findViewById(R.id.students_list);
        // The students load asynchronously, so the test waits until both rows are laid out.
        waitFor(() -> students.getChildCount() == 2);
        assertEquals("سارا احمدی", text(students.getChildAt(0), R.id.value1));
        assertEquals("علی رضایی", text(students.getChildAt(1), R.id.value1));

        click(students, 1);
        Intent next = waitForStarted(main);
        assertEquals(UserProgramActivity.class.getName(), next.getComponent().getClassName());
        // The jsonObject extra carries the student's JSON; row 1 is the student with Id 2.
        assertEquals(2, new JSONObject(next.getStringExtra("jsonObject")).getInt("Id"));
    }

    @Test
    public void studentCalendarsOpenADayOnTheEditPage() throws Exception {
        UserProgramActivity a = openStudent(0);
        assertEquals("سارا احمدی", text(a.findViewById(R.id.toolbar), R.id.title));
        GridView food = a.findViewById(R.id.food_grid_view);
        // Day d sits at position 7 + d, the offset that openDay and cell use.
        assertEquals(7 + 14, food.getCount()); // the week's day names, then the student's 14 days

        DragListView groups = load(a, 201, () -> click(food, 7)); // day 1's meals
        // Opening a day switches the pager to page 1, the edit page.
        assertEquals(1, ((ViewPager) a.findViewById(R.id.container)).getCurrentItem());
        assertEquals(View.GONE, a.findViewById(R.id.rest_button).getVisibility());
        assertEquals("1420", text(a.getWindow().getDecorView(), R.id.energy));
        assertEquals(8, groups.getAdapter().getItemCount());

        GridView sport = sportDays(a);
        assertEquals(View.VISIBLE, cell(sport, 2).findViewById(R.id.rest_icon).getVisibility()); // day 3 rests
        groups = openDay(a, 1, 102);
        assertEquals(View.VISIBLE, a.findViewById(R.id.rest_button).getVisibility());
        // The trailing "" is the add row, whose null title groupTitles maps to "".
        assertEquals(Arrays.asList(WARM_UP, MAIN, ""), groupTitles(groups));
    }

    @Test
    public void restDayAndTrainingDayFollowOnServerAndCalendar() throws Exception {
        UserProgramActivity a = openStudent(0);
        GridView sport = sportDays(a);
        openDay(a, 5, 106);
        assertEquals(View.VISIBLE, a.findViewById(R.id.rest_view).getVisibility());

        a.findViewById(R.id.no_rest_button).performClick();
        waitFor(() -> a.findViewById(R.id.rest_view).getVisibility() == View.GONE);
        // The change is checked on the server, not only on the screen.
        assertFalse(server.program(106).getBoolean("IsRestDay"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.no_rest_view).getVisibility());
        assertEquals(View.GONE, cell(sport, 5).findViewById(R.id.rest_icon).getVisibility());
        // Day index 5 is labelled 6.
        assertEquals("6", text(cell(sport, 5), R.id.title));

        CheckBox rest = a.findViewById(R.id.rest_button);
        rest.performClick();
        waitFor(() -> a.findViewById(R.id.rest_view).getVisibility() == View.VISIBLE);
        assertTrue(server.program(106).getBoolean("IsRestDay"));
        // The rest box acts as a button and is left unchecked after the day turns into a rest day.
        assertFalse(rest.isChecked());
        assertEquals(View.VISIBLE, cell(sport, 5).findViewById(R.id.rest_icon).getVisibility());
    }

    @Test
    public void dayEditRenamesAndAddsGroupsThenSavesAndArchives() throws Exception {
        UserProgramActivity a = openStudent(0);
        DragListView groups = openDay(a, 3, 104);
        assertEquals(Arrays.asList(MAIN, ""), groupTitles(groups));
        ((EditText) a.findViewById(R.id.program_title)).setText("روز تازه");

        row(groups, 1).findViewById(R.id.add_group).performClick();
        Intent result = selectFromList(a, 2);
        assertEquals(2, result.getIntExtra("selectedIndex", -1));
        assertEquals(COOL_DOWN, result.getStringExtra("selectedTitle"));
        // The new group is placed before the add row.
        assertEquals(Arrays.asList(MAIN, COOL_DOWN, ""), groupTitles(groups));

        row(groups, 0).findViewById(R.id.value2).performClick();
        // Renaming row 0 sends editPosition 0, and only that row's title changes.
        assertEquals(0, selectFromList(a, 0).getIntExtra("editPosition", -1));
        assertEquals(Arrays.asList(WARM_UP, COOL_DOWN, ""), groupTitles(groups));

        save(a, false);
        waitFor(() -> server.program(104).optString("Title").equals("روز تازه"));
        // The main group was renamed to warm-up, so both of its items are saved under WARM_UP; the
        // new cool-down group has no items and adds none.
        assertEquals(Arrays.asList(WARM_UP + ":1", WARM_UP + ":5"), items(server.program(104)));
        // A field this test did not touch keeps its seed value.
        assertEquals(70, server.program(104).getInt("Set2AbilityPercent"));

        // The template count is taken first, so the archive save must add exactly one, at the end.
        int templates = server.templates().length();
        save(a, true);
        waitFor(() -> server.templates().length() == templates + 1);
        JSONObject template = server.templates().getJSONObject(templates);
        assertEquals("روز تازه", template.getString("Title"));
        assertEquals(items(server.program(104)), items(server.program(template.getInt("Id"))));
    }

    @Test
    public void backFromTheEditPageAsksToSaveOnlyAnEditedTrainingDay() throws Exception {
        UserProgramActivity a = openStudent(0);
        ViewPager pager = a.findViewById(R.id.container);
        // On a rest day, back skips the save dialog.
        openDay(a, 2, 103); // a rest day: back goes to the calendar without asking
        a.findViewById(R.id.show_archive).performClick();
        a.onBackPressed();
        assertEquals(1, pager.getCurrentItem()); // from the archive back to the day
        a.onBackPressed();
        assertEquals(2, pager.getCurrentItem());
        // No save dialog was shown on the way back.
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);

        openDay(a, 6, 107);
        ((EditText) a.findViewById(R.id.program_title)).setText("پایین تنه سبک");
        a.onBackPressed();
        // The negative button leaves the page without saving, so the server keeps the old title.
        answerSaveDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, pager.getCurrentItem());
        assertEquals("روز پایین تنه", server.program(107).getString("Title"));

        openDay(a, 6, 107);
        ((EditText) a.findViewById(R.id.program_title)).setText("پایین تنه سبک");
        a.onBackPressed();
        answerSaveDialog(DialogInterface.BUTTON_POSITIVE);
        // The positive button saves and then returns to the calendar.
        waitFor(() -> pager.getCurrentItem() == 2);
        assertEquals("پایین تنه سبک", server.program(107).getString("Title"));
        a.onBackPressed();
        // From the calendar page, back finishes the activity.
        assertTrue(a.isFinishing());
    }

    @Test
    public void groupItemsAddPickEditSetsAndFlagsReachTheSavedDay() throws Exception {
        UserProgramActivity a = openStudent(0);
        DragListView groups = openDay(a, 0, 101);
        EditProgramGroupActivity g = openGroup(a, groups, 1);
        DragListView list = g.findViewById(R.id.drag_list_view);
        assertEquals(Arrays.asList("اسکات با هالتر", "لانج با دمبل"), itemTitles(list));

        View squat = row(list, 0);
        ((CheckBox) squat.findViewById(R.id.super_set)).performClick(); // was a super set
        setText(squat, R.id.set1, R.id.percent, "65");
        View lunge = row(list, 1);
        ((CheckBox) lunge.findViewById(R.id.is_sets_timing)).performClick();
        // Add set reveals a fourth set row, which is then filled in.
        lunge.findViewById(R.id.add_set).performClick();
        assertEquals(View.VISIBLE, lunge.findViewById(R.id.set4).getVisibility());
        setText(lunge, R.id.set4, R.id.percent, "90");
        setText(lunge, R.id.set4, R.id.amount, "5");
        setText(lunge, R.id.set4, R.id.rest, "120");

        // This button is the group's Add, which opens the catalogue on page 0.
        g.findViewById(R.id.button).performClick(); // onAddClick
        pickFromCatalogue(g, 2);
        assertEquals(Arrays.asList("اسکات با هالتر", "لانج با دمبل", "بارفیکس"), itemTitles(list));
        View pullUp = row(list, 2);
        setText(pullUp, R.id.set1, R.id.percent, "70");
        setText(pullUp, R.id.set1, R.id.amount, "6");
        setText(pullUp, R.id.set1, R.id.rest, "90");

        row(list, 0).findViewById(R.id.edit).performClick();
        pickFromCatalogue(g, 1);
        // Edit replaces row 0's exercise but keeps its place.
        assertEquals("پرس سینه با دمبل", itemTitles(list).get(0));

        g.onBackPressed();
        assertTrue(g.isFinishing());
        save(a, false);
        waitFor(() -> items(server.program(101)).size() == 4);
        JSONObject saved = server.program(101);
        // The warm-up item comes first, then the main group's items in list order: the edited row
        // 0, the lunge, the pull-up.
        assertEquals(Arrays.asList(WARM_UP + ":6", MAIN + ":2", MAIN + ":4", MAIN + ":3"), items(saved));
        // Suffix 1 is the second saved item, since the warm-up item takes index 0; so suffix 1 is
        // main row 0, 2 the lunge and 3 the pull-up.
        assertFalse(saved.getBoolean("SuperSet1"));
        assertEquals(65, saved.getInt("Set1AbilityPercent1"));
        assertEquals(70, saved.getInt("Set2AbilityPercent1"));
        assertTrue(saved.getBoolean("IsSetsTiming2"));
        assertEquals(Arrays.asList(90, 5, 120), set(saved, 4, "2"));
        assertEquals(Arrays.asList(70, 6, 90), set(saved, 1, "3"));
        // A set left empty on a new item is saved as zeros.
        assertEquals(Arrays.asList(0, 0, 0), set(saved, 2, "3"));
    }

    @Test
    public void groupItemsDraggedAndDeletedReachTheSavedDay() throws Exception {
        UserProgramActivity a = openStudent(0);
        DragListView groups = openDay(a, 10, 111);
        EditProgramGroupActivity g = openGroup(a, groups, 1);
        DragListView list = g.findViewById(R.id.drag_list_view);
        assertEquals(Arrays.asList("پرس سینه با دمبل", "بارفیکس"), itemTitles(list));
        // Drags by the handle with real touch events, not through the adapter.
        drag(list, 1, 0);
        assertEquals(Arrays.asList("بارفیکس", "پرس سینه با دمبل"), itemTitles(list));
        g.onBackPressed();

        g = openGroup(a, groups, 0);
        DragListView warmUp = g.findViewById(R.id.drag_list_view);
        row(warmUp, 0).findViewById(R.id.delete).performClick();
        // Deleting the warm-up's only item leaves that group empty, so it saves no items.
        assertEquals(0, warmUp.getAdapter().getItemCount());
        g.onBackPressed();

        save(a, false);
        waitFor(() -> items(server.program(111)).size() == 3);
        JSONObject saved = server.program(111);
        // The warm-up item is gone and the main group's two items are swapped; the cool-down item
        // follows.
        assertEquals(Arrays.asList(MAIN + ":3", MAIN + ":2", COOL_DOWN + ":4"), items(saved));
        // The empty suffix is the first saved item, the dragged pull-up.
        assertEquals(Arrays.asList(70, 6, 120), set(saved, 1, ""));
    }

    @Test
    public void templatesAreStartedAfreshRefreshedSearchedAndLoaded() throws Exception {
        UserProgramActivity a = openStudent(0);
        ViewPager pager = a.findViewById(R.id.container);
        openDay(a, 8, 109); // a rest day
        a.findViewById(R.id.show_archive).performClick();
        a.findViewById(R.id.fab).performClick();
        // The FAB starts a blank program on the edit page: empty title, only the add row, and no
        // rest view.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, a.findViewById(R.id.no_rest_view).getVisibility());
        assertEquals("", text(a.getWindow().getDecorView(), R.id.program_title));
        assertEquals(Arrays.asList(""), groupTitles(a.findViewById(R.id.drag_list_view)));
        ((EditText) a.findViewById(R.id.program_title)).setText("الگوی خالی");
        save(a, true);
        // Only templates with CoachId 10 are counted.
        waitFor(() -> coachTemplates().contains("الگوی خالی"));

        a.findViewById(R.id.show_archive).performClick();
        ListView archive = a.findViewById(R.id.list_view);
        pullToRefresh(a.findViewById(R.id.swipe_refresh_layout));
        // After a refresh the archive lists as many templates as coachTemplates finds.
        waitFor(() -> archive.getCount() == coachTemplates().size());
        ((EditText) a.findViewById(R.id.search_input)).setText("بالا");
        waitFor(() -> archive.getCount() == 1);
        // getView with no convert view builds the row even if the list has not laid it out.
        assertEquals("الگوی بالا تنه", text(archive.getAdapter().getView(0, null, archive), R.id.value1));

        // Clicking a template loads it into the day, like opening a day does.
        load(a, 302, () -> click(archive, 0));
        assertEquals(1, pager.getCurrentItem());
        save(a, false);
        waitFor(() -> server.program(109).optString("Title").equals("الگوی بالا تنه"));
        // The day gets the template's items.
        assertEquals(items(server.program(302)), items(server.program(109)));
    }

    @Test
    public void studentAvatarOpensPersonalInfoAndItsPhotoZooms() throws Exception {
        UserProgramActivity a = openStudent(1);
        a.findViewById(R.id.user_image).performClick();
        Intent info = waitForStarted(a);
        assertEquals(2, new JSONObject(info.getStringExtra("jsonObject")).getInt("Id"));

        PersonalInfoActivity p = start(PersonalInfoActivity.class, info);
        assertEquals("علی رضایی", text(p.findViewById(R.id.toolbar), R.id.title));
        String fields = text(p.getWindow().getDecorView(), R.id.info);
        // The assert message shows the whole text when a field is missing.
        assertTrue(fields, fields.contains("Email: ali@example.com") && fields.contains("Goal: افزایش قدرت"));
        // The raw keys FName and ImagePath are not shown.
        assertFalse(fields, fields.contains("FName") || fields.contains("ImagePath"));

        p.findViewById(R.id.image).performClick();
        Intent zoom = waitForStarted(p);
        assertEquals("علی رضایی", zoom.getStringExtra("title"));
        assertEquals("", zoom.getStringExtra("label"));
        // The image path is built from the server URL and the student's id.
        assertEquals(HTTPRequest.serverUrl + "/Content/avatars/2.png", zoom.getStringExtra("imagePath"));
        ImageZoomActivity z = start(ImageZoomActivity.class, zoom);
        assertEquals("علی رضایی", text(z.findViewById(R.id.toolbar), R.id.title));
    }

    // ---- rules and error paths ----

    @Test
    public void renamingAGroupAfterDeletingOneAboveRenamesThatGroup() throws Exception {
        UserProgramActivity a = openStudent(0);
        DragListView groups = openDay(a, 13, 114);
        // Deleting row 0 removes the warm-up group, so the main group moves up to row 0.
        row(groups, 0).findViewById(R.id.delete).performClick();
        assertEquals(Arrays.asList(MAIN, ""), groupTitles(groups));
        row(groups, 0).findViewById(R.id.value2).performClick();
        selectFromList(a, 2);
        // The rename changes the group now at row 0, not the deleted one.
        assertEquals(Arrays.asList(COOL_DOWN, ""), groupTitles(groups));
        save(a, false);
        waitFor(() -> items(server.program(114)).size() == 2);
        // Both of that group's items are saved under its new title.
        assertEquals(Arrays.asList(COOL_DOWN + ":2", COOL_DOWN + ":3"), items(server.program(114)));
    }

    @Test
    public void aTemplateSavedWithNoDayChosenChangesNoStudentsDay() throws Exception {
        UserProgramActivity first = openStudent(0);
        // The first student's training day is opened and left without saving, so a day has been
        // chosen in an earlier activity.
        openDay(first, 1, 102);
        first.onBackPressed();
        answerSaveDialog(DialogInterface.BUTTON_NEGATIVE);
        first.onBackPressed();
        assertTrue(first.isFinishing());

        UserProgramActivity a = openStudent(1);
        ((ViewPager) a.findViewById(R.id.container)).setCurrentItem(1); // swiped to the edit page, no day chosen
        a.findViewById(R.id.show_archive).performClick();
        ListView archive = a.findViewById(R.id.list_view);
        // The archive shows both of the coach's templates before the search narrows it.
        waitFor(() -> archive.getCount() == 2);
        ((EditText) a.findViewById(R.id.search_input)).setText("پایین");
        waitFor(() -> archive.getCount() == 1);
        load(a, 301, () -> click(archive, 0));
        save(a, false);
        openDay(a, 0, 115); // requests run in order, so a save sent before has been answered
        // The first student's day, chosen earlier, keeps its title.
        assertEquals("روز بالا تنه", server.program(102).getString("Title"));
    }

    @Test
    public void scrollingALongGroupKeepsEachItemsSets() throws Exception {
        UserProgramActivity a = openStudent(0);
        DragListView groups = openDay(a, 4, 105);
        EditProgramGroupActivity g = openGroup(a, groups, 1);
        DragListView list = g.findViewById(R.id.drag_list_view);
        // Adds four catalogue rows to the group.
        for (int pick : new int[]{0, 4, 5, 3}) {
            g.findViewById(R.id.button).performClick();
            pickFromCatalogue(g, pick);
        }
        for (int position : new int[]{0, 5, 0, 5})
            row(list, position); // scrolls there; a row is about as tall as the list, so rows get reused
        g.onBackPressed();
        save(a, false);
        waitFor(() -> items(server.program(105)).size() == 8);
        JSONObject saved = server.program(105);
        // Items shown before the scrolling keep their values after their views were reused; the
        // two new items, 3 and 4, save zeros.
        assertEquals(Arrays.asList(70, 8, 90), set(saved, 1, "1"));
        assertEquals(Arrays.asList(75, 5, 120), set(saved, 2, "2"));
        assertEquals(Arrays.asList(0, 0, 0), set(saved, 1, "3"));
        assertEquals(Arrays.asList(0, 0, 0), set(saved, 1, "4"));
    }

    @Test
    public void savingAnItemNeverPickedShowsTheServerErrorAndKeepsTheDay() throws Exception {
        UserProgramActivity a = openStudent(0);
        DragListView groups = openDay(a, 12, 113);
        EditProgramGroupActivity g = openGroup(a, groups, 0);
        ViewPager pages = g.findViewById(R.id.container);
        g.findViewById(R.id.button).performClick();
        // Add opens the catalogue page.
        assertEquals(0, pages.getCurrentItem());
        g.onBackPressed(); // back from the catalogue to the items, the new one unpicked
        assertEquals(1, pages.getCurrentItem());
        // The unpicked item shows "----".
        assertEquals(Arrays.asList("پلانک", "----"), itemTitles(g.findViewById(R.id.drag_list_view)));
        g.onBackPressed();
        assertTrue(g.isFinishing());

        save(a, false);
        // The server's error message is shown as a toast.
        waitFor(() -> "حرکت یافت نشد".equals(ShadowToast.getTextOfLatestToast()));
        // The server keeps the day's three items, and the activity stays on the edit page.
        assertEquals(3, items(server.program(113)).size());
        assertEquals(1, ((ViewPager) a.findViewById(R.id.container)).getCurrentItem());
    }

    @Test
    public void foodDayMealsFollowRestDayAndExerciseTimeAndSaveByMeal() throws Exception {
        UserProgramActivity a = openStudent(0);
        GridView food = a.findViewById(R.id.food_grid_view);
        // Day 3 is a rest day, so its meals have no exercise snacks.
        DragListView meals = load(a, 203, () -> click(food, 7 + 2)); // day 3 rests: no exercise snacks
        assertEquals(Arrays.asList("صبحانه", "میان وعده اول", "ناهار", "میان وعده دوم", "شام", "میان وعده سوم"), groupTitles(meals));
        assertEquals("2", text(row(meals, 1), R.id.value1));

        a.onBackPressed();
        answerSaveDialog(DialogInterface.BUTTON_NEGATIVE);
        // On day 4 the three exercise meals are placed after lunch.
        load(a, 204, () -> click(food, 7 + 3)); // day 4 trains after lunch (ExcerciseTime 1)
        assertEquals(Arrays.asList("صبحانه", "میان وعده اول", "ناهار", "قبل از تمرین", "حین تمرین", "بعد از تمرین", "شام", "میان وعده سوم"), groupTitles(meals));

        a.onBackPressed();
        answerSaveDialog(DialogInterface.BUTTON_NEGATIVE);
        load(a, 203, () -> click(food, 7 + 2));
        JSONObject before = server.program(203);
        ((EditText) a.findViewById(R.id.program_title)).setText("تغذیه استراحت");
        save(a, false);
        waitFor(() -> server.program(203).optString("Title").equals("تغذیه استراحت"));
        // Apart from the title, the saved program must equal what the server held before, so
        // saving by meal changes nothing else.
        before.put("Title", "تغذیه استراحت");
        assertEquals(before.toString(), server.program(203).toString());
    }

    // ---- the steps the jobs share ----

    /** Signs in and opens the student of the given row of the coach's home. */
    private static UserProgramActivity openStudent(int row) {
        // Each call signs in afresh as the coach.
        MainActivity main = signIn("coach", "654321");
        ListView students = main.findViewById(R.id.students_list);
        waitFor(() -> students.getChildCount() > row);
        click(students, row);
        UserProgramActivity a = start(UserProgramActivity.class, waitForStarted(main));
        // Waits until both the calendar and the edit page have their views.
        waitFor(() -> a.findViewById(R.id.sport_grid_view) != null && a.findViewById(R.id.program_title) != null);
        return a;
    }

    /** The sport calendar (Robolectric's TabHost shows both calendars at once). */
    private static GridView sportDays(UserProgramActivity a) {
        GridView sport = a.findViewById(R.id.sport_grid_view);
        waitFor(() -> sport.getChildCount() > 0);
        return sport;
    }

    /** Clicks the sport calendar's day (0 = the first; the seed's weeks start on the first cell) and waits for it. */
    private static DragListView openDay(UserProgramActivity a, int day, int programId) {
        return load(a, programId, () -> click(a.findViewById(R.id.sport_grid_view), 7 + day));
    }

    /** Does the click that loads a program into the edit page, waits for its new group list and returns it. */
    private static DragListView load(UserProgramActivity a, int programId, Runnable click) {
        // The old adapter is kept for comparison, because each load puts a new adapter on the same
        // list.
        DragListView list = a.findViewById(R.id.drag_list_view);
        Object old = list.getAdapter();
        click.run();
        // A click that loads nothing keeps the old adapter, and the wait then times out after 15
        // seconds.
        waitFor(() -> list.getAdapter() != null && list.getAdapter() != old);
        // The title field must show the title the server holds for that program.
        assertEquals(server.program(programId).optString("Title"), text(a.getWindow().getDecorView(), R.id.program_title));
        return list;
    }

    private static EditProgramGroupActivity openGroup(UserProgramActivity a, DragListView groups, int position) {
        row(groups, position).findViewById(R.id.show_children).performClick();
        Intent intent = waitForStarted(a);
        EditProgramGroupActivity g = start(EditProgramGroupActivity.class, intent);
        // Waits for the catalogue list's adapter, which the activity sets once it has loaded.
        waitFor(() -> ((ListView) g.findViewById(R.id.list_view)).getAdapter() != null);
        return g;
    }

    /** Picks the catalogue's row on page 0 for the item chosen by Add or Edit. */
    private static void pickFromCatalogue(EditProgramGroupActivity g, int position) {
        ViewPager pages = g.findViewById(R.id.container);
        // The catalogue is page 0; picking a row returns to the items on page 1.
        assertEquals(0, pages.getCurrentItem());
        ListView catalogue = g.findViewById(R.id.list_view);
        waitFor(() -> catalogue.getCount() > position);
        click(catalogue, position);
        assertEquals(1, pages.getCurrentItem());
    }

    /** Clicks the row of the SelectListActivity the activity started, and hands its result back. */
    private static Intent selectFromList(Activity activity, int position) {
        Intent request = waitForStarted(activity);
        SelectListActivity select = start(SelectListActivity.class, request);
        ListView list = select.findViewById(R.id.list_view);
        waitFor(() -> list.getChildCount() > position);
        click(list, position);
        assertTrue(select.isFinishing());
        Intent result = shadowOf(select).getResultIntent();
        // Delivers the picker's result to the activity that started it, as finishing it would on a
        // device.
        shadowOf(activity).receiveResult(request, shadowOf(select).getResultCode(), result);
        return result;
    }

    /** Clicks a button of the dialog back opened, and lets its listener run. */
    private static void answerSaveDialog(int button) {
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(button).performClick();
        // Waits until the dialog is dismissed, so its listener has run.
        waitFor(() -> !ask.isShowing());
    }

    private static void save(UserProgramActivity a, boolean toArchive) {
        View archive = a.findViewById(R.id.save_to_archive);
        // The plain save button is the first child of the parent of archive_buttons.
        View button = toArchive ? archive : ((ViewGroup) a.findViewById(R.id.archive_buttons).getParent()).getChildAt(0);
        button.performClick();
    }

    private static void click(AdapterView<?> list, int position) {
        // getChildAt uses the index among visible rows, so the position must be on screen;
        // otherwise null is passed as the clicked view.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
    }

    private static View cell(GridView grid, int day) {
        // Builds a fresh cell from the adapter, so the check does not depend on the grid's layout.
        return grid.getAdapter().getView(7 + day, null, grid);
    }

    private static View row(DragListView list, int position) {
        RecyclerView rv = list.getRecyclerView();
        rv.scrollToPosition(position);
        // Waits until the row is bound and no layout is pending, so the returned view is in place.
        waitFor(() -> rv.findViewHolderForAdapterPosition(position) != null && !rv.isLayoutRequested());
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<String> groupTitles(DragListView list) {
        List<String> titles = new ArrayList<>();
        for (Object item : list.getAdapter().getItemList())
            titles.add(String.valueOf(((ProgramListItem) item).getTitle()).replace("null", "")); // "" for the add row
        return titles;
    }

    private static List<String> itemTitles(DragListView list) {
        List<String> titles = new ArrayList<>();
        for (Object item : list.getAdapter().getItemList())
            titles.add(((ProgramListItemChild) item).getTitle());
        return titles;
    }

    private static void setText(View row, int setId, int fieldId, String value) {
        ((EditText) row.findViewById(setId).findViewById(fieldId)).setText(value);
    }

    /** Drags the row by its handle, with touch events, until it takes the target row's place. */
    private static void drag(DragListView list, int from, int to) {
        RecyclerView rv = list.getRecyclerView();
        View item = row(list, from), target = row(list, to);
        View handle = item.findViewById(R.id.handle);
        Rect r = new Rect();
        handle.getDrawingRect(r);
        rv.offsetDescendantRectToMyCoords(handle, r);
        float x = r.centerX(), y = r.centerY();
        // The finger moves one pixel past the target's outer edge. With rows 100 tall, dragging
        // from 1 to 0 gives dy = 0 - 100 - 1 = -101.
        float dy = to > from ? target.getBottom() - item.getBottom() + 1 : target.getTop() - item.getTop() - 1;
        long down = SystemClock.uptimeMillis();
        // No idling between the moves and the release: held past the list's edge, the helper would scroll on forever.
        rv.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 2; step++)
            rv.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 10, MotionEvent.ACTION_MOVE, x, y + dy, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(down, down + 30, MotionEvent.ACTION_UP, x, y + dy, 0));
        // Waits for the layout that follows the move.
        waitFor(() -> !rv.isLayoutRequested());
    }

    /** Calls the pull-to-refresh listener (the pull gesture itself ends in an animation Robolectric doesn't run). */
    private static void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        // Reads SwipeRefreshLayout's private mListener field by reflection, so it depends on that
        // field's name.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    private static List<String> coachTemplates() {
        List<String> titles = new ArrayList<>();
        JSONArray all = server.templates();
        for (int i = 0; i < all.length(); i++)
            if (all.optJSONObject(i).optInt("CoachId") == 10)
                titles.add(all.optJSONObject(i).optString("Title"));
        return titles;
    }

    /** A saved program's items as "Cat:ExerciseTypeId", in order. */
    private static List<String> items(JSONObject program) {
        List<String> list = new ArrayList<>();
        // The first item's keys have no suffix, then 1, 2 and so on. The loop stops at the first
        // missing Cat key; with Cat and Cat1 present but no Cat2, it returns two items.
        for (int i = 0; program.has("Cat" + (i == 0 ? "" : i)); i++) {
            String n = i == 0 ? "" : "" + i;
            list.add(program.optString("Cat" + n) + ":" + program.optJSONObject("ExerciseType" + n).optInt("Id"));
        }
        return list;
    }

    private static List<Integer> set(JSONObject program, int set, String item) {
        // For example, set(saved, 4, "2") reads Set4AbilityPercent2, Set4Count2 and Set4Rest2;
        // optInt gives 0 for a missing key.
        return Arrays.asList(program.optInt("Set" + set + "AbilityPercent" + item), program.optInt("Set" + set + "Count" + item),
                program.optInt("Set" + set + "Rest" + item));
    }
}
