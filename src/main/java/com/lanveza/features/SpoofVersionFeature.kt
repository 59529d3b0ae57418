package com.lanveza.features

import de.robv.android.xposed.callbacks.XC_LoadPackage

// SKELETON: to be filled in
object SpoofVersionFeature {
    fun init(lpparam: XC_LoadPackage.LoadPackageParam): Unit = TODO()
}
