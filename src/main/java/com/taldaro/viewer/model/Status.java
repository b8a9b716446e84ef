/*
 * Two empty marker classes, one for the keyboard opening and one for it closing.
 */
package com.taldaro.viewer.model;

public class Status {
	public static class KeyboardOpened {}
	public static class KeyboardClosed {}
}
