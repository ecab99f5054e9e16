/*
 * Events a player reports: playback state, seeks and progress, time spent, quality, volume,
 * errors, commands and buffering percentage. Most positions are given in milliseconds.
 */
package ad;

import ad.cache.DetailedError;

public interface PlayerCallback
{
    void onPlay();
    void onPrepared();
    void onPause(int millis);
    void onSeek(int millis);
    void onProgressReport(int millis);

    void onTimeUpdate(long timeSpentInSeconds, double streamPositionReached);

    void onQualityChange(int streamQuality);

    void onVolumeChange(int streamVolume);

    void onError(int playerErrorCode);

    void onCommand(DetailedError commandType, int millis);

    void onBuffer(int percentage);
}
