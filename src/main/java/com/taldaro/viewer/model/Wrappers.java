package com.taldaro.viewer.model;

/**
 * Int value paired with an enabled flag.
 */
public class Wrappers {
	public static class Checked {
		public int value;
		public boolean enabled;
		public Checked(int value, boolean enabled) {
			this.value = value;
			this.enabled = enabled;
		}
	}
}
