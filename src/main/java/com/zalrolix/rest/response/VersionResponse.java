/*
 * Response with an integer required field beside code and message.
 */
package com.zalrolix.rest.response;

public class VersionResponse extends AbsResponse {
    public int required;
}
