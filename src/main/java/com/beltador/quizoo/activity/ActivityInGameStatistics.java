/*
 * Shows the summary screen of an online two-player quiz game, taken from the "gameInfo" intent
 * extra. It fills in a header with the round status, one box per player with avatar and score, and
 * one row per round with three answer indicators. onCreate works out whether the selected
 * character is user1 or user2 of the game, and from that derives the opponent, a score string and
 * the remove flag that removeGame sends. The buttons lead to deleting the game, a rematch
 * invitation, continuing into category choice or a question, adding a friend, chat and per-player
 * statistics. An in-app billing service is bound in onCreate and unbound in onDestroy, and it
 * backs the premium purchase dialog; a successful delete or rematch sets result 1337 before
 * finishing.
 */
package com.beltador.quizoo.activity;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.SimpleGetRequest;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.sdk.AppLovinSdk;
import com.beltador.quiz.requests.RequestCreateOnlineGame;
import com.beltador.quizoo.Character;
import com.beltador.quizoo.GameInfo;
import com.beltador.quizoo.Prefs;
import com.beltador.quizoo.R;
import com.beltador.quizoo.RequestManager;
import com.beltador.quizoo.Round;
import com.beltador.quizoo.Statistics;
import com.beltador.quizoo.UserStats;
import com.beltador.utils.DialogUtils;
import com.beltador.utils.FontUtil;
import com.beltador.utils.ScreenUtils;
import com.beltador.utils.listeners.PositiveNegativeListener;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;

import org.json.JSONObject;

public class ActivityInGameStatistics extends GameActivity {

	/**
	 * Holds the billing interface only between onServiceConnected and onServiceDisconnected of
	 * mServiceConn; before the binding completes it is null, so showPremiumDialog depends on the
	 * connection having arrived.
	 */
	private IInAppBillingService mService;
	/**
	 * Receives one inflated row per round, appended by fillStatRow in round order 1 to 4.
	 */
	private LinearLayout containerStats;
	private GameInfo gameInfo;
	/**
	 * Assigned in fillStatistics to the opponent's stats box.
	 */
	private View otherBox;
	private Character me;
	private Character other;
	/**
	 * Score as seen from the viewer, own score first; for example, with score1 3, score2 5 and the
	 * viewer as user2 it becomes "5:3".
	 */
	private String stand;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requires the starting intent to carry extras containing a "gameInfo" entry; without it
		// onCreate fails here.
		gameInfo = (GameInfo) getIntent().getExtras().get("gameInfo");
		setContentView(R.layout.activity_game_stats);

		// The intent is given the store package so the bind targets that app's billing service;
		// the connection is delivered later through mServiceConn.
		bindService(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				mServiceConn, Context.BIND_AUTO_CREATE);

		EasyTracker.getTracker().sendView("ShowGameStatistics");
		
		AppLovinSdk.initializeSdk(this);
		containerStats = (LinearLayout) findViewById(R.id.containerRounds);
		// Ads are considered only for users without the ad-free purchase; gameInfo.showAd then
		// decides between showing the interstitial plus the remove-ad button, or hiding that
		// button.
		if (!Prefs.hasPurchasedAdFree(this)) {
			if (gameInfo.showAd) {
				findViewById(R.id.btnRemoveAd).setVisibility(View.VISIBLE);
				AppLovinInterstitialAd.show(this);
				
			} else {
				findViewById(R.id.btnRemoveAd).setVisibility(View.GONE);
			}
		}

		// The hint dialog appears only while Prefs reports the stats hint as not yet shown.
		if (Prefs.hasNotShownStatsHint(this)) {
			DialogUtils
					.showDialog(
							this,
							"JETZT NEU! Klicke oben auf die Namen der Spieler, um ihre persönliche Statistik einzusehen. So weißt du direkt, mit wem du es zu tun hast. ;-)");
		}
		FontUtil.setFontNormal(findViewById(R.id.btnContinue));
		FontUtil.setFontNormal(findViewById(R.id.btnRemoveAd));
		FontUtil.setFontNormal(findViewById(R.id.btnDelete));
		FontUtil.setFontNormal(findViewById(R.id.btnAgain));
		FontUtil.setFontNormal(findViewById(R.id.txtStatistics_header));

