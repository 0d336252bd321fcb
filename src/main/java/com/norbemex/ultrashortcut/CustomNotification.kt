/*
 * Builds and posts the ongoing shortcut panel notification. On construction it loads the saved
 * shortcut list, fills up to seven image slots of a custom layout with app icons or drawn title
 * tiles, and wires each slot and the more button to HelperService. It then posts the result under
 * the given id. Items must be loaded before setListeners runs, which the order inside init
 * ensures.
 */
package com.norbemex.ultrashortcut

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Build
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat

import kotlin.math.min

class CustomNotification(
    private val ctx: Context,
    id: Int
) : Notification() {
    private val mNotificationManager: NotificationManager =
        ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    var Items: ArrayList<DisplayData>?

    init {
        try {
            Items = Util.LoadData(ctx)
        } catch (e: Exception) {
            e.printStackTrace()
            Items = ArrayList()
        }

        val views = RemoteViews(ctx.packageName, R.layout.custom_status)
        setListeners(views)
        // FLAG_IMMUTABLE is added from Android 12, where every PendingIntent must declare its
        // mutability.
        val flag =
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val pendingIntent = PendingIntent.getActivity(
            ctx, 0,
            Intent(ctx, MainActivity::class.java), flag
        )

        val notification = NotificationCompat.Builder(ctx, Util.CHANELID)
            .setSmallIcon(R.drawable.ic_new_icon)
            .setOngoing(true)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setWhen(System.currentTimeMillis())
            .setCustomBigContentView(views).build()
        // What is posted is the notification built above; reusing the same id replaces an existing
        // panel rather than adding a second one.
        mNotificationManager.notify(id, notification)
    }

    fun setListeners(view: RemoteViews) {
        val imgs = intArrayOf(
            R.id.imgShortcut1, R.id.imgShortcut2, R.id.imgShortcut3,
            R.id.imgShortcut4, R.id.imgShortcut5, R.id.imgShortcut6, R.id.imgShortcut7
        )
        // Only as many slots as both sizes allow are filled: 10 saved items fill 7 slots, while 3
        // items leave slots 4 to 7 with no image or click action.
        val nCnt = min(Items!!.size, imgs.size)
        for (i in 0 until nCnt) {
            // Each slot uses its index as request code, because PendingIntents whose intents
            // differ only in extras would otherwise match, and FLAG_UPDATE_CURRENT would overwrite
            // them all with the last slot's extra.
            addActionButton(view, i.toString(), i, imgs[i])
            // App entries show the installed app's icon and stay blank if the package is gone;
            // every other entry gets a tile drawn from its title.
            if (Items!![i].spec == ITEMTYPE.APPS) {
                var dr = Util.getAppImage(ctx, Items!![i].packagename)
                if (dr != null) view.setImageViewBitmap(imgs[i], Util.drawableToBitmap(dr))
            } else {
                try {
                    view.setImageViewBitmap(imgs[i], getCallImage(Items!![i].sTitle!!))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        // the last slot opens the "more" button
        addActionButton(view, "7", 7, R.id.imgMore)
    }

    private fun addActionButton(view: RemoteViews, sMsg: String, reqCode: Int, resId: Int) {
        val sender = Intent(ctx, HelperService::class.java)
        sender.putExtra("DO", sMsg)
        val flag =
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // HelperService receives the slot index as the DO extra, or 7 for the more button.
        val pending = PendingIntent.getService(ctx, reqCode, sender, flag)
        view.setOnClickPendingIntent(resId, pending)
    }

    /**
     * Returns a 48x48 bitmap with a translucent white fill and dark gray text in rows at y 16, 32
     * and 48, the last row starting at x 3. For example, "Grandmother" (11 chars) draws "Gran",
     * "dmoth" and "er", while "Mom" stops after the first row.
     */
    fun getCallImage(title: String): Bitmap {
        var sLine: String
        val len = title.length
        val bmp = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)
        val paint = Paint()
        val canvas = Canvas()
        canvas.setBitmap(bmp)
        paint.setColor(Color.WHITE)
        paint.setAlpha(70)
        paint.setStyle(Paint.Style.FILL)
        canvas.drawRect(0F, 0F, 48f, 48f, paint)
        paint.setTextSize(12f)
        paint.setStrokeWidth(1f)
        paint.setColor(Color.DKGRAY)
        paint.setAlpha(255)
        paint.setTextSize(12f)
        // the title is drawn in up to three lines: chars 0-3, 4-8 and the rest
        if (len < 4) sLine = title.substring(0, len) else sLine = title.substring(0, 4)
        canvas.drawText(sLine, 10f, 16f, paint)
        if (len < 5) return bmp
        if (len < 9) sLine = title.substring(4, len) else sLine = title.substring(4, 9)
        canvas.drawText(sLine, 10f, 32f, paint)
        if (len < 10) return bmp
        sLine = title.substring(9)
        canvas.drawText(sLine, 3f, 48f, paint)
        return bmp
    }
}
