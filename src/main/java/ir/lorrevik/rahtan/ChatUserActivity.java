/*
 * Shows one chat conversation. The intent's JSON string names the other user, the title comes from
 * Name or from FName and LName, and a GetChatMessages request fills the list and loads the avatar.
 * Each message object becomes a ChatListItem: type 0 when its FromUserName equals
 * HTTPRequest.userName, type 1 otherwise. ChatUserListAdapter picks a row layout by that type.
 * sendMessage posts the text field with SendChatMessage and appends the result through addMessage,
 * which needs the adapter that the first request installed.
 */
package ir.lorrevik.rahtan;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ir.lorrevik.rahtan.http.HTTPRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatUserActivity extends HesanActivity {
    /**
     * Set in onStart and cleared in onStop, so it is non-null only while a chat screen is started.
     */
    public static ChatUserActivity instance;
    /**
     * Assigned in onCreate after the title is set; addMessage and the adapter's addItem both reach
     * the list through it.
     */
    public ListView chatList;
    public String chatUserName;
    /**
     * The intent extra parsed as JSON; its UserName is the argument of both the fetch request and
     * the send request.
     */
    private JSONObject jsonObject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_user);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final View mainLayout = findViewById(R.id.main_layout);
        // Follows the base class's layout direction and swaps the back button icon for its
        // right-to-left version.
        if (isRTL) {
            ViewCompat.setLayoutDirection(mainLayout, ViewCompat.LAYOUT_DIRECTION_RTL);
            ((ImageButton) findViewById(R.id.back)).setImageResource(R.drawable.ic_back_rtl);
        }
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });

        try {
            // A missing extra or a missing key throws here or below. The catch only prints it, so
            // the rest of the setup, including the message request, is skipped.
            jsonObject = new JSONObject(getIntent().getStringExtra("jsonObject"));
            chatUserName = jsonObject.getString("UserName");

            // Name wins when present; otherwise FName and LName are joined with one space, e.g.
            // "A" and "B" give "A B".
            if (jsonObject.has("Name"))
                ((TextView) findViewById(R.id.title)).setText(jsonObject.getString("Name"));
            else
                ((TextView) findViewById(R.id.title)).setText(jsonObject.getString("FName") + " " + jsonObject.getString("LName"));

            chatList = (ListView) findViewById(R.id.chat);

            // Read before the request and captured as final for the callback; a missing ImagePath
            // key throws and skips the request.
            final String imagePath = jsonObject.getString("ImagePath");
            // The request is executed with the other user's UserName as its argument.
            new HTTPRequest(this, HTTPRequest.RequestType.GetChatMessages) {

                @Override
                protected void onSuccess() {
                    super.onSuccess();

                    // Every success replaces the list's adapter with a new one built from the
                    // Messages array of jsonObject.
                    chatList.setAdapter(getChatListItems(jsonObject));
                    ImageView userAvatar = (ImageView) findViewById(R.id.user_image);
                    // Both Java null and the text "null" mean no avatar, and the layout's image
                    // stays. Otherwise the path is appended to the server URL.
                    if (imagePath != null && !imagePath.matches("null")) {
                        userAvatar.setTag(R.id.round_image, "true");
                        HesanApplication.imageDownloadManager.download(serverUrl + imagePath, userAvatar);
                    }
                }
            }.execute(jsonObject.getString("UserName"));
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    protected void onStart() {
        super.onStart();
        // Published only while started, so anything reading instance finds a visible chat screen
        // or null.
        instance = this;
    }

    @Override
    protected void onStop() {
        super.onStop();
        instance = null;
    }

    /**
     * Builds one item per element of Messages, in array order. If the array is missing or an
     * element can't be read, the exception is printed and the adapter gets the items built so far,
     * possibly none.
     */
    public ChatUserListAdapter getChatListItems(JSONObject jsonObject) {

        ArrayList<ChatListItem> chatListItems = new ArrayList<>();
        try {
            JSONArray messages = jsonObject.getJSONArray("Messages");
            for (int i = 0; i < messages.length(); i++) {
                JSONObject msg = messages.getJSONObject(i);
                chatListItems.add(createNewItem(msg));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ChatUserListAdapter(this, chatListItems);
    }

    /**
     * A missing key stops filling at that point, and the item keeps its defaults: empty strings, a
     * null image path and type 0. So a message without FromUserName is shown with the self layout.
     */
    public ChatListItem createNewItem(JSONObject msg) {
        ChatListItem chatListItem = new ChatListItem();

        try {

            // Own messages get type 0 and no name; everyone else's get type 1 and the sender's
            // FromName.
            if (msg.getString("FromUserName").equals(HTTPRequest.userName))
                chatListItem.setType(0);
            else {
                chatListItem.setName(msg.getString("FromName"));
                chatListItem.setType(1);
            }

            chatListItem.setMessageTime(msg.getString("PersianDate"));
            chatListItem.setMessage(msg.getString("Message"));
            // The value may be the text "null" or empty; getView checks for both before
            // downloading.
            chatListItem.setImagePath(msg.getString("UploadedFile"));

        } catch (Exception e) {
            e.printStackTrace();
        }
        return chatListItem;
    }

    /**
     * Works as a click handler; the pressed view is not used. The text is sent as the Message
     * parameter of SendChatMessage.
     */
    public void sendMessage(View view) {

        try {
            final TextView message = (TextView) findViewById(R.id.message);
            // Only the exact empty string is skipped, so a message of spaces alone is still sent.
            if (!message.getText().toString().matches("")) {
                ArrayList<HTTPRequest.HttpParam> params = new ArrayList<>();
                params.add(new HTTPRequest.HttpParam("Message", message.getText().toString(), true));

                new HTTPRequest(this, HTTPRequest.RequestType.SendChatMessage, params) {

                    @Override
                    protected void onSuccess() {
                        super.onSuccess();

                        // The item is appended from jsonObject and the field emptied only inside
                        // onSuccess.
                        addMessage(jsonObject);
                        message.setText("");
                    }
                }.execute(jsonObject.getString("UserName"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Precondition: chatList must already hold a ChatUserListAdapter, set on the success path of
     * the first request. With no adapter, getAdapter returns null and addItem throws.
     */
    public void addMessage(JSONObject jsonObject) {
        ((ChatUserListAdapter) chatList.getAdapter()).addItem(createNewItem(jsonObject));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The settings item is consumed with no action, and the home item goes the same way as the
        // back key.
        switch (item.getItemId()) {
            case R.id.action_settings:
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Finishes without calling super, so the back key, the home item and onBackPressed2 all simply
     * close this screen.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Takes a View so a view's click can close the screen the same way as the back key.
     */
    public void onBackPressed2(View view) {
        onBackPressed();
    }

    /**
     * Holds ChatListItem objects in data, which is the same list handed to ArrayAdapter. getView
     * inflates a row per call from layouts, indexed by the item's type.
     */
    public static class ChatUserListAdapter extends ArrayAdapter {
        /**
         * Index is the item type: 0 own message, 1 other's message, 2 time row, and 3 and 4 reuse
         * the own-message layout with extra views turned on in getView.
         */
        int[] layouts = {
                R.layout.list_item_chat_msg_self,
                R.layout.list_item_chat_msg_other,
                R.layout.list_item_chat_time,
                R.layout.list_item_chat_msg_self,
                R.layout.list_item_chat_msg_self,
        };
        private Context context;
        private int layoutResId;
        /**
         * Replaced by the constructor's list; getCount reads its size, and addItem appends to it.
         */
        private ArrayList data = new ArrayList();

        public ChatUserListAdapter(Context context, int layoutResourceId,
                                   ArrayList data) {
            super(context, layoutResourceId, data);
            this.context = context;
            this.layoutResId = layoutResourceId;
            this.data = data;
        }

        /**
         * Passes 0 as the row resource; getView is overridden and chooses its layout from layouts.
         */
        public ChatUserListAdapter(Context context, ArrayList data) {
            this(context, 0, data);
        }

        /**
         * Appends, refreshes the list and scrolls to the new last row. context must be a
         * ChatUserActivity for the cast below.
         */
        public void addItem(Object item) {
            data.add(item);
            notifyDataSetChanged();
            // the screen that owns this list, also when it is stopped and instance is cleared
            ListView chatList = ((ChatUserActivity) context).chatList;
            // With five items after the append, getCount is 5 and row 4, the newest, is selected.
            chatList.setSelection(chatList.getCount() - 1);
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Every element of data must be a ChatListItem, or this cast throws.
            ChatListItem item = (ChatListItem) data.get(position);

            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            // A new row is inflated on every call and convertView is never reused. An item type
            // outside 0 to 4 throws here, before the try.
            View view = inflater.inflate(layouts[item.getType()], parent, false);

            View start_space = view.findViewById(R.id.start_space);
            View end_space = view.findViewById(R.id.end_space);

            // Types 3 and 4 hide end_space and show the separator and the answer view, whose tag
            // carries the item's JSON object. Type 4 also shows start_space.
            if (item.getType() == 3 || item.getType() == 4) {
                end_space.setVisibility(View.GONE);
                view.findViewById(R.id.separator).setVisibility(View.VISIBLE);
                View answer = view.findViewById(R.id.answer);
                answer.setVisibility(View.VISIBLE);
                answer.setTag(item.getJsonObject());
            }
            if (item.getType() == 4)
                start_space.setVisibility(View.VISIBLE);
            try {
                // Own messages keep an empty name, so the name view is left as the layout has it.
                if (item.getName().length() > 0) {
                    final TextView userName = (TextView) view.findViewById(R.id.name);
                    userName.setText(item.getName());
                }

                // The type label is hidden in the layout until an item has non-empty typeText.
                if (item.getTypeText().length() > 0) {
                    final TextView type = (TextView) view.findViewById(R.id.type);
                    type.setText(item.getTypeText());
                    type.setVisibility(View.VISIBLE);
                }

                final TextView message = (TextView) view.findViewById(R.id.msg);
                message.setText(item.getMessage());

                final TextView time = (TextView) view.findViewById(R.id.time);
                time.setText(item.getMessageTime());

                final ImageView imageView = (ImageView) view.findViewById(R.id.image);
                // Downloads only for a real path when no bitmap is held on the item. For example,
                // a path of "null" or "" with no bitmap leaves the image view as inflated, and a
                // held bitmap is shown without any download.
                if (item.getImagePath() != null && !item.getImagePath().matches("null") && !item.getImagePath().matches("") && item.getImage() == null) {
                    imageView.setTag(R.id.scale_3_image, "true");
                    HesanApplication.imageDownloadManager.download(HTTPRequest.serverUrl + item.getImagePath(), imageView);
                }
                else if (item.getImage() != null)
                    imageView.setImageBitmap(item.getImage());

            } catch (Exception e) {
                e.printStackTrace();
            }

            return view;
        }
    }

    /**
     * Row data for the chat list. The strings start as "" so the length checks in getView never
     * meet null, while imagePath, image and jsonObject start as null.
     */
    public static class ChatListItem {
        private String name = "";
        private String message = "";
        private String messageTime = "";
        private String imagePath;
        /**
         * Defaults to 0, the own-message layout.
         */
        private int type;
        private String typeText = "";
        private Bitmap image;
        private JSONObject jsonObject;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public String getMessageTime() {
            return messageTime;
        }

        public void setMessageTime(String messageTime) {
            this.messageTime = messageTime;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public String getTypeText() {
            return typeText;
        }

        public void setTypeText(String typeText) {
            this.typeText = typeText;
        }

        public Bitmap getImage() {
            return image;
        }

        public void setImage(Bitmap image) {
            this.image = image;
        }

        public String getImagePath() {
            return imagePath;
        }

        public void setImagePath(String imagePath) {
            this.imagePath = imagePath;
        }

        public JSONObject getJsonObject() {
            return jsonObject;
        }

        public void setJsonObject(JSONObject jsonObject) {
            this.jsonObject = jsonObject;
        }
    }
}
