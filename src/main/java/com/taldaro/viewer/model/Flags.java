/*
 * Holds one empty marker class, Default, nested in a holder class.
 */
package com.taldaro.viewer.model;

public class Flags {
	public static class Default {}
}
