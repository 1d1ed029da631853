/*
 * Holds one device entry as string IDs, an alias and an integer status.
 */
package com.cynevan.musicbox.data;

public class UserDevice {
    public String pid;
    public String vid;
    public String uid;
    public String alias;
    public int status;
}
