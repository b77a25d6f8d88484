/*
 * Turns each incoming Firebase data message into a notification. The data map becomes a JSONObject
 * whose fields fill a HomeActivity intent, the notification text, its timestamp and the launcher
 * badge count. Each notification gets an id from a counter persisted in Prefs, and that id also
 * serves as the PendingIntent request code. After posting, a broadcast restricted to this package
 * carries message and msgId to in-app listeners under the "MyGcmListenerService" action.
 */
package mpay.apps.mpaywallet.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import androidx.core.app.NotificationCompat;

import me.leolin.shortcutbadger.ShortcutBadger;

import app.util.Prefs;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.HomeActivity;

import org.json.JSONObject;

public class AndroidFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Each key of the data map becomes a JSON field. Fields read with optString come back as
        // "" when missing.
        JSONObject jsonObject = new JSONObject(remoteMessage.getData());
        showNotification(jsonObject);
    }

    public final void showNotification(JSONObject params) {
        Log.i("params", params.toString());
        // to get badge number for notification widget.
        String badge = params.optString("badge");

        Intent intent = new Intent(this, HomeActivity.class);
        intent.putExtra("msgId", params.optString("msgId"));
        intent.putExtra("Action", params.optString("Action"));
        intent.putExtra("ReferenceID", params.optString("ReferenceID"));
        // CLEAR_TOP removes activities above an existing HomeActivity instead of stacking a new
        // one on top of them.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        int notificationId = nextNotificationId();
        // Using the notification id as the request code keeps each notification's extras separate.
        // UPDATE_CURRENT would otherwise overwrite the extras of a matching intent. ONE_SHOT lets
        // the intent fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, notificationId, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The channel id matches the channel created in WalletApplication.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, getString(R.string.channel_id));
        notificationBuilder.setSmallIcon(R.drawable.ic_stat_name);
        notificationBuilder.setContentTitle("Demo Purse");
        notificationBuilder.setContentText(params.optString("message"));
        notificationBuilder.setAutoCancel(true);
        // "timestamp" is epoch milliseconds. If it is missing or not numeric, the time of receipt
        // is shown.
        notificationBuilder.setWhen(params.optLong("timestamp", System.currentTimeMillis()));
        notificationBuilder.setSound(defaultSoundUri);
        notificationBuilder.setFullScreenIntent(pendingIntent, true);
        // 2 is NotificationCompat.PRIORITY_MAX, which pairs with the full-screen intent above.
        notificationBuilder.setPriority(2);
        notificationBuilder.setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // optString returns "" rather than null for a missing key, so an absent badge becomes "0"
        // here.
        if(badge == null || badge.equals("")){
            badge = "0";
        }

        // update the launcher badge count
        ShortcutBadger.applyCount(getApplicationContext(), Integer.parseInt(badge));
        // The same count is applied to both the launcher badge and the notification's number.
        notificationBuilder.setNumber(Integer.parseInt(badge));

        notificationManager.notify(notificationId, notificationBuilder.build());
        this.sendBroadcast(new Intent("MyGcmListenerService").setPackage(getPackageName()).putExtra("message", params.optString("message")).putExtra("msgId", params.optString("msgId")));
    }

    /**
     * Returns the stored counter and saves the next value, starting from "0" when unset. Once the
     * current value exceeds 1000, the saved value wraps to 0. For example, 1000 returns 1000 and
     * saves 1001, then 1001 returns 1001 and saves 0, so ids run from 0 to 1001.
     */
    public final int nextNotificationId() {
        String notify_id = Prefs.getString(this, "notification_id", "0");
        int notification_id = Integer.parseInt(notify_id);
        if (notification_id > 1000)
            notify_id = "0";
        else
            notify_id = String.valueOf(notification_id + 1);

        Prefs.putString(this, "notification_id", notify_id);
        Log.i("push notification id", String.valueOf(notification_id));

        return notification_id;
    }
}
