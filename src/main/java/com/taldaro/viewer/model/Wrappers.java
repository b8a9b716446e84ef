/*
 * Holds one class, WordSearching, that carries an int value and an enabled flag.
 */
package com.taldaro.viewer.model;

public class Wrappers {
	public static class WordSearching {
		public int value;
		public boolean enabled;
		public WordSearching(int value, boolean enabled) {
			this.value = value;
			this.enabled = enabled;
		}
	}
}
