/*
 * Stand-in for PictureSelector's LocalMedia (com.luck.picture.lib.entity), which no registry serves for the
 * support library: written from its caller (JSBActivity). One chosen image: the files its crop and its
 * compressed copy were written to.
 */
package com.luck.picture.lib.entity;

public class LocalMedia {

    private final String cutPath;
    private final String compressPath;

    public LocalMedia(String cutPath, String compressPath) {
        this.cutPath = cutPath;
        this.compressPath = compressPath;
    }

    public boolean isCut() {
        return cutPath != null;
    }

    public boolean isCompressed() {
        return compressPath != null;
    }

    public String getCutPath() {
        return cutPath;
    }

    public String getCompressPath() {
        return compressPath;
    }
}
