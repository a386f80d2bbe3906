// Stand-in for the luoxudong ThreadPoolHelp library (com.luoxudong.app.threadpool.ThreadPoolHelp),
// with only the members this app calls.
package com.luoxudong.app.threadpool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Builds thread pools: {@code ThreadPoolHelp.Builder.fixed(n).name(s).builder()}.
 */
public class ThreadPoolHelp {

    public static class Builder {
        private final int mSize;
        private String mName;

        private Builder(int size) {
            mSize = size;
        }

        /**
         * A pool of a fixed number of threads.
         */
        public static Builder fixed(int size) {
            return new Builder(size);
        }

        /**
         * The pool's threads are called name-1, name-2, ...
         */
        public Builder name(String name) {
            mName = name;
            return this;
        }

        public ExecutorService builder() {
            final String name = mName;
            final AtomicInteger count = new AtomicInteger();
            return Executors.newFixedThreadPool(mSize, new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    return new Thread(r, name + "-" + count.incrementAndGet());
                }
            });
        }
    }
}
