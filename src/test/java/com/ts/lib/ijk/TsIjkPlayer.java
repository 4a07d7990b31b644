/*
 * Gives buildTsIjkPlayer a class to load by name in tests, and that class plays on the Exo engine
 * by passing the builder to TsExoPlayer.
 */
package com.ts.lib.ijk;

import com.ts.lib.exo.TsExoPlayer;
import com.ts.lib.player.TsPlayer;

/** Test stand-in for the optional Ijk engine module, under the class name that the builder loads. */
public class TsIjkPlayer extends TsExoPlayer {
    public TsIjkPlayer(TsPlayer.Builder builder) {
        super(builder);
    }
}
