package com.evdetor.controlrollapp3;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;

import com.luxand.FSDK;

import java.util.Calendar;
import java.util.Map;

/**
 * Vista que recibe los cuadros de Preview y reconoce a los colaboradores enrolados para marcar.
 * Es la gemela de ProcessImageAndDrawResults_enrol: usa sus campos, pinturas, GetFaceFrame y
 * decodeYUV420SP, pero en vez de dar nombre a un ID del tracker lee el nombre (rut) que le dio el
 * enrolamiento y lo convierte en una marca del tipo elegido (tools.TipoMarcacionHace).
 */
class ProcessImageAndDrawResults extends ProcessImageAndDrawResults_enrol {

    ProcessImageAndDrawResults(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Mismas condiciones que el enrolamiento: sin tracker o sin un cuadro completo no se dibuja.
        if (mTracker == null || mYUVData == null || mRGBData == null || mImageWidth <= 0 || mImageHeight <= 0) return;
        if ((long) mImageWidth * mImageHeight * 3L / 2L > mYUVData.length || (long) mImageWidth * mImageHeight * 3L > mRGBData.length) return;
        if (mStopping == 1 || !FaceSdkRuntime.TryBeginFrame()) return;
        try {
            decodeYUV420SP(mRGBData, mYUVData, mImageWidth, mImageHeight);
            FSDK.HImage Image = FaceSdkRuntime.LoadFrame(mRGBData, mImageWidth, mImageHeight, rotated);
            if (Image == null) return;
            long[] FaceCount = new long[1];
            long[] IDs = new long[MAX_FACES];
            try {
                int feed_frame = FSDK.FeedFrame(mTracker, 0, Image, FaceCount, IDs);
                if (feed_frame != FSDK.FSDKE_OK || FaceCount[0] < 0 || FaceCount[0] > MAX_FACES) return;
            } finally {
                FSDK.FreeImage(Image);
            }
            float scaleCorrection = ((float) canvas.getWidth()) / (rotated ? mImageHeight : mImageWidth);
            int size = (int) (MainActivity.sDensity * 22);
            for (int i = 0; i < FaceCount[0]; i++) {
                FaceRectangle rostro = new FaceRectangle();
                FSDK.FSDK_Features Eyes = new FSDK.FSDK_Features();
                FSDK.GetTrackerEyes(mTracker, 0, IDs[i], Eyes);
                GetFaceFrame(Eyes, rostro);
                canvas.drawRect(rostro.x1 * scaleCorrection, rostro.y1 * scaleCorrection, rostro.x2 * scaleCorrection, rostro.y2 * scaleCorrection, mPaintGreenTransparent);
                String rut = marca_reconocido(IDs[i]);
                canvas.drawText(rut.isEmpty() ? "?" : rut, (rostro.x1 + rostro.x2) * scaleCorrection / 2, rostro.y1 * scaleCorrection - size, rut.isEmpty() ? mPaintRed : mPaintGreen);
            }
        } catch (Exception ex) {
            tools.log_croll(getContext(), "EX:99995614742, Marcación Error: " + ex.getMessage());
        } finally {
            FaceSdkRuntime.EndFrame();
        }
    }

    /**
     * Nombre (rut) que el enrolamiento dio al ID del tracker, o "" si no tiene. Con un tipo de
     * marca elegido, el primer rostro reconocido lo marca y el tipo se consume.
     */
    String marca_reconocido(long TID) {
        String[] nombre = new String[1];
        if (TID == -1 || FSDK.GetAllNames(mTracker, TID, nombre, 1024) != FSDK.FSDKE_OK || nombre[0] == null || nombre[0].isEmpty())
            return "";
        String tipo = tools.TipoMarcacionHace;
        if (!tipo.isEmpty()) {
            tools.TipoMarcacionHace = "";
            marca_en_hilo((Activity) getContext(), "", nombre[0], tipo);
        }
        return nombre[0];
    }