		me = Prefs.getSelectedCharacter(this);
		other = null;

		// Becomes 1 when the viewer is user1 and 2 otherwise, and is passed to the server as the
		// "remove" parameter when deleting.
		int remove = 0;

		// Any viewer whose id differs from user1 is treated as user2, so other and stand come from
		// the opposite side.
		if (gameInfo.user1 == me.getId()) {
			remove = 1;
			other = gameInfo.character2;
			stand = gameInfo.score1 + ":" + gameInfo.score2;
		} else {
			remove = 2;
			other = gameInfo.character1;
			stand = gameInfo.score2 + ":" + gameInfo.score1;
		}
		
		// A final copy is needed because the anonymous delete listener captures it.
		final int removeFinal = remove;
		
		// A gameStep above 4 means all four rounds are over, so rematch and delete appear and the
		// header shows the final result.
		if (gameInfo.gameStep > 4) {
			findViewById(R.id.btnAgain).setVisibility(View.VISIBLE);
			
			findViewById(R.id.btnDelete).setVisibility(View.VISIBLE);
			
			((TextView) findViewById(R.id.txtStatistics_header))
			.setText("Endergebnis");
		} else {
			findViewById(R.id.btnAgain).setVisibility(View.GONE);
			findViewById(R.id.btnDelete).setVisibility(View.GONE);
			String whoIstDran = me.getName();
			
			// Deleting mid-game is offered only while the opponent is the moving user, and the
			// header then names the opponent as the one whose turn it is.
			if (me.getId() != gameInfo.movingUser) {
				findViewById(R.id.btnDelete).setVisibility(View.VISIBLE);
				whoIstDran = other.getName();
			}
			
			((TextView) findViewById(R.id.txtStatistics_header))
					.setText("Zwischenstand in Runde " + gameInfo.gameStep
							+ "\n" + whoIstDran + " ist dran.");

			// When both players have answered the current round (answered1 + answered2 == 2), the
			// header changes to the standing after that round.
			if (gameInfo.answered1 + gameInfo.answered2 == 2) {
				((TextView) findViewById(R.id.txtStatistics_header))
				.setText("Zwischenstand nach Runde " + gameInfo.gameStep );
			}
			
		}

