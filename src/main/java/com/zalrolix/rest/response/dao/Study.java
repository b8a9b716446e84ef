/*
 * Holds one book's study record: game points, latest time, duration, and the s1c to s5c and mdr
 * values.
 */
package com.zalrolix.rest.response.dao;

public class Study {

    public int game_point;
    public long latest_time;
    public int s1c;
    public int s2c;
    public int s3c;
    public int s4c;
    public int s5c;
    public int mdr;
    public int duration;
}
