package com.evdetor.controlrollapp3;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.Toast;

//----------------------------------------------------------------------------------------------------------
// Clase usada para obtener y procesar la imagen capturada en la cámara.
//----------------------------------------------------------------------------------------------------------
class Preview extends SurfaceView implements SurfaceHolder.Callback {
    SurfaceHolder mHolder;
    Camera mCamera;
    Context mContext;
    ProcessImageAndDrawResults mDraw;

    //Termina el proceso de la imagen
    boolean mFinished;

    Preview (Context context, ProcessImageAndDrawResults draw) {
        super (context);

        mContext = context;
        mDraw = draw;

        //Install a SurfaceHolder.Callback so we get notified when the
        //underlying surface is created and destroyed.
        mHolder = getHolder ();
        mHolder.addCallback (this);
        // Camera preview needed push buffers on older Android versions. Newer versions ignore this
        // call.
        mHolder.setType (SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    //----------------------------------------------------------------------------------------------------------
    // Se ejecuta al generar la captura y se lanza el la toma de datos.
    //----------------------------------------------------------------------------------------------------------
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        int i, cameraId = 0;

        mFinished = false;

        boolean frontExists = false;

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo ();

        // Keeps the last front-facing camera found. Without one, the default camera is opened.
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
                    if (mDraw != null && !mFinished) {
                        if (data != null)
                        {
                            // Buffers are reallocated only when the frame size changes. mRGBData
                            // holds 3 bytes per pixel, so 640x480 gives 921600 bytes.
                            if (mDraw.mYUVData == null || mDraw.mYUVData.length != data.length)
                            {
                                Camera.Parameters parameters = camera.getParameters ();

                                mDraw.mImageWidth = parameters.getPreviewSize ().width;
                                mDraw.mImageHeight = parameters.getPreviewSize ().height;

                                mDraw.mRGBData = new byte[3 * mDraw.mImageWidth * mDraw.mImageHeight];
                                mDraw.mYUVData = new byte[data.length];
                            }

                            // mDraw works on its own copy of the frame. invalidate triggers the
                            // redraw that reads it.
                            System.arraycopy (data, 0, mDraw.mYUVData, 0, data.length);

                            mDraw.invalidate ();
                        }
                    }
                }
            });
        }

        catch (Exception err)
        {
            Toast.makeText(mContext, "EX: " + err.getMessage() + ", Trace: " + android.util.Log.getStackTraceString(err), Toast.LENGTH_LONG).show();

            // No se pudo abrir la cámara o el dispositivo contiene otra aplicación tomando la imagen.
            new AlertDialog.Builder(mContext).setMessage( (tools.codPais.equals("US")
                    ? "Unable to open camera, please try again." : "No se puede abrir la cámara, intente nuevamente."))
                    .setPositiveButton ("Ok", new DialogInterface.OnClickListener () {
                        // The dialog's only button ends the whole process.
                        public void onClick(DialogInterface dialog, int which)
                        { android.os.Process.killProcess(android.os.Process.myPid ()); }
                    }).show ();

            // The failed camera is released and cleared, so surfaceChanged and surfaceDestroyed
            // skip it.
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
        // This is set first so that a frame arriving during teardown is ignored.
        mFinished = true;

        if (mCamera != null)
        {
            // The callback is removed before stopping and releasing, so no frame is delivered
            // afterwards.
            mCamera.setPreviewCallback(null);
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
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        if (mCamera == null)
            return;

        // x and y hold the best size so far. The starting 0x0 scores 640²+480² = 640000, so any
        // real size beats it. 800x600 scores 40000 and 720x480 scores 6400. On a tie the earlier
        // size is kept.
        int x = 0, y = 0, a;
        Camera.Parameters parameters = mCamera.getParameters();

        if (tools.modo_dev)
            Toast.makeText(mContext, "OR1:" + MainActivity.recursos.getConfiguration().orientation + ", OR2:" + Configuration.ORIENTATION_LANDSCAPE, Toast.LENGTH_LONG).show();

        if (MainActivity.recursos.getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE ) {
            // Portrait mode.
            parameters.set("orientation", "portrait");

            mCamera.setDisplayOrientation(90);

            // A portrait display turns the preview 90 degrees, and mDraw is told that frames are
            // rotated.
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
                x = size.width;
                y = size.height;
            }
        a = x * y;

        try
        {
            // a stays 0 only when no size was chosen. In that case the current preview size is
            // kept.
            if (a > 0)
                parameters.setPreviewSize(x, y);

            parameters.setSceneMode("portrait");

            parameters.setFocusMode("continuous-video");

            // If any parameter is rejected, this call throws and none of them apply.
            mCamera.setParameters(parameters);
        }
        catch (Exception ex) {
            // Si el dispositivo no acepta los parámetros se continúa con los actuales.
        }

        mCamera.startPreview();

        // The size is read back because the requested one may not have been applied. For 640x480,
        // aspect is 1.333 and aspectInv is 0.75; portrait turns the preview and takes aspectInv.
        Camera.Size sPreview = mCamera.getParameters().getPreviewSize();
        float aspect = sPreview.width * 1f/ sPreview.height;
        float aspectInv = 1 / aspect;
        makeResizeForCameraAspect(MainActivity.recursos.getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE ? aspectInv : aspect);
    }

    private void makeResizeForCameraAspect(float cameraAspectRatio) {
        ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
        final int currentHeight = layoutParams.height;
        final int currentWidth = getWidth();
        // The argument is the shown preview's width/height. Example: a width of 720 with a 640x480
        // preview in portrait gives 720 / 0.75 = 960.
        final int newHeight = (int) (currentWidth / cameraAspectRatio);
        // Layout is requested only when the height actually changes. The values in tools are
        // updated every time.
        if (newHeight != currentHeight) {
            layoutParams.height = newHeight;
            layoutParams.width = currentWidth;
            this.setLayoutParams(layoutParams);
            this.invalidate();
        }
        // getWidth() is 0 before the view is laid out, and then the height becomes 0 as well.
        tools.widthCamera = currentWidth;
        tools.heightCamera = newHeight;
        tools.setMedidasCuadroAzul(tools.widthCamera, tools.heightCamera);
    }
}
