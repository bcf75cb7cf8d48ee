package com.draderen.linkinparkofflinealbums;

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
    public final void onStatus(String message, int code)
    {
        // Remembering the failed download's message for error codes -3 and -1
        if (code == -3 || code == -1)
        {
            // Other codes are ignored; errorMessage keeps only the latest matching message.
            this.outer.errorMessage = message;
        }
    }

    final Audio472461 outer;
    AudioItem audioItem;
}
