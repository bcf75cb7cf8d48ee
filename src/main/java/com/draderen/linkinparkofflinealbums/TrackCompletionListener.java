package com.draderen.linkinparkofflinealbums;

// Used by Audio472461.java
final class TrackCompletionListener implements DownloadTask.CompletionListener
{
    public TrackCompletionListener(Audio472461 audio, AudioItem audioItem)
    {
        this.outer = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(DownloadResult result)
    {
        // Passes the item this listener was built for, so the outer activity knows which track
        // finished.
        this.outer.onSingleTrackCompletion(this.audioItem, result);
    }

    @Override
    public final void onStatus(String str, int i)
    {
        // Remembering the failed path for error codes -3 and -1
        if (i == -3 || i == -1)
        {
            // Other codes are ignored; errorPath keeps only the latest matching path.
            this.outer.errorPath = str;
        }
    }

    final Audio472461 outer;
    AudioItem audioItem;
}
