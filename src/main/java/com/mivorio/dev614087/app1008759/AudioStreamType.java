package com.mivorio.dev614087.app1008759;

/** How the player takes its audio; the preference a screen reads when it starts. */
public enum AudioStreamType {
    STREAM
}
