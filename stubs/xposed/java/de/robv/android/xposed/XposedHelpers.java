// Stand-in for the Xposed API (not served by any registry here): the reflection helpers the module calls.
package de.robv.android.xposed;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public final class XposedHelpers {
    private XposedHelpers() {}

    public static final class ClassNotFoundError extends Error {
        public ClassNotFoundError(Throwable cause) { super(cause); }
    }

    /** A null loader means the framework's own classes. */
    public static Class<?> findClass(String className, ClassLoader classLoader) {
        try {
            // A null loader falls back to this stub's own class loader, whereas real Xposed uses
            // its boot class loader.
            return Class.forName(className, false,
                    classLoader != null ? classLoader : XposedHelpers.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new ClassNotFoundError(e);
        }
    }

    public static Class<?> findClassIfExists(String className, ClassLoader classLoader) {
        try {
            return findClass(className, classLoader);
        } catch (ClassNotFoundError e) {
            return null;
        }
    }

    /** The last argument is the callback; the others are the parameter types. */
    public static void findAndHookMethod(Class<?> clazz, String methodName, Object... typesAndCallback) {
        Class<?>[] types = new Class<?>[typesAndCallback.length - 1];
        for (int i = 0; i < types.length; i++) types[i] = (Class<?>) typesAndCallback[i];
        XC_MethodHook callback = (XC_MethodHook) typesAndCallback[types.length];
        // This stub also searches superclasses and takes types only as Class objects; real Xposed
        // looks only at the class's own declared methods and also accepts type names as strings.
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                XposedBridge.hookMethod(c.getDeclaredMethod(methodName, types), callback);
                return;
            } catch (NoSuchMethodException ignored) {
            }
        }
        throw new NoSuchMethodError(clazz.getName() + "#" + methodName);
    }

    public static Object callMethod(Object obj, String methodName, Object... args) {
        return call(obj.getClass(), obj, methodName, args);
    }

    public static Object callStaticMethod(Class<?> clazz, String methodName, Object... args) {
        return call(clazz, null, methodName, args);
    }

    private static Object call(Class<?> clazz, Object obj, String name, Object[] args) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (!m.getName().equals(name) || !fits(m.getParameterTypes(), args)) continue;
                if ((obj == null) != Modifier.isStatic(m.getModifiers())) continue;
                try {
                    m.setAccessible(true);
                    return m.invoke(obj, args);
                } catch (InvocationTargetException e) {
                    // Real Xposed throws its InvocationTargetError here, not a RuntimeException.
                    throw new RuntimeException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new NoSuchMethodError(clazz.getName() + "#" + name);
    }

    private static boolean fits(Class<?>[] types, Object[] args) {
        if (types.length != args.length) return false;
        for (int i = 0; i < types.length; i++) {
            if (args[i] == null) {
                if (types[i].isPrimitive()) return false;
            } else if (!box(types[i]).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> t) {
        if (!t.isPrimitive()) return t;
        if (t == int.class) return Integer.class;
        if (t == long.class) return Long.class;
        if (t == boolean.class) return Boolean.class;
        if (t == short.class) return Short.class;
        if (t == byte.class) return Byte.class;
        if (t == char.class) return Character.class;
        if (t == float.class) return Float.class;
        return Double.class;
    }
}
