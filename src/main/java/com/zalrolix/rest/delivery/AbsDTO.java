/*
 * Base for the delivery results, holding the HTTP status and a success flag that both constructors
 * set.
 */
package com.zalrolix.rest.delivery;

import com.zalrolix.rest.response.AbsResponse;

abstract public class AbsDTO {
    public int httpStatus;
    public boolean success;

    public AbsDTO(int httpStatus) {
        this.httpStatus = httpStatus;
        this.success = false;
    }

    public AbsDTO(int httpStatus, AbsResponse response) {
        this.httpStatus = httpStatus;
        // Success needs both codes at 200; for example, HTTP 200 with body code 401 gives false.
        this.success = (httpStatus == 200 && response != null && response.code == 200);
    }
}
