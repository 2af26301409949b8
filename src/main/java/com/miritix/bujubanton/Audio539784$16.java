package com.miritix.bujubanton;

final class Audio539784$16 implements RemoteTrackInfoTask.Listener {
    final Audio539784 this$0;
    final AudioItem val$a;

    Audio539784$16(Audio539784 audio, AudioItem item) {
        this$0 = audio;
        val$a = item;
    }

    @Override
    public final void onMetadata(ShoutcastMetadata metadata) {
        Audio539784.access$3300(this$0, val$a, metadata);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only codes -3 and -1 record the URL. Any other code is ignored and lastFailedUrl keeps
        // its earlier value.
        if ((errorCode == -3) || (errorCode == -1)) {
            // Remember the URL whose lookup failed.
            this$0.lastFailedUrl = url;
        }
    }
}
