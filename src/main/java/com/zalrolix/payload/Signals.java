/*
 * Signal has no fields, so only its type carries meaning.
 */
package com.zalrolix.payload;

public class Signals {
  public static class Signal {}
}
