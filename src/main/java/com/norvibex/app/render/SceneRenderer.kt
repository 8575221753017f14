/*
 * Renders one frame of a 1080×1920 vertical video for a project and template at a given time. draw
 * is the entry point: it scales the canvas to that logical frame and finds the current shot with
 * template.shotAt. It then either draws one scene or, near a shot boundary, renders both
 * neighbouring scenes into two reusable off-screen buffers and blends them. Scene layouts are
 * picked by the first two characters of template.id and draw photos through grading, cropping and
 * motion helpers. Decoded, graded and cut-out bitmaps share one byte-sized LRU cache. A single
 * Paint is reset and reused by every helper.
 */
package com.norvibex.app.render

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.PorterDuffXfermode
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Region
import android.graphics.Shader
import android.graphics.Typeface
import android.util.LruCache

import com.norvibex.app.model.Assignment
import com.norvibex.app.model.Photo
import com.norvibex.app.model.Planner
import com.norvibex.app.model.Point
import com.norvibex.app.model.Project
import com.norvibex.app.model.Template
import com.norvibex.app.model.Timing
import com.norvibex.app.model.ease
import com.norvibex.app.model.lerp

import java.io.File
import java.io.FileInputStream

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

/**
 * The class implements AutoCloseable; close frees the frame buffers and caches, and a later draw
 * would recreate the buffers lazily.
 */
