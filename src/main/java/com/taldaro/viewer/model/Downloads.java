package com.taldaro.viewer.model;

/**
 * Download events. Only Retry carries data, a count.
 */
public class Downloads {
	public static class Queued {}
	public static class Retry {
		public int count;
		public Retry(int count) {
			this.count = count;
		}
	}
	public static class Finished {}
}
