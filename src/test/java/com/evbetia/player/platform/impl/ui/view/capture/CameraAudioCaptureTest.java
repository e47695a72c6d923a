/*
 * Checks CameraAudioCapture's loop that reads sound from an AudioRecord and writes it to an
 * AudioTrack. Robolectric's ShadowAudioRecord source scripts what each read returns, and
 * ShadowAudioTrack's data listener records the length of each write. In both tests the first read
 * returns 100 bytes and later reads return nothing or block, so exactly one 100-byte write is
 * expected. The capture is started, polled for the first write, stopped, then released.
 */
package com.evbetia.player.platform.impl.ui.view.capture;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class CameraAudioCaptureTest {

    /** The input's sound goes to the output as read: a short read plays only the bytes it got. */
    @Test
    public void capturedSoundIsPlayedByTheBytesRead() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Scripted reads: the first returns 100, later ones sleep 20 ms and return 0, so the
            // loop keeps running without producing data.
            boolean first = true;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                if (first) {
                    first = false;
                    return 100;
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    // If the capture thread is interrupted while sleeping, the read reports -1.
                    return -1;
                }
                return 0;
            }
        });
        // Copy-on-write, since the listener adds from the capture thread while the test thread
        // reads.
        List<Integer> written = new CopyOnWriteArrayList<>();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.add(data.length));

        CameraAudioCapture capture = new CameraAudioCapture();
        capture.start();
        // Polls every 20 ms, at most 100 rounds (about 2 s), until the first write arrives.
        for (int i = 0; i < 100 && written.isEmpty(); i++) {
            Thread.sleep(20);
        }
        capture.stop();
        capture.release();
        // Zero-byte reads must add no writes, and the one write must be 100 bytes long, not the
        // full buffer size.
        assertEquals(List.of(100), written);
    }

    /** A read that ends after stop() is not played: the output stays stopped. */
    @Test
    public void soundReadAfterStopIsNotPlayed() throws Exception {
        CountDownLatch stopped = new CountDownLatch(1);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            boolean first = true;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                if (first) {
                    first = false;
                    return 100;
                }
                try {
                    // Later reads block until the test has called stop(), then return 50, so one
                    // read finishes after the stop.
                    stopped.await();
                } catch (InterruptedException e) {
                    return -1;
                }
                return 50;
            }
        });
        List<Integer> written = new CopyOnWriteArrayList<>();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.add(data.length));

        CameraAudioCapture capture = new CameraAudioCapture();
        capture.start();
        for (int i = 0; i < 100 && written.isEmpty(); i++) {
            Thread.sleep(20);
        }
        capture.stop();
        stopped.countDown();
        // Gives the capture thread 200 ms to finish that 50-byte read before release; its bytes
        // must not reach the output.
        Thread.sleep(200);
        capture.release();
        assertEquals(List.of(100), written);
    }
}
