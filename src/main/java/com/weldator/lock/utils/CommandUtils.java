/*
 * Builds one app-to-lock command frame in a 16-byte array. Byte 0 holds the frame length, byte 1
 * the app marker, byte 2 the command code, then comes a payload, and the checksum sits at the
 * frame's last byte. getCommand switches on the command code twice: first to choose the frame
 * length, then to encode para1 and para2 into the payload. It then sums the header and payload
 * into the checksum. The two switches must agree, because the checksum is written at index len - 1
 * and overwrites any payload byte already there.
 */
package com.weldator.lock.utils;

/**
 * 描述：生成16进制命令的工具类
 */

public class CommandUtils {
    /**
     * Depending on the code, para1 and para2 are read as decimal text, as Integer objects or as a
     * name. A value of the wrong kind throws ClassCastException or NumberFormatException.
     */
    public static byte[] getCommand(byte type, Object para1, Object para2){
        int len = 0;
        switch(type){
            case CommandList.CMD_SET_PASSWORD_REQ: //设置密码
            case CommandList.CMD_SET_ADMIN_PWD_REQ://设置管理员密码指令请求
                // The 3 header bytes, two 4-byte numbers at indices 3 to 10, and the checksum at
                // 11.
                len = 12;
                break;
            case CommandList.CMD_USER_ADD_FP_REQ: // 注册指纹
            case CommandList.CMD_USER_REMOVE_FP_REQ: // 注销用户的指纹
                // User address and fingerprint slot at indices 3 and 4, checksum at 5.
                len = 6;
                break;
            case CommandList.CMD_USER_SET_PASSWORD_REQ: // 设置用户密码
                // User address at 3, the 4-byte password at 4 to 7, checksum at 8.
                len = 9;
                break;
            case CommandList.CMD_PWD_CHECK_REQ: //密码检测
            case CommandList.CMD_ADMIN_PWD_CHECK_REQ: //管理员密码检测
            case CommandList.CMD_SYNC_TIME_REQ: //时间同步请求
            case CommandList.CMD_OPEN_SINGLE_PWD_REQ: // 单次密码开锁
                // One 4-byte number at indices 3 to 6, checksum at 7.
                len = 8;
                break;
            case CommandList.CMD_GET_RECORDS_REQ: // 获取开锁记录
            case CommandList.CMD_OPEN_REQ: // 手机开锁
            case CommandList.CMD_CLOSE_REQ: // 手机关锁
                len = 4;
                break;
            case CommandList.CMD_NAME_CHANGE_REQ:
                // Counts the name in default-charset bytes from index 3. A name of 13 or more
                // bytes pushes len past 16, so a later write runs off the array and throws
                // ArrayIndexOutOfBoundsException.
                len = 4 + String.valueOf(para1).getBytes().length; // 名字内容需要需要手动计算
                break;
            case CommandList.CMD_GET_OPEN_MODE_REQ: // 获取开锁模式的请求
            case CommandList.CMD_GET_FEATURE_CONFIG_REQ: // 获取锁功能的请求
                len = 4;
                break;
            case CommandList.CMD_SET_OPEN_MODE_REQ: // 设置开锁模式
            case CommandList.CMD_USER_ADD_CARD_REQ:
            case CommandList.CMD_USER_REMOVE_CARD_REQ:
            case CommandList.CMD_USER_REMOVE_PASSWORD_REQ: // 删除指定的密码
            case CommandList.CMD_REMOVE_USER_REQ: // 删除指定用户
            case CommandList.CMD_GET_USER_REQ: // 请求获取用户
                len = 5;
                break;
            case CommandList.CMD_ADD_USER_REQ:
                len = 4 + String.valueOf(para1).getBytes().length; // 名字内容需要需要手动计算
                break;
            // These codes have no case in the payload switch, so their frames are only the header
            // plus the checksum at index 3.
            case CommandList.CMD_ADMIN_CHECK_REQ: // 管理员认证
            case CommandList.CMD_AES_KEY_SYNC_CONFIRM: // 密钥启用确认
            case CommandList.CMD_USER_REMOVE_ALL_PASSWORD_REQ:
            case CommandList.CMD_USER_REMOVE_ALL_FP_REQ:
            case CommandList.CMD_USER_REMOVE_ALL_CARD_REQ:
            case CommandList.CMD_REMOVE_ALL_USER_REQ: // 删除所有用户
                len = 4;
                break;
            case CommandList.CMD_LIMITED_TIME_PW_REQ: //定制临时密码
                // Fills the whole array: up to 12 digit bytes at indices 3 to 14, and the checksum
                // at 15.
                len = 16;
                break;

        }

        // The buffer is 16 bytes whatever len is, and bytes past the checksum stay zero.
        byte result[] = new byte[16];
        result[0] = (byte)len; // len字段（起始符 ~ 校验码）
        result[1] = CommandList.CMD_FROM_APP; // cmd头（固定为0x01）
        result[2] = type;

        String tempStr;
        byte[]temp1;
        byte[] temp2;
        switch(type){
            case CommandList.CMD_SET_PASSWORD_REQ: //设置密码
            case CommandList.CMD_SET_ADMIN_PWD_REQ:  //设置管理员密码
                // Turns the decimal text into hex and left-pads it to 8 digits: 123456 becomes
                // "1e240", then "0001e240". A negative value already gives 8 digits. The first
                // four bytes that StringUtils.toBytes returns fill indices 3 to 6.
                tempStr = Integer.toHexString(Integer.parseInt(String.valueOf(para1)));
                while(tempStr.length()<8){
                    tempStr = "0"+tempStr;
                }
                temp1 = StringUtils.toBytes(tempStr);

                // para2 is encoded the same way into indices 7 to 10.
                String tempStr4para2 = Integer.toHexString(Integer.parseInt(String.valueOf(para2)));
                while(tempStr4para2.length()<8){
                    tempStr4para2 = "0"+tempStr4para2;
                }
                temp2 = StringUtils.toBytes(tempStr4para2);
                result[3] = temp1[0];
                result[4] = temp1[1];
                result[5] = temp1[2];
                result[6] = temp1[3];
                result[7] = temp2[0];
                result[8] = temp2[1];
                result[9] = temp2[2];
                result[10] = temp2[3];
                break;
            case CommandList.CMD_PWD_CHECK_REQ:
            case CommandList.CMD_ADMIN_PWD_CHECK_REQ:
            case CommandList.CMD_SYNC_TIME_REQ:
            case CommandList.CMD_OPEN_SINGLE_PWD_REQ:
                // Uses the same 8-hex-digit encoding for a single value at indices 3 to 6.
                String tmpStr =  Integer.toHexString(Integer.parseInt(String.valueOf(para1)));
                while(tmpStr.length()<8){
                    tmpStr = "0"+tmpStr;
                }
                byte[] bytes = StringUtils.toBytes(tmpStr);
                result[3] = bytes[0];
                result[4] = bytes[1];
                result[5] = bytes[2];
                result[6] = bytes[3];
                break;

            case CommandList.CMD_GET_RECORDS_REQ: // 获取开锁记录
            case CommandList.CMD_OPEN_REQ: // 手机开锁
            case CommandList.CMD_CLOSE_REQ: // 手机关锁
            case CommandList.CMD_GET_OPEN_MODE_REQ: // 获取开锁模式的请求
            case CommandList.CMD_GET_FEATURE_CONFIG_REQ: // 获取锁功能的请求
            case CommandList.CMD_USER_REMOVE_ALL_PASSWORD_REQ:
            case CommandList.CMD_USER_REMOVE_ALL_FP_REQ:
            case CommandList.CMD_USER_REMOVE_ALL_CARD_REQ:
                // 不需要参数体
                break;
            case CommandList.CMD_NAME_CHANGE_REQ:
                // Uses the same default-charset getBytes call as the length count above, so the
                // copied bytes match len - 4.
                byte [] tempByte4ChangeName = String.valueOf(para1).getBytes();
                for(int i = 0; i < tempByte4ChangeName.length; i++){
                    result[i+3] = tempByte4ChangeName[i];
                }
                break;

            case CommandList.CMD_SET_OPEN_MODE_REQ: // 设置开锁模式
                // & 0xFF keeps only the low byte, so 300 is sent as 0x2C. A null para1 fails when
                // it is unboxed.
                result[3] =(byte)(((Integer)para1).intValue()&0xFF);
                break;
            case CommandList.CMD_USER_ADD_FP_REQ:
            case CommandList.CMD_USER_REMOVE_FP_REQ:
                result[3] =(byte)(((Integer)para1).intValue()&0xFF);  // 用户地址
                result[4] =(byte)(((Integer)para2).intValue()&0xFF);  // 指纹位置
                break;
            case CommandList.CMD_USER_SET_PASSWORD_REQ:
                result[3] =(byte)(((Integer)para1).intValue()&0xFF);//用户地址
                // The password in para2 gets the same 8-hex-digit encoding, shifted one byte right
                // to make room for the user address.
                String tmpStr2 =  Integer.toHexString(Integer.parseInt(String.valueOf(para2)));
                while(tmpStr2.length()<8){
                    tmpStr2 = "0"+tmpStr2;
                }
                byte[] bytes2 = StringUtils.toBytes(tmpStr2);
                result[4] = bytes2[0];
                result[5] = bytes2[1];
                result[6] = bytes2[2];
                result[7] = bytes2[3];
                break;
            case CommandList.CMD_USER_REMOVE_PASSWORD_REQ: // 删除指定用户的指定密码
                result[3] =(byte)(((Integer)para1).intValue()&0xFF); //用户地址
                break;
            case CommandList.CMD_USER_ADD_CARD_REQ: // 配置指定用户的用户卡
            case CommandList.CMD_USER_REMOVE_CARD_REQ: // 删除指定用户的用户卡
            case CommandList.CMD_REMOVE_USER_REQ: // 删除指定用户
            case CommandList.CMD_GET_USER_REQ: // 请求获取用户
                result[3] =(byte)(((Integer)para1).intValue()&0xFF); //用户地址
                break;
            case CommandList.CMD_ADD_USER_REQ:
                byte [] tempByte4AddUser = String.valueOf(para1).getBytes();
                for(int i = 0;i < tempByte4AddUser.length; i++){
                    result[i+3] = tempByte4AddUser[i];
                }
                break;
            case CommandList.CMD_LIMITED_TIME_PW_REQ: //定制临时密码
                String limitedPw = String.valueOf(para1);
                for(int i = 0; i < limitedPw.length(); i++){
                    // Each character must be a decimal digit and is stored as its numeric value,
                    // so "1234" gives bytes 1, 2, 3, 4 at indices 3 to 6. Any other character
                    // throws NumberFormatException.
                    result[i + 3] = (byte)(Integer.parseInt(limitedPw.substring(i, i+1)) & 0xFF);
                }
                break;

        }

        /**
         * 校验码为长度字段到数据区最后一个字节之间的累计和的低8位
         */
        int validate = 0;
        // Summing indices 0 to 14 equals summing the frame up to len - 2, because every byte after
        // the payload is still zero, including the checksum slot. Signed byte values give the same
        // low 8 bits as unsigned ones. For CMD_OPEN_REQ the frame is 4, 1, 5, so the sum is 10 and
        // byte 3 becomes 0x0A.
        for(int j = 0; j < 15; j++){
            validate += result[j];
        }
        // A code with no case in the length switch leaves len at 0, so this write to index -1
        // throws ArrayIndexOutOfBoundsException.
        result[len - 1] = (byte) (validate & 0xFF);

        return result;
    }
}
