/*
 * Shared helpers for the shortcut panel: flags kept in SharedPreferences, the shortcut list and a
 * position object stored with Java serialization in private files, icon and contact-photo lookups,
 * and creating, channeling and cancelling notifications. Every list edit reloads the whole list
 * from object.ser, changes it in memory and writes the whole list back, so a failed load is
 * treated as an empty list. Posting on Android 8 and later needs the channel from
 * createChannelOVerOREO first, which AddNotification and ForegroundyNoti create themselves.
 */
package com.norbemex.ultrashortcut

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.provider.ContactsContract

import androidx.core.app.NotificationCompat

import java.io.ObjectInputStream
import java.io.ObjectOutputStream

import kotlin.jvm.JvmStatic

object Util {
    const val NOTI_ID = 999011
    const val NOTI_ID_FOREGROUND_INFO = 9993
    /**
     * One channel id serves both the shortcut panel and the foreground notification; both builders
     * and the channel creator read it.
     */
    @JvmField
    var CHANELID: String = "99994"
    var CHANELNAME: String = "UltraShortCut"
    const val PREFER = "PREFER"
    const val STATE_PREFER = "STATE_PREFER"
    const val STATE_PREFER2 = "STATE_PREFER2"

    /**
     * commit writes synchronously and blocks until the value is stored.
     */
    @JvmStatic
    fun SaveState(ctx: Context, b: Boolean) {
        val sharedPref = ctx.getSharedPreferences(PREFER, Context.MODE_PRIVATE)
        val editor = sharedPref.edit()
        editor.putBoolean(STATE_PREFER, b)
        editor.commit()
    }

    /**
     * Reads true until SaveState stores a value.
     */
    @JvmStatic
    fun GetState(ctx: Context): Boolean {
        val sharedPref = ctx.getSharedPreferences(PREFER, Context.MODE_PRIVATE)
        return sharedPref.getBoolean(STATE_PREFER, true)
    }

    @JvmStatic
    fun SaveState2(ctx: Context, b: Boolean) {
        val sharedPref = ctx.getSharedPreferences(PREFER, Context.MODE_PRIVATE)
        val editor = sharedPref.edit()
        editor.putBoolean(STATE_PREFER2, b)
        editor.commit()
    }

    /**
     * Reads false until SaveState2 stores a value under its own key in the same preferences file.
     */
    @JvmStatic
    fun GetState2(ctx: Context): Boolean {
        val sharedPref = ctx.getSharedPreferences(PREFER, Context.MODE_PRIVATE)
        return sharedPref.getBoolean(STATE_PREFER2, false)
    }

    /**
     * Replaces object.ser entirely with the serialized object; o must be Serializable or
     * writeObject throws.
     */
    @Throws(Exception::class)
    fun SaveData(context: Context, o: Any?) {
        context.openFileOutput("object.ser", Context.MODE_PRIVATE).use { fos ->
            ObjectOutputStream(fos).use { os -> os.writeObject(o) }
        }
    }

    /**
     * Throws if the file was never written, which callers treat as an empty list; the cast is
     * unchecked, so a wrong element type only fails when an element is used.
     */
    @JvmStatic
    @Throws(Exception::class)
    fun LoadData(context: Context): ArrayList<DisplayData> {
        val data = context.openFileInput("object.ser").use { fis -> ObjectInputStream(fis).readObject() }
        return data as ArrayList<DisplayData>
    }

    /**
     * Same scheme as SaveData but in object2.ser, read back by LoadDataPos as a MovePos.
     */
    @JvmStatic
    @Throws(Exception::class)
    fun SaveDataPos(context: Context, o: Any?) {
        context.openFileOutput("object2.ser", Context.MODE_PRIVATE).use { fos ->
            ObjectOutputStream(fos).use { os -> os.writeObject(o) }
        }
    }