class SceneRenderer(private val context: Context, val project: Project, val template: Template) : AutoCloseable {
    /**
     * Computed once at construction and indexed in parallel with template.timeline, so shot i
     * always uses assignments[i].
     */
    private val assignments = Planner.assignments(project, template)
    /**
     * Shared by every drawing helper, each of which calls reset() and then sets only what it
     * needs, so no shader, xfermode or filter carries over from one helper to the next.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val typefaces = mutableMapOf<String, Typeface>()
    /**
     * The budget is in bytes because sizeOf returns byteCount. For example, a 512 MB heap gives
     * 128 MB, and a 2560×1707 ARGB bitmap takes about 17.5 MB, so roughly seven such images fit
     * before the least recently used one is evicted.
     */
    private val cache = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 4).toInt()) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }
    /**
     * Maps each word to its outline and interior focus point, as built by vectorWord; cleared in
     * close.
     */
    private val paths = mutableMapOf<String, Pair<Path, Point>>()
    private val white = Color.rgb(236, 237, 232)
    /**
     * Backdrop colour for transitions and glitch bands; the final fade in draw uses the same RGB
     * values.
     */
    private val bg = Color.rgb(5, 6, 7)
    /**
     * Parses hex strings such as template.accent on every call; a malformed string makes
     * Color.parseColor throw IllegalArgumentException.
     */
    private fun color(s:String)=Color.parseColor(s)

    // Loads an asset or file bitmap, downscaling so the longest side is at most 2560 px.
    private fun bitmap(source: String): Bitmap = cache.get(source) ?: run {
        // The "asset:" prefix reads from the app's assets, and any other string is treated as a
        // file path.
        val stream = if (source.startsWith("asset:")) context.assets.open(source.removePrefix("asset:")) else FileInputStream(File(source))
        // decodeStream returns null for undecodable data, which error turns into an
        // IllegalStateException.
        val original = stream.use { BitmapFactory.decodeStream(it) } ?: error("Не удалось прочитать фото")
        // Example: a 4000×3000 photo gives scale 0.64 and becomes 2560×1920, while a 1200×900
        // photo keeps scale 1.0 and is used unchanged.
        val scale = Math.min(1.0, 2560.0 / maxOf(original.width, original.height))
        // The full-size original is recycled only when a scaled copy replaced it.
        val result = if (scale < 1) Bitmap.createScaledBitmap(original, (original.width * scale).toInt(), (original.height * scale).toInt(), true).also { original.recycle() } else original
        // Keyed by the raw source string, so two photos with the same path share one decoded
        // bitmap.
        cache.put(source, result); result
    }

    /**
     * Produces a colour-graded copy of a photo for one style and caches it under the photo index
     * and style.
     */
    private fun graded(p: Photo, style: String): Bitmap {
        val key = "grade:${p.index}:$style"
        cache.get(key)?.let { return it }
        // The temporary pixel array holds width×height ints; a 2560×1920 image needs about 4.9
        // million ints, close to 20 MB.
        val original = bitmap(p.source); val pixels = IntArray(original.width * original.height)
        original.getPixels(pixels, 0, original.width, 0, 0, original.width, original.height)
        // Saturation, contrast and gain per colour style.
        val (sat, cont, gain0) = when (style) {
            "chrome" -> Triple(.81, 1.06, 1.04); "noir" -> Triple(.70, 1.07, 1.10); "pulse" -> Triple(.91, 1.07, 1.02); else -> Triple(.73, 1.03, 1.06)
        }
        // The photo's exposure multiplies the style gain, so exposure scales the whole graded
        // channel value.
        val gain = gain0 * p.exposure
        for (i in pixels.indices) {
            val x = pixels[i]; val r=Color.red(x)/255.0; val g=Color.green(x)/255.0; val b=Color.blue(x)/255.0
            // l is Rec. 709 luma. lift raises only pixels darker than .23 luma, by at most
            // .23×.22, about .05.
            val l = .2126*r+.7152*g+.0722*b; val lift = max(.23-l,0.0)*.22
            // Each channel is pulled toward luma by sat, stretched around .45 by cont, multiplied
            // by gain, lifted, then clamped to 0–255. Example for editorial style with exposure 1
            // and mid grey .5: ((.5−.45)×1.03+.45)×1.06 ≈ .5316, and ×255 gives 135.
            fun ch(v: Double) = (((((v-l)*sat+l-.45)*cont+.45)*gain+lift)*255).toInt().coerceIn(0,255)
            // Color.rgb sets alpha to 255, so the graded bitmap is always fully opaque.
            pixels[i] = Color.rgb(ch(r), ch(g), ch(b))
        }
        val out = Bitmap.createBitmap(pixels, original.width, original.height, Bitmap.Config.ARGB_8888)
        cache.put(key, out); return out
    }
    /**
     * Returns the downscaled but ungraded bitmap for a project photo, using the same cache as
     * rendering.
     */
    fun sourceBitmap(index: Int): Bitmap = bitmap(project.photo(index).source)

    /**
     * Loads each font kind once; any kind not listed, including "sans", maps to the default file.
     */
    private fun font(kind: String): Typeface = typefaces.getOrPut(kind) {
        val file = when(kind){"display"->"BOD_B.TTF";"bold"->"seguisb.ttf";"light"->"segoeuil.ttf";else->"bahnschrift.ttf"}
        Typeface.createFromAsset(context.assets, "fonts/$file")
    }
    /**
     * Tracking is added between characters, giving length−1 gaps. Callers skip blank strings, so
     * the negative width of an empty string is not reached here.
     */
    private fun textMeasured(value: String, tracking: Float) = paint.measureText(value) + (value.length-1) * tracking
    /**
     * y is the top of the ink, not the baseline. center and right align around x, and width caps
     * the measured line by shrinking the text size.
     */
    private fun text(c: Canvas, x:Float,y:Float,value:String,size:Float=36f,kind:String="sans",center:Boolean=false,right:Boolean=false,width:Float=Float.MAX_VALUE,tracking:Float=0f,tint:Int=white){
        if(value.isBlank())return
        // The display face has no Cyrillic glyphs, so such text falls back to bold.
        val effective = if(kind=="display"&&value.any{it.code in 0x0400..0x052F})"bold" else kind
        paint.reset();paint.isAntiAlias=true;paint.typeface=font(effective);paint.textSize=size;paint.color=tint
        // Shrinks proportionally in one step: a line measuring 1200 px against a width of 960 has
        // its text size multiplied by .8.
        if(textMeasured(value,tracking)>width)paint.textSize*=width/textMeasured(value,tracking)
        // The ink bounds are measured after shrinking, so the baseline matches the final size.
        val box=Rect(); paint.getTextBounds(value,0,value.length,box)
        var left=x-if(center)textMeasured(value,tracking)/2 else if(right)textMeasured(value,tracking) else 0f
        // box.top is negative above the baseline. For y=100 and box.top=−30, the baseline is 130,
        // which puts the tallest glyph's top at y.
        val baseline=y-box.top
        // Without tracking, the string is drawn in one call. With tracking, each character is
        // drawn separately and advanced by its own width plus the tracking.
        if(tracking==0f){ c.drawText(value,left,baseline,paint) } else {
            value.forEach { character -> c.drawText(character.toString(),left,baseline,paint); left += paint.measureText(character.toString()) + tracking }
        }
    }
    private fun rect(c:Canvas,l:Float,t:Float,r:Float,b:Float,tint:Int){paint.reset();paint.color=tint;c.drawRect(l,t,r,b,paint)}
    private fun line(c:Canvas,l:Float,t:Float,r:Float,b:Float,tint:Int){paint.reset();paint.color=tint;paint.strokeWidth=1f;c.drawLine(l,t,r,b,paint)}
    /**
     * Draws a full-frame background asset; studio takes precedence over chrome, and the bitmap
     * cache keeps each one decoded.
     */
    private fun background(c:Canvas,studio:Boolean=false,chrome:Boolean=false){paint.reset();paint.isFilterBitmap=true;c.drawBitmap(bitmap("asset:backgrounds/${if(studio)"studio" else if(chrome)"chrome" else "editorial"}.png"),0f,0f,paint)}

    /**
     * Draws one photo into the slot (x,y,w,h) with slow zoom, tilt and drift. u is shot progress,
     * n picks direction and drift, and boost adds extra zoom.
     */
    private fun photo(c:Canvas,index:Int,x:Float,y:Float,w:Float,h:Float,u:Double,n:Int,style:String="editorial",boost:Double=0.0){
        val p=project.photo(index); val image=graded(p,style); val iw=image.width.toDouble(); val ih=image.height.toDouble()
        // For pulse style on every third shot, the ease is a normalised exponential ease-out.
        // Example: t=.25 gives (1−e⁻¹)/(1−e⁻⁴) ≈ .632/.982 ≈ .644.
        val t=u.coerceIn(0.0,1.0); val eased=if(style=="pulse"&&n%3==0)(1-exp(-4*t))/(1-exp(-4.0))else t.ease()
        // Even shots zoom in over the shot and odd shots zoom out, because dir runs 0→1 or 1→0.
        val travel=if(style=="pulse").095 else if(style=="chrome").06 else .035; val dir=if(n%2==0)eased else 1-eased
        // The base 1.025 overscan leaves room for drift before an edge of the image could show.
        val scale0=1.025+dir*travel+boost
        // The tilt in degrees decays to zero as the motion eases out. Its sign alternates with
        // shot parity, and the size is .58° for pulse, .2° for chrome and none otherwise.
        val tilt=(if(style=="pulse").58 else if(style=="chrome").2 else 0.0)*(1-eased)*if(n%2==1)1 else -1
        val cosA=cos(Math.toRadians(tilt));val sinA=sin(Math.toRadians(tilt))
        // Scale so the rotated frame stays fully covered by the image (or fits it whole).
        val fill=if(p.fit)minOf(w/iw,h/ih)*(1.0+.018*eased) else maxOf((w*abs(cosA)+h*abs(sinA))/iw,(w*abs(sinA)+h*abs(cosA))/ih)*scale0
        // visW and visH are the image-space size of the rotated slot's bounding box. Example: a
        // 1080×1920 slot with no tilt over a 2560×1920 image in cover mode gives fill = max(.42,
        // 1)×1.025 = 1.025, so the visible area is about 1054×1873.
        val visW=(w*abs(cosA)+h*abs(sinA))/fill; val visH=(w*abs(sinA)+h*abs(cosA))/fill
        // Drift goes from minus to plus its amount across the shot: ±1.3% horizontally, and .8% or
        // −.6% vertically, chosen by n.
        val driftX=(if(n%4<2).013 else -.013)*(eased-.5)*2; val driftY=(if(n%3==0).008 else -.006)*(eased-.5)*2
        // The centre is clamped so the visible box stays inside the image. When the box is larger
        // than the image, max pins the centre at half the box. Fit mode always centres.
        val centerX=if(p.fit)iw/2 else ((p.focal.x+driftX)*iw).coerceIn(visW/2,max(visW/2,iw-visW/2)); val centerY=if(p.fit)ih/2 else ((p.focal.y+driftY)*ih).coerceIn(visH/2,max(visH/2,ih-visH/2))
        // The steps apply in reverse: the image point (centerX,centerY) is moved to the origin,
        // scaled, rotated, then placed at the slot centre, and the result is clipped to the slot.
        c.save(); c.clipRect(x,y,x+w,y+h); c.translate(x+w/2,y+h/2); c.rotate(tilt.toFloat()); c.scale(fill.toFloat(),fill.toFloat()); c.translate(-centerX.toFloat(),-centerY.toFloat()); paint.reset();paint.isFilterBitmap=true; c.drawBitmap(image,0f,0f,paint); c.restore()
    }

    /**
     * Returns the car cut-out cropped to its visible pixels, cached as cutout:index. It uses the
     * photo's cutout file when there is one, or otherwise masks the graded photo with the polygon.
     */
    private fun isolated(index: Int): Bitmap {
        val key = "cutout:$index"; cache.get(key)?.let { return it }
        val p = project.photo(index)
        val source = p.cutout?.let(::bitmap) ?: run {
            // A polygon with fewer than three points throws IllegalArgumentException.
            require(p.polygon.size >= 3) { "Нужен контур текущей машины" }
            val image = graded(p, "editorial")
            val mask = Bitmap.createBitmap(image.width, image.height, Bitmap.Config.ARGB_8888)
            val c = Canvas(mask); val path = Path()
            p.polygon.forEachIndexed { i, point ->
                if (i == 0) path.moveTo(image.width * point.x, image.height * point.y) else path.lineTo(image.width * point.x, image.height * point.y)
            }
            path.close(); paint.reset(); paint.isAntiAlias = true; paint.color = Color.WHITE
            // SRC_IN keeps image pixels only where the white path left alpha, which gives a
            // cut-out with transparent surroundings.
            c.drawPath(path, paint); paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
            c.drawBitmap(image, 0f, 0f, paint); paint.xfermode = null; mask
        }
        // Crop to the bounds of the visible (non-transparent) pixels.
        val values = IntArray(source.width * source.height)
        source.getPixels(values, 0, source.width, 0, 0, source.width, source.height)
        // The bounds start inverted, so an image with no visible pixel leaves left greater than
        // right.
        var left = source.width; var top = source.height; var right = 0; var bottom = 0
        for (y in 0 until source.height) for (x in 0 until source.width) {
            // The alpha threshold of 8 ignores the faint anti-aliased fringe when finding the
            // bounds.
            if (Color.alpha(values[y * source.width + x]) > 8) { left = min(left, x); right = max(right, x); top = min(top, y); bottom = max(bottom, y) }
        }
        // The check is strict, so content must span at least two columns and two rows, or an
        // IllegalArgumentException is thrown.
        require(right > left && bottom > top) { "Пустой контур автомобиля" }
        return Bitmap.createBitmap(source, left, top, right - left + 1, bottom - top + 1).also {
            // Only a polygon-made mask is recycled, and only when the crop produced a separate
            // bitmap; a file-based cutout stays in the cache under its source key.
            if (p.cutout == null && it != source) source.recycle(); cache.put(key, it)
        }
    }

    /**
     * Draws the cut-out standing on a floor line at y=1400. Depth mode adds sway, a reflection and
     * an entrance glow; otherwise the car is sized to 700 px high and capped at 980 px wide.
     */
    private fun cutout(c: Canvas, index: Int, u: Double, t: Double, start: Double, depth: Boolean) {
        val image = isolated(index)
        // Example without depth: a 1600×800 cut-out would be 1400 wide at 700 px high, so it is
        // capped at 980.
        val width = if (depth) 1040.0 + 10.0 * u.ease() + 3.0 * template.pulse(t) else min(980.0, image.width * 700.0 / image.height)
        val height = image.height * width / image.width
        // entrance falls from 1 to 0 over the first .42 s after start.
        val entrance = 1.0 - ((t - start).coerceAtLeast(0.0) / .42).ease()
        // The car is centred horizontally; depth mode adds a sway of at most about ±6 px, since
        // 8×sin(.85) ≈ 6.
        val x = (1080 - width) / 2 + if (depth) 8 * sin((u - .5) * 1.7) else 0.0
        // In depth mode the floor starts 20 px lower and settles to 1400 as entrance reaches 0.
        val floor = 1400 + if (depth) 20 * entrance else 0.0
        if (depth) {
            // Faint floor reflection.
            c.save(); c.translate(x.toFloat(), (floor + 6).toFloat()); c.scale(1f, -.22f)
            paint.reset(); paint.isFilterBitmap = true; paint.alpha = 18
            c.drawBitmap(image, null, RectF(0f, -height.toFloat(), width.toFloat(), 0f), paint); c.restore()
            if (entrance > .02) {
                // White silhouette glow while the car enters.
                paint.reset(); paint.isFilterBitmap = true; paint.colorFilter = PorterDuffColorFilter(white, PorterDuff.Mode.SRC_IN); paint.alpha = (100 * entrance).toInt()
                // The glow rect is 2 px larger on every side and raised by 4×entrance, so it
                // shrinks back onto the car as the entrance ends.
                c.drawBitmap(image, null, RectF((x - 2).toFloat(), (floor - height - 4 * entrance - 2).toFloat(), (x + width + 2).toFloat(), (floor - 4 * entrance + 2).toFloat()), paint)
            }
        }
        paint.reset(); paint.isFilterBitmap = true
        c.drawBitmap(image, null, RectF(x.toFloat(), (floor - height).toFloat(), (x + width).toFloat(), floor.toFloat()), paint)
    }

    /**
     * Draws a full-width photo band inside its own layer, then fades its top and bottom edges to
     * transparency.
     */
    private fun featherPhoto(c:Canvas,index:Int,y:Float,h:Float,u:Double,n:Int,style:String="editorial",depth:Boolean=false){
        val layer=c.saveLayer(0f,y,1080f,y+h,null); photo(c,index,0f,y,1080f,h,u,n,style)
        // In depth mode, 65 samples build an alpha ramp that rises over roughly 64–224 px from the
        // top and falls over the last 190 px. Otherwise four stops go from transparent to opaque
        // white (−1) and back near the ends.
        val colors=if(depth)IntArray(65){val yy=it*h/64.0;val a=((yy-64)/160).ease()*((h-1-yy)/190).ease();Color.argb((255*a).toInt(),255,255,255)} else intArrayOf(0,-1,-1,0)
        // DST_IN multiplies the layer's pixels by the gradient alpha, and restoreToCount
        // composites the faded band onto the canvas.
        val stops=if(depth)FloatArray(65){it/64f} else floatArrayOf(0f,.071428575f,.9285714f,1f); paint.reset();paint.shader=LinearGradient(0f,y,0f,y+h,colors,stops,Shader.TileMode.CLAMP); paint.xfermode=PorterDuffXfermode(PorterDuff.Mode.DST_IN); c.drawRect(0f,y,1080f,y+h,paint); paint.xfermode=null;paint.shader=null;c.restoreToCount(layer)
    }

    // Builds the word's outline centred on the frame and finds the point nearest the centre that lies well inside the glyphs.
    private fun vectorWord(word: String): Pair<Path, Point> {
        // Each word is built only once, until close clears the map.
        paths[word]?.let { return it }
        paint.reset();paint.isAntiAlias=true;paint.typeface=font("bold");paint.textSize=280f
        val path=Path();paint.getTextPath(word,0,word.length,0f,0f,path);val b=RectF();path.computeBounds(b,true)
        // The outline is only ever scaled down, to fit 990 px (a 1320 px word gets s = .75), and
        // its bounds centre is moved to (540,950).
        val s=min(1f,990f/b.width());val m=Matrix();m.setScale(s,s);m.postTranslate(540f-b.centerX()*s,950f-b.centerY()*s);path.transform(m)
        // The region is clipped to the frame. If no point passes the test below, the focus stays
        // at the frame centre.
        val region=Region();region.setPath(path,Region(0,0,1080,1920));var best=Point(540f,960f);var score=Double.MAX_VALUE
        // Scans a 2 px grid in rows 600–1250 and accepts a point only if it and four diagonal
        // neighbours 7 px away are all inside the glyphs, so the point lies at least that deep in
        // a stroke.
        for(y in 600..1250 step 2)for(x in 0..1080 step 2)if(listOf(0 to 0,-7 to -7,-7 to 7,7 to -7,7 to 7).all{d->region.contains(x+d.first,y+d.second)}){
            // Squared distance to (540,960) is compared with a strict less-than, so among ties the
            // first point in row-major order wins.
            val d=(x-540.0).pow(2)+(y-960.0).pow(2);if(d<score){score=d;best=Point(x.toFloat(),y.toFloat())}
        }
        return (path to best).also { paths[word] = it }
    }

    /**
     * Drives the word zoom for every shot but the last, where brand, model, cut-out and spec are
     * laid out instead.
     */
    private fun typeMotion(c:Canvas,a:Assignment,s:Timing,u:Double,t:Double){
        val v=project.vehicle; c.drawColor(color("#08090B"))
        if(s.last){text(c,540f,217f,v.brand,61f,"display",center=true,width=980f);text(c,540f,385f,v.model,300f,"bold",center=true,width=980f);cutout(c,a.photo,u,t,s.start,false);text(c,540f,1610f,v.spec,36f,"light",center=true,width=980f);return}
        // A blank topic falls back to a fixed default word.
        val topic=project.photo(a.photo).topic.ifBlank{"ДЕТАЛИ"}; val glyphs=vectorWord(topic)
        // Zoom into the word until the photo shows through its letters.
        val p=((u-.20)/.43).ease();val scale=1+58*p;val focus=glyphs.second;val cp=(p*5.0).ease();val cx=lerp(540.0,focus.x.toDouble(),cp);val cy=lerp(960.0,focus.y.toDouble(),cp)
        // Zoom progress p spans u from .20 to .63. The scale grows to 1+58p, and the translation
        // maps the moving focus (cx,cy) onto the frame centre (540,960).
        val path=Path(glyphs.first);val ts=Matrix();ts.setScale(scale.toFloat(),scale.toFloat());ts.postTranslate((540-cx*scale).toFloat(),(960-cy*scale).toFloat());path.transform(ts)
        // The full-frame mask bitmap is created once and reused. Each frame, SRC overwrites it
        // with white at alpha (1−strength), so the area outside the letters goes from hidden
        // toward partly visible; at strength .4 that alpha is 153.
        val alphaMask=this.mask ?: Bitmap.createBitmap(1080,1920,Bitmap.Config.ARGB_8888).also{this.mask=it};val mc=Canvas(alphaMask);val strength=1-((p-.45)/.55).ease()*.6;mc.drawColor(Color.argb(((1-strength)*255).toInt(),255,255,255),PorterDuff.Mode.SRC)
        paint.reset();paint.isAntiAlias=true;paint.color=Color.WHITE
        // Edges are blurred only above 5× zoom, with a radius of (scale−5)×.024 kept between .01
        // and 1.2. For example, scale 30 gives a radius of .6.
        if(scale>5)paint.maskFilter=BlurMaskFilter(min(1.2,(scale-5)*.024).toFloat().coerceAtLeast(.01f),BlurMaskFilter.Blur.NORMAL);mc.drawPath(path,paint);paint.maskFilter=null
        // The photo is drawn into a layer, with a small shake and zoom when the template pulse is
        // above .6. DST_IN with the mask then keeps it only where the letters and background alpha
        // allow.
        val layer=c.saveLayer(0f,0f,1080f,1920f,null);c.save();val pulse=template.pulse(t);if(pulse>.6){c.translate((2*pulse*sin(170*t)).toFloat(),(cos(120*t)*pulse).toFloat());c.scale(1.009f,1.009f,540f,960f)};photo(c,a.photo,0f,0f,1080f,1920f,u,s.number,boost=.01*pulse);c.restore();paint.reset();paint.xfermode=PorterDuffXfermode(PorterDuff.Mode.DST_IN);c.drawBitmap(alphaMask,0f,0f,paint);paint.xfermode=null;c.restoreToCount(layer)
        // A thin white outline of the letters shows only during the first 28% of the shot.
        if(u<.28){paint.reset();paint.isAntiAlias=true;paint.color=white;paint.style=Paint.Style.STROKE;paint.strokeWidth=2f;c.drawPath(path,paint);paint.style=Paint.Style.FILL}
        // On shots whose number gives remainder 1 mod 3, a faint scan line sweeps from y 620 to
        // 1120 during the first .065 s.
        if(s.number%3==1&&t-s.start in 0.0..0.065){val y=(620+(t-s.start)/.065*500).toFloat();rect(c,9f,y,1080f,y+3,Color.argb(40,235,235,235))}
        text(c,55f,1745f,v.title,43f,"display",width=970f);text(c,55f,1810f,v.spec,29f,"light",width=970f)
    }

    /**
     * Draws shot i at absolute time t. It is also called on the off-screen buffers during
     * transitions.
     */
    private fun scene(c:Canvas,i:Int,t:Double){
        val s=template.timeline[i];val a=assignments[i];val p=project.photo(a.photo);val n=s.number
        // Example: a shot from 2.0 to 4.0 s at t=2.5 gives u=.25.
        val u=((t-s.start)/(s.end-s.start)).coerceIn(0.0,1.0);val v=project.vehicle
        // The layout depends on the template id prefix. "02" uses a headline layout for wide or
        // last shots and a full-bleed photo otherwise. "03" cycles three editorial grids by n%3.
        // "10" runs the word zoom. "11" spotlights a noir photo. "15" shows a studio cut-out or a
        // feathered photo. An unknown prefix draws nothing.
        when(template.id.take(2)){
            "02"->{c.drawColor(color("#090C0F"));if(p.wide||s.last){text(c,60f,80f,v.brand,42f,width=960f,tracking=10f);text(c,47f,165f,v.model,237f,"bold",width=996f);text(c,60f,424f,v.spec,34f,tint=color(template.accent),width=960f);photo(c,a.photo,0f,502f,1080f,810f,u,n,"pulse",template.pulse(t)*.008);photo(c,a.companions[0],50f,1366f,474f,300f,u,n+2,"pulse");photo(c,a.companions[1],556f,1366f,474f,300f,1-u,n+3,"pulse");text(c,58f,1712f,v.spec.replace("  ·  ","  /  "),34f,"light",width=964f);line(c,58f,1816f,1020f,1816f,color("#4C5451"))}else{photo(c,a.photo,0f,0f,1080f,1920f,u,n,"pulse",template.pulse(t)*.008);shade(c,.65f);text(c,58f,75f,v.title,34f,width=964f,tracking=3f);text(c,56f,1515f,p.title,78f,"bold",width=970f);rect(c,58f,1472f,(235+180*u).toFloat(),1479f,color(template.accent));text(c,58f,1706f,v.spec,32f,"light",width=964f)}}
            "03"->{background(c);text(c,60f,139f,p.title,48f,"light",width=960f);line(c,60f,224f,1020f,224f,color("#5E5E59"));if(s.last||n%3==0){text(c,54f,281f,v.title,147f,"display",width=960f);photo(c,a.photo,60f,602f,960f,760f,u,n)}else if(n%3==1){photo(c,a.photo,60f,382f,464f,1110f,u,n);photo(c,a.editorialPair,556f,382f,464f,1110f,1-u,n+1)}else{photo(c,a.photo,60f,354f,960f,720f,u,n);photo(c,a.companions[0],60f,1110f,464f,380f,u,n+1);photo(c,a.companions[1],556f,1110f,464f,380f,1-u,n+2)};line(c,60f,1667f,1020f,1667f,color("#5C6062"));text(c,60f,1712f,v.title,39f,"display",width=350f);text(c,1020f,1719f,v.spec,32f,"light",right=true,width=590f)}
            "04"->{background(c,chrome=true);text(c,540f,116f,v.title,114f,"display",center=true,width=960f);text(c,540f,269f,v.spec,31f,"light",center=true,width=960f)
                // Depending on n%4, this shows three stacked strips whose motion alternates
                // direction, one tall photo, or two side-by-side photos moving opposite ways.
                if(s.last||n%4 in 0..1){listOf(a.companions[0],a.photo,a.companions[1]).forEachIndexed{i,x->photo(c,x,0f,380f+i*410f,1080f,390f,if(i%2==1)u else 1-u,n+i,"chrome")}}else if(n%4==2){photo(c,a.photo,0f,387f,1080f,1190f,u,n,"chrome")}else{photo(c,a.photo,18f,390f,510f,1180f,u,n,"chrome");photo(c,a.chromePair,552f,390f,510f,1180f,1-u,n+1,"chrome")};text(c,60f,1684f,p.title,53f,"light",width=960f);line(c,60f,1788f,1020f,1788f,color("#737575"))}
            "10"->typeMotion(c,a,s,u,t)
            "11"->{background(c);if(p.wide)featherPhoto(c,a.photo,500f,900f,u,n,"noir")else photo(c,a.photo,0f,0f,1080f,1920f,u,n,"noir");val reveal=.22+.78*((u-.18)/.63).ease();val x=(-0.35+1.65*(u/.68).coerceAtMost(1.0).ease())*1080.0;paint.reset();paint.shader=RadialGradient(x.toFloat(),1018f,900f,intArrayOf(0,Color.argb(((1-reveal)*195).toInt().coerceIn(0,255),5,7,9)),null,Shader.TileMode.CLAMP);c.drawRect(0f,0f,1080f,1920f,paint);paint.shader=null;val age=t-s.start;if(p.wide&&n%3==0&&age>.08&&age<.73){val e=(age-.08)/.65;val cx=1080*(-0.15+1.30*e);paint.shader=LinearGradient((cx-108).toFloat(),0f,(cx+108).toFloat(),0f,intArrayOf(0,Color.argb((sin(PI*e)*25).toInt(),215,216,211),0),floatArrayOf(0f,.5f,1f),Shader.TileMode.CLAMP);c.drawRect(0f,500f,1080f,1400f,paint);paint.shader=null};paint.reset();paint.shader=LinearGradient(0f,1460f,0f,1920f,0,Color.argb(230,5,6,7),Shader.TileMode.CLAMP);c.drawRect(0f,1460f,1080f,1920f,paint);paint.shader=null;text(c,60f,1625f,v.title,84f,"display",width=960f);text(c,64f,1745f,v.spec,33f,"light",width=952f)}
            "15"->{background(c,studio=true);if(p.hasCutout&&(project.demo!=null||p.cutoutReviewed||p.polygon.size>=3))cutout(c,a.photo,u,t,s.start,true)else featherPhoto(c,a.photo,260f,1480f,u,n,depth=true)}
        }
    }

    /**
     * Darkens the lower part of the frame with a gradient from transparent at y 900 to black at
     * alpha 240×amount at the bottom.
     */
    private fun shade(c:Canvas,amount:Float){paint.reset();paint.shader=LinearGradient(0f,900f,0f,1920f,0,Color.argb((240*amount).toInt(),0,0,0),Shader.TileMode.CLAMP);c.drawRect(0f,900f,1080f,1920f,paint);paint.shader=null}
    // Draws the word repeated across the frame, scrolling with time; glitch re-draws two shifted bands.
    private fun ribbon(c:Canvas,word:String,size:Float,kind:String,tracking:Float,y:Float,speed:Double,t:Double,glitch:Boolean){
        if(word.isBlank())return
        paint.reset();paint.typeface=font(kind);paint.textSize=size
        val gap = 85f
        // One repeat period is the tracked word width plus an 85 px gap.
        val width = paint.measureText(word) + (word.length - 1) * tracking + gap
        // The double modulo keeps the offset in [0,width) even for negative speeds. Example: t=2,
        // speed −145, width 1000 gives −290, which becomes 710.
        val offset = (t * speed % width + width) % width
        fun draw(shift: Float) {
            // Starting one period to the left keeps the left edge covered while the row scrolls.
            var cursor = -width + offset.toFloat() + shift
            while (cursor < 1080f) { text(c, cursor + 4, y + 8, word, size, kind, tracking = tracking); cursor += width }
        }
        draw(0f)
        if (glitch) {
            for (band in listOf(1, 3)) {
                // Glitch bands sit at 1/5 and 3/5 of the size below y, each size/12 high and at
                // least 3 px.
                c.save(); val top = y + band * size / 5; val h = (size / 12).coerceAtLeast(3f)
                // Each band is cleared with the backdrop colour, then the row is redrawn shifted
                // by 11 px or −7 px inside the clip.
                c.clipRect(0f, top, 1080f, top + h); rect(c, 0f, top, 1080f, top + size / 12, bg)
                draw(if (band == 1) 11f else -7f); c.restore()
            }
        }
    }
    /**
     * Full-frame buffers are created lazily and reused on every frame; close recycles them and
     * sets them to null.
     */
    private var first:Bitmap?=null;private var second:Bitmap?=null;private var mask:Bitmap?=null
    private fun buffer(isFirst:Boolean):Bitmap{
        val current=if(isFirst)first else second
        return current?:Bitmap.createBitmap(1080,1920,Bitmap.Config.ARGB_8888).also{if(isFirst)first=it else second=it}
    }
    private fun drawBitmap(c:Canvas,b:Bitmap,alpha:Double=1.0,x:Float=0f,y:Float=0f,z:Double=1.0){
        // The translation is applied before scaling, so the zoom pivots on the frame centre of the
        // shifted bitmap. Alpha is clamped to 0–255.
        c.save(); c.translate(x,y); c.scale(z.toFloat(),z.toFloat(),540f,960f); paint.reset(); paint.isFilterBitmap=true
        paint.alpha=(255*alpha).toInt().coerceIn(0,255); c.drawBitmap(b,0f,0f,paint); c.restore()
    }
    // Renders both neighbouring shots off-screen and blends them according to the transition kind.
    private fun transition(c:Canvas,edge:Int,t:Double,length:Double){
        // p runs from 0 to 1 across a window centred on the next shot's start. With length .24, p
        // is 0 at start−.12, .5 at start and 1 at start+.12.
        val old=template.timeline[edge-1];val next=template.timeline[edge];val p=((t-next.start)/length+.5).coerceIn(0.0,1.0);val q=p.ease()
        // The outgoing scene is rendered no later than just before its end, and the incoming one
        // no earlier than its start, so each scene stays within its own timing.
        val a=buffer(true);val b=buffer(false);scene(Canvas(a),edge-1,min(t,old.end-.0001));scene(Canvas(b),edge,max(t,next.start))
        // The "15" prefix always uses depth and "11" always uses eclipse; other templates use the
        // incoming shot's transition name.
        c.drawColor(bg);val type=when{template.id.startsWith("15")->"depth";template.id.startsWith("11")->"eclipse";else->next.transition}
        // Eclipse dims the old frame then fades in the new one; cut and match switch at the
        // midpoint; zoom crossfades with opposite scales. Depth wipes through a soft gradient
        // band. Whip and slide push frames horizontally or vertically. Slice and shutter reveal
        // staggered strips. Diagonal, iris and paper clip a growing region. Unknown names
        // crossfade.
        when(type){
            "eclipse"->if(p<.5)drawBitmap(c,a,1-(2*p).ease()*.72)else drawBitmap(c,b,((p-.5)*2).ease())
            "cut","match"->drawBitmap(c,if(p<.5)a else b)
            "zoom"->{drawBitmap(c,a,z=1+.19*q);drawBitmap(c,b,q,z=1+.19*(1-q))}
            "depth"->{drawBitmap(c,a);val l=c.saveLayer(0f,0f,1080f,1920f,null);drawBitmap(c,b);val y=(-80+2080*q).toFloat();paint.reset();paint.shader=LinearGradient(0f,y-28,0f,y+28,-1,0,Shader.TileMode.CLAMP);paint.xfermode=PorterDuffXfermode(PorterDuff.Mode.DST_IN);c.drawRect(0f,0f,1080f,1920f,paint);paint.xfermode=null;paint.shader=null;c.restoreToCount(l)}
            "whip","slide"->{val vertical=type=="whip"&&edge%2==1||type=="slide";val sign=if(edge%3==0)-1 else 1;val size=if(!vertical)1080f else 1920f;val y=(size*q*sign).toFloat();if(!vertical){drawBitmap(c,a,x=-y);drawBitmap(c,b,x=sign*size-y)}else{drawBitmap(c,a,y=-y);drawBitmap(c,b,y=sign*size-y)}}
            "slice","shutter"->{drawBitmap(c,a);val parts=if(type=="shutter")3 else 4;for(i in 0 until parts){val local=((p-i*.055)/(1-(parts-1)*.055)).ease().toFloat();c.save();c.clipRect(if(i%2==1)1080*(1-local) else 0f,i*1920f/parts,if(i%2==1)1080f else 1080*local,(i+1)*1920f/parts);drawBitmap(c,b);c.restore()}}
            "diagonal","iris","paper"->{drawBitmap(c,a);c.save();when(type){"diagonal"->{val path=Path();path.moveTo(0f,0f);path.lineTo((1080*1.42*q).toFloat(),0f);path.lineTo((1080*(1.42*q-.35)).toFloat(),1920f);path.lineTo(0f,1920f);path.close();c.clipPath(path)}"iris"->c.clipRect((540-540*q).toFloat(),0f,(540+540*q).toFloat(),1920f)"depth"->c.clipRect(0f,0f,1080f,(-80+2080*q).toFloat())else->c.clipRect(0f,0f,(1080*q).toFloat(),1920f)};drawBitmap(c,b);c.restore();if(type=="paper")rect(c,(1080*q).toFloat(),0f,(1080*q+5).toFloat(),1920f,color(template.accent))}
            else->{drawBitmap(c,a);drawBitmap(c,b,q)}
        }
    }

    /**
     * Time is clamped just below the duration. The transition window is .18, .38 or .24 s by
     * prefix, and "10" never transitions. Example with .24 s: if shot 3 starts at 6.0 and t=5.95,
     * the next start is .05 away, which is under .12, so edge 3 blends shots 2 and 3.
     */
    @Synchronized fun draw(canvas:Canvas,time:Double){val t=time.coerceIn(0.0,template.duration-.0001);val i=template.shotAt(t);canvas.save();canvas.scale(canvas.width/1080f,canvas.height/1920f);val length=when(template.id.take(2)){"02"->.18;"03"->.38;"10"->0.0;else->.24};val edge=if(length>0&&i>0&&t-template.timeline[i].start<length/2)i else if(length>0&&i+1<template.timeline.size&&template.timeline[i+1].start-t<length/2)i+1 else null;if(edge==null)scene(canvas,i,t)else transition(canvas,edge,t,length)
        // For "15", two scrolling ribbons are drawn over the frame. A glitch lasts .066 s after
        // every fourth beat (indices 0, 4, 8 and so on); before the first beat, age 99 rules out a
        // glitch.
        if(template.id.startsWith("15")){val beatIndex=template.beats.indexOfLast{it<=t};val age=if(beatIndex>=0)t-template.beats[beatIndex] else 99.0;val glitch=age<.066&&beatIndex%4==0;ribbon(canvas,project.vehicle.model,242f,"bold",8f,100f,-145.0,t,glitch);ribbon(canvas,project.vehicle.brand,65f,"light",11f,1740f,85.0,t,glitch)}
        // The frame brightens from .55 over the first .14 s and fades out over the last .45 s,
        // using a backdrop-coloured overlay with alpha (1−fade)×255. Example: fade .55 gives alpha
        // 114.
        val fade=when{t<.14->.55+.45*(t/.14).ease();t>template.duration-.45->((template.duration-t)/.45).ease();else->1.0};if(fade<1)rect(canvas,0f,0f,1080f,1920f,Color.argb(((1-fade)*255).toInt(),5,6,7));canvas.restore()}
    /**
     * Evicts the bitmap cache, recycles the two frame buffers and the word mask, and clears the
     * word outlines; a later draw would create them again.
     */
    @Synchronized override fun close(){cache.evictAll();first?.recycle();second?.recycle();mask?.recycle();first=null;second=null;mask=null;paths.clear()}
}
