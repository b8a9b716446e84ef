/*
 * Result objects for account calls, each pairing an HTTP status with a parsed body, while AbsDTO
 * decides success from both. Every class has a status-only constructor that leaves success false
 * and the body null, for calls that end without a body. Userinfo, UserCheck and AccessKeyRenewed
 * also carry a caller-supplied requestCode, so the receiver can match a result to its request.
 */
package com.zalrolix.rest.delivery;

import com.zalrolix.rest.response.BaseResponse;
import com.zalrolix.rest.response.LoginResponse;
import com.zalrolix.rest.response.ProfileResponse;
import com.zalrolix.rest.response.UserResponse;

public class AuthDTO {
    public static class Login extends AbsDTO {
        public LoginResponse response;

        public Login(int httpStatus) {
            super(httpStatus);
        }

        public Login(int httpStatus, LoginResponse response) {
            super(httpStatus, response);
            this.response = response;
        }
    }

    /**
     * Same shape as Login, reusing LoginResponse for the refreshed token body.
     */
    public static class JWTRefresh extends AbsDTO {
        public LoginResponse response;

        public JWTRefresh(int httpStatus) {
            super(httpStatus);
        }

        public JWTRefresh(int httpStatus, LoginResponse response) {
            super(httpStatus, response);
            this.response = response;
        }
    }

    public static class Userinfo extends AbsDTO {
        public UserResponse response;
        /**
         * Caller-chosen tag copied through unchanged; it stays 0 after the status-only
         * constructor.
         */
        public int requestCode;

        public Userinfo(int httpStatus) {
            super(httpStatus);
        }

        public Userinfo(int httpStatus, UserResponse response, int requestCode) {
            super(httpStatus, response);
            this.response = response;
            this.requestCode = requestCode;
        }
    }

    public static class UserCheck extends AbsDTO {
        public UserResponse response;
        public int requestCode;

        public UserCheck(int httpStatus) {
            super(httpStatus);
        }

        public UserCheck(int httpStatus, UserResponse response, int requestCode) {
            super(httpStatus, response);
            this.response = response;
            this.requestCode = requestCode;
        }
    }

    public static class AccessKeyRenewed extends AbsDTO {
        public String accessKey;
        public int requestCode;

        public AccessKeyRenewed(int httpStatus) {
            super(httpStatus);
        }

        /**
         * Sets success straight from the caller's flag, replacing the false left by the
         * status-only base constructor; accessKey stays null here.
         */
        public AccessKeyRenewed(int httpStatus, int requestCode, boolean success) {
            super(httpStatus);
            this.requestCode = requestCode;
            this.success = success;
        }

        public AccessKeyRenewed(int httpStatus, int requestCode, LoginResponse response) {
            super(httpStatus, response);
            this.requestCode = requestCode;

            // Success implies response is non-null, so this read cannot hit a null body; for
            // example, HTTP 200 with body code 500 leaves accessKey null.
            if (this.success) {
                this.accessKey = response.accessKey;
            }
        }
    }

    public static class ProfileImageUpdated extends AbsDTO {
        public ProfileResponse response;

        public ProfileImageUpdated(int httpStatus) {
            super(httpStatus);
        }

        public ProfileImageUpdated(int httpStatus, ProfileResponse response) {
            super(httpStatus, response);
            this.response = response;
        }
    }

    /**
     * Deletion needs only the shared code and message, so a BaseResponse is held.
     */
    public static class ProfileImageDeleted extends AbsDTO {
        public BaseResponse response;

        public ProfileImageDeleted(int httpStatus) {
            super(httpStatus);
        }

        public ProfileImageDeleted(int httpStatus, BaseResponse response) {
            super(httpStatus, response);
            this.response = response;
        }
    }
}
