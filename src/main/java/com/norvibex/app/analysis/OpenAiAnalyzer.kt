/*
 * Sends a project's photos to a remote vision model in batches and merges the per-batch results
 * into one VehicleFinding. analyze splits the photos with AnalysisBatching, reports progress
 * around each batch, and passes analyzeBatch a copy of the project holding only that batch.
 * analyzeBatch builds the JSON request on the IO dispatcher, runs it asynchronously through the
 * shared OkHttp client, and parses the reply on the Default dispatcher. Request errors surface as
 * AnalysisFailure with a short kind string, and cancellation is checked between batches and
 * between photos, and it also aborts the call in flight.
 */
package com.norvibex.app.analysis

import android.content.Context
import android.graphics.Bitmap
import android.util.Base64
import com.norvibex.app.data.SafeImages
import com.norvibex.app.model.AnalysisBatching
import com.norvibex.app.model.Project
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

class OpenAiAnalyzer(private val context: Context) {
    companion object { const val MODEL = "gpt-5.4-mini" }
    /**
     * Redirects are not followed, so a 3xx reply is not successful and, unless its code is 401,
     * 403 or 429, becomes an "invalid" failure; callTimeout caps the whole exchange at 220
     * seconds.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(180, TimeUnit.SECONDS)
        .callTimeout(220, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()
    // Progress is reported in photos, assuming batches of 4.
    suspend fun analyze(project: Project, key: String, language: String, onProgress: (Int, Int) -> Unit = { _, _ -> }): VehicleFinding {
        val results = mutableListOf<VehicleFinding>()
        val batches = AnalysisBatching.batches(project.photos)
        // Each batch reports index*SIZE before it starts and min((index+1)*SIZE, total) after it
        // ends, so the last report equals the photo count; with a SIZE of 4 and 10 photos the
        // reports run 0,4,4,8,8,10.
        for ((index, batch) in batches.withIndex()) { coroutineContext.ensureActive(); onProgress(index*AnalysisBatching.SIZE, project.photos.size); results += analyzeBatch(project.copy(photos=batch), key, language); onProgress(minOf((index+1)*AnalysisBatching.SIZE, project.photos.size), project.photos.size) }
        return VisionProtocol.merge(results)
    }
    private suspend fun analyzeBatch(p: Project, key: String, language: String): VehicleFinding {
        // An empty batch or one over 40 photos throws IllegalArgumentException rather than
        // AnalysisFailure.
        require(p.photos.size in 1..40)
        val request = withContext(Dispatchers.IO) {
            val instructions = context.assets.open("analysis/instructions.txt").bufferedReader().use { it.readText() }
            val schema = context.assets.open("analysis/schema.json").bufferedReader().use { it.readText() }
            val content = JSONArray().put(JSONObject().put("type", "input_text").put("text", "Caption language: $language. Identify the car when visible. For each exact image index find the most specific visible selling point and a concise benefit headline. This is a subset of a larger project, so do not invent unseen equipment."))
            // The bitmap is recycled in finally even if compression throws, and each image follows
            // a text part naming its photo index, the same indices later passed to parse.
            p.photos.forEach { photo -> ensureActive(); val bmp = SafeImages.decode(context, photo.source, 1280); val out = ByteArrayOutputStream(); try { bmp.compress(Bitmap.CompressFormat.JPEG,86,out) } finally { bmp.recycle() }; content.put(JSONObject().put("type","input_text").put("text","Photo index: ${photo.index}")); content.put(JSONObject().put("type","input_image").put("detail","high").put("image_url","data:image/jpeg;base64,"+Base64.encodeToString(out.toByteArray(),Base64.NO_WRAP))) }
            // The "store" flag is false. The strict json_schema format makes the reply follow the
            // schema read from schema.json.
            val body = JSONObject().put("model",MODEL).put("store",false).put("reasoning",JSONObject().put("effort","low")).put("max_output_tokens",5000).put("input",JSONArray().put(JSONObject().put("role","system").put("content",instructions)).put(JSONObject().put("role","user").put("content",content))).put("text",JSONObject().put("format",JSONObject().put("type","json_schema").put("name","car_promo_analysis").put("strict",true).put("schema",JSONObject(schema))))
            // A system property can override the endpoint URL, and the key goes out as a bearer
            // token.
            Request.Builder().url(System.getProperty("norvibex.ai.url", "https://api.openai.com/v1/responses")).header("Authorization","Bearer $key").post(body.toString().toRequestBody("application/json".toMediaType())).build()
        }
        // The isActive checks in the callbacks stop a late callback from resuming a coroutine that
        // was already cancelled.
        val text = suspendCancellableCoroutine<String> { c ->
            val call = http.newCall(request)
            // Cancelling the call makes OkHttp report onFailure, and that report is then ignored
            // because the continuation is no longer active.
            c.invokeOnCancellation { call.cancel() }
            // Maps HTTP errors to failure kinds: key, balance, limit, invalid, network.
            call.enqueue(object: Callback { override fun onFailure(call: Call, e: IOException) { if (c.isActive) c.resumeWithException(AnalysisFailure("network")) }; override fun onResponse(call: Call, response: Response) { try { response.use { r -> val payload = r.body?.string().orEmpty(); if (!c.isActive) return; c.resume(if (r.isSuccessful) payload else { val code = runCatching { JSONObject(payload).optJSONObject("error")?.optString("code") }.getOrNull(); c.resumeWithException(AnalysisFailure(if (r.code == 401 || r.code == 403) "key" else if (code == "insufficient_quota" || code == "billing_hard_limit_reached") "balance" else if (r.code == 429) "limit" else "invalid")); return }) } } catch (e: Exception) { if (c.isActive) c.resumeWithException(AnalysisFailure("network")) } } })
        }
        // The set of indices sent in this batch is passed so parse can check the reply against the
        // photos actually submitted.
        return withContext(Dispatchers.Default){VisionProtocol.parse(VisionProtocol.extractResponse(text),p.photos.map{it.index}.toSet(),language)}
    }
}
