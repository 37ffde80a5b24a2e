/*
 * Bundles notes, a signature string, an integer estimated weight, a list of photo strings and an
 * unprepared flag, each behind a plain getter and setter.
 */
package com.norridex.drive.api;

import java.util.List;

public class TaskCompleteModel {




    private String notes;
    private String signature;
    /**
     * Defaults to 0 until setEstimatedWeight is called, and no range is checked.
     */
    private int estimatedWeight;
    private List<String> photos;
    private boolean unprepared;

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    /**
     * The accessors are named CompleteSignature but read and write the field signature.
     */
    public String getCompleteSignature() {
        return signature;
    }

    public void setCompleteSignature(String signature) {
        this.signature = signature;
    }

    public List<String> getPhotos() {
        return photos;
    }

    public void setPhotos(List<String> photos) {
        this.photos = photos;
    }

    public int getEstimatedWeight() {
        return estimatedWeight;
    }

    public void setEstimatedWeight(int estimatedWeight) {
        this.estimatedWeight = estimatedWeight;
    }

    public boolean isUnprepared() {
        return unprepared;
    }

    public void setUnprepared(boolean unprepared) {
        this.unprepared = unprepared;
    }
}
