/*
 * Shows one item of a program on two pager tabs: a comment thread, and a learn page that describes
 * either a food or an exercise, depending on the "isfood" intent extra. onCreate reads the intent
 * extras into static fields. The static PlaceholderFragment pages read those fields when they
 * build their views, so the pages and the activity share state only through these statics. The
 * comments page loads the thread through HTTPRequest, nests replies under their parents and posts
 * new comments, and a new comment can answer the comment last picked through OnAnswerClick. The
 * learn page does one of two things. For a food, it fetches the food by id and shows its
 * materials, image and numbered steps. For an exercise, it builds the set table and the superset
 * exercise list from the program JSON passed in the intent, and renders the cover, video and HTML
 * text in a WebView. Tapping another exercise in that list reopens the activity on that exercise.
 */
package ir.lorrevik.rahtan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import ir.lorrevik.rahtan.http.HTTPRequest;
import ir.lorrevik.rahtan.views.ExpandableHeightListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProgramDetailsActivity extends HesanActivity
{

    /**
     * Supplies the two pager pages: comments at position 0 and learn at position 1.
     */
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    /**
     * For sport items, this holds the whole program JSON passed in the "jsonObject" extra. For
     * food items, loadFood replaces it with the fetched food response. It is static so the static
     * fragment class can read it.
     */
    private static JSONObject jsonObject;
    /**
     * Set on each launch from the "isfood" extra. It decides which id getCommentedId returns,
     * which learn layout onCreateView inflates, and which colour the unselected tabs use.
     */
    protected static boolean isFood = false;
    /**
     * Key suffix of the current exercise inside jsonObject. "" selects keys such as
     * "ExerciseType", and "3" selects "ExerciseType3". It is only assigned for sport items.
     */
    private static String index = "";
    /**
     * Food id from the "id" extra. It is only assigned for food items, and loadFood and
     * getCommentedId send it.
     */
    private static int id = 0;
    /**
     * Id of the comment being answered, or -1 for a new top-level comment. OnAnswerClick sets it,
     * OnCancelAnswer and onStop reset it, and the send button reads it.
     */
    private static int answer_id=-1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_program_details);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);


        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });

        // isRTL comes from HesanActivity; when it is set, the whole main layout is mirrored right
        // to left.
        if (isRTL)
        {
            View mainLayoutView = findViewById(R.id.main_layout);
            ViewCompat.setLayoutDirection(mainLayoutView, ViewCompat.LAYOUT_DIRECTION_RTL);
        }

        Intent intent = getIntent();
        // Defaults to sport when the extra is absent.
        isFood = intent.getBooleanExtra("isfood", false);


        // A food only needs its id here, and its title arrives later from loadFood. An exercise
        // carries its index and the full program JSON, so its title can be shown at once.
        if (isFood)
        {
            id = intent.getIntExtra("id", 0);
        } else
        {
            index = intent.getStringExtra("index");
            try
            {
                jsonObject = new JSONObject(intent.getStringExtra("jsonObject"));
                // With index "2" this reads ExerciseType2.Title from the program JSON. A missing
                // or malformed extra is only logged, and the title is left unset.
                String title = jsonObject.getJSONObject("ExerciseType" + index).getString("Title");
                ((TextView)findViewById(R.id.title)).setText(title);
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(mViewPager);

        // Gives each tab a custom TextView. Tab 0 (comments) gets a left-side view tinted with the
        // food or sport colour. Tab 1 (learn) gets a right-side view in white and is selected, so
        // the learn page is shown first. For food, tab 0 keeps the default left food view made at
        // the top of the loop.
        for (int i = 0; i < tabLayout.getTabCount(); i++)
        {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            TextView customTab = (TextView) LayoutInflater.from(this).inflate(R.layout.tab_left_food, null);
            customTab.setTextColor(getResources().getColor(R.color.colorFood));

            if (isFood)
            {
                switch (i)
                {
                    case 1:
                        customTab = (TextView) LayoutInflater.from(this).inflate(R.layout.tab_right_food, null);
                        customTab.setTextColor(getResources().getColor(android.R.color.white));
                        if (tab != null) tab.select();
                        break;
                }
            } else
            {
                switch (i)
                {
                    case 0:
                        customTab = (TextView) LayoutInflater.from(this).inflate(R.layout.tab_left_sport, null);
                        customTab.setTextColor(getResources().getColor(R.color.colorSport));
                        break;
                    case 1:
                        customTab = (TextView) LayoutInflater.from(this).inflate(R.layout.tab_right_sport, null);
                        customTab.setTextColor(getResources().getColor(android.R.color.white));
                        if (tab != null) tab.select();
                        break;
                }
            }

            // The custom view takes over the title that setupWithViewPager copied from
            // getPageTitle.
            if (tab != null)
            {
                customTab.setText(tab.getText());
                tab.setCustomView(customTab);
            }
        }

        // Keeps the colour rule from the loop: the selected tab's text is white and the other tab
        // takes the food or sport colour. The listener is added after the initial select calls,
        // which is why the loop colours the tabs itself.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
        {
            @Override
            public void onTabSelected(TabLayout.Tab tab)
            {
                TextView customTab = (TextView) tab.getCustomView();
                if (customTab != null)
                    customTab.setTextColor(getResources().getColor(android.R.color.white));
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab)
            {
                TextView customTab = (TextView) tab.getCustomView();
                if (customTab != null)
                {
                    if (isFood)
                    {
                        customTab.setTextColor(getResources().getColor(R.color.colorFood));
                    } else
                    {
                        customTab.setTextColor(getResources().getColor(R.color.colorSport));
                    }
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab)
            {

            }
        });
    }

    /**
     * Click handler for a view whose tag is a comment JSONObject holding WriterName and Id. It
     * opens the reply bar with the writer's name and stores the Id, so the next comment sent
     * answers that comment. answer_id only changes when both keys can be read, and any failure is
     * only logged.
     */
    public void OnAnswerClick(View view)
    {

        try{
            JSONObject msg = (JSONObject)view.getTag();
            findViewById(R.id.answer_container).setVisibility(View.VISIBLE);
            TextView answer_user = (TextView)findViewById(R.id.answer_user);
            answer_user.setText(msg.getString("WriterName"));
            answer_id = msg.getInt("Id");
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Closes the reply bar and returns to top-level commenting.
     */
    public void OnCancelAnswer(View view){
        findViewById(R.id.answer_container).setVisibility(View.GONE);
        ((TextView)findViewById(R.id.answer_user)).setText("");
        answer_id = -1;
    }


    @Override
    protected void onStop()
    {
        super.onStop();
        // Drops any pending reply target when the screen is left. A later send is then top-level
        // unless a comment is picked again.
        answer_id=-1;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_program_details, menu);
        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Home closes this screen and settings is consumed without action; both return true, and
        // every other id goes to the superclass.
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                break;

            case R.id.action_settings:
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Pager adapter with two pages. getItem passes position + 1 because PlaceholderFragment
     * numbers its sections from 1: section 1 is comments and section 2 is learn.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter
    {

        public SectionsPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public Fragment getItem(int position)
        {
            return PlaceholderFragment.newInstance(position + 1);
        }

        @Override
        public int getCount()
        {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            switch (position)
            {
                case 0:
                    return getString(R.string.comments);
                case 1:
                    return getString(R.string.learn);
            }
            // Only reached for positions other than 0 and 1, which getCount never produces.
            return null;
        }
    }

    /**
     * One pager page; its section number argument picks comments (1) or learn (2). Being static,
     * it reaches the activity's state only through the static fields.
     */
    public static class PlaceholderFragment extends Fragment
    {
        private static final String ARG_SECTION_NUMBER = "section_number";

        public PlaceholderFragment()
        {
        }

        /**
         * Keeps the section number in the arguments bundle, so a page recreated by the system
         * builds the same section.
         */
        public static PlaceholderFragment newInstance(int sectionNumber)
        {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        // Comments belong to the food itself, or to the type of the exercise
        private static String getCommentedId() throws JSONException
        {
            // For an exercise with index "2", this returns ExerciseType2.Id as text. A missing key
            // throws JSONException, and every caller catches it, so no request is started.
            return isFood ? String.valueOf(id) : jsonObject.getJSONObject("ExerciseType" + index).getString("Id");
        }

        /**
         * Turns the "Comments" array of a response into chat rows. Top-level comments are appended
         * as type 3, and replies are inserted as type 4 just below their parent and its earlier
         * replies. A reply is appended as a top-level row in two cases: its parent does not appear
         * earlier in the array, or its ParentId cannot be read.
         */
        public ChatUserActivity.ChatUserListAdapter getChatListItems(JSONObject jsonObject)
        {
            ArrayList<ChatUserActivity.ChatListItem> items = new ArrayList<>();

            try
            {
                JSONArray jsonArray = jsonObject.getJSONArray("Comments");

                for (int i = 0; i < jsonArray.length(); i++)
                {
                    JSONObject msg = jsonArray.getJSONObject(i);
                    // -1 means "append at the end"; a found parent turns it into the parent's row
                    // position.
                    int index=-1;
                    try{
                        // A ParentId of -1 or lower marks a top-level comment and skips the search
                        // for a parent.
                        if(msg.getInt("ParentId")>-1){
                            int k=0;
                            for(ChatUserActivity.ChatListItem it : items){
                                if(it.getJsonObject().getInt("Id") == msg.getInt("ParentId")){
                                    index=k;
                                    break;
                                }
                                k++;
                            }
                            // after the replies it already has, so that replies keep their order
                            while(index>-1 && index+1<items.size() && items.get(index+1).getJsonObject().optInt("ParentId", -1) == msg.getInt("ParentId"))
                                index++;
                        }
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }

                    // replies go right after their parent comment and its earlier replies
                    if(index>-1){
                        // Example: with rows [A(Id 1), B(Id 2)], a reply C with ParentId 1 finds A
                        // at 0. B is not a reply to 1, so C goes in at 1, giving [A, C, B]. A
                        // later D with ParentId 1 skips past C and lands at 2, giving [A, C, D,
                        // B].
                        items.add(index+1,createNewItem(msg, 4));
                    }else{
                        items.add(createNewItem(msg, 3));
                    }
                }

            } catch (Exception ex)
            {
                // If "Comments" is missing, the adapter is still returned, with whatever rows were
                // built before the failure.
                ex.printStackTrace();
            }

            // Rows report disabled, so the list does not treat taps as item clicks.
            return new ChatUserActivity.ChatUserListAdapter(getContext(), items)
            {
                @Override
                public boolean isEnabled(int position)
                {
                    return false;
                }
            };
        }

        /**
         * Copies WriterName, CreateDate, Text and Other into a chat row, with the type given by
         * the caller (3 for top-level, 4 for a reply). A missing key stops the copy there and is
         * logged; the fields after it stay unset, and the item is still returned.
         */
        public ChatUserActivity.ChatListItem createNewItem(JSONObject obj, int type)
        {

            ChatUserActivity.ChatListItem cit = new ChatUserActivity.ChatListItem();

            try
            {
                cit.setName(obj.getString("WriterName"));
                cit.setType(type);
                cit.setMessageTime(obj.getString("CreateDate"));
                cit.setMessage(obj.getString("Text"));
                cit.setTypeText(obj.getString("Other"));
                cit.setJsonObject(obj);
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }

            return cit;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
        {
            final View tmpView;
            View rootView;
            final ListView chatList;

            // The chat layout is always inflated first. Section 2 replaces rootView with its own
            // layout, so tmpView is only used by section 1.
            rootView = inflater.inflate(R.layout.content_chat_user, container, false);
            tmpView = rootView;

            int sectionNumber = getArguments().getInt(ARG_SECTION_NUMBER);

            switch (sectionNumber)
            {
                case 1:
                    // Comments section: the comment-type radio group is shown and the message box
                    // is labelled for comment entry.
                    rootView.findViewById(R.id.comment_settings).setVisibility(View.VISIBLE);
                    final TextView message = ((TextView) rootView.findViewById(R.id.message));
                    message.setHint(getResources().getString(R.string.enter_your_comment));
                    final RadioGroup commentType = (RadioGroup)rootView.findViewById(R.id.type);
                    View button = rootView.findViewById(R.id.button);

                    // Sends an AddComment request built from several values: the commented id, the
                    // user's Name and Email from MainActivity.userInfo, the typed text, the label
                    // of the checked type, and the reply target. If no type is checked,
                    // getCheckedRadioButtonId returns -1, findViewById gives null, and the getText
                    // call throws into the catch, so nothing is sent. The same happens when
                    // getCommentedId or the userInfo lookups fail.
                    button.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            try{
                                RadioButton radioButton = (RadioButton)tmpView.findViewById(commentType.getCheckedRadioButtonId());

                                ArrayList<HTTPRequest.HttpParam> params = new ArrayList<>();
                                params.add(new HTTPRequest.HttpParam("Id", getCommentedId()));
                                params.add(new HTTPRequest.HttpParam("WriterName", MainActivity.userInfo.getString("Name"), true));
                                params.add(new HTTPRequest.HttpParam("WriterEmail", MainActivity.userInfo.getString("Email")));
                                params.add(new HTTPRequest.HttpParam("Text", message.getText().toString(), true));
                                params.add(new HTTPRequest.HttpParam("Other", radioButton.getText().toString(), true));
                                // The conditional yields "15" when answering comment 15 and "" for
                                // a top-level comment.
                                params.add(new HTTPRequest.HttpParam("AnswerTo", ""+(answer_id>-1?answer_id:"")));

                                new HTTPRequest(getActivity(), HTTPRequest.RequestType.AddComment, params)
                                {
                                    @Override
                                    protected void onSuccess()
                                    {
                                        super.onSuccess();

                                        try
                                        {
                                            // Shows the server's "Message" text from the response.
                                            // The message box and the reply bar are not cleared
                                            // here.
                                            Toast.makeText(mContext,jsonObject.getString("Message"), Toast.LENGTH_LONG).show();
                                        } catch (Exception ex)
                                        {
                                            ex.printStackTrace();
                                        }
                                    }
                                }.execute();

                            }catch (Exception ex){
                                ex.printStackTrace();
                            }
                        }
                    });

                    chatList = (ListView) rootView.findViewById(R.id.chat);
                    chatList.setStackFromBottom(false);

                    try
                    {
                        // Fetches the thread for the same id that the send button uses, and fills
                        // the list when the response arrives. If that id cannot be read, no
                        // request starts and the list stays empty.
                        new HTTPRequest(getActivity(), HTTPRequest.RequestType.GetComments)
                        {
                            @Override
                            protected void onSuccess()
                            {
                                super.onSuccess();
                                chatList.setAdapter(getChatListItems(jsonObject));
                            }
                        }.execute(getCommentedId());
                    } catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }


                    break;

                // Learn section: the layout depends on isFood.
                case 2:
                    if (isFood)
                    {
                        // The food layout is filled asynchronously by loadFood once the food
                        // response arrives.
                        rootView = inflater.inflate(R.layout.content_program_details_food, container, false);
                        loadFood(rootView);
                    } else
                    {
                        rootView = inflater.inflate(R.layout.content_program_details_sport, container, false);
                        final ListView exercise_list = (ListView) rootView.findViewById(R.id.exercise_list);
                        // Tapping an exercise row opens this activity again on that exercise. The
                        // row's amount holds its key suffix, which becomes the new "index", and
                        // the same program JSON is passed along. finish() removes the current
                        // screen, so Back does not return to the previous exercise.
                        exercise_list.setOnItemClickListener(new AdapterView.OnItemClickListener()
                        {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                            {
                                SetListItem setListItem = (SetListItem) exercise_list.getItemAtPosition(position);
                                if (setListItem != null)
                                {
                                    Intent myIntent = new Intent(PlaceholderFragment.this.getActivity(), ProgramDetailsActivity.class);
                                    myIntent.putExtra("jsonObject", jsonObject.toString());
                                    try
                                    {
                                        if (!isFood)
                                        {
                                            myIntent.putExtra("index", setListItem.amount);
                                        }
                                    } catch (Exception ex)
                                    {
                                        ex.printStackTrace();
                                    }

                                    myIntent.putExtra("isfood", isFood);
                                    PlaceholderFragment.this.getActivity().startActivity(myIntent);
                                    PlaceholderFragment.this.getActivity().finish();
                                }
                            }
                        });

                        ListView sets_list = (ListView) rootView.findViewById(R.id.sets_list);
                        // Heights are fixed only after fillLists has set the adapters. A list that
                        // was given no adapter keeps its original height.
                        fillLists(exercise_list, sets_list, jsonObject, index);
                        setListViewHeightBasedOnChildren(exercise_list);
                        setListViewHeightBasedOnChildren(sets_list);


                        try
                        {
                            // Cover image, video and HTML content all come from the current
                            // exercise's ExerciseType entry.
                            String cover = jsonObject.getJSONObject("ExerciseType" + index).getString("ImagePath");
                            String video = jsonObject.getJSONObject("ExerciseType" + index).getString("MediaPath");
                            String content = HesanUtil.getJsonString(jsonObject.getJSONObject("ExerciseType" + index).getString("Content"));

                            // The WebView stays empty unless at least one of content, cover or
                            // video has a value.
                            if (HesanUtil.jsonStringHasValue(content) || HesanUtil.jsonStringHasValue(cover) || HesanUtil.jsonStringHasValue(video))
                            {
                                cover = HesanUtil.jsonStringHasValue(cover) ? "<img class=\"cover\" src=\"" + HTTPRequest.serverUrl + cover + "\">" : "";

                                // A video, when present, replaces the cover image rather than
                                // appearing beside it.
                                if (HesanUtil.jsonStringHasValue(video))
                                {
                                    cover = "<video class=\"cover\"  controls controlsList=\"nodownload\"><source src=\"" + HTTPRequest.serverUrl + video + "\" type=\"video/mp4\"></video>";
                                }

                                // Removes "[sep]" markers. It also makes root-relative src="/..."
                                // paths absolute on the server, because relative paths would
                                // otherwise resolve against the asset base URL.
                                content = content.replaceAll("\\[sep\\]", "");
                                content = content.replaceAll("src=\"/", "src=\"" + HesanUtil.getJsonString(HTTPRequest.serverUrl) + "/");

                                WebView webView = (WebView) rootView.findViewById(R.id.web_view);
                                WebSettings settings = webView.getSettings();
                                settings.setDefaultTextEncodingName("utf-8");
                                settings.setDomStorageEnabled(true);
                                settings.setJavaScriptEnabled(true);
                                settings.setJavaScriptCanOpenWindowsAutomatically(false);
                                settings.setSupportMultipleWindows(false);
                                settings.setSupportZoom(false);
                                // The asset base URL lets the @font-face rule load the bundled
                                // iransans font. The page is right-to-left with justified text,
                                // and images are limited to the view's width.
                                webView.loadDataWithBaseURL("file:///android_asset/",
                                        "<meta http-equiv=\"content-type\" content=\"text/html;charset=UTF-8\"/><html>" +
                                                "<head><style type='text/css'>@font-face { font-family: iransans;src: url('file:///android_asset/fonts/iransans.ttf');}" +
                                                "body{postion:absolute;top:0;bottom:0;left:0;right:0;overflow:scroll;font-family: iransans !important;" +
                                                "text-align: justify;direction: rtl;color: #5b5b5b;}*{font-family: iransans !important;}" +
                                                "img{max-width:100%;}" +
                                                ".cover{width:100%;}" +
                                                "</style></head>" +
                                                "<body>" + cover + "<br/>" + content + "</body>", "text/html; charset=utf-8", "utf-8", "");
                            }
                        } catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }

                    }

                    break;
            }

            // In section 2 this is the replacement layout, not the chat layout inflated at the
            // start.
            return rootView;
        }


        /**
         * Row model shared by both lists. In the sets list, index is the running set number,
         * percent the ability text, amount the count with its unit, and rest the pause. In the
         * exercise list, percent holds the exercise title, amount its key suffix, and index is 0.
         * superSet -1 means no marker, 0 marks a superset start, and n > 0 is the nth exercise
         * after the start.
         */
        public class SetListItem
        {
            private String rest;
            private String percent;
            private String amount;
            private int index;
            private int superSet = -1;
            private boolean islast = false;
            private boolean isCurrent = false;
        }

        /**
         * Renders SetListItem rows into the given layout and reuses convertView when one is
         * passed. The clickable flag applies to every row, which lets the exercise list take taps
         * while the sets list does not. The context must be an Activity because its layout
         * inflater is used.
         */
        public class SetListAdapter extends ArrayAdapter
        {
            private Context context;
            private boolean clickEnabled;
            private int layoutResId;
            private ArrayList data = new ArrayList();

            public SetListAdapter(Context context, int resource, ArrayList data, boolean clickable)
            {
                super(context, resource, data);
                this.context = context;
                this.layoutResId = resource;
                this.data = data;
                this.clickEnabled = clickable;
            }

            @Override
            public boolean isEnabled(int position)
            {
                return clickEnabled;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                View row = convertView;
                if (row == null)
                {
                    LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                    row = inflater.inflate(layoutResId, parent, false);
                }

                SetListItem item = (SetListItem) data.get(position);
                TextView index = (TextView) row.findViewById(R.id.index);
                TextView percent = (TextView) row.findViewById(R.id.percent);
                TextView amount = (TextView) row.findViewById(R.id.amount);
                TextView rest = (TextView) row.findViewById(R.id.rest);
                index.setText(item.index + "");
                percent.setText(item.percent);
                amount.setText(item.amount);
                rest.setText(item.rest);

                // The last row of the list hides its divider line.
                if (item.islast)
                {
                    View div = row.findViewById(R.id.div);
                    if (div != null) div.setVisibility(View.GONE);
                }

                // Highlights the exercise this screen was opened on.
                if (item.isCurrent)
                {
                    percent.setTextColor(getResources().getColor(R.color.colorSport));
                }

                // superSet 0 shows the start marker, 2 shows "S2", and -1 shows neither.
                if (item.superSet == 0)
                {
                    row.findViewById(R.id.super_set_start).setVisibility(View.VISIBLE);
                } else if (item.superSet > 0)
                {
                    TextView super_set = (TextView) row.findViewById(R.id.super_set);
                    super_set.setVisibility(View.VISIBLE);
                    super_set.setText("S" + item.superSet);
                }

                return row;
            }
        }

        /**
         * Sets the list's height to the sum of every row's measured height plus the dividers
         * between rows, so the list shows all its rows without scrolling. Example: three rows of
         * 100 px with a 2 px divider give 300 + 2 × 2 = 304 px.
         */
        public static void setListViewHeightBasedOnChildren(ListView listView)
        {
            ListAdapter adapter = listView.getAdapter();

            if (adapter == null)
            {
                // pre-condition
                return;
            }

            int totalHeight = 0;
            int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
            View view = null;
            for (int i = 0; i < adapter.getCount(); i++)
            {
                // Passing the previous row back as convertView lets the adapter reuse one view for
                // all measurements.
                view = adapter.getView(i, view, listView);
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

                view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
                totalHeight += view.getMeasuredHeight();
            }
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalHeight + (listView.getDividerHeight() * (adapter.getCount() - 1));
            listView.setLayoutParams(params);
        }

        /**
         * When the list has an adapter, this sets the list to a fixed height of 160 pixels.
         */
        public static void setListViewHeightBasedOnChildren2(ListView listView, int height)
        {
            ListAdapter adapter = listView.getAdapter();

            if (adapter == null)
            {
                // pre-condition
                return;
            }

            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = 160;
            listView.setLayoutParams(params);
        }

        /**
         * Fetches the food with the static id and fills the food layout when the response arrives.
         * The response replaces the activity's static jsonObject, and the activity title shows its
         * Title. The second try block then builds the materials list, loads the image and renders
         * the Tutorial steps. A failure anywhere in that block skips the rest of it.
         */
        public void loadFood(final View rootView)
        {

            new HTTPRequest(getContext(), HTTPRequest.RequestType.GetFood)
            {
                @Override
                protected void onSuccess()
                {
                    super.onSuccess();
                    // After this, code reading ProgramDetailsActivity.jsonObject sees the food
                    // response instead of a program.
                    ProgramDetailsActivity.jsonObject = jsonObject;
                    try{
                        String title = jsonObject.getString("Title");
                        TextView titleText = ((TextView)getActivity().findViewById(R.id.title));
                        titleText.setText(title);
                    }catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }

                    try
                    {
                        ExpandableHeightListView materials_list = (ExpandableHeightListView) rootView.findViewById(R.id.materials_list);
                        materials_list.setAdapter(getMaterials(jsonObject.getJSONArray("RawMaterials")));
                        ImageView imageView = (ImageView) rootView.findViewById(R.id.image);

                        String imagePath = jsonObject.getString("ImagePath");
                        // For a JSON null, getString returns the text "null", so that value counts
                        // as no image.
                        if (imagePath != null && !imagePath.matches("null"))
                        {
                            imageView.setTag(R.id.scale_type, ImageView.ScaleType.CENTER_CROP);
                            HesanApplication.imageDownloadManager.download(HTTPRequest.serverUrl + imagePath, imageView);
                        }

                        JSONArray jsonArray = jsonObject.getJSONArray("Tutorial");

                        // With no steps, the WebView is left untouched.
                        if(jsonArray.length()>0)
                        {

                            String content = "";
                            for(int i=0 ; i<jsonArray.length() ; i++ )
                            {
                                String row = jsonArray.getString(i);
                                // Converting through Html.fromHtml and concatenating keeps only
                                // the step's plain text. Steps are numbered from 1, so ["Boil
                                // water", "Serve"] becomes "1. Boil water" and "2. Serve", each
                                // followed by two line breaks.
                                content = content + "<h2 style='display:inline'>" + (i+1) + ".</h2> " + Html.fromHtml(row) + "<br><br>";
                            }

                            WebView webView = (WebView) rootView.findViewById(R.id.web_view);

                            webView.loadDataWithBaseURL("file:///android_asset/",
                                    "<meta http-equiv=\"content-type\" content=\"text/html;charset=UTF-8\"/><html>" +
                                            "<head><style type='text/css'>@font-face { font-family: iransans;src: url('file:///android_asset/fonts/iransans.ttf');}" +
                                            "body{postion:absolute;top:0;bottom:0;left:0;right:0;overflow:scroll;font-family: iransans !important;" +
                                            "text-align: justify;direction: rtl;color: #5b5b5b;}*{font-family: iransans !important;}" +
                                            "img{max-width:100%;}"+
                                            "</style></head>" +
                                            "<body>" + content + "</body>", "text/html; charset=utf-8", "utf-8", "");

                        }
                    } catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }.execute(id + "");
        }

        /**
         * Row model for one raw material. getMaterials fills imagePath from ThumbPath and never
         * sets image.
         */
        public class MaterialListItem
        {
            private String amount;
            private String title;
            private Bitmap image;
            private String imagePath;

            public String getTitle()
            {
                return title;
            }

            public void setTitle(String title)
            {
                this.title = title;
            }

            public String getAmount()
            {
                return amount;
            }

            public void setAmount(String amount)
            {
                this.amount = amount;
            }
        }

        /**
         * Renders material rows with a title, an amount and a thumbnail. Every row is disabled,
         * and the context must be an Activity because its inflater is used.
         */
        public class MaterialListAdapter extends ArrayAdapter
        {
            private Context context;
            private int layoutResId;
            private ArrayList data = new ArrayList();

            public MaterialListAdapter(Context context, int resource, ArrayList data)
            {
                super(context, resource, data);
                this.context = context;
                this.layoutResId = resource;
                this.data = data;
            }

            @Override
            public boolean isEnabled(int position)
            {
                return false;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                View row = convertView;
                if (row == null)
                {
                    LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                    row = inflater.inflate(layoutResId, parent, false);
                }

                TextView title = (TextView) row.findViewById(R.id.title);
                TextView amount = (TextView) row.findViewById(R.id.amount);
                MaterialListItem item = (MaterialListItem) data.get(position);
                title.setText(item.getTitle());
                amount.setText(item.getAmount());

                ImageView imageView = (ImageView) row.findViewById(R.id.image);
                // A stored bitmap takes precedence. Otherwise the thumbnail is downloaded unless
                // the path is missing or the text "null". Items from getMaterials have no bitmap,
                // so they download whenever they have a path.
                if (item.image == null && item.imagePath != null && !item.imagePath.matches("null"))
                {
                    HesanApplication.imageDownloadManager.download(HTTPRequest.serverUrl + item.imagePath, imageView);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                } else if (item.image != null)
                {
                    imageView.setImageBitmap(item.image);
                }

                return row;
            }
        }


        /**
         * An entry missing Title, Amount or ThumbPath is logged and left out, so the list can be
         * shorter than the array.
         */
        public MaterialListAdapter getMaterials(JSONArray jsonArray)
        {

            ArrayList<MaterialListItem> items = new ArrayList<>();

            for (int i = 0; i < jsonArray.length(); i++)
            {
                try
                {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    MaterialListItem it = new MaterialListItem();
                    it.setTitle(obj.getString("Title"));
                    it.setAmount(obj.getString("Amount"));
                    it.imagePath = obj.getString("ThumbPath");
                    items.add(it);
                } catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }

            return new MaterialListAdapter(getContext(), R.layout.list_item_food_material, items);
        }


        /**
         * Builds the sets table and the exercise list for the superset containing the exercise at
         * index. Exercise n stores its fields under keys ending in n, and exercise 0 uses no
         * suffix. SuperSet n being true means exercise n continues into exercise n + 1.
         */
        public void fillLists(ListView exercise_list, ListView sets_list, JSONObject jsonObject, String index)
        {

            ArrayList<SetListItem> exs = new ArrayList<>();
            ArrayList<SetListItem> sets = new ArrayList<>();
            int firstIndex = 0;
            // An empty index starts from exercise 0 without looking back.
            if (index.length() > 0)
            {
                // walk back to the first exercise of the current super set
                int indx = Integer.parseInt(index);
                firstIndex = indx;
                for (int i = 1; i <= indx; i++)
                {
                    try
                    {
                        String suffix;
                        // Exercise 0 has no suffix, so its key is plain "SuperSet".
                        if (indx - i > 0)
                        {
                            suffix = "" + (indx - i);
                        } else
                        {
                            suffix = "";
                        }
                        // A previous exercise without a SuperSet key is passed over. One with
                        // SuperSet false ends the walk, because it closes an earlier group.
                        // Example: for index "3", with SuperSet2 and SuperSet1 true and SuperSet
                        // false, firstIndex goes to 2, then to 1, then the walk stops, giving
                        // exercises 1 to 3.
                        if (jsonObject.has("SuperSet" + suffix))
                        {
                            if (jsonObject.getBoolean("SuperSet" + suffix))
                            {
                                firstIndex = indx - i;
                            } else
                            {
                                break;
                            }
                        }

                    } catch (Exception ex)
                    {
                        ex.printStackTrace();
                        // A value that cannot be read stops the walk at the first index found so
                        // far.
                        break;
                    }
                }
            }

            // setNum numbers set rows continuously across all rounds and exercises.
            int setNum = 1;
            // There are up to four rounds, and round i takes set i of each exercise in the group
            // in turn. A two-exercise superset therefore reads Set1 of both exercises, then Set2
            // of both, and so on.
            for (int i = 1; i <= 4; i++)
            {
                boolean haveNext = true;
                try
                {
                    int ssNum = 0;
                    // Walks forward from the group's first exercise until one has SuperSet false
                    // or no SuperSet key. A set whose percent is 0 or less ends the round early. A
                    // missing key throws out of the whole round; the exception is logged and the
                    // next round is tried.
                    for (int j = firstIndex; haveNext; j++)
                    {
                        String suffix = "";
                        if (j > 0)
                        {
                            suffix = "" + j;
                        }
                        int setAbility = jsonObject.getInt("Set" + i + "AbilityPercent" + suffix);
                        if (setAbility > 0)
                        {
                            String unit = getResources().getString(R.string.dafe);

                            // The count unit switches to seconds when IsSetsTiming is true for
                            // that exercise; otherwise the dafe string is used.
                            if (jsonObject.has("IsSetsTiming" + suffix) && jsonObject.getBoolean("IsSetsTiming" + suffix))
                            {
                                unit = getResources().getString(R.string.second);
                            }

                            SetListItem item = new SetListItem();
                            item.index = setNum;
                            item.percent = jsonObject.getInt("Set" + i + "AbilityPercent" + suffix) + getResources().getString(R.string.percent_ability);
                            item.amount = jsonObject.getInt("Set" + i + "Count" + suffix) + " " + unit;
                            item.rest = jsonObject.getInt("Set" + i + "Rest" + suffix) + " " + getResources().getString(R.string.second);
                            sets.add(item);

                            // Inside a superset, the first exercise gets 0 (the start marker) and
                            // each later one its position. An exercise with SuperSet false closes
                            // the group and gets its position only if it is not first, so a lone
                            // exercise gets no marker.
                            if (jsonObject.has("SuperSet" + suffix))
                            {
                                if (jsonObject.getBoolean("SuperSet" + suffix))
                                {
                                    item.superSet = ssNum;
                                } else
                                {
                                    haveNext = false;
                                    if (ssNum > 0)
                                    {
                                        item.superSet = ssNum;
                                    }
                                }

                                // Exercise rows are added only in the first round and only for
                                // superset members, so a lone exercise leaves the exercise list
                                // empty.
                                if (item.superSet >= 0 && i == 1)
                                {
                                    SetListItem ex = new SetListItem();
                                    JSONObject jObj = jsonObject.getJSONObject("ExerciseType" + suffix);
                                    ex.superSet = ssNum;
                                    ex.index = 0;
                                    ex.percent = jObj.getString("Title");
                                    ex.amount = suffix;
                                    ex.rest = "";
                                    // With a digits-only suffix, matches acts as equality. This
                                    // marks the exercise the screen was opened on, including
                                    // exercise 0 when the index is "".
                                    if (index.matches(suffix))
                                    {
                                        ex.isCurrent = true;
                                    }
                                    exs.add(ex);
                                }
                            } else
                            {
                                haveNext = false;
                            }
                        } else
                        {
                            break;
                        }
                        // Example: exercises 1 (SuperSet1 true) and 2 (SuperSet2 false), each with
                        // three sets above 0%. Round 1 adds set 1 with the start marker, set 2
                        // with "S1", and both exercise rows. Rounds 2 and 3 add sets 3 to 6, and
                        // round 4 stops at once on its 0 percent.
                        ssNum++;
                        setNum++;
                    }
                } catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }

            // With no sets, neither list gets an adapter, so both keep their previous contents and
            // height.
            if (sets.size() > 0)
            {
                sets.get(sets.size() - 1).islast = true;
                SetListAdapter setListAdapter = new SetListAdapter(getContext(), R.layout.list_item_exercise_set, sets, false);
                sets_list.setAdapter(setListAdapter);

                // Exercise rows are enabled so a tap opens that exercise, while set rows stay
                // disabled.
                SetListAdapter exListAdapter = new SetListAdapter(getContext(), R.layout.list_item_exercise, exs, true);
                exercise_list.setAdapter(exListAdapter);
            }
        }
    }


}
