package com.lansabex.emm.rs.util;

import java.util.concurrent.TimeoutException;

public abstract class SyncRunnable<T> implements Runnable {
	public volatile T result;
	public volatile boolean done = false;
	
	public abstract T onRun();
	@Override
	public final void run() {
		done = false;
		result = onRun();
		done = true;
	}

    public T sync(long millis) throws Exception{
    	long start = System.currentTimeMillis();
    	while((System.currentTimeMillis()-start) < millis) {
    		if (done) return result;
    		
    		CommonUtil.sleep(1);
    	}
    	
    	throw new TimeoutException();
    }
}
