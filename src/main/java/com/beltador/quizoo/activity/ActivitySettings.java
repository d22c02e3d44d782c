/*
 * Settings screen that binds the Play Store in-app billing service, wires each button to an
 * analytics event plus navigation, a dialog or a purchase, and keeps sound and notification
 * checkboxes in sync with Prefs. The billing binding is asynchronous, so mService is filled in
 * later by mServiceConn and is cleared again on disconnect. Both purchase buttons send the same
 * buy request with request code 1001, and onActivityResult turns a successful result into the
 * saved ad-free flag. The sound listener also drives the MusicService held in the inherited mServ,
 * and the notification listener writes flags into the selected character stored in Prefs.
 */
package com.beltador.quizoo.activity;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.android.vending.billing.IInAppBillingService;
import com.android.volley.Response;
import com.android.volley.SimpleGetRequest;
import com.beltador.quizoo.Prefs;
import com.beltador.quizoo.R;
import com.beltador.quizoo.RequestManager;
import com.beltador.utils.DialogUtils;
import com.beltador.utils.FontUtil;
import com.beltador.utils.StringUtil;
import com.beltador.utils.listeners.PositiveNegativeListener;
import com.google.analytics.tracking.android.EasyTracker;

public class ActivitySettings extends DYActionBarActivity {

	private CheckBox	checkSoundFX;
	private CheckBox	checkSoundNoti;
	private CheckBox	checkSoundMusic;
	/**
	 * One listener is shared by all three sound boxes, and it rewrites all three prefs from their
	 * current states whichever box changed.
	 */
	private CompoundButton.OnCheckedChangeListener checkSound;
	
	private CheckBox												checkInvite;
	private CheckBox												checkMsg;
	private CheckBox												checkReihe;
	/**
	 * Shared by the three notification boxes; like checkSound, it saves all three flags on any
	 * change.
	 */
	private CompoundButton.OnCheckedChangeListener checkNoti;
	/**
	 * Selected character from Prefs; it is passed to the statistics screen, supplies the uid for
	 * feedback, and is reloaded by the notification listener.
	 */
	private com.beltador.quizoo.Character me;
	
	/**
	 * Null until onServiceConnected runs and again after a disconnect; the purchase handlers call
	 * it directly.
	 */
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = IInAppBillingService.Stub.asInterface(service);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionBarTitle("Einstellungen");
		setContentView(R.layout.activity_settings);
		
