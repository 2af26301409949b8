package com.miritix.bujubanton;

final class Audio539784$19 implements Runnable {
    final Audio539784 this$0;

    Audio539784$19(Audio539784 audio) {
        this$0 = audio;
    }

    @Override
    public final void run() {
        // On failure, dialog 3 is closed and a long toast is shown instead of dialog 2.
        this$0.removeDialog(3);
        android.widget.Toast.makeText(this$0, R.string.unable_to_get_track_info,
                                      android.widget.Toast.LENGTH_LONG).show();
    }
}
