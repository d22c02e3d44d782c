/*
 * Shows a private chat with one other player, read from a local SQLite store and sent through the
 * server. onCreate fetches the partner's profile with Volley, then loads the conversation through
 * sqlAdapter.getConversations into a MessageAdapter. send() posts a SendMessageRequest, and on
 * success it saves the message locally and reloads the list. newChat, which ChatUpdateHandler
 * calls between onStart and onStop, reloads the list when the partner writes. All three paths
 * share curCursor: each one closes the previous cursor before it replaces it.
 */
package com.beltador.quizoo.activity;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.beltador.quiz.requests.SendMessageRequest;
import com.beltador.quizoo.Prefs;
import com.beltador.quizoo.R;
import com.beltador.quizoo.RequestManager;
import com.beltador.quizoo.chat.ChatMessageReceiver;
import com.beltador.quizoo.chat.ChatUpdateHandler;
import com.beltador.quizoo.chat.SQLiteAdapter;
import com.beltador.utils.DialogUtils;
import com.beltador.utils.FontUtil;
import com.beltador.utils.StringUtil;

import java.util.Date;

import org.json.JSONObject;

public class SendMessage extends GameActivity implements ChatMessageReceiver {

    /**
     * Character selected on this device; its id is sent as the sender and compared in bindView to
     * decide which side a message goes on.
     */
    private com.beltador.quizoo.Character me;

    /**
     * Opened read-only once in onCreate and reused for every conversation query; writes in send()
     * go through a separate adapter instance.
     */
    private SQLiteAdapter sqlAdapter;

    /**
     * Cursor currently backing the list; owned by this activity and closed by whichever path
     * replaces it.
     */
    private Cursor curCursor;

    private EditText msgTxt;

    private ListView msgList;

    private MessageAdapter msgAdapter;

    private Button btnSend;

    /**
     * Chat partner; stays null until the profile request succeeds.
     */
    protected com.beltador.quizoo.Character user;

    /**
     * Taken from the intent extra "id"; stays null without extras, and then newChat never matches.
     */
    private String targetUserID;

    /**
     * Unregistering here as well stops chat updates as soon as the activity is finishing, which
     * covers finish() from the error listener or the home button before onStop runs.
     */
    @Override
    public void finish() {
        ChatUpdateHandler.getInst().unregisterHandler(this);
        super.finish();
    }

    @Override
    protected void onStop() {
        ChatUpdateHandler.getInst().unregisterHandler(this);
        super.onStop();
    }

