package com.miritix.bujubanton;

final class Audio539791$17 implements TrackInfoListener {

    final Audio539791 this$0;
    final AudioItem val$a;

    Audio539791$17(Audio539791 audio, AudioItem item)
    {
        this$0 = audio;
        val$a = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown with the fields set below.
        this$0.removeDialog(3);
        Audio539791.access$5300(this$0);
        this$0.trackInfoTitle = val$a.title;
        // A null result still opens the dialog, with artist, album and year emptied so no earlier
        // item's values remain.
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared, and the description always holds the item's URL.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.uri;
        Audio539791.access$5100(this$0);
        this$0.showingTrackInfo = true;
        Audio539791.access$5500(this$0);
        this$0.showDialog(2);
    }
}
