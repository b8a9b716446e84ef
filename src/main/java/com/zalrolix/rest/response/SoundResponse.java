/*
 * Response with a sound URL, held by StudyDTO.RecordUpload.
 */
package com.zalrolix.rest.response;

public class SoundResponse extends BaseResponse {
    public String sound_url;
}
