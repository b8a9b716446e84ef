/*
 * Response with a profile image URL, held by ProfileImageUpdated.
 */
package com.zalrolix.rest.response;

public class ProfileResponse extends BaseResponse {
    public String profile_url;
}
