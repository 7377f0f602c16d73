/*
 * Reads a QR code with the camera and then does one of three things, chosen by the "tipo" extra
 * the screen was opened with: it records a round checkpoint, validates a point or continuity code
 * online, or hands the raw code back to the main screen. onCreate reads the extras and builds the
 * scanner view, onResume and onPause drive StartScanner and StopScanner, and the scanner view
 * calls handleResult for each decoded code. Boolean fields shared by these methods track
 * foreground state, whether a camera was requested and whether one is still opening, so a camera
 * that arrives too late is released rather than used.
 */
package com.evdetor.controlrollapp3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.zxing.Result;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class scan_qr extends Activity implements ZXingScannerView.ResultHandler {
    private ZXingScannerView mScannerView;
    private ImageView flashButton;
    /**
     * Scan mode from the "tipo" extra. It stays empty when the activity starts without extras, and
     * in that case StartScanner picks the front camera.
     */
    private String tipo_marca_param = "";
    /**
     * Round id from the extras. The value -1 makes handleResult accept any point that has a name,
     * instead of matching one expected point.
     */
    private int id_ronda_param = 0;
    /**
     * Expected point id. A round mark is accepted only when this equals the code's third field and
     * emp_param equals its second.
     */
    private int id_punto_param = 0;
    private int emp_param = 0;
    /**
     * Copied into the recorded point line, between the empty field and the location provider.
     */
    private int oby = 0;
    /**
     * TASK mode values, echoed back to the main screen together with the raw code.
     */
    private int id_control_txt_task = 0;
    private int emp_act = 0;
    private int id_act = 0;
    tools2025 tools2025 = new tools2025();
    private boolean CapturaImg = false;
    /**
     * True between onResume and onPause. Camera callbacks read it to learn whether the activity is
     * still in the foreground.
     */
    private boolean scannerResumed = false;
    /**
     * True from StartScanner until StopScanner. A camera that arrives while this is false is no
     * longer wanted and gets released.
     */
    private boolean cameraRequested = false;
    /**
     * True from startCamera until setupCameraPreview runs. During this window StopScanner skips
     * stopCamera and StartScanner refuses to start a second open.
     */
    private boolean cameraOpening = false;
    /**
     * Mirrors the torch state set on the scanner view. It is reset to off whenever a new camera is
     * requested.
     */
    private boolean flashOn = false;
    /**
     * True only once setupCameraPreview has received a non-null camera. The flash button ignores
     * taps until then.
     */
    private boolean cameraReady = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.scan_qr);
            // Pads the content by the system bar and cutout insets, so the title and preview are
            // not drawn beneath them.
            ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (contentView, windowInsets) -> {
                Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()
                        | WindowInsetsCompat.Type.displayCutout());
                contentView.setPadding(insets.left, insets.top, insets.right, insets.bottom);
                return windowInsets;
            });
            tools.hide_loading();

            Bundle extras = getIntent().getExtras();

            TextView title_text = findViewById(R.id.titulo_qr);
            if (extras != null) {
                tipo_marca_param = extras.getString("tipo");

                // Round mode needs all four numeric extras. parseInt throws on a missing or
                // non-numeric one, and the outer catch then logs the error and closes the
                // activity.
                if (tipo_marca_param.equals("RONDA")) {
                    id_ronda_param = Integer.parseInt(extras.getString("id_ronda"));
                    id_punto_param = Integer.parseInt(extras.getString("id_punto"));
                    emp_param = Integer.parseInt(extras.getString("emp"));
                    oby = Integer.parseInt(extras.getString("oby"));
                    CapturaImg = true;
                    // The title language follows the country code: "US" gets English text and any
                    // other code gets Spanish.
                    if(tools.codPais.equals("US")) {
                        title_text.setText("Scan QR Code");
                    }else{
                        title_text.setText("Escanee Código QR");
                    }
                    title_text.setVisibility(View.VISIBLE);
                }else if(tipo_marca_param.equals("vinculacion")){
                    if(tools.codPais.equals("US")) {
                        title_text.setText("Scan Linkage QR Code");
                    }else{
                        title_text.setText("Escanee Código QR de Vinculación");
                    }
                    title_text.setVisibility(View.VISIBLE);
                }else if(tipo_marca_param.equals("VALIDA_PUNTO")){
                    if(tools.codPais.equals("US")) {
                        title_text.setText("Scan QR Code");
                    }else{
                        title_text.setText("Escanee Código QR");
                    }
                    title_text.setVisibility(View.VISIBLE);
                }else if(tipo_marca_param.equals("CONTINUIDAD_OP")){
                    if(tools.codPais.equals("US")) {
                        title_text.setText("Scan QR Code");
                    }else{
                        title_text.setText("Continuidad Operativa");
                    }
                    title_text.setVisibility(View.VISIBLE);
                }else if (tipo_marca_param.equals("TASK")){
                    id_control_txt_task = Integer.parseInt(extras.getString("idinput"));
                    emp_act = Integer.parseInt(extras.getString("emp_act"));
                    id_act = Integer.parseInt(extras.getString("id_act"));
                }else{
                    if(tools.codPais.equals("US")) {
                        title_text.setText("Scan QR Code");
                    }else{
                        title_text.setText("Escanee Código QR");
                    }
                    title_text.setVisibility(View.VISIBLE);
                }
            }

            // Subclass of the scanner view that intercepts the camera hand-off, so the
            // pending-open state is settled before any preview is built.
            mScannerView = new ZXingScannerView(this) {
                @Override
                public void setupCameraPreview(Camera camera) {
                    // The open has ended either way, so from here on StopScanner may call
                    // stopCamera again.
                    cameraOpening = false;
                    // Example: if onPause and then onResume happen while the camera is still
                    // opening, scannerResumed ends up true but cameraRequested false, because
                    // StartScanner refused to start while cameraOpening was set. This camera is
                    // then released, the view is stopped and StartScanner asks for a fresh camera.
                    if (!scannerResumed || !cameraRequested) {
                        if (camera != null) {
                            try {
                                camera.release();
                            } catch (RuntimeException releaseException) {
                                Log.e("EvdeTorQR", "No se pudo liberar la camara pendiente", releaseException);
                            }
                        }
                        StopScanner();
                        if (scannerResumed) {
                            StartScanner();
                        }
                        return;
                    }
                    try {
                        super.setupCameraPreview(camera);
                        cameraReady = camera != null;
                        // The button toggles between exactly torch and off, so it is enabled only
                        // when the camera lists both modes.
                        List<String> flashModes = cameraReady
                                ? camera.getParameters().getSupportedFlashModes()
                                : null;
                        flashButton.setEnabled(
                                cameraReady
                                        && flashModes != null
                                        && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)
                                        && flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)
                        );
                    } catch (RuntimeException setupException) {
                        // A failure here leaves no usable preview, so the camera is stopped.
                        // Nothing retries it until the next onResume or restartScanner.
                        Log.e("EvdeTorQR", "No se pudo preparar la cámara", setupException);
                        StopScanner();
                    }
                }
            };
            LinearLayout preview = findViewById(R.id.cont_qr);
            preview.addView(mScannerView);

            mScannerView.setResultHandler(this);

            flashButton = findViewById(R.id.btn_flash);
            // Stays disabled until setupCameraPreview confirms a camera with torch support.
            flashButton.setEnabled(false);
            flashButton.setOnClickListener(view -> {
                // Ignores taps while paused or before a camera is ready, which also covers the
                // time while a camera is still opening.
                if (!scannerResumed || !cameraReady) {
                    return;
                }
                try {
                    // The new state is stored only after setFlash returns, so a throwing call
                    // leaves flashOn and the icon unchanged.
                    boolean nuevoEstadoFlash = !flashOn;
                    mScannerView.setFlash(nuevoEstadoFlash);
                    flashOn = nuevoEstadoFlash;
                    flashButton.setImageResource(
                            flashOn
                                    ? R.drawable.baseline_flash_on_white_48
                                    : R.drawable.baseline_flash_off_white_48
                    );
                } catch (RuntimeException flashException) {
                    Log.e("EvdeTorQR", "El flash no está disponible", flashException);
                    // After a failure the button stays disabled until a new camera is set up.
                    flashButton.setEnabled(false);
                    Toast.makeText(
                            this,
                            tools.codPais.equals("US") ? "Flash is unavailable." : "El flash no está disponible.",
                            Toast.LENGTH_SHORT
                    ).show();
                }
            });
        } catch (Exception startupException) {
            // Any startup failure, including a missing or non-numeric extra, closes the scanner
            // rather than leaving a half-built screen.
            Log.e("EvdeTorQR", "No se pudo abrir el escáner", startupException);
            finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared before StopScanner, so that a camera which is still opening is released by
        // setupCameraPreview when it arrives.
        scannerResumed = false;
        StopScanner();
        tools.hide_loading();
    }

    @Override
    public void handleResult(Result rawResult) {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        // Outcome shared by all branches below. Index 0 flags an error and index 1 holds its
        // message; the final block reads them to choose between returning to the main screen and
        // showing a dialog.
        Object[] resultado = new Object[3];
        resultado[0] = false;
        resultado[1] = "";
        resultado[2] = true; //Boolean; indica si el diálogo de error lleva acciones de salida

        String txt_qr = rawResult.getText();

        // The code text is Base64-decoded. An empty result is treated as an unreadable code, and
        // the message then depends on the mode.
        String decodedBase64 = tools.Base64Decode(txt_qr);

        if(decodedBase64.isEmpty()){
            if(tipo_marca_param.equals("vinculacion")){
                resultado[0] = true;
                if(tools.codPais.equals("US")) {
                    resultado[1] = "Problems with QR linking process, try using simple code. If the error persists contact support@company.example";
                }else{
                    resultado[1] = "Inconvenientes con proceso de vinculación QR, intente mediante código simple. Si el error persiste contacte a soporte@company.example";
                }

                resultado[2] = true;
            }else if(tipo_marca_param.equals("VALIDA_PUNTO") || tipo_marca_param.equals("CONTINUIDAD_OP")) {
                resultado[0] = true;
                if(tools.codPais.equals("US")) {
                    resultado[1] = "QR reading error, generate it again to verify.";
                }else{
                    resultado[1] = "Error en lectura de QR, vuelva a generarlo para verificar.";
                }

                // Validation modes show this error in the final validation dialog, which restarts
                // the scanner whatever this flag holds.
                resultado[2] = false;
            }else {
                resultado[0] = true;
                if(tools.codPais.equals("US")) {
                    resultado[1] = "Problem with reading the QR code, contact support@company.example";
                }else{
                    resultado[1] = "Inconveniente con lectura de código QR, contacte a soporte@company.example";
                }

                resultado[2] = true;
            }
        }else {
            //Obtiene valores enviados desde el qr
            String[] arrDecodedBase64 = decodedBase64.split("&");

            // A text made only of '&' splits into zero fields, so the length check keeps index 0
            // from failing; such a text has no mode.
            if (arrDecodedBase64 != null) {
                String qr_mode = arrDecodedBase64.length > 0 ? arrDecodedBase64[0] : "";
                // A code counts as a round mark when its first field is QR_RONDA and no validation
                // mode is active. This holds in linkage, TASK and unlabelled modes too, not only
                // in RONDA.
                boolean esMarcaRonda = qr_mode.equals("QR_RONDA") && !tipo_marca_param.equals("VALIDA_PUNTO") && !tipo_marca_param.equals("CONTINUIDAD_OP");
                boolean esValidacionQr = tipo_marca_param.equals("VALIDA_PUNTO") || tipo_marca_param.equals("CONTINUIDAD_OP");
                // Rejects round codes whose second and third fields are missing or not integers,
                // so the parseInt calls below cannot fail, and in round mode any code that is not
                // a round code.
                if ((esMarcaRonda && !tieneIdsQr(arrDecodedBase64)) || (tipo_marca_param.equals("RONDA") && !esMarcaRonda)) {
                    resultado[0] = true;
                    if(tools.codPais.equals("US")) {
                        resultado[1] = "Problem with reading the QR code, contact support@company.example";
                    }else{
                        resultado[1] = "Inconveniente con lectura de código QR, contacte a soporte@company.example";
                    }

                    resultado[2] = true;
                } else if (!esMarcaRonda && esValidacionQr && arrDecodedBase64.length < 3) {
                    resultado[0] = true;
                    if(tools.codPais.equals("US")) {
                        resultado[1] = "QR reading error, generate it again to verify.";
                    }else{
                        resultado[1] = "Error en lectura de QR, vuelva a generarlo para verificar.";
                    }

                    resultado[2] = false;
                } else if (esMarcaRonda) {

                    // Both parse without error, since tieneIdsQr has already checked them above.
                    int id_ronda_qr = Integer.parseInt(arrDecodedBase64[1]);
                    int id_punto_tag = Integer.parseInt(arrDecodedBase64[2]);

                    Calendar c = Calendar.getInstance();
                    SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                    String datetime = df.format(c.getTime());
                    // Example: round id 7 with QR ids 5 and 12 gives a line starting "QR;5;7;12;".
                    // The timestamp, latitude, longitude, an empty field, oby and the provider
                    // fields follow, and '&' closes the line.
                    String datos_punto = "QR;" + id_ronda_qr + ";" + id_ronda_param + ";" + id_punto_tag + ";" + datetime + ";" + tools.geo_latitud_actual + ";" + tools.geo_longitud_actual + ";;" + oby + ";" + tools.geo_provider_utilizado + ";" + tools.providerGPSEnable + ";" + tools.providerNetworkEnable + "&";
                    // Round id -1 accepts any point whose name is found. Otherwise the code must
                    // match the expected pair.
                    if (id_ronda_param == -1) {
                        //Traemos nombre de punto
                        MainActivity ma = new MainActivity();
                        String nombre_punto = ma.get_nombre_punto(id_punto_tag, this);
                        // An empty name or "S/N" means the point is unknown, so nothing is stored
                        // and datos_punto is cleared.
                        if (nombre_punto.isEmpty() || nombre_punto.equals("S/N")) {
                            resultado[0] = true;
                            if(tools.codPais.equals("US")) {
                                resultado[1] = "Invalid QR code for this CECOS.";
                            }else{
                                resultado[1] = "Código QR no válido para este CECOS.";
                            }

                            resultado[2] = true;
                            datos_punto = "";
                        } else {
                            resultado[0] = false;

                            // Only accepted marks reach the in-progress round file, and the append
                            // happens whether or not the device is online.
                            tools.AppendToFileConfig(datos_punto, this, tools.getStringVar(R.string.ARCHIVO_RONDA_EN_PROCESO, this));
                        }

                    } else {
                        // Example: emp_param 5 and id_punto_param 12 accept "QR_RONDA&5&12" but
                        // reject "QR_RONDA&5&13".
                        if ((emp_param == id_ronda_qr && id_punto_param == id_punto_tag)) {

                            resultado[0] = false;

                            tools.AppendToFileConfig(datos_punto, this, tools.getStringVar(R.string.ARCHIVO_RONDA_EN_PROCESO, this));
                        } else {
                            resultado[0] = true;
                            if(tools.codPais.equals("US")) {
                                resultado[1] = "QR code not valid for this round.";
                            }else{
                                resultado[1] = "Código QR no válido para esta ronda.";
                            }

                            resultado[2] = true;
                            datos_punto = "";
                        }
                    }

                    String finalDatos_punto = datos_punto; //Para lambda
                    // The mark is sent at once only when it was accepted and the device is online.
                    // handleResult does not wait for the sending thread.
                    tools2025.tieneInternet(this,this,tieneInternet -> {

                        //Enviamos una sola marca
                        if (!Boolean.parseBoolean(resultado[0].toString()) && tieneInternet) {
                            Thread threadSingle = new Thread(() -> {
                                ws_bg ws_ = new ws_bg();
                                ws_.ultimo_punto_marcado(this, finalDatos_punto);
                            });
                            threadSingle.start();
                        }
                    });

                } else if (tipo_marca_param.equals("VALIDA_PUNTO") || tipo_marca_param.equals("CONTINUIDAD_OP")) {
                    //Validación de QR de punto o de continuidad operativa

                    String batch_id = arrDecodedBase64[1];
                    String secure_key = arrDecodedBase64[2];

                    // Validation returns early below, so its dialog comes from
                    // mostrarDialogoValidacion after the online check and the request finish.
                    tools2025.tieneInternet(this, this, isOnline -> {
                        if (!isOnline) {
                            String mensajeSinInternet = tools.codPais.equals("US")
                                    ? "No connection to validate, please try again later."
                                    : "Sin conexión para validar, intente más tarde.";
                            mostrarDialogoValidacion(false, mensajeSinInternet);
                            return;
                        }

                        // The request runs off the UI thread, and the result is posted back with
                        // runOnUiThread because the dialog must be built on the UI thread.
                        new Thread(() -> {
                            boolean qrValido = false;
                            String mensaje;
                            try {
                                ws_bg ws = new ws_bg();
                                Object[] respuesta = ws.valida_qr_ronda(this, batch_id, secure_key);
                                // A response with at least two elements counts as valid, and its
                                // second element is Base64-decoded for display. A null or shorter
                                // response marks the code as invalid.
                                if (respuesta != null && respuesta.length > 1) {
                                    mensaje = tools.Base64Decode(respuesta[1].toString());
                                    qrValido = true;
                                } else {
                                    mensaje = tools.codPais.equals("US")
                                            ? "Invalid QR, please generate it again."
                                            : "QR no válido, vuelva a generarlo.";
                                }
                            } catch (Exception validateException) {
                                // Any exception during the request gives a retry message, and
                                // qrValido stays false.
                                mensaje = tools.codPais.equals("US")
                                        ? "Failed to validate, please try again later."
                                        : "Error al validar, intente más tarde.";
                            }
                            boolean qrValidoFinal = qrValido;
                            String mensajeFinal = mensaje;
                            runOnUiThread(() -> mostrarDialogoValidacion(qrValidoFinal, mensajeFinal));
                        }).start();
                    });
                    // Skips the final block, which would otherwise go back to the main screen
                    // because resultado[0] is still false here.
                    return;
                }
            }
        }

        // No error: stop the camera and send the mode-specific data back to the main screen.
        if(!Boolean.parseBoolean(resultado[0].toString())) {
            StopScanner();
            Intent intent_main;
            intent_main = new Intent(scan_qr.this, MainActivity.class);
            Bundle datosAdicionales = new Bundle();
            datosAdicionales.putString("tipo", tipo_marca_param);
            // Round key example: emp_param 5 and round 7 give "5¶7".
            if(tipo_marca_param.equals("RONDA"))
                datosAdicionales.putString("llave_ronda", String.valueOf(emp_param) + "¶" + String.valueOf(id_ronda_param));
            else if(tipo_marca_param.equals("vinculacion")){
                // Linkage passes the code through tools.ArreglaBase64, while TASK passes the raw
                // text unchanged.
                datosAdicionales.putString("llave_vinculacion", tools.ArreglaBase64(txt_qr));
            }else if (tipo_marca_param.equals("TASK")) {
                datosAdicionales.putString("id_control_txt_task", String.valueOf(id_control_txt_task));
                datosAdicionales.putString("llave_task", txt_qr);
                datosAdicionales.putString("emp_act", String.valueOf(emp_act));
                datosAdicionales.putString("id_act", String.valueOf(id_act));
            }
            intent_main.putExtras(datosAdicionales);
            VolverAMainActivity(intent_main);
        }else{
            // In validation modes this error comes from an empty decode or too few fields. Both OK
            // and cancel restart the scanner so a new code can be read.
            if(tipo_marca_param.equals("VALIDA_PUNTO") || tipo_marca_param.equals("CONTINUIDAD_OP")) {
                // Título según tipo de modo QR
                if (tipo_marca_param.equals("CONTINUIDAD_OP")) {
                    TextView titulo_qr = findViewById(R.id.titulo_qr);
                    dialog.setTitle(titulo_qr.getText());
                } else {
                    dialog.setTitle("Validación QR");
                }
                // The message is rendered as HTML, the same way mostrarDialogoValidacion renders
                // its message.
                dialog.setMessage(Html.fromHtml(resultado[1].toString()));
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Starts the scanner again so another code can be read.
                        restartScanner();
                    }
                });
                dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        restartScanner();
                    }
                });
            }else {
                dialog.setTitle("Error");
                dialog.setMessage(resultado[1].toString());
                // Without the exit flag the dialog gets no listeners. With it, both OK and cancel
                // in RONDA mode return to the main screen with the round key, and other modes just
                // close.
                if (Boolean.parseBoolean(resultado[2].toString())) {
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if(tipo_marca_param.equals("RONDA")) {
                                StopScanner();
                                Intent intent_on_error;
                                intent_on_error = new Intent(scan_qr.this, MainActivity.class);
                                Bundle datosAdicionales = new Bundle();
                                datosAdicionales.putString("tipo", tipo_marca_param);
                                datosAdicionales.putString("llave_ronda", String.valueOf(emp_param) + "¶" + String.valueOf(id_ronda_param));
                                intent_on_error.putExtras(datosAdicionales);
                                VolverAMainActivity(intent_on_error);

                            }else {
                                finish();
                            }
                        }
                    });
                    dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if(tipo_marca_param.equals("RONDA")) {
                                StopScanner();
                                Intent intent_on_error;
                                intent_on_error = new Intent(scan_qr.this, MainActivity.class);
                                Bundle datosAdicionales = new Bundle();
                                datosAdicionales.putString("tipo", tipo_marca_param);
                                datosAdicionales.putString("llave_ronda", String.valueOf(emp_param) + "¶" + String.valueOf(id_ronda_param));
                                intent_on_error.putExtras(datosAdicionales);
                                VolverAMainActivity(intent_on_error);

                            }else {
                                finish();
                            }
                        }
                    });
                }
            }
            dialog.create().show();
        }
    }

    private void VolverAMainActivity(Intent intent_) {
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity below this screen back to the
        // top and delivers the extras to it, rather than stacking a new copy. finish then removes
        // the scanner.
        intent_.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent_);
        finish();
    }

    /**
     * Shows the outcome of the online validation. A valid code ends the screen, and anything else
     * lets the user scan again.
     */
    private void mostrarDialogoValidacion(boolean continuarRonda, String mensaje) {
        // The request thread can finish after the activity is gone, when the dialog could no
        // longer be attached.
        if (isFinishing() || isDestroyed()) {
            return;
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        if ("CONTINUIDAD_OP".equals(tipo_marca_param)) {
            TextView titulo_qr = findViewById(R.id.titulo_qr);
            dialog.setTitle(titulo_qr.getText());
        } else {
            dialog.setTitle("Validación QR");
        }
        dialog.setMessage(Html.fromHtml(mensaje));
        dialog.setOnCancelListener(dialogInterface -> {
            if (continuarRonda) {
                finish();
            } else {
                restartScanner();
            }
        });
        dialog.setPositiveButton("OK", (dialogInterface, index) -> {
            if (continuarRonda) {
                finish();
            } else {
                restartScanner();
            }
        });
        dialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // StartScanner checks scannerResumed, so the flag must be set before the call.
        scannerResumed = true;
        StartScanner();
    }

    /**
     * Requests a camera only in the foreground and only when no request or open is already
     * outstanding. It resets the flash state, marks the camera as requested and opening, and
     * starts it; setupCameraPreview later clears cameraOpening.
     */
    private void StartScanner() {
        if (!scannerResumed || cameraRequested || cameraOpening || mScannerView == null || isFinishing()) {
            return;
        }

        flashOn = false;
        cameraReady = false;
        flashButton.setEnabled(false);
        flashButton.setImageResource(R.drawable.baseline_flash_off_white_48);
        cameraRequested = true;
        cameraOpening = true;

        try {
            mScannerView.setResultHandler(this);
            mScannerView.setFlash(false);
            // Every named mode uses the back camera. Only an unknown or empty mode, as when no
            // extras were given, uses the front one.
            mScannerView.startCamera(
                    "RONDA".equals(tipo_marca_param)
                            || "vinculacion".equals(tipo_marca_param)
                            || "VALIDA_PUNTO".equals(tipo_marca_param)
                            || "CONTINUIDAD_OP".equals(tipo_marca_param)
                            || "TASK".equals(tipo_marca_param)
                            ? Camera.CameraInfo.CAMERA_FACING_BACK
                            : Camera.CameraInfo.CAMERA_FACING_FRONT
            );
        } catch (RuntimeException startException) {
            // A failure thrown here means no camera callback will follow, so opening is cleared
            // now to let StopScanner call stopCamera.
            cameraOpening = false;
            Log.e("EvdeTorQR", "No se pudo iniciar la cámara", startException);
            StopScanner();
        }
    }

    /**
     * Marks the camera as no longer wanted and disables the flash. While an open is pending it
     * stops there, leaving the release to setupCameraPreview, which then sees cameraRequested
     * false.
     */
    private void StopScanner() {
        cameraReady = false;
        cameraRequested = false;
        if (flashButton != null) {
            flashButton.setEnabled(false);
        }
        if (mScannerView == null || cameraOpening) {
            return;
        }
        try {
            mScannerView.stopCamera();
        } catch (RuntimeException stopException) {
            Log.e("EvdeTorQR", "No se pudo liberar la cámara", stopException);
        }
    }

    /**
     * If a camera is still opening, the start is refused. setupCameraPreview then releases that
     * camera and, while the activity is in the foreground, requests a new one, so the restart
     * still takes effect.
     */
    private void restartScanner() {
        StopScanner();
        StartScanner();
    }

    /**
     * True when there are at least three fields and the second and third parse as int. For example
     * {"QR_RONDA","5","12"} passes, while {"QR_RONDA","5"}, {"QR_RONDA","5","x"} and values
     * outside the int range fail.
     */
    static boolean tieneIdsQr(String[] campos) {
        if (campos.length < 3) {
            return false;
        }
        try {
            Integer.parseInt(campos[1]);
            Integer.parseInt(campos[2]);
            return true;
        } catch (NumberFormatException formatException) {
            return false;
        }
    }
}
