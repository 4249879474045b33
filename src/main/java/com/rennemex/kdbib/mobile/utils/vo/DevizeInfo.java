/*
 * Describes one card reader for display: its type and connection-mode enums, an id and a name,
 * plus a view type, drawable and colour resource ids and a free device-type string. devizeType,
 * devizeMode, id and name are public fields, and their getters and setters read and write those
 * same fields. The class is Serializable so it can be passed whole between components, and
 * toString prints all eight values.
 */
package com.rennemex.kdbib.mobile.utils.vo;

import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;

import java.io.Serializable;

public class DevizeInfo implements Serializable {

    public DevizeType devizeType;
    public DevizeMode devizeMode;

    public DevizeInfo() {
    }

    /**
     * Sets only type and mode; id, name and the display fields keep their defaults (null or 0).
     */
    public DevizeInfo(DevizeType devizeType, DevizeMode devizeMode) {
        this.devizeType = devizeType;
        this.devizeMode = devizeMode;
    }


    public String id;
    public String name;
    /**
     * Int chosen by the caller to select a list layout; this class attaches no meaning to it.
     */
    private int viewType;
    @DrawableRes
    private int imageRes;
    /**
     * Plain string kept apart from the devizeType enum; nothing here keeps the two in step.
     */
    private String deviceType;
    /**
     * Colour resource id, not a resolved colour value.
     */
    @ColorRes
    private int bgColor;

    public int getBgColor() {
        return bgColor;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    public int getImageRes() {
        return imageRes;
    }

    public void setImageRes(int imageRes) {
        this.imageRes = imageRes;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public DevizeType getDevizeType() {
        return devizeType;
    }

    public void setDevizeType(DevizeType devizeType) {
        this.devizeType = devizeType;
    }

    public DevizeMode getDevizeMode() {
        return devizeMode;
    }

    public void setDevizeMode(DevizeMode devizeMode) {
        this.devizeMode = devizeMode;
    }

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }


    @Override
    public String toString() {
        return "DevizeInfo{" +
                "devizeType=" + devizeType +
                ", devizeMode=" + devizeMode +
                ", id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", viewType=" + viewType +
                ", imageRes=" + imageRes +
                ", deviceType='" + deviceType + '\'' +
                ", bgColor=" + bgColor +
                '}';
    }
}
