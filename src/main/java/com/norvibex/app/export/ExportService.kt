package com.norvibex.app.export

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.provider.MediaStore
import com.norvibex.app.MainActivity
import com.norvibex.app.R
import com.norvibex.app.data.ProjectJson
import com.norvibex.app.data.Repository
import com.norvibex.app.data.appText
import com.norvibex.app.data.atomicText
import com.norvibex.app.model.ExportProfile
import com.norvibex.app.model.Project
import com.norvibex.app.model.SavedVideo
import com.norvibex.app.model.Template
import java.io.File
import java.io.FileInputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// Checks the exported MP4's tracks and video timestamps and returns a report.
fun inspect(file: File, template: Template, fps: Int = 60): JSONObject {
    val extractor = MediaExtractor()
    try {
        extractor.setDataSource(file.absolutePath)
        var videoTrack = -1
        var audioTrack = -1
        val formats = JSONArray()

        repeat(extractor.trackCount) { index ->
            val format = extractor.getTrackFormat(index)
            val mime = format.getString(MediaFormat.KEY_MIME).orEmpty()
            if (mime.startsWith("video/")) {
                videoTrack = index
                require(mime == MediaFormat.MIMETYPE_VIDEO_AVC)
                require(
                    format.getInteger(MediaFormat.KEY_WIDTH) == 1080 &&
                        format.getInteger(MediaFormat.KEY_HEIGHT) == 1920
                )
            }
            if (mime.startsWith("audio/")) {
                audioTrack = index
                require(mime == MediaFormat.MIMETYPE_AUDIO_AAC)
                require(
                    format.getInteger(MediaFormat.KEY_SAMPLE_RATE) == 48_000 &&
                        format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) == 2
                )
            }
            formats.put(format.toString())
        }
        // With several tracks of one kind, the last one checked is used.
        require(videoTrack >= 0 && audioTrack >= 0) { "MP4 должен содержать видео и музыку" }

        extractor.selectTrack(videoTrack)
        var frameCount = 0
        var firstPts = 0L
        // Starts below zero so a first timestamp of 0 passes the increasing check.
        var previousPts = -1L
        var finalPts = -1L
        while (extractor.sampleTime >= 0) {
            val pts = extractor.sampleTime
            // Timestamps must strictly increase.
            require(pts > previousPts)
            if (frameCount == 0) firstPts = pts
            previousPts = pts
            finalPts = pts
            frameCount += 1
            if (!extractor.advance()) break
        }

        require(frameCount == template.frameCount(fps)) { "Unexpected frame count" }
        // Spans from the first to the last frame, so frames minus one intervals: 600 frames at 60
        // fps give 599 * 1_000_000 / 60 = 9_983_333 µs.
        val expectedSpanUs = (frameCount - 1) * 1_000_000L / fps
        val actualSpanUs = finalPts - firstPts
        // Allows under 2 ms of drift across the whole clip.
        require(kotlin.math.abs(actualSpanUs - expectedSpanUs) < 2_000L) { "Unexpected frame rate" }

        return JSONObject()
            .put("validation", "track-and-timestamp-check")
            .put("fps", fps)
            .put("frames", frameCount)
            .put("firstPtsUs", firstPts)
            .put("lastPtsUs", finalPts)
            .put("formats", formats)
            .put("bytes", file.length())
            .put("device", Build.MODEL)
    } finally {
        // Runs even when a require fails, so the extractor is always released.
        extractor.release()
    }
}

/*
 * Runs a saved export queue as a foreground service, rendering one video per template style.
 * onStartCommand loads the queue from QueueStore, publishes it to QueueState, takes a wake lock
 * and starts one coroutine that handles pending entries in order. Each entry is rendered to a
 * cache file, inspected, copied into MediaStore, reported as JSON and recorded against the
 * project. Every step goes through update, which rewrites QueueState, saves the queue and
 * refreshes notification 41. Completion, cancellation and timeout all end in the same finally
 * block, which releases the wake lock and stops the service.
 */
