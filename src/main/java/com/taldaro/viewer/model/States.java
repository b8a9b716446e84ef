package com.taldaro.viewer.model;

/**
 * ReadAnalyzer handles Resumed and Paused to restart and flush its timers.
 */
public class States {
	public static class Started2 {}
	public static class Finished3 {}
	public static class Resumed {}
	public static class Paused {}
}
