/*
 * Runs face enrolment on a camera preview view. Each onDraw decodes the current NV21 frame to RGB,
 * feeds it to a single-face FSDK tracker, draws the face box against a target area and raises a
 * progress percentage while the face stays inside that area. At 100 percent an enrol method
 * resolves the person's id, either typed into a dialog or taken from
 * EnrolarActivity.mRutPreviamenteValidado. It names the tracker ID, serialises the tracker memory
 * to Base64 and saves a snapshot and thumbnail. It then writes the collaborator and enrolment
 * files, releases the tracker on the main looper and returns to MainActivity. faceLock,
 * mTouchedIndex and mStopping coordinate the draw loop with these enrol steps.
 */
package com.evdetor.controlrollapp3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.luxand.FSDK;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Custom View whose onDraw does both the face processing and the drawing. It needs mTracker, the
 * frame buffers and the image size set from outside before it shows anything.
 */
class ProcessImageAndDrawResults_enrol extends View {

    private final String[] mAttributeValues;
    // Map IDs
    final long[] mIDs;

    /**
     * When true, the frame is loaded rotated, and the image height rather than its width is used
     * to scale face boxes to the canvas.
     */
    boolean rotated = false;

    File file_img_enrol = null;

    /**
     * Each per-face array is sized by this, and onDraw rejects any frame whose reported face count
     * is above it, so index 0 is the only slot ever used.
     */
    final int MAX_FACES = 1;
    // Face Positions
    final FaceRectangle[] mFacePositions;
    /**
     * Guards mFacePositions and mIDs while onDraw rewrites them and while the enrol methods copy
     * them into local snapshots.
     */
    final Lock faceLock = new ReentrantLock();
    /**
     * onDraw does nothing while this is null, and ReleaseEnrollmentTracker sets it to null before
     * releasing the handle.
     */
    public FSDK.HTracker mTracker;
    /**
     * Text paints scale their size by MainActivity.sDensity, while the stroke paints outline face
     * boxes: red for outside the target area and green for inside it.
     */
    Paint mPaintGreen, mPaintRed, mPaintBlue, mPaintRecomendacion, mPaintGreenTransparent, mPaintEnrolOptim, mPaintEnrolNoOptimTransparent, mPaintEnrolOKOptimTransparent;

    Context mContext;
    /**
     * Raw camera frame, read as NV21: width*height luma bytes followed by interleaved chroma.
     * onDraw requires at least width*height*3/2 bytes.
     */
    byte[] mYUVData;
    /**
     * Output of decodeYUV420SP, three bytes per pixel, and the source for both tracking and the
     * saved enrolment photo, so it must hold at least width*height*3 bytes.
     */
    byte[] mRGBData;
    /**
     * Dimensions of the camera frame in mYUVData. onDraw skips the frame if either is zero or
     * negative.
     */
    int mImageWidth, mImageHeight;
    /**
     * Tracker ID captured when enrolment starts. SetName and PurgeID are later applied to it even
     * if the tracker has moved on to other IDs.
     */
    long mTouchedID;
    /**
     * -1 means detection runs in onDraw. The enrol methods set it to 0 to freeze detection while a
     * dialog is open, and cancel, error or save set it back to -1.
     */
    int mTouchedIndex = -1;
    /**
     * Once set to 1 after saving, onDraw only draws the target rectangle and no longer processes
     * frames.
     */
    int mStopping;
    /**
     * Set to 1 together with mStopping. onDraw also sets it to 1 when it sees mStopping.
     */
    int mStopped;

    /**
     * Enrolment progress from 0 to 100. It grows by tools.por_enrolamiento_velocidad per frame
     * with the face inside the target area, drops to 0 when the face leaves, and selects which
     * banner text onDraw shows.
     */
    int por_enrolamiento = 0;

    boolean first_frame_saved;

    // Constructor, a lot of variables initialization
    public ProcessImageAndDrawResults_enrol(Context context) {
        super(context);
        // All three arrays have MAX_FACES slots. onDraw writes slot 0 and the enrol methods read
        // slot 0.
        mFacePositions = new FaceRectangle[MAX_FACES];
        mAttributeValues = new String[MAX_FACES];
        mIDs = new long[MAX_FACES];
        mContext = context;
        mPaintGreen = new Paint();
        mPaintGreen.setStyle(Paint.Style.FILL);
        mPaintGreen.setColor(Color.GREEN);
        // Text size 15 is multiplied by screen density, so on a density of 3 the labels are 45 px
        // high.
        mPaintGreen.setTextSize(15*MainActivity.sDensity);
        mPaintGreen.setTextAlign(Paint.Align.CENTER);

        mPaintRed = new Paint();
        mPaintRed.setStyle(Paint.Style.FILL);
        mPaintRed.setColor(Color.RED);
        mPaintRed.setTextSize(15*MainActivity.sDensity);
        mPaintRed.setTextAlign(Paint.Align.CENTER);

        mPaintBlue = new Paint();
        mPaintBlue.setStyle(Paint.Style.FILL);
        mPaintBlue.setColor(0xff0000ff);
        mPaintBlue.setTextSize(15*MainActivity.sDensity);
        mPaintBlue.setTextAlign(Paint.Align.CENTER);

        mPaintRecomendacion = new Paint();
        mPaintRecomendacion.setStyle(Paint.Style.FILL);
        mPaintRecomendacion.setColor(Color.WHITE);
        mPaintRecomendacion.setTextSize(15*MainActivity.sDensity);
        mPaintRecomendacion.setTextAlign(Paint.Align.CENTER);

        mPaintGreenTransparent = new Paint();
        // STROKE style makes these paints draw only the outline of a face box, so the face stays
        // visible inside it.
        mPaintGreenTransparent.setStyle(Paint.Style.STROKE);
        mPaintGreenTransparent.setStrokeWidth(4);
        mPaintGreenTransparent.setColor(0xFF00FF00);
        mPaintGreenTransparent.setTextSize(25);

        // This target-area paint is stored in a static on tools rather than in this view, so each
        // new instance replaces the shared paint used in onDraw.
        tools.mPaintEnrolOptimTransparent = new Paint();
        tools.mPaintEnrolOptimTransparent.setStyle(Paint.Style.STROKE);
        tools.mPaintEnrolOptimTransparent.setStrokeWidth(tools.EnrolamientoAnchoBordeAzul);
        tools.mPaintEnrolOptimTransparent.setColor(Color.BLUE);
        // Dash intervals of 5 on and 5 off give a dashed outline for the target area.
        tools.mPaintEnrolOptimTransparent.setPathEffect( new DashPathEffect(new float[]{5,5}, 0) );
        tools.mPaintEnrolOptimTransparent.setTextSize(25);

        mPaintEnrolNoOptimTransparent = new Paint();
        mPaintEnrolNoOptimTransparent.setStyle(Paint.Style.STROKE);
        mPaintEnrolNoOptimTransparent.setStrokeWidth(4);
        mPaintEnrolNoOptimTransparent.setColor(Color.RED);
        mPaintEnrolNoOptimTransparent.setTextSize(25);

        mPaintEnrolOKOptimTransparent = new Paint();
        mPaintEnrolOKOptimTransparent.setStyle(Paint.Style.STROKE);
        mPaintEnrolOKOptimTransparent.setStrokeWidth(4);
        mPaintEnrolOKOptimTransparent.setColor(Color.GREEN);
        mPaintEnrolOKOptimTransparent.setTextSize(25);

        mPaintEnrolOptim = new Paint();
        mPaintEnrolOptim.setStyle(Paint.Style.FILL);
        mPaintEnrolOptim.setColor(Color.BLUE);
        mPaintEnrolOptim.setTextSize(15*MainActivity.sDensity);
        mPaintEnrolOptim.setTextAlign(Paint.Align.CENTER);

        // Buffers start empty, so onDraw returns at once until a frame and its size have been
        // supplied.
        mYUVData = null;
        mRGBData = null;
        first_frame_saved = false;
    }

