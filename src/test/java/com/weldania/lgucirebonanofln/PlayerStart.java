/*
 * Runs the player screen as a script driven by system properties. The screen is launched and, once
 * at least one row exists, printed. Then each action is mapped to a harness call and the looper is
 * pumped. After each action the screen is printed again, followed by whatever shown finds: the
 * open dialog, the latest toast, the default sounds and the last started activity.
 */
package com.weldania.lgucirebonanofln;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The app's start: launches the player screen under Robolectric with the stand-in server running
 * and prints what the screen shows, then after each action of -Dstart.actions (comma-separated:
 * tap:N, play, pause, prev, next, stop, shuffle, repeat, share, refresh, menu:N to list a row's
 * context menu, menu:N:GROUP to pick its entry of that group, ok to close the dialog, allow to grant
 * the permissions asked for last, wait:MS).
 * -Dstart.autoplay=N launches with the AutoPlayTrack extra.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerStart
{
    @Test
    public void start() throws Exception
    {
        AppHarness h = new AppHarness();
        Intent intent = new Intent(h.app, Audio330358.class);
        String autoplay = System.getProperty("start.autoplay", "");
        if (!autoplay.isEmpty())
            intent.putExtra("AutoPlayTrack", Integer.parseInt(autoplay));
        h.launch(intent);
        // The result of waitFor is ignored, so the screen is printed even if no rows appear in
        // time.
        h.waitFor(() -> h.recycler().getAdapter() != null && h.recycler().getAdapter().getItemCount() > 0);
        System.out.println("== Player screen ==\n" + h.describeScreen());
        // An empty property splits into a single empty string, which is skipped, so with no
        // actions only the first screen is printed.
        for (String action : System.getProperty("start.actions", "").split(","))
        {
            if (action.isEmpty())
                continue;
            // Colon-separated: menu:2 has two parts and prints row 2's context menu, while
            // menu:2:4 has three and picks that row's entry of group 4.
            String[] parts = action.split(":");
            switch (parts[0])
            {
                case "tap": h.tapRow(Integer.parseInt(parts[1])); break;
                case "play": h.click(R.id.play); break;
                case "pause": h.click(R.id.pause); break;
                case "prev": h.click(R.id.prev); break;
                case "next": h.click(R.id.next); break;
                case "shuffle": h.click(R.id.indicator_shuffle); break;
                case "repeat": h.click(R.id.indicator_repeat); break;
                case "stop": h.option(R.id.stop); break;
                case "share": h.option(R.id.share); break;
                case "refresh": h.option(R.id.refresh); break;
                case "menu":
                    if (parts.length == 2)
                        System.out.println("Context menu of row " + parts[1] + ": " + h.contextMenu(Integer.parseInt(parts[1])));
                    else
                        h.pickContextItem(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
                    break;
                case "ok":
                    h.closeDialog();
                    break;
                case "allow":
                    // Grants every permission of the last request and reports each as granted; a
                    // new int array is all zeros, and 0 is PERMISSION_GRANTED.
                    org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(h.activity).getLastRequestedPermission();
                    shadowOf(h.app).grantPermissions(request.requestedPermissions);
                    int[] granted = new int[request.requestedPermissions.length];
                    h.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
                    break;
                // Moves only the main looper's clock; the real sleep below still follows.
                case "wait": shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(parts[1]))); break;
                default: throw new IllegalArgumentException("Unknown action " + action);
            }
            // Pumping, sleeping 300 ms and pumping again gives work on other threads time to post
            // back to the main looper before printing.
            h.pump();
            Thread.sleep(300);
            h.pump();
            System.out.println("== After " + action + " ==\n" + h.describeScreen() + shown(h));
        }
    }

    /** The dialog showing, and the toast and activity started last, if any. */
    private static String shown(AppHarness h)
    {
        StringBuilder out = new StringBuilder();
        String dialog = h.describeDialog();
        if (!dialog.isEmpty())
            out.append("Dialog:\n").append(dialog);
        CharSequence toast = org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
        if (toast != null)
            out.append("Toast: ").append(toast).append('\n');
        // Prints the default ringtone, notification and alarm sounds, so an action that sets one
        // shows up in the output.
        for (int type : new int[]{android.media.RingtoneManager.TYPE_RINGTONE, android.media.RingtoneManager.TYPE_NOTIFICATION,
                                  android.media.RingtoneManager.TYPE_ALARM})
        {
            android.net.Uri sound = android.media.RingtoneManager.getActualDefaultRingtoneUri(h.app, type);
            if (sound != null)
                out.append("Default sound ").append(type).append(": ").append(sound).append('\n');
        }
        // peek leaves the intent queued, so the same started activity is printed again after later
        // actions.
        Intent started = shadowOf(h.activity).peekNextStartedActivity();
        if (started != null)
            out.append("Started: ").append(started.getAction()).append(' ')
               .append(started.getStringExtra(Intent.EXTRA_TEXT)).append('\n');
        return out.toString();
    }
}
