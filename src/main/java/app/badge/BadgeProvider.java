/*
 * Contract for setting a badge count on a launcher component, with failures raised as
 * BadgeException.
 */
package app.badge;

import android.content.ComponentName;
import android.content.Context;

import java.util.List;

public interface BadgeProvider {
    public List<String> getLaunchActivities();
    public void setBadgeCount(Context paramContext, ComponentName paramComponentName, int count) throws BadgeException;
}
