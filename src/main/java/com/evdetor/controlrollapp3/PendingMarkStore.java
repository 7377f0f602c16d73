package com.evdetor.controlrollapp3;

import android.content.Context;
import android.util.AtomicFile;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Cola de marcas pendientes respaldada por un archivo individual.
 *
 * <p>Cada marca nueva se agrega al final. Una lectura conserva su borde como prefijo y la
 * confirmación reescribe ese prefijo quitando lo confirmado. De esta forma una marca creada
 * durante un envío de red se mantiene como pendiente sin que su registro sobrescriba o borre
 * otro que todavía no fue enviado.</p>
 */
final class PendingMarkStore {
    /**
     * Serializa los envíos al servidor sin bloquear la adición de nuevos pendientes.
     */
    static final Object sendLock = new Object();
    /**
     * Guards every read and rewrite of the queue file. It is separate from sendLock so that
     * appending a mark never waits on a network send.
     */
    private static final Object fileLock = new Object();

    private PendingMarkStore() { }

    private static AtomicFile GetFile(Context context) {
        return new AtomicFile(new File(context.getFilesDir(), context.getString(R.string.ARCHIVO_MARCACIONES)));
    }

    /**
     * Returns the whole queue as UTF-8, or "" when neither the file nor its backup exists. A
     * missing-file error while the base file exists is rethrown.
     */
    static String Read(Context context) throws IOException {
        synchronized (fileLock) {
            AtomicFile file = GetFile(context);
            try {
                return new String(file.readFully(), StandardCharsets.UTF_8);
            } catch (FileNotFoundException e) {
                if (file.getBaseFile().exists()) {
                    throw e;
                }
                return "";
            }
        }
    }

    static boolean Append(Context context, String mark) {
        synchronized (fileLock) {
            try {
                AtomicFile file = GetFile(context);
                // Abrir para lectura hace que AtomicFile restaure una copia de respaldo
                // pendiente antes de agregar al archivo base.
                try {
                    FileInputStream activeRead = file.openRead();
                    if (activeRead != null) {
                        activeRead.close();
                    }
                } catch (FileNotFoundException e) {
                    // Primera marca: no existe contenido previo.
                    if (file.getBaseFile().exists()) {
                        throw e;
                    }
                }
                // Appends straight to the base file, so the existing prefix is never rewritten.
                // The sync puts the mark on disk before true is returned.
                try (FileOutputStream output = new FileOutputStream(file.getBaseFile(), true)) {
                    output.write(mark.getBytes(StandardCharsets.UTF_8));
                    output.getFD().sync();
                }
                return true;
            } catch (IOException e) {
                Log.e("EvdeTorMarks", "No se pudo guardar la marcación pendiente", e);
                return false;
            }
        }
    }

    /**
     * Reemplaza la cola completa con {@code data}.
     */
    static boolean Write(Context context, String data) {
        synchronized (fileLock) {
            try {
                WriteLocked(context, data);
                return true;
            } catch (IOException e) {
                Log.e("EvdeTorMarks", "No se pudo actualizar la cola de marcaciones", e);
                return false;
            }
        }
    }

    /**
     * The caller must hold fileLock. AtomicFile keeps the old contents until finishWrite, and
     * failWrite discards the partial write, so a failed rewrite leaves the previous queue in
     * place.
     */
    private static void WriteLocked(Context context, String data) throws IOException {
        AtomicFile file = GetFile(context);
        FileOutputStream output = null;
        try {
            output = file.startWrite();
            output.write(data.getBytes(StandardCharsets.UTF_8));
            file.finishWrite(output);
        } catch (IOException e) {
            file.failWrite(output);
            throw e;
        }
    }

    /**
     * Calcula qué registros quedaron sin confirmación. Un rechazo también queda pendiente para el
     * siguiente intento, pero la cantidad de respuestas debe coincidir con la cantidad enviada.
     */
    static String GetUnconfirmed(String sent, String response) {
        return GetUnconfirmed(sent, response, null);
    }

    static int CountMarks(String marks) {
        int count = 0;
        for (String item : marks.split("§", -1)) {
            if (!item.isEmpty()) {
                count++;
            }
        }
        return count;
    }

