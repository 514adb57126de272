/*
 * Builds and shares a traveller's passport picture and shares catalog cards as plain text through
 * the Android app chooser. passportBitmap draws everything onto one 1080×1350 canvas: it counts
 * visited entries per Kind and unlocked achievements, then paints the frame, stamp, region map,
 * progress columns and footer, each layer over the last. sharePassportImage takes that finished
 * bitmap, writes it to the app cache and sends it as a content URI. Failures while sharing are
 * caught rather than thrown.
 */
package ru.bribevia.app

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream

internal const val MAX_PHOTO = 10485760

/**
 * linkedMapOf keeps insertion order, so iterating this map lists the topics in the order written
 * here.
 */
internal val reportTopics = linkedMapOf(
    "text" to "Описание или факты",
    "photo" to "Фото",
    "location" to "Место на карте",
    "info" to "Сезон, время, вход",
    "missing" to "Чего-то не хватает",
    "app" to "Ошибка в работе приложения",
    "other" to "Другое",
)

/**
 * Maps a status code to its display label; get with any other code returns null.
 */
internal val suggestStatus = mapOf(
    "new" to "На модерации",
    "accepted" to "Добавлено в каталог",
    "rejected" to "Отклонено",
)

/** «Поделиться» карточкой через системный выбор приложений. */
fun shareEntry(context: Context, entry: Entry) {
    // The subject is the entry name and the body comes from shareText.
    val intent = Intent(Intent.ACTION_SEND)
        .setType("text/plain")
        .putExtra(Intent.EXTRA_SUBJECT, entry.name)
        .putExtra(Intent.EXTRA_TEXT, shareText(entry))
    // runCatching swallows any exception from startActivity, such as no activity handling the
    // chooser, so the caller gets no result either way.
    runCatching {
        context.startActivity(Intent.createChooser(intent, "Поделиться карточкой"))
    }
}

/** Паспорт путешественника: PNG в кэше, отдаётся через FileProvider; true, если удалось. */
fun sharePassportImage(context: Context, bitmap: Bitmap): Boolean = runCatching {
    // Every share writes to the same fixed file name, so a new image overwrites the previous one
    // in the cache.
    val dir = File(context.cacheDir, "share").apply { mkdirs() }
    val file = File(dir, "pasport-puteshestvennika.png")
    // PNG is lossless, so the quality argument of 100 has no effect; use closes the stream even if
    // compress throws.
    FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    // The authority is the package name plus ".share"; getUriForFile throws if the file lies
    // outside the provider's configured paths, and runCatching turns that into false.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.share", file)
    val send = Intent(Intent.ACTION_SEND)
        .setType("image/png")
        .putExtra(Intent.EXTRA_STREAM, uri)
        .putExtra(Intent.EXTRA_TEXT, "Мой паспорт путешественника — travel-passport.example")
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // Putting the same URI in clipData lets the read-grant flag reach whichever app the chooser
    // launches.
    send.clipData = ClipData.newUri(context.contentResolver, "Паспорт путешественника", uri)
    // Returns true only if every step through starting the chooser ran without throwing.
    context.startActivity(Intent.createChooser(send, "Поделиться паспортом"))
}.isSuccess

