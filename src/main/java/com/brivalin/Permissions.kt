package com.brivalin

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Storage permission the share flow needs to save images. Asks for it when it is missing and
 * returns whether it is granted now; the user taps share again once it is.
 */
fun getPermissions(activity: Activity): Boolean {
    val permission = Manifest.permission.WRITE_EXTERNAL_STORAGE
    if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) return true
    ActivityCompat.requestPermissions(activity, arrayOf(permission), 1)
    return false
}
