package com.norridex.drive.api;

/**
 * The answer to sending the push token; no field of it is read.
 */
public class FCMTokenResponse {
}
