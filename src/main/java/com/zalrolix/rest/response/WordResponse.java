/*
 * Single-word body, held by WordDTO.Added.
 */
package com.zalrolix.rest.response;

import com.zalrolix.rest.response.dao.Word;

public class WordResponse extends BaseResponse {
    public Word word;
}
