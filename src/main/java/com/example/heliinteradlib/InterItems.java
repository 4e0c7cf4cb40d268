/*
 * Holds one ad: the advertised app's package, name, description, image address and native image
 * address as strings, plus the bitmap decoded from the image. HeliInitAd fills it through the
 * setters and reads the package back to key view counts. The fields are public, so code can also
 * bypass the accessors.
 */
package com.example.heliinteradlib;

import android.graphics.Bitmap;

public class InterItems {
     public String banner_package;
     public String app_name;
     public String app_desc;
     /**
      * HeliInitAd sets this from Picasso before adding the item to arrAdInter, so the items it
      * hands to listeners already carry their bitmap.
      */
     public Bitmap app_bmp;
     public String app_img;
     /**
      * HeliInitAd copies this from the response but does not load it.
      */
     public String app_img_native;

    public InterItems() {

    }

    public Bitmap getApp_bmp() {
        return app_bmp;
    }

    public void setApp_bmp(Bitmap app_bmp) {
        this.app_bmp = app_bmp;
    }

    public String getBanner_package() {
        return banner_package;
    }
    public String getApp_img_native() {
        return app_img_native;
    }

    public void setApp_img_native(String app_img_native) {
        this.app_img_native = app_img_native;
    }

    public void setBanner_package(String banner_package) {
        this.banner_package = banner_package;
    }

    public String getApp_name() {
        return app_name;
    }

    public void setApp_name(String app_name) {
        this.app_name = app_name;
    }

    public String getApp_desc() {

        return app_desc;
    }

    public void setApp_desc(String app_desc) {
        this.app_desc = app_desc;
    }

    public String getApp_img() {
        return app_img;
    }

    public void setApp_img(String app_img) {

        this.app_img = app_img;
    }
}
