/*
 * Four empty marker classes that each name an outcome: finished, cancelled, failed, ready.
 */
package com.taldaro.viewer.model;

public class Results {
	public static class Finished2 {}
	public static class Cancelled {}
	public static class Failed {}
	public static class Ready {}
}
