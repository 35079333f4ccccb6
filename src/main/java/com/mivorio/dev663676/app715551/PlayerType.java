package com.mivorio.dev663676.app715551;

/** How the audio service plays a podcast's tracks; the screens send its ordinal as extra.PLAYER_TYPE. */
public enum PlayerType {
    STREAM
}
