package com.weldator.lock.bean;

/**
 * One user of the lock, read from its 0x6E frames. The admin is user 0.
 */
public class CommUserBean {
    private int userId;
    /**
     * Status bits, index 0 = most significant: 4 password, 6 fingerprint 1, 7 fingerprint 2.
     */
    private byte[] userStatus;
    /**
     * Signed, as the frame's byte gives it.
     */
    private byte nameLen;
    private byte[] nameByte;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public byte[] getUserStatus() {
        return userStatus;
    }

    public void setUserStatus(byte[] userStatus) {
        this.userStatus = userStatus;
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
}
