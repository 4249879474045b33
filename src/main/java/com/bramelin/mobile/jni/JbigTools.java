package com.bramelin.mobile.jni;

public class JbigTools {
    static {
        // Runs once when the class loads; if the native library cannot be found the class fails to
        // load and neither method can be called.
        System.loadLibrary("jbigtools");
    }

    /**
     * jbg文件转换成bmp文件
     * @param jbgPath jbg文件位置
     * @param bmpPath bmp文件最终存放位置
     * @return 转换结果代码
     */
    public native static int jbg2bmp(String jbgPath,String bmpPath);

    /**
     * 将bmp文件转换成jbg
     * @param bmpPath 原始bmp文件存放位置
     * @param jbgPath bmp转换成jbg的最终存放位置
     * @return 转换结果代码
     */
    public native static int bmp2jbg(String bmpPath,String jbgPath);
}
