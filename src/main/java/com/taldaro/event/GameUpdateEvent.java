/*
 * Holds the event posted on the bus when a game-asset update ends.
 */
package com.taldaro.event;

/** Events of the game-asset update (GameUpdateTask). */
public class GameUpdateEvent {

    /** Posted once a game update has run to its end; success is false if any asset failed. */
    public static class Finished {
        /**
         * False when even one asset failed, true only when all succeeded.
         */
        public final boolean success;

        public Finished(boolean success) {
            this.success = success;
        }
    }
}