    @JvmStatic
    @Throws(Exception::class)
    fun LoadDataPos(context: Context): MovePos {
        val data = context.openFileInput("object2.ser").use { fis -> ObjectInputStream(fis).readObject() }
        return data as MovePos
    }

    /**
     * Returns null when the package is not installed; a null name throws from the non-null
     * assertion, which this catch does not cover.
     */
    @JvmStatic
    fun getAppImage(ctx: Context, sPackName: String?): Drawable? {
        val pkManager = ctx.packageManager
        var dr: Drawable? = null
        try {
            dr = pkManager.getApplicationIcon(sPackName!!)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return dr
    }

    /**
     * A BitmapDrawable's existing bitmap is returned directly; other drawables are rendered into a
     * new bitmap at their intrinsic size.
     */
    @JvmStatic
    fun drawableToBitmap(drawable: Drawable): Bitmap {
        if (drawable is BitmapDrawable) {
            return drawable.bitmap
        }
        val bitmap = Bitmap.createBitmap(
            drawable.intrinsicWidth,
            drawable.intrinsicHeight, Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight())
        drawable.draw(canvas)
        return bitmap
    }

    @JvmStatic
    fun AddData(context: Context, d: DisplayData) {
        var items: ArrayList<DisplayData>
        try {
            items = LoadData(context)
        } catch (e: Exception) {
            items = ArrayList()
        }
        try {
            // New entries go to the front, so the newest shortcut takes the first panel slot,
            // since setListeners fills from index 0.
            items.add(0, d)
            SaveData(context, items)
        } catch (e: Exception) {
        }
    }

    /**
     * Matching depends on the type of d: apps compare packagename, anything else compares
     * phonenumber, against every stored entry whatever its type.
     */
    @JvmStatic
    fun isExistData(context: Context, d: DisplayData): Boolean {
        var items: ArrayList<DisplayData>
        try {
            items = LoadData(context)
        } catch (e: Exception) {
            items = ArrayList()
        }
        try {
            for (i in 0 until items.size) {
                if (d.spec == ITEMTYPE.APPS) {
                    if (d.packagename == items[i].packagename) return true
                } else {
                    if (d.phonenumber == items[i].phonenumber) return true
                }
            }
        } catch (e: Exception) {
        }
        return false
    }

    @JvmStatic
    fun InsertData(context: Context, nIndx: Int, d: DisplayData) {
        var items: ArrayList<DisplayData>
        try {
            items = LoadData(context)
        } catch (e: Exception) {
            items = ArrayList()
        }
        try {
            // nIndx equal to the size appends; any index outside 0..size throws, is swallowed, and
            // leaves the file unchanged.
            items.add(nIndx, d)
            SaveData(context, items)
        } catch (e: Exception) {
        }
    }

    /**
     * Mutates the caller's list before saving it, so the caller's copy matches the file
     * afterwards; a bad index leaves both untouched.
     */
    @JvmStatic
    fun RemoveData(context: Context, list: ArrayList<DisplayData>, nIndx: Int) {
        try {
            list.removeAt(nIndx)
            SaveData(context, list)
        } catch (e: Exception) {
        }
    }

    /**
     * Rewrites the list without entries whose packagename equals sPackageName. Entries with no
     * package name are kept, as is every entry when the name is null or empty. If loading fails,
     * nothing is written.
     */
    @JvmStatic
    fun RemoveData(context: Context, sPackageName: String?) {
        try {
            var retItems: ArrayList<DisplayData> = ArrayList()
            var items: ArrayList<DisplayData> = LoadData(context)
            for (i in 0 until items.size) {
                val data = items[i]
                if (data.packagename == null) {
                    retItems.add(data)
                    continue
                }
                if (sPackageName == null || sPackageName.length < 1) {
                    retItems.add(data)
                    continue
                }
                if (data.packagename != sPackageName) retItems.add(data)
            }
            SaveData(context, retItems)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @JvmStatic
    fun getPhotoUriFromID(ctx: Context, id: String): Uri? {
        var cursor: Cursor? = null
        try {
            // Selects the photo row of the contact's data; the photo id only has to be present,
            // and the returned URI is built from the contact id.
            cursor =
                ctx.contentResolver.query(
                    ContactsContract.Data.CONTENT_URI, arrayOf<String>(
                        ContactsContract.Contacts.Photo.PHOTO_ID
                    ),
                    "contact_id=?" + " AND "
                            + "mimetype" + "='" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'",
                    arrayOf(id),
                    null
                )
            if (cursor == null) return null
            if (!cursor.moveToFirst()) return null
            val photoID: String? = cursor.getString(0)
            if (photoID == null) return null
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        } finally {
            // Runs on every path, including the early null returns.
            cursor?.close()
        }

        // This runs outside the try, so id must parse as a Long or toLong throws to the caller.
        return Uri.withAppendedPath(
            ContentUris.withAppendedId(
                ContactsContract.Contacts.CONTENT_URI,
                id.toLong()
            ), ContactsContract.Contacts.Photo.CONTENT_DIRECTORY
        )
    }

    @JvmStatic
    fun AddNotification(context: Context) {
        try {
            // The channel comes first, because on Android 8 and later a notification on a channel
            // that does not exist is not shown; constructing CustomNotification posts the panel,
            // and any failure is dropped silently.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createChannelOVerOREO(context)
            }
            CustomNotification(context, NOTI_ID)
        } catch (e: Exception) {
        }
    }

    /**
     * sTicker becomes the title, while sDetail is used as ticker and expanded text; the
     * notification is only returned, not posted, and it auto-cancels when tapped.
     */
    @JvmStatic
    fun ForegroundyNoti(context: Context, sDetail: String?, sTicker: String?): Notification {
        val contentTitle = sTicker
        val contentText = sDetail

        val intent = Intent(context, MainActivity::class.java)
        val flag =
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE


        // Notification을 생성하여 리턴함
        val builder = NotificationCompat.Builder(context, CHANELID)
        val activity = PendingIntent.getActivity(context, 0, intent, flag)
        builder
            .setContentTitle(contentTitle)
            .setTicker(contentText)
            .setSmallIcon(R.drawable.ic_new_icon)
            .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.drawable.ic_new_icon))
            .setContentIntent(activity)
            .setStyle(NotificationCompat.BigTextStyle().bigText(contentText).setSummaryText("..."))
            .setOngoing(false)
            .setAutoCancel(true)
            .setWhen(System.currentTimeMillis())
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannelOVerOREO(context)
        }
        return builder.build()
    }

    fun createChannelOVerOREO(ctx: Context) {
        // Create channel to show notifications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = ctx
                .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Repeated calls are harmless, since creating an existing channel id keeps its
            // importance and sound settings; IMPORTANCE_LOW with sound and vibration cleared keeps
            // the panel silent.
            val notificationChannel = NotificationChannel(
                CHANELID, CHANELNAME,
                NotificationManager.IMPORTANCE_LOW
            )
            notificationChannel.description = "battery history"
            notificationChannel.enableLights(false)
            notificationChannel.enableVibration(false)
            notificationChannel.setSound(null, null)
            notificationChannel.setVibrationPattern(null)
            notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            notificationManager.createNotificationChannel(notificationChannel)
        }
    }

    @JvmStatic
    fun removeNotification(context: Context) {
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Only the shortcut panel is cancelled; NOTI_ID_FOREGROUND_INFO is left untouched.
        notificationManager.cancel(NOTI_ID)
    }

    @JvmStatic
    fun convertDipToPixels(ctx: Context, dips: Float): Int {
        // Adding 0.5 rounds to the nearest pixel: 10 dp at density 2.75 gives 27.5 + 0.5 = 28 px.
        return (dips * ctx.resources.displayMetrics.density + 0.5f).toInt()
    }
}
