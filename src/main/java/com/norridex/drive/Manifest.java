/*
 * Holds a package-scoped permission name as a nested string constant.
 */
package com.norridex.drive;

public final class Manifest
{

    public static final class permission
    {
        public static final String C2D_MESSAGE = "com.norridex.drive.permission.C2D_MESSAGE";
    }
}
