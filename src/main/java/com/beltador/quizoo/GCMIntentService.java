/*
 * Turns incoming push messages into local notifications. A chat message is first stored in the
 * local chat database and is notified only when the chat handler does not take it. Any other
 * message is classed as an invitation or a game notice by its text. Each branch obeys the matching
 * flag of the selected character and ends in generateNotification, which also refreshes the lobby
 * held in updateActivity. onRegistered reports a new registration ID to the server.
 */
package com.beltador.quizoo;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.beltador.quiz.requests.RequestRegisterGCM;
import com.beltador.quizoo.activity.ActivityLobby;
import com.beltador.quizoo.activity.SendMessage;
import com.beltador.quizoo.chat.ChatUpdateHandler;
import com.beltador.quizoo.chat.SQLiteAdapter;
import com.google.android.gcm.GCMBaseIntentService;

import java.util.Random;

public class GCMIntentService extends GCMBaseIntentService
{

	public static ActivityLobby updateActivity;

	public GCMIntentService()
	{
		super(Prefs.GCM_SERVER_ID);
	}

	@Override
	protected void onError(Context context, String errorId)
	{

	}

	@Override
	protected void onMessage(Context context, Intent data)
	{
		Character me = Prefs.getSelectedCharacter(this);
		if (data.hasExtra("action") && data.getExtras().getString("action").equals("message"))
		{
			String name = data.getExtras().getString("fromname");
			try
			{
				// The sender uid fills both id arguments. An SQLException is only printed, so
				// notifying still goes on.
				new SQLiteAdapter(this).openToWrite().insert(data.getExtras().getString("text"), data.getExtras().getString("uid"), data.getExtras().getString("uid"))
						.close();
			} catch (SQLException e)
			{
				e.printStackTrace();
			}
			// False means no open chat took the message, so a system notification is needed.
			if (!ChatUpdateHandler.getInst().notify(data.getExtras().getString("uid")))
			{
				if (!ChatUpdateHandler.getInst().notify(data.getExtras().getString("uid")))
				{
					// Using the parsed uid as the notification ID makes later messages from one
					// sender replace the earlier one. A non-numeric uid throws
					// NumberFormatException.
					if (me.notiMsg)
						generateNotification(Integer.parseInt(data.getExtras().getString("uid")), R.drawable.ic_launcher, SendMessage.class, context, "Nachricht von "
								+ name, data.getExtras().getString("text"), data);
				}
			}
		}
		else
		{
			// Non-chat messages that contain this phrase count as invitations under notiInv; all
			// others count as game notices under notiGame.
			if (data.getStringExtra("message").contains("fordert Dich"))
			{
				if (me.notiInv)
				{
					// The ID is random in 0..1999 unless a uid extra exists; a uid of "42" gives
					// ID 42.
					long uniqueKey = new Random().nextInt(2000);
					if (data.hasExtra("uid")) uniqueKey = Long.parseLong(data.getExtras().getString("uid"));
					generateNotification((int) uniqueKey, R.drawable.ic_launcher, ActivityLobby.class, context, getString(R.string.app_name), data.getStringExtra("message"),
							data);
				}

			}
			else
			{
				if (me.notiGame)
				{
					long uniqueKey = new Random().nextInt(2000);
					if (data.hasExtra("uid")) uniqueKey = Long.parseLong(data.getExtras().getString("uid"));
					generateNotification((int) uniqueKey, R.drawable.ic_launcher, ActivityLobby.class, context, getString(R.string.app_name), data.getStringExtra("message"),
							data);
				}

			}
		}
	}

	@Override
	protected void onRegistered(Context context, String registrationId)
	{
		RequestManager.getInstance(context).makeRequest(new RequestRegisterGCM(Prefs.getSelectedCharacter(context).getId(), registrationId));
	}

	@Override
	protected void onUnregistered(Context context, String registrationId)
	{

	}

	public static void generateNotification(int notiID, int icon, Class clazz, Context context, String title, String message, Intent data)
	{
		NotificationManager noti = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent intent = new Intent(context, clazz);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtras(data.getExtras());
		intent.putExtra("id", data.getExtras().getString("uid"));

		intent.putExtra("fromGCM", "yes");

		// A random request code in 0..1999 keeps pending intents apart, and FLAG_UPDATE_CURRENT
		// replaces the extras if a code repeats.
		PendingIntent pIntent = PendingIntent.getActivity(context, new Random().nextInt(2000), intent,

		PendingIntent.FLAG_UPDATE_CURRENT);

		Notification n = new NotificationCompat.Builder(context).setContentTitle(title).setContentText(message).setTicker(message).setSmallIcon(icon).setContentIntent(pIntent).setAutoCancel(true)
				.build();

		if (Prefs.playNoti(context))
		{
			n.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.bicycle_bell_ring);
		}

		n.defaults |= Notification.DEFAULT_LIGHTS;

		n.flags |= Notification.FLAG_SHOW_LIGHTS;

		// Values are in milliseconds: wait 0, vibrate 60, pause 100, vibrate 60.
		n.vibrate = new long[]
		{ 0, 60, 100, 60 };
		try
		{
			// Any exception from the lobby refresh is printed and swallowed, so the notification
			// below is still posted.
			updateActivity.updateUI();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		noti.notify(notiID, n);

	}
}
