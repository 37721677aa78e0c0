/*
 * Drives the signed-in student through the home grids, program days, details, comments, chat and
 * the three searches with Robolectric. Each next screen is opened by taking the intent the
 * previous screen started and starting it with the inherited start. Asynchronous loads are awaited
 * with waitFor on an adapter or view condition rather than fixed sleeps. Lists are read by asking
 * their adapter for each row view, so positions that are not laid out are checked too. Several
 * tests then read the inherited server's state (program, comments, messages) to confirm that an
 * edit reached it.
 */
package ir.lorrevik.rahtan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ExpandableListAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import ir.lorrevik.rahtan.http.HTTPRequest;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The student's jobs, signed in as the seed's student, through the screens and the stub server. */
public class StudentJobsTest extends AppTestBase {
    // The student's first day (program 101) falls on a Saturday, the grids' first column: no empty cells.
    private static final int FIRST_DAY = 7;

    /**
     * Delegates to the inherited two-argument signIn with the seed student's account.
     */
    private static MainActivity signIn() {
        return signIn("student", "123456");
    }

    /**
     * Consumes the next started intent, so a second call sees the intent started after it. If
     * nothing was started, the null intent fails on getComponent rather than on an assertion.
     */
    private static Intent next(Activity from, Class<? extends Activity> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Delegates to the View form of text, searching the activity's whole decor view for the id.
     */
    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /**
     * Passing no view to reuse makes the adapter build a fresh row, which reflects its current
     * data for any position, whether or not it is on screen.
     */
    private static View row(AdapterView<?> list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Gives one text per adapter position, in adapter order. waitForNames compares this list
     * whole, so both the order and the count must match.
     */
    private static List<String> texts(AdapterView<?> list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            texts.add(text(row(list, i), id));
        return texts;
    }

    /**
     * Matches on the item's toString. With no match the selection is left as it was, and if
     * several items match, the last one is selected.
     */
    private static void select(Spinner spinner, String entry) {
        Adapter adapter = spinner.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i).toString().equals(entry))
                spinner.setSelection(i);
    }

    private static void waitForNames(ListView list, String... names) {
        // Waits for exact list equality. For example, waitForNames(list, "بارفیکس") holds only
        // when that name is the list's sole entry.
        waitFor(() -> texts(list, R.id.value1).equals(Arrays.asList(names)));
    }

    /** Opens a day of the grid as a tap does and waits for its program list. */
    private static ProgramDayActivity openDay(MainActivity main, int gridId, int day) {
        // Day 0 sits at position FIRST_DAY, after the seven day-name cells, so day 6 is position
        // 13.
        shadowOf((AdapterView<?>) main.findViewById(gridId)).performItemClick(FIRST_DAY + day);
        ProgramDayActivity activity = start(ProgramDayActivity.class, next(main, ProgramDayActivity.class));
        AnimatedExpandableListView list = activity.findViewById(R.id.program_list);
        // Returns only once the program list has an adapter, so callers can read groups straight
        // away.
        waitFor(() -> list.getExpandableListAdapter() != null);
        return activity;
    }

    private static List<String> groupTitles(ProgramDayActivity day) {
        AnimatedExpandableListView list = day.findViewById(R.id.program_list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getGroupCount(); i++)
            titles.add(text(adapter.getGroupView(i, false, null, list), R.id.title));
        return titles;
    }

