package com.norridex.drive.api;

/**
 * An error body from the gateway: {"error":{"reason":"..."}}. Task and Driver carry the same
 * nested error when the gateway answers 250.
 */
public class ErrorResponse {
    private Error error;

    public Error getError() {
        return error;
    }

    /**
     * Also nested in Task and Driver. reason stays null when the body leaves it out.
     */
    public static class Error {
        private String reason;

        public String getReason() {
            return reason;
        }
    }
}
