/*
 * Holds marker classes for three pen tools and a Stroke class. A Stroke carries a bounding box as
 * four ints plus the list of path points it was drawn from. The list is stored by reference, so
 * later changes to it show through the Stroke.
 */
package com.taldaro.viewer.model;

import com.taldaro.viewer.pen.CanvasStorage;

import java.util.ArrayList;

public class Strokes {
	public static class Marker {}
	public static class Highlighter {}
	public static class Eraser {}

	public static class Stroke {
		public int left;
		public int top;
		public int right;
		public int bottom;
		public ArrayList<CanvasStorage.PathPoint> points;
		public Stroke(int left, int top, int right, int bottom, ArrayList<CanvasStorage.PathPoint> points) {
			this.left = left;
			this.top = top;
			this.right = right;
			this.bottom = bottom;
			this.points = points;
		}
	}
}
