// Stands in for Messenger's SoLoader, which loads its native libraries by short name.
package com.facebook.soloader;

public class SoLoader {
    public static boolean loadLibrary(String shortName) {
        return true;
    }
}
