/*
 * Ends a file metadata lookup for Audio539791 by filling that screen's track-info fields and
 * showing its dialog. It matches the FileInfoListener of Audio539784, except that the item URI
 * goes into trackInfoDescription and the Shoutcast field is emptied.
 */
package com.miritix.bujubanton;

final class Audio539791FileInfoListener implements TrackInfoListener {

    final Audio539791 screen;
    final AudioItem item;

    Audio539791FileInfoListener(Audio539791 screen, AudioItem item)
    {
        this.screen = screen;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // The progress dialog is removed before the track-info dialog is shown with the fields set
        // below.
        screen.removeDialog(Audio539791.ProgressDialog);
        // Clearing the task first means the finished lookup is no longer held as running.
        screen.trackInfoTask = null;
        screen.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year emptied so no earlier
        // item's values remain.
        if(trackInfo != null)
        {
            screen.trackInfoArtist = trackInfo.artist;
            screen.trackInfoAlbum = trackInfo.album;
            screen.trackInfoYear = trackInfo.year;
        } else
        {
            screen.trackInfoArtist = "";
            screen.trackInfoAlbum = "";
            screen.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared, and the description always holds the item's URL.
        screen.trackInfoShoutcast = "";
        screen.trackInfoDescription = item.uri;
        // A new result always opens the dialog scrolled to its top.
        screen.trackInfoScrollY = 0;
        screen.showingTrackInfo = true;
        // Clearing the item marks this lookup as finished before the dialog is shown.
        screen.trackInfoItem = null;
        screen.showDialog(Audio539791.TrackInfoDialog);
    }
}
