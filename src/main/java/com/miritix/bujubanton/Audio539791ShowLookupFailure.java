/*
 * Posted when a lookup for Audio539791 fails, so that it runs after the progress dialog is shown
 * and can close it.
 */
package com.miritix.bujubanton;

import android.widget.Toast;

final class Audio539791ShowLookupFailure implements Runnable {

    final Audio539791 screen;

    Audio539791ShowLookupFailure(Audio539791 screen)
    {
        this.screen = screen;
    }

    @Override
    public final void run()
    {
        // On failure, the progress dialog is closed and a long toast is shown instead of the
        // track-info dialog.
        screen.removeDialog(Audio539791.ProgressDialog);
        Toast.makeText(screen, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