/** Открытка 1080×1350 с итогами путешествий. */
fun passportBitmap(data: AppData, visited: Set<String>, nickname: String): Bitmap {
    // All drawing coordinates below are absolute pixels for this fixed size.
    val width = 1080
    val height = 1350
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val catalog = data.catalog
    val serifBold = Typeface.create(Typeface.SERIF, Typeface.BOLD)
    val sans = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
    val sansBold = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
    val mono = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL)
    // For each Kind, counts catalog entries whose id is in visited; with 3 visited region ids,
    // totals[REGION] is 3.
    val totals = Kind.entries.associateWith { kind ->
        catalog.entries(kind).count { it.id in visited }
    }
    val earned = catalog.achievements.count { it.progress(visited).unlocked }

    val bg = Color.rgb(0xFB, 0xF7, 0xEF)
    canvas.drawColor(bg)
    val red = Color.rgb(0xB7, 0x41, 0x2A)
    val navy = Color.rgb(0x1F, 0x4E, 0x5F)
    val green = Color.rgb(0x4F, 0x6F, 0x5A)
    val pale = Color.rgb(0xE7, 0xDC, 0xC6)
    val ink = Color.rgb(0x23, 0x21, 0x1C)
    val mute = Color.rgb(0x5C, 0x57, 0x4D)

    // двойная рамка
    canvas.drawRect(36f, 36f, 1044f, 1314f, passportBitmapPaint(navy, stroke = 4f))
    canvas.drawRect(50f, 50f, 1030f, 1300f, passportBitmapPaint(navy, stroke = 1.5f))
    canvas.drawText(
        "ОТКРОЙ СВОЮ РОССИЮ · ПАСПОРТ ПУТЕШЕСТВЕННИКА",
        90f, 124f, passportBitmapPaint(red, 22f, mono),
    )
    val nickPaint = passportBitmapPaint(ink, 76f, serifBold)
    canvas.drawText(passportBitmapFit(nickname, nickPaint, 700f), 90f, 214f, nickPaint)
    // getValue cannot fail here because associateWith produced a key for every Kind.
    val regions = totals.getValue(Kind.REGION)
    canvas.drawText(
        "${groupDigits(regions.toLong())} ${
            plural(
                regions, "регион",
                "региона",
                "регионов",
            )
        } из ${catalog.regions.size} · $earned ${
            plural(
                earned, "марка",
                "марки",
                "марок",
            )
        }",
        90f, 268f, passportBitmapPaint(mute, 30f, sans),
    )

    // почтовый штамп
    canvas.save()
    // Moves the origin to the stamp centre and tilts it by −10°, so the circles and text below are
    // drawn around (0, 0); the save/restore pair undoes this.
    canvas.translate(920f, 180f)
    canvas.rotate(-10f)
    canvas.drawCircle(0f, 0f, 92f, passportBitmapPaint(red, stroke = 5f))
    canvas.drawCircle(0f, 0f, 80f, passportBitmapPaint(red, stroke = 2f))
    val count = passportBitmapPaint(red, 50f, serifBold).apply { textAlign = Paint.Align.CENTER }
    canvas.drawText(groupDigits(regions.toLong()), 0f, 8f, count)
    val caption = passportBitmapPaint(red, 14f, mono).apply { textAlign = Paint.Align.CENTER }
    canvas.drawText(
        plural(
            regions, "РЕГИОН",
            "РЕГИОНА",
            "РЕГИОНОВ",
        ), 0f, 32f, caption,
    )
    val ringText = passportBitmapPaint(red, 12f, mono).apply { textAlign = Paint.Align.CENTER }
    // The 32 characters are spaced 360/32 = 11.25° apart, and the trailing space leaves a gap
    // where the ring text wraps around.
    val words = "ОТКРОЙ СВОЮ РОССИЮ ★ ПОСЕЩЕНО ★ "
    words.forEachIndexed { index, char ->
        canvas.save()
        canvas.rotate(index * 360f / words.length)
        // y = −64 places the glyphs just inside the inner 80 px circle.
        canvas.drawText(char.toString(), 0f, -64f, ringText)
        canvas.restore()
    }
    canvas.restore()

    // Контуры регионов в проекции, вписанные в прямоугольник карты.
    val areas = data.outlines.flatMap { outline ->
        outline.rings.map { outline.regionId to it.map { (lon, lat) -> passportBitmapProject(lon, lat) } }
    }
    var minX = Double.MAX_VALUE
    var minY = Double.MAX_VALUE
    // The starting value is −MAX_VALUE rather than Double.MIN_VALUE, which is the smallest
    // positive double; this way the first point always replaces both start values.
    var maxX = -Double.MAX_VALUE
    var maxY = -Double.MAX_VALUE
    areas.forEach { (_, pts) ->
        pts.forEach { (x, y) ->
            minX = minOf(minX, x)
            minY = minOf(minY, y)
            maxX = maxOf(maxX, x)
            maxY = maxOf(maxY, y)
        }
    }
    val map = RectF(80f, 310f, 1000f, 780f)
    // Takes the smaller ratio so the box fits both ways while keeping its shape; a 2.0×1.0 box
    // gives min(920/2, 470/1) = 460, drawing 920×460.
    val fit = minOf(map.width() / (maxX - minX), map.height() / (maxY - minY))
    // Centres the leftover space; in that example tx = 80 and ty = 310 + (470 − 460)/2 = 315.
    val tx = map.left + (map.width() - (maxX - minX) * fit) / 2
    val ty = map.top + (map.height() - (maxY - minY) * fit) / 2
    // The outline is drawn in the background colour, so it shows as a thin gap between
    // neighbouring regions.
    val stroke = passportBitmapPaint(bg, stroke = 1f).apply { strokeJoin = Paint.Join.ROUND }
    val done = passportBitmapPaint(green)
    val open = passportBitmapPaint(pale)
    areas.forEach { (id, pts) ->
        if (pts.isEmpty()) return@forEach
        val path = Path()
        pts.forEachIndexed { i, point ->
            val (x, y) = passportBitmapPlace(tx, minX, fit, ty, minY, point)
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        path.close()
        // Fill comes before stroke so the border stays visible over the fill.
        canvas.drawPath(path, if (id in visited) done else open)
        canvas.drawPath(path, stroke)
    }
    // точки поверх границ, чтобы их было видно даже над закрашенным регионом
    val dot = passportBitmapPaint(red)
    // Places missing either coordinate are filtered out, which is what makes the !! below hold.
    catalog.places.filter { it.id in visited && it.latitude != null && it.longitude != null }.forEach { place ->
        val (x, y) = passportBitmapPlace(
            tx, minX, fit, ty, minY,
            passportBitmapProject(place.longitude!!, place.latitude!!),
        )
        canvas.drawCircle(x, y, 4.5f, dot)
    }

    val columns = listOf(
        Kind.REGION to "Регионы", Kind.CITY to "Города", Kind.PLACE to "Места",
    )
    // The columns start at x = 90, 400 and 710, each with a 270 px bar.
    columns.forEachIndexed { column, (kind, label) ->
        val x = 90f + column * 310f
        val total = catalog.entries(kind).size
        val done = totals.getValue(kind)
        canvas.drawText(label.uppercase(), x, 850f, passportBitmapPaint(mute, 22f, mono))
        val figure = passportBitmapPaint(ink, 76f, serifBold)
        val value = groupDigits(done.toLong())
        canvas.drawText(value, x, 932f, figure)
        // The "из N" text starts 12 px after the measured width of the big number.
        canvas.drawText("из ${groupDigits(total.toLong())}", x + figure.measureText(value) + 12f, 932f,
            passportBitmapPaint(mute, 28f, sans))
        // фон полосы на всю ширину, поверх — заполненная часть
        canvas.drawRect(x, 958f, x + 270f, 968f, passportBitmapPaint(pale))
        // With total 200 and done 1, 270·1/200 = 1.35 is raised to 6 px so progress stays visible;
        // done 0 or total 0 gives an empty bar and avoids dividing by zero.
        val filled = if (total > 0) maxOf(if (done > 0) 6f else 0f, 270f * done / total) else 0f
        // A when used as an expression without else compiles only if these three branches cover
        // every Kind.
        val fill = when (kind) {
            Kind.REGION -> green
            Kind.CITY -> navy
            Kind.PLACE -> red
        }
        canvas.drawRect(x, 958f, x + filled, 968f, passportBitmapPaint(fill))
    }

    val sealed = completeRegions(catalog, visited).size
    canvas.drawText(
        "$earned из ${catalog.achievements.size} марок", 90f, 1062f,
        passportBitmapPaint(ink, 30f, sansBold),
    )
    // The line listing regions with all cities collected appears only when at least one region
    // qualifies.
    if (sealed > 0) {
        canvas.drawText(
            "Все города собраны: $sealed ${
                plural(
                    sealed, "регион",
                    "региона",
                    "регионов",
                )
            }",
            90f, 1106f, passportBitmapPaint(mute, 28f, sans),
        )
    }

    // A rule across the card separates the footer from the statistics above.
    canvas.drawLine(90f, 1170f, 990f, 1170f, passportBitmapPaint(navy, stroke = 1.5f))
    canvas.drawText("travel-passport.example", 90f, 1236f, passportBitmapPaint(navy, 34f, serifBold))
    canvas.drawText(
        "Отмечайте свои путешествия по России", 990f, 1234f,
        passportBitmapPaint(mute, 26f, sans).apply { textAlign = Paint.Align.RIGHT },
    )

    return bitmap
}
