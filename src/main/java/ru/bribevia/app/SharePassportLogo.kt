package ru.bribevia.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.core.content.ContextCompat

/**
 * «Поделиться» открыткой паспорта. С галочкой «Include logo» значок приложения рисуется на копии
 * открытки справа над нижней линией (там, под штампом и итогами, поле свободно); превью не
 * меняется. true, если меню «Поделиться» открылось.
 */
internal fun shareBitmap(context: Context, bitmap: Bitmap, includeLogo: Boolean): Boolean {
    if (!includeLogo) return sharePassportImage(context, bitmap)
    val card = bitmap.copy(Bitmap.Config.ARGB_8888, true)
    ContextCompat.getDrawable(context, R.mipmap.ic_launcher)?.let { logo ->
        // 120 px square ending 30 px above the line at y = 1170 and at the right text edge x = 990.
        logo.setBounds(870, 1020, 990, 1140)
        logo.draw(Canvas(card))
    }
    return sharePassportImage(context, card)
}
