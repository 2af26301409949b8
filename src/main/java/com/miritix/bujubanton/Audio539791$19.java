package com.miritix.bujubanton;

import android.widget.Toast;

final class Audio539791$19 implements Runnable {

    final Audio539791 this$0;

    Audio539791$19(Audio539791 audio)
    {
        this$0 = audio;
    }

    @Override
    public final void run()
    {
        // On failure, dialog 3 is closed and a long toast is shown instead of dialog 2.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