    /**
     * The response is a lead field followed by one entry per sent mark, all separated by §. Only
     * the first ¶ field of each entry is read. A bad lead, a count mismatch or a non-boolean
     * status returns all of sent unchanged. Example: sent "A§B§" with response "true§true§false§"
     * gives "B§".
     */
    static String GetUnconfirmed(String sent, String response, MarkSendTrace trace) {
        if (trace != null) {
            trace.stage = "ACK";
            trace.sent = CountMarks(sent);
        }
        if (response == null) {
            response = "";
        }
        String[] responses = response.split("§", -1);
        String lead = responses[0].split("¶", -1)[0];
        if (!"true".equalsIgnoreCase(lead) && !"false".equalsIgnoreCase(lead)) {
            if (trace != null) {
                trace.Fail(MarkSendTrace.Reason.INVALID_RESPONSE, null);
            }
            return sent;
        }
        String[] items = sent.split("§", -1);
        int total = 0;
        for (String item : items) {
            if (!item.isEmpty()) {
                total++;
            }
        }
        int count = responses.length - 1;
        // A trailing § leaves an empty last element, which is not an acknowledgement.
        if (count > 0 && responses[responses.length - 1].isEmpty()) {
            count--;
        }
        if (trace != null) {
            trace.acks = count;
        }
        if (count != total) {
            if (trace != null) {
                trace.Fail(MarkSendTrace.Reason.ACK_COUNT, null);
            }
            return sent;
        }
        // Every status is checked before the result is built, so a bad entry cannot produce a
        // partial queue.
        for (int index = 1; index <= count; index++) {
            String result = responses[index].split("¶", -1)[0];
            if (!"true".equalsIgnoreCase(result) && !"false".equalsIgnoreCase(result)) {
                if (trace != null) {
                    trace.Fail(MarkSendTrace.Reason.ACK_STATUS, null);
                }
                return sent;
            }
            if (trace != null) {
                if ("true".equalsIgnoreCase(result)) {
                    trace.confirmed++;
                } else {
                    trace.rejected++;
                }
            }
        }
        if (trace != null && trace.rejected > 0) {
            trace.Fail(MarkSendTrace.Reason.REJECTED, null);
        }
        StringBuilder unconfirmed = new StringBuilder();
        int responseIndex = 1;
        for (String item : items) {
            if (!item.isEmpty()) {
                String result = responses[responseIndex++].split("¶", -1)[0];
                if (!"true".equalsIgnoreCase(result)) {
                    // Kept items retain their § terminator, so the result has the same format as
                    // the stored queue.
                    unconfirmed.append(item).append('§');
                }
            }
        }
        return unconfirmed.toString();
    }

    /**
     * Borra sólo los pendientes confirmados y conserva los agregados después de capturar {@code sent}.
     *
     * @return {@code true} cuando no queda ninguna marca pendiente.
     */
    static boolean Confirm(Context context, String sent, String response) throws IOException {
        return Confirm(context, sent, response, null);
    }

    static boolean Confirm(Context context, String sent, String response, MarkSendTrace trace) throws IOException {
        synchronized (fileLock) {
            String current = Read(context);
            // Appends only add to the end, so the captured sent must still be the exact prefix.
            // Otherwise the queue was rewritten, and confirming by position could drop the wrong
            // marks.
            if (!current.startsWith(sent)) {
                if (trace != null) {
                    trace.Fail(MarkSendTrace.Reason.QUEUE_CHANGED, null);
                }
                // La cola ya no empieza con lo enviado; no se confirma nada.
                throw new IOException("La cola cambió durante el envío; se conservan los pendientes");
            }
            // The unconfirmed part of sent is followed by everything appended after sent was
            // captured.
            String remaining = GetUnconfirmed(sent, response, trace) + current.substring(sent.length());
            if (trace != null) {
                trace.stage = "STORAGE";
            }
            WriteLocked(context, remaining);
            // Verifica que la cola guardada coincida con lo escrito.
            if (!Read(context).equals(remaining)) {
                throw new IOException("La cola local no coincide con la confirmación guardada");
            }
            if (trace != null) {
                trace.pending = CountMarks(remaining);
                if (!remaining.isEmpty() && trace.reason == MarkSendTrace.Reason.NONE) {
                    // Quedan marcas agregadas durante el envío.
                    trace.Fail(MarkSendTrace.Reason.NEW_MARKS, null);
                }
            }
            return remaining.isEmpty();
        }
    }
}
