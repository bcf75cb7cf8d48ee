package com.draderen.linkinparkofflinealbums;

final class Audio472455$16
implements DownloadTask.CompletionListener {
    final AudioItem item;
    final Audio472455 outer;

    Audio472455$16(Audio472455 audio472455, AudioItem audioItem) {
        this.outer = audio472455;
        this.item = audioItem;
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only codes -3 and -1 fall through to store the message. Every other code is ignored.
        switch (code) {
            default: {
                return;
            }
            case -3: 
            case -1: 
        }
        this.outer.lastErrorMessage = message;
    }

    @Override
    public final void onResult(DownloadResult result) {
        Audio472455.access$3300(this.outer, this.item, result);
    }
}
