/*
 * Holds thin pass-through wrappers: each function makes exactly one framework call on the object
 * it is given and returns that call's result unchanged, adding no checks of its own, so callers
 * must meet each platform method's API-level and argument rules. The outcome of requestPermissions
 * arrives later in the activity's onRequestPermissionsResult under the same requestCode.
 */
package com.norbemex.ultrashortcut

import android.app.Notification
import android.app.NotificationChannel
import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter

internal object ApiModelOutline0 {
    fun newChannel(
        id: String?,
        name: CharSequence?,
        importance: Int
    ): NotificationChannel {
        return NotificationChannel(id, name, importance)
    }


    fun requestPermissions(
        activity: MainActivity,
        permissions: Array<String>,
        requestCode: Int
    ) {
        activity.requestPermissions(permissions, requestCode)
    }


    fun shouldShowRequestPermissionRationale(
        activity: MainActivity,
        permission: String
    ): Boolean {
        return activity.shouldShowRequestPermissionRationale(permission)
    }


    fun registerReceiver(
        service: MainService,
        receiver: BroadcastReceiver?,
        filter: IntentFilter?,
        flags: Int
    ): Intent? {
        return service.registerReceiver(receiver, filter, flags)
    }


    fun startForeground(
        service: MainService,
        id: Int,
        notification: Notification?,
        foregroundServiceType: Int
    ) {
        service.startForeground(id, notification, foregroundServiceType)
    }
}
