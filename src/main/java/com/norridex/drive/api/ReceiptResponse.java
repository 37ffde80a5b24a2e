/*
 * Exposes a receipt URL string through a getter, and no code here assigns it.
 */
package com.norridex.drive.api;

public class ReceiptResponse {
    private String receiptURL;

    public String getReceiptURL() {
        return receiptURL;
    }
}
