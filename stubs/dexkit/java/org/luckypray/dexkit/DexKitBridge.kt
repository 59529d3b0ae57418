package org.luckypray.dexkit

import java.io.Closeable
import java.lang.reflect.Method

// SKELETON: to be filled in
class DexKitBridge private constructor(private val path: String) : Closeable {
    class ClassMatcher { fun addInterface(name: String): Unit = TODO() }
    class MethodMatcher {
        var returnType: String? = null
        fun paramTypes(vararg names: String): Unit = TODO()
        fun usingStrings(vararg strings: String): Unit = TODO()
    }
    class FindClass { fun matcher(init: ClassMatcher.(ClassMatcher) -> Unit): Unit = TODO() }
    class FindMethod { fun matcher(init: MethodMatcher.(MethodMatcher) -> Unit): Unit = TODO() }
    class ClassData(val name: String)
    class MethodData(val className: String, val name: String) {
        fun getClassInstance(loader: ClassLoader): Class<*> = TODO()
        fun getMethodInstance(loader: ClassLoader): Method = TODO()
    }

    fun findClass(init: FindClass.(FindClass) -> Unit): List<ClassData> = TODO()
    fun findMethod(init: FindMethod.(FindMethod) -> Unit): List<MethodData> = TODO()
    override fun close() {}

    companion object {
        @JvmStatic fun create(path: String): DexKitBridge = DexKitBridge(path)
    }
}
