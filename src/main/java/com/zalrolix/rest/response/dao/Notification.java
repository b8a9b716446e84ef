/*
 * Holds one notification's message, link, book id, cover image and two registration timestamps.
 */
package com.zalrolix.rest.response.dao;

public class Notification {
    public int id;
    public String message;
    public String link;
    public String bid;
    public long reg_time_portal;
    public long reg_time;
    public int type;
    public String cover_img;

}
