// Stand-in for the Xposed API (not served by any registry here): the entry's start-up callback.
package de.robv.android.xposed;

public interface IXposedHookZygoteInit {
    void initZygote(StartupParam startupParam) throws Throwable;

    final class StartupParam {
        /** Path of the module's own archive. */
        public String modulePath;
    }
}
