/*
 * Lookup listener for Audio539791: a stream's status is handed to the screen's showTrackInfo. An
 * error records the failing URL for codes -3 and -1 only, and shows nothing itself.
 */
package com.miritix.bujubanton;

final class Audio539791StreamStatusListener implements RemoteTrackInfoTask.Listener {

    final Audio539791 screen;
    final AudioItem item;

    Audio539791StreamStatusListener(Audio539791 screen, AudioItem item)
    {
        this.screen = screen;
        this.item = item;
    }

    @Override
    public final void onMetadata(ShoutcastMetadata metadata)
    {
        // The item given at construction is passed along, so the status is shown against the row
        // that was tapped.
        screen.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        // Remember the URL whose lookup failed.
        if(errorCode == -3 || errorCode == -1)
        {
            // Other codes leave lastFailedUrl unchanged.
            screen.lastFailedUrl = url;
        }
    }
}
