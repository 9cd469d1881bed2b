package com.zaltafen.pmx_client.utils.download;

import com.zaltafen.pmx_client.callables.download.DownloadCallable;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * The pending downloads of one edition. It is shared between the service threads, hence the
 * concurrent deque and the volatile flags.
 */
public class DownloadQueue extends LinkedBlockingDeque<DownloadCallable> {

	private volatile boolean mIsActive;
	private volatile boolean mIsStopped;

	/**
	 * After either call exactly one flag is true. Before any call both are false.
	 */
	public void activate() {
		mIsActive = true;
		mIsStopped = false;
	}

	public boolean isActive() {
		return mIsActive;
	}

	public void stop() {
		mIsStopped = true;
		mIsActive = false;
	}

	public boolean isStopped() {
		return mIsStopped;
	}
}