class ExportService: Service() {
    /**
     * scope runs on the main thread with a SupervisorJob, so a failing task does not cancel scope;
     * update reads project on every state write.
     */
    private val scope=CoroutineScope(SupervisorJob()+Dispatchers.Main.immediate);private var task:Job?=null;private var project:Project=Project();private var wake:PowerManager.WakeLock?=null
    override fun onBind(intent:Intent?):IBinder?=null
    /**
     * The channel id "export" must match the one given to Notification.Builder.
     */
    override fun onCreate(){super.onCreate();getSystemService(NotificationManager::class.java).createNotificationChannel(NotificationChannel("export",appText(R.string.notification_channel),NotificationManager.IMPORTANCE_LOW))}
    private fun notification(text:String):Notification{
        // Request codes 1 and 2 keep the open and cancel PendingIntents distinct.
        val open=PendingIntent.getActivity(this,1,Intent(this,MainActivity::class.java),PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // The cancel button sends action "cancel" back to this service, and onStartCommand checks
        // that action before anything else.
        val cancel=PendingIntent.getService(this,2,Intent(this,ExportService::class.java).setAction("cancel"),PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return Notification.Builder(this,"export").setSmallIcon(android.R.drawable.ic_menu_slideshow).setContentTitle(appText(R.string.notification_title)).setContentText(text).setContentIntent(open).setOngoing(true).addAction(Notification.Action.Builder(null,appText(R.string.cancel),cancel).build()).build()
    }
    override fun onStartCommand(intent:Intent?,flags:Int,startId:Int):Int{
        // With no running task there is nothing to clean up, so the service just stops; otherwise
        // cancelling the task lets its catch and finally blocks save the queue and stop the
        // service.
        if(intent?.action=="cancel"){if(task==null)stopSelf() else task?.cancel();return START_NOT_STICKY}
        // A start that arrives while an export runs is ignored, so only one task ever handles the
        // queue.
        if(task?.isActive==true)return START_NOT_STICKY
        val queue=QueueStore(this).read()
        if(queue==null){stopSelf();return START_NOT_STICKY}
        project=queue.first
        QueueState.state.value=ExportState(queue.second,true,project.id)
        // API 35 and newer use the media-processing foreground type; older levels use data sync.
        startForeground(41,notification(appText(R.string.preparing_queue)),if(Build.VERSION.SDK_INT>=35)ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROCESSING else ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        // The wake lock times out after one hour even if release is never reached.
        val power=getSystemService(PowerManager::class.java).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"NorviBex:Export");power.acquire(60*60*1000L);wake=power
        task=scope.launch{
            // Entries that already carry the status written when an entry succeeds are skipped, so
            // a restarted queue redoes only the unfinished entries.
            val pending=queue.second.filterNot{it.status=="\u0413\u043e\u0442\u043e\u0432\u043e"}
            try{
            for(entry in pending){
                val template=Repository(this@ExportService).templates.first{it.id==entry.style}
                // gallery stays non-null only while a MediaStore row exists that has not yet been
                // marked as successful.
                val output=File(cacheDir,"${entry.style}-export.mp4");var gallery:Uri?=null
                try{
                    // Free space must be strictly greater than requiredSpace; with 500 MB required
                    // and exactly 500 MB free, the entry fails with the space message.
                    if(filesDir.usableSpace<=ExportProfile.create(template,project.fps).requiredSpace)throw IllegalArgumentException(appText(R.string.space_error))
                    // Progress callbacks skip persistence, so the queue file is not rewritten on
                    // every percent.
                    update(entry.style,"\u041c\u043e\u043d\u0442\u0430\u0436",0);output.delete();LocalExporter(this@ExportService).export(project,template,output){update(entry.style,"\u041c\u043e\u043d\u0442\u0430\u0436",it,persist=false)}
                    update(entry.style,"\u041f\u0440\u043e\u0432\u0435\u0440\u043a\u0430",100)
                    val report=withContext(Dispatchers.IO){inspect(output,template,project.fps)};update(entry.style,"\u0421\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0438\u0435",100)
                    // Keeps letters, digits, spaces, underscores and hyphens, up to 60 characters;
                    // "Sedan GT (red)!" becomes "Sedan GT red".
                    val safeTitle=project.vehicle.title.replace(Regex("[^\\p{L}\\p{N} _-]"),"").take(60)
                    // IS_PENDING 1 hides the row until the copy finishes; the millisecond suffix
                    // keeps file names unique across runs.
                    val values=ContentValues().apply{put(MediaStore.Video.Media.DISPLAY_NAME,"${template.name.replace(' ','_')}_${safeTitle}_${System.currentTimeMillis()}.mp4");put(MediaStore.Video.Media.MIME_TYPE,"video/mp4");put(MediaStore.Video.Media.RELATIVE_PATH,"Movies/NorviBex");put(MediaStore.Video.Media.IS_PENDING,1)}
                    // The gallery entry is removed again if anything fails before the entry is marked done.
                    val uri=contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,values)?:error("Не удалось создать видео в галерее");gallery=uri
                    // If openOutputStream returns null, the non-null assertion throws, and the
                    // error branch then deletes the row.
                    withContext(Dispatchers.IO){contentResolver.openOutputStream(uri,"w")!!.use{stream->FileInputStream(output).use{it.copyTo(stream)}}}
                    contentResolver.update(uri,ContentValues().apply{put(MediaStore.Video.Media.IS_PENDING,0)},null,null)
                    // The report gets the gallery uri and the full project JSON, written through
                    // atomicText.
                    val time=System.currentTimeMillis();atomicText(File(filesDir,"reports/${time}_${entry.style}.json"),report.put("uri",uri.toString()).put("project",JSONObject(ProjectJson.write(project))).toString(2))
                    if(project.id.isNotBlank())withContext(Dispatchers.IO){Repository(this@ExportService).store.addOutput(project.id,SavedVideo(entry.style,uri.toString(),System.currentTimeMillis()))}
                    // gallery is cleared before the final update, so the catch blocks no longer
                    // delete the published video.
                    gallery=null;update(entry.style,"\u0413\u043e\u0442\u043e\u0432\u043e",100,uri.toString())
                }catch(error:CancellationException){gallery?.let{contentResolver.delete(it,null,null)};throw error}
                catch(error:Exception){gallery?.let{contentResolver.delete(it,null,null)};update(entry.style,"\u041e\u0448\u0438\u0431\u043a\u0430",0,message=appText(if(error is UnsupportedFrameRate)R.string.fps_unsupported else R.string.export_failed))}
                finally{output.delete()}
            }
            }catch(error:CancellationException){val cancelled=QueueState.state.value.entries.map{if(it.status=="\u0413\u043e\u0442\u043e\u0432\u043e"||it.status=="\u041e\u0448\u0438\u0431\u043a\u0430")it else it.copy(status="Отменён",message="")};QueueState.state.value=ExportState(cancelled,true,project.id);QueueStore(this@ExportService).write(project,cancelled)}finally{QueueState.state.value=QueueState.state.value.copy(active=false);wake?.takeIf{it.isHeld}?.release();stopForeground(STOP_FOREGROUND_REMOVE);stopSelf()}
        };return START_NOT_STICKY
    }
    /**
     * update changes only the entries that match style. The uri and message parameters default to
     * null and empty, so an intermediate step clears both.
     */
    private fun update(style:String,status:String,progress:Int,uri:String?=null,message:String="",persist:Boolean=true){
        val entries=QueueState.state.value.entries.map{if(it.style==style)it.copy(status=status,progress=progress,uri=uri,message=message)else it}
        QueueState.state.value=ExportState(entries,true,project.id)
        if(persist)QueueStore(this).write(project,entries)
        val name=Repository(this).templates.firstOrNull{it.id==style}?.name?:appText(R.string.project)
        getSystemService(NotificationManager::class.java).notify(41,notification(styleStatus(name,status,progress)))
    }
    /**
     * When the foreground time limit is reached, the task is cancelled and its cancellation path
     * saves the cancelled entries.
     */
    override fun onTimeout(startId:Int,fgsType:Int){task?.cancel();stopSelf()}
    /**
     * Cancelling scope also cancels a running task.
     */
    override fun onDestroy(){scope.cancel();wake?.takeIf{it.isHeld}?.release();super.onDestroy()}
}
