/*
 * Serialises all access to the face SDK through one reentrant lock and one single-thread executor.
 * Prepare runs activation, initialisation and tracker creation on that executor and posts the
 * result to the main thread. ReleaseTracker queues its free after any earlier task on the same
 * executor. Frame code must call TryBeginFrame and, only if it returned true, call EndFrame when
 * finished. LoadFrame turns a raw buffer into a mirrored, optionally rotated image that the caller
 * then owns.
 */
package com.evdetor.controlrollapp3;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.luxand.FSDK;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

final class FaceSdkRuntime {
    interface ReadyCallback {
        void OnReady(int initStatus, FSDK.HTracker tracker);
    }

    private static final ReentrantLock sdkLock = new ReentrantLock();
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static volatile boolean initialized;
    private static volatile String activatedKey = "";

    private FaceSdkRuntime() {
    }

    static int ActivateLibrary(String key) {
        // A null, empty or "S/KEY" key returns -2 without calling the SDK. A key that is already
        // active returns OK at once.
        if (key == null || key.isEmpty() || "S/KEY".equals(key)) {
            return -2;
        }
        if (key.equals(activatedKey)) {
            return FSDK.FSDKE_OK;
        }

        // En el hilo principal no se espera por el lock
        boolean mainThread = Looper.myLooper() == Looper.getMainLooper();
        // On the main thread a busy lock returns -1 rather than blocking the UI. Other threads
        // wait for the lock.
        if (mainThread && !sdkLock.tryLock()) {
            return -1;
        }
        if (!mainThread) {
            sdkLock.lock();
        }
        try {
            // Checked again under the lock, because another thread may have activated the same key
            // while this one waited.
            if (key.equals(activatedKey)) {
                return FSDK.FSDKE_OK;
            }
            int result = FSDK.ActivateLibrary(key);
            if (result == FSDK.FSDKE_OK) {
                activatedKey = key;
            }
            return result;
        } finally {
            sdkLock.unlock();
        }
    }

    static int Initialize() {
        if (initialized) {
            return FSDK.FSDKE_OK;
        }

        // Before initialisation, a main-thread call throws rather than blocking on the lock.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Face SDK todavía no está preparado");
        }

        sdkLock.lock();
        try {
            if (initialized) {
                return FSDK.FSDKE_OK;
            }
            int result = FSDK.Initialize();
            if (result != FSDK.FSDKE_OK) {
                throw new IllegalStateException("No se pudo inicializar Face SDK (" + result + ")");
            }
            initialized = true;
            return result;
        } finally {
            sdkLock.unlock();
        }
    }

    static void Prepare(Context context, ReadyCallback callback) {
        Context appContext = context.getApplicationContext();
        executor.execute(() -> {
            int status = -1;
            FSDK.HTracker tracker = null;

            // Holds the lock for the whole sequence. ActivateLibrary and Initialize take it again
            // on this same thread, which the reentrant lock allows. A RuntimeException, such as
            // Initialize failing, becomes status -1 with no tracker.
            sdkLock.lock();
            try {
                Object key = tools.READ_CONFIG(appContext).get("KEY_LUXAND_SDK");
                status = ActivateLibrary(key == null ? "" : key.toString());
                if (status == FSDK.FSDKE_OK) {
                    Initialize();
                    FSDK.HTracker newTracker = new FSDK.HTracker();
                    status = FSDK.CreateTracker(newTracker);
                    if (status == FSDK.FSDKE_OK) {
                        tracker = newTracker;
                    }
                }
            } catch (RuntimeException e) {
                Log.e("EvdeTorFaceSDK", "No se pudo preparar el reconocimiento facial", e);
                status = -1;
            } finally {
                sdkLock.unlock();
            }

            int resultStatus = status;
            FSDK.HTracker readyTracker = tracker;
            // The final copies let the lambda capture the values; the callback always runs on the
            // main looper.
            mainHandler.post(() -> callback.OnReady(resultStatus, readyTracker));
        });
    }

    static boolean TryBeginFrame() {
        // Fails while the SDK is uninitialised or another thread holds the lock, so a frame is
        // skipped rather than waited for.
        return initialized && sdkLock.tryLock();
    }

    static void EndFrame() {
        sdkLock.unlock();
    }

    static void ReleaseTracker(FSDK.HTracker tracker) {
        if (tracker == null) {
            return;
        }
        // Freeing takes the lock, so it waits until a frame that holds the lock calls EndFrame.
        executor.execute(() -> {
            sdkLock.lock();
            try {
                int status = FSDK.FreeTracker(tracker);
                if (status != FSDK.FSDKE_OK) {
                    Log.e("EvdeTorFaceSDK", "No se pudo liberar tracker (" + status + ")");
                }
            } finally {
                sdkLock.unlock();
            }
        });
    }

    static FSDK.HImage LoadFrame(byte[] nv21, int width, int height, boolean rotate) {
        if (nv21 == null || width <= 0 || height <= 0) {
            return null;
        }
        // The buffer must hold three bytes per pixel: 640×480 needs 921,600 bytes. The long
        // arithmetic keeps large sizes from overflowing int.
        long requiredBytes = (long) width * (long) height * 3L;
        if (requiredBytes > nv21.length) {
            return null;
        }

        FSDK.HImage fsdkImage = new FSDK.HImage();
        FSDK.FSDK_IMAGEMODE imageMode = new FSDK.FSDK_IMAGEMODE();
        imageMode.mode = FSDK.FSDK_IMAGEMODE.FSDK_IMAGE_COLOR_24BIT;
        int loadStatus = FSDK.LoadImageFromBuffer(fsdkImage, nv21, width, height, width * 3, imageMode);
        if (loadStatus != FSDK.FSDKE_OK) {
            Log.e("EvdeTorFaceSDK", "No se pudo cargar frame (" + loadStatus + ")");
            return null;
        }
        try {
            if (FSDK.MirrorImage(fsdkImage, false) != FSDK.FSDKE_OK) {
                return null;
            }

            FSDK.HImage outputImage = new FSDK.HImage();
            if (FSDK.CreateEmptyImage(outputImage) != FSDK.FSDKE_OK) {
                return null;
            }

            boolean transformed = false;
            try {
                int transformStatus = rotate
                        ? FSDK.RotateImage90(fsdkImage, -1, outputImage)
                        : FSDK.CopyImage(fsdkImage, outputImage);
                transformed = transformStatus == FSDK.FSDKE_OK;
                if (!transformed) {
                    Log.e("EvdeTorFaceSDK", "No se pudo transformar frame (" + transformStatus + ")");
                }
                return transformed ? outputImage : null;
            } finally {
                // The output image is freed only on failure; on success the caller owns it. The
                // loaded input image is always freed in the outer finally.
                if (!transformed) {
                    FSDK.FreeImage(outputImage);
                }
            }
        } finally {
            FSDK.FreeImage(fsdkImage);
        }
    }
}
