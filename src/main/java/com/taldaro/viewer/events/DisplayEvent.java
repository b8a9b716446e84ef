package com.taldaro.viewer.events;

/**
 * Reader display events.
 */
public class DisplayEvent {
    /**
     * Asks the reader screen to hide the system bars again (posted by the book container when the
     * page is tapped outside the page-turn zones).
     */
    public static class ImmersiveModeEnable {
    }
}
