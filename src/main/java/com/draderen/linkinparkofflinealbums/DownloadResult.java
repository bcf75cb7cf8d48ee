package com.draderen.linkinparkofflinealbums;

/**
 * How a DownloadTask ended: the path of the downloaded file, or null when the download failed.
 */
final class DownloadResult
{
    final String path;

    DownloadResult( String path )
    {
        this.path = path;
    }

    boolean isFailed()
    {
        return path == null;
    }
}
