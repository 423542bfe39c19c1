/*
 * Carries one stored lock between the database and the screens: its MAC address, by which the
 * database keeps its rows, and its display name.
 */
package com.weldator.lock.bean;

/**
 * One stored lock, a row of t_lock.
 */
public class LockBean {
    private String mac;
    private String name;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
