/*
 * Body fields shared by responses; AbsDTO tests code against 200.
 */
package com.zalrolix.rest.response;

abstract public class AbsResponse {
    public int code;
    public String message;
}
