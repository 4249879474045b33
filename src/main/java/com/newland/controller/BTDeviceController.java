package com.newland.controller;

import com.newland.controller.Listener.AddAIDListener;
import com.newland.controller.Listener.AddPubKeyListener;
import com.newland.controller.Listener.ClearAIDListener;
import com.newland.controller.Listener.ClearPubKeyListener;
import com.newland.controller.Listener.CloseDeviceListener;
import com.newland.controller.Listener.DeviceSearchListener;
import com.newland.controller.Listener.DisperseTMKListener;
import com.newland.controller.Listener.DisperseWKeyListener;
import com.newland.controller.Listener.EndPBOCListener;
import com.newland.controller.Listener.FetchUserDataListener;
import com.newland.controller.Listener.GetCardNoListener;
import com.newland.controller.Listener.GetMACListener;
import com.newland.controller.Listener.OpenDeviceListener;
import com.newland.controller.Listener.PosDetailInfoListener;
import com.newland.controller.Listener.ReadCardListener;
import com.newland.controller.Listener.ResetDeviceListener;
import com.newland.controller.Listener.SaveUserDataListener;
import com.newland.controller.Listener.SecondPBOCListener;
import com.newland.controller.Listener.StartInputPINListener;
import com.newland.controller.Listener.StartPBOCListener;
import com.newland.controller.Listener.UpdateKernalListener;
import com.newland.controller.common.DeviceInfo;
import com.newland.controller.common.InputPINParam;
import com.newland.controller.common.ReadCardParams;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

/**
 * Bluetooth POS controller. Every operation except scanning needs an opened device, and results
 * arrive through listener callbacks rather than return values.
 */
public interface BTDeviceController {

    /**
     * 开始蓝牙设备的扫描
     *
     * @param listener 用来接收扫描结果的监听器,每扫描到一个设备都会调用{@link DeviceSearchListener#discoverOneDevice(DeviceInfo, int)}回调
     */
    void searchDev(DeviceSearchListener listener,int time);

    /**
     * 停止蓝牙设备的扫描
     */
    void stopSearchDev(int time);

    /**
     * 打开蓝牙设备,所有操作之前都必须打开设备
     *
     * @param dev
     * @param listener
     */
    void openDevice(DeviceInfo dev, OpenDeviceListener listener);

    /**
     * 获取输入数据的MAC
     *
     * @param data
     * @param listener
     */
    void getMAC(String data, GetMACListener listener);

    /**
     * 读取设备的详细信息
     *
     * @param listener
     */
    void getPosDetailInfo(PosDetailInfoListener listener);

    /**
     * 初始化设备(将会重置所有参数,并非是pos 断电重启)
     *
     * @param listener
     */
    void resetDevice(ResetDeviceListener listener);

    /**
     * 关闭蓝牙设备,只是断开连接,蓝牙设备一直是打开的,可以再次扫描出该设备
     *
     * @param listener
     */
    void closeDevice(CloseDeviceListener listener);

    /**
     * 获取当前设备的连接状态,如果返回true，设备可以执行各种操作,返回false,则设备已经断开连接，需要重新open
     *
     * @return
     */
    boolean isConnected();

    /**
     * 连接设备(主动连接)
     */
    void connect();

    /**
     * 析构器,直接销毁所有的命令执行线程以及连接等资源
     */
    void destory();

    /**
     * 通过明文密码和卡号算出pinblock
     *
     * @param param
     * @param keyId
     * @param listener
     */
    void startInputPIN(InputPINParam param, int keyId, StartInputPINListener listener);

    /**
     * 明文分散主密钥
     *
     * @param mainKey
     * @param keyId
     * @param listener
     */
    void disperseTMK(byte[] mainKey, int keyId, DisperseTMKListener listener);

    /**
     * 工作密钥的明文分散
     *
     * @param data
     * @param kcv
     * @param tmkId
     * @param keyType
     * @param currentWKId
     * @param listener
     */
    void disperseWKey(byte[] data, byte[] kcv, int tmkId, int keyType, int currentWKId, DisperseWKeyListener listener);

    /**
     * 设置参数开启读卡模块
     * @param params
     * @param readCardListener
     * @param startPBOCListener
     * @param timeout
     */
    void startReadCard(ReadCardParams params, ReadCardListener readCardListener, StartPBOCListener startPBOCListener, int timeout);

    /**
     * 获取卡号
     *
     * @param amount
     * @param timeout
     * @param unit
     * @param listener
     */
    void getCardNo(String amount, String cardNo, String date, int timeout, TimeUnit unit, GetCardNoListener listener);

    /**
     * 二次授权
     *
     * @param cardScript
     * @param rspCode
     * @param listener
     */
    void secondPBOC(String cardScript, String rspCode, SecondPBOCListener listener);

    /**
     * 结束pboc交易
     *
     * @param listener
     */
    void endPBOC(EndPBOCListener listener);

    /**
     * 更新公钥/ 参数下载
     *
     * @param publicKey
     * @param listener
     */
    void addPubKey(byte[] publicKey, AddPubKeyListener listener);

    /**
     * 删除EMV公钥
     *
     * @param key
     * @param listener
     */
    void clearPubKey(int key, ClearPubKeyListener listener);

    /**
     * 更新AID/参数下载
     *
     * @param AID
     * @param listener
     */
    void addAID(byte[] AID, AddAIDListener listener);

    /**
     * 删除AID
     *
     * @param key
     * @param listener
     */
    void clearAID(byte[] key, ClearAIDListener listener);

    /**
     * 用pos保存一些用户数据
     *
     * @param index
     * @param userData
     * @param listener
     */
    void saveUserData(int index, String userData, SaveUserDataListener listener);

    /**
     * 从pos获取一些用户数据
     *
     * @param index
     * @param listener
     */
    void fetchUserData(int index, FetchUserDataListener listener);

    /**
     * 更新pos内核方法,输入文件流
     *
     * @param inputStream
     * @param listener
     */
    void updateKernal(InputStream inputStream, UpdateKernalListener listener);
}
