package com.evdetor.controlrollapp3;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.util.AttributeSet;

import java.io.ByteArrayOutputStream;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

// Extiende ZXingScannerView para poder obtener el último frame real de la cámara
public class ZXingScannerViewCapture extends ZXingScannerView {
    private byte[] lastFrame;
    private int prevW, prevH;

    public ZXingScannerViewCapture(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Guarda una copia del frame de vista previa (NV21) y su tamaño.
        Camera.Parameters params = camera.getParameters();
        Camera.Size size = params.getPreviewSize();
        prevW = size.width;
        prevH = size.height;

        // The copy keeps the stored frame independent of the buffer passed to this callback.
        lastFrame = data.clone();

        // Seguir flujo original de ZXing
        super.onPreviewFrame(data, camera);
    }

    // Devuelve el último frame como JPEG comprimido
    public byte[] getLastFrameJpeg() {
        // Null until the first preview frame arrives.
        if (lastFrame == null) return null;
        // The size comes from the same callback as the frame, so the NV21 data and its dimensions
        // always match.
        YuvImage yuv = new YuvImage(lastFrame, ImageFormat.NV21, prevW, prevH, null);
        Rect rect = new Rect(0,0,prevW,prevH);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        yuv.compressToJpeg(rect, 80, out);  // 80=calidad JPEG
        return out.toByteArray();
    }
}
