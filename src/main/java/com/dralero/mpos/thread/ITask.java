/*
 * Runnable meant for ThreadPoolManager that holds command bytes, parameter bytes and a Handler;
 * run looks the command up in CorresponseCommand.CMDMap and switches on the result.
 */
package com.dralero.mpos.thread;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dralero.command.CorresponseCommand;

/***
 * 描述: 自定义线程，用于线程池执行任务
 ***/
public class ITask implements Runnable {
    private byte[] cmd;//发送的命令
    private byte[] param;//命令内容
    private Handler handler;

    public ITask(byte[] cmd,byte[] param,Handler handler) {
        this.cmd = cmd;
        this.param = param;
        this.handler = handler;
    }

    @Override public void run() {
        Message msg = new Message();
        Bundle b = new Bundle();
        switch (CorresponseCommand.CMDMap.get(this.cmd)){
        }
    }
}
