/*
 * Supplies a cache proxy for each player that asks, given that player.
 */
package com.ts.lib.player.cache;

import com.ts.lib.player.Player;

/**
 * Makes the cache proxy of each player.
 */
public interface CacheProxyFactory {

    CacheProxy createCacheProxy(Player player);
}
