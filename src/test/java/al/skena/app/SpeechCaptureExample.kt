/*
 * Plays the host's part (Flutter's engine and Dart) for SpeechCapture under Robolectric: serves the
 * raw PCM file -Dpcm as the microphone and writes each chunk to -Dout. Surefire's default run skips it.
 */
package al.skena.app

import android.Manifest
import android.os.Looper
import io.flutter.plugin.common.EventChannel
import java.io.File
import java.util.concurrent.CountDownLatch
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class SpeechCaptureExample {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // The grant has to come before start, since SpeechCaptureTest expects start to return
        // false without RECORD_AUDIO.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // If -Dpcm or -Dout is not set, getProperty returns null and the File constructor throws
        // NullPointerException.
        val pcm = File(System.getProperty("pcm")).inputStream()
        val out = File(System.getProperty("out")).outputStream()
        val readAll = CountDownLatch(1)
        // At end of file the source opens the latch and then answers 0 bytes every 10 ms, so the
        // reader sees no data rather than a negative count, which SpeechCaptureTest expects to be
        // reported as an error.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                val read = pcm.read(data, offset, size)
                if (read >= 0) return read
                readAll.countDown()
                Thread.sleep(10)
                return 0
            }
        })

        val capture = SpeechCapture(app)
        capture.onListen(null, object : EventChannel.EventSink {
            override fun success(event: Any?) {
                // Chunks are appended in arrival order, so the output file is the captured PCM
                // joined back together.
                out.write(event as ByteArray)
                println("chunk: ${event.size} bytes")
            }

            override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {
                println("error: $errorCode $errorMessage")
            }
        })
        val started = capture.start()
        println("start: $started")
        // Waits only after a successful start, because if start fails nothing reads and the latch
        // never opens.
        if (started) readAll.await()
        // Running the main looper delivers the chunks still queued there before the listener is
        // dropped and the file closed.
        shadowOf(Looper.getMainLooper()).idle()
        capture.onCancel(null)
        out.close()
    }
}
