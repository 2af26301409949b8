package com.miritix.bujubanton;

final class Audio539784$18 implements Runnable {
    final Audio539784 this$0;
    final AudioItem val$a;

    Audio539784$18(Audio539784 audio, AudioItem item) {
        this$0 = audio;
        val$a = item;
    }

    @Override
    public final void run() {
        // This opens the same dialog as the track-info callback, but without a lookup result. Only
        // the title and URL come from the item; every other field is emptied.
        this$0.removeDialog(3);
        Audio539784.access$5300(this$0);
        Audio539784.access$5500(this$0);
        this$0.mDialogPlaylistActivityTitle = val$a.title;
        this$0.mDialogPlaylistActivityArtist = "";
        this$0.mDialogPlaylistActivityAlbum = "";
        this$0.mDialogPlaylistActivityYear = "";
        this$0.mDialogPlaylistActivityDescription = "";
        this$0.mDialogPlaylistActivityUrl = val$a.uri;
        Audio539784.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
