/*
 * Brings up Audio539791 and then Audio539784 against a local StreamServer and prints their content
 * to standard output. start stops the server in finally, but only when it bound the port itself.
 * show pumps the shared AppHost first, then prints the title and, when the screen has them, the
 * player line and visible controls. It then prints the list rows after forcing a layout.
 */
package com.miritix.bujubanton;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.IOException;
import java.net.BindException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import streamserver.StreamServer;

/**
 * Starts the app's launcher activities under Robolectric and prints what each screen shows
 * (README: "Start the app"). Not a test: surefire runs it only when asked for by name.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
  {
  @Test
  public void start() throws IOException
    {
    // Stays null when the port is taken, so finally leaves that other server running.
    StreamServer server = null;
    try
      {
      server = new StreamServer(StreamServer.DEFAULT_PORT);
      server.start();
      }
    catch (BindException e)
      {
      // the stub server is already running
      }
    try
      {
      AppHost host = new AppHost();
      show(Robolectric.buildActivity(Audio539791.class).setup().get(), host);
      show(Robolectric.buildActivity(Audio539784.class).setup().get(), host);
      }
    finally
      {
      if (server != null)
        server.stop();
      }
    }

  private static void show(Activity activity, AppHost host)
    {
    host.pump();
    System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
    // Screens without a track title skip the player line and the controls.
    if (activity.findViewById(R.id.track_title) != null)
      {
      System.out.println("Now playing: " + text(activity, R.id.track_title) + "   " + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total));
      StringBuilder controls = new StringBuilder("Controls:");
      for (int id : new int[] {R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat})
        {
        ImageButton button = activity.findViewById(id);
        // Hidden buttons are left out, so the line lists only what the screen offers now.
        if (button.getVisibility() == View.VISIBLE)
          controls.append(" [").append(button.getContentDescription()).append(']');
        }
      System.out.println(controls);
      }
    RecyclerView list = activity.findViewById(R.id.recycler);
    // A fixed 480 by 4000 pixel layout makes the RecyclerView create its rows, and only the rows
    // that fit are printed.
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 480, 4000);
    for (int i = 0; i < list.getChildCount(); i++)
      System.out.println("  " + (i + 1) + ". " + rowText((ViewGroup) list.getChildAt(i)));
    System.out.println();
    }

  private static String text(Activity activity, int id)
    {
    return ((TextView) activity.findViewById(id)).getText().toString();
    }

  private static String rowText(ViewGroup row)
    {
    StringBuilder text = new StringBuilder();
    for (int i = 0; i < row.getChildCount(); i++)
      if (row.getChildAt(i) instanceof TextView)
        text.append(i > 0 ? " - " : "").append(((TextView) row.getChildAt(i)).getText());
    return text.toString();
    }
  }
