/*
 * Holds a name paired with an int count.
 */
package com.zalrolix.payload;

public class Counts {
  public static class NamedCount {
    public String name;
    public int count;
    public NamedCount(String name, int count) {
      this.name = name;
      this.count = count;
    }
  }
}
