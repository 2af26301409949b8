/*
 * Stand-in for the support library's menu-item helper, under the name a code shrinker gave it in
 * the app's build: shows and hides an indeterminate progress bar as a menu item's action view.
 */
package android.support.v4.view;

import android.view.MenuItem;

public final class g {
    private g() {}

    /** Removes the progress view. */
    public static void a(MenuItem item) {
        item.setActionView(null);
    }

    /** Shows the progress view in place of the item. */
    public static void b(MenuItem item) {
        item.setActionView(com.miritix.bujubanton.R.layout.menu_item_progress);
    }
}
