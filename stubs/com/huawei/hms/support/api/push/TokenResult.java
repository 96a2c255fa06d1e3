// Stand-in for the HMS push TokenResult: the status and token of one token request.
package com.huawei.hms.support.api.push;

public class TokenResult {
    private final Status status;
    private final TokenRes tokenRes;

    public TokenResult(int statusCode, String statusMessage, String token) {
        status = new Status(statusCode, statusMessage);
        tokenRes = new TokenRes(token);
    }

    public Status getStatus() {
        return status;
    }

    public TokenRes getTokenRes() {
        return tokenRes;
    }

    public static class Status {
        private final int statusCode;
        private final String statusMessage;

        public Status(int statusCode, String statusMessage) {
            this.statusCode = statusCode;
            this.statusMessage = statusMessage;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public String getStatusMessage() {
            return statusMessage;
        }
    }

    public static class TokenRes {
        private final String token;

        public TokenRes(String token) {
            this.token = token;
        }

        public String getToken() {
            return token;
        }
    }
}
