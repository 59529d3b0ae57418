// Stands in for DexKit (org.luckypray.dexkit), which searches an app's dex files natively. This one
// scans the class files of the archive at `path` with ASM: a class's own interfaces, a method's
// parameter and return types (Java names) and the string constants it loads (LDC).
package org.luckypray.dexkit

import java.io.Closeable
import java.lang.reflect.Method
import java.util.zip.ZipFile
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes
import org.objectweb.asm.Type

class DexKitBridge private constructor(path: String) : Closeable {
    class ClassMatcher {
        internal val interfaces = mutableListOf<String>()
        fun addInterface(name: String) { interfaces += name }
    }
    class MethodMatcher {
        var returnType: String? = null
        internal var params: List<String>? = null
        internal val strings = mutableListOf<String>()
        fun paramTypes(vararg names: String) { params = names.toList() }
        fun usingStrings(vararg strings: String) { this.strings += strings }
    }
    class FindClass {
        internal val m = ClassMatcher()
        fun matcher(init: ClassMatcher.(ClassMatcher) -> Unit) = m.init(m)
    }
    class FindMethod {
        internal val m = MethodMatcher()
        fun matcher(init: MethodMatcher.(MethodMatcher) -> Unit) = m.init(m)
    }
    class ClassData(val name: String)
    class MethodData(val className: String, val name: String, private val params: List<String>) {
        fun getClassInstance(loader: ClassLoader): Class<*> = Class.forName(className, false, loader)
        fun getMethodInstance(loader: ClassLoader): Method = getClassInstance(loader).declaredMethods
            .first { it.name == name && it.parameterTypes.map { p -> p.typeName } == params }
    }

    private class Scanned(val name: String, val interfaces: List<String>) {
        val methods = mutableListOf<Triple<String, String, MutableSet<String>>>() // name, desc, strings
    }

    private val classes: List<Scanned> = ZipFile(path).use { zip ->
        zip.entries().toList().filter { it.name.endsWith(".class") }.map { entry ->
            lateinit var scanned: Scanned
            ClassReader(zip.getInputStream(entry).readBytes()).accept(object : ClassVisitor(Opcodes.ASM9) {
                override fun visit(v: Int, a: Int, name: String, s: String?, sup: String?, ifs: Array<String>?) {
                    scanned = Scanned(dotted(name), ifs.orEmpty().map(::dotted))
                }
                override fun visitMethod(a: Int, name: String, desc: String, s: String?, e: Array<String>?): MethodVisitor {
                    val strings = mutableSetOf<String>()
                    scanned.methods += Triple(name, desc, strings)
                    return object : MethodVisitor(Opcodes.ASM9) {
                        override fun visitLdcInsn(value: Any?) { if (value is String) strings += value }
                    }
                }
            }, ClassReader.SKIP_DEBUG or ClassReader.SKIP_FRAMES)
            scanned
        }
    }

    fun findClass(init: FindClass.(FindClass) -> Unit): List<ClassData> {
        val m = FindClass().also { it.init(it) }.m
        return classes.filter { it.interfaces.containsAll(m.interfaces) }.map { ClassData(it.name) }
    }

    fun findMethod(init: FindMethod.(FindMethod) -> Unit): List<MethodData> {
        val m = FindMethod().also { it.init(it) }.m
        return classes.flatMap { c ->
            c.methods.mapNotNull { (name, desc, strings) ->
                val params = Type.getArgumentTypes(desc).map { it.className }
                // A wanted string matches any loaded constant that contains it, as in DexKit.
                MethodData(c.name, name, params).takeIf {
                    (m.params == null || params == m.params) &&
                        (m.returnType == null || Type.getReturnType(desc).className == m.returnType) &&
                        m.strings.all { s -> strings.any { it.contains(s) } }
                }
            }
        }
    }

    /**
     * Nothing stays open after construction, since the archive is read and closed there; real
     * DexKit frees its native handle on close.
     */
    override fun close() {}

    companion object {
        @JvmStatic fun create(path: String): DexKitBridge = DexKitBridge(path)
        private fun dotted(internal: String) = internal.replace('/', '.')
    }
}
