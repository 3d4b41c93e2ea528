/*
 * Declares two callbacks, onStart and onFinish, with no arguments and no result.
 */
package app.util;

public interface LifecycleListener {
    void onStart();
    void onFinish();
}
