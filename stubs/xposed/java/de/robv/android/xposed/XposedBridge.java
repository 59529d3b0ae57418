// Stand-in for the Xposed API (not served by any registry here). The real framework rewrites the
// hooked methods inside ART; here the hooks are kept per Member and the host's side is callHooked,
// through which the example and the tests play the calls the app makes.
package de.robv.android.xposed;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class XposedBridge {
    private static final Map<Member, List<XC_MethodHook>> HOOKS = new ConcurrentHashMap<>();

    private XposedBridge() {}

    public static void hookMethod(Member method, XC_MethodHook callback) {
        if (!(method instanceof Method) && !(method instanceof Constructor))
            throw new IllegalArgumentException("Only methods and constructors can be hooked: " + method);
        HOOKS.computeIfAbsent(method, m -> new CopyOnWriteArrayList<>()).add(callback);
    }

    /** The methods that have hooks. */
    public static java.util.Set<Member> hookedMethods() {
        return HOOKS.keySet();
    }

    /**
     * Calls [method] as the app would: the before-hooks, then the original unless one of them set a
     * result, then the after-hooks; returns the result (for a constructor, the new object)
     * or throws what the call threw.
     */
    public static Object callHooked(Member method, Object thisObject, Object... args) throws Throwable {
        List<XC_MethodHook> hooks = HOOKS.getOrDefault(method, List.of());
        XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam();
        param.method = method;
        param.thisObject = thisObject;
        param.args = args;
        int ran = 0;
        for (XC_MethodHook hook : hooks) {
            try {
                hook.beforeHookedMethod(param);
            } catch (Throwable t) {
                // A failing hook is passed over, as if it had not run.
                param.setResult(null);
                param.returnEarly = false;
                continue;
            } finally {
                ran++;
            }
            if (param.returnEarly) break;
        }
        if (!param.returnEarly) {
            try {
                ((java.lang.reflect.AccessibleObject) method).setAccessible(true);
                if (method instanceof Method) {
                    param.setResult(((Method) method).invoke(thisObject, param.args));
                } else {
                    // The after-hooks of a constructor see the new object as thisObject.
                    param.thisObject = ((Constructor<?>) method).newInstance(param.args);
                    param.setResult(null);
                }
            } catch (InvocationTargetException e) {
                param.setThrowable(e.getCause());
            }
        }
        for (int i = ran - 1; i >= 0; i--) {
            Object lastResult = param.getResult();
            Throwable lastThrowable = param.getThrowable();
            try {
                hooks.get(i).afterHookedMethod(param);
            } catch (Throwable t) {
                if (lastThrowable == null) param.setResult(lastResult);
                else param.setThrowable(lastThrowable);
            }
        }
        if (param.getThrowable() != null) throw param.getThrowable();
        return method instanceof Constructor ? param.thisObject : param.getResult();
    }
}
