/*
 * Holds the fully qualified class name of the store screen as a constant.
 */
package com.mellarix.photo.photo_edit;

public class MainModuleConstants {
    public static final String STORE_ACTIVITY_NAME = "com.mellarix.collagemaker.others.StoreActivity";
}
