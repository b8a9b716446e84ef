/*
 * EmptyResult carries nothing, and BoolResult carries one boolean.
 */
package com.zalrolix.payload;

public class Results {
  public static class EmptyResult {}

  public static class BoolResult {
    public boolean enabled;
    public BoolResult(boolean enabled) {
      this.enabled = enabled;
    }
  }
}
