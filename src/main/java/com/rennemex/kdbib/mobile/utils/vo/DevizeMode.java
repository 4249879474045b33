/*
 * Lists how a reader connects, Bluetooth or audio jack, each tagged with an int code;
 * getDevizeMode maps a code back and returns null for unknown codes.
 */
package com.rennemex.kdbib.mobile.utils.vo;

/*设备链接方式*/
public enum DevizeMode {

    BLUETOOTH(0xef13),  //蓝牙
    AUDIOJACK(0xf676);   //音频

    private final int id;


    DevizeMode(int id) {
        this.id = id;
    }

    public int getValue() {
        return id;
    }

    public static DevizeMode getDevizeMode(int id) {
        switch (id) {
            case 0xef13:
                return DevizeMode.BLUETOOTH;
            case 0xf676:
                return DevizeMode.AUDIOJACK;
            default:
                return null;
        }
    }
}
