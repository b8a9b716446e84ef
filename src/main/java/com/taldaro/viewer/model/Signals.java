package com.taldaro.viewer.model;

public class Signals {
	/**
	 * ReadAnalyzer reads x as the number of pages on screen and y as the page number.
	 */
	public static class Cursor2 {
		public int x;
		public int y;
		public Cursor2(int x, int y) {
			this.x = x;
			this.y = y;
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
