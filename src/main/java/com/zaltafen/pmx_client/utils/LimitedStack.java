package com.zaltafen.pmx_client.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Thread-safe stack that keeps only the newest entries; iteration runs newest first over a copy.
 */
public class LimitedStack<T> implements Iterable<T> {

    private final int mMaxSize;
    private final LinkedList<T> mItems = new LinkedList<T>();

    public LimitedStack(int maxSize) {
        mMaxSize = maxSize;
    }

    /**
     * The newest item goes to the front. Past mMaxSize the last one is dropped, e.g. size 3
     * holding c,b,a plus d gives d,c,b.
     */
    public synchronized void push(T item) {
        mItems.addFirst(item);
        if (mItems.size() > mMaxSize) {
            mItems.removeLast();
        }
    }

    @Override
    public synchronized Iterator<T> iterator() {
        // The copy lets callers iterate while other threads push.
        return new ArrayList<T>(mItems).iterator();
    }
}
