/*
 * Records stereo 16-bit 48 kHz audio from the camcorder source and plays it straight back through
 * an AudioTrack as a live monitor. The constructor builds both objects once, and only on API 23
 * and above. start() begins recording and playback, then spawns a reader thread that feeds each
 * chunk to playAudio. stop() clears the volatile isRecording flag, which ends the reader loop, and
 * release() frees both objects. playAudio and stop are synchronized on the instance, so a write
 * and a stop cannot interleave.
 */
package com.evbetia.player.platform.impl.ui.view.capture;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.log.ObjectLogger;

import java.util.Collections;
import java.util.HashSet;

public class CameraAudioCapture {

    /**
     * Devices whose Build.MODEL is listed here record from the UNPROCESSED source and use a 2x
     * instead of 4x playback buffer.
     */
    @SuppressWarnings("SpellCheckingInspection")
    private static final HashSet<String> tryRealtekModels = new HashSet<>(
            Collections.singletonList("Realtek Kylin 32-bit OTT")
    );

    @SuppressWarnings("SpellCheckingInspection")
    private static final HashSet<String> disableModels = new HashSet<>(
            Collections.singletonList("rk3288")
    );

    private final ObjectLogger log = new ObjectLogger(AppContext.logger(), this);
    private AudioRecord audioRecord;
    /**
     * Minimum record buffer size, also used as the chunk size for each read in the reader thread.
     */
    private int bufferSize;
    /**
     * Written by the caller's thread and read by the reader thread, hence volatile.
     */
    private volatile boolean isRecording = false;
    private AudioTrack audioTrack;

    private boolean isRealtekModel() {
        return tryRealtekModels.contains(Build.MODEL);
    }

    public CameraAudioCapture() {
        initAudio();
    }

    @SuppressWarnings("DuplicatedCode")
    private void initAudio() {
        int audioSource = MediaRecorder.AudioSource.CAMCORDER;
        // The playback buffer is bufferSize times this; a 3840-byte minimum gives a 15360-byte
        // track buffer.
        int bufferMultiplicator = 4;

        if (isRealtekModel()) {
            // Realtek models record from the unprocessed source with a smaller playback buffer
            audioSource = MediaRecorder.AudioSource.UNPROCESSED;
            bufferMultiplicator = 2;
        }
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        int channelConfig = AudioFormat.CHANNEL_IN_STEREO;

        int sampleRateInHz = 48000;

        int minInternalBufferSize = AudioRecord.getMinBufferSize(sampleRateInHz,
                channelConfig, audioFormat);

        bufferSize = minInternalBufferSize;
        // Below API 23 neither object is built, so audioRecord stays null and start() returns at
        // once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                AudioFormat xFormat = new AudioFormat.Builder()
                        .setEncoding(audioFormat)
                        .setSampleRate(sampleRateInHz)
                        .setChannelMask(channelConfig)
                        .build();
                audioRecord = new AudioRecord.Builder()
                        .setAudioSource(audioSource)
                        .setAudioFormat(xFormat)
                        .setBufferSizeInBytes(bufferSize)
                        .build();
                audioTrack = new AudioTrack.Builder()
                        .setAudioFormat(new AudioFormat.Builder()
                                .setEncoding(audioFormat)
                                .setSampleRate(sampleRateInHz)
                                .setChannelMask(channelConfig)
                                .build())
                        .setBufferSizeInBytes(bufferSize * bufferMultiplicator)
                        .setTransferMode(AudioTrack.MODE_STREAM)
                        .build();
            } catch (Exception e) {
                // A failure here can leave audioRecord set while audioTrack stays null, or leave
                // both null.
                log.trace("initAudio error: " + e);
            }
        }
    }

    public void start() {
        // Guards against starting twice, and against starting when no recorder was built.
        if (audioRecord == null || audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING || isRecording)
            return;

        try {
            audioRecord.startRecording();
        } catch (Exception e) {
            log.trace("startRecording error: " + e);
            return;
        }
        // Recording may run without playback if the track could not be built; playAudio then
        // writes nothing.
        if (audioTrack != null) {
            audioTrack.play();
        }

        // This is only reached when startRecording did not throw.
        isRecording = true;
        startPullingData();
    }

    public synchronized void stop() {
        log.trace("stop");
        try {
            // Cleared first so the reader loop exits and any chunk still in flight is dropped by
            // playAudio.
            isRecording = false;
            if (audioRecord != null) {
                audioRecord.stop();
            }
            if (audioTrack != null) {
                // Queued data is discarded before the track stops.
                audioTrack.flush();
                audioTrack.stop();
            }
        } catch (Exception e) {
            log.trace("stop error: " + e);
        }
    }

    public void release() {
        log.trace("release");
        try {
            if (audioRecord != null) {
                audioRecord.release();
            }
            if (audioTrack != null) {
                audioTrack.release();
                audioTrack = null;
            }
        } catch (Exception e) {
            log.trace("release error: " + e);
        }
    }

    /**
     * Called only from the reader thread. It holds the instance lock so that it cannot run between
     * the steps of stop().
     */
    private synchronized void playAudio(final byte[] audioData, final int len) {

        try {
            // Drops chunks that arrive after stop() has cleared the flag.
            if (!isRecording)
                return;
            checkPlayerState();

            if (audioTrack != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Non-blocking writes return at once, writing only what fits, so the reader
                    // thread is never held up by playback. This overload exists only from API 23.
                    audioTrack.write(audioData, 0, len, AudioTrack.WRITE_NON_BLOCKING);
                }
                audioTrack.flush();
            }
        } catch (Exception e) {
            log.trace("playAudio error: " + e);
        }
    }

    /**
     * Restarts the track if it was paused or stopped while recording is still running, so later
     * writes are played.
     */
    private void checkPlayerState() {
        if (audioTrack == null)
            return;

        try {
            int state = audioTrack.getPlayState();
            if (state == AudioTrack.PLAYSTATE_PAUSED || state == AudioTrack.PLAYSTATE_STOPPED) {
                audioTrack.play();
            }
        } catch (IllegalStateException e) {
            log.trace("CheckPlayerState error: " + e);
        }
    }

    private void startPullingData() {
        new Thread() {
            @Override
            public void run() {
                int dataReaden = 0;
                // Ends when isRecording is cleared or when read returns a negative error code.
                while (isRecording && dataReaden >= 0) {

                    // A fresh array for each chunk, so a buffer is never reused while playAudio
                    // still holds it.
                    byte[] data = new byte[bufferSize];
                    dataReaden = audioRecord.read(data, 0, bufferSize);
                    // Zero-length reads are skipped, but the loop keeps going.
                    if (dataReaden > 0) {
                        playAudio(data, dataReaden);
                    }
                }
            }

        }.start();
    }
}
