/*
 * Province record with code, name, parent code and the list of its cities.
 */
package com.rennemex.kdbib.okhttp.responseBean;

import java.util.ArrayList;

// 省
public class LocationProvince {
    public String code;
    public String name;
    public String parentCode;
    /**
     * Starts empty, not null; each City is an inner class and isParent defaults to false.
     */
    public ArrayList<City> city = new ArrayList<>();

    public class City {
        public String code;
        public String name;
        public String parentCode;
        public boolean isParent;
    }
}
