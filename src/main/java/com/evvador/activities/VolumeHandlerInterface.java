package com.evvador.activities;

public interface VolumeHandlerInterface {
    void _handleVolume(int keyCode);
}
