/*
 * Subclasses supply their layout and toolbar settings through the abstract hooks, and the base
 * class calls them in a fixed order. setContentView runs during onCreate, followed by the toolbar
 * checks. Once the subclass's onCreate has run, the colour callback fires, and the ad hook follows
 * on a later pass of the main thread. Both callbacks are empty here, so a subclass overrides only
 * those it uses.
 */
package com.miritix.bujubanton;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate sets the subclass's content view and its toolbar, and once
 * the subclass has built its views the toolbar colours of the theme are reported to
 * onToolbarSwatchReady and the delayed ad load is posted. Up leads to the first parent screen
 * named by getParentClassNamesArray that exists.
 */
public abstract class AndromoActivity extends FragmentActivity
  {
  @Override
  public void onCreate(Bundle savedInstanceState)
    {
    super.onCreate(savedInstanceState);
    // The layout is set before the subclass's own onCreate code continues, so after super.onCreate
    // a subclass can already find its views, as Audio539784 does with its recycler.
    setContentView();

    // A theme without an action bar gives null here, and then none of the toolbar settings below
    // apply.
    if (getActionBar() != null)
      {
      // A hidden toolbar gets no Up arrow even when a parent screen is reachable.
      if (!isToolbarEnabled())
        getActionBar().hide();
      else if (isParentReachable())
        getActionBar().setDisplayHomeAsUpEnabled(true);
      }
    }

  @Override
  protected void onPostCreate(Bundle savedInstanceState)
    {
    super.onPostCreate(savedInstanceState);

    int background = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
    int text = -1;
    int toolbarStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    // A zero id means the theme names no toolbar style, so the text colour passed on stays -1.
    if (toolbarStyle != 0)
      {
      TypedArray style = ThemeUtils.obtainStyle(this, toolbarStyle);
      text = ThemeUtils.getTextColor(style);
      // The text colour is read before recycle, which hands the styled array back for reuse.
      style.recycle();
      }
    onToolbarSwatchReady(background, text);

    // Posting to the decor view runs the ad hook after the current creation pass; a screen
    // finished in the meantime loads no ad.
    getWindow().getDecorView().post(new Runnable()
      {
      @Override
      public void run()
        {
        if (!isFinishing())
          onDelayedAdLoad();
        }
      });
    }

  protected void setToolbarTitle(int titleResId)
    {
    setTitle(titleResId);
    }

  /**
   * Called after the screen has inflated its own menu items.
   */
  protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hasDefaultItems)
    {
    return super.onCreateOptionsMenu(menu);
    }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
    {
    if (item.getItemId() == android.R.id.home && isParentReachable())
      {
      // If no listed class exists, the Up press falls through to the default handling at the end.
      Class<?> parent = ParentChecker.findParent(getParentClassNamesArray());
      if (parent != null)
        {
        Intent intent = new Intent(this, parent);
        // CLEAR_TOP removes the screens above an existing instance of the parent, and finish drops
        // this one, so Up goes back rather than piling screens up.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
        return true;
        }
      }
    return super.onOptionsItemSelected(item);
    }

  /**
   * Swatch colours are -1 when none was found.
   */
  protected void onToolbarSwatchReady(int swatchBackgroundColor, int swatchTextColor)
    {
    }

  public void onDelayedAdLoad()
    {
    }

  protected abstract void setContentView();

  protected abstract boolean isDetailActivity();

  protected abstract boolean isParentReachable();

  protected abstract String getActivityTitleForAnalytics();

  protected abstract String getActivityTypeForAnalytics();

  protected abstract boolean getHandleCustomWindowColor();

  public abstract String[] getParentClassNamesArray();

  protected abstract boolean isToolbarEnabled();

  /**
   * A parent screen is reachable when one of the class names the screen lists exists.
   */
  static class ParentChecker
    {
    boolean isReachable(AndromoActivity activity, String themeName)
      {
      return findParent(activity.getParentClassNamesArray()) != null;
      }

    static Class<?> findParent(String[] classNames)
      {
      if (classNames != null)
        {
        // Names are tried in array order and the first that loads wins: for {"x.Missing",
        // "x.Home"} the result is x.Home, and a null array or no loadable name gives null.
        for (String name : classNames)
          {
          try
            {
            return Class.forName(name);
            }
          catch (ClassNotFoundException e)
            {
            // try the next one
            }
          }
        }
      return null;
      }
    }
  }
