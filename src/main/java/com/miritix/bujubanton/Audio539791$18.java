package com.miritix.bujubanton;

final class Audio539791$18 implements Runnable {

    final Audio539791 this$0;
    final AudioItem val$a;

    Audio539791$18(Audio539791 audio, AudioItem item)
    {
        this$0 = audio;
        val$a = item;
    }

    @Override
    public final void run()
    {
        // Same dialog as the track-info callback, but without a lookup result. Only the title and
        // URL come from the item; the rest is emptied.
        this$0.removeDialog(3);
        Audio539791.access$5300(this$0);
        Audio539791.access$5500(this$0);
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.uri;
        Audio539791.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
