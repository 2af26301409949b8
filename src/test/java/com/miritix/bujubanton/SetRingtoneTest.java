/*
 * Robolectric tests of the playlist screen's sound and share actions. They cover setting a track
 * as ringtone, notification or alarm sound, the settings and storage permission steps before that,
 * the cases the screen refuses, and sharing. Each test gets its own StreamServer and Audio539791,
 * and drives the screen through select, which passes a menu item whose group is the action and
 * whose id is the row. Results are read from toasts, started activities and services, and the
 * MediaStore row that the new default sound points to. Here group 1 is ringtone, 2 notification, 3
 * alarm and 4 share.
 */
package com.miritix.bujubanton;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import streamserver.StreamServer;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest
  {
  private AppHost host;
  private ActivityController<Audio539791> controller;
  private Audio539791 activity;
  private Playlist playlist;
  private StreamServer server;

  /** The screen lists its expanded playlist: two bundled tracks, the live stream, two remote files. */
  @Before
  public void setUp() throws Exception
    {
    // Started before the screen, since its playlist includes the remote entries this server
    // serves.
    server = new StreamServer(StreamServer.DEFAULT_PORT);
    server.start();
    host = new AppHost();
    controller = Robolectric.buildActivity(Audio539791.class).setup();
    activity = controller.get();
    // Run before the playlist is read, so the tests see it as the screen has loaded it.
    host.pump();
    // The same Playlist the screen uses: changes made here to its items or current index show up
    // in what the screen shares.
    playlist = Audio539791_PlaylistManager.getCurrentPlaylist();
    }

  /** The stopped screen lets go of the broadcast manager, which outlives the test. */
  @After
  public void tearDown()
    {
    // The server goes last, which frees DEFAULT_PORT for the next test's setUp; binding a port
    // still in use would fail.
    controller.pause().stop().destroy();
    server.stop();
    }

  private void select(int group, int row)
    {
    // The title is ignored and the row travels as the item id, so select(3, 0) asks for row 0 as
    // alarm sound.
    activity.onContextItemSelected(new RoboMenu(activity).add(group, row, 0, "x"));
    }

  /** Settings.System.canWrite asks the app-op. */
  private void setCanWrite(boolean can)
    {
    // MODE_ALLOWED or MODE_ERRORED for this uid and package decides what canWrite returns.
    shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), can ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

  private void grantAll()
    {
    // Every precondition the set-sound path checks in these tests: settings access, mounted
    // storage and the storage permission.
    setCanWrite(true);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

  @Test
  public void chosenTrackBecomesDefaultSoundOfItsType() throws Exception
    {
    grantAll();
    // Each case is {group, row, expected type}, and index i also picks the flag column, directory
    // and toast label. Case 1 sets row 1 as notification and expects IS_NOTIFICATION 1, the other
    // two flags 0, and a path under the notifications directory.
    int[][] cases = {{1, 0, RingtoneManager.TYPE_RINGTONE}, {2, 1, RingtoneManager.TYPE_NOTIFICATION}, {3, 0, RingtoneManager.TYPE_ALARM}};
    String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
    String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
    String[] labels = {"ringtone", "notification sound", "alarm sound"};
    ContentResolver resolver = activity.getContentResolver();
    for (int i = 0; i < cases.length; i++)
      {
      select(cases[i][0], cases[i][1]);
      // Lets the work behind the selection finish before the toast and the default sound are read.
      host.pump();
      assertEquals("Sound set as " + labels[i], ShadowToast.getTextOfLatestToast());
      // The new default is a content URI, and querying it gives the MediaStore row written for it.
      Uri sound = RingtoneManager.getActualDefaultRingtoneUri(activity, cases[i][2]);
      Cursor row = resolver.query(sound, null, null, null, null);
      assertTrue(row.moveToFirst());
      AudioItem item = playlist.getItem(cases[i][1]);
      assertEquals(item.title, row.getString(row.getColumnIndex(MediaStore.MediaColumns.TITLE)));
      // Only the prefix is checked, so the file may sit in a subfolder of that directory.
      assertTrue(row.getString(row.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH)).startsWith(dirs[i]));
      // Exactly one of the three flags is 1: the one for this case's type.
      for (int f = 0; f < flags.length; f++)
        assertEquals(f == i ? 1 : 0, row.getInt(row.getColumnIndex(flags[f])));
      row.close();
      // The stored sound must be a byte-for-byte copy of the bundled asset, for example
      // audio/evening.wav for row 1.
      assertArrayEquals(read(activity.getAssets().open("audio/" + item.uri)), read(resolver.openInputStream(sound)));
      }
    // A remote file, which is no readable file here, is reported, and the default stays.
    Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM);
    // Row 3 is the first remote file, and the alarm default set from row 0 above must survive the
    // failure.
    select(3, 3);
    host.pump();
    assertEquals("Unable to set the sound", ShadowToast.getTextOfLatestToast());
    assertEquals(alarm, RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
    }

  @Test
  public void writeSettingsAndStoragePermissionFlow()
    {
    // Storage is mounted but its permission is not yet granted, so at first only the settings
    // check stands in the way.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    ShadowActivity screen = shadowOf(activity);
    // Refused (negative) or cancelled: the request is dropped, and a later result starts nothing.
    for (int refusal = 0; refusal < 2; refusal++)
      {
      // With canWrite false, choosing a sound shows the question dialog instead of setting
      // anything.
      setCanWrite(false);
      select(2, 0);
      AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
      assertEquals("Allow this app to change system settings, so that it can set the sound?", shadowOf(dialog).getMessage().toString());
      if (refusal == 0)
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
      else
        dialog.cancel();
      // Runs the dialog's click or cancel handling, which stays queued on the main looper until
      // then.
      shadowOf(Looper.getMainLooper()).idle();
      setCanWrite(true);
      // Code 50 is the one the settings screen is started with below. After a refusal it must not
      // move on to storage, even with canWrite now true.
      activity.onActivityResult(50, 0, null);
      assertNull(screen.getLastRequestedPermission());
      }
    // Accepted: the settings screen, then on to storage, here granted: the track goes to the service.
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    setCanWrite(false);
    select(2, 1);
    ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    ShadowActivity.IntentForResult settings = screen.getNextStartedActivityForResult();
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
    assertEquals(50, settings.requestCode);
    setCanWrite(true);
    // Coming back with canWrite true resumes the pending choice. Storage is already granted, so
    // the service starts with row 1's item and the notification type.
    activity.onActivityResult(50, 0, null);
    Intent started = shadowOf(activity.getApplication()).getNextStartedService();
    assertEquals("evening.wav", started.<AudioItem>getParcelableExtra("com.miritix.bujubanton.SetRingtoneService.AUDIO_ITEM").uri);
    assertEquals(RingtoneManager.TYPE_NOTIFICATION, started.getIntExtra("com.miritix.bujubanton.SetRingtoneService.RINGTONE_TYPE", 0));
    // Storage asked for and refused: dropped, so a later result asks nothing more.
    shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // canWrite is still true, so this goes straight to the storage permission request, code 2.
    select(2, 0);
    ShadowActivity.PermissionsRequest request = screen.getLastRequestedPermission();
    assertEquals(2, request.requestCode);
    activity.onRequestPermissionsResult(2, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
    activity.onActivityResult(50, 0, null);
    // The denial dropped the pending choice, so the late settings result neither asks again nor
    // starts the service.
    assertSame(request, screen.getLastRequestedPermission());
    assertNull(shadowOf(activity.getApplication()).getNextStartedService());
    }

  @Test
  public void liveStreamNoStorageAndNoPhone()
    {
    grantAll();
    // Row 2 is the live stream, which is refused as alarm sound.
    select(3, 2);
    assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
    // With storage unmounted, the ringtone is refused before any service starts.
    select(1, 0);
    assertEquals("No storage to save the ringtone to", ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(activity.getApplication()).getNextStartedService());
    // The ringtone entry needs a phone.
    TelephonyManager phone = activity.getSystemService(TelephonyManager.class);
    for (int type : new int[] {TelephonyManager.PHONE_TYPE_GSM, TelephonyManager.PHONE_TYPE_NONE})
      {
      shadowOf(phone).setPhoneType(type);
      ContextMenuBuilder menu = new ContextMenuBuilder(activity);
      // Built for row 0. The ringtone group 1 appears for GSM and not for a phone type of NONE,
      // while notification, alarm, share and track info (2, 3, 4, 6) appear in both.
      activity.onCreateItemContextMenu(menu, 0);
      List<Integer> groups = new ArrayList<>();
      for (int i = 0; i < menu.size(); i++)
        groups.add(menu.getItem(i).getGroupId());
      assertEquals(type == TelephonyManager.PHONE_TYPE_GSM, groups.contains(1));
      assertTrue(groups.containsAll(Arrays.asList(2, 3, 4, 6)));
      }
    }

  @Test
  public void sharesTrackFromRowAndOptionsMenu()
    {
    ShadowActivity screen = shadowOf(activity);
    AudioItem morning = playlist.getItem(0);
    morning.album = "Dawn";
    morning.artist = "Bujubanton";
    morning.year = "1999";
    // Sharing row 0 appends album, artist and year in parentheses, in that order.
    select(4, 0);
    Intent share = screen.getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals("text/plain", share.getType());
    assertEquals("Listening to Morning Theme (Dawn, Bujubanton, 1999)", share.getStringExtra(Intent.EXTRA_TEXT));
    playlist.setCurrentIndex(1);
    // The options menu shares the playlist's current track, here index 1, not a row.
    activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
    assertEquals("Listening to Evening Theme", screen.getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

  private static byte[] read(InputStream in) throws IOException
    {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    // Reads until read returns -1, then closes the stream.
    for (int n; (n = in.read(buffer)) != -1; )
      out.write(buffer, 0, n);
    in.close();
    return out.toByteArray();
    }
  }
