/*
 * Checks that the "set as" context items on the Audio330358 playlist copy a track into the
 * matching public sound folder and make it the default sound, and that each permission or storage
 * problem stops the request. setUp starts the activity through an AppHarness, records the two
 * SetRingtoneService broadcasts into seen and waits for the five sample rows. Each test then picks
 * a context item by row and item id (1 ringtone, 2 notification, 3 alarm), pumps, and checks
 * dialogs, started activities, toasts, files and broadcasts. tearDown clears the cache map that
 * the second test registers, so later tests don't use its cached copy.
 */
package com.weldania.lgucirebonanofln;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest
{
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private AppHarness h;
    /**
     * Broadcasts received for RINGTONE_SET and ERROR, in arrival order, so tests can count
     * finished requests and see how each ended.
     */
    private List<Intent> seen;

    @Before
    public void setUp() throws Exception
    {
        h = new AppHarness();
        seen = h.record("com.weldania.lgucirebonanofln.SetRingtoneService.RINGTONE_SET",
                        "com.weldania.lgucirebonanofln.SetRingtoneService.ERROR");
        h.launch(new Intent(h.app, Audio330358.class));
        // Every test refers to rows by index, so nothing runs until the adapter exists and holds
        // all five sample tracks.
        assertTrue(h.waitFor(() -> h.recycler().getAdapter() != null && h.recycler().getAdapter().getItemCount() == 5));
    }

    @After
    public void tearDown()
    {
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        h.shutdown();
    }

    /**
     * Sets the WRITE_SETTINGS app-op for this app's uid and package in Robolectric's shadow; tests
     * switch between MODE_IGNORED and MODE_ALLOWED to steer the app's write-settings check.
     */
    private void allowWriteSettings(int mode)
    {
        shadowOf((AppOpsManager)h.app.getSystemService(Context.APP_OPS_SERVICE))
            .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), h.app.getPackageName(), mode);
    }

    private void answer(int button)
    {
        ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(button).performClick();
        h.pump();
    }

    private File sound(String folder, String name)
    {
        return new File(Environment.getExternalStoragePublicDirectory(folder), name);
    }

    @Test
    public void ringtoneAsksForWriteSettingsThenStorageThenIsSet()
    {
        // Write settings is withheld first, so setting row 0 as ringtone must open the explanation
        // dialog before anything else.
        allowWriteSettings(AppOpsManager.MODE_IGNORED);
        assertTrue(h.pickContextItem(0, 1));
        assertTrue(h.describeDialog().contains("Permission to modify system settings"));
        answer(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(h.activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(Uri.parse("package:com.weldania.lgucirebonanofln"), settings.intent.getData());
        assertEquals(50, settings.requestCode);

        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        // Access is granted before the result is delivered with result code 0, RESULT_CANCELED, so
        // reaching the storage request (code 1) shows that the activity checks write access again
        // on return instead of relying on the result code.
        shadowOf(h.activity).receiveResult(settings.intent, 0, null);
        ShadowActivity.PermissionsRequest request = shadowOf(h.activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertEquals(STORAGE, request.requestedPermissions[0]);
        shadowOf(h.app).grantPermissions(STORAGE);
        h.activity.onRequestPermissionsResult(1, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        h.pump();

        // Exactly one RINGTONE_SET broadcast, carrying the path of the copy in Ringtones, shows
        // the request ran once and succeeded.
        assertEquals(1, seen.size());
        assertTrue(seen.get(0).getAction().endsWith("RINGTONE_SET"));
        File copy = sound(Environment.DIRECTORY_RINGTONES, "morning.wav");
        assertEquals(copy.getPath(), seen.get(0).getStringExtra("com.weldania.lgucirebonanofln.SetRingtoneService.PATH"));
        assertTrue(copy.length() > 1000);
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(h.app, RingtoneManager.TYPE_RINGTONE).toString().startsWith("content://media/"));
    }

    @Test
    public void notificationAndAlarmSoundsComeFromTheAssetOrTheCachedCopy() throws Exception
    {
        shadowOf(h.app).grantPermissions(STORAGE);
        assertTrue(h.pickContextItem(2, 2));
        h.pump();
        assertTrue(sound(Environment.DIRECTORY_NOTIFICATIONS, "chime.wav").length() > 1000);
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(h.app, RingtoneManager.TYPE_NOTIFICATION) != null);

        // The cache entry maps row 0's remote URL to a 5-byte file holding "CACHE", sets its flag,
        // and is registered under audio_cache.dat so the app can find it.
        AudioCacheMap cache = new AudioCacheMap(10, null);
        File cached = new File(cache.getDirectory(), "copy.wav");
        cached.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(cached))
        {
            out.write("CACHE".getBytes());
        }
        cache.setPath("http://localhost:8765/audio/morning.wav", cached.getPath());
        cache.setFlag("http://localhost:8765/audio/morning.wav", true);
        AudioCacheService.registerCacheMap("audio_cache.dat", cache);
        assertTrue(h.pickContextItem(0, 3));
        h.pump();
        // A 5-byte alarm file proves the cached copy was used instead of a download; the second
        // broadcast, at index 1, belongs to this request.
        assertEquals(5, sound(Environment.DIRECTORY_ALARMS, "morning.wav").length());
        assertEquals(2, seen.size());
        assertTrue(seen.get(1).getAction().endsWith("RINGTONE_SET"));
    }

    @Test
    public void streamsMissingStorageAndRefusalsSetNothing()
    {
        shadowOf(h.app).grantPermissions(STORAGE);
        assertTrue(h.pickContextItem(1, 2));
        assertEquals("Unable to set a live stream as the notification sound", ShadowToast.getTextOfLatestToast());

        // With read-only storage the alarm request stops with a toast; the mounted state is then
        // restored so the later steps reach the permission paths.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        assertTrue(h.pickContextItem(2, 3));
        assertEquals("Unable to set the alarm sound: no writable storage", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // On a phone without telephony, the ringtone item must be missing from the row's context
        // menu.
        shadowOf((TelephonyManager)h.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(h.contextMenu(2).contains("1=Set as ringtone"));
        shadowOf(h.app).denyPermissions(STORAGE);

        // Write settings refused: the request is dropped.
        allowWriteSettings(AppOpsManager.MODE_IGNORED);
        assertTrue(h.pickContextItem(2, 2));
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(h.activity).getNextStartedActivityForResult());
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);

        // Storage with a rationale, then denied.
        shadowOf(h.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        assertTrue(h.pickContextItem(2, 2));
        assertTrue(h.describeDialog().contains("Storage access is needed"));
        answer(AlertDialog.BUTTON_POSITIVE);
        // With a rationale, the request goes through the explanation dialog and uses code 2, not
        // the code 1 of a direct request.
        assertEquals(2, shadowOf(h.activity).getLastRequestedPermission().requestCode);
        h.activity.onRequestPermissionsResult(2, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        h.pump();
        // The stream, read-only, refused and denied requests all ended without any RINGTONE_SET or
        // ERROR broadcast.
        assertTrue(seen.isEmpty());
    }
}
