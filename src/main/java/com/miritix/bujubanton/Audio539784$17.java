package com.miritix.bujubanton;

final class Audio539784$17 implements TrackInfoListener {
    final Audio539784 this$0;
    final AudioItem val$a;

    Audio539784$17(Audio539784 audio, AudioItem item) {
        this$0 = audio;
        val$a = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown with the fields set below.
        this$0.removeDialog(3);
        Audio539784.access$5300(this$0);
        this$0.mDialogPlaylistActivityTitle = val$a.title;
        // A null result still opens the dialog. Artist, album and year are emptied so that no
        // values from an earlier item remain.
        if (trackInfo != null) {
            this$0.mDialogPlaylistActivityArtist = trackInfo.artist;
            this$0.mDialogPlaylistActivityAlbum = trackInfo.album;
            this$0.mDialogPlaylistActivityYear = trackInfo.year;
        }
        else {
            this$0.mDialogPlaylistActivityArtist = "";
            this$0.mDialogPlaylistActivityAlbum = "";
            this$0.mDialogPlaylistActivityYear = "";
        }
        // The description is always cleared and the URL always comes from the item, whatever the
        // lookup returned.
        this$0.mDialogPlaylistActivityDescription = "";
        this$0.mDialogPlaylistActivityUrl = val$a.uri;
        Audio539784.access$5100(this$0);
        this$0.showingTrackInfo = true;
        Audio539784.access$5500(this$0);
        this$0.showDialog(2);
    }
}
