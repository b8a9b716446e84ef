/*
 * Login or token body; AccessKeyRenewed copies accessKey only on success.
 */
package com.zalrolix.rest.response;

public class LoginResponse extends AbsResponse {
    public String jwt;
    public String accessKey;
}
