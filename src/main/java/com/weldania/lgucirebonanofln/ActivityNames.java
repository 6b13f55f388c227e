/*
 * Turns a position in the activity_000_classes array into a display label by asking the package
 * manager for that activity's label. It falls back to the application's label whenever the
 * position or the class does not resolve, so callers always get a string.
 */
package com.weldania.lgucirebonanofln;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/** The labels of the activities that activity_000_classes lists. */
final class ActivityNames
{
    private ActivityNames()
    {
    }

    /** The label of the activity at that index, or the app's label for an index that names none. */
    static String getName(Context context, int index)
    {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        PackageManager pm = context.getPackageManager();
        if (index >= 0 && index < classNames.length)
        {
            try
            {
                // Entries are class names relative to the package, so an entry "Main" is looked up
                // as the package name followed by ".Main".
                ComponentName name = new ComponentName(context.getPackageName(), context.getPackageName() + "." + classNames[index]);
                return pm.getActivityInfo(name, 0).loadLabel(pm).toString();
            }
            catch (PackageManager.NameNotFoundException e)
            {
                // not declared: fall back to the app's label
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
