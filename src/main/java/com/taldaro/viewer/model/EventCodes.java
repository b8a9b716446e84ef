/*
 * Holds two int code constants plus a set of event classes, each with public fields filled by its
 * constructors. Classes with no fields serve only as type markers.
 */
package com.taldaro.viewer.model;

public class EventCodes {
	public static final int CODE_FIRST = 700;
	public static final int CODE_SECOND = 701;
	public static class Position {
		public int index;
		public Position(int index) {
			this.index = index;
		}
	}

	public static class Progress2 {
		public int value;
		public Progress2(int value) {
			this.value = value;
		}
	}

	public static class Named {
		public String name;
		public int index;

		/**
		 * The argument order is index first, then name, the reverse of the field declarations.
		 */
		public Named(int index, String name) {
			this.index = index;
			this.name = name;
		}
	}

	public static class Toggle2 {
		public boolean enabled;
		public int index;
		public boolean animated;
		public int duration;

		/**
		 * This form leaves animated false and duration 0, the Java field defaults.
		 */
		public Toggle2(boolean enabled, int index) {
			this.enabled = enabled;
			this.index = index;
		}

		public Toggle2(boolean enabled, int index, boolean animated, int duration) {
			this.enabled = enabled;
			this.index = index;
			this.animated = animated;
			this.duration = duration;
		}
	}

	public static class Reset {}

	public static class Title {
		public String text;
		public Title(String text) {
			this.text = text;
		}
	}

	public static class Pong {}
	public static class Ping {}

	public static class Scale {
		/**
		 * The factor is stored as given, with no range check.
		 */
		public float factor;

		public Scale(float factor) {
			this.factor = factor;
		}
	}
	public static class Message2 {
		public String text;

		public Message2(String text) {
			this.text = text;
		}
	}

	public static class Nothing {}

	public static class Idle {}
}
