/*
 * Keeps one process-wide instance, created eagerly when the class loads, holding a single mutable
 * string shared by every caller of getInstance.
 */
package com.norridex.drive.data;

public class DataSingleton {
    private static final DataSingleton ourInstance = new DataSingleton();
    private String socialSec;

    public static DataSingleton getInstance() {
        return ourInstance;
    }

    private DataSingleton() {

    }

    public String getSocialSec() {
        return socialSec;
    }

    public void setSocialSec(String socialSec) {
        this.socialSec = socialSec;
    }
}
