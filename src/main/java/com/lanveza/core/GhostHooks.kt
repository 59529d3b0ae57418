package com.lanveza.core

import android.util.Log
import dalvik.system.DexFile
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge
import de.robv.android.xposed.XposedHelpers
import de.robv.android.xposed.callbacks.XC_LoadPackage
import java.io.File
import java.lang.reflect.Member
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.luckypray.dexkit.DexKitBridge

/**
 * Hooks the Mailbox JNI dispatch methods and the MQTT publish path to block
 * seen receipts and typing indicators.
 *
 * Starts from MailboxSDKJNI directly; once SoLoader reports a matching native
 * library, the other MailboxXxxJNI classes are hooked too.
 */
object GhostHooks {

    private const val TAG = "LanveZa-Hooks"
    private const val CORE = "com.facebook.sdk.mca.MailboxSDKJNI"
    // How many times a class may fail to load before it is given up.
    private const val MAX_TRIES = 3
    // Library names whose loading makes a new pass worth running.
    internal val LIB_HINT = Regex("mailbox|msys|mca|mns", RegexOption.IGNORE_CASE)

    private lateinit var lp: XC_LoadPackage.LoadPackageParam
    // Methods already hooked, so none is hooked twice.
    private val hooked: MutableSet<Member> = Collections.newSetFromMap(ConcurrentHashMap())
    private val doneClasses: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap())
    private val tries = ConcurrentHashMap<String, Int>()
    /**
     * One daemon thread, so passes and MQTT installs run one after another, never at once, and it
     * never keeps the process alive.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "LanveZa-hooks").apply { isDaemon = true }
    }

    // Looks like a real mailbox JNI class, not one of the SDK's other
    // (non-mailbox) MCA JNI classes
    private val MAILBOX_JNI = Regex("com\\.facebook\\.[\\w.]+\\.mca\\.Mailbox\\w+JNI")
    @Volatile private var allClasses: List<String>? = null
    @Volatile private var firstChat = false
    private var passQueued = false
    @Volatile private var lastPass = 0L

    fun init(lpparam: XC_LoadPackage.LoadPackageParam) {
        lp = lpparam
        try { MessengerVersion.resolve(lpparam); IdLearner.hookComposer() }
        catch (t: Throwable) { Log.e(TAG, "init", t) }
        try {
            val core = XposedHelpers.findClassIfExists(CORE, lpparam.classLoader)
            if (core == null) Watcher.warn("Mailbox core not found: seen and typing may not be protected")
            else if (hookDoors(core, core = true) == 0)
                Watcher.warn("Mailbox core could not be hooked: seen and typing may not be protected")
        } catch (t: Throwable) {
            Watcher.warn("Mailbox core hook failed: seen and typing may not be protected")
        }
        hookSoLoader(lpparam)
        // The MQTT lookup may need DexKit, so it runs on the worker thread
        worker.execute { hookMqtt(lpparam) }
    }

    /**
     * Skips the original method by returning a neutral value; only void,
     * boolean, int and long returns can be blocked this way.
     */
    private fun tryBlock(p: XC_MethodHook.MethodHookParam): Boolean {
        val m = p.method as? Method ?: return false
        val ret = m.returnType ?: return false
        // Setting a result before the call skips the original method. Other return types leave the
        // result unset, so the call runs normally.
        p.result = when (ret) {
            Void.TYPE -> null
            Boolean::class.javaPrimitiveType -> false
            Int::class.javaPrimitiveType -> 0
            Long::class.javaPrimitiveType -> 0L
            else -> return false
        }
        return true
    }

    /** Hooks every dispatch of one door class. Returns the methods hooked. */
    private fun hookDoors(cls: Class<*>, core: Boolean): Int {
        // For MailboxSDKJNI this yields "SDK".
        val door = cls.simpleName.removePrefix("Mailbox").removeSuffix("JNI")
        var count = 0
        for (m in cls.declaredMethods) {
            if (!m.name.startsWith("dispatch")) continue
            // A method already in the set counts toward the total without a second hook, so a
            // repeat pass still reports the class as hooked.
            if (!hooked.add(m)) { count++; continue }
            // The core door keeps the plain method name; other doors are
            // prefixed with their class.
            val label = if (core) m.name else "$door.${m.name}"
            try {
                XposedBridge.hookMethod(m, object : XC_MethodHook() {
                    override fun beforeHookedMethod(p: MethodHookParam) {
                        // Errors are swallowed so a fault in the decision code never reaches the
                        // app's call; the original method then runs unblocked.
                        try { onDoor(label, p) } catch (_: Throwable) {}
                    }
                })
                count++
            } catch (_: Throwable) {
                // Dropping it from the set lets a later pass try this method again.
                hooked.remove(m)
            }
        }
        return count
    }

    private fun onDoor(label: String, p: XC_MethodHook.MethodHookParam) {
        val args = p.args
        // A non-Int first argument shows as "-", so ctx reads like "Door.dispatchName#5" or
        // "Door.dispatchName#-".
        val contentType = args.getOrNull(0) as? Int
        val ctx = "$label#${contentType ?: "-"}"
        if (DebugLog.capturing) DebugLog.add(label, contentType, args.size)
        Watcher.onCall(ctx, args, false)
        // The first call carrying a chat token triggers a pass over the other doors.
        val idx = GhostChats.tokenOf(args)
        // firstChat is set without a lock. Two racing calls may both request a pass, and
        // requestPass drops the second while one is queued.
        if (idx != null && !firstChat) { firstChat = true; requestPass() }
        // A send on a known chat records an allowance, so the next seen for that chat is let
        // through.
        if (Watcher.isActive(Watcher.Kind.SEND, ctx) && idx != null) ReplyClear.allow(idx)
        if (Watcher.isActive(Watcher.Kind.SEEN, ctx) &&
            Watcher.mayBlock(Watcher.Kind.SEEN, ctx) && Preferences.isNoSeenEnabled) {
            // A reply allowance lets this seen through.
            if (Preferences.isClearOnReplyEnabled &&
                ((idx != null && ReplyClear.consume(idx)) || ReplyClear.consume(""))) return
            // When the return type cannot be neutralised, the seen goes through.
            if (tryBlock(p)) Log.d(TAG, ">>> BLOCKED SEEN ($ctx) <<<")
        }
        if (Watcher.isActive(Watcher.Kind.TYPING, ctx) &&
            Watcher.mayBlock(Watcher.Kind.TYPING, ctx) &&
            Preferences.isNoTypingEnabled) {
            if (tryBlock(p)) Log.d(TAG, ">>> BLOCKED TYPING ($ctx) <<<")
        }
    }

    // ── new native library loaded → check the set ───────────────────────

    private fun hookSoLoader(lpparam: XC_LoadPackage.LoadPackageParam) {
        // Three attempts to hook SoLoader.loadLibrary(String, ...).
        for (attempt in 1..3) {
            try {
                val cls = XposedHelpers.findClassIfExists(
                    "com.facebook.soloader.SoLoader", lpparam.classLoader) ?: continue
                var n = 0
                for (m in cls.declaredMethods) {
                    if (m.name != "loadLibrary") continue
                    if (m.parameterTypes.firstOrNull() != String::class.java) continue
                    XposedBridge.hookMethod(m, object : XC_MethodHook() {
                        override fun afterHookedMethod(p: MethodHookParam) {
                            try {
                                // Only loads that completed without throwing are considered.
                                if (p.throwable != null) return
                                val lib = p.args.getOrNull(0) as? String ?: return
                                Watcher.noteLib(lib)
                                // The match is case-insensitive and may fall anywhere in the name,
                                // so "libMSYSfoo" qualifies.
                                if (lib.contains(LIB_HINT)) requestPass()
                            } catch (_: Throwable) {}
                        }
                    })
                    n++
                }
                if (n > 0) return // installed
            } catch (t: Throwable) {
                Log.e(TAG, "SoLoader hook attempt $attempt", t)
            }
        }
        Watcher.warn("Library loading could not be watched: seen and typing are only protected on the core Mailbox")
    }

    fun requestPass() {
        // At most one pass queued at a time.
        synchronized(this) {
            if (passQueued) return
            passQueued = true
        }
        worker.execute {
            // The delay folds a burst of library loads into one pass.
            try { Thread.sleep(400) } catch (_: Throwable) {}
            // The flag is cleared before the pass starts, so a request arriving mid-pass queues a
            // fresh pass that sees newly loaded classes.
            synchronized(this) { passQueued = false }
            try { pass() } catch (t: Throwable) { Log.e(TAG, "pass", t) }
        }
    }

    private fun classList(): List<String> {
        // Only the worker thread calls this, so the list is built at most once per process.
        allClasses?.let { return it }
        val dex = DexFile(lp.appInfo.sourceDir)
        val entries = try { dex.entries().toList() } finally { dex.close() }
        // CORE also matches MAILBOX_JNI but was already hooked in init.
        val list = entries.filter { MAILBOX_JNI.matches(it) && it != CORE }
        allClasses = list
        Watcher.event("Mailbox JNI classes found: ${list.size}")
        return list
    }

    private fun pass() {
        val names = try {
            classList()
        } catch (t: Throwable) {
            Watcher.warn("Mailbox classes could not be listed: seen and typing are only protected on the core Mailbox")
            return
        }
        var hookedNow = 0
        for (name in names) {
            if (name in doneClasses) continue
            // After MAX_TRIES (3) failed loads or hooks, a class is skipped in every later pass.
            if ((tries[name] ?: 0) >= MAX_TRIES) continue
            try {
                // Initialising the class runs its static code. A failure, or no method hooked,
                // counts as one try.
                val cls = Class.forName(name, true, lp.classLoader)
                val n = hookDoors(cls, core = false)
                if (n > 0) { doneClasses.add(name); hookedNow++ } else error("no dispatch hooked")
            } catch (t: Throwable) {
                val n = (tries[name] ?: 0) + 1
                tries[name] = n
                if (n >= MAX_TRIES)
                    Watcher.event("class not hooked after $n tries: ${name.substringAfterLast('.')}")
            }
        }
        // Classes that used up their tries without being hooked.
        val failed = names.count { (tries[it] ?: 0) >= MAX_TRIES && it !in doneClasses }
        Watcher.event("Mailbox pass: +$hookedNow hooked, ${doneClasses.size}/${names.size} total, $failed failed")
        if (failed > 0) Watcher.warn("$failed Mailbox classes could not be hooked: events there are not protected")
    }

    // ── mailbox MQTT ─────────────────────────────────────────────────────

    private fun hookMqtt(lpparam: XC_LoadPackage.LoadPackageParam) {
        var total = 0
        for (attempt in 1..3) {
            try {
                total = installMqtt(lpparam)
                // Stops at the first attempt that hooks anything. Each failed attempt waits 3 s,
                // giving the app time to load the wrapper.
                if (total > 0) break
            } catch (t: Throwable) {
                Log.e(TAG, "MQTT hook attempt $attempt", t)
            }
            try { Thread.sleep(3000) } catch (_: Throwable) {}
        }
        if (total == 0)
            Watcher.warn("Typing is not protected: the MQTT send could not be hooked")
        else
            Watcher.event("MQTT: $total methods watched")
    }

    private fun installMqtt(lpparam: XC_LoadPackage.LoadPackageParam): Int {
        // Hooks the MQTT client wrapper plus every class implementing the
        // wrapper's interface that declares setForeground, found with DexKit.
        val found = linkedSetOf<String>()
        XposedHelpers.findClassIfExists(
            "com.facebook.mqtt.service.XplatNativeClientWrapper", lpparam.classLoader
        )?.let { baseClass ->
            found += baseClass.name
            // The first interface declaring setForeground is used to find sibling implementations.
            val iface = baseClass.interfaces.firstOrNull { ii -> ii.declaredMethods.any { it.name == "setForeground" } }
            if (iface != null) {
                // DexKit's native library must be loaded before a bridge is created.
                NativeLoader.load("dexkit", File(lpparam.appInfo.dataDir, "cache"))
                DexKitBridge.create(lpparam.appInfo.sourceDir).use { bridge ->
                    bridge.findClass { it.matcher {
                        addInterface(iface.name)
                    } }.forEach { found += it.name }
                }
            }
        }
        var total = 0
        for (name in found) {
            val cls = XposedHelpers.findClassIfExists(name, lpparam.classLoader) ?: continue
            for (m in cls.declaredMethods) {
                if (Modifier.isAbstract(m.modifiers) || Modifier.isNative(m.modifiers)) continue
                // Only methods with a String parameter can carry a topic.
                if (m.parameterTypes.none { it == String::class.java }) continue
                if (hooked.add(m)) {
                    try {
                        XposedBridge.hookMethod(m, channelHook("${cls.simpleName}.${m.name}", null))
                    } catch (t: Throwable) {
                        hooked.remove(m)
                        continue
                    }
                }
                // Methods hooked on an earlier attempt are counted too, so a retry still reports a
                // non-zero total.
                total++
            }
        }
        // The string scan runs only when the wrapper path hooked nothing.
        if (total == 0) total = installMqttByString(lpparam)
        return total
    }

    /** Fallback: hooks the methods that use the typing start topic string. */
    private fun installMqttByString(lpparam: XC_LoadPackage.LoadPackageParam): Int {
        NativeLoader.load("dexkit", File(lpparam.appInfo.dataDir, "cache"))
        val methods: List<Method> = DexKitBridge.create(lpparam.appInfo.sourceDir).use { bridge ->
            bridge.findMethod { it.matcher { usingStrings("/t_st") } }.mapNotNull {
                try { it.getMethodInstance(lpparam.classLoader) } catch (_: Throwable) { null }
            }
        }
        var total = 0
        for (m in methods) {
            if (Modifier.isAbstract(m.modifiers) || Modifier.isNative(m.modifiers)) continue
            if (hooked.add(m)) {
                try {
                    XposedBridge.hookMethod(m, channelHook("${m.declaringClass.simpleName}.${m.name}", "/t_st"))
                } catch (t: Throwable) {
                    hooked.remove(m)
                    continue
                }
            }
            total++
        }
        if (total > 0) Watcher.event("MQTT: wrapper not found, using string scan ($total methods)")
        return total
    }

    private fun channelHook(label: String, forced: String?): XC_MethodHook = object : XC_MethodHook() {
        override fun beforeHookedMethod(p: MethodHookParam) {
            try { onChannel(label, forced, p) } catch (_: Throwable) {}
        }
    }

    /** A short slash-rooted control topic, not a long JSON payload. */
    private fun looksLikeTopic(s: String) =
        s.length in 2..40 && s[0] == '/' && s.none { it == '\n' || it == ' ' }

    private fun onChannel(label: String, forced: String?, p: XC_MethodHook.MethodHookParam) {
        // With no forced topic, the first String argument that looks like a topic is used. If
        // there is none, the call runs untouched.
        val topic = forced ?: (p.args.firstOrNull { it is String && looksLikeTopic(it) } as? String) ?: return
        val ctx = "mqtt:$topic"
        if (DebugLog.capturing) DebugLog.note("mqtt $topic via $label")
        Watcher.onCall(ctx, null, true)
        // No chat token is parsed here, so MQTT sends record the general "" allowance.
        if (Watcher.isActive(Watcher.Kind.SEND, ctx)) ReplyClear.allow("")
        // "/t_sp" is also blocked when "mqtt:/t_st" may be blocked, so both topics follow the
        // typing decision made for "/t_st".
        if ((Watcher.mayBlock(Watcher.Kind.TYPING, ctx) || (topic == "/t_sp" && Watcher.mayBlock(Watcher.Kind.TYPING, "mqtt:/t_st"))) &&
            Preferences.isNoTypingEnabled) {
            if (tryBlock(p)) Log.d(TAG, ">>> BLOCKED TYPING ($ctx) <<<")
            else Watcher.warn("Typing publish returns an object, not blocked safely")
        }
        if (Watcher.mayBlock(Watcher.Kind.SEEN, ctx) && Preferences.isNoSeenEnabled) {
            // A reply allowance lets this seen through.
            if (Preferences.isClearOnReplyEnabled && ReplyClear.consume("")) return
            if (tryBlock(p)) Log.d(TAG, ">>> BLOCKED SEEN ($ctx) <<<")
        }
    }

    /** Short description of an argument. */
    fun describe(a: Any?): String = when (a) {
        null -> "null"
        is String -> "\"${a.take(30)}\""
        is Number, is Boolean -> "${a::class.java.simpleName}:$a"
        else -> "${a::class.java.name.substringAfterLast('.')}@${a.toString().take(60).replace('\n', ' ')}"
    }
}
