package com.taldaro.viewer.model;

/**
 * Download events. Only PagesPerViewChanged carries data, a count.
 */
public class Downloads {
	public static class Queued {}
	public static class PagesPerViewChanged {
		public int count;
		public PagesPerViewChanged(int count) {
			this.count = count;
		}
	}
	public static class LayoutInitialized {}
}
