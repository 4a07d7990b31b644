/*
 * Declares creating, assigning, reading and releasing a TsPlayer.
 */
package com.ts.lib.player.ui;

import com.ts.lib.player.TsPlayer;

public interface Manager {

    void createPlayer();

    void setPlayer(TsPlayer player);

    TsPlayer getPlayer();

    void release();
}
