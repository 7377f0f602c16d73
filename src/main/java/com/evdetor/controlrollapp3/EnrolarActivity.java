/*
 * Runs the face enrolment screen. onCreate reads the validated RUT from the Intent, sets up a
 * full-screen portrait window, and asks FaceSdkRuntime to prepare the SDK in the background. When
 * the callback returns a tracker on the main thread, it builds the drawing overlay and the camera
 * preview, applies the tracker parameters and lays out the screen. onPause and onResume toggle the
 * overlay's stop flags, and onDestroy hands the tracker back for release.
 */
package com.evdetor.controlrollapp3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.luxand.FSDK;

public class EnrolarActivity extends Activity

{

    private boolean mIsFailed = false;
    /**
     * Holds the display's scaled density, read in onCreate and kept in a public static field.
     */
    public static float sDensity = 1.0f;
    private ProcessImageAndDrawResults_enrol mDraw;
    private Preview_enrol mPreview;
    private String database = "enrol_gen.dat";
    /**
     * Static, so it keeps the last value between activity instances; onCreate always overwrites
     * it, with "" when the extra is missing.
     */
    public static String mRutPreviamenteValidado = ""; // RUT recibido en el Intent

    /**
     * Shows message and finishes the activity when Ok is pressed.
     */
    public void showErrorAndBack(String message)
    {
        // Tapping Ok finishes the activity, returning to the previous screen.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton("Ok", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        }).show();
    }

    public void showMessage(String s)
    {
        // Not cancelable, so the user must tap Ok, which only closes the dialog.
        new AlertDialog.Builder(this).setMessage(s).setPositiveButton("Ok", new DialogInterface.OnClickListener()
        {
            // do nothing
            public void onClick(DialogInterface dialog, int which) {
            }
        }).setCancelable(false).show();
    }

    public void resetTrackerParameters()
    {
        int[] errpos = new int[1];
        // Applies the tracker parameter string from resources; a nonzero errpos[0] means the SDK
        // rejected it, and the screen shows the error and closes. mDraw must already hold a
        // tracker.
        String s = getResources().getString(R.string.luxand_TrackerMultipleParameters);
        FSDK.SetTrackerMultipleParameters(mDraw.mTracker, s, errpos);
        if (errpos[0] != 0)
        {
           showErrorAndBack("Error N° "+errpos[0]+" to reset parameters FACEID. (Cod. 666159655)");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sDensity = getResources().getDisplayMetrics().scaledDensity;

        // Recuperar RUT enviado en el Intent
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("RUT_PREVIAMENTE_VALIDADO"))
        {
            mRutPreviamenteValidado = intent.getStringExtra("RUT_PREVIAMENTE_VALIDADO");
        }
        else {
            mRutPreviamenteValidado = "";
        }

        // Requesting a window feature must happen before any content is added or the decor is
        // installed; setContentView only runs later, in the Prepare callback.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        View root = findViewById(android.R.id.content);
        // Pads the content root by the system bar and display cutout insets, so the overlays are
        // not drawn under them.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // force portrait

        // The callback runs on the main thread after activation, initialisation and tracker
        // creation on the SDK executor. If the activity is already closing by then, the new
        // tracker is released and nothing is built.
        FaceSdkRuntime.Prepare(this, (initStatus, tracker) -> {
            if (isFinishing() || isDestroyed()) {
                FaceSdkRuntime.ReleaseTracker(tracker);
                return;
            }
            // Any failure status or a missing tracker ends the screen through showErrorAndBack.
            if (initStatus != FSDK.FSDKE_OK || tracker == null) {
                showErrorAndBack("No se pudo iniciar el enrolamiento (" + initStatus + "). Intente nuevamente.");
                return;
            }
            // If an overlay already exists, its tracker is released before being replaced, so no
            // tracker is left held.
            if (mDraw != null) {
                FaceSdkRuntime.ReleaseTracker(mDraw.mTracker);
                mDraw.mTracker = null;
            }
            // The overlay must receive its tracker before the preview is built and
            // resetTrackerParameters runs, because both depend on it.
            mDraw = new ProcessImageAndDrawResults_enrol(this);
            mDraw.mTracker = tracker;
            mPreview = new Preview_enrol(this, mDraw);
            resetTrackerParameters();
            ShowEnrollmentView(); // Mostrar la vista de enrolamiento
        });
    }

    private void ShowEnrollmentView()
    {
        // Layers are stacked in call order: the preview first, then the detection overlay, then
        // the title band, then the bottom block. Each later view draws over the earlier ones.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        setContentView(mPreview);
        addContentView(mDraw, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));


