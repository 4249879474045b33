package com.rennemex.kdbib.mobile.qpos;

/**
 * Qpos调用类
 */

public class QposCaller{
}