		// The explicit package limits the bind to the Play Store app; the connection arrives later
		// through mServiceConn, and onDestroy unbinds it.
		bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), mServiceConn, Context.BIND_AUTO_CREATE);
		
		me = Prefs.getSelectedCharacter(this);
		
	    findViewById(R.id.btnRate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EasyTracker.getTracker().sendEvent("ui_action", "button_press", "rate_app", 0L);
				rateApp();
			}
		});
	    
	    findViewById(R.id.btnTutorial).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EasyTracker.getTracker().sendEvent("ui_action", "button_press", "show_tutorial", 0L);
				Intent i = new Intent(ActivitySettings.this, ActivityTutorial.class);
				startActivity(i);
			}
		});
		
	    findViewById(R.id.btnLicenses).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EasyTracker.getTracker().sendEvent("ui_action", "button_press", "show_licenses", 0L);
				DialogUtils.showDialog(ActivitySettings.this, "Lizenzen/Credits", getString(R.string.licenses));
			}
		});

	    findViewById(R.id.btnEditFriends).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EasyTracker.getTracker().sendEvent("ui_action", "button_press", "edit_friends", 0L);
				Intent i = new Intent(ActivitySettings.this, ActivityFriendPickerInGame.class);
				i.putExtra("editFriends", true);
				startActivity(i);
			}
		});
		
	    findViewById(R.id.btnEditProfile).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EasyTracker.getTracker().sendEvent("ui_action", "button_press", "change_profile", 0L);
				editProfile();
			}
		});
	    
	    findViewById(R.id.btnInvite).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EasyTracker.getTracker().sendEvent("ui_action", "button_press", "invite_friends", 0L);
				sendInvite();
			}
		});
		
	    findViewById(R.id.btnCritic).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EasyTracker.getTracker().sendEvent("ui_action", "button_press", "send_feedback", 0L);
				sendCritic();
			}
		});

	    findViewById(R.id.btnStats).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EasyTracker.getTracker().sendEvent("ui_action", "button_press", "statistics", 0L);
				// Statistics are only for buyers of the ad-free item; everyone else gets the
				// purchase offer instead.
				if(!Prefs.hasPurchasedAdFree(ActivitySettings.this)){
					DialogUtils.showYesNoDialog(ActivitySettings.this, "PREMIUM", getString(R.string.go_premium), "Freischalten", "Nein danke", new PositiveNegativeListener() {
						@Override
						public void itsDone(boolean positive) {
							Prefs.playPop(ActivitySettings.this);
							if(positive){
								EasyTracker.getTracker().sendView("RemoveBannerOnStatistics");
								try {
									// In-app billing API version 3, product "werbung_entfernen" of
									// type "inapp"; the returned bundle holds the purchase flow
									// under "BUY_INTENT".
									Bundle bundle = mService.getBuyIntent(3, getPackageName(), "werbung_entfernen", "inapp", "adsiojasdflkmsdfmklasNORAoiasjdoifjasdfoi");
									PendingIntent pendingIntent = bundle.getParcelable("BUY_INTENT");
									// Request code 1001 is what onActivityResult checks; the three
									// zeros are the fill-in flags mask, flags values and extra
									// flags.
									startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
								} catch (RemoteException e) {
									e.printStackTrace();
								} catch (IntentSender.SendIntentException e) {
									e.printStackTrace();
								}
							}
						}
					});
				} else {
					EasyTracker.getTracker().sendEvent("ui_action", "button_press", "statistics_me", 0L);
					Intent i = new Intent(ActivitySettings.this, ActivityStatistics.class);
					i.putExtra("user", me);
					startActivity(i);
				}
			}
		});
	    
	    findViewById(R.id.btnAddQuestion).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EasyTracker.getTracker().sendEvent("ui_action", "button_press", "create_question", 0L);
				EasyTracker.getTracker().sendView("CreateQuestion");
				// Clears the static question field before opening the editor, so it does not start
				// with a question left from an earlier launch.
				ActivityUpdateQuestion.question = null;
				switchToActivity(ActivityUpdateQuestion.class);
			}
		});
	    
	    // Hides the button after a purchase; its listener is still attached below, but a gone view
	    // receives no clicks.
	    if(Prefs.hasPurchasedAdFree(this)){
			findViewById(R.id.btnRemoveAds).setVisibility(View.GONE);
		}
		
	    findViewById(R.id.btnRemoveAds).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EasyTracker.getTracker().sendEvent("ui_action", "button_press", "remove_ads_settings", 0L);
				try {
					Bundle bundle = mService.getBuyIntent(3, getPackageName(), "werbung_entfernen", "inapp", "adsiojasdflkmsdfmklasNORAoiasjdoifjasdfoi");
					PendingIntent pendingIntent = bundle.getParcelable("BUY_INTENT");
					startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
				} catch (RemoteException e) {
					e.printStackTrace();
				} catch (IntentSender.SendIntentException e) {
					e.printStackTrace();
				}
			}
		});
		
		
		FontUtil.setFontNormal(findViewById(R.id.txtNotiInfo));
		FontUtil.setFontNormal(findViewById(R.id.checkNotiMsg));
		FontUtil.setFontNormal(findViewById(R.id.checkNotiReihe));
		FontUtil.setFontNormal(findViewById(R.id.CheckNotiInvite));
		
		FontUtil.setFontNormal(findViewById(R.id.txtSoundInfo));
		FontUtil.setFontNormal(findViewById(R.id.checkSoundFX));
		FontUtil.setFontNormal(findViewById(R.id.checkSoundMusic));
		FontUtil.setFontNormal(findViewById(R.id.checkSoundNotify));
		
		// Sounds
		{
			checkSoundFX = (CheckBox) findViewById(R.id.checkSoundFX);
			checkSoundNoti = (CheckBox) findViewById(R.id.checkSoundNotify);
			checkSoundMusic = (CheckBox) findViewById(R.id.checkSoundMusic);
			
			// States are set before the listener is attached, so this initial load neither plays
			// the pop sound nor writes the prefs back.
			checkSoundFX.setChecked(Prefs.playSFX(this));
			checkSoundMusic.setChecked(Prefs.playMusic(this));
			checkSoundNoti.setChecked(Prefs.playNoti(this));
			
			checkSound = new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					Prefs.playPop(ActivitySettings.this);
					Prefs.setPlayMusic(checkSoundMusic.isChecked(), ActivitySettings.this);
					// mServ comes from the base class and stays null until MusicService is bound;
					// in that case only the preference is saved. Both branches call stopMusic2, so
					// only the main track is ever resumed here.
					if(!checkSoundMusic.isChecked()){
						if(mServ != null){
							mServ.stopMusic();
							mServ.stopMusic2();
						}
					} else {
						if(mServ != null){
							mServ.resumeMusic();
							mServ.stopMusic2();
						}
					}
					Prefs.setPlayFX(checkSoundFX.isChecked(), ActivitySettings.this);
					Prefs.setPlayNoti(checkSoundNoti.isChecked(), ActivitySettings.this);
				}
			};
			checkSoundFX.setOnCheckedChangeListener(checkSound);
			checkSoundMusic.setOnCheckedChangeListener(checkSound);
			checkSoundNoti.setOnCheckedChangeListener(checkSound);
		}
		
		// Notifications
		{
			checkInvite = (CheckBox) findViewById(R.id.CheckNotiInvite);
			checkMsg = (CheckBox) findViewById(R.id.checkNotiMsg);
			checkReihe = (CheckBox) findViewById(R.id.checkNotiReihe);
			
			// The character is read a second time here, replacing the value loaded near the top of
			// onCreate.
			me = Prefs.getSelectedCharacter(this);
			
			// As with the sound boxes, this happens before the listener is set, so loading the
			// values does not save them again.
			checkInvite.setChecked(me.notiInv);
			checkMsg.setChecked(me.notiMsg);
			checkReihe.setChecked(me.notiGame);
			
			checkNoti = new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Re-reads the stored character, so only the three notification flags change
					// and every other field keeps its stored value before it is saved back.
					me = Prefs.getSelectedCharacter(ActivitySettings.this);
					
					// The label carries the toggled box's new state, e.g.
					// "change_notification_false" when a box is unticked.
					EasyTracker.getTracker().sendEvent("ui_action", "game", "change_notification_" + isChecked, 0L);
					
					me.notiGame = checkReihe.isChecked();
					me.notiInv = checkInvite.isChecked();
					me.notiMsg = checkMsg.isChecked();
					
					Prefs.setSelectedCharacter(ActivitySettings.this, me);
				}
			};
			checkInvite.setOnCheckedChangeListener(checkNoti);
			checkMsg.setOnCheckedChangeListener(checkNoti);
			checkReihe.setOnCheckedChangeListener(checkNoti);
		}
	}
	
	protected void rateApp() {
	    EasyTracker.getTracker().sendView("RateApp");
	    
	    try{
			String appPackageName = getPackageName();
		    Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(
		    		"market://details?id=" +  appPackageName));
		    // NO_HISTORY keeps the store screen off the back stack once the user leaves it.
		    marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
		    		| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		    startActivity(marketIntent);
	    } catch (Exception e) {
	    	
	    }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful result for the purchase request sets the flag; a cancel or any other
		// request code leaves it unchanged.
		if (requestCode == 1001 && resultCode == RESULT_OK) {
			Prefs.savePurchasedAdFree(true, this);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	protected void sendInvite() {
	    EasyTracker.getTracker().sendView("InviteFriends");
	    EasyTracker.getTracker().sendEvent("ui_action", "button_press", "invite_friends_sertings", 0L);
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		String shareBody = getString(R.string.invite_text);
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.invite_subject));
		sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
		// The chooser lets the user pick any app that accepts plain-text ACTION_SEND.
		startActivity(Intent.createChooser(sharingIntent, "Einladen über..."));
	}
	
	private void sendCritic() {
	    EasyTracker.getTracker().sendView("SendIdea");
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("App Feedback");
		alert.setMessage("Die gefällt etwas nicht? Etwas funktioniert nicht? Dir fehlt eine Funktion? Wir freuen uns immer über Eure Ideen und werden alle guten Vorschläge umsetzen. Teile uns hier deine Gedanken mit:");

		// Set an EditText view to get user input 
		final EditText input = new EditText(this);
		alert.setView(input);

		alert.setPositiveButton("Senden", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		  String value = input.getText().toString();
			// Feedback goes out as a GET with the character id and the URL-encoded text; the
			// thank-you dialog appears only from the success listener, after the response arrives.
			SimpleGetRequest req = new SimpleGetRequest(Prefs.URL_ADD_CRITIC + "?uid=" + me.getId() + "&txt=" + StringUtil.urlEncode(value), new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					DialogUtils.showDialog(ActivitySettings.this, "Vielen Dank!");
				}
			});
			
			RequestManager.getInstance(ActivitySettings.this).makeRequest(req);
		  }
		});

		alert.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		  // Canceled.
		  }
		});

		alert.show();
	}
	
	private void editProfile() {
	    EasyTracker.getTracker().sendView("ChangeAvatar");
      switchToActivity(ActivityChooseCharacter.class);
	}

	/**
	 * Starts the given activity with no extras, so the target relies on static state such as
	 * ActivityUpdateQuestion.question.
	 */
	protected void switchToActivity(Class clazz) {
		Intent i = new Intent(ActivitySettings.this, clazz);
		startActivity(i);
	}
	
    @Override
    public void onDestroy()
    {
        super.onDestroy(); 
        // Releases only the billing connection; super.onDestroy in the base class unbinds the
        // music service.
        unbindService(mServiceConn);
    }
}
