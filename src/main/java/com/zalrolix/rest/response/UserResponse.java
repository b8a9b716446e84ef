/*
 * User body plus two string fields; Userinfo and UserCheck hold it.
 */
package com.zalrolix.rest.response;

import com.zalrolix.rest.response.dao.User;

public class UserResponse extends AbsResponse {
    public User user;
    public String cdi_store;
    public String accessKey;
}
