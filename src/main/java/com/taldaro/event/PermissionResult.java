package com.taldaro.event;

/**
 * Runtime permission results.
 */
public class PermissionResult {
    /**
     * The microphone (RECORD_AUDIO) may be used: it was granted, or already held.
     */
    public static class Granted {
    }
}
