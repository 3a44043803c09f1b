/*
 * Callback through which the game reports its coin total after a change.
 */
package com.quavovia.mesh;

public interface GameEventListener {
   void onCoinsChanged(long currentCoins);
}