    // Computes a square face frame from the eye positions
    int GetFaceFrame(FSDK.FSDK_Features Features, FaceRectangle mFaceRectangle)
    {
        // Returns an error code and leaves the rectangle untouched when either argument is
        // missing.
        if (Features == null || mFaceRectangle == null)
            return FSDK.FSDKE_INVALID_ARGUMENT;

        float u1, v1, u2, v2;
        // Points 0 and 1 are the two eye positions filled by FSDK.GetTrackerEyes in onDraw.
        u1 = Features.features[0].x;
        v1 = Features.features[0].y;
        u2 = Features.features[1].x;
        v2 = Features.features[1].y;
        // The box is centred horizontally on the midpoint between the eyes and placed vertically
        // around it.
        float xc = (u1 + u2) / 2;
        float yc = (v1 + v2) / 2;
        double dz = (u2 - u1) * (u2 - u1) + (v2 - v1) * (v2 - v1);
        // eye distance, truncated to whole pixels
        int d = (int) Math.pow(dz, 0.5);

        // Eyes at (100,200) and (160,200) give center (130,200) and d=60. The box is
        // x1=130-86.4→43, y1=200-59.4→140, x2=130+86.4→216 and y2=200+113.4→313.
        mFaceRectangle.x1 = (int)(xc - 1.6 * d * 0.9);
        mFaceRectangle.y1 = (int)(yc - 1.1 * d * 0.9);
        mFaceRectangle.x2 = (int)(xc + 1.6 * d * 0.9);
        mFaceRectangle.y2 = (int)(yc + d * 2.1 * 0.9);

        // Width is 2*1.6*0.9*d = 2.88d and height is (1.1+2.1)*0.9*d = 2.88d, so the sides differ
        // only by truncation. The longer side is cut to the shorter one so the box is exactly
        // square. In the 60 px example both sides are 173.
        if ((mFaceRectangle.x2-mFaceRectangle.x1) > (mFaceRectangle.y2-mFaceRectangle.y1)) {
            mFaceRectangle.x2 = mFaceRectangle.x1 + (mFaceRectangle.y2-mFaceRectangle.y1);
        } else {
            mFaceRectangle.y2 = mFaceRectangle.y1 + (mFaceRectangle.x2-mFaceRectangle.x1);
        }

        return FSDK.FSDKE_OK;
    }
    
    /**
     * Posting to the main looper delays the release until the current main-thread callback has
     * returned, including an onDraw still using the tracker. Clearing mTracker first makes any
     * later onDraw exit at its null check.
     */
    private void ReleaseEnrollmentTracker() {
        new Handler(Looper.getMainLooper()).post(() -> {
            // The handle is copied to a local before the field is cleared, so the release still
            // gets the tracker that was in use.
            FSDK.HTracker tracker = mTracker;
            mTracker = null;
            FaceSdkRuntime.ReleaseTracker(tracker);
        });
    }

