/*
 * Event holders for a progress percent, a cancel marker and a failure carrying an int code.
 */
package com.taldaro.viewer.model;

public class Events {
	public static class Progress {
		public int percent;
		public Progress(int percent) {
			this.percent = percent;
		}
	}
	public static class Cancel {}
	public static class Failure {
		public int code;
		public Failure(int code) {
			this.code = code;
		}
	}
}
