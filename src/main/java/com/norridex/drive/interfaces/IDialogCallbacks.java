/*
 * Three callbacks, one each for a positive, negative and neutral outcome.
 */
package com.norridex.drive.interfaces;

public interface IDialogCallbacks {
    void onPositive();
    void onNegative();
    void onNeutral();
}
