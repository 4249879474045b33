/*
 * Eager singleton that wraps one fixed-size pool; addTask queues work, and stop calls shutdownNow,
 * which interrupts running tasks, after which further addTask calls are rejected by the executor.
 */
package com.dralero.mpos.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 自定义线程池
 */
public class ThreadPoolManager {

	// 实例化对象
	private static final ThreadPoolManager manager = new ThreadPoolManager();

	/**
	 * 为每个CPU核心创建两个线程
	 */
	private ExecutorService service = Executors.newFixedThreadPool(Runtime
			.getRuntime().availableProcessors() * 2);
	
	private ThreadPoolManager() {
		
	}

	public static ThreadPoolManager getInstance() {
		return manager;
	}

	/**
	 * 添加任务
	 * 
	 * @param runnable 要执行的任务
	 */
	public void addTask(Runnable runnable) {
		service.execute(runnable);
	}


	/**
	 * 结束线程池
	 */
	public void stop() {
		service.shutdownNow();
	}

	
}
