package com.taldaro.viewer.model;

public class Signals {
	/**
	 * ReadAnalyzer reads count as the number of pages on screen and page as the page number.
	 */
	public static class PageShown {
		public int count;
		public int page;
		public PageShown(int count, int page) {
			this.count = count;
			this.page = page;
		}
	}

	public static class Visibility {
		public boolean visible;
		public Visibility(boolean visible) {
			this.visible = visible;
		}
	}

	public static class Idle2 {}
}
