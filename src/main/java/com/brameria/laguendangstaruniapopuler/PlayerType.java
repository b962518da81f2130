/*
 * A one-constant enum: streaming is the only playback mode the code offers.
 */
package com.brameria.laguendangstaruniapopuler;

/** How tracks are played: AudioService streams them. */
public enum PlayerType {
    STREAM
}