    // El tracker se libera al dejar la pantalla de marcación.
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mStopping = 1;
        FaceSdkRuntime.ReleaseTracker(mTracker);
        mTracker = null;
    }

    /**
     * Marca fuera del hilo de la interfaz (el PIN y la validación consultan al servidor) y muestra
     * el resultado. Con PIN el rut sale de él; sin PIN es el del rostro reconocido.
     */
    static void marca_en_hilo(Activity activity, String pin, String rut, String tipo) {
        new Thread(() -> {
            String rut_marca = pin.isEmpty() ? rut : rut_por_pin(activity, pin);
            String error = rut_marca.isEmpty() ? "PIN no válido." : registra_marca(activity, rut_marca, tipo, pin.isEmpty() ? "FACEID" : "PIN");
            if (error.isEmpty())
                tools.showAlertMarcaOKAutoClose("", "Marca " + tipo + " registrada: " + rut_marca, activity);
            else
                tools.showAlertMarcaNOOKAutoClose("", error, activity);
        }).start();
    }

    /** Rut del PIN: primero el archivo de colaboradores; si no está, lo valida el servidor y lo guarda. */
    static String rut_por_pin(Context context, String pin) {
        tools mytools = new tools();
        String rut = mytools.get_rut_empleado_por_pin(context, pin);
        if (rut.isEmpty() && new ws_bg().verifica_pin_para_marcar(context, pin))
            rut = mytools.get_rut_empleado_por_pin(context, pin);
        return rut;
    }

    /**
     * Deja la marca en la cola de pendientes (ARCHIVO_MARCACIONES, que guarda PendingMarkStore):
     * rut¶tipo¶fecha¶latitud¶longitud¶correlativo¶modo§. Devuelve "" si quedó guardada, o el
     * motivo del rechazo.
     */
    static String registra_marca(Context context, String rut, String tipo, String modo) {
        Map<String, Object> config = tools.READ_CONFIG(context);
        tools mytools = new tools();
        if (Boolean.parseBoolean(config.get("MARCA_ONLINE").toString()) && !mytools.tieneInternet(context, null))
            return "Sin conexión: este dispositivo marca sólo en línea.";
        // -1 es la hora rechazada por el servidor; sin respuesta (-2) la marca sigue.
        Object[] hora = tools.hora_dispo_valida(context);
        if (hora[0].toString().equals("-1"))
            return "La hora del dispositivo no es válida (" + hora[1] + ").";
        if (tipo.equals("EC") && !mytools.PuedeMarcarEcSinRegistrar(context, rut))
            return "Ya registró el inicio de colación hoy.";
        String fecha = tools.FORMATO_FECHA_HORA.format(Calendar.getInstance().getTime());
        String latitud = String.valueOf(tools.geo_latitud_actual), longitud = String.valueOf(tools.geo_longitud_actual);
        if (Boolean.parseBoolean(config.get("VALIDA_MARCA_ONLINE").toString())) {
            try {
                Object[] valida = new ws().verifica_marca_online(context, config.get("COD_CLI").toString(), rut, tipo, fecha, latitud, longitud);
                if (!Boolean.parseBoolean(valida[0].toString())) return valida[1].toString();
            } catch (InterruptedException e) {
                return "No se pudo validar la marcación en línea. Intente nuevamente.";
            }
        }
        int correlativo = mytools.GET_CORR_DIARIO_(context, tipo, rut, false);
        String marca = rut + "¶" + tipo + "¶" + fecha + "¶" + latitud + "¶" + longitud + "¶" + correlativo + "¶" + modo + "§";
        if (!tools.TryAppendToFileConfig(marca, context, tools.getStringVar(R.string.ARCHIVO_MARCACIONES, context)))
            return "No se pudo guardar la marca.";
        if (tipo.equals("EC")) mytools.RegistrarInicioColacion(context, rut);
        // Reinicia el timer de envío de marcas.
        tools.SET_ULTIMA_ACTIVIDAD(context, false);
        return "";
    }
}
