/*
 * Records 16-bit PCM from the microphone with AudioRecord on a background thread and hands each
 * read, stamped with the uptime clock in microseconds, to an AudioSink. The constructor creates
 * the recorder and a read buffer sized to whole milliseconds. start() begins recording and
 * launches RecordThread; release() clears the recording flag and joins that thread, which stops
 * and releases the recorder itself. Reads made while no sink is set are dropped.
 */
package com.lemon.faceu.openglfilter.video;

import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.SystemClock;

import com.lemon.faceu.openglfilter.common.FilterConstants;
import com.lemon.faceu.sdk.utils.Log;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class AudioFetcher {
	static final String TAG = "AudioFetcher";

	public static final int ENCODING_PCM_16BIT = 2;

	public static final int CHANNELS_STEREO = 3;

	public static final int SAMPLE_RATE_16K = 16000;
	public static final int SAMPLE_RATE_8K = 8000;
	public static final int BUFFER_MULTIPLIER = 10;

	public static final int SOURCE_MIC = 1;
	public static final int SOURCE_VOICE = 2;
	public static final int CHANNEL_MONO = 2;

	@Retention(RetentionPolicy.SOURCE)
	public @interface SampleRateFlag {

	}

	@Retention(RetentionPolicy.SOURCE)
	public @interface ChannelFlag {

	}

	int sampleRate;

	int channelConfig;

	AudioRecord audioRecord;

	byte[] buffer;

	AudioSink dataSink;

	int bytesPerMs;

	volatile boolean recording;

	Thread recordThread;

	public AudioFetcher(@SampleRateFlag int sampleRate, @ChannelFlag int channels) throws IOException {
		recording = false;
		// 8 kHz and mono are rejected before any recorder is created.
		if (sampleRate == SAMPLE_RATE_8K || channels == CHANNEL_MONO) {
			throw new RuntimeException("can't support this configuration");
		}

		this.sampleRate = sampleRate;
		this.channelConfig = channels;

		final int minBufferSize = AudioRecord.getMinBufferSize(this.sampleRate, this.channelConfig, ENCODING_PCM_16BIT);
		if (minBufferSize == AudioRecord.ERROR || minBufferSize == AudioRecord.ERROR_BAD_VALUE) {
			throw new IOException("get min buffer size failed, error: " + minBufferSize);
		}

		// The recorder's internal buffer is ten times the minimum; when initialisation fails the
		// recorder is released before the IOException is thrown.
		this.audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, this.sampleRate, this.channelConfig, ENCODING_PCM_16BIT, minBufferSize * BUFFER_MULTIPLIER);
		if (audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
			audioRecord.release();
			throw new IOException("init AudioRecord failed!");
		}

		// Mono is rejected above, so this yields 2 here.
		int realChannels = channels == CHANNEL_MONO ? 1 : 2;
		this.bytesPerMs =  sampleRate / 1000 * realChannels * 2;

		// Rounds minBufferSize up to whole milliseconds of audio: at 16000 Hz stereo bytesPerMs is
		// 16 × 2 × 2 = 64, so a minimum of 1300 bytes gives 21 ms, a 1344-byte buffer.
		int bufferSize = minBufferSize / bytesPerMs + (minBufferSize % bytesPerMs > 0 ? 1 : 0);
		int bufferByte = bufferSize * bytesPerMs;
		buffer = new byte[bufferByte];
		for (int i = 0; i < bufferByte; ++i) {
			buffer[i] = 0;
		}
	}

	public void setDataSink(AudioSink dataSink) {
		this.dataSink = dataSink;
	}

	public void start() {
		Log.i(TAG, "startRecoding");
		// The flag is set before the thread starts, so its loop keeps running until release()
		// clears it.
		recording = true;
		audioRecord.startRecording();
		recordThread = new RecordThread();
		recordThread.start();
	}

	/**
	 * Signals the thread and waits for it to exit. The thread itself stops and releases the
	 * AudioRecord; without a start, it is released here.
	 */
	public void release() {
		recording = false;
		if (recordThread != null) {
			try {
				recordThread.join();
			} catch (InterruptedException e) {
				Log.e(TAG, "interrupt on join");
			}
		} else if (audioRecord != null) {
			audioRecord.release();
			audioRecord = null;
		}
	}

	class RecordThread extends Thread {
		@Override
		public void run() {
			long startTime = SystemClock.uptimeMillis();
			int bytesRead = 0;
			Log.i(TAG, "record thread enter");
			while (recording) {
				long readMillis = System.currentTimeMillis();
				int ret = audioRecord.read(buffer, 0, buffer.length);
				readMillis = System.currentTimeMillis() - readMillis;
				if (readMillis == 0) { // read returned at once: wait about one buffer's duration
					try {
						if (FilterConstants.RECORD_VERBOSE)
                            Log.d(TAG, "read ret too soon");
						// With a 1344-byte buffer at 64 bytes per ms this sleeps 21 ms.
						Thread.sleep(buffer.length / bytesPerMs);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if (ret > 0 && dataSink != null) {
					// Uptime in milliseconds times 1000 gives the microseconds that writeData
					// takes as startTimeUs.
					dataSink.writeData(buffer, ret, SystemClock.uptimeMillis()*1000, bytesPerMs);
					bytesRead += ret;
				}
			}
			long endTime = SystemClock.uptimeMillis();
			// When nothing was delivered, the whole buffer is written again and again, stamped
			// from start to end time one buffer duration apart, so the sink still receives data
			// spanning the recording time.
			if (bytesRead == 0 && dataSink != null) {
				while (startTime <= endTime) {
					dataSink.writeData(buffer, buffer.length, startTime*1000, bytesPerMs);
					startTime += buffer.length / bytesPerMs;
				}
			}

			// The recorder is stopped and released on this thread after the last write; release()
			// waits for this through join.
			audioRecord.stop();
			audioRecord.release();
			audioRecord = null;
			Log.i(TAG, "record thread exit");
		}
	}
}
