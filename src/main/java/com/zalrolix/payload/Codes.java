/*
 * Two int constants and small holders; Nothing and Pending carry only their type.
 */
package com.zalrolix.payload;

public class Codes {
  public static final int MODE_TWO = 2;
  public static final int MODE_THREE = 3;

  public static class Nothing {}
  public static class Pending {}

  public static class Range {
    public int start;
    public int end;
    /**
     * The one-argument constructor leaves end at 0.
     */
    public Range(int start) {
      this.start = start;
    }
    public Range(int start, int end) {
      this.start = start;
      this.end = end;
    }
  }
}
