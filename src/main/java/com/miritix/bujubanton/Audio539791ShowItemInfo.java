/*
 * Posted when Audio539791 shows an item's info without a lookup, so that it runs after the
 * progress dialog has been shown and can then remove it. The item URI goes into
 * trackInfoDescription.
 */
package com.miritix.bujubanton;

final class Audio539791ShowItemInfo implements Runnable {

    final Audio539791 screen;
    final AudioItem item;

    Audio539791ShowItemInfo(Audio539791 screen, AudioItem item)
    {
        this.screen = screen;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Same dialog as the track-info callback, but without a lookup result. Only the title and
        // URL come from the item; the rest is emptied.
        screen.removeDialog(Audio539791.ProgressDialog);
        // Both the task and the item are cleared, since no lookup will report back.
        screen.trackInfoTask = null;
        screen.trackInfoItem = null;
        screen.trackInfoTitle = item.title;
        screen.trackInfoArtist = "";
        screen.trackInfoAlbum = "";
        screen.trackInfoYear = "";
        screen.trackInfoShoutcast = "";
        screen.trackInfoDescription = item.uri;
        screen.trackInfoScrollY = 0;
        screen.showingTrackInfo = true;
        screen.showDialog(Audio539791.TrackInfoDialog);
    }
}
