/*
 * Holds an app's display label, uid and package name; label defaults to empty.
 */
package com.net.stats.model;

public class AppInfo {
    public String label = "";
    public int uid;
    public String packageName;
}
