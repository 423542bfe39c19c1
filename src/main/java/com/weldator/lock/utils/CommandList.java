/*
 * Defines the one-byte codes of the lock protocol: two direction markers, then the command codes
 * for app requests and device responses. CommandUtils writes CMD_FROM_APP at frame index 1 and a
 * request code at index 2. Because they sit at different positions, a command code may share a
 * value with a direction marker. Most response codes are the matching request code plus 0x50: for
 * example CMD_OPEN_REQ 0x05 pairs with CMD_OPEN_RSP 0x55, and CMD_LIMITED_TIME_PW_REQ 0x21 pairs
 * with 0x71.
 */
package com.weldator.lock.utils;

/**
 * 描述：所有操作命令的16进制码
 */

public class CommandList {
    /**
        手机发给设备的|设备接收到的
     */
    public static final byte CMD_FROM_DEVICE = 0x00; //设备发送给手机的指令都为00开头

    /**
     * Written at index 1 of every frame that CommandUtils builds.
     */
    public static final byte CMD_FROM_APP = 0x01; //手机发送的命令都为01开头

    /**
     * Shares the value 0x00 with CMD_FROM_DEVICE, and CMD_SET_ADMIN_PWD_REQ shares 0x01 with
     * CMD_FROM_APP. These pairs never clash, because the marker goes at index 1 and the command
     * code at index 2.
     */
    public static final byte CMD_SET_PASSWORD_REQ = 0x00; //设置密码

    public static final byte CMD_SET_ADMIN_PWD_REQ = 0x01; //请求设置管理员密码

    public static final byte CMD_PWD_CHECK_REQ = 0x02; //请求密码检测

    public static final byte CMD_ADMIN_PWD_CHECK_REQ = 0x03; //请求检测设备的管理员密码

    public static final byte CMD_SYNC_TIME_REQ = 0x04; //请求时间同步

    public static final byte CMD_OPEN_REQ = 0x05; //请求解锁

    public static final byte CMD_OPEN_SINGLE_PWD_REQ = 0x06; // 单次受限密码开锁

    public static final byte CMD_CLOSE_REQ = 0x07; // 请求上锁

    public static final byte CMD_GET_RECORDS_REQ = 0x08; // 请求开锁记录

    public static final byte CMD_NAME_CHANGE_REQ = 0x0B; // 修改锁名称

    public static final byte CMD_SET_OPEN_MODE_REQ = 0x0C; // 让设备切换到 全员/单次开锁模式

    public static final byte CMD_GET_OPEN_MODE_REQ = 0x0D; // 手机获取锁的开锁模式

    public static final byte CMD_GET_FEATURE_CONFIG_REQ = 0x0E; // 请求获取设备功能配置

    /**
     * The request codes are used as case labels in one switch in CommandUtils, so each value
     * handled there must stay distinct or that switch will not compile.
     */
    public static final byte CMD_ADMIN_CHECK_REQ = 0X10;    //请求管理员认证

    public static final byte CMD_USER_ADD_FP_REQ = 0x12; // 添加指纹

    public static final byte CMD_USER_REMOVE_FP_REQ = 0x13; // 删除用户指纹

    public static final byte CMD_USER_REMOVE_ALL_FP_REQ = 0x14; // 删除用户的所有指纹

    public static final byte CMD_USER_SET_PASSWORD_REQ = 0x15; // 设置用户密码

    public static final byte CMD_USER_REMOVE_PASSWORD_REQ = 0x16; // 删除用户的指定密码

    public static final byte CMD_USER_REMOVE_ALL_PASSWORD_REQ = 0x17; // 删除用户的所有密码

    public static final byte CMD_USER_ADD_CARD_REQ = 0x18; // 注册用户卡

    public static final byte CMD_USER_REMOVE_CARD_REQ = 0x19; // 删除指定用户卡

    public static final byte CMD_USER_REMOVE_ALL_CARD_REQ = 0x1A; // 删除用户的所有用户卡

    public static final byte CMD_ADD_USER_REQ = 0x1B;                //添加用户的姓名

    public static final byte CMD_REMOVE_USER_REQ = 0x1C; // 删除指定用户

    public static final byte CMD_REMOVE_ALL_USER_REQ = 0x1D; // 删除所有用户

    public static final byte CMD_GET_USER_REQ = 0x1E;                // 获取用户

    public static final byte CMD_LIMITED_TIME_PW_REQ = 0x21;          // 获取临时密码

