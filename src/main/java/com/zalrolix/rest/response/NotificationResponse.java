/*
 * Notification page body: a list of notifications and a total count.
 */
package com.zalrolix.rest.response;

import com.zalrolix.rest.response.dao.Notification;

import java.util.ArrayList;

public class NotificationResponse extends AbsResponse {
    public ArrayList<Notification> notifications;
    public int totalCount;
}