    /**
     * Registration pairs with the unregister in onStop, so newChat is only delivered while the
     * screen is started.
     */
    @Override
    protected void onStart() {
        ChatUpdateHandler.getInst().registerHandler(this);
        super.onStart();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.private_chat);
        me = Prefs.getSelectedCharacter(this);
        sqlAdapter = new SQLiteAdapter(this);
        sqlAdapter.openToRead();
        btnSend = (Button) findViewById(R.id.button1);
        msgTxt = (EditText) findViewById(R.id.editText1);
        // Tapping the input plays a sound and, 400 ms later, jumps to the newest message; the
        // count check keeps the index from becoming -1 on an empty list.
        msgTxt.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Prefs.playPop(SendMessage.this);
                    msgTxt.postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (msgAdapter.getCount() > 0) {
                                    msgList.setSelection(
                                            msgAdapter.getCount() - 1);
                                }
                            }
                        }, 400);
                }
            });
        msgList = (ListView) findViewById(R.id.listView1);
        msgList.setDividerHeight(0);
        // An empty list until the conversation has loaded, so a message sent or received before
        // that has a list to reload.
        msgAdapter = new MessageAdapter(this, null);
        msgList.setAdapter(msgAdapter);
        btnSend.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    send();
                }
            });
        FontUtil.init(this);
        FontUtil.setFontNormal(
                (TextView) findViewById(R.id.txtHeader));
        FontUtil.setFontNormal(findViewById(R.id.button1));
        // Starte Nachricht laden...
        if (getIntent().getExtras() != null) {
            targetUserID = getIntent().getExtras().getString("id");
            String url = Prefs.URL_GET_USER + "?uid="
                    + targetUserID + "&myID=" + me.getId();
            // Passing no cancel listener makes the dialog non-cancelable; both response listeners
            // remove it.
            DialogUtils.showLoadingDialog(this, null, "Lade Chat...");
            JsonObjectRequest jsReq = new JsonObjectRequest(url, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(final JSONObject data) {
                            DialogUtils.removeLoadingDialog();
                            user = StringUtil.jsonToCharacter(data);
                            // This cursor is closed and replaced on every later reload, in send()
                            // and in newChat, and here when one of them came first.
                            if (curCursor != null) {
                                curCursor.close();
                            }
                            curCursor = sqlAdapter.getConversations(
                                targetUserID);
                            // The loaded conversation gets a fresh adapter instead of a swap into
                            // the placeholder, so from here msgAdapter and the list refer to this
                            // instance.
                            msgAdapter = new MessageAdapter(SendMessage.this,
                                    curCursor);
                            ((TextView) findViewById(R.id.txtHeader)).setText(
                                "Chat mit " + user.getName());
                            ((ImageView) findViewById(
                                    R.id.imgHeader)).setImageResource(
                                            com.beltador.quizoo.Character.CHARACTERS.get(
                                            user.getType())[1]);
                            msgList.setAdapter(msgAdapter);
                            if (msgAdapter.getCount() > 0) {
                                msgList.setSelection(
                                        msgAdapter.getCount() - 1);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A failed profile load closes the chat, because without user the
                            // header and recipient cannot be shown.
                            DialogUtils.removeLoadingDialog();
                            showNetworkError();
                            finish();
                        }
                    });
            RequestManager.getInstance(getApplicationContext()).makeRequest(
                    jsReq);
        }
        // Keeps the soft keyboard hidden when the screen opens; it appears only once the user taps
        // the input.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    // Sendet die Nachricht
    private void send() {
        // The button stays disabled until either listener runs, so a second tap cannot send the
        // same text twice while the request is pending.
        if (allFieldsOK()) {
            btnSend.setEnabled(false);
            final String recipient = targetUserID;
            final String sender = String.valueOf(me.getId());
            // Captured at send time so the stored copy matches what was sent, even if the field is
            // edited before the response arrives.
            final String message = msgTxt.getText().toString();
            SendMessageRequest request = new SendMessageRequest(this,
                    message, recipient, sender,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // Nachricht senden erfolgreich
                            btnSend.setEnabled(true);
                            // Speichere Nachricht auf dem Handy
                            SQLiteAdapter adapter = new SQLiteAdapter(
                                    SendMessage.this);
                            // One chained call opens a writable connection, stores the message and
                            // closes it, leaving sqlAdapter read-only.
                            adapter.openToWrite().insert(message, recipient, sender).close();
                            // swapCursor hands back the old cursor without closing it, so it is
                            // closed here explicitly.
                            if (curCursor != null) {
                                curCursor.close();
                            }
                            curCursor = sqlAdapter.getConversations(
                                targetUserID);
                            // If the profile has not loaded yet this updates the placeholder
                            // adapter, which the profile response later replaces.
                            msgAdapter.swapCursor(curCursor);
                            msgAdapter.notifyDataSetChanged();
                            msgAdapter.notifyDataSetInvalidated();
                            // Posted so the selection runs after the list has re-laid out with the
                            // new row count.
                            msgList.post(new Runnable() {
                                @Override
                                public void run() {
                                    msgList.setSelection(msgAdapter.getCount()
                                            - 1);
                                }
                            });
                            // Cleared only on success, so after a failed send the text stays in
                            // the field for another try.
                            msgTxt.setText("");
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(final VolleyError error) {
                            error.printStackTrace();
                            // Fehler beim Senden
                            btnSend.setEnabled(true);
                            Toast.makeText(SendMessage.this,
                                "Verbindungsfehler...", Toast.LENGTH_SHORT).show();
                        }
                    });
            RequestManager.getInstance(this).makeRequest(request);
        }
    }

    // Konsistenzchecks
    private boolean allFieldsOK() {
        boolean ok = false;
        // Only an empty field is rejected; whitespace-only text such as " " has length 1 and
        // passes.
        if (msgTxt.getText().toString().length() < 1) {
            Toast.makeText(this, "Bitte erst eine Nachricht eingeben.",
                    Toast.LENGTH_SHORT).show();
        } else {
            ok = true;
        }
        return ok;
    }

    // Laedt die Unterhaltung neu, wenn die neue Nachricht vom aktuellen Chatpartner stammt
    @Override
    public boolean newChat(String uid) {
        // Returning true tells the caller this screen handled the message; it is set before the
        // posted reload actually runs.
        boolean processed = false;
        if (targetUserID != null && targetUserID.equals(uid)) {
            // newChat can be called from any thread, so the cursor and list work is moved to the
            // UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (curCursor != null) {
                        curCursor.close();
                    }
                    curCursor = sqlAdapter.getConversations(targetUserID);
                    msgAdapter.swapCursor(curCursor);
                    msgAdapter.notifyDataSetChanged();
                    msgAdapter.notifyDataSetInvalidated();
                    if (msgAdapter.getCount() > 0) {
                        msgList.post(new Runnable() {
                            @Override
                            public void run() {
                                msgList.setSelection(msgAdapter.getCount()
                                        - 1);
                            }
                        });
                    }
                }
            });
            processed = true;
        }
        return processed;
    }

    // Behandelt den Tap auf den Zurueck-Button in der Top Navigation
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean selected = false;
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            selected = true;
            break;
        default:
            selected = super.onOptionsItemSelected(item);
            break;
        }
        return selected;
    }

    /**
     * Inner, non-static class so it can read me and the activity's resources.
     */
    public class MessageAdapter extends CursorAdapter {
        private final LayoutInflater mInflater;

        private Cursor mCursor;

        private Context mContext;

        public MessageAdapter(Context context, Cursor c) {
            super(context, c);
            mInflater = LayoutInflater.from(context);
            mContext = context;
        }

        /**
         * Does nothing unless the view's layout params carry margins; otherwise it sets all four
         * in pixels and requests a new layout.
         */
        public void setMargins(View v, int l, int t, int r, int b) {
            if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                p.setMargins(l, t, r, b);
                v.requestLayout();
            }
        }

        /**
         * Truncates toward zero; at density 2.625, 10 dp gives 26.25 and returns 26.
         */
        public int dpToPx(int dp) {
            Resources r = getResources();
            float px = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp,
                r.getDisplayMetrics());
            return (int) px;
        }

        @Override
        public void bindView(View v, Context context, Cursor c) {
            String sender = c.getString(c.getColumnIndex("sender"));
            if (sender.equals(String.valueOf(me.getId()))) {
                ((LinearLayout) v.findViewById(R.id.lout)).setGravity(
                        Gravity.RIGHT);
                ((LinearLayout) v.findViewById(
                        R.id.messageItemContainer)).setBackgroundResource(
                                R.drawable.rounded_corners_light2);
                ((TextView) v.findViewById(
                        R.id.txtMessage)).setGravity(Gravity.LEFT);
            } else {
                ((LinearLayout) v.findViewById(R.id.lout)).setGravity(
                        Gravity.LEFT);
                ((LinearLayout) v.findViewById(
                        R.id.messageItemContainer)).setBackgroundResource(
                                R.drawable.rounded_corners_light);
                ((TextView) v.findViewById(
                        R.id.txtMessage)).setGravity(Gravity.RIGHT);
            }
            TextView msgObj = (TextView) v.findViewById(R.id.txtMessage);
            TextView timeObj = (TextView) v.findViewById(R.id.txtTime);
            msgObj.setText(c.getString(c.getColumnIndex("msg")));
            timeObj.setText(
                formatDate(
                    SendMessage.this, c.getString(
                            c.getColumnIndex("tstamp"))));
        }

        private String formatDate(Context ctx, String time) {
            // tstamp holds epoch milliseconds as text; a non-numeric value makes parseLong throw
            // NumberFormatException during binding.
            Date d = new Date(Long.parseLong(time));
            // Relative to the current time, for example a message from five minutes earlier reads
            // like "5 minutes ago".
            String displayDate = DateUtils.getRelativeTimeSpanString(
                    d.getTime()).toString();
            return displayDate;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Inflated against the parent but not attached, so the list's layout params apply and
            // the ListView adds the row itself.
            final View view = mInflater.inflate(
                    R.layout.list_item_privchat2,
                    parent, false);
            return view;
        }

    }

    /**
     * Shows the same text as showDataError.
     */
    protected void showNetworkError() {
        Toast.makeText(this, "Verbindungsfehler...",
            Toast.LENGTH_SHORT).show();
    }

    protected void showDataError() {
        Toast.makeText(this, "Verbindungsfehler...",
            Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the string resource followed by a space and the username.
     */
    protected void toast(int message, String username) {
        final String text = getString(message) + " " + username;
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    protected void toast(int message) {
        Toast.makeText(this, getString(message), Toast.LENGTH_SHORT).show();

    }

    /**
     * Shows the prefix, a space, then the string resource.
     */
    protected void toast(String prefix, int message) {
        Toast.makeText(this, prefix + " " + getString(message),
                Toast.LENGTH_SHORT).show();
    }

}
