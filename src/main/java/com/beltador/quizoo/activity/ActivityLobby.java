/*
 * Runs the quiz's lobby screen: it lists the player's running and finished games and incoming
 * challenges from the game server, and offers new games, settings, sound, highscores, Facebook
 * login and the ad-free purchase. onCreate wires the views and buttons, binds the Play billing
 * service, registers for GCM, reopens a cached Facebook session, loads the banner and starts
 * loadGames. onPostResume reloads again unless onActivityResult cleared the reload flag for a
 * screen started with REQUEST_CODE_DO_NOT_RELOAD. loadGames fetches games with Volley, parses them
 * on an AsyncTask and fills the static openGames list, which OpenGamesAdapter reads directly, and
 * the gameRequests list, whose rows go into containerRequests. Scores and achievements queued in
 * Prefs become toasts, a server update and slide-in banners when the lobby resumes or finishes a
 * load.
 */
package com.beltador.quizoo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.android.volley.SimpleGetRequest;
import com.android.volley.VolleyError;
import com.beltador.quiz.requests.RequestCreateOrJoinRandomGame;
import com.beltador.quiz.requests.RequestGetGames;
import com.beltador.quiz.requests.RequestRegisterGCM;
import com.beltador.quiz.requests.RequestUpdateGameStatus;
import com.beltador.quizoo.Achievement;
import com.beltador.quizoo.Character;
import com.beltador.quizoo.GCMIntentService;
import com.beltador.quizoo.GameInfo;
import com.beltador.quizoo.Prefs;
import com.beltador.quizoo.R;
import com.beltador.quizoo.RequestManager;
import com.beltador.quizoo.Score;
import com.beltador.quizoo.Statistics;
import com.beltador.utils.DialogUtils;
import com.beltador.utils.FontUtil;
import com.beltador.utils.MusicService;
import com.beltador.utils.ScreenUtils;
import com.beltador.utils.StringUtil;
import com.beltador.utils.listeners.PositiveNegativeListener;
import com.facebook.FacebookException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityLobby extends GameActivity {
    /**
     * Request code for screens whose return should not trigger a reload in onPostResume;
     * onActivityResult clears reload for it unless the result code is 1337.
     */
    private static final int REQUEST_CODE_DO_NOT_RELOAD = 9113;
    /**
     * Games from the last successful load. It is static and public, so it outlives this instance.
     * OpenGamesAdapter reads its size and items directly instead of keeping its own copy, so every
     * change must be followed by notifyDataSetChanged on the main thread.
     */
    public static ArrayList<GameInfo> openGames = new ArrayList<GameInfo>();
    /**
     * Incoming challenges from the last load. fillGameRequests turns each one into a row in
     * containerRequests, and the first one may trigger the accept dialog.
     */
    private ArrayList<GameInfo> gameRequests = new ArrayList<GameInfo>();
    private OpenGamesAdapter gamesAdapter;
    /**
     * Selected character from Prefs, read again at the start of each loadGames and before the
     * score upload. Its id decides which side of a GameInfo is the player. onCreate reads it
     * before registerGCM, which needs its id.
     */
    protected Character me;
    private TextView txtOpen;
    private ListView containerOpenGames;
    private LinearLayout containerRequests;
    /**
     * Facebook id of the logged-in user. It stays null until the profile request that follows an
     * opened session succeeds. The Facebook-friend option uses null to choose between clicking the
     * login button and loading friends.
     */
    private String facebookUserId;
    private LoginButton authButton;
    /**
     * Shared by the login button and openActiveSession, so a fresh login and a restored session
     * both go through the same profile request.
     */
    private Session.StatusCallback fbSessionCallback;
    /**
     * Spinning refresh-icon animation. startLoadingAnimation creates it, and the success path of
     * loadGames cancels it.
     */
    private RotateAnimation rotateLoadingIcon;
    private AdView mAdView;
    /**
     * Billing service interface. It is null until onServiceConnected runs, and null again after a
     * disconnect.
     */
    private IInAppBillingService mService;
    /**
     * Score totals. checkAchievementsAndScores first sums them from Prefs.scores, then overwrites
     * them with the server's totals in its response, then resets them to zero.
     */
    private long scoreOnline;
    private long scoreTraining;

    /**
     * Makes sure the device has a GCM registration id and that the game server knows it. With no
     * id yet, it asks GCM to register, and the id arrives later outside this method. With an id,
     * it sends RequestRegisterGCM only when GCMRegistrar does not mark the id as registered on the
     * server. It needs me to be set, because the server request carries me.getId().
     */
    private void registerGCM(Context ctx) {
        Log.v("GCM", "RegisterGCM START...");
        // Both checks throw when the device or manifest cannot use GCM, so they run before any
        // registration work.
        GCMRegistrar.checkDevice(ctx);
        GCMRegistrar.checkManifest(ctx);
        String regId = GCMRegistrar.getRegistrationId(ctx);
        // An empty string means no registration id is stored yet.
        if (regId.equals("")) {
            GCMRegistrar.register(ctx, "YOUR_GCM_SENDER_ID");
            Log.v("GCM", "Registering...");
        } else {
            Log.v("GCM", "has registration id: " + regId);
            if (GCMRegistrar.isRegisteredOnServer(ctx)) {
                Log.v("GCM", "has registration id and is registered on server...");

            } else {
                Log.v("GCM", "register on quizoo server..." + regId);
                // Sends the existing registration id together with the player's id to the game
                // server.
                RequestRegisterGCM request = new RequestRegisterGCM(me.getId(), regId);
                RequestManager.getInstance(ctx).makeRequest(request);
            }
        }
    }

    /**
     * Releases the billing binding and the GCM registrar state, and drops the GCM reference to
     * this activity. The try block ignores any exception from these calls, so super.onDestroy
     * always runs.
     */
    @Override
    protected void onDestroy() {
        try {
            unbindService(mServiceConn);
            GCMRegistrar.onDestroy(this);
            GCMIntentService.updateActivity = null;
        } catch (Exception e) {

        }
        super.onDestroy();
    };

    /**
     * Starts analytics tracking for this screen; onStop pairs it with activityStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
    }

    /**
     * Clears GCMIntentService.updateActivity so it no longer holds a stopped lobby; onPostResume
     * sets it again on the next resume.
     */
    @Override
    public void onStop() {
        super.onStop();
        GCMIntentService.updateActivity = null;
        EasyTracker.getInstance().activityStop(this);
    };

    /**
     * Sets up the lobby in an order the later calls depend on. The music service and billing
     * binding start first, and the layout is inflated before any findViewById. me is loaded before
     * registerGCM reads its id, and gamesAdapter is attached before loadGames notifies it. reload
     * starts true, so the first onPostResume also calls loadGames on top of the call made here.
     * Billing results arrive later through mServiceConn.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FontUtil.init(this);
        Intent music = new Intent();
        music.setClass(this, MusicService.class);
        startService(music);
        facebookUserId = null;

        reload = true;
        // Binds the Play Store billing service by action and package; queryInAppPurchases runs
        // once the connection is made.
        bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), mServiceConn, Context.BIND_AUTO_CREATE);

        setContentView(R.layout.activity_lobby);
        authButton = (LoginButton) findViewById(R.id.authButton);
        authButton.setBackgroundResource(R.drawable.btn_background);
        authButton.setTextSize(24);
        authButton.setTextColor(getResources().getColor(R.color.color_button_text));
        // The padding on all four sides is half of what dp2Px returns for 20.
        int dips = ScreenUtils.dp2Px(this, 20);
        int pad = dips / 2;
        authButton.setPadding(pad, pad, pad, pad);

        // An alpha animation that starts and ends at 0.8 holds the button at a steady 80 percent
        // opacity instead of fading.
        AlphaAnimation authButtonAlpha = new AlphaAnimation(0.8f, 0.8f);
        // keep the reduced opacity after the animation ends
        authButtonAlpha.setFillAfter(true);
        authButton.startAnimation(authButtonAlpha);
        authButton.setMinLines(2);
        authButton.setMaxLines(2);
        authButton.setGravity(Gravity.CENTER);
        // Lets GCMIntentService reach this activity; onStop and onDestroy clear the reference
        // again.
        GCMIntentService.updateActivity = this;

        // Same constant-opacity technique as the login button, at 90 percent for the top bar.
        AlphaAnimation topBarAlpha = new AlphaAnimation(0.9f, 0.9f);
        topBarAlpha.setFillAfter(true);
        me = Prefs.getSelectedCharacter(this);
        findViewById(R.id.containerTopBar).startAnimation(topBarAlpha);

        txtOpen = (TextView) findViewById(R.id.txtMyGames);
        FontUtil.setFontNormal(authButton);
        FontUtil.setFontBold(txtOpen);
        FontUtil.setFontIcon(findViewById(R.id.imageView1));
        FontUtil.setFontIcon(findViewById(R.id.icoNewGame));
        FontUtil.setFontNormal(findViewById(R.id.TextView01));
        FontUtil.setFontNormal(findViewById(R.id.txtNoBock));
        FontUtil.setFontNormal(findViewById(R.id.TextView03));
        FontUtil.setFontNormal(findViewById(R.id.TextView04));

        // The divider is removed and its height set to 0, so the row layouts sit directly against
        // each other.
        containerOpenGames = (ListView) findViewById(R.id.scrollView2);
        containerOpenGames.setDivider(null);
        containerOpenGames.setDividerHeight(0);
        // The adapter is given no items of its own; its getCount and getView read openGames.
        gamesAdapter = new OpenGamesAdapter(ActivityLobby.this, R.layout.open_game_button);

        containerOpenGames.setAdapter(gamesAdapter);
        containerRequests = (LinearLayout) findViewById(R.id.containerRequests);

        // The premium link prompts only when the ad-free flag is not set; a yes starts the
        // purchase flow.
        findViewById(R.id.txtNoBock).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Prefs.playPop(ActivityLobby.this);
                if (!Prefs.hasPurchasedAdFree(ActivityLobby.this)) {
                    DialogUtils.showYesNoDialog(ActivityLobby.this, "PREMIUM", getString(R.string.go_premium),
                            "Freischalten", "Nein danke", new PositiveNegativeListener() {

                        @Override
                        public void itsDone(boolean positive) {
                        if (positive) {
                            startBuyIntent();
                        }

                        }
                    });
                }
            }
        });
        findViewById(R.id.icoNewGame).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Prefs.playPop(ActivityLobby.this);
                showNewGameOptions();
            }
        });

        FontUtil.setFontIcon(findViewById(R.id.btnRate));
        FontUtil.setFontIcon(findViewById(R.id.btnFriends));
        FontUtil.setFontIcon(findViewById(R.id.btnHighscore));
        FontUtil.setFontIcon(findViewById(R.id.toggleSound));
        findViewById(R.id.btnRate).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Prefs.playPop(ActivityLobby.this);
                EasyTracker.getTracker().sendEvent("ui_action", "button_press", "open_settings", 0L);
                showSettings();
            }
        });
        findViewById(R.id.toggleSound).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showSoundSettings();

            }
        });
        findViewById(R.id.btnFriends).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Prefs.playPop(ActivityLobby.this);
                EasyTracker.getTracker().sendEvent("ui_action", "button_press", "show_friends_lobby", 0L);
                Intent i = new Intent(ActivityLobby.this, ActivityFriendPickerInGame.class);
                i.putExtra("editFriends", true);
                // Started with REQUEST_CODE_DO_NOT_RELOAD, so returning from the friend editor
                // does not reload the games.
                startActivityForResult(i, REQUEST_CODE_DO_NOT_RELOAD);
            }
        });
        findViewById(R.id.btnHighscore).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Prefs.playPop(ActivityLobby.this);
                AlertDialog.Builder b = new AlertDialog.Builder(ActivityLobby.this);
                b.setTitle("Ausw\u00e4hlen");

                // Positions 0 to 2 of this array match the switch cases below.
                final String[] types = new String[] {"Bestenliste", "Erfolge", "Pers\u00f6nliche Statistik"};
                b.setItems(types, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        switch (which) {
                            case 0:
                                Prefs.playPop(ActivityLobby.this);
                                EasyTracker.getTracker().sendView("ShowHighscore");
                                EasyTracker.getTracker().sendEvent("ui_action", "button_press", "show_highscore", 0L);
                                ActivityLobby.this.switchToActivity(ActivityHighscore.class);
                                break;
                            case 1:
                                Prefs.playPop(ActivityLobby.this);
                                EasyTracker.getTracker().sendEvent("ui_action", "button_press", "show_achievements", 0L);
                                ActivityLobby.this.switchToActivity(ActivityAchievements.class);
                                break;
                            case 2:
                                Prefs.playPop(ActivityLobby.this);
                                EasyTracker.getTracker().sendEvent("ui_action", "button_press", "statistics", 0L);
                                // Statistics open only for ad-free users. Other users get the
                                // premium prompt, and the break skips opening the screen.
                                if (!Prefs.hasPurchasedAdFree(ActivityLobby.this)) {
                                    DialogUtils.showYesNoDialog(ActivityLobby.this, "PREMIUM",
                                            getString(R.string.go_premium), "Freischalten", "Nein danke",
                                            new PositiveNegativeListener() {

                                                @Override
                                                public void itsDone(boolean positive) {
                                                    if (positive) {
                                                        startBuyIntent();
                                                    }
                                                }
                                            });
                                    break;
                                }

                                Intent a = new Intent(ActivityLobby.this, ActivityStatistics.class);
                                // The selected character goes to the statistics screen as the user
                                // extra.
                                a.putExtra("user", me);
                                startActivity(a);
                                break;
                        }
                    }
                });

                b.show();
            };

        });
        // Runs after me is loaded further up in onCreate, because registerGCM may send me.getId()
        // to the server.
        registerGCM(this);

        initFacebook();
        loadBanner();
        loadGames();

    }

    /**
     * Asks the billing service, off the main thread, which in-app items this account owns, and
     * restores the ad-free state when the ad-free SKU is among them. It runs only after
     * onServiceConnected has set mService. Any exception, including a RemoteException, is printed,
     * and the task ends without further changes.
     */
    private void queryInAppPurchases() {
        new AsyncTask() {

            @Override
            protected Object doInBackground(Object... params) {
                try {
                    // Uses billing API version 3 for in-app items; the null continuation token
                    // requests the first page of owned items.
                    Bundle ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);

                    int response = ownedItems.getInt("RESPONSE_CODE");
                    // A response code of 0 means the query succeeded; any other code leaves the
                    // stored state and the views untouched.
                    if (response == 0) {
                        ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                        ArrayList<String>  purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                        ArrayList<String>  signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE");
                        ownedItems.getString("INAPP_CONTINUATION_TOKEN");

                        // The SKU, data and signature lists are parallel, so index i in each
                        // describes the same purchase.
                        for (int i = 0; i < purchaseDataList.size(); ++i) {
                            String purchaseData = purchaseDataList.get(i);
                            String signature = signatureList.get(i);
                            // Owning this SKU stores the ad-free flag, removes the banner and
                            // hides the premium link, the same result loadBanner gives when the
                            // flag is already stored.
                            if (ownedSkus.get(i).equals("werbung_entfernen")) {
                              LinearLayout layout = (LinearLayout) findViewById(R.id.containerBanner);
                              Prefs.savePurchasedAdFree(true, ActivityLobby.this);
                              layout.removeAllViews();
                                findViewById(R.id.txtNoBock).setVisibility(View.GONE);


                            }
                        }
                    }

                } catch(Exception e ) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();
    }

    /**
     * Shows a multi-choice dialog for music, effects and notification sound, pre-checked from
     * Prefs. Each toggle writes all three flags back to Prefs at once from the selected list.
     * Toggling music also stops or resumes playback through mServ when it is set.
     */
    protected void showSoundSettings() {
        CharSequence[] items = new CharSequence[] { " Musik ", " Effekte ", " Benachrichtigungston"};

// arraylist to keep the selected items
        final ArrayList<Integer> selected = new ArrayList<Integer>();
        // Positions 0, 1 and 2 stand for the three dialog items, in the same order as items.
        ArrayList<Integer> seletedItems = new ArrayList<Integer>();
        if (Prefs.playMusic(this)) seletedItems.add(0);
        if (Prefs.playSFX(this)) seletedItems.add(1);
        if (Prefs.playNoti(this)) seletedItems.add(2);
        selected.addAll(seletedItems);
        // Check states for the dialog, derived from the selected positions. For example, music off
        // with the other two on gives false, true, true.
        boolean[] selectedArr = new boolean[] {selected.contains(0),selected.contains(1),selected.contains(2) };
        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityLobby.this);
        builder.setTitle("Ton-Einstellungen");

        builder.setMultiChoiceItems(items, selectedArr,
                new DialogInterface.OnMultiChoiceClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int indexSelected, boolean isChecked) {
                        // The dialog reports isChecked true only for an item that was unchecked,
                        // so add never duplicates a position.
                        if (isChecked) {
                            selected.add(indexSelected);
                        } else if (selected.contains(indexSelected)) {
                            // Integer.valueOf makes this call remove(Object), which removes by
                            // value. remove(int) would remove by position: unchecking item 2 in
                            // the list [0, 2] would then throw for index 2 instead of leaving [0].
                            selected.remove(Integer.valueOf(indexSelected));
                        }
                        Prefs.playPop(ActivityLobby.this);
                        Prefs.setPlayMusic(selected.contains(0), ActivityLobby.this);
                        Prefs.setPlayFX(selected.contains(1), ActivityLobby.this);
                        Prefs.setPlayNoti(selected.contains(2), ActivityLobby.this);
                        // Only the music item affects playback. Unchecking calls stopMusic and
                        // stopMusic2; checking calls resumeMusic and still calls stopMusic2.
                        if (indexSelected == 0 && !isChecked) {
                            if (mServ != null) {
                                mServ.stopMusic();
                                mServ.stopMusic2();
                            }
                        } else if (indexSelected == 0 && isChecked) {
                            if (mServ != null) {
                                mServ.resumeMusic();
                                mServ.stopMusic2();
                            }
                        }
                    }
                }).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                Prefs.playPop(ActivityLobby.this);

            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Starts the Play purchase flow for the ad-free SKU through the billing service. The pending
     * intent is launched with request code 1001, which onActivityResult matches to store the
     * ad-free flag on RESULT_OK. Remote and send failures are printed and nothing else happens.
     */
    protected void startBuyIntent() {
        try {

            Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(),
                    "werbung_entfernen", "inapp", "YOUR_DEVELOPER_PAYLOAD");
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // The three zeros are the flags mask, the flags values and the extra flags of
            // startIntentSenderForResult.
            startIntentSenderForResult(pendingIntent.getIntentSender(),
                    1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
                    Integer.valueOf(0));
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens settings with REQUEST_CODE_DO_NOT_RELOAD, so coming back skips the reload unless
     * settings return 1337.
     */
    protected void showSettings() {
        EasyTracker.getTracker().sendEvent("ui_action", "button_press", "show_settings", 0L);
        Intent i = new Intent(this, ActivitySettings.class);
        startActivityForResult(i, REQUEST_CODE_DO_NOT_RELOAD);


    }

    /**
     * Offers four ways to start a game, and the item position picks the branch below. The Facebook
     * choice needs facebookUserId: without it the login button is clicked, and friends load only
     * on a later pick, after the session callback has stored the id. The random-game choice shows
     * a loading dialog that loadOrCreateRandomGame removes. Training goes straight to category
     * choice with 10 questions.
     */
    protected void showNewGameOptions() {
        EasyTracker.getTracker().sendEvent("ui_action", "button_press", "new_game_clicked", 0L);
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle("Neues Spiel");

        final String[] types = new String[] {"Freund herausfordern", "Facebook-Freund herausfordern",
                "Zufallsgegner",
                "Training"};
        b.setItems(types, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                switch (which) {
                    case 0:
                        EasyTracker.getTracker().sendEvent("ui_action", "button_press", "new_game_ingame_friend", 0L);
                        ActivityLobby.this.switchToActivity(ActivityFriendPickerInGame.class);
                        break;
                    case 1:
                        EasyTracker.getTracker().sendEvent("ui_action", "button_press", "new_game_facebook_friend", 0L);
                        if (facebookUserId == null) {
                            authButton.performClick();
                        } else {
                            getFriends();
                        }

                        break;
                    case 2:
                        EasyTracker.getTracker().sendEvent("ui_action", "button_press", "new_random_game", 0L);

                        DialogUtils.showLoadingDialog(ActivityLobby.this, null, "Suche Gegner...");
                        loadOrCreateRandomGame();
                        break;
                    case 3:
                        EasyTracker.getTracker().sendEvent("ui_action", "button_press", "training", 0L);
                        Intent i = new Intent(ActivityLobby.this, ActivityChooseCategory.class);
                        i.putExtra("gameType", "training");
                        i.putExtra("countQuestions", 10);
                        startActivity(i);
                        break;
                }

            }
        });
        b.show();
    }

    /**
     * Shows the ad banner unless Prefs already marks the app ad-free. In that case the banner
     * container is emptied and the premium link hidden. queryInAppPurchases can later do the same
     * once billing reports the purchase.
     */
    private void loadBanner() {

        LinearLayout layout = (LinearLayout) findViewById(R.id.containerBanner);


        if (Prefs.hasPurchasedAdFree(this)) {
            layout.removeAllViews();
            findViewById(R.id.txtNoBock).setVisibility(View.GONE);
        } else {
            // The banner is built in code with the standard BANNER size and loaded with a default
            // request.
            AdView adView = new AdView(this);
            adView.setAdUnitId("YOUR_AD_UNIT_ID");
            adView.setAdSize(AdSize.BANNER);
            layout.addView(adView);
            AdRequest adRequest = new AdRequest.Builder().build();

            adView.loadAd(adRequest);
        }

    }

    /**
     * Loads the logged-in user's Facebook friends and opens the picker with them. The loading
     * dialog is shown first and removed in the callback after the picker starts. The request is
     * only sent when the active session is open.
     */
    private void getFriends() {
        EasyTracker.getTracker().sendEvent("ui_action", "button_press", "get_facebook_friends", 0L);
        DialogUtils.showLoadingDialog(this, null, "Lade Freunde...");
        Session activeSession = Session.getActiveSession();
        if (activeSession.getState().isOpened()) {

            // Request the user's friends and open the picker with the result.
            Request request = Request.newMyFriendsRequest(activeSession, new Request.GraphUserListCallback() {

                @Override
                public void onCompleted(List<GraphUser> users, Response response) {
                    switchToFriendPickerActivity(users);
                    DialogUtils.removeLoadingDialog();
                }
            });
            Bundle params = new Bundle();
            // Limits the friends request to these fields, so each GraphUser handed to the picker
            // carries id, name, picture and installed.
            params.putString("fields", "id, name, picture, installed");
            request.setParameters(params);
            request.executeAsync();
        }
    }

    /**
     * Hooks the login button to a session callback and tries to reopen a cached session without
     * showing any login UI. Whenever a session is open, the callback requests the user's profile,
     * reports the Facebook id to the game server, stores it in facebookUserId and writes it onto
     * the selected character in Prefs. Login errors are only logged.
     */
    private void initFacebook() {
        authButton.setOnErrorListener(new LoginButton.OnErrorListener() {

            @Override
            public void onError(FacebookException error) {
                Log.i("quizoo", "Error " + error.getMessage());
            }
        });
        fbSessionCallback = new Session.StatusCallback() {

            @Override
            public void call(Session session, SessionState state, Exception exception) {
                if (session.isOpened()) {
                    Log.i("quizoo", "Access Token received");
                    System.out.println("FACEBOOK LOGIN SUCCESS FROM LOBBY");
                    Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {

                        @Override
                        public void onCompleted(GraphUser user, Response response) {
                            if (user != null) {
                                registerOrLoginFacebookUser(user);
                                facebookUserId = user.getId();
                                // A local character is read from Prefs again so that the Facebook
                                // id is saved on the stored character; the field me is not changed
                                // here.
                                Character me = Prefs.getSelectedCharacter(ActivityLobby.this);
                                me.setFacebookId(facebookUserId);
                                Prefs.setSelectedCharacter(ActivityLobby.this, me);
                            }
                        }
                    });


                }
            }
        };
        authButton.setReadPermissions(Arrays.asList("basic_info"));

        authButton.setSessionStatusCallback(fbSessionCallback);

        // Passing false means no login UI appears; only an existing cached session is opened, and
        // a fresh login has to go through the button.
        Session.openActiveSession(this, false, fbSessionCallback);

    }

    /**
     * Reloads the lobby from the server. It starts the spinning refresh icon, empties both lists
     * and sends RequestGetGames for me. The JSON is parsed on a background thread, and
     * onPostExecute replaces the lists on the main thread; it also redraws rows, offers the first
     * unanswered invite, may show the premium prompt and plays pending achievements. On a network
     * error both lists stay empty and a toast appears. Each call also resets the refresh icon's
     * click listener.
     */
    private void loadGames() {


        me = Prefs.getSelectedCharacter(this);
        // RotateAnimation pivots on half the icon's width and height, so it has to wait for
        // layout; with a width of 0 the pivot would be the top-left corner.
        if (findViewById(R.id.imageView1).getWidth() > 0) {
            startLoadingAnimation();

        } else {
            // wait for the first layout so the icon has a size to rotate around
            findViewById(R.id.imageView1).getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    startLoadingAnimation();
                    findViewById(R.id.imageView1).getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            });

        }

        // The lists are emptied and the adapter notified before the request is sent, so the list
        // shows nothing while loading.
        gameRequests.clear();
        openGames.clear();
        gamesAdapter.notifyDataSetChanged();
        containerRequests = (LinearLayout) findViewById(R.id.containerRequests);
        RequestManager.getInstance(this).makeRequest(new RequestGetGames(me.getId(), new com.android.volley.Response.Listener<JSONObject>() {

            @Override
            public void onResponse(final JSONObject response) {
                new AsyncTask() {
                    // read in the background; the lists the screen shows take them on the main thread
                    final ArrayList<GameInfo> open = new ArrayList<GameInfo>();
                    final ArrayList<GameInfo> requests = new ArrayList<GameInfo>();

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                    };

                    @Override
                    protected Object doInBackground(Object... params) {
                        // Both arrays are read before either loop. A missing "open" or "requests"
                        // key therefore leaves both lists empty, while a single bad entry inside
                        // an array is skipped by the inner catch and the rest still load.
                        try {
                            JSONArray arrOpen = response.getJSONArray("open");
                            JSONArray arrRequests = response.getJSONArray("requests");
                            for (int i = 0; i < arrOpen.length(); i++) {
                                try {
                                    GameInfo g = StringUtil.jsonToGameInfo(arrOpen.getJSONObject(i));
                                    open.add(g);
                                } catch (JSONException e) {
                                    // skip entries that cannot be parsed
                                }

                            }

                            for (int i = 0; i < arrRequests.length(); i++) {
                                try {
                                    requests.add(StringUtil.jsonToGameInfo(arrRequests.getJSONObject(i)));
                                } catch (JSONException e) {
                                    // skip entries that cannot be parsed
                                }

                            }

                        } catch (Exception e) {

                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Object result) {
                        // The lists are replaced here on the main thread, because the adapter
                        // reads openGames during layout.
                        openGames.clear();
                        openGames.addAll(open);
                        gameRequests.clear();
                        gameRequests.addAll(requests);
                        fillOpenGames();
                        // containerRequests is cleared here because fillGameRequests only appends
                        // rows.
                        containerRequests.removeAllViews();
                        fillGameRequests();

                        findViewById(R.id.imageView1).clearAnimation();
                        rotateLoadingIcon.cancel();
                        findViewById(R.id.imageView1).setEnabled(true);
                        findViewById(R.id.progressBar1).setVisibility(View.GONE);
                        // Only the first request gets the dialog, and only when Prefs does not
                        // report its id as already answered. The other requests remain rows.
                        if (gameRequests != null && gameRequests.size() > 0) {
                            final GameInfo invite = gameRequests.get(0);
                            if (!Prefs.hasAlreadyAnsweredRequest(ActivityLobby.this, invite.id)) {
                                DialogUtils.showYesNoDialog(ActivityLobby.this, "Einladung erhalten",
                                        invite.character1.getName()
                                                + " fordert Dich heraus! Nimmst du die Herausforderung an?",
                                        "Annehmen", "Nein Danke", new PositiveNegativeListener() {

                                            @Override
                                            public void itsDone(boolean positive) {
                                                if (positive) {
                                                    acceptGame(invite);
                                                } else {
                                                    denyGame(invite);

                                                }

                                            }
                                        });
                            }

                        }

                        // refreshCount counts finished loads across instances. The prompt appears
                        // on the 16th, the 32nd and every later multiple of 16, and only when the
                        // app is not ad-free.
                        refreshCount++;
                        if (refreshCount % 16 == 0) {
                            if (!Prefs.hasPurchasedAdFree(ActivityLobby.this)) {
                                DialogUtils.showYesNoDialog(ActivityLobby.this, "PREMIUM",
                                        getString(R.string.go_premium), "Freischalten", "Nein danke",
                                        new PositiveNegativeListener() {

                                    @Override
                                    public void itsDone(boolean positive) {
                                    if (positive) {
                                        startBuyIntent();
                                    }
                                    }
                                });
                            }
                        }
                        // Each pending achievement starts one second after the one before it, at
                        // offsets of 0, 1000 and 2000 ms and so on, so the banners follow each
                        // other. The list is then cleared so each achievement plays once.
                        int delay = 0;
                        for (Achievement a : Prefs.achievements) {
                            showAchievement(a, (delay++ * 1000));
                        }
                        Prefs.achievements.clear();

                        super.onPostExecute(result);
                    }
                }.execute();

            }
        }, new com.android.volley.Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // The error path does the same cleanup as onPostExecute: the lists are emptied,
                // the loading dialog and progress bar are removed, and the refresh icon is stopped
                // and enabled again.
                openGames.clear();

                gameRequests.clear();
                gamesAdapter.notifyDataSetChanged();
                DialogUtils.removeLoadingDialog();
                findViewById(R.id.progressBar1).setVisibility(View.GONE);
                Toast.makeText(ActivityLobby.this, "Verbindungsfehler.", Toast.LENGTH_SHORT)
                        .show();
                findViewById(R.id.imageView1).setEnabled(true);
                findViewById(R.id.imageView1).clearAnimation();
                findViewById(R.id.imageView1).clearAnimation();
                findViewById(R.id.progressBar1).setVisibility(View.GONE);

                error.printStackTrace();

            }
        }));

        // Refresh icon: it is disabled until one of the load callbacks enables it again, so
        // repeated taps cannot start overlapping loads.
        findViewById(R.id.imageView1).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Prefs.playPop(ActivityLobby.this);
                findViewById(R.id.imageView1).setEnabled(false);

                loadGames();
            }
        });
    }

    /**
     * Spins the refresh icon around its center at 800 ms per turn, reversing direction on each
     * repeat. It repeats without end until the load callbacks clear it. It also hides the progress
     * bar so only the icon shows the loading. It is called only once the icon has a measured size.
     */
    protected void startLoadingAnimation() {
        rotateLoadingIcon = new RotateAnimation(0, 360, findViewById(R.id.imageView1).getWidth() / 2, findViewById(
                R.id.imageView1).getHeight() / 2);
        rotateLoadingIcon.setDuration(800);
        rotateLoadingIcon.setRepeatMode(Animation.REVERSE);
        rotateLoadingIcon.setRepeatCount(Animation.INFINITE);
        rotateLoadingIcon.setFillAfter(true);
        rotateLoadingIcon.setFillBefore(true);
        findViewById(R.id.progressBar1).setVisibility(View.GONE);
        findViewById(R.id.imageView1).startAnimation(rotateLoadingIcon);
    }

    /**
     * Marks the invite as denied and sends it with RequestUpdateGameStatus. On success the lobby
     * reloads; on failure a dialog offers to retry the same call.
     */
    private void denyGame(final GameInfo invite) {
        invite.denied = true;
        EasyTracker.getTracker().sendEvent("ui_action", "game", "deny_game", 0L);
        RequestManager.getInstance(this).makeRequest(
                new RequestUpdateGameStatus(me.getId(), invite, new com.android.volley.Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        loadGames();
                    }
                }, new com.android.volley.Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        DialogUtils.showYesNoDialog(ActivityLobby.this, "Hoppla!", "Es gab einen Verbindungsfehler!",
                                "Wiederholen", "Abbrechen", new PositiveNegativeListener() {

                                    @Override
                                    public void itsDone(boolean positive) {
                                        if (positive) {
                                            denyGame(invite);
                                        }

                                    }
                                });

                    }
                }));

    }

    /**
     * Records achievement 16, sends the invite with RequestUpdateGameStatus and, once the server
     * answers, opens category choice with the invite. Unlike denyGame it leaves invite.denied
     * unchanged. A failure offers the same retry dialog as denyGame.
     */
    private void acceptGame(final GameInfo invite) {
        Prefs.addAchievment(ActivityLobby.this, 16);
        EasyTracker.getTracker().sendEvent("ui_action", "game", "accept_game", 0L);
        RequestManager.getInstance(this).makeRequest(
                new RequestUpdateGameStatus(me.getId(), invite, new com.android.volley.Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        switchToActivityWithGameInfo(ActivityChooseCategory.class, invite);
                    }
                }, new com.android.volley.Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        DialogUtils.showYesNoDialog(ActivityLobby.this, "Hoppla!", "Es gab einen Verbindungsfehler!",
                                "Wiederholen", "Abbrechen", new PositiveNegativeListener() {

                                    @Override
                                    public void itsDone(boolean positive) {
                                        if (positive) {
                                            acceptGame(invite);
                                        }
                                    }
                                });
                    }
                }));

    }

    /**
     * Tells the adapter that openGames changed and removes any loading dialog still open.
     * containerRequests is visible only while there are no open games: 0 open games shows it, 3
     * hide it.
     */
    private void fillOpenGames() {
        if (openGames.size() == 0) {
            findViewById(R.id.containerRequests).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.containerRequests).setVisibility(View.GONE);
        }
        gamesAdapter.notifyDataSetChanged();

        System.out.println("Removing loading dialog");
        DialogUtils.removeLoadingDialog();

    }

    /**
     * Builds a row for a finished game. The opponent is character2 when me is user1, and
     * character1 otherwise. The scores come from the game's Statistics, or stay 0:0 when there are
     * none. The row shows the opponent, the score as mine:theirs, a result label and an opponent
     * avatar chosen by the outcome. Tapping it opens the in-game statistics without triggering a
     * reload on return.
     */
    private View fillFinishedGame(final GameInfo gameInfo) {
        View v = LayoutInflater.from(this).inflate(R.layout.open_game_button, null);

        final TextView txtInfo = (TextView) v.findViewById(R.id.txtGameInfo);
        TextView txtInfo1 = (TextView) v.findViewById(R.id.txtGameInfo1);
        TextView txtScore = (TextView) v.findViewById(R.id.txtGameInfoScore);
        TextView txtWhen = (TextView) v.findViewById(R.id.txtWhen);
        TextView txtRound = (TextView) v.findViewById(R.id.txtRound);
        txtRound.setVisibility(View.GONE);
        FontUtil.setFontNormal(txtWhen);

        txtWhen.setText(gameInfo.age);
        FontUtil.setFontBold(txtInfo1);
        FontUtil.setFontNormal(txtScore);
        FontUtil.setFontBold(txtInfo);
        long score = 0;
        long scoreOther = 0;
        String nickOther;
        long otherID;
        int avatarTypeOther;
        if (me.getId() == gameInfo.user1) {
            nickOther = gameInfo.character2.getName();
            otherID = gameInfo.character2.getId();
            avatarTypeOther = gameInfo.character2.getType();

        } else {
            nickOther = gameInfo.character1.getName();
            avatarTypeOther = gameInfo.character1.getType();
            otherID = gameInfo.character1.getId();
        }
        Statistics stats = gameInfo.getStats();
        if (stats != null) {
            score = stats.getScore(me.getId());
            scoreOther = stats.getScore(otherID);
        }
        // Avatar index by outcome: 2 when the player leads, 1 when behind, 0 on a tie. For
        // example, 30:20 uses index 2.
        if (score > scoreOther) {
            ((ImageView) v.findViewById(R.id.imgAvatar2)).setImageResource(Character.CHARACTERS.get(avatarTypeOther)[2]);
        } else if (score < scoreOther) {
            ((ImageView) v.findViewById(R.id.imgAvatar2)).setImageResource(Character.CHARACTERS.get(avatarTypeOther)[1]);
        } else {
            ((ImageView) v.findViewById(R.id.imgAvatar2)).setImageResource(Character.CHARACTERS.get(avatarTypeOther)[0]);
        }
        // Achievement 18 is recorded when the player scored 0, then 13, 17 or 12 for a win, loss
        // or tie. The adapter builds the row on each getView, so these calls repeat whenever the
        // row is drawn.
        if (score == 0) {
            Prefs.addAchievment(this, 18);
        }
        txtScore.setText(nickOther);
        txtInfo1.setText(score + ":" + scoreOther);
        if (score > scoreOther) {
            txtInfo.setText("Gewonnen!");
            Prefs.addAchievment(this, 13);

        } else if (score < scoreOther) {
            txtInfo.setText("Niederlage");
            Prefs.addAchievment(this, 17);
        } else {
            txtInfo.setText("Unentschieden");
            Prefs.addAchievment(this, 12);
        }
        v.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Prefs.playPop(ActivityLobby.this);
                Intent i = new Intent(ActivityLobby.this, ActivityInGameStatistics.class);
                i.putExtra("gameInfo", gameInfo);
                startActivityForResult(i, REQUEST_CODE_DO_NOT_RELOAD);
            }
        });

        return v;
    }

    /**
     * Builds a row for a running game, showing the round, the opponent, the score and whose turn
     * it is. Only the player whose turn it is gets a path into the game; other taps open the
     * statistics screen.
     */
    private View fillOpenGame(final GameInfo gameInfo) {
        View v = LayoutInflater.from(this).inflate(R.layout.open_game_button, null);

        final TextView txtInfo = (TextView) v.findViewById(R.id.txtGameInfo);
        TextView txtInfo1 = (TextView) v.findViewById(R.id.txtGameInfo1);
        TextView txtWhen = (TextView) v.findViewById(R.id.txtWhen);
        TextView txtRound = (TextView) v.findViewById(R.id.txtRound);
        FontUtil.setFontNormal(txtWhen);
        FontUtil.setFontNormal(txtRound);
        txtWhen.setText(gameInfo.age);
        // gameStep is shown out of 4, so step 2 reads as round 2 of 4; step 0 is relabeled as a
        // new game.
        txtRound.setText("Runde\n" + gameInfo.gameStep + " von 4");
        if (gameInfo.gameStep == 0) {
            txtRound.setText("Neues Spiel");
        }

        TextView txtScore = (TextView) v.findViewById(R.id.txtGameInfoScore);
        FontUtil.setFontBold(txtInfo1);
        FontUtil.setFontBold(txtInfo);
        FontUtil.setFontNormal(txtScore);
        boolean isEnabled = false;
        long score = 0;
        long scoreOther = 0;
        long idOther;
        String nickOther;
        int avatarTypeOther;
        if (me.getId() == gameInfo.user1) {
            idOther = gameInfo.character2.getId();
            nickOther = gameInfo.character2.getName();
            avatarTypeOther = gameInfo.character2.getType();

        } else {
            // A game with no character1 falls back to an empty name, id 0 and avatar type 0, so
            // the score lookup and avatar still work.
            if (gameInfo.character1 != null) {
                nickOther = gameInfo.character1.getName();
                idOther = gameInfo.character1.getId();
                avatarTypeOther = gameInfo.character1.getType();
            } else {
                nickOther = "";
                idOther = 0;
                avatarTypeOther = 0;
            }
        }
        Statistics stats = gameInfo.getStats();
        if (stats != null) {
            score = stats.getScore(me.getId());
            scoreOther = stats.getScore(idOther);
        }
        if (score > scoreOther) {
            ((ImageView) v.findViewById(R.id.imgAvatar2)).setImageResource(Character.CHARACTERS.get(avatarTypeOther)[2]);
        } else if (score < scoreOther) {
            ((ImageView) v.findViewById(R.id.imgAvatar2)).setImageResource(Character.CHARACTERS.get(avatarTypeOther)[1]);
        } else {
            ((ImageView) v.findViewById(R.id.imgAvatar2)).setImageResource(Character.CHARACTERS.get(avatarTypeOther)[0]);
        }
        // It is the player's turn only when movingUser equals me's id. That also enables the row's
        // path into the game and animates the label colors.
        if (me.getId() != gameInfo.movingUser) {
            txtInfo.setText(nickOther + " spielt");
        } else {
            isEnabled = true;
            txtInfo.setText("Du bist dran");
            ScreenUtils.animateColors(txtInfo, this);
        }
        txtScore.setText(nickOther);
        txtInfo1.setText(score + ":" + scoreOther);
        final boolean isEnabledFinal = isEnabled;
        v.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Prefs.playPop(ActivityLobby.this);
                // With no questions yet the player picks a category first; with questions the
                // statistics screen opens with intoGame set. A row where it is not the player's
                // turn opens the same screen without that flag.
                if (isEnabledFinal) {
                    // no questions yet means the player has to pick a category first
                    if (gameInfo.questions == null || gameInfo.questions.size() == 0) {
                        switchToActivityWithGameInfo(ActivityChooseCategory.class, gameInfo);
                    } else {
                        Intent i = new Intent(ActivityLobby.this, ActivityInGameStatistics.class);
                        i.putExtra("gameInfo", gameInfo);
                        i.putExtra("intoGame", true);
                        startActivity(i);
                    }
                } else {
                    Intent i = new Intent(ActivityLobby.this, ActivityInGameStatistics.class);
                    i.putExtra("gameInfo", gameInfo);
                    startActivity(i);
                }
            }
        });

        return v;
    }

    /**
     * Sends a GET to the add-friend URL with id and uid query parameters, and shows a confirmation
     * dialog when the server answers.
     */
    private void addFriend(long id, long otherID) {
        SimpleGetRequest request = new SimpleGetRequest(Prefs.URL_ADD_FRIEND + "?id=" + id
                + "&uid=" + otherID, new com.android.volley.Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                DialogUtils.showDialog(ActivityLobby.this, "Freund hinzugef\u00fcgt.");
            }
        });
        RequestManager.getInstance(this).makeRequest(request);
    }

    /**
     * Same as addFriend but against the remove-friend URL, with its own confirmation text.
     */
    private void removeFriend(long id, long otherID) {
        SimpleGetRequest request = new SimpleGetRequest(Prefs.URL_REMOVE_FRIEND + "?id="
                + id + "&uid=" + otherID, new com.android.volley.Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                DialogUtils.showDialog(ActivityLobby.this, "Freund entfernt.");

            }
        });
        RequestManager.getInstance(this).makeRequest(request);
    }

    /**
     * Appends one row per incoming request to containerRequests; callers clear the container
     * first. The opponent and score sides follow the same user1 test as the game rows, but the
     * scores come from GameInfo's score1 and score2 fields; with me as user2, score2 is the
     * player's own. Tapping a row opens the game intro with that request.
     */
    protected void fillGameRequests() {
        for (final GameInfo gameInfo : gameRequests) {
            View v = LayoutInflater.from(this).inflate(R.layout.open_game_button_request, null);
            TextView txtInfo = (TextView) v.findViewById(R.id.txtGameInfo);
            TextView txtWhen = (TextView) v.findViewById(R.id.txtWhen);
            FontUtil.setFontNormal(txtWhen);
            txtWhen.setText(gameInfo.age);
            FontUtil.setFontNormal(txtInfo);
            String nickOther;
            int avatarTypeOther;
            long score;
            long scoreOther;
            if (me.getId() == gameInfo.user1) {

                nickOther = gameInfo.character2.getName();
                avatarTypeOther = gameInfo.character2.getType();
                score = gameInfo.score1;
                scoreOther = gameInfo.score2;
            } else {
                nickOther = gameInfo.character1.getName();
                avatarTypeOther = gameInfo.character1.getType();
                score = gameInfo.score2;
                scoreOther = gameInfo.score1;
            }
            if (score > scoreOther) {
                ((ImageView) v.findViewById(R.id.imgAvatar2)).setImageResource(Character.CHARACTERS
                        .get(avatarTypeOther)[2]);
            } else if (score < scoreOther) {
                ((ImageView) v.findViewById(R.id.imgAvatar2)).setImageResource(Character.CHARACTERS
                        .get(avatarTypeOther)[1]);
            } else {
                ((ImageView) v.findViewById(R.id.imgAvatar2)).setImageResource(Character.CHARACTERS
                        .get(avatarTypeOther)[0]);
            }
            txtInfo.setText(nickOther + " fordert Dich heraus");
            v.setEnabled(true);
            containerRequests.addView(v);
            v.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Prefs.playPop(ActivityLobby.this);
                    switchToActivityWithGameInfo(ActivityGameIntro.class, gameInfo);

                }
            });
        }
    }

    /**
     * Plays the alpha_fade_in animation resource on the given view.
     */
    private void fadeInView(View v) {
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.alpha_fade_in);
        v.startAnimation(anim);

    }

    /**
     * Runs after each resume. On first login it offers the tutorial instead of reloading, and
     * loads games only if the tutorial is declined. Otherwise it reloads when reload is true and
     * then sets reload back to true for the next resume. It also clears showAd on the open games,
     * turns queued scores into toasts and a server update, reattaches the GCM reference and
     * fetches the categories when none are loaded.
     */
    @Override
    protected void onPostResume() {
        if (Prefs.isFirstLogin(this)) {
            // Cleared so the reload block below is skipped while the welcome dialog is up.
            reload = false;
            DialogUtils.showYesNoDialog(this, "Herzlich Willkommen bei " + getString(R.string.app_name) + "!",
                    "M\u00f6chtest du zur Orientierung erst einmal eine Anleitung ansehen? Falls nicht, kannst du sie sp\u00e4ter jederzeit \u00fcber das Einstellungs-Symbol erreichen.",
                    "Anleitung ansehen", "Nein Danke",
                    new PositiveNegativeListener() {

                        @Override
                        public void itsDone(boolean positive) {
                            if (positive) {
                                ActivityLobby.this.switchToActivity(ActivityTutorial.class);
                            } else {
                                loadGames();
                            }

                        }
                    });
        }
        // onActivityResult runs before the resume, so its decision for the returning screen is
        // already stored in reload here.
        if (reload) {
            System.out.println("RELOADING...");

            gamesAdapter.notifyDataSetInvalidated();
            loadGames();
        }
        gamesAdapter.notifyDataSetChanged();
        for (GameInfo g : openGames) {
            g.showAd = false;
        }
        checkAchievementsAndScores();
        reload = true;
        GCMIntentService.updateActivity = this;
        System.out.println("RESUMED!");
        if (Prefs.CATEGORIES == null || Prefs.CATEGORIES.size() == 0) {

            SimpleGetRequest request = new SimpleGetRequest(Prefs.URL_GET_CATEGORIES,
                    new com.android.volley.Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {
                            // A missing or short reply, under 20 characters, shows an error
                            // dialog, and the reply is parsed into CATEGORIES either way.
                            if (response == null || response.length() < 20) {
                                DialogUtils
                                        .showDialog(ActivityLobby.this.getApplicationContext(),
                                                "Interner Fehler! Bitte starte die App neu, sonst kann es zu Fehlern kommen!");
                            }
                            Prefs.CATEGORIES = StringUtil.jsonToCategories(response);

                        }
                    });
            RequestManager.getInstance(getApplicationContext()).makeRequest(request);
        }

        super.onPostResume();
    }

    /**
     * Asks the server to join or create a random game for me, and removes the search dialog in
     * both outcomes. An empty array means no opponent is free right now. Otherwise the first
     * element is parsed, and games reload only if it parses; the parsed GameInfo is discarded, and
     * the game reaches the list through loadGames.
     */
    protected void loadOrCreateRandomGame() {
        RequestCreateOrJoinRandomGame request = new RequestCreateOrJoinRandomGame(me,
                new com.android.volley.Response.Listener<JSONArray>() {

                    @Override
                    public void onResponse(JSONArray response) {
                        DialogUtils.removeLoadingDialog();
                        if (response.length() == 0) {
                            DialogUtils
                                    .showDialog(
                                            ActivityLobby.this,
                                            "Es ist leider gerade kein Spieler frei. Sobald wir einen Gegner gefunden haben, wirst du benachrichtigt.");
                        } else {
                            try {
                                StringUtil.jsonToGameInfo(response.getJSONObject(0));
                                loadGames();
                                gamesAdapter.notifyDataSetChanged();

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }

                    }
                }, new com.android.volley.Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        DialogUtils.removeLoadingDialog();
                        Toast.makeText(ActivityLobby.this, "Verbindungsfehler.", Toast.LENGTH_SHORT).show();
                        error.printStackTrace();

                    }
                });
        RequestManager.getInstance(this).makeRequest(request);
    }

    /**
     * Reports the Facebook id for me's id to the server with a GET carrying uid and fbid; the
     * reply is ignored.
     */
    private void registerOrLoginFacebookUser(GraphUser user) {
        System.out.println("PUSH FB ID TO SERVER");
        String fbid = user.getId();
        SimpleGetRequest request = new SimpleGetRequest(Prefs.URL_REGISTER_FACEBOOK_ID + "?uid="
                + me.getId() + "&fbid=" + fbid, new com.android.volley.Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
            }
        });
        RequestManager.getInstance(this).makeRequest(request);

    }

    /**
     * Hands every result to the active Facebook session first, ignoring any exception from it,
     * then applies the lobby's own codes. REQUEST_CODE_DO_NOT_RELOAD clears reload for the next
     * onPostResume, unless the result code is 1337, which sets it back. Storing the ad-free flag
     * here does not change the banner already on screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent data) {
        try {
            Session.getActiveSession().onActivityResult(this, requestCode, responseCode, data);
        } catch (Exception e) {
        }
        if (requestCode == REQUEST_CODE_DO_NOT_RELOAD) {
            System.out.println("RETURN CODE RECIEVED!");
            reload = false;
        }
        if (requestCode == REQUEST_CODE_DO_NOT_RELOAD && responseCode == 1337) {
            System.out.println("RETURN CODE RECIEVED BUT RELOAD ANYWAY!");
            reload = true;
        }
        // result of the purchase flow started in startBuyIntent
        if (requestCode == 1001 && responseCode == Activity.RESULT_OK) {
            Prefs.savePurchasedAdFree(true, this);

        }
    }

    /**
     * Stores the active Facebook session in the saved-state bundle alongside the activity's own
     * state.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Session session = Session.getActiveSession();
        Session.saveSession(session, outState);
    }

    /**
     * Turns score entries queued in Prefs.scores into toasts and one server update. Type 1 entries
     * count eight times toward the online total, and type 2 entries count once toward training.
     * For example, online scores 5 and 3 plus a training score of 7 give 64 online and 7 training.
     * The server's reply is read as the totals; it drives the threshold achievements and is added
     * to the selected character's scores.
     */
    private void checkAchievementsAndScores() {
        scoreOnline = 0;
        scoreTraining = 0;
        for (Score score : Prefs.scores) {
            if (score.type == 1) {
                scoreOnline += (score.score * 8);
            } else if (score.type == 2) {
                scoreTraining += score.score;
            }
        }

        if (scoreOnline > 0) {
            Toast.makeText(this, "Super! Deinem Highscore wurden " + scoreOnline + " Punkte hinzugef\u00fcgt! Weiter so!",
                    Toast.LENGTH_SHORT).show();
        }
        if (scoreTraining > 0) {
            Toast.makeText(this, "Training beendet: " + scoreTraining + " Punkte!", Toast.LENGTH_SHORT).show();
        }
        // Cleared here so the same entries are not counted again on the next resume.
        Prefs.scores.clear();

        // The request is sent only when at least one total is above zero.
        if (scoreOnline > 0 || scoreTraining > 0) {

            me = Prefs.getSelectedCharacter(this);
            SimpleGetRequest request = new SimpleGetRequest(Prefs.URL_ADD_SCORE + "?uid="
                    + me.getId() + "&score_online=" + scoreOnline + "&score_training=" + scoreTraining,
                    new com.android.volley.Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject scoreObj = new JSONObject(response);
                                // From here on, the fields hold the server's values instead of the
                                // locally summed ones.
                                scoreOnline = scoreObj.getLong("score_online");
                                scoreTraining = scoreObj.getLong("score_training");
                                // Every threshold at or below the total adds its achievement. For
                                // example, 12000 adds achievements 4, 5, 6 and 7.
                                if (scoreOnline >= 100) {
                                    Prefs.addAchievment(ActivityLobby.this, 4);
                                }
                                if (scoreOnline >= 1000) {
                                    Prefs.addAchievment(ActivityLobby.this, 5);
                                }
                                if (scoreOnline >= 5000) {
                                    Prefs.addAchievment(ActivityLobby.this, 6);
                                }
                                if (scoreOnline >= 10000) {
                                    Prefs.addAchievment(ActivityLobby.this, 7);
                                }
                                if (scoreOnline >= 50000) {
                                    Prefs.addAchievment(ActivityLobby.this, 8);
                                }
                                if (scoreOnline >= 100000) {
                                    Prefs.addAchievment(ActivityLobby.this, 9);
                                }
                                if (scoreOnline >= 200000) {
                                    Prefs.addAchievment(ActivityLobby.this, 10);
                                }
                                if (scoreOnline >= 500000) {
                                    Prefs.addAchievment(ActivityLobby.this, 11);
                                }

                                // The character Prefs returns gets its old online and training
                                // scores plus the values from the reply.
                                Prefs.getSelectedCharacter(ActivityLobby.this).setScore(
                                        Prefs.getSelectedCharacter(ActivityLobby.this).getScore() + scoreOnline);

                                Prefs.getSelectedCharacter(ActivityLobby.this).setScoreTraining(
                                        Prefs.getSelectedCharacter(ActivityLobby.this).getScoreTraining()
                                                + scoreTraining);
                                // Reset so the next check starts summing from zero.
                                scoreOnline = 0;
                                scoreTraining = 0;

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
            RequestManager.getInstance(this).makeRequest(request);
        }

    }

    /**
     * Slides an achievement banner down into the lobby and back out, then removes it. Nothing
     * happens when Prefs.hasAchievement, called with true, reports the achievement. offset delays
     * the start so several banners can run in sequence.
     */
    private void showAchievement(Achievement a, int offset) {
        if (!Prefs.hasAchievement(this, a, true)) {

            final View noti = LayoutInflater.from(this).inflate(R.layout.notification_achievement, null);
            FontUtil.setFontBold(noti.findViewById(R.id.txtFriendName));
            FontUtil.setFontIcon(noti.findViewById(R.id.imgFriend));
            ((TextView) noti.findViewById(R.id.txtFriendName)).setText("Erfolg erreicht:\n" + a.title);
            ((TextView) noti.findViewById(R.id.imgFriend)).setText(R.string.icon_trophy);

            // The animation needs the banner's measured size, so it is built in the first layout
            // pass after addView. The listener removes itself so it runs only once.
            noti.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    noti.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    int heightPixels = ActivityLobby.this.getResources().getDisplayMetrics().heightPixels;
                    int w = ActivityLobby.this.getResources().getDisplayMetrics().widthPixels;

                    // slide in from above, centered horizontally, then reverse back out
                    TranslateAnimation anim = new TranslateAnimation(w / 2 - noti.getWidth() / 2, w / 2 - noti.getWidth() / 2,
                            -noti.getHeight(), noti.getHeight());
                    // The x offset stays at the centered position: a width of 1080 and a banner of
                    // 600 give 240. y runs from one banner height above to one height below. A
                    // single reversed repeat slides it back, for two seconds in total after the
                    // offset.
                    anim.setDuration(1000);
                    anim.setStartOffset(offset);
                    anim.setInterpolator(new OvershootInterpolator());
                    anim.setRepeatCount(1);
                    anim.setRepeatMode(Animation.REVERSE);
                    noti.startAnimation(anim);
                    anim.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            ((RelativeLayout) ActivityLobby.this.findViewById(R.id.containerLobby)).removeView(noti);

                        }
                    });
                }
            });

            ((RelativeLayout) findViewById(R.id.containerLobby)).addView(noti);
        }
    }

    /**
     * Starts the given activity with no extras and no request code, so returning to the lobby
     * reloads the games.
     */
    protected void switchToActivity(Class clazz) {

        Intent i = new Intent(this, clazz);

        startActivity(i);
    }

    /**
     * The user list goes through the static ActivityFriendPicker.userList instead of the intent,
     * so it has to be set before startActivity.
     */
    protected void switchToFriendPickerActivity(List<GraphUser> users) {

        Intent i = new Intent(this, ActivityFriendPicker.class);
        ActivityFriendPicker.userList = users;

        startActivity(i);
    }

    /**
     * Starts the activity with the category and amount under the cat and amount extras.
     */
    protected void switchToActivityWithCategoryAndAmount(Class clazz, int category, int amount) {

        Intent i = new Intent(this, clazz);
        i.putExtra("cat", category);
        i.putExtra("amount", amount);
        startActivity(i);

    }

    /**
     * Passes the game under the gameInfo extra, the same key the row click handlers use.
     */
    protected void switchToActivityWithGameInfo(Class clazz, GameInfo gameInfo) {
        Intent i = new Intent(this, clazz);
        i.putExtra("gameInfo", gameInfo);
        startActivity(i);

    }

    /**
     * Static, so the count of finished loads keeps growing across lobby instances for as long as
     * the process lives; loadGames uses it to time the premium prompt.
     */
    public static int refreshCount = 0;
    /**
     * True means the next onPostResume reloads the games. onActivityResult and the first-login
     * path clear it for a single resume.
     */
    private boolean reload = true;

    /**
     * Plays the ring sound and reloads the games. runOnUiThread lets a caller on any thread
     * trigger this.
     */
    public void updateUI() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Prefs.playRing(ActivityLobby.this);
                loadGames();

            }
        });

    }

    /**
     * Adapter over the static openGames list; it holds no items of its own. Each getView builds a
     * new row without reusing convertView. A gameStep above 4 picks the finished-game row: step 5
     * counts as finished, while steps 0 to 4 are running games.
     */
    private class OpenGamesAdapter extends ArrayAdapter<GameInfo> {
        public OpenGamesAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        @Override
        public int getCount() {
            return openGames.size();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            GameInfo gameInfo = openGames.get(position);
            if (gameInfo.gameStep > 4) {
               return fillFinishedGame(gameInfo);
            } else {
             return fillOpenGame(gameInfo);
            }
        }

    }

    /**
     * Billing connection. Connecting sets mService and immediately checks the owned purchases;
     * disconnecting sets it back to null.
     */
    private ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
            queryInAppPurchases();
        }
    };

    final int RC_RESOLVE = 5000, RC_UNUSED = 5001;
}
