/*
 * Thread that waits the given milliseconds on its own monitor, then drops maxTime from 30 to 0 so
 * that pollers of getParam see a timeout.
 */
package com.dralero.mpos.thread;

/**
 * 
 * 等待指定的毫秒数后将 maxTime 置为0，用于超时判断
 * 
 */
public class TimerThread extends Thread {

	private int maxTime = 30;

	private int time;

	public TimerThread(int time) {
		super();
		this.time = time;
	}

	@Override
	public void run() {

		super.run();

		try {
			synchronized (this) {
				// A time of 0 waits until notified or interrupted; a notify on this thread also
				// ends the wait early.
				wait(time);
			}
			
			maxTime = 0;
		} catch (InterruptedException e) {
			
			e.printStackTrace();
			// 最大时间置为0
			maxTime = 0;
		}
	}

	public int getParam() {
		return maxTime;
	}

}
