/*
 * Result for a recording upload, pairing AbsDTO's success rule with a SoundResponse body that
 * holds the sound URL.
 */
package com.zalrolix.rest.delivery;

import com.zalrolix.rest.response.SoundResponse;

public class StudyDTO {
    public static class RecordUpload extends AbsDTO {
        public SoundResponse response;

        public RecordUpload(int httpStatus) {
            super(httpStatus);
        }

        public RecordUpload(int httpStatus, SoundResponse response) {
            super(httpStatus, response);
            this.response = response;
        }
    }
}
