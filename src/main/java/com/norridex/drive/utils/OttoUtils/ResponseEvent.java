/*
 * Bus event types; InternalMessage carries one immutable text to whoever subscribes to it.
 */
package com.norridex.drive.utils.OttoUtils;

public class ResponseEvent {

    public static class InternalMessage {
        private final String message;

        public InternalMessage(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }
}
