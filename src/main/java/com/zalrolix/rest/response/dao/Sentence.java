/*
 * Holds one book sentence with its audio URL, duration and time.
 */
package com.zalrolix.rest.response.dao;

public class Sentence {

    public String bid;
    public int sidx;
    public String sound_url;
    public long duration;
    public String sentence;
    public long reg_time;
}
