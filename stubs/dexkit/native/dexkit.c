/* Stands in for DexKit's native library (libdexkit.so): the search itself runs in the Kotlin
 * stand-in, so this only has to be a real library that System.loadLibrary("dexkit") accepts.
 * jni.h is not on the include path, hence the plain types. */
int JNI_OnLoad(void *vm, void *reserved) {
    (void) vm; (void) reserved;
    return 0x00010006; /* JNI_VERSION_1_6 */
}
