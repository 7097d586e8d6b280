package com.belrito.android.umslibrary.response;

/**
 * Common UMS reply: a status carrying the result code and message. Codes starting with "0"
 * report success (for example "0000101", a join accepted and completed later by a push event);
 * any other code reports an error.
 */
public class UMSResponse {

    private Status status;

    public Status getStatus() {
        return status;
    }

    /**
     * A reply without a status is not an error; the HTTP result decides then.
     */
    public boolean isErrorResponse() {
        // A null code also counts as success.
        return status != null && status.getCode() != null && !status.getCode().startsWith("0");
    }

    public static class Status {
        /**
         * Kept as text so leading zeros survive; "0000101" read as a number would become 101 and
         * lose the leading "0" test.
         */
        private String code;
        private String message;

        public String getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }
    }
}
