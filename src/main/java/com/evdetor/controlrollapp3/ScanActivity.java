/*
 * Scans one QR code per registration and acts on it according to the "tipo" extra the screen was
 * launched with. Depending on that mode, it records a round checkpoint, validates a point with the
 * server, or hands the code back to MainActivity. onCreate reads the extras into fields and wires
 * the flash button. onResume registers the scan callback in lectura and starts the camera, and
 * onPause stops it. The callback decodes the payload from Base64 and fills a three-slot verdict
 * array, then either returns through VolverAMainActivity or shows an error dialog. Point
 * validation runs off the UI thread and reports through mostrarDialogoValidacion, which registers
 * lectura again when the code is refused.
 */
package com.evdetor.controlrollapp3;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ScanActivity extends AppCompatActivity {
    private DecoratedBarcodeView barcodeView;
    /**
     * Scan mode from the "tipo" extra. Every branch of the scan callback compares against it, so
     * it decides titles, checks and what is sent back.
     */
    private String tipo_marca_param = "";
    /**
     * Round id from the extras. The value -1 selects the mode where any point with a known name is
     * accepted instead of one fixed point.
     */
    private int id_ronda_param=0;
    /**
     * Expected point and company for a fixed round. A scanned round code is accepted only when
     * both match.
     */
    private int id_punto_param=0;
    private int emp_param=0;
    /**
     * Copied unchanged into both records written for a marked point.
     */
    private int oby=0;
    /**
     * These three are set only in TASK mode and are sent back to MainActivity as strings.
     */
    private int id_control_txt_task=0;
    private int emp_act=0;
    private int id_act=0;
    /**
     * Mirrors the torch state reported by the torch listener, so the flash button knows which way
     * to toggle.
     */
    private boolean torchOn = false;
    /**
     * Supplies the internet check used before uploading a marked point or validating one.
     */
    tools2025 tools2025= new tools2025();

    /**
     * When true, the scanned frame is stored as Base64 in the image record of each marked point;
     * otherwise the image field is written empty.
     */
    private boolean capturaImg=false;
    /**
     * Kept so the same callback can be registered again after a refused validation, since
     * decodeSingle delivers only one result per registration.
     */
    private BarcodeCallback lectura;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        barcodeView = findViewById(R.id.barcode_scanner);
        // Pads the root view by the system bar and display cutout insets, so the scanner and title
        // are not drawn under them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (view, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            view.setPadding(insets.left, insets.top, insets.right, insets.bottom);
            return windowInsets;
        });

        // Chequea que esté con loading oculto
        tools.hide_loading();

        //Recibe valores por parámetro si los hubiere
        Bundle bundle = this.getIntent().getExtras();
        TextView titulo_qr = findViewById(R.id.titulo_qr);

        // Without extras every field keeps its default and the title keeps the visibility set by
        // the layout.
        if(bundle!=null){

            // The value is dereferenced right after, so the tipo extra must be present whenever
            // any extras are passed.
            tipo_marca_param= bundle.getString("tipo");

            // RONDA needs round, point, company, oby and the image flag. The other modes only pick
            // a title or, for TASK, store ids.
            if(tipo_marca_param.equals("RONDA")){
                // Integer.parseInt throws NumberFormatException on a missing or non-numeric extra,
                // so a RONDA launch must supply all four numeric extras as strings.
                id_ronda_param=Integer.parseInt(bundle.getString("id_ronda"));
                id_punto_param=Integer.parseInt(bundle.getString("id_punto"));
                emp_param=Integer.parseInt(bundle.getString("emp"));
                oby=Integer.parseInt(bundle.getString("oby"));
                // Boolean.parseBoolean gives true only for "true" in any letter case, so a missing
                // extra leaves image capture off.
                capturaImg= Boolean.parseBoolean(bundle.getString("capturaImg"));

                // The country code picks English text for US and Spanish for any other value; the
                // same rule is used for every message on this screen.
                if(tools.codPais.equals("US")){
                    titulo_qr.setText("Scan QR Code");
                }else{
                    titulo_qr.setText("Escanee Código QR");
                }
                titulo_qr.setVisibility(View.VISIBLE);

            }else if(tipo_marca_param.equals("vinculacion")){
                if(tools.codPais.equals("US")){
                    titulo_qr.setText("Scan Linkage QR Code");
                }else{
                    titulo_qr.setText("Escanee Código QR de Vinculación");
                }
                titulo_qr.setVisibility(View.VISIBLE);

            }else if(tipo_marca_param.equals("VALIDA_PUNTO")){
                if(tools.codPais.equals("US")){
                    titulo_qr.setText("Scan QR Code");
                }else{
                    titulo_qr.setText("Escanee Código QR");
                }
                titulo_qr.setVisibility(View.VISIBLE);

            }else if (tipo_marca_param.equals("TASK")){
                // TASK mode shows no title and only records the ids needed when answering
                // MainActivity.
                id_control_txt_task=Integer.parseInt(bundle.getString("idinput"));
                emp_act=Integer.parseInt(bundle.getString("emp_act"));
                id_act=Integer.parseInt(bundle.getString("id_act"));
            }
            else{
                // Any other mode shows the generic scan title.
                if(tools.codPais.equals("US")){
                    titulo_qr.setText("Scan QR Code");
                }else{
                    titulo_qr.setText("Escanee Código QR");
                }
                titulo_qr.setVisibility(View.VISIBLE);
            }

        }

        //Se carga configuración inicial al cargar pantalla
        ImageView btn_flash = findViewById(R.id.btn_flash);
        barcodeView = findViewById(R.id.barcode_scanner);
        // Devices without a camera flash get no flash button, and the click handler also ignores
        // clicks in that case.
        boolean hasFlash = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

        //Ocultar flash si no existe
        btn_flash.setVisibility(hasFlash?View.VISIBLE:View.GONE);


        // The listener, not the click handler, updates torchOn and the icon, so both follow what
        // the scanner actually did.
        barcodeView.setTorchListener(new DecoratedBarcodeView.TorchListener() {
            @Override
            public void onTorchOn() {
                torchOn = true;
                btn_flash.setImageResource(R.drawable.baseline_flash_on_white_48);
            }

            @Override
            public void onTorchOff() {
                torchOn = false;
                btn_flash.setImageResource(R.drawable.baseline_flash_off_white_48);
            }
        });
        btn_flash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!hasFlash) {
                    return;
                }
                if (torchOn) {
                    barcodeView.setTorchOff();
                } else {
                    barcodeView.setTorchOn();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // decodeSingle delivers one result per registration. It is registered here and again by
        // mostrarDialogoValidacion after a failed validation.
        barcodeView.decodeSingle(lectura = result -> {
            String codigo = result.getText();
            // A fourteen-digit timestamp (day, month, year, hours, minutes, seconds) stored with
            // the image record.
            String timestamp = new SimpleDateFormat("ddMMyyyyHHmmss").format(Calendar.getInstance().getTime());

            //Image a base64
            String img_base64="";
            if(capturaImg){
                img_base64=tools.bitmapToBase64Capped(result.getBitmap(), 960,120);
            }

            // Built up front but used only for the generic error dialog near the end of the
            // callback.
            AlertDialog.Builder builder = new AlertDialog.Builder(ScanActivity.this);
            // Verdict slots: [0] true means the scan is refused, [1] holds the message, [2] says
            // whether closing the error dialog leaves the screen. An array lets the lambdas below
            // read it, and the defaults mean accepted unless a branch says otherwise.
            Object [] resultado_verificacion={false,"",true};

            //Decodifica Base64
            codigo = tools.Base64Decode(codigo);
            // An empty result from tools.Base64Decode is treated as an unreadable code, with a
            // message that depends on the mode.
            if(codigo.isEmpty()){

                if(tipo_marca_param.equals("vinculacion")){
                    resultado_verificacion[0]=true;
                    if(tools.codPais.equals("US")){
                        resultado_verificacion[1]="Problems with QR linking process, try using simple code. If the error persists contact support@helpdesk.example";
                    }else{
                        resultado_verificacion[1]="Inconvenientes con proceso de vinculación QR, intente mediante código simple. Si el error persiste contacte a soporte@helpdesk.example";
                    }
                    resultado_verificacion[2]=true;
                }else if(tipo_marca_param.equals("VALIDA_PUNTO")){
                    resultado_verificacion[0]=true;
                    if(tools.codPais.equals("US")){
                        resultado_verificacion[1]="QR reading error, generate it again to verify.";
                    }else{
                        resultado_verificacion[1]="Error en lectura de QR, vuelva a generarlo para verificar.";
                    }
                    // Slot [2] is false here, but a VALIDA_PUNTO error is shown through
                    // mostrarDialogoValidacion anyway, which lets the user rescan.
                    resultado_verificacion[2]=false;
                }else{
                    resultado_verificacion[0]=true;
                    if(tools.codPais.equals("US")){
                        resultado_verificacion[1]="Problem with reading the QR code, contact support@helpdesk.example";
                    }else{
                        resultado_verificacion[1]="Inconveniente con lectura de código QR, contacte a soporte@helpdesk.example";
                    }
                    resultado_verificacion[2]=true;
                }


            }else{

                // The decoded payload is '&'-separated, with the kind in campos[0] and, for QR_RONDA,
                // company and point in campos[1] and campos[2].
                String[] campos = codigo.split("&");

                // The round branch below runs in any mode except VALIDA_PUNTO, whenever campos[0]
                // is QR_RONDA and scan_qr.tieneIdsQr accepts the ids.
                if (campos != null && campos.length > 0) {

                    //***********************
                    //SE MARCA RONDA
                    //***********************
                    if(campos[0].equals("QR_RONDA") && scan_qr.tieneIdsQr(campos) && !tipo_marca_param.equals("VALIDA_PUNTO")){

                        // scan_qr.tieneIdsQr has checked both ids, so these cannot throw.
                        int empresa_qr = Integer.parseInt(campos[1]);
                        int id_punto_qr = Integer.parseInt(campos[2]);
                        // Point time in dd-MM-yyyy HH:mm:ss, written into the record line.
                        String fecha_hora_punto = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(Calendar.getInstance().getTime());
                        // Stays empty when the code is refused. It is only used for the upload,
                        // which is skipped in that case.
                        String linea_archivo_procesar="";

                        //*************** RONDAS SEGÚN PUNTO ***************
                        if(id_ronda_param==-1){

                            // get_nombre_punto is called on a new MainActivity instance with this
                            // screen as context. A point it names as empty or "S/N" is refused.
                            String nombre_punto=new MainActivity().get_nombre_punto(id_punto_qr,this);
                            if(!nombre_punto.isEmpty() && !nombre_punto.equals("S/N")){
                                // Record fields are separated by ';': QR, company, round, point,
                                // time, latitude, longitude, an empty field, oby, location
                                // provider, then the GPS and network enabled flags, ending in '&'.
                                // For company 5, round -1 and point 12 the line starts
                                // "QR;5;-1;12;".
                                linea_archivo_procesar="QR;"+empresa_qr+";"+id_ronda_param+";"+id_punto_qr+";"+fecha_hora_punto+";"+tools.geo_latitud_actual+";"+tools.geo_longitud_actual+";;"
                                        +oby+";"+tools.geo_provider_utilizado+";"+tools.providerGPSEnable+";"+tools.providerNetworkEnable+"&";
                                tools.AppendToFileConfig(linea_archivo_procesar,this,tools.getStringVar(R.string.ARCHIVO_RONDA_EN_PROCESO,this));

                                // A matching image record goes to a second file with '¶'
                                // separators: company, round, point, oby, image, the literal IMG,
                                // the scan timestamp and CAP, ending in '&'.
                                tools.AppendToFileConfig(empresa_qr+"¶"+id_ronda_param+"¶"+id_punto_qr+"¶"+oby+"¶"+img_base64+"¶IMG¶"+timestamp+"¶CAP&",this,tools.getStringVar(R.string.ARCHIVO_RONDA_EN_PROCESO_IMG,this));
                                resultado_verificacion[0]=false;
                            }else{
                                resultado_verificacion[0]=true;
                                if(tools.codPais.equals("US")){
                                    resultado_verificacion[1]="Invalid QR code for this CECOS.";
                                }else{
                                    resultado_verificacion[1]="Código QR no válido para este CECOS.";
                                }
                                resultado_verificacion[2]=true;
                            }

                        //*************** RONDAS SEGÚN RONDA ESPECÍFICA ***************
                        }else if(emp_param==empresa_qr && id_punto_param==id_punto_qr){

                            // Fixed-round mode: when company and point equal the expected ones,
                            // the same two records are written as in point mode.
                            linea_archivo_procesar="QR;"+empresa_qr+";"+id_ronda_param+";"+id_punto_qr+";"+fecha_hora_punto+";"+tools.geo_latitud_actual+";"+tools.geo_longitud_actual+";;"
                                    +oby+";"+tools.geo_provider_utilizado+";"+tools.providerGPSEnable+";"+tools.providerNetworkEnable+"&";
                            tools.AppendToFileConfig(linea_archivo_procesar,this,tools.getStringVar(R.string.ARCHIVO_RONDA_EN_PROCESO,this));

                            tools.AppendToFileConfig(empresa_qr+"¶"+id_ronda_param+"¶"+id_punto_qr+"¶"+oby+"¶"+img_base64+"¶IMG¶"+timestamp+"¶CAP&",this,tools.getStringVar(R.string.ARCHIVO_RONDA_EN_PROCESO_IMG,this));
                            resultado_verificacion[0]=false;
                        }else {
                            // Any other company or point is refused, and closing the dialog
                            // returns to MainActivity with the round key.
                            resultado_verificacion[0]=true;
                            if(tools.codPais.equals("US")){
                                resultado_verificacion[1]="QR code not valid for this round.";
                            }else{
                                resultado_verificacion[1]="Código QR no válido para esta ronda.";
                            }
                            resultado_verificacion[2]=true;
                        }


                        // ******************************** Envío del último punto marcado si hay internet *****************************
                        String linea_archivo_procesar_param=linea_archivo_procesar;
                        // The line is copied into a new local because linea_archivo_procesar is
                        // reassigned above, and a lambda may only capture effectively final
                        // locals. The last marked point is uploaded on a background thread only
                        // when the scan was accepted and tools2025 reports internet.
                        tools2025.tieneInternet(ScanActivity.this,ScanActivity.this,tiene_internet->{
                            if(!Boolean.parseBoolean(resultado_verificacion[0].toString()) && tiene_internet){


                                new Thread(()->new ws_bg().ultimo_punto_marcado(ScanActivity.this,linea_archivo_procesar_param)).start();
                            }
                        });


                    //***********************
                    //SE VALIDA PUNTO
                    //***********************
                    }else if(tipo_marca_param.equals("VALIDA_PUNTO") && campos.length<3){
                        // Without company and point the code cannot be validated.
                        resultado_verificacion[0]=true;
                        // Validation needs campos[1] and campos[2], so a shorter payload is
                        // refused before any request is made.
                        resultado_verificacion[1]=tools.codPais.equals("US") ? "QR reading error, generate it again to verify." : "Error en lectura de QR, vuelva a generarlo para verificar.";
                    }else if(tipo_marca_param.equals("VALIDA_PUNTO")){
                        // The ids are sent as the raw strings from the code, unlike the round
                        // branch, which parses them to int.
                        String empresa_qr = campos[1];
                        String id_punto_qr = campos[2];

                        // Without internet the user is told to retry, and the dialog registers the
                        // callback again. With internet the request runs on its own thread, and
                        // the result is posted back with runOnUiThread.
                        tools2025.tieneInternet(ScanActivity.this,ScanActivity.this,tiene_internet->{
                            if(!tiene_internet){
                                String msgAviso = tools.codPais.equals("US")
                                        ? "No connection to validate, please try again later."
                                        : "Sin conexión para validar, intente más tarde.";
                                runOnUiThread(()->mostrarDialogoValidacion(false, msgAviso));
                                return;
                            }

                            new Thread(()->{
                                boolean esValido=false;
                                String msgResultado="";
                                try {
                                    // A response with at least two elements counts as valid, and
                                    // its second element is Base64-decoded as the message. A null
                                    // or shorter response means invalid, and any exception gives a
                                    // retry message instead.
                                    Object [] respuesta=new ws_bg().valida_qr_ronda(ScanActivity.this,empresa_qr,id_punto_qr);
                                    if(respuesta!=null && respuesta.length>1) {
                                        msgResultado=tools.Base64Decode(respuesta[1].toString());
                                        esValido=true;
                                    }else{
                                        msgResultado=tools.codPais.equals("US")
                                                ? "Invalid QR, please generate it again."
                                                : "QR no válido, vuelva a generarlo.";
                                    }

                                } catch (Exception validateException) {
                                    msgResultado=tools.codPais.equals("US")
                                            ? "Failed to validate, please try again later."
                                            : "Error al validar, intente más tarde.";
                                }
                                // Copied into final locals so the runOnUiThread lambda can capture
                                // them.
                                final boolean valido=esValido;
                                final String msg=msgResultado;
                                runOnUiThread(()->mostrarDialogoValidacion(valido,msg));
                            }).start();
                        });
                        // Leaves the scan callback so the code below neither closes the screen nor
                        // opens a second dialog; the result arrives later through
                        // mostrarDialogoValidacion.
                        return;
                    }else if(tipo_marca_param.equals("RONDA")){
                        // In round mode a code that is not a whole round code is refused.
                        resultado_verificacion[0]=true;
                        resultado_verificacion[1]=tools.codPais.equals("US") ? "Problem with reading the QR code, contact support@helpdesk.example" : "Inconveniente con lectura de código QR, contacte a soporte@helpdesk.example";
                    }
                }
            }



            // A vinculacion, TASK or untyped scan that decodes to a non-empty payload and is not a
            // round code matches no branch above and stays accepted.
            if(!Boolean.parseBoolean(resultado_verificacion[0].toString())){
                Intent intent_main = new Intent(ScanActivity.this, MainActivity.class);
                Bundle bundle_= new Bundle();

                //If Para enviar valores en bundle si corresponde
                bundle_.putString("tipo",tipo_marca_param);
                // Each mode sends back its own key. RONDA joins company and round with '¶'
                // (company 5, round 3 gives "5¶3"), vinculacion sends the raw code text after
                // tools.ArreglaBase64, and TASK sends the raw code text with its ids.
                if(tipo_marca_param.equals("RONDA")){
                    bundle_.putString("llave_ronda",emp_param+"¶"+id_ronda_param);
                }else if(tipo_marca_param.equals("vinculacion")){
                    bundle_.putString("llave_vinculacion", tools.ArreglaBase64(result.getText()));
                } else if (tipo_marca_param.equals("TASK")) {
                    bundle_.putString("id_control_txt_task", String.valueOf(id_control_txt_task));
                    bundle_.putString("llave_task",result.getText());
                    bundle_.putString("emp_act",String.valueOf(emp_act));
                    bundle_.putString("id_act",String.valueOf(id_act));
                }

                intent_main.putExtras(bundle_);
                VolverAMainActivity(intent_main);
            }else{
                // VALIDA_PUNTO shows its error through mostrarDialogoValidacion, which lets the user
                // scan again.
                if(tipo_marca_param.equals("VALIDA_PUNTO")) {
                    mostrarDialogoValidacion(false, resultado_verificacion[1].toString());
                    return;
                }
                builder.setTitle("Error");
                builder.setMessage(resultado_verificacion[1].toString());

                // When slot [2] is false the dialog gets no handlers, so closing it only dismisses
                // the dialog.
                if(Boolean.parseBoolean(resultado_verificacion[2].toString())) {
                    // Cancel and OK behave alike: a round returns to MainActivity with its key so
                    // the round can continue, and any other mode just closes this screen.
                    builder.setOnCancelListener(dialog -> {
                        if (tipo_marca_param.equals("RONDA")) {

                            Intent intent_main = new Intent(ScanActivity.this, MainActivity.class);
                            Bundle bundle_ = new Bundle();

                            //If Para enviar valores en bundle si corresponde
                            bundle_.putString("tipo", tipo_marca_param);
                            bundle_.putString("llave_ronda", emp_param + "¶" + id_ronda_param);

                            intent_main.putExtras(bundle_);
                            VolverAMainActivity(intent_main);
                        }else{
                            finish();

                        }
                    });
                    builder.setPositiveButton("OK", (dialog, which) ->{
                        if (tipo_marca_param.equals("RONDA")) {
                            Intent intent_main = new Intent(ScanActivity.this, MainActivity.class);
                            Bundle bundle_ = new Bundle();

                            //If Para enviar valores en bundle si corresponde
                            bundle_.putString("tipo", tipo_marca_param);

                            bundle_.putString("llave_ronda",emp_param+"¶"+id_ronda_param);


                            intent_main.putExtras(bundle_);
                            VolverAMainActivity(intent_main);
                        }else{
                            finish();
                        }
                    });
                }
                builder.create().show();
            }




        });
        // Starts the camera preview after the callback is registered; onPause stops it while the
        // screen is hidden.
        barcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        barcodeView.pause();
    }


    private void VolverAMainActivity(Intent intent){
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity below this screen and hands it
        // the extras instead of stacking a new instance; finish then removes this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }
    /**
     * A valid result closes the screen. An invalid one registers the scan callback again, and
     * cancel and OK behave the same.
     */
    private void mostrarDialogoValidacion(boolean valido,String mensaje){
        AlertDialog.Builder builder=new AlertDialog.Builder(ScanActivity.this);
        builder.setTitle("Validación QR");
        // The message is rendered as HTML, so text returned by the validation call can carry
        // formatting.
        builder.setMessage(Html.fromHtml(mensaje));
        builder.setOnCancelListener(dialog->{
            if(valido){
                finish();
            }else{
                // decodeSingle stops after one result, so the stored callback is registered again
                // to let the user rescan.
                barcodeView.decodeSingle(lectura);
            }
        });
        builder.setPositiveButton("OK",(dialog,which)->{
            if(valido){
                finish();
            }else{
                barcodeView.decodeSingle(lectura);
            }
        });
        builder.show();
    }
}
