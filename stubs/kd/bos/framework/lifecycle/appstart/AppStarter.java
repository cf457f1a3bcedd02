/*
 * Stand-in for the host platform's AppStarter (the platform is not available here): what the host
 * calls when an app starts.
 */
package kd.bos.framework.lifecycle.appstart;

public interface AppStarter {

    void start();
}
