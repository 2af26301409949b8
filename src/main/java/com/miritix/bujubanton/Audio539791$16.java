package com.miritix.bujubanton;

final class Audio539791$16 implements RemoteTrackInfoTask.Listener {

    final Audio539791 this$0;
    final AudioItem val$a;

    Audio539791$16(Audio539791 audio, AudioItem item)
    {
        this$0 = audio;
        val$a = item;
    }

    @Override
    public final void onMetadata(ShoutcastMetadata shoutcastmetadata)
    {
        Audio539791.access$3300(this$0, val$a, shoutcastmetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Remember the URL whose lookup failed.
        if(i == -3 || i == -1)
        {
            // Other codes leave lastFailedUrl unchanged.
            this$0.lastFailedUrl = s;
        }
    }
}
