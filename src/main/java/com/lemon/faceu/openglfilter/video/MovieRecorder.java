/*
 * Builds a recording pipeline with three parts. Frames drawn through the renderer land on the
 * video encoder's input surface, captured audio flows into the audio encoder, and the movie writer
 * drains both into one file. The constructor sizes the video to the preview's aspect ratio and
 * builds the vertex and texture buffers. start() sets the three parts running, and stop() tears
 * them down once. renderFrame() draws into the encoder only until stop() clears the renderer.
 */
package com.lemon.faceu.openglfilter.video;

import com.lemon.faceu.openglfilter.common.FilterCompat;
import com.lemon.faceu.openglfilter.gpuimage.draw.Rotation;
import com.lemon.faceu.openglfilter.gpuimage.util.TextureRotationUtil;
import com.lemon.faceu.openglfilter.render.RecordRenderer;
import com.lemon.faceu.sdk.utils.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.concurrent.Semaphore;

public class MovieRecorder implements Recorder {
    static final String TAG = "MovieRecorder";

    MovieWriter movieWriter;
    VideoEncoder videoEncoder;
    AudioWriter audioEncoder;
    AudioFetcher audioRecorder;
    RecordRenderer renderer;
    File outputFile;

    boolean recording = false;

    static final float CUBE[] = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f,
    };

    final FloatBuffer vertexBuffer;
    final FloatBuffer textureBuffer;
    final FloatBuffer rotatedTextureBuffer;

    public MovieRecorder(File outputFile, int outputWidth, int outputHeight, int previewWidth, int previewHeight, Rotation rotation, int frameRate) throws IOException {
        this.outputFile = outputFile;
        Log.d(TAG, "outputFile: " + outputFile.getAbsolutePath());
        this.movieWriter = new MovieWriter(outputFile);

        int width;
        int height;

        // For 90 or 270 degrees the output sides are swapped, so 720x1280 with ROTATION_90 becomes
        // width 1280, height 720.
        if (rotation == Rotation.ROTATION_90 || rotation == Rotation.ROTATION_270) {
            width = outputHeight;
            height = outputWidth;
        } else {
            width = outputWidth;
            height = outputHeight;
        }

        float previewAspectRatio = previewHeight * 1.0f / previewWidth;
        float expectAspectRatio = height * 1.0f / width;

        // One side is kept and the other is scaled to the preview ratio. For a 640x480 preview,
        // 480/640 = 0.75 exceeds 720/1280 = 0.5625, so width becomes 720 * 640 / 480 = 960.
        if (previewAspectRatio > expectAspectRatio) {
            width = (int) (height * previewWidth * 1.0f / previewHeight);
        } else {
            height = (int) (width * previewHeight * 1.0f / previewWidth);
        }

        // Clearing the low bit makes both sides even, so 961 becomes 960.
        width &= ~1;
        height &= ~1;

        // 宽高按16对齐
        if (FilterCompat.useMultipleOf16) {
            // Clearing the low four bits rounds down to a multiple of 16: 960 and 720 stay, and
            // 1000 would become 992.
            width &= ~15;
            height &= ~15;
        }

        try {
            Log.i(TAG, "record video, width: %d, height: %d", width, height);
            videoEncoder = new VideoEncoder(width, height, 5 * 1024 * 1024, frameRate);
            audioEncoder = new AudioWriter(16000, 2);
        } catch (IOException e) {
            // If an encoder cannot be created, the writer's muxer is released before the unchecked
            // rethrow.
            movieWriter.release();
            throw new RuntimeException("create mediacode failed, " + e.getMessage());
        }

        recording = true;
        // Writers must be added before movieWriter.start(), since addWriter() throws once writing.
        movieWriter.addWriter(videoEncoder);
        movieWriter.addWriter(audioEncoder);
        audioRecorder = new AudioFetcher(AudioFetcher.SAMPLE_RATE_16K, AudioFetcher.CHANNELS_STEREO);
        // Captured audio goes straight into the audio encoder's sink.
        audioRecorder.setDataSink(audioEncoder.asDataSink());

        this.renderer = new RecordRenderer();
        renderer.setOutputSurface(videoEncoder.getInputSurface());
        renderer.setOutputSize(width, height);

        // Direct buffers in native byte order take 4 bytes per float, and each position is reset
        // to 0 so the draw call reads from the start.
        vertexBuffer = ByteBuffer.allocateDirect(CUBE.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        vertexBuffer.put(CUBE).position(0);
        textureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        textureBuffer.put(TextureRotationUtil.TEXTURE_NO_ROTATION).position(0);
        // A flipped variant of the texture coordinates, chosen in renderFrame() when
        // changeTexCoord is true.
        float[] flipTexture = TextureRotationUtil.getRotation(Rotation.NORMAL, false, true);
        rotatedTextureBuffer = ByteBuffer.allocateDirect(flipTexture.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        rotatedTextureBuffer.put(flipTexture).position(0);
    }

    @Override
    public File getOutputFile() {
        return outputFile;
    }

    @Override
    public void start() {
        renderer.setRunning(true);
        audioRecorder.start();
        movieWriter.start();
    }

    @Override
    public void stop() {
        synchronized (this){
            // The recording flag guards against a second stop(), so teardown happens once, under
            // this object's lock.
            if(recording) {
                recording = false;

                audioRecorder.release();
                audioRecorder = null;

                renderer.setRunning(false);
                renderer = null;

                // Releasing the writer joins its thread, which runs the final drains before the
                // encoders below are released.
                movieWriter.release();
                movieWriter = null;

                audioEncoder.release();
                audioEncoder = null;

                videoEncoder.release();
                videoEncoder = null;
                Log.i(TAG, "movieRecorder stop succeed!");
            }
        }
    }

    @Override
    public Semaphore renderFrame(int textureId, long timeStamp, boolean changeTexCoord) {
        // After stop() the renderer is null, so no frame is drawn and callers get null instead of
        // the renderer's semaphore.
        if (renderer != null) {
            return renderer.drawFrame(textureId, timeStamp, vertexBuffer, changeTexCoord ? rotatedTextureBuffer : textureBuffer);
        } else {
            return null;
        }
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {

    }

    @Override
    public void onDestroy() {

    }
}