        //****** OCULTAR EL LOADING ENROL ******
        tools.hide_loading();
        // Fills the screen; the title TextView uses top gravity, so it stays at the top edge.
        LinearLayout ll_enrol = new LinearLayout(this);
        ll_enrol.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));

        //Agregar título Controlrol
        tools.txt_tit_enrol = new TextView(this);
        LinearLayout.LayoutParams txtParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        txtParams.gravity = Gravity.TOP; // Alinea el TextView arriba
        tools.txt_tit_enrol.setLayoutParams(txtParams);

        tools.txt_tit_enrol.setBackgroundColor(Color.BLACK);
        tools.txt_tit_enrol.setTextColor(Color.GREEN);
        tools.txt_tit_enrol.setTextSize(23);

        tools.txt_tit_enrol.setTypeface(null, Typeface.BOLD);
        tools.txt_tit_enrol.setGravity(Gravity.CENTER);  // Alinea el texto centrado
        tools.txt_tit_enrol.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);


        // tools keeps a reference to this TextView, so code elsewhere can change the title text
        // later.
        tools.txt_tit_enrol.setText(tools.textFlotanteEnrol());

        tools.txt_tit_enrol.setVisibility(View.VISIBLE);
        ll_enrol.addView(tools.txt_tit_enrol);

        //Agregar el título a la vista
        addContentView(ll_enrol, new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));

        // A vertical full-screen layout with bottom gravity stacks the recommendations and logo
        // against the bottom edge.
        LinearLayout ll_cab = new LinearLayout(this);
        ll_cab.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));

        ll_cab.setOrientation(LinearLayout.VERTICAL);
        ll_cab.setGravity(Gravity.BOTTOM);

        // These layout params are shared by both recommendation TextViews.
        LinearLayout.LayoutParams parametros = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        parametros.gravity = Gravity.BOTTOM;

        //Agregar Recomendacion
        TextView txt_Reco = new TextView(this);
        txt_Reco.setLayoutParams(parametros);
        // Only the country code "US" gives English; any other value gives Spanish.
        txt_Reco.setText(tools.codPais.equals("US") ? "Recommendations" : "Recomendaciones");
        txt_Reco.setTextSize(11);
        txt_Reco.setTextColor(Color.GREEN);
        ll_cab.addView(txt_Reco);

        //Agregar Recomendacion
        TextView txt_content_Reco = new TextView(this);
        txt_content_Reco.setLayoutParams(parametros);
        // Html.fromHtml ignores the "\n" characters, so the <br/> tags make the line breaks. The
        // three trailing breaks leave space above the logo.
        txt_content_Reco.setText(Html.fromHtml(tools.codPais.equals("US") ?
            "1) Enroll without Glasses or Masks.\n<br/>"+
            "2) You must see your face clearly (no shadows).\n<br/>"+
            "3) Don't move until the notice.<br/><br/><br/>"
            :
            "1) Enrolate sin Gafas ni Tapabocas.\n<br/>"+
            "2) Debes ver tu rostro Claramente (sin sombras).\n<br/>"+
            "3) No te muevas cuando se te indique.<br/><br/><br/>"));

        txt_content_Reco.setTextSize(13);
        txt_content_Reco.setTextColor(Color.WHITE);
        ll_cab.addView(txt_content_Reco);

        //Logo Evdetor
        ImageView imagenLogo = new ImageView(this);
        LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        imgParams.gravity = Gravity.BOTTOM; // Alinea el ImageView abajo
        imagenLogo.setLayoutParams(imgParams);
        imagenLogo.setImageDrawable(getResources().getDrawable(R.drawable.logo));
        ll_cab.addView(imagenLogo);

        addContentView(ll_cab, new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onPause() {
        super.onPause();

        // Sets both stop flags, so the overlay stops processing frames while the activity is not
        // visible.
        pauseProcessingFrames();
    }

	@Override
    public void onResume() {
        super.onResume();
        // When mIsFailed is set, frame processing is left paused.
        if (mIsFailed)	return;
        
        resumeProcessingFrames();
    }
    
    @Override
    protected void onDestroy() {
        // Sets the stop flag before the release is queued. The tracker is freed later on the SDK
        // executor, and mTracker is set to null here.
        if (mDraw != null) {
            mDraw.mStopping = 1;
            FaceSdkRuntime.ReleaseTracker(mDraw.mTracker);
            mDraw.mTracker = null;
        }
        super.onDestroy();
    }

	private void pauseProcessingFrames() 
    {
        if (mDraw != null) 
        {
            mDraw.mStopping = 1;
            mDraw.mStopped = 1;
        }
    }

	private void resumeProcessingFrames() {
        // Frames restart only when a tracker exists; before Prepare has delivered one, resuming
        // has no effect.
        if (mDraw != null && mDraw.mTracker != null) {
            mDraw.mStopped = 0;
            mDraw.mStopping = 0;
        }
    }
}
