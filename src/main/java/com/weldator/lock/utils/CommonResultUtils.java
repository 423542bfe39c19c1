/*
 * Translates the error code at index 3 of a device message into a Chinese description. Any code
 * other than the six listed, such as 0xE5, returns null.
 */
package com.weldator.lock.utils;

/**
 * 描述：获取具体错误提示的错误提示工具，其对应于设备发送的GeneralErrorRsp
 */

public class CommonResultUtils {
    public static String getResult(byte[] bytes){
        String result = null;
        // & 0xff turns the signed byte into 0 to 255 so it can match labels such as 0xE0. An array
        // shorter than 4 bytes throws here.
        switch(bytes[3]&0xff){
            case 0xE0:
                result = "设备忙，指令处理不过来";
                break;
            case 0xE1:
                result = "通讯错误，数据包格式不正确、不完整、参数错误等";
                break;
            case 0xE2:
                result = "指令不识别或无效";
                break;
            case 0xE3:
                result = "无效的密码（密码错误）";
                break;
            case 0xE4:
                result = "未完成密码检测";
                break;
            case 0xE9:
                result = "设备内部其他错误";
                break;
        }
        return result;
    }
}
