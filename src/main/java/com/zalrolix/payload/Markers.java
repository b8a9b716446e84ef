/*
 * Marker has no fields, so only its type carries meaning.
 */
package com.zalrolix.payload;

public class Markers {
  public static class Marker {}
}