    /** Taps a group open and lets its animation end, then gives the row the adapter shows for the child. */
    private static View child(ProgramDayActivity day, int group, int child) {
        AnimatedExpandableListView list = day.findViewById(R.id.program_list);
        // A tap on an open group would close it, so only a closed group is tapped. The packed
        // group position is converted to the flat row position that performItemClick expects.
        if (!list.isGroupExpanded(group)) {
            shadowOf(list).performItemClick(list.getFlatListPosition(AnimatedExpandableListView.getPackedPositionForGroup(group)));
            // Idling the main looper a simulated second lets the expansion run out before the
            // child rows are read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // The child row is rebuilt from the adapter rather than taken from the list's laid-out
        // children.
        return list.getExpandableListAdapter().getChildView(group, child, false, null, list);
    }

    private static void clickChild(ProgramDayActivity day, int group, int child) {
        // Called only to make sure the group is open, so that the child is among the rows the flat
        // position counts.
        child(day, group, child);
        AnimatedExpandableListView list = day.findViewById(R.id.program_list);
        shadowOf(list).performItemClick(list.getFlatListPosition(AnimatedExpandableListView.getPackedPositionForChild(group, child)));
    }

    /** Taps an item's edit button, finds and picks the replacement in the search it opens and hands the pick back. */
    private static void replace(ProgramDayActivity day, int group, int child, int itemId, String searchText, String pick) {
        child(day, group, child).findViewById(R.id.edit).performClick();
        // The edit button starts the search for a result. This call takes that request, so the
        // result can be routed back to it below.
        ShadowActivity.IntentForResult request = shadowOf(day).getNextStartedActivityForResult();
        // The search opens in select mode and is told the current item's id. For example, it is 4
        // for the lunge being replaced in the exercise test and 24 for the salad in the food test.
        assertTrue(request.intent.getBooleanExtra("Select", false));
        assertEquals(itemId, request.intent.getIntExtra("RelatedTo", -1));
        EditProgramGroupActivity search = start(EditProgramGroupActivity.class, request.intent);
        ListView list = search.findViewById(R.id.list_view);
        waitFor(() -> list.getAdapter() != null);
        ((TextView) search.findViewById(R.id.search_input)).setText(searchText);
        // Typing filters the list, and the wait ends when the pick is the only result, so position
        // 0 is the pick.
        waitForNames(list, pick);
        shadowOf(list).performItemClick(0);
        // A pick in select mode finishes the search with RESULT_OK.
        assertTrue(search.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        // Robolectric does not carry results between activities itself. receiveResult matches the
        // request by its intent and hands the search's result intent to the day's
        // onActivityResult.
        shadowOf(day).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
    }

    private static EditProgramGroupActivity openSearch(MainActivity main, int buttonId) {
        // The search button starts the search screen, which is considered ready once its list has
        // an adapter.
        main.findViewById(buttonId).performClick();
        EditProgramGroupActivity search = start(EditProgramGroupActivity.class, next(main, EditProgramGroupActivity.class));
        ListView list = search.findViewById(R.id.list_view);
        waitFor(() -> list.getAdapter() != null);
        return search;
    }

    /** Signs in, opens day 1 (program 101) and the details of its squat, the first exercise of a super set. */
    private static ProgramDetailsActivity openSquatDetails() {
        // Day 0 is grid position 7.
        ProgramDayActivity day = openDay(signIn(), R.id.sport_grid_view, 0);
        clickChild(day, 1, 0);
        Intent intent = next(day, ProgramDetailsActivity.class);
        // The details screen receives the item's position among the day's items as a string extra.
        assertEquals("1", intent.getStringExtra("index"));
        ProgramDetailsActivity details = start(ProgramDetailsActivity.class, intent);
        // Both the sets list and the comment list must be present before the tests read them.
        waitFor(() -> details.findViewById(R.id.sets_list) != null && details.findViewById(R.id.chat) != null);
        return details;
    }

    @Test
    public void homeShowsTheProgramDaysAndOpensADay() {
        MainActivity main = signIn();
        AdapterView<?> sport = main.findViewById(R.id.sport_grid_view);
        AdapterView<?> food = main.findViewById(R.id.food_grid_view);
        // Each grid holds seven day-name cells followed by 14 program days.
        assertEquals(7 + 14, sport.getAdapter().getCount());
        assertEquals(7 + 14, food.getAdapter().getCount());
        // Position 9 is day 3, program 103, a rest day, so its cell shows the rest icon.
        assertEquals(View.VISIBLE, row(sport, FIRST_DAY + 2).findViewById(R.id.rest_icon).getVisibility());
        assertEquals("2", text(row(sport, FIRST_DAY + 1), R.id.title));
        // scrolled, the grid gives the cells of the week's day names only to day names again: the second week keeps day cells
        ((GridView) sport).scrollListBy(120);
        ShadowLooper.idleMainLooper();
        // After a 120-pixel scroll, position 7 is at the top, so the day-name row is hidden.
        assertEquals(FIRST_DAY, sport.getFirstVisiblePosition());
        // With position 7 first, child 7 is position 14, day 8, which must still use the day cell
        // layout that holds the back view.
        assertNotNull(sport.getChildAt(7).findViewById(R.id.back));

        // Position 3 is a day-name cell, and a tap on it starts nothing.
        shadowOf(sport).performItemClick(3);
        assertNull(shadowOf(main).getNextStartedActivity());

        // Position 8 is day 2, whose extras carry program 102 and its number 2.
        shadowOf(sport).performItemClick(FIRST_DAY + 1);
        Intent day = next(main, ProgramDayActivity.class);
        assertEquals("روز بالا تنه", day.getStringExtra("title"));
        assertEquals("1403/02/02", day.getStringExtra("date"));
        assertEquals(102, day.getIntExtra("programId", 0));
        assertEquals(2, day.getIntExtra("num", 0));
        assertFalse(day.getBooleanExtra("isfood", true));
        assertFalse(day.getBooleanExtra("isRestDay", true));

        // Position 9 is food day 3. Its isRestDay extra is true because the linked exercise
        // program 103 is a rest day.
        shadowOf(food).performItemClick(FIRST_DAY + 2);
        day = next(main, ProgramDayActivity.class);
        assertEquals("تغذیه روز ۳", day.getStringExtra("title"));
        assertEquals(203, day.getIntExtra("programId", 0));
        assertEquals(3, day.getIntExtra("num", 0));
        assertTrue(day.getBooleanExtra("isfood", false));
        assertTrue(day.getBooleanExtra("isRestDay", false));
    }

    @Test
    public void homeListsTheChatsAndOpensChatAndSearches() throws Exception {
        MainActivity main = signIn();
        ListView chats = main.findViewById(R.id.chat_list);
        waitFor(() -> chats.getAdapter() != null);
        // The student has a single chat partner, the coach.
        assertEquals(Arrays.asList("رضا کریمی"), texts(chats, R.id.value1));
        shadowOf(chats).performItemClick(0);
        // The chat screen receives the partner's JSON object as a string extra.
        assertEquals("coach", new JSONObject(next(main, ChatUserActivity.class).getStringExtra("jsonObject")).getString("UserName"));

        int[] buttons = {R.id.search_exercises, R.id.search_foods, R.id.search_coaches};
        for (int i = 0; i < 3; i++) {
            main.findViewById(buttons[i]).performClick();
            Intent search = next(main, EditProgramGroupActivity.class);
            assertTrue(search.getBooleanExtra("Search", false));
            // Only the food button sets isfood, and only the coach button sets SearchType to
            // COACH's ordinal. The other buttons give 0 or no extra.
            assertEquals(i == 1, search.getBooleanExtra("isfood", false));
            assertEquals(i == 2 ? EditProgramGroupActivity.SearchType.COACH.ordinal() : 0, search.getIntExtra("SearchType", 0));
        }
    }

    @Test
    public void exerciseDayShowsGroupsSavesTheTimeAndReplacesAnExercise() throws Exception {
        // Day 6 is position 13, program 107.
        ProgramDayActivity day = openDay(signIn(), R.id.sport_grid_view, 6);
        assertEquals(Arrays.asList("گرم کردن", "تمرین اصلی"), groupTitles(day));
        View squat = child(day, 1, 0), lunge = child(day, 1, 1);
        assertEquals("اسکات با هالتر", text(squat, R.id.title));
        // In the super set, the first exercise's row shows the super_set view and the second's the
        // super_set_pev view, each with the other view hidden.
        assertEquals(View.VISIBLE, squat.findViewById(R.id.super_set).getVisibility());
        assertEquals(View.GONE, squat.findViewById(R.id.super_set_pev).getVisibility());
        assertEquals(View.GONE, lunge.findViewById(R.id.super_set).getVisibility());
        assertEquals(View.VISIBLE, lunge.findViewById(R.id.super_set_pev).getVisibility());

        ((Spinner) day.findViewById(R.id.ex_time_combo)).setSelection(1);
        // Saving the time is asynchronous, so the test waits until the server's copy of program
        // 107 holds the selected index 1.
        waitFor(() -> server.program(107).optInt("ExcerciseTime") == 1);

        replace(day, 1, 1, 4, "اسکات", "اسکات با هالتر");
        waitFor(() -> text(child(day, 1, 1), R.id.title).equals("اسکات با هالتر"));
        // The server names items ExerciseType, ExerciseType1, ExerciseType2 by index.
        // ExerciseType2 is the third item, the lunge's slot after the warm-up and the squat, and
        // it now holds the squat's id 1.
        assertEquals(1, server.program(107).getJSONObject("ExerciseType2").getInt("Id"));
    }

    @Test
    public void foodDayShowsMealsAndReplacesAFood() throws Exception {
        // Food day 1 is position 8, program 202.
        ProgramDayActivity day = openDay(signIn(), R.id.food_grid_view, 1);
        // Food days hide the exercise time spinner.
        assertEquals(View.GONE, day.findViewById(R.id.ex_time_wrapper).getVisibility());
        assertEquals("ناهار", groupTitles(day).get(3));
        assertEquals("سالاد سبزیجات", text(child(day, 3, 1), R.id.title));

        replace(day, 3, 1, 24, "ماهی", "ماهی کبابی");
        waitFor(() -> text(child(day, 3, 1), R.id.title).equals("ماهی کبابی"));
        // Lunch1 is the second food of lunch, the slot that was replaced, and now holds 26. Lunch,
        // the first food, keeps 23.
        assertEquals(26, server.program(202).getJSONObject("Lunch1").getInt("Id"));
        assertEquals(23, server.program(202).getJSONObject("Lunch").getInt("Id"));
    }

    @Test
    public void mealsFollowTheExerciseTimeAndRestDays() {
        // The meal groups follow the linked exercise program. Morning exercise places the before
        // and after meals ahead of lunch, afternoon exercise places them after lunch with a meal
        // during exercise, and a rest day has none.
        MainActivity main = signIn();
        // program 101: exercise in the morning (0)
        assertEquals(Arrays.asList("صبحانه", "قبل از تمرین", "بعد از تمرین", "ناهار", "میان وعده دوم", "شام"),
                groupTitles(openDay(main, R.id.food_grid_view, 0)));
        // program 103: a rest day
        assertEquals(Arrays.asList("صبحانه", "میان وعده اول", "ناهار", "میان وعده دوم", "شام", "میان وعده سوم"),
                groupTitles(openDay(main, R.id.food_grid_view, 2)));
        // program 104: exercise in the afternoon (1)
        assertEquals(Arrays.asList("صبحانه", "میان وعده اول", "ناهار", "قبل از تمرین", "حین تمرین", "بعد از تمرین", "شام", "میان وعده سوم"),
                groupTitles(openDay(main, R.id.food_grid_view, 3)));
    }

    @Test
    public void exerciseDetailsShowTheSuperSetAndContent() {
        ProgramDetailsActivity details = openSquatDetails();
        assertEquals("اسکات با هالتر", text(details, R.id.title));
        ListView sets = details.findViewById(R.id.sets_list);
        // three sets of the squat, each followed by the same set of the lunge, its super-set partner
        assertEquals(6, sets.getAdapter().getCount());
        // Row 0 is the squat's first set, at 60 followed by the percent-of-ability text, and it
        // marks the start of the super set.
        assertEquals("60" + details.getString(R.string.percent_ability), text(row(sets, 0), R.id.percent));
        assertEquals(View.VISIBLE, row(sets, 0).findViewById(R.id.super_set_start).getVisibility());
        // Row 1 is the lunge's first set, labelled S1.
        assertEquals("S1", text(row(sets, 1), R.id.super_set));
        // Row 3 is the lunge's second set, with a count of 10.
        assertEquals("10 " + details.getString(R.string.dafe), text(row(sets, 3), R.id.amount));

        ListView exercises = details.findViewById(R.id.exercise_list);
        // The exercise list shows both exercises of the super set, read from the row view whose id
        // is percent.
        assertEquals(Arrays.asList("اسکات با هالتر", "لانج با دمبل"), texts(exercises, R.id.percent));
        String page = shadowOf((WebView) details.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data;
        // The content page refers to images by the full address HTTPRequest.serverUrl gives.
        assertTrue(page.contains(HTTPRequest.serverUrl + "/Content/images/ex1.png"));
        assertTrue(page.contains("هالتر روی شانه‌ها"));

        shadowOf(exercises).performItemClick(1);
        Intent lunge = next(details, ProgramDetailsActivity.class);
        // Opening the lunge replaces this details screen rather than stacking on top of it.
        assertTrue(details.isFinishing());
        assertEquals("لانج با دمبل", text(start(ProgramDetailsActivity.class, lunge), R.id.title));
    }

    @Test
    public void commentsListRepliesAfterTheirParentAndAddCommentsAndAnswers() throws Exception {
        ProgramDetailsActivity details = openSquatDetails();
        ListView comments = details.findViewById(R.id.chat);
        waitFor(() -> comments.getAdapter() != null);
        // seed: comment 3 answers comment 1 and comes right after it, before comment 2
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < comments.getAdapter().getCount(); i++)
            ids.add(((ChatUserActivity.ChatListItem) comments.getAdapter().getItem(i)).getJsonObject().getInt("Id"));
        // A reply is listed right after its parent, so the order differs from the ids' order.
        assertEquals(Arrays.asList(1, 3, 2), ids);
        // Only a reply shows the start_space view.
        assertEquals(View.VISIBLE, row(comments, 1).findViewById(R.id.start_space).getVisibility());
        assertEquals(View.GONE, row(comments, 2).findViewById(R.id.start_space).getVisibility());

        TextView message = details.findViewById(R.id.message);
        message.setText("تعداد تکرار را کم کنم؟");
        details.findViewById(R.id.button).performClick();
        waitFor(() -> "نظر شما ثبت شد".equals(ShadowToast.getTextOfLatestToast()));
        // The seed holds three comments on exercise 1, so the new one is at index 3. It carries
        // the student's name, the question text and ParentId -1, since it answers nothing.
        JSONObject added = server.comments(1).getJSONObject(3);
        assertEquals("سارا احمدی", added.getString("WriterName"));
        assertEquals(details.getString(R.string.question), added.getString("Other"));
        assertEquals(-1, added.getInt("ParentId"));

        // Row 2 is comment 2, so the answer box names its writer, and the message sent next is
        // stored with ParentId 2.
        row(comments, 2).findViewById(R.id.answer).performClick();
        View answerBox = details.findViewById(R.id.answer_container);
        assertEquals(View.VISIBLE, answerBox.getVisibility());
        assertEquals("علی رضایی", text(details, R.id.answer_user));
        message.setText("موافقم");
        details.findViewById(R.id.button).performClick();
        waitFor(() -> server.comments(1).length() == 5);
        assertEquals(2, server.comments(1).getJSONObject(4).getInt("ParentId"));

        row(comments, 0).findViewById(R.id.answer).performClick();
        ((ViewGroup) answerBox).getChildAt(2).performClick();
        assertEquals(View.GONE, answerBox.getVisibility());
        details.findViewById(R.id.button).performClick();
        waitFor(() -> server.comments(1).length() == 6);
        assertEquals(-1, server.comments(1).getJSONObject(5).getInt("ParentId"));
    }

    @Test
    public void foodDetailsShowMaterialsTutorialAndComments() throws Exception {
        // Day 2 is food program 203. Group 0 starts with the bread and group 1 with the apple.
        ProgramDayActivity day = openDay(signIn(), R.id.food_grid_view, 2);
        // a row that showed the bread's picture, reused for the apple (seed: no picture), shows none
        View bread = child(day, 0, 0);
        ImageView picture = bread.findViewById(R.id.image);
        waitFor(() -> picture.getDrawable() != null);
        AnimatedExpandableListView meals = day.findViewById(R.id.program_list);
        // Passing the bread's row as the view to reuse gives the same row back, now bound to the
        // apple.
        assertSame(bread, meals.getExpandableListAdapter().getChildView(1, 0, false, bread, meals));
        assertEquals("سیب", text(bread, R.id.title));
        // The picture must be cleared for a food with none, or the bread's image would remain.
        assertNull(picture.getDrawable());

        clickChild(day, 0, 0);
        Intent intent = next(day, ProgramDetailsActivity.class);
        // A food is opened by its id as an int extra, 21 for the bread.
        assertEquals(21, intent.getIntExtra("id", 0));
        ProgramDetailsActivity details = start(ProgramDetailsActivity.class, intent);
        // The food loads after the screen starts, so the test waits for its title before reading
        // the other views.
        waitFor(() -> text(details, R.id.title).equals("نان و پنیر"));
        ListView materials = details.findViewById(R.id.materials_list);
        assertEquals(Arrays.asList("نان سنگک", "پنیر"), texts(materials, R.id.title));
        assertEquals("یک کف دست", text(row(materials, 0), R.id.amount));
        String page = shadowOf((WebView) details.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data;
        // Each tutorial step is numbered in the page.
        assertTrue(page.contains("1.</h2> نان را گرم کنید."));
        assertTrue(page.contains("2.</h2> پنیر را روی نان بگذارید."));

        // the comments are the food's own (seed: comment 5 on food 21)
        ListView comments = details.findViewById(R.id.chat);
        waitFor(() -> comments.getAdapter() != null);
        // Only comment 5 belongs to food 21, so the list holds that one comment.
        assertEquals(1, comments.getAdapter().getCount());
        assertEquals(5, ((ChatUserActivity.ChatListItem) comments.getAdapter().getItem(0)).getJsonObject().getInt("Id"));
    }

    @Test
    public void chatShowsTheConversationAndSendsMessages() throws Exception {
        MainActivity main = signIn();
        ListView chats = main.findViewById(R.id.chat_list);
        waitFor(() -> chats.getAdapter() != null);
        shadowOf(chats).performItemClick(0);
        // The screen is built through an ActivityController, so the test can pause and stop it
        // later.
        ActivityController<ChatUserActivity> screen = Robolectric.buildActivity(ChatUserActivity.class, next(main, ChatUserActivity.class)).setup();
        ChatUserActivity chat = screen.get();
        ListView list = chat.findViewById(R.id.chat);
        waitFor(() -> list.getAdapter() != null);
        // The seed holds three messages between the student and the coach.
        assertEquals(3, list.getAdapter().getCount());
        // the coach's messages use the other's layout with a name, the student's own the self layout
        assertNull(row(list, 0).findViewById(R.id.start_space));
        assertEquals("رضا کریمی", text(row(list, 0), R.id.name));
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.start_space).getVisibility());
        assertEquals("سلام، ممنون. روز اول را انجام دادم.", text(row(list, 1), R.id.msg));

        TextView message = chat.findViewById(R.id.message);
        Dialog lastProgress = ShadowDialog.getLatestDialog();
        chat.findViewById(R.id.button).performClick();
        // Sending with an empty message opens no progress dialog, so the latest dialog is still
        // the same object as before the click.
        assertSame(lastProgress, ShadowDialog.getLatestDialog());

        message.setText("امروز تمرین کردم");
        chat.findViewById(R.id.button).performClick();
        // After the send, the list shows the new message, the input is cleared, and the server
        // holds four messages.
        waitFor(() -> list.getAdapter().getCount() == 4);
        assertEquals("امروز تمرین کردم", text(row(list, 3), R.id.msg));
        assertEquals("", message.getText().toString());
        JSONArray messages = server.messages("student", "coach");
        assertEquals(4, messages.length());
        assertEquals("امروز تمرین کردم", messages.getJSONObject(3).getString("Message"));

        // the answer to a message sent just before leaving the screen still reaches its list
        message.setText("فردا هم تمرین دارم");
        chat.findViewById(R.id.button).performClick();
        // The screen is taken to stopped before the answer arrives, and the list must still grow
        // to five rows.
        screen.pause().stop();
        waitFor(() -> list.getAdapter().getCount() == 5);
    }

    @Test
    public void exerciseSearchFiltersByTextMuscleToolAndLevel() {
        EditProgramGroupActivity search = openSearch(signIn(), R.id.search_exercises);
        ListView list = search.findViewById(R.id.list_view);
        // Six exercises are seeded, and clearing the text filter brings all six back.
        assertEquals(6, list.getAdapter().getCount());
        ((TextView) search.findViewById(R.id.search_input)).setText("دمبل");
        waitForNames(list, "پرس سینه با دمبل", "لانج با دمبل");
        ((TextView) search.findViewById(R.id.search_input)).setText("");
        waitFor(() -> list.getAdapter().getCount() == 6);

        select(search.findViewById(R.id.muscle_combo), "سینه");
        waitForNames(list, "پرس سینه با دمبل", "شنا سوئدی");
        select(search.findViewById(R.id.tool_combo), "بدون وسیله");
        waitForNames(list, "شنا سوئدی");
        // Filters combine. Resetting the muscle to all keeps the tool filter, so the three
        // exercises without equipment remain, and the level then narrows them to one.
        select(search.findViewById(R.id.muscle_combo), search.getString(R.string.all));
        waitForNames(list, "بارفیکس", "شنا سوئدی", "پلانک");
        select(search.findViewById(R.id.level_combo), "پیشرفته");
        waitForNames(list, "بارفیکس");
    }

    @Test
    public void foodSearchFiltersByCalorieBandAndMealAndOpensAFood() {
        EditProgramGroupActivity search = openSearch(signIn(), R.id.search_foods);
        ListView list = search.findViewById(R.id.list_view);
        Spinner calorie = search.findViewById(R.id.calorie_combo);
        // a band is 50 wide below 100 and 100 wide from 100 up
        select(calorie, "0");
        waitForNames(list, "سالاد سبزیجات");
        // Per the band rule above, the band starting at 50 holds the apple, and the band starting
        // at 200 holds the bread and cheese.
        select(calorie, "50");
        waitForNames(list, "سیب");
        select(calorie, "100");
        waitForNames(list, "املت");
        select(calorie, "200");
        waitForNames(list, "نان و پنیر");
        select(calorie, search.getString(R.string.all));
        Spinner meal = search.findViewById(R.id.meal_combo);
        // The meal spinner is filled after a request, so its adapter is awaited before selecting.
        waitFor(() -> meal.getAdapter() != null);
        select(meal, "میان وعده");
        waitForNames(list, "سیب", "سالاد سبزیجات");
        // The meal and calorie filters apply together, leaving only the salad, whose id 24 the
        // tapped row passes on.
        select(calorie, "0");
        waitForNames(list, "سالاد سبزیجات");

        shadowOf(list).performItemClick(0);
        Intent food = next(search, ProgramDetailsActivity.class);
        assertEquals(24, food.getIntExtra("id", 0));
        assertTrue(food.getBooleanExtra("isfood", false));
    }

    @Test
    public void coachSearchFiltersByRateAndSpecialtyAndOpensAProfile() {
        EditProgramGroupActivity search = openSearch(signIn(), R.id.search_coaches);
        ListView list = search.findViewById(R.id.list_view);
        // Three coaches are listed, in the server's order.
        assertEquals(Arrays.asList("رضا کریمی", "مریم حسینی", "حامد نوری"), texts(list, R.id.value1));
        // The second value shows the monthly fee followed by the currency text.
        assertEquals("500000 " + search.getString(R.string.toman), text(row(list, 0), R.id.value2));
        select(search.findViewById(R.id.rate_combo), "درجه ۲");
        waitForNames(list, "مریم حسینی");
        select(search.findViewById(R.id.rate_combo), search.getString(R.string.all));
        Spinner specialty = search.findViewById(R.id.spec_combo);
        // The specialty spinner is filled asynchronously, so its adapter is awaited before
        // selecting.
        waitFor(() -> specialty.getAdapter() != null);
        select(specialty, "کاهش وزن");
        waitForNames(list, "حامد نوری");

        shadowOf(list).performItemClick(0);
        // The coach's id reaches the profile as a String, here "12".
        assertEquals("12", next(search, CoachProfileActivity.class).getStringExtra("Id"));
    }

    @Test
    public void coachProfileShowsTheCoachAndZoomsThePhoto() {
        EditProgramGroupActivity search = openSearch(signIn(), R.id.search_coaches);
        // Position 1 is the second coach, whose profile is checked below.
        shadowOf((ListView) search.findViewById(R.id.list_view)).performItemClick(1);
        CoachProfileActivity profile = start(CoachProfileActivity.class, next(search, CoachProfileActivity.class));
        waitFor(() -> text(profile, R.id.title).equals("مریم حسینی"));
        assertEquals("تناسب اندام", text(profile, R.id.specialty));
        assertEquals("درجه ۲", text(profile, R.id.rate));
        assertEquals("300000 " + profile.getString(R.string.toman), text(profile, R.id.fee));

        profile.findViewById(R.id.image).performClick();
        Intent zoom = next(profile, ImageZoomActivity.class);
        // The zoom screen gets the full avatar address, built from serverUrl and the coach's id
        // 11.
        assertEquals(HTTPRequest.serverUrl + "/Content/avatars/11.png", zoom.getStringExtra("imagePath"));
        ImageZoomActivity image = start(ImageZoomActivity.class, zoom);
        assertEquals("مریم حسینی", text(image, R.id.title));
        assertEquals("تناسب اندام", text(image, R.id.label));
    }
}
