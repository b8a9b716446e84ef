/*
 * Concrete response with only the shared code and message fields.
 */
package com.zalrolix.rest.response;

public class BaseResponse extends AbsResponse {
}
