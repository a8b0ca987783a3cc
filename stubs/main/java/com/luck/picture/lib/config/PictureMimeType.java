/*
 * Stand-in for PictureSelector's PictureMimeType (com.luck.picture.lib.config), which no registry serves
 * for the support library: written from its caller (JSBActivity), which opens the gallery for images.
 */
package com.luck.picture.lib.config;

public final class PictureMimeType {

    public static int ofImage() {
        return 1;
    }
}
