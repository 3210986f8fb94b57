/*
 * Checks SpeechCapture against a scripted microphone under Robolectric, then runs the main looper
 * so that queued events reach the sink before its record is compared. The sink puts chunks, as
 * byte lists, and error codes into one list, so the order of data and errors is checked too. The
 * reads counter is shared: the source bumps it on the reader's thread and awaitReads polls it on
 * the test thread to learn how far the reader has got.
 */
package al.skena.app

import android.Manifest
import android.os.Looper
import io.flutter.plugin.common.EventChannel
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class SpeechCaptureTest {

    private val app = RuntimeEnvironment.getApplication()
    private val capture = SpeechCapture(app)
    private val events = mutableListOf<Any?>()
    private val reads = AtomicInteger()
    private val sink = object : EventChannel.EventSink {
        override fun success(event: Any?) {
            // Fails the test if a chunk is delivered off the main thread.
            assertEquals(Looper.getMainLooper(), Looper.myLooper())
            // Copying into a list keeps each recorded chunk fixed even if the buffer is reused,
            // and it lets the chunks be compared by content.
            events.add((event as ByteArray).toList())
        }

        override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {
            events.add(errorCode)
        }
    }

    /** Starts on a microphone that gives each count in turn, read i filled with i + 1, then no data. */
    private fun start(vararg counts: Int) {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        capture.onListen(null, sink)
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                // For example, start(4800, 100) gives 4800 bytes of 1 on read 0 and 100 bytes of 2
                // on read 1. From read 2 on, each read sleeps 1 ms and returns 0.
                val i = reads.getAndIncrement()
                val n = counts.getOrElse(i) { Thread.sleep(1); 0 }
                if (n > 0) data.fill((i + 1).toByte(), offset, offset + n)
                return n
            }
        })
        assertTrue(capture.start())
    }

    /**
     * Returns once read n - 1 has begun, which means every earlier read has already returned.
     */
    private fun awaitReads(n: Int) {
        while (reads.get() < n) Thread.sleep(1)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun streamsEachChunkAsItsOwnCopyInOrderOnTheMainThread() {
        start(4800, 100)
        // A second start while capture is running is expected to return true as well.
        assertTrue(capture.start())
        // The third read, which is the first empty one, shows that both scripted chunks were read.
        awaitReads(3)
        idle()
        assertEquals(listOf(List(4800) { 1.toByte() }, List(100) { 2.toByte() }), events)
        capture.stop()
    }

    @Test
    fun nothingArrivesAfterStopAndCancelDropsTheListener() {
        start(100)
        // The 100-byte chunk has been read, but nothing is expected after stop and idle, so a
        // chunk still pending at stop is dropped.
        awaitReads(2)
        capture.stop()
        idle()
        assertEquals(emptyList<Any?>(), events)
        capture.onCancel(null)
        assertFalse(capture.start())
    }

    @Test
    fun refusesWithoutPermissionOrListener() {
        // No permission has been granted yet, so this refusal is for permission. The next one is
        // for the null sink, even with the grant.
        capture.onListen(null, sink)
        assertFalse(capture.start())
        capture.onListen(null, null)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        assertFalse(capture.start())
    }

    @Test
    fun reportsAFailedReadOnceAndEndsTheReader() {
        start(100, -3)
        awaitReads(2)
        Thread.sleep(100)
        idle()
        // The expected result is one chunk and then a single error with code AUDIO.
        assertEquals(listOf(List(100) { 1.toByte() }, "AUDIO"), events)
        // The count is still 2 after the 100 ms pause, so the reader read nothing more after the
        // negative count.
        assertEquals(2, reads.get())
        capture.stop()
    }
}
