/*
 * Supplies a Driver object to whoever holds an implementation.
 */
package com.norridex.drive.interfaces;

import com.norridex.drive.api.Driver;

public interface IDriverInfo {
    Driver getDriverInfo();
}