    // Main function that draws everything on the screen on Canvas
    @Override
    protected void onDraw(Canvas canvas) {
        // A missing tracker, missing buffers or a non-positive size skips the frame without
        // drawing anything.
        if (mTracker == null || mYUVData == null || mRGBData == null || mImageWidth <= 0 || mImageHeight <= 0) return;
        // NV21 needs width*height*3/2 bytes, so a 640x480 frame needs 460800 YUV bytes and 921600
        // RGB bytes. Smaller buffers make the frame be skipped instead of read out of bounds.
        long needed = (long) mImageWidth * mImageHeight * 3L / 2L;
        if (needed > mYUVData.length || (long) mImageWidth * mImageHeight * 3L > mRGBData.length) return;
        // These early returns sit before the try, so EndFrame in the finally runs only when
        // TryBeginFrame has succeeded. Every return inside the try still reaches it.
        if (!FaceSdkRuntime.TryBeginFrame()) return;
        try {
        // Dibujar texto
        int size = (int)(MainActivity.sDensity*22);
        if (tools.txt_tit_enrol != null){
            // The banner shows a red "look here" message with the percentage while enrolment is in
            // progress, a green success message from 100 up, and tools.textFlotanteEnrol() when
            // progress is 0.
            if (por_enrolamiento>0 && por_enrolamiento<100) {
                String texto_enrol = "Mira este Punto ● " + por_enrolamiento + "% Enrolando...";
                if (tools.codPais.equals("US")){
                    texto_enrol = "Look at this point ● " + por_enrolamiento + "% Enrolling...";
                }
                tools.txt_tit_enrol.setText(texto_enrol);
                tools.txt_tit_enrol.setTextColor(Color.WHITE);
                tools.txt_tit_enrol.setBackgroundColor(Color.RED);
            }else if (por_enrolamiento>=100) {
                String texto_enrol = "Enrolado OK";
                if (tools.codPais.equals("US")){
                    texto_enrol = "Enrolled OK";
                }
                tools.txt_tit_enrol.setText(texto_enrol);
                tools.txt_tit_enrol.setTextColor(Color.GREEN);
                tools.txt_tit_enrol.setBackgroundColor(Color.BLACK);
            }else{
                tools.txt_tit_enrol.setText(tools.textFlotanteEnrol());
                tools.txt_tit_enrol.setTextColor(Color.GREEN);
                tools.txt_tit_enrol.setBackgroundColor(Color.BLACK);
            }
        }
        // The dashed target area is drawn on every frame, even after stopping. Its bounds come
        // from tools, and enEnrolamientoOptimo checks faces against that area.
        canvas.drawRect(tools.EnrolamientoOptimoLeft, tools.EnrolamientoOptimoTop, tools.EnrolamientoOptimoRight, tools.EnrolamientoOptimoBottom, tools.mPaintEnrolOptimTransparent);
        // After a save has set mStopping, frames are no longer fed to a tracker that is being
        // released.
        if (mStopping == 1) {
            mStopped = 1;
            super.onDraw(canvas);
            return;
        }

        // If the frame which we are currently processing is ready
        if (mYUVData != null && mTouchedIndex == -1) {
            int canvasWidth = canvas.getWidth();
            // The RGB buffer is rebuilt from the current YUV frame in place. The enrol methods
            // later reuse this same buffer for the saved photo.
            decodeYUV420SP(mRGBData, mYUVData, mImageWidth, mImageHeight);

            // A null image skips the frame. The return still passes through the outer finally and
            // ends the frame.
            FSDK.HImage Image = FaceSdkRuntime.LoadFrame(mRGBData, mImageWidth, mImageHeight, rotated);
            if (Image == null) return;
            // With rotation the image's horizontal extent is the camera height, which is why
            // scaling uses it.
            int image_width = rotated ? mImageHeight : mImageWidth;
            long[] FaceCount = new long[1];
            long[] IDs = new long[MAX_FACES];
            try {
                // The tracker fills FaceCount and the IDs array. Freeing the image in the finally
                // releases it on both the rejected and the accepted path.
                int feed_frame = FSDK.FeedFrame(mTracker, 0, Image, FaceCount, IDs);
                // A count above MAX_FACES would overrun the one-slot arrays in the loops below, so
                // such frames are logged and dropped.
                if (feed_frame != FSDK.FSDKE_OK || FaceCount[0] < 0 || FaceCount[0] > MAX_FACES) {
                    Log.e("EvdeTorFaceSDK", "Frame rechazado por el SDK (" + feed_frame + ")");
                    return;
                }
            } finally {
                FSDK.FreeImage(Image);
            }

            // deleting old data, allocating new array
            faceLock.lock();
            // Slot 0 is replaced with a zero rectangle on each frame, so an enrol method that
            // reads it when no face was found sees an empty box.
            mFacePositions[0] = new FaceRectangle();
            mFacePositions[0].x1 = 0;
            mFacePositions[0].y1 = 0;
            mFacePositions[0].x2 = 0;
            mFacePositions[0].y2 = 0;

            // Only slot 0 is copied, which matches the at most one face accepted above.
            mIDs[0] = IDs[0];

            // scaleCorrection is used if video image is resized to fit into the canvas
            float scaleCorrection = ((float)(canvasWidth))/image_width;
            // The ratio is stored on tools as well, where the target-area checks can use it.
            tools.EnrolamientoOptimoRatio=scaleCorrection;
            // Because there can be more than 1 face, for each of them
            for (int i = 0; i < FaceCount[0]; i++) {
                FSDK.FSDK_Features Eyes = new FSDK.FSDK_Features();
                // the frame is computed from the eye coordinates whatever the call returns
                FSDK.GetTrackerEyes(mTracker, 0, mIDs[i], Eyes);
                // see methods declaration in the class to see how coordinated are obtained and used
                GetFaceFrame(Eyes, mFacePositions[i]);
                // Scaling happens under the lock, so enrol methods never copy a box that is still
                // in image coordinates.
                mFacePositions[i].x1 *= scaleCorrection;
                mFacePositions[i].y1 *= scaleCorrection;
                mFacePositions[i].x2 *= scaleCorrection;
                mFacePositions[i].y2 *= scaleCorrection;
            }
            faceLock.unlock();

            // drawing boxes and names for each face
            for (int i = 0; i < FaceCount[0]; i++) {
                // Each box is first outlined in red. If the face is inside the target area it is
                // drawn over in green below.
                canvas.drawRect(mFacePositions[i].x1, mFacePositions[i].y1, mFacePositions[i].x2, mFacePositions[i].y2, mPaintEnrolNoOptimTransparent);
                // ── Cálculo de qué color dibujar el rectángulo ──
                Object[] resp_params_optimo = tools.enEnrolamientoOptimo(mFacePositions);
                String texto_enrol = resp_params_optimo[1].toString();
                boolean dentroDelArea = Boolean.parseBoolean(resp_params_optimo[0].toString());
                if (dentroDelArea) {
                    canvas.drawRect(mFacePositions[i].x1, mFacePositions[i].y1,
                            mFacePositions[i].x2, mFacePositions[i].y2, mPaintEnrolOKOptimTransparent);
                    // A face whose tracker ID already has a name gets that name drawn and skips
                    // the progress step. A person already named in this tracker therefore never
                    // triggers a new enrolment.
                    long TID = IDs[i];
                    String[] test_name = new String[1];
                    if (TID != -1) {
                        // 1024 is passed as the maximum name length, and the result lands in
                        // test_name[0].
                        FSDK.GetAllNames(mTracker, TID, test_name, 1024);
                        if (test_name[0] != null && test_name[0].length() > 0) {
                            canvas.drawText(test_name[0], (mFacePositions[i].x1 + mFacePositions[i].x2) / 2, mFacePositions[i].y1 - size, mPaintGreen);
                            continue;
                        }
                    }
                    // With a step of 5, twenty consecutive in-area frames reach 100. Any
                    // out-of-area frame resets progress to 0.
                    por_enrolamiento = por_enrolamiento + tools.por_enrolamiento_velocidad;
                    if (por_enrolamiento >= 100) {
                        por_enrolamiento = 100;
                        // The config is read again at the moment of completion, so a change to its
                        // values takes effect on the next enrolment.
                        Map<String, Object> configEnrolamiento = tools.READ_CONFIG(mContext);
                        String codPaisEnrolamiento = configEnrolamiento.get("COD_PAIS").toString();
                        // The consent path needs COD_PAIS exactly "CL" and a Boolean TRUE object.
                        // A string "true" under USA_CONSENTIMIENTO_ENROLAMIENTO does not match and
                        // falls through to the dialog path.
                        if ("CL".equals(codPaisEnrolamiento) && Boolean.TRUE.equals(configEnrolamiento.get("USA_CONSENTIMIENTO_ENROLAMIENTO"))) {
                            enrolar_Ley21719();
                        } else {
                            enrolar();
                        }
                    }
                    // The hint text is drawn on each in-area frame, including the frame on which
                    // enrolment starts.
                    canvas.drawText(texto_enrol, (mFacePositions[i].x1 + mFacePositions[i].x2) / 2, mFacePositions[i].y1 - size, mPaintGreen);
                } else {
                    // Leaving the area throws away the accumulated progress, so the face must stay
                    // inside for an unbroken run of frames.
                    por_enrolamiento = 0;
                    canvas.drawText(texto_enrol, (mFacePositions[i].x1 + mFacePositions[i].x2) / 2, mFacePositions[i].y1 - size, mPaintRed);
                }
            }

            super.onDraw(canvas);
            return;
        }
        super.onDraw(canvas);
        } catch (Exception ex) {
            // supress app crash error
            tools.log_croll(getContext(), "EX:99995614741, Enrolamiento Error: "+ex.getMessage() );
        } finally {
            // Pairs with the successful TryBeginFrame on every exit path, including the caught
            // exception.
            FaceSdkRuntime.EndFrame();
        }
    }

