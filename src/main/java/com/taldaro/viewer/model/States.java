/*
 * Empty state marker classes; ReadAnalyzer subscribes to Paused and Resumed among them.
 */
package com.taldaro.viewer.model;

public class States {
	public static class PausedOnPurpose {}
	public static class EntriesShown {}
	public static class Resumed {}
	public static class Paused {}
}
