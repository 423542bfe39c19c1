/*
 * Holds one open record's fields as the lock's frames give them, plus sortLetters, a letter kept
 * apart from the frame data that decides where the record is grouped and sorted.
 */
package com.weldator.lock.bean;

/**
 * One open record, assembled from the lock's 0x58 frames.
 */
public class OpenRecordBean {
    private int recordID;
    /**
     * Unix time in seconds.
     */
    private int time;
    /**
     * The user number as the frame's byte gives it, kept signed, so a value above 127 reads
     * negative.
     */
    private byte userID;
    /**
     * 0 fingerprint, 1 password, 2 card.
     */
    private byte type;
    /**
     * Count of name bytes as the frame gives it, a signed byte like userID.
     */
    private byte nameLen;
    private byte[] nameByte;
    /**
     * The letter the record sorts under; LibraryTest shows PinyinComparator putting "@" first,
     * letters in alphabetical order next and "#" last.
     */
    private String sortLetters;

    public int getRecordID() {
        return recordID;
    }

    public void setRecordID(int recordID) {
        this.recordID = recordID;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public void setUserID(byte userID) {
        this.userID = userID;
    }

    public byte getType() {
        return type;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public byte getNameLen() {
        return nameLen;
    }

    public void setNameLen(byte nameLen) {
        this.nameLen = nameLen;
    }

    public byte[] getNameByte() {
        return nameByte;
    }

    public void setNameByte(byte[] nameByte) {
        this.nameByte = nameByte;
    }

    public String getSortLetters() {
        return sortLetters;
    }

    public void setSortLetters(String sortLetters) {
        this.sortLetters = sortLetters;
    }
}
