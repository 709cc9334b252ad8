/*
 * Receives the new media volume as a percent after each change.
 */
package com.torrono.sdk.audio;

public interface IAudioVolumeCallback {
    void OnVolumeChange(int volume);
}
