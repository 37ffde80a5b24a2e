/*
 * Holds bank account and routing strings, which can only be written, and a setup flag, which can
 * only be read.
 */
package com.norridex.drive.api;

public class BankInfoClass {


    private String account;
    private String routing;
    /**
     * No method here assigns setup, so it starts out false.
     */
    private boolean setup;

    /**
     * Set routing
     */
    public void setRouting(String routing) {
        this.routing = routing;
    }

    /**
     * Set account
     */
    public void setAccount(String account) {

        this.account = account;
    }

    public boolean isSetup() {
        return setup;
    }
}