    /**
     * The cast is required because 0x80 is above the byte maximum of 127, so the stored value is
     * -128.
     */
    public static final byte CMD_AES_KEY_SYNC = (byte)0x80; // 密钥同步请求

    /**
        设备发给手机的
     */
    public static final byte CMD_GENERAL_ERROR_RSP = (byte)0xA1; // 一般错误应答

    public static final byte CMD_SET_PASSWORD_RSP = 0x50; //设置密码应答

    public static final byte CMD_SET_ADM_PWD_RSP = 0x51; //设置管理员密码

    public static final byte CMD_PWD_CHECK_RSP = 0x52;  //密码检测

    public static final byte CMD_ADM_PWD_CHECK_RSP = 0x53; //管理员密码检测

    public static final byte CMD_SYNC_TIME_RSP = 0x54; // 时间同步应答

    public static final byte CMD_OPEN_RSP = 0x55; //开锁应答

    public static final byte CMD_OPEN_SINGLE_PWD_RSP = 0x56; //单次限制开锁应答

    public static final byte CMD_CLOSE_RSP = 0x57; // 关锁应答

    public static final byte CMD_GET_RECORDS_RSP = 0x58; // 获取开锁记录应答

    /**
     * Has no request partner, since no request uses 0x09.
     */
    public static final byte CMD_UPDATE_LOCK_STATUS = 0x59; // 自动上报锁的状态

    public static final byte CMD_NAME_CHANGE_RSP = 0x5B; // 修改锁名称应答

    public static final byte CMD_SET_OPEN_MODE_RSP = 0x5C; // 手机修改开锁模式的应答

    public static final byte CMD_GET_OPEN_MODE_RSP = 0x5D; // 手机获取开锁模式（当前是全员还是单次）的应答

    public static final byte CMD_GET_FEATURE_CONFIG_RSP = 0x5E; // 获取模块功能配置的应答

    public static final byte CMD_ADMIN_CHECK_RSP = 0X60;    //设备回复管理员认证命令

    /**
     * Has no request partner at 0x11; adding a fingerprint replies with CMD_USER_ADD_FP_RSP 0x62.
     */
    public static final byte CMD_FP_CAPTURE_RSP = 0x61; // 指纹录入应答

    public static final byte CMD_USER_ADD_FP_RSP = 0x62; // 添加用户指纹应答

    public static final byte CMD_USER_REMOVE_FP_RSP = 0x63; // 删除用户指纹应答

    public static final byte CMD_USER_REMOVE_ALL_FP_RSP = 0x64; // 删除用户的所有指纹应答

    public static final byte CMD_USER_SET_PASSWORD_RSP = 0x65; // 设置用户密码应答

    public static final byte CMD_USER_REMOVE_PASSWORD_RSP = 0x66; // 删除用户的密码应答

    public static final byte CMD_USER_REMOVE_ALL_PASSWORD_RSP = 0x67; // 删除用户的所有密码应答

    public static final byte CMD_USER_ADD_CARD_RSP = 0x68; // 注册用户卡应答

    public static final byte CMD_USER_REMOVE_CARD_RSP = 0x69; // 注销用户卡应答

    public static final byte CMD_USER_REMOVE_ALL_CARD_RSP = 0x6A; // 注销用户的所有用户卡应答

    public static final byte CMD_ADD_USER_RSP = 0x6B;                //添加用户的姓名应答

    public static final byte CMD_REMOVE_USER_RSP = 0x6C; // 删除指定用户应答

    public static final byte CMD_REMOVE_ALL_USER_RSP = 0x6D; // 删除所有用户应答

    public static final byte CMD_GET_USER_RSP = 0x6E;                // 用户应答

    /**
     * This code and the next have no request partners at 0x1F and 0x20, unlike the codes before
     * them.
     */
    public static final byte CMD_SEND_USERS_COMPLETE = 0x6F;         // 发送用户结束

    public static final byte CMD_SEND_RECORDS_COMPLETE = 0x70;         // 发送记录结束

    public static final byte CMD_LIMITED_TIME_PW_RSP = 0x71;          // 临时密码应答

    /**
     * Breaks the plus-0x50 pattern. Although it is listed with the device messages, CommandUtils
     * builds it as an app request: a 4-byte frame with no payload.
     */
    public static final byte CMD_AES_KEY_SYNC_CONFIRM = 0x30; // 密钥启用确认

}