		// The opponent's statistics open for everyone, while the viewer's own statistics below
		// require the ad-free purchase and otherwise show the premium dialog.
		findViewById(R.id.statsOther)
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Prefs.playPop(ActivityInGameStatistics.this);
						EasyTracker.getTracker().sendEvent("ui_action",
								"button_press", "statistics_other", 0L);
						Intent i = new Intent(ActivityInGameStatistics.this,
								ActivityStatistics.class);
						i.putExtra("user", other);
						startActivity(i);
					}
				});

		findViewById(R.id.statsMe)
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Prefs.playPop(ActivityInGameStatistics.this);

						if (!Prefs.hasPurchasedAdFree(ActivityInGameStatistics.this)) {
							showPremiumDialog();
						} else {
							EasyTracker.getTracker().sendEvent("ui_action",
									"button_press", "statistics_me", 0L);
							Intent i = new Intent(ActivityInGameStatistics.this,
									ActivityStatistics.class);
							i.putExtra("user", me);
							startActivity(i);
						}

					}
				});

		findViewById(R.id.btnDelete).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						Prefs.playPop(ActivityInGameStatistics.this);

						DialogUtils
								.showYesNoDialog(
										ActivityInGameStatistics.this,
										"Spiel löschen",
										"Möchtest du dieses Spiel wirklich löschen?",
										"Ja, Löschen", "Nein",
										new PositiveNegativeListener() {

											@Override
											public void itsDone(boolean positive) {
												Prefs.playPop(ActivityInGameStatistics.this);

												if (positive) {
													
													// The game is dropped from the lobby list before the
													// server call; removeGame removes it again by id
													// once the server confirms.
													ActivityLobby.openGames.remove(gameInfo);
													removeGame(removeFinal);
												}

											}
										});

					}

				});
		
		((TextView) findViewById(R.id.btnAgain)).setText("Revanche");
		findViewById(R.id.btnAgain).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						Prefs.playPop(ActivityInGameStatistics.this);
						DialogUtils.showLoadingDialog(
								ActivityInGameStatistics.this, null,
								"Sende Einladung...");

						// The rematch invites the opponent; on success it awards achievement 15,
						// shows a toast, sets result 1337 and closes, and on failure it only
						// closes the loading dialog and shows a toast.
						RequestCreateOnlineGame request = new RequestCreateOnlineGame(
								me.getId(),
								other.getId(), new Listener<String>() {

									@Override
									public void onResponse(String response) {
										Prefs.addAchievment(ActivityInGameStatistics.this, 15);
										Toast.makeText(
												ActivityInGameStatistics.this,
												other.getName()
														+ " wurde eingeladen!",
												Toast.LENGTH_SHORT).show();
										DialogUtils.removeLoadingDialog();
										setResult(1337);
										finish();
									}
								}, new ErrorListener() {

									@Override
									public void onErrorResponse(
											VolleyError error) {
										DialogUtils.removeLoadingDialog();
										Toast.makeText(ActivityInGameStatistics.this, "Verbindungsfehler.", Toast.LENGTH_SHORT).show();
										error.printStackTrace();

									}
								});

						RequestManager.getInstance(
								ActivityInGameStatistics.this)
								.makeRequest(request);

					}
				});
		
		
		
		// Covers the purchased case, which the earlier ad branch leaves untouched.
		if (Prefs.hasPurchasedAdFree(this)) {
			findViewById(R.id.btnRemoveAd).setVisibility(View.GONE);
		}

		findViewById(R.id.btnRemoveAd).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						Prefs.playPop(ActivityInGameStatistics.this);

						if (!Prefs.hasPurchasedAdFree(ActivityInGameStatistics.this)) {
							showPremiumDialog();
						} 

					}
				});

		// Shows the add-friend button only for an opponent who is not already a friend;
		// fillStatistics applies the same rule again.
		if (other.isFriend()) {
			findViewById(R.id.btnAddFriend).setVisibility(View.GONE);
		} else {
			findViewById(R.id.btnAddFriend).setVisibility(View.VISIBLE);
		}

		// With the "intoGame" extra the continue button invites the player into play; if both have
		// answered, the next round is gameStep + 1, so gameStep 2 gives "STARTE RUNDE 3 von 4".
		if (getIntent().hasExtra("intoGame")) {
			((TextView) findViewById(R.id.btnContinue)).setText("JETZT RUNDE "
					+ gameInfo.gameStep + " SPIELEN");

			if (gameInfo.answered1 + gameInfo.answered2 == 2) {
				((TextView) findViewById(R.id.btnContinue))
				.setText("STARTE RUNDE "
						+ (gameInfo.gameStep + 1) + " von 4");
			}
			ScreenUtils.animateColors(findViewById(R.id.btnContinue),
					ActivityInGameStatistics.this);

		}

		View btnContinue = findViewById(R.id.btnContinue);
		btnContinue.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Prefs.playPop(ActivityInGameStatistics.this);

				// Both answered means the current round is complete, so the next step is choosing
				// a category; otherwise the player goes straight to the questions of the current
				// round.
				if (getIntent().hasExtra("intoGame")) {
					if (gameInfo.answered1 == 1 && gameInfo.answered2 == 1) {
						Intent i = new Intent(ActivityInGameStatistics.this,
								ActivityChooseCategory.class);
						i.putExtra("gameInfo", gameInfo);
						startActivityForResult(i, Prefs.CODE_SELECT_CAT);
					} else {
						Intent i = new Intent(ActivityInGameStatistics.this,
								ActivityQuestion.class);
						i.putExtra("gameInfo", gameInfo);
						startActivity(i);
					}
				}

				// The screen closes in every case, so without "intoGame" the button just returns
				// to the previous screen.
				finish();
			}
		});

		// Runs after me and other are resolved, because the player boxes and round rows use both.
		fillStatistics(gameInfo.getStats());
		
		findViewById(R.id.btnAddFriend).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Prefs.playPop(ActivityInGameStatistics.this);
				addFriend();
				
			}
		});
		
		findViewById(R.id.btnChat).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Prefs.playPop(ActivityInGameStatistics.this);
				chat();
				
			}
		});
	}
	
	/**
	 * On confirmation, asks billing API version 3 for a buy intent for the in-app product
	 * "werbung_entfernen" and launches it with request code 1001, which onActivityResult checks in
	 * order to store the ad-free flag. Remote and send failures are only printed, so nothing
	 * happens for the user.
	 */
	protected void showPremiumDialog() {
		DialogUtils.showYesNoDialog(ActivityInGameStatistics.this, "PREMIUM",
				getString(R.string.go_premium), "Freischalten",
				"Nein danke", new PositiveNegativeListener() {

					@Override
					public void itsDone(boolean positive) {
						Prefs.playPop(ActivityInGameStatistics.this);
						if (positive) {
							EasyTracker.getTracker()
									.sendView("RemoveBannerOnStatistics");
							try {
								Bundle buyIntentBundle = mService
										.getBuyIntent(
												3,
												getPackageName(),
												"werbung_entfernen",
												"inapp",
												"DEVELOPER_PAYLOAD");
								PendingIntent pendingIntent = buyIntentBundle
										.getParcelable("BUY_INTENT");

								startIntentSenderForResult(pendingIntent
										.getIntentSender(), 1001,
										new Intent(),
										Integer.valueOf(0), Integer
												.valueOf(0), Integer
												.valueOf(0));

							} catch (RemoteException e) {
								e.printStackTrace();
							} catch (IntentSender.SendIntentException e) {
								e.printStackTrace();
							}
						}
					}
				});
	}

	/**
	 * Keeps mService in step with the binding state of the billing service.
	 */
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
	
	/**
	 * Only reports a screen view to analytics.
	 */
	private void showAd() {
		EasyTracker.getTracker().sendView("ShowAdBuddizBanner");
	}
	
	/**
	 * Sends the delete request with the viewer id, the game id and the side flag (1 or 2). On
	 * success it removes the game from the lobby list and closes with result 1337. On error it
	 * shows a connection-error dialog whose callback calls removeGame again whatever the user
	 * chose.
	 */
	protected void removeGame(final int removeFinal) {
		DialogUtils.showLoadingDialog(ActivityInGameStatistics.this, null,
				"Lösche Spiel...");

		JsonObjectRequest request = new JsonObjectRequest(
				Prefs.URL_REMOVE_GAME + "?uid="
						+ me.getId() + "&id=" + gameInfo.id + "&remove=" + removeFinal, 
				new JSONObject(), new Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						// The index is found first and removed after the loop, because removing
						// inside the for-each would throw a ConcurrentModificationException.
						// Matching is by id, so a different GameInfo object for the same game is
						// still found.
						int i = -1;
						int index = 0;
						for (GameInfo g : ActivityLobby.openGames) {
							if (g.id == gameInfo.id) {
								i = index;
								break;
							}
							index++;
						}

						if (i > -1) {
							ActivityLobby.openGames.remove(i);
						}
						
						DialogUtils.removeLoadingDialog();
						setResult(1337);
						finish();
					}
				}, new ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						DialogUtils.removeLoadingDialog();
						Prefs.showConnectionError(
								ActivityInGameStatistics.this,
								new PositiveNegativeListener() {

									@Override
									public void itsDone(boolean positive) {
										Prefs.playPop(ActivityInGameStatistics.this);
										
										removeGame(removeFinal);
									}
								});

					}
				});

		RequestManager.getInstance(ActivityInGameStatistics.this)
				.makeRequest(request);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful result for request code 1001, the purchase flow, marks the user as
		// ad-free; everything else goes to the superclass.
		if (requestCode == 1001 && resultCode == RESULT_OK) {
			Prefs.savePurchasedAdFree(true, this);
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Passes the opponent's id to SendMessage as a string extra.
	 */
	protected void chat() {
		Intent i = new Intent(this, SendMessage.class);
		i.putExtra("id", other.getId() + "");
		startActivity(i);
	}
	
	/**
	 * Asks for confirmation and then sends the friend request; on success it confirms in a dialog
	 * and hides the add-friend button. No error listener is passed to the request.
	 */
	protected void addFriend() {
		DialogUtils.showYesNoDialog(this, "Bitte wählen",
				"Möchtest du " + other.getName()
				+ " als Freund hinzufügen?", "Ja",
				"Nein", new PositiveNegativeListener() {

					@Override
					public void itsDone(boolean positive) {
						Prefs.playPop(ActivityInGameStatistics.this);
						
						if (positive) {
							SimpleGetRequest request = new SimpleGetRequest(
									Prefs.URL_ADD_FRIEND + "?id="
											+ me.getId() + "&uid="
											+ other.getId(),
									new Listener<String>() {

										@Override
										public void onResponse(
												String response) {
											DialogUtils
													.showDialog(
															ActivityInGameStatistics.this,
															"Freund hinzugefügt.");
											findViewById(R.id.btnAddFriend).setVisibility(View.GONE);
										}
									});

							RequestManager.getInstance(
									ActivityInGameStatistics.this)
									.makeRequest(request);

						}

					}
				});
	}

	/**
	 * Only the scores come from stats; the question counts and durations stay zero. A null stats
	 * leaves both scores at 0, which counts as a tie.
	 */
	protected void fillStatistics(Statistics stats) {

		
		int meScore = 0;
		int otherScore = 0;
		int meCountQuestions = 0;
		int otherCountQuestions = 0;

		long meDurationTotal = 0;
		long otherDurationTotal = 0;

		if (stats != null) {
			meScore = stats.getScore(me.getId());

			// The opponent's id is taken from character1 or character2 according to which side the
			// viewer is on, matching the way other was chosen.
			if (me.getId() == gameInfo.user1) {
				otherScore = stats.getScore(gameInfo.character2.getId());
			} else {
				otherScore = stats.getScore(gameInfo.character1.getId());
			}
		}

		int avatarIndex = 0;
		int avatarIndexOther = 0;

		// The winner gets avatar index 1, the loser 2, and a tie keeps 0; for example, scores 7
		// and 5 give 1 for the viewer and 2 for the opponent.
		if (meScore > otherScore) {
			avatarIndex = 1;
			avatarIndexOther = 2;
		} else if (meScore < otherScore) {
			avatarIndex = 2;
			avatarIndexOther = 1;
		}

		// 12 equals four rounds times three questions, so achievement 14 goes to a perfect score.
		if (meScore == 12) {
			Prefs.addAchievment(ActivityInGameStatistics.this, 14);
		}
		
				View meBox = findViewById(R.id.statsMe);
		writeStats(meCountQuestions, meDurationTotal, meScore, me,
				avatarIndex, false, meBox);
		
		otherBox = findViewById(R.id.statsOther);
		writeStats(otherCountQuestions, otherDurationTotal, otherScore, other,
				avatarIndexOther, true, otherBox);
		
		// Repeats the chat and add-friend setup from onCreate, so both buttons end up with the
		// same visibility and listeners whichever runs last.
		findViewById(R.id.btnChat).setVisibility(View.VISIBLE);
		findViewById(R.id.btnAddFriend).setVisibility(View.VISIBLE);

		findViewById(R.id.btnChat).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Prefs.playPop(ActivityInGameStatistics.this);
				chat();
				
			}
		});
		
		if (other.isFriend()) {
			findViewById(R.id.btnAddFriend).setVisibility(View.GONE);
		}
		
		findViewById(R.id.btnAddFriend).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Prefs.playPop(ActivityInGameStatistics.this);
				addFriend();
				
			}
		});
		
		FontUtil.setFontNormal(findViewById(R.id.btnChat));
		FontUtil.setFontNormal(findViewById(R.id.btnAddFriend));

		
		fillRounds();

	}
	
	/**
	 * Appends the four round rows in order, each below the previous one in containerStats.
	 */
	private void fillRounds() {
		fillStatRow(1);
		fillStatRow(2);
		fillStatRow(3);
		fillStatRow(4);
	}

	private void fillStatRow(int round) {

		// Without stats no rows are added at all.
		if (gameInfo.getStats() == null)
			return;

		LayoutInflater inflater = LayoutInflater.from(this);
		View statRow = inflater.inflate(R.layout.list_row_round, null);

		ArrayList<Round> rounds = null;

		if (gameInfo.getStats().getUserStats(me.getId()) == null) {
			
			rounds = gameInfo.getStats().getUserStats(other.getId()).rounds;

		} else {
			rounds = gameInfo.getStats().getUserStats(me.getId()).rounds;
		}

		if (gameInfo.getStats().getUserStats(other.getId()) != null) {
			if (rounds.size() < gameInfo.getStats().getUserStats(other.getId()).rounds.size()) {
				rounds = gameInfo.getStats().getUserStats(other.getId()).rounds;
			}
		}

		String categoryName = "";

		// The category is stored 1-based, with 0 meaning none chosen, so r.category - 1 indexes
		// Prefs.CATEGORIES.
		if (gameInfo.getStats().getUserStats(other.getId()) != null) {
			for (Round r : gameInfo.getStats().getUserStats(other.getId()).rounds) {
				if (r.roundID == round && r.category != 0) {
					categoryName = Prefs.CATEGORIES.get(r.category - 1).name;
				}
			}
		}

		// Runs after the opponent's loop, so when both players have a category for this round the
		// viewer's entry wins.
		if (gameInfo.getStats().getUserStats(me.getId()) != null) {
			for (Round r : gameInfo.getStats().getUserStats(me.getId()).rounds) {
				if (r.roundID == round && r.category != 0) {
					categoryName = Prefs.CATEGORIES.get(r.category - 1).name;
				}
			}
		}
		

		((TextView) statRow.findViewById(R.id.txtCategory))
				.setText(categoryName);
		FontUtil.setFontNormal(statRow.findViewById(R.id.txtCategory));

		((TextView) statRow.findViewById(R.id.txtRoundInfo))
				.setText("Runde " + round);
		FontUtil.setFontNormal(statRow.findViewById(R.id.txtRoundInfo));

		// The viewer's indicators go in row_me and the opponent's in row_enemy, each filled
		// independently and possibly left empty.
		View rowMe = statRow.findViewById(R.id.row_me);

		UserStats myStats = gameInfo.getStats().getUserStats(me.getId());
		fillStatRowForRound(rowMe, myStats, round);

		View rowOther = statRow.findViewById(R.id.row_enemy);

		UserStats otherStats = gameInfo.getStats().getUserStats(other.getId());
		fillStatRowForRound(rowOther, otherStats, round);

		containerStats.addView(statRow);

	}

	private void fillStatRowForRound(View row, UserStats stats, int round) {

		// leave the current round empty for a player who has not answered it yet
		if (stats == null || (stats.uid == gameInfo.user1
				&& gameInfo.gameStep == round && gameInfo.answered1 == 0)
				|| (stats.uid == gameInfo.user2 && gameInfo.gameStep == round
						&& gameInfo.answered2 == 0))
			return;

		// hasAnsweredCorrectly gives 0 for wrong and 1 for right, and any other value means no
		// answer. An unanswered question turns red if its round has already been reached and gray
		// if it lies ahead; for example, with gameStep 2, round 1 turns red and round 3 gray.
		if (stats.hasAnsweredCorrectly(round, 0) == 0) {
			row.findViewById(R.id.icoQ1).setBackgroundResource(
					R.drawable.indicator_red);
		} else if (stats.hasAnsweredCorrectly(round, 0) == 1) {
			row.findViewById(R.id.icoQ1).setBackgroundResource(
					R.drawable.indicator_green);

		} else {
			if (round <= gameInfo.gameStep) {
				row.findViewById(R.id.icoQ1).setBackgroundResource(
						R.drawable.indicator_red);
			} else {
				row.findViewById(R.id.icoQ1).setBackgroundResource(
						R.drawable.indicator_gray);
			}
		}

		// Same rule for the second question of the round.
		if (stats.hasAnsweredCorrectly(round, 1) == 0) {
			row.findViewById(R.id.icoQ2).setBackgroundResource(
					R.drawable.indicator_red);
		} else if (stats.hasAnsweredCorrectly(round, 1) == 1) {
			row.findViewById(R.id.icoQ2).setBackgroundResource(
					R.drawable.indicator_green);

		} else {
			if (round <= gameInfo.gameStep) {
				row.findViewById(R.id.icoQ2).setBackgroundResource(
						R.drawable.indicator_red);
			} else {
				row.findViewById(R.id.icoQ2).setBackgroundResource(
						R.drawable.indicator_gray);
			}
		}

		// Same rule for the third question of the round.
		if (stats.hasAnsweredCorrectly(round, 2) == 0) {
			row.findViewById(R.id.icoQ3).setBackgroundResource(
					R.drawable.indicator_red);
		} else if (stats.hasAnsweredCorrectly(round, 2) == 1) {
			row.findViewById(R.id.icoQ3).setBackgroundResource(
					R.drawable.indicator_green);

		} else {
			if (round <= gameInfo.gameStep) {
				row.findViewById(R.id.icoQ3).setBackgroundResource(
						R.drawable.indicator_red);
			} else {
				row.findViewById(R.id.icoQ3).setBackgroundResource(
						R.drawable.indicator_gray);
			}
		}

	}

	/**
	 * The avatar is picked from the per-type drawable array in Character.CHARACTERS by
	 * avatarIndex, where 0 means a tie, 1 the winner and 2 the loser.
	 */
	private void writeStats(int meCountQuestions, long meDurationTotal,
			int meScore, Character me, int avatarIndex, boolean showIcons,
			View meBox) {
		((ImageView) meBox.findViewById(R.id.imgFriend))
				.setImageResource(Character.CHARACTERS.get(me.getType())[avatarIndex]);
		((TextView) meBox.findViewById(R.id.txtFriendName))
				.setText(me.getName());

		String stat = "";

		// Whether this player has played the current round is read from answered1 or answered2,
		// depending on which side of the game the player's id matches.
		if (me.getId() == gameInfo.user1) {
			if (gameInfo.answered1 == 1) {
				stat = "hat Runde " + gameInfo.gameStep + " gespielt";
			} else {
				stat = "muss Runde " + gameInfo.gameStep + " noch spielen";
			}
		} else {
			if (gameInfo.answered2 == 1) {
				stat = "hat Runde " + gameInfo.gameStep + " gespielt";
			} else {
				stat = "muss Runde " + gameInfo.gameStep + " noch spielen";
			}
		}

		((TextView) meBox.findViewById(R.id.txtPoints))
				.setText("" + meScore);
		FontUtil.setFontNormal(meBox.findViewById(R.id.txtFriendName));
		TextView txtPoints = (TextView) meBox.findViewById(R.id.txtPoints);
		FontUtil.setFontNormal(txtPoints);
	}

	/**
	 * Creates a 22sp text line in the button text color and normal font, appends it to the
	 * container and returns it so the caller can set its text.
	 */
	private TextView createTextLine(LinearLayout container) {
		TextView txt = new TextView(this);
		txt.setTextColor(getResources().getColor(R.color.color_button_text));
		txt.setTextSize(22);
		FontUtil.setFontNormal(txt);
		container.addView(txt);

		return txt;

	}

	/**
	 * Releases the billing service bound in onCreate.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		unbindService(mServiceConn);
	}

}
