/*
 * Settings screen for location and version status. onCreate inflates config_app, pads the content
 * for the system bars, fills in the location explanation, wires the buttons, and loads the saved
 * meter and minute limits into their fields. Settings are stored as text in .croll files through
 * tools.writeToFileConfig and read back with tools.readFromFileConfig. Live location state comes
 * from static fields on tools, and the version button hands off to VersionActivityGate, which
 * reports its result in an alert.
 */
package com.evdetor.controlrollapp3;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class ConfigApp extends Activity {

    /**
     * Shows a fixed HTML explanation of the location API in txt_provedor_gps. Both branches use
     * the same text and differ only in which Html.fromHtml overload they call. The flags overload
     * exists from API 24 (N), and older devices use the one-argument form.
     */
    public void setExplicacionGPS(){

        TextView txt_provedor_gps;

        // Must run after setContentView, or findViewById returns null.
        txt_provedor_gps = findViewById(R.id.txt_provedor_gps);

        String texto;

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

             texto = "<b>¿Qué API de ubicación utiliza la aplicación?</b><br>" +
                    "La aplicación utiliza la <b>API de Ubicación de Google Play Services (Fused Location Provider)</b>.<br><br>" +

                    "<b>¿Qué significa esto?</b><br>" +
                    "• <b>Más precisa:</b> combina varias fuentes (GPS, Wi‑Fi, red celular y sensores del teléfono).<br>" +
                    "• <b>Menor consumo de batería:</b> selecciona automáticamente la fuente más eficiente.<br>" +
                    "• <b>Funcionamiento continuo:</b> actualiza la ubicación en tiempo real mientras el dispositivo se mueve.<br>" +
                    "• <b>Compatible con todos los modos de ubicación</b> del teléfono (Alta precisión, Ahorro de batería, Solo dispositivo).<br><br>" +

                    "<b>¿Qué necesita el usuario?</b><br>" +
                    "• Mantener activada la <b>Ubicación</b> del teléfono.<br>" +
                    "• Conceder permisos de <b>ubicación</b> a la aplicación.<br>" +
                    "• No es necesario elegir entre GPS o red; la API se encarga automáticamente de usar la mejor opción.";



            txt_provedor_gps.setText(Html.fromHtml(texto,Html.FROM_HTML_MODE_LEGACY));

        } else {

            texto = "<b>¿Qué API de ubicación utiliza la aplicación?</b><br>" +
                    "La aplicación utiliza la <b>API de Ubicación de Google Play Services (Fused Location Provider)</b>.<br><br>" +

                    "<b>¿Qué significa esto?</b><br>" +
                    "• <b>Más precisa:</b> combina varias fuentes (GPS, Wi‑Fi, red celular y sensores del teléfono).<br>" +
                    "• <b>Menor consumo de batería:</b> selecciona automáticamente la fuente más eficiente.<br>" +
                    "• <b>Funcionamiento continuo:</b> actualiza la ubicación en tiempo real mientras el dispositivo se mueve.<br>" +
                    "• <b>Compatible con todos los modos de ubicación</b> del teléfono (Alta precisión, Ahorro de batería, Solo dispositivo).<br><br>" +

                    "<b>¿Qué necesita el usuario?</b><br>" +
                    "• Mantener activada la <b>Ubicación</b> del teléfono.<br>" +
                    "• Conceder permisos de <b>ubicación</b> a la aplicación.<br>" +
                    "• No es necesario elegir entre GPS o red; la API se encarga automáticamente de usar la mejor opción.";

            txt_provedor_gps.setText(Html.fromHtml(texto));

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below.
        setContentView(R.layout.config_app);

        final View content = findViewById(android.R.id.content);
        // Pads the root content by the system bars and display cutout so controls are not drawn
        // under them. The insets are returned unchanged so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(content, (v, insets) -> {
            final Insets systemInsets = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars()
                            | WindowInsetsCompat.Type.displayCutout());
            v.setPadding(systemInsets.left, systemInsets.top, systemInsets.right,
                    systemInsets.bottom);
            return insets;
        });

        setExplicacionGPS();

        final Button btnCheckVersionActivity = findViewById(R.id.btn_check_version_activity);

        btnCheckVersionActivity.setOnClickListener(v -> {
            // The button stays disabled while the check is pending, so repeated taps cannot start
            // overlapping checks.
            btnCheckVersionActivity.setEnabled(false);
            VersionActivityGate.CheckAsync(this, result -> {
                // The callback can arrive after the screen has closed. Returning early avoids
                // re-enabling a button or showing an alert on a finishing or destroyed activity.
                if (isFinishing() || isDestroyed()) {
                    return;
                }

                btnCheckVersionActivity.setEnabled(true);

                final String message;
                // ACTIVE, SUSPENDED and UNLINKED get specific messages, and any other result falls
                // to the default message.
                switch (result) {
                    case ACTIVE:
                        message = "Versión activa. Comunicaciones habilitadas.";
                        break;
                    case SUSPENDED:
                        message = "Versión suspendida. Comunicaciones bloqueadas.";
                        break;
                    case UNLINKED:
                        message = "Dispositivo sin código de cliente. Vincúlelo para consultar.";
                        break;
                    default:
                        message = "No se pudo verificar la versión. Comunicaciones habilitadas provisionalmente.";
                        break;
                }

                tools.showAlert("Estado de la versión", message, this);
            });
        });

        final Button btn_best = findViewById(R.id.btn_best);
        btn_best.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Each provider button stores its choice as text in gps_provider_set.croll, the
                // file setConfigGPSText reads, then refreshes the status text and confirms. The
                // values written are BestProvider, gps and network.
                tools.writeToFileConfig("BestProvider",ConfigApp.this,"gps_provider_set.croll");
                setConfigGPSText();
                tools.showAlert("","Best Provider configurado correctamente.",ConfigApp.this);
            }
        });

        final Button btn_gps_only = findViewById(R.id.btn_gps_only);
        btn_gps_only.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                tools.writeToFileConfig("gps",ConfigApp.this,"gps_provider_set.croll");
                setConfigGPSText();
                tools.showAlert("","GPS Provider configurado correctamente.",ConfigApp.this);
            }
        });

        final Button btn_net_only = findViewById(R.id.btn_net_only);
        btn_net_only.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                tools.writeToFileConfig("network",ConfigApp.this,"gps_provider_set.croll");
                setConfigGPSText();
                tools.showAlert("","Network Provider configurado correctamente.",ConfigApp.this);
            }
        });


        final Button btn_save_presicion = findViewById(R.id.btn_save_presicion);
        btn_save_presicion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // An empty field is saved as 0. Otherwise the text is parsed as an int and written
                // back as its decimal string, so "050" is stored as "50".
                EditText input_precision = findViewById(R.id.input_precision);
                tools.writeToFileConfig((String.valueOf(input_precision.getText().toString().isEmpty() ? 0 : Integer.parseInt(input_precision.getText().toString()))),ConfigApp.this,"metros_ubicacion.croll");

                EditText input_antiguedad = findViewById(R.id.input_antiguedad);
                tools.writeToFileConfig((String.valueOf(input_antiguedad.getText().toString().isEmpty() ? 0 : Integer.parseInt(input_antiguedad.getText().toString()))),ConfigApp.this,"minutos_ubicacion.croll");

                // Zeroes the shared current coordinates in tools once the new limits are stored.
                tools.geo_latitud_actual = 0;
                tools.geo_longitud_actual = 0;

                tools.showAlert("","Cambios guardados correctamente.",ConfigApp.this);

            }
        });



        // Saved values are read back when the screen opens, and a missing or empty value shows as
        // 0 in its field.
        String metros = tools.readFromFileConfig(this,"metros_ubicacion.croll");
        String minutos = tools.readFromFileConfig(this,"minutos_ubicacion.croll");

        int metrosInt = metros.isEmpty() ? 0 : Integer.parseInt(metros);
        int minutosInt = minutos.isEmpty() ? 0 : Integer.parseInt(minutos);

        EditText input_precision = findViewById(R.id.input_precision);
        // The null checks allow a layout without these fields.
        if (input_precision != null) {
            input_precision.setText(String.valueOf(metrosInt));
        }

        EditText input_antiguedad = findViewById(R.id.input_antiguedad);
        if (input_antiguedad != null) {
            input_antiguedad.setText(String.valueOf(minutosInt));
        }

    }

    public void setConfigGPSText()
    {

        // Builds four status lines from the shared tools fields and the saved provider choice.
        // Within this class it runs only after a provider button is pressed.
        String provider_utilizado =  tools.geo_provider_utilizado;

        String provider_configurado = tools.readFromFileConfig(this,"gps_provider_set.croll");

        String finalLocationStatus = "";
        finalLocationStatus += "\n- Últ. Provider GPS Utilizado: "+provider_utilizado;

        // An empty saved choice is shown as BestProvider, so a device where no provider button was
        // ever pressed shows BestProvider here.
        finalLocationStatus += "\n- GPS Provider Configurado: "+(provider_configurado.isEmpty()?"BestProvider":provider_configurado);

        finalLocationStatus += "\n- Provider GPS Enable: "+tools.providerGPSEnable;
        finalLocationStatus += "\n- Provider Network Enable: "+tools.providerNetworkEnable;

        TextView tv_gps = findViewById(R.id.txt_gps);
        // ScrollingMovementMethod lets the text scroll inside the view when it is taller than the
        // view.
        tv_gps.setMovementMethod(new ScrollingMovementMethod());
        tv_gps.setText(finalLocationStatus);
    }

}