    // Present a dialog to enter the person's ID, if cancel pressed, reset the TouchedIndex
    public void enrolar(){

        // Reads the country code for the prompt text and for formatting the typed id. The same
        // value is captured by the dialog's OK handler.
        String COD_PAIS = tools.READ_CONFIG(mContext).get("COD_PAIS").toString();
        String txt_enrolamiento = tools.get_texto_enrol(COD_PAIS,mContext);

        // Box and ID are copied under the lock, so the area check and mTouchedID use one
        // consistent frame even if onDraw updates the arrays afterwards.
        faceLock.lock();
        FaceRectangle[] mFacePositionsThis = new FaceRectangle[1];
        mFacePositionsThis[0] = new FaceRectangle();
        mFacePositionsThis[0].x1 = mFacePositions[0].x1;
        mFacePositionsThis[0].y1 = mFacePositions[0].y1;
        mFacePositionsThis[0].x2 = mFacePositions[0].x2;
        mFacePositionsThis[0].y2 = mFacePositions[0].y2;
        long[] mIDsThis = new long[1];
        mIDsThis[0] = mIDs[0];
        faceLock.unlock();

        // The area is checked again on the copied box, so a face that has just moved out stops
        // enrolment here without a dialog.
        Object[] resp_params_optimo = tools.enEnrolamientoOptimo(mFacePositionsThis);
        boolean dentroDelArea = Boolean.parseBoolean(resp_params_optimo[0].toString());

        if (mFacePositionsThis[0] == null || !dentroDelArea) return;

        // Setting mTouchedIndex to 0 freezes detection in onDraw while the dialog is open.
        // mTouchedID fixes which tracker ID will receive the name.
        mTouchedID = mIDsThis[0];
        mTouchedIndex = 0;

        final EditText input = new EditText(mContext);

        input.setRawInputType(InputType.TYPE_CLASS_TEXT);
        // Typed ids are capped at 15 characters.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});

        AlertDialog dlg = new AlertDialog.Builder(mContext).
                setMessage(Html.fromHtml(txt_enrolamiento)).
                        setView(input).
                        setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // On an empty id, or one rejected by tools.formatear_cedula, a blocking
                        // message is shown and its OK sets mTouchedIndex back to -1.
                        // por_enrolamiento is left as it was, so the next in-area frame reaches
                        // 100 again and reopens this dialog.
                        String codEnroling = input.getText().toString();

                        if (!codEnroling.isEmpty()) {
                            try {

                                // From here on, the formatted id is the one used for lookups, the
                                // tracker name and every file written.
                                codEnroling = tools.formatear_cedula(codEnroling, COD_PAIS);

                            } catch (Exception ex){

                                AlertDialog dlg_mantener = new AlertDialog.Builder(getContext()).
                                        setTitle("EvdeTor \u00AE").
                                        setMessage( tools.codPais.equals("US") ? "Invalid ID number" :"N° Cédula no válida" ).
                                        setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                // Resuming detection is the only effect of
                                                // dismissing the invalid-id message.
                                                mTouchedIndex = -1;
                                            }
                                        }).
                                        setCancelable(false).
                                        show();
                                return;
                            }
                        }else{

                            AlertDialog dlg = new AlertDialog.Builder(getContext()).
                                    setTitle("EvdeTor \u00AE").
                                    setMessage( tools.codPais.equals("US") ? "Invalid ID number" :"N° Cédula no válida" ).
                                    setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            mTouchedIndex = -1;
                                        }
                                    }).
                                    setCancelable(false).
                                    show();
                            return;
                        }


                        // TIPO_MARCACION "FACENAME" selects the shared per-code collaborator file
                        // below. Any other value uses one file per person named after the id.
                        String TIPO_MARCACION = tools.READ_CONFIG(getContext()).get("TIPO_MARCACION").toString();
                        boolean encontrado = false;
                        String cod_enrol = "";
                        String letra_enrol = "";
                        String nombre_enrol = "";
                        String rut_boletin_enrol = "";


                        try {
                            // The collaborators file holds records split by "¶" with fields split
                            // by "&". Field 0 is matched against the id, and fields 1, 2 and 3
                            // give the code, letter and name. The first match wins.
                            String colab = tools.readFromFileConfig(getContext(), tools.getStringVar(R.string.ARCHIVO_COLABORADORES, getContext()));
                            if (!colab.isEmpty()) {
                                String reg_colab[] = colab.split("¶");
                                for (String reg : reg_colab) {
                                    // Each field access splits the record again. A matching record
                                    // with fewer than four fields throws, and the catch below logs
                                    // the error, leaving encontrado already set to true.
                                    if (reg.split("&")[0].equals(codEnroling)){
                                        encontrado = true;
                                        cod_enrol = reg.split("&")[1];
                                        letra_enrol = reg.split("&")[2];
                                        nombre_enrol = reg.split("&")[3];
                                        break;
                                    }
                                }
                            }
                        } catch (Exception ex){
                            tools.log_croll(getContext(), "EX:77114466288, Enrolamiento Error: "+ex.getMessage() );
                        }

                        /////////////////////////////////////////////////
                        // Verificación de ENROLAMIENTO en ONLINE      //
                        // si se asigna ok.. continuar el enrolamiento //
                        /////////////////////////////////////////////////
                        if (!encontrado) {

                            try {
                                // The returned array is used positionally: 0 as a success flag, 1
                                // the name, 2 the id to use from now on, 3 rut_boletin_enrol and 4
                                // an optional letter.
                                Object[] data_enrolamiento = new ws().verifica_rut_enrol_online(getContext(), codEnroling);
                                // A false flag leaves encontrado unset, and the "not assigned"
                                // message below closes the activity.
                                if ( Boolean.parseBoolean(data_enrolamiento[0].toString()) ) {

                                    try {
                                        // Index 4 may be missing, so a failure here only keeps the
                                        // letter empty.
                                        letra_enrol     = data_enrolamiento[4].toString();
                                    }catch (Exception ex){}

                                    nombre_enrol     = data_enrolamiento[1].toString();
                                    rut_boletin_enrol = data_enrolamiento[3].toString();
                                    // The id may be replaced by the one returned in index 2, and
                                    // that replacement is what gets named and stored.
                                    codEnroling = data_enrolamiento[2].toString();

                                    // agregar el colaborador al archivo principal //
                                    tools.add_colaborador_archivo_principal(getContext(), false, codEnroling, "letra", letra_enrol, nombre_enrol, "", "NO");

                                    // escribir el registro en el archivo
                                    StringBuilder bufferFile = new StringBuilder();
                                    // Writes the per-person record as
                                    // name&id&rut_boletin&&letter¶. The doubled "&" leaves field 3
                                    // empty, and that is the field the save step later fills with
                                    // the face template.
                                    bufferFile.append(nombre_enrol + "&" + codEnroling + "&" + rut_boletin_enrol + "&&" + letra_enrol + "¶");

                                    if (!bufferFile.toString().isEmpty()) {
                                        tools.writeToFileConfig(bufferFile.toString(), getContext(), codEnroling + ".croll");
                                    }

                                    // seguir enrolando
                                    cod_enrol = "letra";
                                    // Enrolment goes ahead with the literal code "letra" for a
                                    // person added this way.
                                    encontrado = true;

                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }


                        // An id found neither locally nor through the returned array ends the
                        // activity once the message is acknowledged, and nothing is saved.
                        if (!encontrado) {

                            AlertDialog dlg = new AlertDialog.Builder(getContext()).
                                    setTitle("EvdeTor \u00AE").
                                    setMessage( tools.codPais.equals("US") ? "Employee not assigned to the device." :"Colaborador no asignado al dispositivo." ).
                                    setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            ((Activity) getContext()).finish();
                                        }
                                    }).
                                    setCancelable(false).
                                    show();
                            return;

                        }else {

                            // The day-first form is stored in the enrolment record. The compact
                            // form is used only as fecha_enrol_simple in the per-person mode.
                            Calendar c = Calendar.getInstance();
                            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                            SimpleDateFormat dateFormatSimple = new SimpleDateFormat("yyyyMMddHHmm:ss");
                            String formattedDate = dateFormat.format(c.getTime());
                            String formattedDateSimple = dateFormatSimple.format(c.getTime());

                            // asignar el nombre al ID del tracker
                            FSDK.LockID(mTracker, mTouchedID);
                            // Naming the ID is done between LockID and UnlockID. An empty id would
                            // make the ID be purged instead of kept.
                            FSDK.SetName(mTracker, mTouchedID, codEnroling);
                            if (codEnroling.length() <= 0)
                                FSDK.PurgeID(mTracker, mTouchedID);
                            FSDK.UnlockID(mTracker, mTouchedID);

                            // Detection stays frozen for good: mStopping makes every later onDraw
                            // skip processing while the rest of the save runs.
                            mTouchedIndex = -1;
                            mStopped = 1;
                            mStopping = 1;

                            // The buffer size must be queried before saving the tracker memory,
                            // and it is cast to int for the array. The whole tracker memory, with
                            // the name just set, becomes the Base64 face template.
                            long[] ptr = new long[1];
                            FSDK.GetTrackerMemoryBufferSize(mTracker, ptr);
                            byte[] memoryBuffer = new byte[(int) ptr[0]];
                            FSDK.SaveTrackerMemoryToBuffer(mTracker, memoryBuffer);
                            String facial_vector = Base64.encodeToString(memoryBuffer,Base64.DEFAULT);

                            // The photo comes from the last frame decoded into mRGBData, which
                            // stopped changing once mTouchedIndex was set.
                            FSDK.HImage Image = FaceSdkRuntime.LoadFrame(mRGBData, mImageWidth, mImageHeight, rotated);
                            if (Image == null) {
                                throw new IllegalStateException("No se pudo preparar la imagen de enrolamiento");
                            }
                            // Every enrolment writes to the same img_enrol.jpg, so each save
                            // overwrites the previous snapshot.
                            File imgFile = new File(tools.getStorageDir(getContext(), tools.getStringVar(R.string.DIR_IMG_MARCACIONES, getContext())).getAbsolutePath() + "/img_enrol.jpg");
                            try {
                                // If saving fails, the partial file is deleted and an exception is
                                // thrown. The image is freed in the finally either way.
                                if (FSDK.SaveImageToFile(Image, imgFile.getAbsolutePath()) != FSDK.FSDKE_OK) {
                                    imgFile.delete();
                                    throw new IllegalStateException("No se pudo guardar la imagen de enrolamiento");
                                }
                            } finally {
                                FSDK.FreeImage(Image);
                            }

                            // convertir imagen guardada a mini bitmap
                            // The thumbnail is requested at 100x100, compressed as JPEG at quality
                            // 100 and stored as text. If decoding gives no bitmap, the thumbnail
                            // stays empty.
                            Bitmap myBitmap_mini = tools.decodeSampledBitmapFromResource(imgFile.getAbsolutePath(), 100, 100);

                            // convertir mini bitmap a mini byte[] y luego a String
                            String foto_back64 = "";
                            if (myBitmap_mini != null) {
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                myBitmap_mini.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                                byte[] imageBytes_mini = baos.toByteArray();
                                try {
                                    baos.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                                foto_back64 = tools.convertByteArrayToString(imageBytes_mini);
                            }
                            String fecha_enrol_simple = "";
                            String foto_back64_anterior = "";



                            // ---------------------------------------------------------------------------------------------------------------
                            // SE AGREGA FUNCIONALIDAD DE QUE CADA VEZ QUE SE ENROLA A UN COLABORADOR SE LE AGREGA ESTE ENROLAMIENTO //
                            // ---------------------------------------------------------------------------------------------------------------
                            try {

                                // leer el archivo del colaborador
                                StringBuilder bufferFileColaborador = new StringBuilder();

                                // In FACENAME mode the file is named after cod_enrol and holds
                                // many "¶" records of five "&" fields. The record whose field 1
                                // equals the id gets field 3 replaced by the template, and its old
                                // field 3 is kept as foto_back64_anterior.
                                if (TIPO_MARCACION.equals("FACENAME")) {
                                    // A record with fewer than five fields, such as an empty
                                    // trailing piece, throws inside the loop. The catch below then
                                    // logs it before the file is rewritten.
                                    String colab = tools.readFromFileConfig(getContext(), cod_enrol + ".croll");
                                    String reg_colab[] = colab.split("¶");
                                    for (String reg : reg_colab) {
                                        String cod_enrol_ = reg.split("&")[0];
                                        String rut_enrol_ = reg.split("&")[1];
                                        String id_barra_ = reg.split("&")[2];
                                        String foto_back64_ = reg.split("&")[3];
                                        String correo_enrolamiento_ = reg.split("&")[4];

                                        if (rut_enrol_.equals(codEnroling)) {
                                            foto_back64_anterior = foto_back64_;
                                            foto_back64_ = facial_vector;
                                        }

                                        bufferFileColaborador.append(cod_enrol_ + "&" + rut_enrol_ + "&" + id_barra_ + "&" + foto_back64_ + "&" + correo_enrolamiento_ + "¶");
                                    }
                                    // The whole file is rebuilt from the loop, with every record
                                    // closed by "¶".
                                    tools.writeToFileConfig(bufferFileColaborador.toString(), getContext(), cod_enrol + ".croll");
                                } else {
                                    // capturar los datos de este usuario y adicionarle un nuevo enrolamiento.

                                    String reg_colab[] = tools.readFromFileConfig(getContext(), codEnroling + ".croll").split("&");
                                    // Otherwise the per-person file is read as one record. For a
                                    // record written by the online step above, field 4 is the
                                    // letter plus its closing "¶", so that terminator carries over
                                    // into the rewrite.
                                    String cod_enrol_ = reg_colab[0];
                                    String rut_enrol_ = reg_colab[1];
                                    String id_barra_ = reg_colab[2];
                                    String foto_back64_ = reg_colab[3];
                                    String correo_enrolamiento_ = reg_colab[4];

                                    // The previous template (field 3) is kept for the enrolment
                                    // log, and in this mode the compact timestamp is passed on to
                                    // the main collaborator entry.
                                    foto_back64_anterior = foto_back64_;
                                    fecha_enrol_simple = formattedDateSimple;

                                    // Fields 0, 1, 2 and 4 are kept, and only field 3 is replaced
                                    // by the new template.
                                    bufferFileColaborador.append(cod_enrol_ + "&" + rut_enrol_ + "&" + id_barra_ + "&" + facial_vector
                                            + "&" + correo_enrolamiento_);

                                    tools.writeToFileConfig(bufferFileColaborador.toString(), getContext(), codEnroling + ".croll");
                                }

                            } catch (Exception ex) {
                                tools.log_croll(getContext(), "EX:3334450981, Enrolamiento Error: " + ex.getMessage());
                            }
                            // ---------------------------------------------------------------------------------------------------------------



                            ReleaseEnrollmentTracker();

                            // guardar el nuevo enrolamiento...
                            tools.AppendToFileConfig(codEnroling + "&" + formattedDate + "&" + facial_vector + "&" + nombre_enrol + "&" + foto_back64 + "&" + foto_back64_anterior + "¶",
                                    getContext(), tools.getStringVar(R.string.ARCHIVO_ENROLADOS, getContext()));
                            tools.SET_ULTIMA_ACTIVIDAD(getContext(), false);


                            // Only the per-person mode updates the main collaborator entry,
                            // passing along the code, letter, name and compact timestamp.
                            if (!TIPO_MARCACION.equals("FACENAME")) {
                                // Grabar el colaborador en el archivo principal
                                try {
                                    tools.add_colaborador_archivo_principal(getContext(), false, codEnroling, cod_enrol, letra_enrol, nombre_enrol, fecha_enrol_simple, "NO");

                                } catch (Exception ex) {
                                    tools.log_croll(getContext(), "EX:77114466288, Enrolamiento Error: " + ex.getMessage());
                                }
                            }
                            // ---------------------------------------------------------------------------------------------------------------

                            VolverAMenuMarcacion();
                        }
                    }
                }).setNegativeButton( tools.codPais.equals("US") ? "Cancel" : "Cancelar", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Canceled.

                    mTouchedIndex = -1;
                    // Cancelling resumes detection and restarts progress from 0, so the face has
                    // to stay in the area again before the dialog reappears.
                    por_enrolamiento = 0;

                }
        }).setCancelable(false).show();
    }

    /**
     * This is the consent variant. There is no dialog, and the id comes from
     * EnrolarActivity.mRutPreviamenteValidado, used without tools.formatear_cedula; with no id
     * validated beforehand, enrolar asks for it. It runs inside
     * onDraw, so its exceptions, including a failed photo save, are caught and logged there, and
     * VolverAMenuMarcacion starts the next screen from within drawing.
     */
    public void enrolar_Ley21719(){

        // Same country lookup as enrolar. The prompt text is fetched, but this variant shows no
        // prompt.
        String COD_PAIS = tools.READ_CONFIG(mContext).get("COD_PAIS").toString();
        tools.get_texto_enrol(COD_PAIS,mContext);

        faceLock.lock();
        FaceRectangle[] mFacePositionsThis = new FaceRectangle[1];
        mFacePositionsThis[0] = new FaceRectangle();
        mFacePositionsThis[0].x1 = mFacePositions[0].x1;
        mFacePositionsThis[0].y1 = mFacePositions[0].y1;
        mFacePositionsThis[0].x2 = mFacePositions[0].x2;
        mFacePositionsThis[0].y2 = mFacePositions[0].y2;
        long[] mIDsThis = new long[1];
        mIDsThis[0] = mIDs[0];
        faceLock.unlock();

        Object[] resp_params_optimo = tools.enEnrolamientoOptimo(mFacePositionsThis);
        boolean dentroDelArea = Boolean.parseBoolean(resp_params_optimo[0].toString());

        if (mFacePositionsThis[0] == null || !dentroDelArea) return;

        // These fields are set before the id check, so if there is no id enrolar takes over with
        // detection already frozen.
        mTouchedID = mIDsThis[0];
        mTouchedIndex = 0;

        String rutFinal = EnrolarActivity.mRutPreviamenteValidado;
        // Without an id validated beforehand, control passes to the dialog-based enrolar, which
        // copies the face again and asks for the id.
        if (rutFinal == null || rutFinal.isEmpty()) { enrolar(); return; }

        String TIPO_MARCACION = tools.READ_CONFIG(getContext()).get("TIPO_MARCACION").toString();
        boolean encontrado = false;
        String cod_enrol = "";
        String letra_enrol = "";
        String nombre_enrol = "";
        String rut_boletin_enrol = "";
        try {
            String colab = tools.readFromFileConfig(getContext(), tools.getStringVar(R.string.ARCHIVO_COLABORADORES, getContext()));
            if (!colab.isEmpty()) {
                for (String reg : colab.split("¶")) {
                    // The collaborators file is searched with the id exactly as it was validated,
                    // without tools.formatear_cedula.
                    if (reg.split("&")[0].equals(rutFinal)) {
                        encontrado = true;
                        cod_enrol = reg.split("&")[1];
                        letra_enrol = reg.split("&")[2];
                        nombre_enrol = reg.split("&")[3];
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            tools.log_croll(getContext(), "EX:77114466288, Enrolamiento Error: " + ex.getMessage());
        }

        if (!encontrado) {
            try {
                // Same positional reading of the returned array as in enrolar. Index 2 replaces
                // rutFinal for every later step.
                Object[] data_enrolamiento = new ws().verifica_rut_enrol_online(getContext(), rutFinal);
                if (Boolean.parseBoolean(data_enrolamiento[0].toString())) {
                    try { letra_enrol = data_enrolamiento[4].toString(); } catch (Exception ex) {}
                    nombre_enrol = data_enrolamiento[1].toString();
                    rut_boletin_enrol = data_enrolamiento[3].toString();
                    // rutFinal may be replaced here by the id from index 2. That value then names
                    // the tracker ID and the per-person file.
                    rutFinal = data_enrolamiento[2].toString();
                    tools.add_colaborador_archivo_principal(getContext(), false, rutFinal, "letra", letra_enrol, nombre_enrol, "", "NO");
                    StringBuilder bufferFile = new StringBuilder();
                    bufferFile.append(nombre_enrol + "&" + rutFinal + "&" + rut_boletin_enrol + "&&" + letra_enrol + "¶");
                    if (!bufferFile.toString().isEmpty()) {
                        tools.writeToFileConfig(bufferFile.toString(), getContext(), rutFinal + ".croll");
                    }
                    cod_enrol = "letra";
                    encontrado = true;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (!encontrado) {
            // Same outcome as enrolar when the person is found nowhere: acknowledging the message
            // finishes the activity.
            AlertDialog dlg = new AlertDialog.Builder(getContext()).
                    setTitle("EvdeTor \u00AE").
                    setMessage(tools.codPais.equals("US") ? "Employee not assigned to the device." : "Colaborador no asignado al dispositivo.").
                    setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            ((Activity) getContext()).finish();
                        }
                    }).
                    setCancelable(false).
                    show();
            return;
        }

        Calendar c = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        SimpleDateFormat dateFormatSimple = new SimpleDateFormat("yyyyMMddHHmm:ss");
        String formattedDate = dateFormat.format(c.getTime());
        String formattedDateSimple = dateFormatSimple.format(c.getTime());

        // Naming and purging follow the same lock/unlock order as in enrolar, applied to the ID
        // captured at the start of this method.
        FSDK.LockID(mTracker, mTouchedID);
        FSDK.SetName(mTracker, mTouchedID, rutFinal);
        if (rutFinal.length() <= 0)
            FSDK.PurgeID(mTracker, mTouchedID);
        FSDK.UnlockID(mTracker, mTouchedID);

        // Because this runs inside onDraw, setting mStopping here stops processing from the next
        // frame on.
        mTouchedIndex = -1;
        mStopped = 1;
        mStopping = 1;

        long[] ptr = new long[1];
        // The tracker memory, with the new name, is sized, saved and Base64-encoded the same way
        // as in enrolar.
        FSDK.GetTrackerMemoryBufferSize(mTracker, ptr);
        byte[] memoryBuffer = new byte[(int) ptr[0]];
        FSDK.SaveTrackerMemoryToBuffer(mTracker, memoryBuffer);
        String facial_vector = Base64.encodeToString(memoryBuffer, Base64.DEFAULT);

        // The snapshot is taken from the frame just decoded in the current onDraw call.
        FSDK.HImage Image = FaceSdkRuntime.LoadFrame(mRGBData, mImageWidth, mImageHeight, rotated);
        if (Image == null) {
            throw new IllegalStateException("No se pudo preparar la imagen de enrolamiento");
        }
        File imgFile = new File(tools.getStorageDir(getContext(), tools.getStringVar(R.string.DIR_IMG_MARCACIONES, getContext())).getAbsolutePath() + "/img_enrol.jpg");
        try {
            if (FSDK.SaveImageToFile(Image, imgFile.getAbsolutePath()) != FSDK.FSDKE_OK) {
                imgFile.delete();
                throw new IllegalStateException("No se pudo guardar la imagen de enrolamiento");
            }
        } finally {
            FSDK.FreeImage(Image);
        }

        Bitmap myBitmap_mini = tools.decodeSampledBitmapFromResource(imgFile.getAbsolutePath(), 100, 100);
        String foto_back64 = "";
        if (myBitmap_mini != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            myBitmap_mini.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] imageBytes_mini = baos.toByteArray();
            try { baos.close(); } catch (IOException e) { e.printStackTrace(); }
            foto_back64 = tools.convertByteArrayToString(imageBytes_mini);
        }
        String fecha_enrol_simple = "";
        String foto_back64_anterior = "";

        // The file rewrite follows the same rules as in enrolar, with rutFinal as the key.
        try {
            StringBuilder bufferFileColaborador = new StringBuilder();
            if (TIPO_MARCACION.equals("FACENAME")) {
                String colab = tools.readFromFileConfig(getContext(), cod_enrol + ".croll");
                for (String reg : colab.split("¶")) {
                    String cod_enrol_ = reg.split("&")[0];
                    String rut_enrol_ = reg.split("&")[1];
                    String id_barra_ = reg.split("&")[2];
                    String foto_back64_ = reg.split("&")[3];
                    String correo_enrolamiento_ = reg.split("&")[4];
                    if (rut_enrol_.equals(rutFinal)) {
                        foto_back64_anterior = foto_back64_;
                        foto_back64_ = facial_vector;
                    }
                    bufferFileColaborador.append(cod_enrol_ + "&" + rut_enrol_ + "&" + id_barra_ + "&" + foto_back64_ + "&" + correo_enrolamiento_ + "¶");
                }
                tools.writeToFileConfig(bufferFileColaborador.toString(), getContext(), cod_enrol + ".croll");
            } else {
                // The per-person file is named after rutFinal, so after an online replacement it
                // is the file written a few lines above.
                String[] reg_colab = tools.readFromFileConfig(getContext(), rutFinal + ".croll").split("&");
                String cod_enrol_ = reg_colab[0];
                String rut_enrol_ = reg_colab[1];
                String id_barra_ = reg_colab[2];
                String foto_back64_ = reg_colab[3];
                String correo_enrolamiento_ = reg_colab[4];
                foto_back64_anterior = foto_back64_;
                fecha_enrol_simple = formattedDateSimple;
                bufferFileColaborador.append(cod_enrol_ + "&" + rut_enrol_ + "&" + id_barra_ + "&" + facial_vector + "&" + correo_enrolamiento_);
                tools.writeToFileConfig(bufferFileColaborador.toString(), getContext(), rutFinal + ".croll");
            }
        } catch (Exception ex) {
            tools.log_croll(getContext(), "EX:3334450981, Enrolamiento Error: " + ex.getMessage());
        }

        // The release is only posted, so it runs after this onDraw returns, and the writes below
        // do not use the tracker.
        ReleaseEnrollmentTracker();

        // The record appended to the enrolment log is id&date&template&name&thumbnail&previous
        // template, closed by "¶".
        tools.AppendToFileConfig(rutFinal + "&" + formattedDate + "&" + facial_vector + "&" + nombre_enrol + "&" + foto_back64 + "&" + foto_back64_anterior + "¶",
                getContext(), tools.getStringVar(R.string.ARCHIVO_ENROLADOS, getContext()));
        tools.SET_ULTIMA_ACTIVIDAD(getContext(), false);

        if (!TIPO_MARCACION.equals("FACENAME")) {
            try {
                tools.add_colaborador_archivo_principal(getContext(), false, rutFinal, cod_enrol, letra_enrol, nombre_enrol, fecha_enrol_simple, "NO");
            } catch (Exception ex) {
                tools.log_croll(getContext(), "EX:77114466288, Enrolamiento Error: " + ex.getMessage());
            }
        }

        // Leaves the enrolment screen, starting MainActivity from inside the current draw call.
        VolverAMenuMarcacion();
    }


    /**
     * Another entry point with the same face snapshot and area check. The save work goes to
     * ejecutarGuardadoEnrolamiento, either at once with a validated id or from the dialog's OK.
     */
    public void enrolar_new() {

        String COD_PAIS = tools.READ_CONFIG(mContext).get("COD_PAIS").toString();
        String txt_enrolamiento = tools.get_texto_enrol(COD_PAIS, mContext);

        // ── Verificar si la cara está dentro del área de enrolamiento ──
        // Si está fuera, no hacer nada
        faceLock.lock();
        FaceRectangle[] mFacePositionsThis = new FaceRectangle[1];
        mFacePositionsThis[0] = new FaceRectangle();
        mFacePositionsThis[0].x1 = mFacePositions[0].x1;
        mFacePositionsThis[0].y1 = mFacePositions[0].y1;
        mFacePositionsThis[0].x2 = mFacePositions[0].x2;
        mFacePositionsThis[0].y2 = mFacePositions[0].y2;
        long[] mIDsThis = new long[1];
        mIDsThis[0] = mIDs[0];
        faceLock.unlock();

        Object[] resp_params_optimo = tools.enEnrolamientoOptimo(mFacePositionsThis);
        boolean dentroDelArea = Boolean.parseBoolean(resp_params_optimo[0].toString());

        // A face outside the target area, or the zero box left when no face was found, ends the
        // call before any state changes.
        if (mFacePositionsThis[0] == null || !dentroDelArea) return;

        mTouchedID = mIDsThis[0];
        mTouchedIndex = 0;

        // A validated id skips the dialog. ejecutarGuardadoEnrolamiento still formats it with
        // tools.formatear_cedula.
        if (EnrolarActivity.mRutPreviamenteValidado != null && !EnrolarActivity.mRutPreviamenteValidado.isEmpty()){
            ejecutarGuardadoEnrolamiento(EnrolarActivity.mRutPreviamenteValidado, COD_PAIS);
            return;
        }

        // Same input limits as enrolar: text input capped at 15 characters.
        final EditText input = new EditText(mContext);
        input.setRawInputType(InputType.TYPE_CLASS_TEXT);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});

        AlertDialog dlg = new AlertDialog.Builder(mContext)
                .setMessage(Html.fromHtml(txt_enrolamiento))
                .setView(input)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The raw text goes straight to the save method, which quietly ignores
                        // empty or unformattable input.
                        String rutFinal = input.getText().toString();
                        ejecutarGuardadoEnrolamiento(rutFinal, COD_PAIS);
                    }
                }).setNegativeButton( tools.codPais.equals("US") ? "Cancel" : "Cancelar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Cancel resumes detection and restarts progress, as in enrolar.
                        mTouchedIndex = -1;
                        por_enrolamiento = 0;
                    }
                }).setCancelable(false).show();
    }

    /**
     * Runs the id lookup and the whole save sequence for an already captured mTouchedID. Unlike
     * enrolar it shows no messages, and each failed check just returns.
     */
    private void ejecutarGuardadoEnrolamiento(String codEnroling, String COD_PAIS) {
        // Empty input, a formatting failure or an unknown person all return without showing
        // anything.
        if (codEnroling.isEmpty()) return;

        try {
            // The formatted id replaces the input for every later lookup and write.
            codEnroling = tools.formatear_cedula(codEnroling, COD_PAIS);
        } catch (Exception ex) {
            return;
        }

        String TIPO_MARCACION = tools.READ_CONFIG(getContext()).get("TIPO_MARCACION").toString();
        boolean encontrado = false;
        String cod_enrol = "";
        String letra_enrol = "";
        String nombre_enrol = "";
        String rut_boletin_enrol = "";

        // Same collaborators-file match as in enrolar: field 0 against the id, fields 1 to 3 as
        // code, letter and name.
        try {
            String colab = tools.readFromFileConfig(getContext(), tools.getStringVar(R.string.ARCHIVO_COLABORADORES, getContext()));
            if (!colab.isEmpty()) {
                String reg_colab[] = colab.split("¶");
                for (String reg : reg_colab) {
                    if (reg.split("&")[0].equals(codEnroling)){
                        encontrado = true;
                        cod_enrol = reg.split("&")[1];
                        letra_enrol = reg.split("&")[2];
                        nombre_enrol = reg.split("&")[3];
                        break;
                    }
                }
            }
        } catch (Exception ex){
            tools.log_croll(getContext(), "EX:77114466288, Enrolamiento Error: " + ex.getMessage());
        }

        // Online fallback with the same positional array handling, including the id replacement
        // from index 2.
        if (!encontrado) {
            try {
                Object[] data_enrolamiento = new ws().verifica_rut_enrol_online(getContext(), codEnroling);
                if ( Boolean.parseBoolean(data_enrolamiento[0].toString()) ) {
                    try { letra_enrol = data_enrolamiento[4].toString(); }catch (Exception ex){}
                    nombre_enrol = data_enrolamiento[1].toString();
                    rut_boletin_enrol = data_enrolamiento[3].toString();
                    codEnroling = data_enrolamiento[2].toString();

                    tools.add_colaborador_archivo_principal(getContext(), false, codEnroling, "letra", letra_enrol, nombre_enrol, "", "NO");

                    StringBuilder bufferFile = new StringBuilder();
                    bufferFile.append(nombre_enrol + "&" + codEnroling + "&" + rut_boletin_enrol + "&&" + letra_enrol + "¶");

                    if (!bufferFile.toString().isEmpty()) {
                        tools.writeToFileConfig(bufferFile.toString(), getContext(), codEnroling + ".croll");
                    }
                    cod_enrol = "letra";
                    encontrado = true;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // An unresolved person ends here without any message, and the activity stays open.
        if (!encontrado) {
            // Si por error llegó a este punto sin enrolar, lo abortamos
            return;
        }

        Calendar c = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        SimpleDateFormat dateFormatSimple = new SimpleDateFormat("yyyyMMddHHmm:ss");
        String formattedDate = dateFormat.format(c.getTime());
        String formattedDateSimple = dateFormatSimple.format(c.getTime());

        // The name is set on the ID captured when enrolment started, with the same
        // lock/purge/unlock sequence.
        FSDK.LockID(mTracker, mTouchedID);
        FSDK.SetName(mTracker, mTouchedID, codEnroling);
        if (codEnroling.length() <= 0)
            FSDK.PurgeID(mTracker, mTouchedID);
        FSDK.UnlockID(mTracker, mTouchedID);

        mTouchedIndex = -1;
        mStopped = 1;
        mStopping = 1;

        // The tracker memory is sized first, then saved and Base64-encoded.
        long[] ptr = new long[1];
        FSDK.GetTrackerMemoryBufferSize(mTracker, ptr);
        byte[] memoryBuffer = new byte[(int) ptr[0]];
        FSDK.SaveTrackerMemoryToBuffer(mTracker, memoryBuffer);
        String facial_vector = Base64.encodeToString(memoryBuffer,Base64.DEFAULT);

        // The snapshot comes from the last decoded frame, and the image is freed whether or not
        // saving succeeds.
        FSDK.HImage Image = FaceSdkRuntime.LoadFrame(mRGBData, mImageWidth, mImageHeight, rotated);
        if (Image == null) {
            throw new IllegalStateException("No se pudo preparar la imagen de enrolamiento");
        }
        File imgFile = new File(tools.getStorageDir(getContext(), tools.getStringVar(R.string.DIR_IMG_MARCACIONES, getContext())).getAbsolutePath() + "/img_enrol.jpg");
        try {
            if (FSDK.SaveImageToFile(Image, imgFile.getAbsolutePath()) != FSDK.FSDKE_OK) {
                imgFile.delete();
                throw new IllegalStateException("No se pudo guardar la imagen de enrolamiento");
            }
        } finally {
            FSDK.FreeImage(Image);
        }

        Bitmap myBitmap_mini = tools.decodeSampledBitmapFromResource(imgFile.getAbsolutePath(), 100, 100);

        String foto_back64 = "";
        if (myBitmap_mini != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            myBitmap_mini.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] imageBytes_mini = baos.toByteArray();
            try { baos.close(); } catch (IOException e) { e.printStackTrace(); }
            foto_back64 = tools.convertByteArrayToString(imageBytes_mini);
        }
        String fecha_enrol_simple = "";
        String foto_back64_anterior = "";

        try {
            StringBuilder bufferFileColaborador = new StringBuilder();
            // Non-matching records are copied back as they are. Only the record whose field 1
            // equals the id is split and rebuilt with the new template in field 3.
            if (TIPO_MARCACION.equals("FACENAME")) {
                String colab = tools.readFromFileConfig(getContext(), cod_enrol + ".croll");
                String reg_colab[] = colab.split("¶");
                for (String reg : reg_colab) {
                    // Splitting once per record means a record with fewer than five fields throws.
                    // The catch logs it, and the file is then not rewritten.
                    String[] campos = reg.split("&");
                    if (campos[1].equals(codEnroling)) {
                        foto_back64_anterior = campos[3];
                        bufferFileColaborador.append(campos[0] + "&" + campos[1] + "&" + campos[2] + "&" + facial_vector + "&" + campos[4] + "¶");
                    } else {
                        // Unchanged records keep their original text, with the "¶" removed by
                        // split added back.
                        bufferFileColaborador.append(reg + "¶");
                    }
                }
                tools.writeToFileConfig(bufferFileColaborador.toString(), getContext(), cod_enrol + ".croll");
            } else {
                // Per-person mode replaces field 3 of the single record and keeps the old value as
                // the previous template for the log.
                String reg_colab[] = tools.readFromFileConfig(getContext(), codEnroling + ".croll").split("&");
                foto_back64_anterior = reg_colab[3];
                fecha_enrol_simple = formattedDateSimple;

                bufferFileColaborador.append(reg_colab[0] + "&" + reg_colab[1] + "&" + reg_colab[2] + "&" + facial_vector + "&" + reg_colab[4]);
                tools.writeToFileConfig(bufferFileColaborador.toString(), getContext(), codEnroling + ".croll");
            }
        } catch (Exception ex) {
            tools.log_croll(getContext(), "EX:3334450981, Enrolamiento Error: "+ex.getMessage() );
        }

        // The tracker release is posted before the log append and collaborator update, which do
        // not use it.
        ReleaseEnrollmentTracker();

        // The log record has the same six "&" fields and "¶" terminator as in the other enrol
        // methods.
        tools.AppendToFileConfig(codEnroling + "&" + formattedDate + "&" + facial_vector + "&" + nombre_enrol + "&" + foto_back64 + "&" + foto_back64_anterior + "¶", getContext(), tools.getStringVar(R.string.ARCHIVO_ENROLADOS, getContext()));
        tools.SET_ULTIMA_ACTIVIDAD(getContext(), false);

        if (!TIPO_MARCACION.equals("FACENAME")) {
            try {
                tools.add_colaborador_archivo_principal(getContext(), false, codEnroling, cod_enrol, letra_enrol, nombre_enrol, fecha_enrol_simple, "NO");
            } catch (Exception ex) {
                tools.log_croll(getContext(), "EX:77114466288, Enrolamiento Error: " + ex.getMessage());
            }
        }

        // Limpiar y Volver
        EnrolarActivity.mRutPreviamenteValidado = "";
        // The validated id is cleared just before leaving, so it is not reused by a later
        // enrolment.
        VolverAMenuMarcacion();
    }

    /**
     * Resets the tools screen flags so only the marking view is shown. It restarts MainActivity
     * with CLEAR_TOP and finishes the current activity, which needs this view's context to be an
     * Activity.
     */
    private void VolverAMenuMarcacion() {
        tools.muestra_inicio = false;
        tools.muestra_reconocimiento = false;
        tools.muestra_control_service = false;
        tools.muestra_control_task = false;
        tools.muestra_control_service_menu = false;
        tools.muestra_mantenimiento_menu = false;
        tools.muestra_limpieza_trenes = false;
        tools.muestra_control_de_ronda = false;
        // Of all these flags, only muestra_marca is true, and cual_viendo is set to "M".
        tools.muestra_marca = true;
        tools.cual_viendo="M";
        Context context = getContext();
        Intent mainIntent = new Intent(context, MainActivity.class);
        // CLEAR_TOP removes activities above an existing MainActivity, and finish closes this
        // screen as well.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(mainIntent);
        ((Activity) context).finish();
    }

    // Function responsible for decoding YUV colors to RGB format
    public static void decodeYUV420SP(byte[] rgba, byte[] yuv420sp, int width,
                                      int height) {
        // Luma takes the first width*height bytes. Interleaved chroma pairs follow, with V before
        // U, one pair per 2x2 block of pixels.
        final int frameSize = width * height;
        int y1192;
        int r, g, b, y, u, v;
        for (int j = 0, yp = 0; j < height; j++) {
            // each chroma row is shared by two luma rows
            int uvp = frameSize + (j >> 1) * width;
            int uPrev = 0;
            int vPrev = 0;
            for (int i = 0; i < width; i++, yp++) {
                // Luma below 16 is clamped to 0, so values from 0 to 16 all map to black.
                y = (0xff & ((int) yuv420sp[yp])) - 16;
                if (y < 0)
                    y = 0;
                // Even columns read a fresh V,U pair. The odd column after it reuses that pair
                // through uPrev and vPrev.
                if ((i & 1) == 0) {
                    v = (0xff & yuv420sp[uvp++]) - 128;
                    u = (0xff & yuv420sp[uvp++]) - 128;
                    uPrev = u;
                    vPrev = v;
                } else {
                    u = uPrev;
                    v = vPrev;
                }

                // The products are fixed-point values with 10 fractional bits, which the shift by
                // 10 below removes. For example, y=235 with neutral chroma gives 219*1192=261048,
                // and 261048>>10=254.
                y1192 = 1192 * y;
                r = (y1192 + 1634 * v);
                g = (y1192 - 833 * v - 400 * u);
                b = (y1192 + 2066 * u);

                // The upper bound 262143 is 2^18-1, so after the shift each channel is at most 255
                // and never wraps when cast to a byte.
                r = r < 0 ? 0 : (r > 262143 ? 262143 : r);
                g = g < 0 ? 0 : (g > 262143 ? 262143 : g);
                b = b < 0 ? 0 : (b > 262143 ? 262143 : b);
                // Each pixel takes three bytes in R, G, B order at index yp*3. No alpha byte is
                // written, despite the parameter name rgba.
                rgba[yp*3] = (byte)((r >> 10) & 0xff);
                rgba[yp*3+1] = (byte)((g >> 10) & 0xff);
                rgba[yp*3+2] = (byte)((b >> 10) & 0xff);
            }
        }
    }
}
