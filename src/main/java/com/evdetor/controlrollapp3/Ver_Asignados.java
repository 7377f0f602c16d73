/*
 * Shows a diagnostics screen with two text views. One holds configuration values, a shortened push
 * token, a masked key and GPS provider state, and is built once in onCreate. The other holds a
 * live log refreshed from MiniLog every five seconds while the activity is resumed. The push token
 * arrives later through an asynchronous listener that patches its line in place. Buttons empty the
 * log file, clear the correlative and communication-state files, or store the preferred location
 * provider in gps_provider_set.croll, which is read back the next time onCreate runs.
 */
package com.evdetor.controlrollapp3;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class Ver_Asignados extends Activity
{

    /**
     * Created while the activity is constructed on the main thread, so its posted runnables run on
     * the main looper, where views may be touched.
     */
    private Handler handler = new Handler();

    /**
     * Self-rescheduling refresh task; a new instance is created in every onResume, and it is
     * removed from the handler in onPause, onStop and onDestroy.
     */
    private Runnable logUpdater;

    @Override
    public void onBackPressed()
    {
        finish();
    }

    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.ver_asignados);

        final View contentView = findViewById(android.R.id.content);

        // Pads the root content by the system bar and display cutout insets so the screen is not
        // drawn under them; the insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(contentView, (v, insets) -> {
            Insets systemBars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars() |
                            WindowInsetsCompat.Type.displayCutout()
            );
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        try
        {
            String dir_templates_cod = tools.getStringVar(R.string.DIR_TEMPLATES, this);
            tools.getStorageDir(this,dir_templates_cod );
            StringBuilder sb_log = new StringBuilder();

            TextView textView = findViewById(R.id.textView3);
            textView.setMovementMethod(new ScrollingMovementMethod());

            // Held in an AtomicReference because the completion lambda must assign it, while the
            // locals it captures must be effectively final.
            AtomicReference<String> tokenID = new AtomicReference<>("");

            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task ->
            {
                if (!task.isSuccessful())
                {
                    Log.w("FCM", "Fetching FCM registration token failed", task.getException());
                    return;
                }

                // ✅ EL TOKEN REAL AQUÍ
                tokenID.set(task.getResult());
                Log.d("FCM Token", tokenID.get());
                // The token arrives after the text below is set, so its line is filled in here.
                textView.setText(textView.getText().toString().replace("-TOKEN PUSH: \n", "-TOKEN PUSH: " + tokenID.get().substring(0, 50) + "\n"));
            });

            // A missing key or a non-numeric value throws here and jumps to the catch, which
            // leaves the text view and all buttons unset.
            Map map_config = tools.READ_CONFIG(Ver_Asignados.this);

            int TS_INACTIVIDAD_ENVIO_MARCA =   Integer.parseInt( map_config.get("TS_INACTIVIDAD_ENVIO_MARCA").toString());
            int TS_CONSULTA_SERVIDOR =   Integer.parseInt( map_config.get("TS_CONSULTA_SERVIDOR").toString());
            String KEY_LUXAND =   map_config.get("KEY_LUXAND_SDK").toString();

            sb_log.append("DATOS CONFIG:\n");
            sb_log.append("-TS_INACTIVIDAD_ENVIO_MARCA: "+TS_INACTIVIDAD_ENVIO_MARCA +" \n");
            sb_log.append("-TS_CONSULTA_SERVIDOR: "+TS_CONSULTA_SERVIDOR +"\n");
            // The token is normally still empty here, so this line reads exactly "-TOKEN PUSH: "
            // plus a newline; the listener above searches for that exact text, so both formats
            // must stay in step.
            sb_log.append("-TOKEN PUSH: " + (!tokenID.get().isEmpty() ? tokenID.get().substring(0, 50) : "") + "\n");
            // Masks the key to its first and last ten characters: a 30-character key shows
            // characters 1-10, "...", then 21-30, while a six-character key appears whole on both
            // sides.
            sb_log.append("-KEY: "+KEY_LUXAND.substring(0, Math.min(KEY_LUXAND.length(), 10)) + "..." + KEY_LUXAND.substring(KEY_LUXAND.length() - Math.min(KEY_LUXAND.length(), 10)) +"\n");
            sb_log.append("\n");

            sb_log.append("\n-Últ. Provider GPS Utilizado: "+ tools.geo_provider_utilizado);

            String gps_provider_set =   tools.readFromFileConfig(this, "gps_provider_set.croll");

            // An empty value is shown as BestProvider, the same value that btn_best stores.
            sb_log.append("\n-GPS Provider Set: "+ (gps_provider_set.isEmpty() ? "BestProvider" : gps_provider_set));

            sb_log.append("\n-providerGPSEnable: "+ tools.providerGPSEnable);
            sb_log.append("\n-providerNetworkEnable: "+ tools.providerNetworkEnable);

            textView.setText(sb_log.toString());

            Button btn_del_log = findViewById(R.id.btn_del_log);
            btn_del_log.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    tools.writeToFileConfig("", Ver_Asignados.this, tools.getStringVar(R.string.ARCHIVO_LOG,Ver_Asignados.this));
                }
            });

            Button btn_rest_ec = findViewById(R.id.btn_rest_ec);
            btn_rest_ec.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    // Reads the correlative file before clearing it, so its previous content
                    // survives in the log entry written afterwards.
                    String dataCorr = tools.readFromFileConfig(Ver_Asignados.this, tools.getStringVar(R.string.ARCHIVO_CORRELATIVO,Ver_Asignados.this));

                    tools.writeToFileConfig("",Ver_Asignados.this, tools.getStringVar(R.string.ARCHIVO_CORRELATIVO,Ver_Asignados.this));
                    tools.writeToFileConfig("", Ver_Asignados.this, tools.getStringVar(R.string.ARCHIVO_EC,Ver_Asignados.this)); //Limpiar el archivo de estados de comunicación

                    tools.log_croll(Ver_Asignados.this, "EX:1684164 (Rest EC)- Dato Archivo CORR: "+dataCorr);
                }
            });

            Button btn_best = findViewById(R.id.btn_best);
            btn_best.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    // Stores only the preference; the text view shows the new value after onCreate
                    // runs again.
                    tools.writeToFileConfig("BestProvider",Ver_Asignados.this, "gps_provider_set.croll");
                }
            });

            Button btn_gps_only = findViewById(R.id.btn_gps_only);
            btn_gps_only.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    tools.writeToFileConfig("gps",Ver_Asignados.this, "gps_provider_set.croll");
                }
            });


            Button btn_net_only = findViewById(R.id.btn_net_only);
            btn_net_only.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    tools.writeToFileConfig("network",Ver_Asignados.this, "gps_provider_set.croll");
                }
            });
        }

        catch (Exception ex)
        {
            // Exceptions are only logged, and the screen stays open with whatever was set before
            // the failure.
            tools.log_croll(Ver_Asignados.this, "EX:2224185515-" + ex.getMessage());
        }

    }

    /**
     * Rebuilds the live log text from scratch on each call, prefixing every MiniLog line with a
     * marker and also echoing it to Logcat, so Logcat receives the whole log again on every
     * refresh.
     */
    public void logCorriendo()
    {
        StringBuilder sb_log = new StringBuilder();

        sb_log.append("\n\n\nLOG En Tiempo Real:\n");

        for (String linea : MiniLog.getLog())
        {
            sb_log.append("♦" + linea + "\n");
            Log.d("APP_LOG", linea);
        }

        TextView logTxt = findViewById(R.id.logCorriendo);
        logTxt.setMovementMethod(new ScrollingMovementMethod());
        logTxt.setText(sb_log.toString());
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        handler.removeCallbacks(logUpdater);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // A fresh runnable posts itself immediately on each resume, then repeats every 5 seconds;
        // onPause removes it, so no refresh runs while the activity is out of the foreground.
        logUpdater = new Runnable()
        {
            @Override
            public void run()
            {
                logCorriendo();
                handler.postDelayed(this, 5000); // 5000ms = 5s
            }
        };
        handler.post(logUpdater);
    }
    @Override
    protected void onPause()
    {
        super.onPause();
        handler.removeCallbacks(logUpdater);
    }
    @Override
    protected void onStop()
    {
        super.onStop();
        handler.removeCallbacks(logUpdater);
    }
}
