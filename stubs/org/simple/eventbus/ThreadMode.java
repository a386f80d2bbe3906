// Stand-in for the AndroidEventBus library's ThreadMode (org.simple.eventbus).
package org.simple.eventbus;

/**
 * The thread a {@link Subscriber} method runs on.
 */
public enum ThreadMode {
    /**
     * The main (UI) thread.
     */
    MAIN
}
