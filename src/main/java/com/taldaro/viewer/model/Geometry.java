/*
 * Mutable value holders for a point, an offset, a size and two rectangle forms. Every field is
 * public and set only by the constructor.
 */
package com.taldaro.viewer.model;

public class Geometry {
	public static class Point {
		public int x;
		public int y;

		public Point(int x, int y, float scaleX, float scaleY) {
			this.x = x;
			this.y = y;
		}
	}

	public static class Offset {
		public int x;
		public int y;

		public Offset(int x, int y) {
			this.x = x;
			this.y = y;
		}
	}

	public static class Size {
		public int width;
		public int height;

		public Size(int w, int h) {
			width = w;
			height = h;
		}
	}

	/**
	 * RectF and Rect2 have the same shape: an int position and a float width and height. Values
	 * are stored without checks, so a negative size is kept as given.
	 */
	public static class RectF {
		public int x;
		public int y;
		public float width;
		public float height;

		public RectF(int x, int y, float width, float height) {
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
		}
	}

	public static class Rect2 {
		public int x;
		public int y;
		public float width;
		public float height;

		public Rect2(int x, int y, float width, float height) {
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
		}
	}
}
