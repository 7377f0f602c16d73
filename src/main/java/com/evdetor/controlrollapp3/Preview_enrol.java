/*
 * Shows the live camera preview on this surface and hands each frame to a
 * ProcessImageAndDrawResults_enrol view. The holder's callbacks drive the lifecycle:
 * surfaceCreated opens a camera and installs the frame callback, surfaceChanged sets orientation
 * and preview size, starts the preview and resizes the view, and surfaceDestroyed stops and
 * releases the camera. mCamera and mFinished are shared by these callbacks and the frame callback.
 * surfaceChanged does nothing when surfaceCreated left mCamera null.
 */
package com.evdetor.controlrollapp3;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

//----------------------------------------------------------------------------------------------------------
// Clase usada para obtener y procesar la imagen capturada en la cámara.
//----------------------------------------------------------------------------------------------------------
class Preview_enrol extends SurfaceView implements SurfaceHolder.Callback {
    SurfaceHolder mHolder;
    Camera mCamera;

    Context mContext;

    /**
     * Receives each copied frame, along with its size and buffers, which this class allocates.
     */
    ProcessImageAndDrawResults_enrol mDraw;

    //Termina el proceso de la imagen
    boolean mFinished;

    Preview_enrol(Context context, ProcessImageAndDrawResults_enrol draw)
    {
        super (context);

        mContext = context;
        mDraw = draw;

        //Install a SurfaceHolder.Callback so we get notified when the
        //underlying surface is created and destroyed.
        mHolder = getHolder ();
        // Registering this object is what makes the three surface callbacks below run.
        mHolder.addCallback (this);
        mHolder.setType (SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    //----------------------------------------------------------------------------------------------------------
    // Se ejecuta al generar la captura y se lanza el la toma de datos.
    //----------------------------------------------------------------------------------------------------------
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        int i, cameraId = 0;

        // Cleared on each new surface so that frames flow again after an earlier surfaceDestroyed.
        mFinished = false;

        boolean frontExists = false;

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo ();

        // When there are several front cameras, the last one found is kept; with none,
        // Camera.open() picks the default camera.
        for (i = 0; i < Camera.getNumberOfCameras (); i++)
        {
            Camera.getCameraInfo (i, cameraInfo);

            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            {
                frontExists = true;
                cameraId = i;
            }
        }

        try
        {
            if (frontExists)
                mCamera = Camera.open (cameraId);
            else
                mCamera = Camera.open ();

            mCamera.setPreviewDisplay(holder);

            mCamera.setPreviewCallback(new Camera.PreviewCallback() {
                // Recibe los datos de la cámara.
                public void onPreviewFrame(byte[] data, Camera camera) {
                    // mFinished stops frames that arrive after surfaceDestroyed from touching
                    // mDraw.
                    if (mDraw != null && !mFinished) {
                        if (data != null)
                        {
                            // Buffers are reallocated only when the frame length changes, so a
                            // steady stream reuses the same arrays.
                            if (mDraw.mYUVData == null || mDraw.mYUVData.length != data.length)
                            {
                                Camera.Parameters parameters = camera.getParameters ();

                                mDraw.mImageWidth = parameters.getPreviewSize ().width;
                                mDraw.mImageHeight = parameters.getPreviewSize ().height;

                                // Three bytes per pixel; a 640x480 preview gives 921600 bytes.
                                mDraw.mRGBData = new byte[3 * mDraw.mImageWidth * mDraw.mImageHeight];
                                mDraw.mYUVData = new byte[data.length];
                            }

                            // The frame is copied into mDraw's own array rather than keeping the
                            // camera's array.
                            System.arraycopy (data, 0, mDraw.mYUVData, 0, data.length);

                            mDraw.invalidate ();
                        }
                    }
                }
            });
        }

        catch (Exception err)
        {
            // No se pudo abrir la cámara o el dispositivo contiene otra aplicación tomando la imagen.
            new AlertDialog.Builder(mContext).setMessage("Cannot open camera")
                    .setPositiveButton ("Ok", new DialogInterface.OnClickListener () {
                        public void onClick(DialogInterface dialog, int which)
                        { android.os.Process.killProcess(android.os.Process.myPid ()); }
                    }).show ();


            // Also covers a camera that opened but then failed in setPreviewDisplay, so it is not
            // left held.
            if (mCamera != null)
            {
                mCamera.release ();
                mCamera = null;
                return;
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Set before releasing so that a frame still in flight is ignored.
        mFinished = true;

        if (mCamera != null)
        {
            // The callback is removed before stopPreview and release so no frame reaches a
            // released camera.
            mCamera.setPreviewCallback (null);
            mCamera.stopPreview ();
            mCamera.release ();
            mCamera = null;
        }
    }

    //----------------------------------------------------------------------------------------------------------
    // OJO: Datos que calculan el tamaño del cuadro azul donde se deben de posicionar los datos capturados.
    // Según rotación del dispositivo, tamaño de la cámara, etc.
    //----------------------------------------------------------------------------------------------------------
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
    {
        // mCamera is null when surfaceCreated could not open it.
        if (mCamera == null)
            return;

        Camera.Parameters parameters;

        int x = 0, y = 0, a;

        parameters = mCamera.getParameters ();

        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE ) {
            // Portrait mode.
            parameters.set("orientation", "portrait");

            mCamera.setDisplayOrientation(90);

            // Only the portrait branch sets this flag; landscape leaves it as it was.
            mDraw.rotated = true;
        }
        else
        {
            // Landscape mode
            parameters.set("orientation", "landscape");

            mCamera.setDisplayOrientation(0);
        }

        // Elige el tamaño de vista previa más cercano a 640x480.
        for (Camera.Size size : parameters.getSupportedPreviewSizes())
            if ((640 - x)*(640 - x) + (480 - y)*(480 - y) > (640 - size.width) * (640 - size.width) + (480 - size.height) * (480 - size.height))
            {
                // Starting from 0x0, whose squared distance is 640000, any real size is closer.
                // With sizes 1280x720 and 640x480, 640x480 wins with distance 0; the strict
                // comparison keeps the first of two equally close sizes.
                x = size.width;
                y = size.height;
            }
        // Stays 0 only when no size was listed, and then the preview size is left unchanged.
        a = x * y;

        try
        {
            if (a > 0)
                parameters.setPreviewSize(x, y);
            parameters.setSceneMode("portrait");

            parameters.setFocusMode("continuous-video");

            // If this throws, none of the parameter changes are applied, including orientation and
            // size, and the preview starts with the camera's current settings.
            mCamera.setParameters(parameters);
        }
        catch (Exception ex) {}

        mCamera.startPreview();

        // The size actually applied is read back. For 640x480, the value passed is 0.75 in
        // portrait, where the preview is turned, and 1.333 in landscape.
        Camera.Size sPreview = mCamera.getParameters().getPreviewSize();
        // Read back after startPreview so the ratio matches the size actually in use, even if
        // setParameters failed.
        float aspect = sPreview.width * 1f/ sPreview.height;
        float aspectInv = 1 / aspect;
        makeResizeForCameraAspect(getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE ? aspectInv : aspect);
    }

    private void makeResizeForCameraAspect(float cameraAspectRatio) {
        ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
        final int currentHeight = layoutParams.height;
        final int currentWidth = getWidth();
        // The division truncates. A width of 1080 with a 640x480 portrait preview gives 1080 /
        // 0.75 = 1440; in landscape, 1280 / 1.333 gives 960.
        final int newHeight = (int) (currentWidth / cameraAspectRatio);
        // The layout is changed only when the height differs, which avoids a needless relayout.
        if (newHeight != currentHeight) {
            layoutParams.height = newHeight;
            layoutParams.width = currentWidth;
            this.setLayoutParams(layoutParams);
            this.invalidate();
        }
        // Stored even when the height did not change, so the tools values always follow the last
        // surface change.
        tools.widthCamera = currentWidth;
        tools.heightCamera = newHeight;
        tools.setMedidasCuadroAzul(tools.widthCamera, tools.heightCamera);
    }
}
