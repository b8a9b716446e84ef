/*
 * Empty marker classes for audio resume, pause and play, with group entry and exit markers nested
 * in Group.
 */
package com.taldaro.viewer.model;

public class Placeholders {
	public static class AudioResumed {}
	public static class AudioPaused {}
	public static class AudioPlayed {}
	public static class Group {
		public static class GroupEntry {}
		public static class GroupExit {}
	}
}
