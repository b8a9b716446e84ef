/*
 * Groups plain message classes under one holder. Each class has public mutable fields set by its
 * constructors, and those without fields work only as type markers. Binding carries a
 * BindingTarget reference as passed.
 */
package com.taldaro.viewer.model;

import com.taldaro.viewer.binding.BindingTarget;

public class Commands {
	public static class Change {
		public int value;
		public boolean enabled;
		/**
		 * This constructor always sets enabled to true; use the two-argument form to start
		 * disabled.
		 */
		public Change(int value) {
			this.value = value;
			this.enabled = true;
		}
		public Change(int value, boolean enabled) {
			this.value = value;
			this.enabled = enabled;
		}
	}

	public static class Cleared {}
	public static class Ended {}
	public static class Tick {
		public int count;
		public Tick(int count) {
			this.count = count;
		}
	}
	public static class Step {
		public int index;
		public Step(int index) {
			this.index = index;
		}
	}

	public static class Resumed2 {}
	public static class Paused2 {}
	public static class Stopped {}
	public static class Started {}
	public static class QuizChecked {}
	public static class TryAgain {}
	public static class Pair {
		public int first, second;
		/**
		 * The start argument lands in first and the end argument in second.
		 */
		public Pair(int start, int end) {
			first = start;
			second = end;
		}
	}
	public static class Level {
		public int value;
		public Level(int value) {
			this.value = value;
		}
	}
	public static class Selection {
		/**
		 * The one-argument constructor leaves index at -1; items is stored as passed, with no copy
		 * or null check.
		 */
		public int[] items = null;
		public int index = -1;

		public Selection(int[] items) {
			this.items = items;
		}

		public Selection(int index, int[] items) {
			this.index = index;
			this.items = items;
		}
	}
	public static class Checkable {}
	public static class Binding {
		public BindingTarget target;
		public Binding(BindingTarget target) {
			this.target = target;
		}
	}
	public static class CheckState {
		/**
		 * CheckState keeps the same start and end pair as Pair, but under named fields.
		 */
		public int start, end;
		public CheckState(int start, int end) {
			this.start = start;
			this.end = end;
		}
	}

	public static class Gesture {
		public int x;
		public int y;
		public boolean animated;
		public Gesture(int x, int y, boolean animated) {
			this.x = x;
			this.y = y;
			this.animated = animated;
		}
	}
}
