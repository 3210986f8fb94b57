/*
 * Streams microphone PCM to Dart over an event channel. onListen stores the sink, and start() then
 * opens an AudioRecord and spawns a reader thread that posts each chunk to the main thread. stop()
 * clears the flag, stops the recorder, waits for the thread and releases it. onCancel stops
 * capture before dropping the sink.
 */
package al.skena.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper

import io.flutter.plugin.common.EventChannel

/**
 * Captures microphone audio and streams raw 24 kHz, mono, 16-bit PCM chunks
 * to Dart through an event channel. start() fails when RECORD_AUDIO has not
 * been granted or no listener is attached.
 */
class SpeechCapture(private val context: Context) : EventChannel.StreamHandler {

    private var sink: EventChannel.EventSink? = null
    private val main = Handler(Looper.getMainLooper())

    /**
     * Written under the lock but read by the worker and by main-thread callbacks, so it is
     * volatile; each callback rechecks it so nothing reaches the sink after stop().
     */
    @Volatile
    private var running = false
    private var recorder: AudioRecord? = null
    private var worker: Thread? = null

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        sink = events
    }

    override fun onCancel(arguments: Any?) {
        stop()
        sink = null
    }

    @Synchronized
    fun start(): Boolean {
        // A repeated start while capturing reports success without opening a second recorder.
        if (running) return true
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED
        ) {
            return false
        }
        if (sink == null) return false

        val sampleRate = 24000
        val minBytes = AudioRecord.getMinBufferSize(
            sampleRate,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        if (minBytes <= 0) return false

        val source = AudioRecord(
            MediaRecorder.AudioSource.VOICE_RECOGNITION,
            sampleRate,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            maxOf(minBytes * 2, 9600), // at least 200 ms buffered
        )
        // A recorder that failed to initialize is released at once so its native resources are not
        // held.
        if (source.state != AudioRecord.STATE_INITIALIZED) {
            source.release()
            return false
        }

        recorder = source
        try {
            source.startRecording()
        } catch (e: Exception) {
            source.release()
            recorder = null
            return false
        }
        running = true

        worker = Thread({
            val buffer = ByteArray(4800) // 100 ms at 24 kHz
            while (running) {
                val read = source.read(buffer, 0, buffer.size)
                // A negative count is an error code; unless stop() caused it, capture stops and one
                // error event reports it.
                if (read < 0) {
                    if (running) {
                        main.post {
                            if (running) {
                                stop()
                                sink?.error("AUDIO", "Audio capture stopped", null)
                            }
                        }
                    }
                    break
                }
                if (read > 0) {
                    // Copying matters because the loop reuses buffer for the next read before the
                    // main thread delivers this chunk.
                    val chunk = buffer.copyOf(read)
                    main.post {
                        if (running) {
                            sink?.success(chunk)
                        }
                    }
                }
            }
        }, "SkenaSpeech")
        worker?.start()
        return true
    }

    @Synchronized
    fun stop() {
        running = false
        try {
            recorder?.stop() // unblocks the in-flight read()
        } catch (e: Exception) {
        }
        try {
            // Waits at most 500 ms, after which the recorder is released regardless.
            worker?.join(500)
        } catch (e: InterruptedException) {
        }
        recorder?.release()
        recorder = null
        worker = null
    }
}
