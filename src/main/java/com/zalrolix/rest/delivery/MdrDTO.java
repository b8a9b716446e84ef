/*
 * Results for stage completion and reading logs. StageComplete echoes bid and stage so the
 * receiver knows which stage a result is for, and its constructors without a body leave success
 * false. StageCompleteOffline and SendReadingLog carry no HTTP status.
 */
package com.zalrolix.rest.delivery;

import com.zalrolix.rest.response.BaseResponse;

public class MdrDTO {
    public static class StageComplete extends AbsDTO {
        public String bid;
        public int stage;

        public StageComplete(int httpStatus) {
            super(httpStatus);
        }

        /**
         * The body is used only for the success check and is not kept.
         */
        public StageComplete(int httpStatus, String bid, int stage, BaseResponse response) {
            super(httpStatus, response);
            this.bid = bid;
            this.stage = stage;
        }

        public StageComplete(int httpStatus, String bid, int stage) {
            super(httpStatus);
            this.bid = bid;
            this.stage = stage;
        }
    }

    public static class StageCompleteOffline {
        public String bid;
        public int stage;

        public StageCompleteOffline(String bid, int stage) {
            this.bid = bid;
            this.stage = stage;
        }
    }

    public static class SendReadingLog {
        public boolean isSuccess;

        public SendReadingLog(boolean isSuccess) {
            this.isSuccess = isSuccess;
        }
    }
}
