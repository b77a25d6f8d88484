/*
 * Delivers badge-count intents as broadcasts to each receiver the package manager resolves for
 * them. On API 26 and above, sendBadgeUpdate first tries a copy of the intent under a fixed
 * alternative action. If that copy finds no receiver, it falls back to the intent as given.
 * sendBroadcastIntent raises BadgeException when nothing resolves.
 */
package app.badge.broadcast;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;

import app.badge.BadgeException;

import java.util.Collections;
import java.util.List;

public class BadgeBroadcaster {
    public static List<ResolveInfo> queryBadgeReceivers(Context context, Intent intent) {
        List<ResolveInfo> resolveInfos = context.getPackageManager().queryBroadcastReceivers(intent, 0);
        // A null result is treated as no receivers, so callers can always check the size.
        if (resolveInfos == null) {
            resolveInfos = Collections.emptyList();
        }
        return resolveInfos;
    }

    public static void sendBadgeUpdate(Context context, Intent intent) throws BadgeException {
        boolean success = false;
        if (Build.VERSION.SDK_INT >= 26) {
            // The copy keeps the original extras and changes only the action.
            Intent intent2 = new Intent(intent);
            intent2.setAction("me.leolin.shortcutbadger.BADGE_COUNT_UPDATE");

            try {
                sendBroadcastIntent(context, intent2);
                success = true;
            } catch (BadgeException ignored) {
            }
        }

        // The exception from the first attempt is swallowed, so only a failure of this fallback
        // reaches the caller.
        if (!success) {
            sendBroadcastIntent(context, intent);
        }
    }

    public static void sendBroadcastIntent(Context context, Intent intent) throws BadgeException {
        List<ResolveInfo> receivers = queryBadgeReceivers(context, intent);

        if (receivers.size() == 0) {
            throw new BadgeException("unable to resolve intent: " + intent.toString());
        }

        for (ResolveInfo info : receivers) {
            // Each resolved entry gets its own copy, set to that entry's resolvePackageName; null
            // entries are skipped.
            Intent broadcast = new Intent(intent);
            if (info != null) {
                broadcast.setPackage(info.resolvePackageName);
                context.sendBroadcast(broadcast);
            }
        }
    }
}
