/*
 * Collects diagnostics for one attempt to send marks: a short random reference, a monotonic start
 * time, the current stage, a failure reason and counters that callers fill in as they go. Fail
 * keeps the first reason it is given. Details renders everything as one key=value line, which
 * Persist stores, and Message builds a multi-line Spanish text. Both renderings compute the
 * elapsed milliseconds at the moment they are called.
 */
package com.evdetor.controlrollapp3;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.util.UUID;

final class MarkSendTrace {
    enum Reason { NONE, VERSION_SUSPENDED, NO_NETWORK, NETWORK, TIMEOUT, HTTP, INVALID_RESPONSE, ACK_COUNT,
        ACK_STATUS, REJECTED, LOCAL_STORAGE, QUEUE_CHANGED, NEW_MARKS, ENROL_PENDING, UNEXPECTED }

    /**
     * Keeps the first 12 of the 32 hex characters of a random UUID once its dashes are removed.
     */
    final String reference = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    /**
     * elapsedRealtime is monotonic, so wall-clock changes during a send do not distort the
     * reported duration.
     */
    final long startedAt = SystemClock.elapsedRealtime();
    String stage = "QUEUE", serverReference = "", errorType = "";
    Reason reason = Reason.NONE;
    /**
     * Only pending starts at -1, meaning not yet checked; the other counters start at 0, and an
     * httpStatus of 0 is left out of Message.
     */
    int sent, acks, confirmed, rejected, httpStatus, pending = -1;

    void Fail(Reason value, Throwable throwable) {
        // Later calls never overwrite the first reason, but any non-null throwable replaces
        // errorType, stripped to letters, digits, _ and $.
        if (reason == Reason.NONE) reason = value;
        if (throwable != null) errorType = throwable.getClass().getSimpleName().replaceAll("[^A-Za-z0-9_$]", "");
    }

    void Persist(Context context) {
        try {
            // Overwrites the previous reference and details; a RuntimeException is logged by class
            // name only and not rethrown.
            context.getSharedPreferences("mark_send_diagnostic", Context.MODE_PRIVATE).edit()
                    .putString("reference", reference).putString("details", Details()).apply();
        } catch (RuntimeException e) {
            Log.w("EvdeTorMarks", "No se pudo guardar el diagnostico: " + e.getClass().getSimpleName());
        }
    }

    String Details() {
        return "ref=" + reference + " server_ref=" + serverReference +
                " apk=118 api=" + Build.VERSION.SDK_INT + " stage=" + stage +
                " reason=" + reason.name() + " sent=" + sent + " acks=" + acks +
                " confirmed=" + confirmed + " rejected=" + rejected + " pending=" + pending +
                " http=" + httpStatus + " type=" + errorType + " ms=" + (SystemClock.elapsedRealtime() - startedAt);
    }

    String Message() {
        String cause;
        switch (reason) {
            case VERSION_SUSPENDED: cause = "Comunicaciones suspendidas por el servidor."; break;
            case NO_NETWORK: cause = "No se detectó conexión de red."; break;
            case NETWORK: cause = "Falló la comunicación al enviar las marcas."; break;
            case TIMEOUT: cause = "El servidor no respondió dentro del tiempo de espera."; break;
            case HTTP: cause = "El servicio respondió con un error HTTP."; break;
            // INVALID_RESPONSE shares the ACK_STATUS text and QUEUE_CHANGED shares
            // LOCAL_STORAGE's, while NONE and UNEXPECTED fall to the default.
            case INVALID_RESPONSE:
            case ACK_STATUS: cause = "La respuesta del servidor no permite confirmar las marcas."; break;
            case ACK_COUNT: cause = "El servidor no devolvió un acuse por cada marca enviada."; break;
            case REJECTED: cause = "El servidor no confirmó todas las marcas."; break;
            case QUEUE_CHANGED:
            case LOCAL_STORAGE: cause = "No se pudo actualizar de forma segura la cola local."; break;
            case NEW_MARKS: cause = "Se confirmaron las marcas enviadas; hay marcas nuevas pendientes."; break;
            case ENROL_PENDING: cause = "Las marcas se confirmaron; quedan enrolamientos o datos complementarios sin confirmar."; break;
            default: cause = "El envío no pudo completarse.";
        }
        // Optional lines are skipped: the server reference when empty, HTTP when 0 and the
        // exception when no type was recorded; a pending below 0 prints sin comprobar.
        return cause
                + "\nLas marcas sin confirmación permanecen guardadas.\n\nReferencia: " + reference
                + (serverReference.isEmpty() ? "" : "\nReferencia servidor: " + serverReference)
                + "\nEtapa: " + stage + " / " + reason.name()
                + "\nEnviadas: " + sent + " / Acuses: " + acks + " / Acuses true: " + confirmed
                + "\nPendientes: " + (pending < 0 ? "sin comprobar" : pending)
                + (httpStatus == 0 ? "" : "\nHTTP: " + httpStatus)
                + "\nApp: 118 / Android API: " + Build.VERSION.SDK_INT
                + "\nDuración: " + (SystemClock.elapsedRealtime() - startedAt) + " ms"
                + (errorType.isEmpty() ? "" : "\nExcepción: " + errorType);
    }
}
