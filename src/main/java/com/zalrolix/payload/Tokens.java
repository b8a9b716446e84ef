/*
 * Token has no fields, so only its type carries meaning.
 */
package com.zalrolix.payload;

public class Tokens {
  public static class Token {}
}
