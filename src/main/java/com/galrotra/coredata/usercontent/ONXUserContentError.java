/*
 * Carries a failure reported for user content: a message, an ONXContentError category with a
 * numeric code, and an optional exception, which the two-argument constructor leaves null.
 */
package com.galrotra.coredata.usercontent;

public class ONXUserContentError {

    public enum ONXContentError {
        TerminatedNoElements(101),
        ImportFailed(102),
        AlreadyImported(103),
        InvalidTaskStatus(104),
        ContentDeleted(105),
        Exception(105),
        Other(106),
        InconsistentStatus(107);

        /**
         * Numeric value returned by getCode, fixed for each constant where it is declared.
         */
        private final int code;

        ONXContentError(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    private final String message;
    private final ONXContentError code;
    private final Exception exception;

    public ONXUserContentError(String message, ONXContentError code) {
        this(message, code, null);
    }

    public ONXUserContentError(String message, ONXContentError code,
                               Exception exception) {
        this.message = message;
        this.code = code;
        this.exception = exception;
    }

    public String getMessage() {
        return message;
    }

    public ONXContentError getCode() {
        return code;
    }

    public Exception getException() {
        return exception;
    }
}
