package com.taldaro.viewer.model;

/**
 * Field-less marker types.
 */
public class Placeholders {
	public static class Reserved {}
	public static class Pending2 {}
	public static class Blank2 {}
	public static class Group {
		public static class GroupEntry {}
		public static class GroupExit {}
	}
}
