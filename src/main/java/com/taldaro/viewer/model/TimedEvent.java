/*
 * A named event stamped with wall-clock milliseconds when it is built. NamedEvent and FlaggedEvent
 * get the stamp through super(name). NamedValue is a separate pair of a string key and an int.
 */
package com.taldaro.viewer.model;

public class TimedEvent {
	public static final int STATE_IDLE = 0;
	public static final int STATE_ACTIVE = 1;
	public static final int STATE_DONE = 3;

	public String name;
	public long timestamp;

	public TimedEvent(String name) {
		this.name = name;
		// The stamp records construction time, so an event built early and used later still
		// carries the earlier time.
		this.timestamp = System.currentTimeMillis();
	}

	public static class NamedValue {
		public String key;
		public int value;

		public NamedValue(String key, int value) {
			this.key = key;
			this.value = value;
		}
	}
	public static class NamedEvent extends TimedEvent {
		public NamedEvent(String name) {
			super(name);
		}
	}
	public static class FlaggedEvent extends TimedEvent {
		public int count;
		public boolean enabled;
		public FlaggedEvent(String name, int count, boolean enabled) {
			super(name);
			this.count = count;
			this.enabled = enabled;
		}
	}
	public static class Marker2 {}
}
