/*
 * Holds a name and two int icon values, set by the constructor and publicly writable.
 */
package com.capgemini.capcafe.adapter;

public class DataModel {
    public String name;
    public int appicon;
    public int icon;

    public DataModel(int icon,  int appicon,String name) {
        this.icon = icon;
        this.name = name;
        this.appicon = appicon;
    }
}
