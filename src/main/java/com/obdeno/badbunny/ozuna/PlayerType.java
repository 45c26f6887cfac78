/*
 * Player kinds; the ordinal is what travels in PLAYER_TYPE extras.
 */
package com.obdeno.badbunny.ozuna;

/** How the player gets a track; the PLAYER_TYPE extra carries its ordinal (STREAM is 0). */
public enum PlayerType {
    STREAM
}
