/*
 * Records a diagnostic trail for one cost-center load and turns its failure into a message for the
 * user. Each instance gets a random 12-character reference. Calls such as Begin, PointsSource,
 * PointsResponse, RecoverPoints and Fail each append one line tagged with that reference to a
 * single shared-preferences string, which AppendBounded caps by line count and UTF-8 size. Failure
 * carries stage, reason and point details out of the validators, while Fail also maps timeouts,
 * IllegalArgumentException texts and parse errors to a Reason. Details filters the stored log by
 * the reference, and Message builds Spanish or English text from the last recorded state.
 */
package com.evdetor.controlrollapp3;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

final class CecoLoadTrace {
    static final String prefsName = "round_ceco_diagnostics";
    /**
     * These caps are used by AppendBounded: the newest 120 lines are kept, then the oldest lines
     * are dropped until the UTF-8 size is at most 32768 bytes.
     */
    static final int maxEvents = 120;
    static final int maxBytes = 32768;
    enum Stage {
        POINTS_NETWORK("RON-01", "consultar puntos", "requesting points"),
        POINTS_RESPONSE("RON-02", "validar los puntos recibidos", "validating received points"),
        LOCAL_ROUNDS("RON-03", "leer las rondas locales", "reading local patrols"),
        SCHEDULE("RON-04", "calcular los horarios", "calculating schedules"),
        HOLIDAY("RON-05", "consultar feriados", "checking holidays"),
        STORAGE("RON-06", "guardar la selección local", "saving the local selection");

        final String code;
        final String spanish;
        final String english;

        Stage(String c, String s, String e) { code = c; spanish = s; english = e; }
    }

    enum Reason {
        NONE, TIMEOUT, NETWORK, HTTP, NO_POINTS, SERVER_REJECTED,
        INVALID_RESPONSE, MISSING_ROUNDS, INVALID_ROUNDS, INVALID_HOUR,
        WRITE_FAILED, UNEXPECTED, VERSION_SUSPENDED
    }

    enum PointSource { LOCAL, SERVER }

    enum PointIssue {
        NONE,
        EMPTY_BODY,
        INVALID_SELECTION,
        SERVER_EXCEPTION,
        HTML_RESPONSE,
        NO_ROWS,
        INCOMPLETE_ROW,
        INVALID_POINT_ID,
        COMPANY_MISMATCH,
        CECO_MISMATCH
    }

    /**
     * Being an IOException, it can pass through methods that already throw IOException. Its
     * message is the reason name, and each constructor leaves the fields of the other one at zero
     * or NONE.
     */
    static final class Failure extends IOException {
        final Stage stage; final Reason reason; final int httpStatus;
        final PointIssue pointIssue;
        final int row;
        final int fieldCount;
        Failure(Stage s, Reason r) { this(s, r, 0); }
        Failure(Stage s, Reason r, int h) {
            super(r.name());
            stage = s;
            reason = r;
            httpStatus = h;
            pointIssue = PointIssue.NONE;
            row = 0;
            fieldCount = 0;
        }
        Failure(Stage s, Reason r, PointIssue issue, int failedRow, int columns) {
            super(r.name());
            stage = s;
            reason = r;
            httpStatus = 0;
            pointIssue = issue;
            row = failedRow;
            fieldCount = columns;
        }
    }

    /**
     * The reference is twelve hex characters from a random UUID with its dashes removed; every log
     * line starts with it, and Details filters by it.
     */
    final String reference = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    final long requestId;
    private final Context context;
    private final String selection;
    /**
     * Durations use the monotonic elapsed clock, so wall-clock changes do not affect them; log
     * timestamps use currentTimeMillis.
     */
    private final long startedAt = SystemClock.elapsedRealtime();
    private long stageStartedAt = startedAt;
    private boolean stageOpen;
    /**
     * Only stage is volatile, so a thread reading it sees the latest value set by Begin or Fail;
     * the other fields carry no such guarantee.
     */
    volatile Stage stage = Stage.LOCAL_ROUNDS;
    private Reason reason = Reason.NONE;
    private PointSource pointSource = PointSource.LOCAL;
    private PointIssue pointIssue = PointIssue.NONE;
    private int failureRow;
    private int failureFieldCount;
    private int httpStatus;
    private boolean automaticRecovery;
    private String initialFailure = "";
    private long failedAt;
    private long failedAfter;

    CecoLoadTrace(Context context, String emp, String ceco) {
        this(context, emp, ceco, 0);
    }

    CecoLoadTrace(Context context, String emp, String ceco, long requestId) {
        this.requestId = requestId;
        this.context = context.getApplicationContext();
        // Values that do not match the patterns are logged as ?; for example emp 12 and ceco 1-2-3
        // give " emp=12 ceco=1-2-3", while emp abc gives emp=?. The leading space separates it
        // from the token before it in Record.
        selection = " emp=" + (emp != null && emp.matches("[0-9]+") ? emp : "?")
                + " ceco=" + (ceco != null && ceco.matches("[0-9]+-[0-9]+-[0-9]+") ? ceco : "?");
    }

    /**
     * This clears the reason, issue, row, field count and HTTP status of the previous attempt, but
     * leaves stage, the recovery flag and initialFailure as they were.
     */
    void PointsSource(PointSource source) {
        pointSource = source;
        reason = Reason.NONE;
        pointIssue = PointIssue.NONE;
        failureRow = 0;
        failureFieldCount = 0;
        httpStatus = 0;
        Record("SOURCE", "");
    }

    void PointsResponse(String body) {
        String value = body == null ? "" : body.trim();
        // Only a server source records status 200; a local load leaves it at zero, so Message
        // omits the HTTP line.
        if (pointSource == PointSource.SERVER) httpStatus = 200;
        // chars counts the untrimmed body, and rows counts the §-separated pieces of the trimmed
        // body; for example a§b gives rows=2.
        Record("RESPONSE", " chars=" + (body == null ? 0 : body.length())
                + " rows=" + (value.isEmpty() ? 0 : value.split("§").length));
    }

    void LocalPointsFile(File file) {
        Record("LOCAL_FILE", " exists=" + file.exists() + " bytes=" + file.length());
    }

    /**
     * Fail copies the failure into the fields and logs it, and that state is then frozen into
     * initialFailure. With automaticRecovery set, later lines carry recovery=1 and Message adds a
     * local-failure line.
     */
    void RecoverPoints(Failure failure) {
        Fail(failure);
        initialFailure = reason.name() + " / " + pointIssue.name()
                + " row=" + failureRow + " fields=" + failureFieldCount;
        automaticRecovery = true;
        Record("RECOVER", " initial_reason=" + reason.name()
                + " initial_issue=" + pointIssue.name());
    }

    void Begin(Stage value) {
        // The END line is written before stage and stageStartedAt change, so it carries the code
        // and duration of the stage being closed.
        if (stageOpen) Record("END", "");
        stageOpen = true; stage = value; stageStartedAt = SystemClock.elapsedRealtime();
        Record("BEGIN", "");
    }

    /**
     * Neither Complete nor Cancel clears stageOpen, so a later Begin still logs END first.
     */
    void Complete() { Record("OK", ""); }

    void Cancel() { Record("CANCEL", ""); }

    void Fail(Throwable error) {
        // Failure is tested first. SocketTimeoutException must come before the IOException
        // fallback because it is an IOException. IllegalArgumentException is mapped only by the
        // exact texts CecoLoadData throws. Branches other than Failure change only reason, keeping
        // the earlier stage, issue, row and status.
        if (error instanceof Failure) {
            Failure typed = (Failure) error;
            stage = typed.stage; reason = typed.reason;
            pointIssue = typed.pointIssue;
            failureRow = typed.row;
            failureFieldCount = typed.fieldCount;
            // A zero status in the failure keeps the 200 set by PointsResponse.
            if (typed.httpStatus != 0) httpStatus = typed.httpStatus;
        } else if (error instanceof SocketTimeoutException) {
            reason = Reason.TIMEOUT;
        } else if (error instanceof IllegalArgumentException && "MISSING_ROUNDS".equals(error.getMessage())) {
            reason = Reason.MISSING_ROUNDS;
        } else if (error instanceof IllegalArgumentException && "INVALID_ROUNDS".equals(error.getMessage())) {
            reason = Reason.INVALID_ROUNDS;
        } else if (error instanceof IllegalArgumentException && "INVALID_HOUR".equals(error.getMessage())) {
            reason = Reason.INVALID_HOUR;
        } else if (error instanceof ParseException) {
            reason = Reason.INVALID_HOUR;
        } else {
            reason = error instanceof IOException ? Reason.NETWORK : Reason.UNEXPECTED;
        }
        // Characters outside the allowed set are stripped, so no space can split these tokens in
        // the space-separated log line.
        String type = error.getClass().getSimpleName().replaceAll("[^A-Za-z0-9_$]", "");
        // The location comes from the top stack frame; with an empty stack trace it is ? and the
        // line is 0.
        String location = error.getStackTrace().length == 0 ? "?" : (error.getStackTrace()[0].getClassName()
                + "." + error.getStackTrace()[0].getMethodName()).replaceAll("[^A-Za-z0-9_.$]", "");
        int line = error.getStackTrace().length == 0 ? 0 : error.getStackTrace()[0].getLineNumber();
        // failedAt is the wall-clock time shown by Message, and failedAfter is the time since
        // construction.
        failedAt = System.currentTimeMillis();
        failedAfter = SystemClock.elapsedRealtime() - startedAt;
        Record("FAIL", " reason=" + reason.name() + " issue=" + pointIssue.name()
                + " row=" + failureRow + " fields=" + failureFieldCount
                + " type=" + type + " location=" + location + " line=" + line
                + " http=" + httpStatus);
    }

    private void Record(String event, String extra) {
        String line = reference + " ts=" + System.currentTimeMillis()
                + " apk=118" + selection + " source=" + pointSource.name()
                + " recovery=" + (automaticRecovery ? 1 : 0)
                + " api=" + Build.VERSION.SDK_INT + " stage=" + stage.code
                + " event=" + event + " stage_ms=" + (SystemClock.elapsedRealtime() - stageStartedAt)
                + " total_ms=" + (SystemClock.elapsedRealtime() - startedAt) + extra;
        // All instances share one preference key, so the read, append and write must not
        // interleave across threads or lines would be lost; apply updates the in-memory value at
        // once and writes to disk later.
        synchronized (CecoLoadTrace.class) {
            SharedPreferences values = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            String current = values.getString("events", "");
            values.edit().putString("events", AppendBounded(current, line)).apply();
        }
    }

    static String AppendBounded(String current, String entry) {
        // Splitting drops the empty piece after the last newline. For example, a current log of
        // lines a and b plus entry c gives three rows, and first is max(0, 3 - 120) = 0, so all
        // three are kept.
        String[] rows = (current + entry + "\n").split("\n");
        int first = Math.max(0, rows.length - maxEvents);
        StringBuilder output = new StringBuilder();
        for (int i = first; i < rows.length; i++) output.append(rows[i]).append('\n');
        // Whole lines are removed from the front; if a single remaining line alone exceeds the
        // cap, it is removed too and the result is empty.
        while (output.toString().getBytes(StandardCharsets.UTF_8).length
                > maxBytes && output.length() > 0) {
            int next = output.indexOf("\n");
            output.delete(0, next < 0 ? output.length() : next + 1);
        }
        return output.toString();
    }

    String Details() {
        StringBuilder result = new StringBuilder();
        String current = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                .getString("events", "");
        for (String line : current.split("\n")) {
            // Matching the reference plus a space picks only the lines of this instance out of the
            // shared log.
            if (line.startsWith(reference + " ")) result.append(line).append('\n');
        }
        // If bounding has already dropped every line of this reference, only the reference and the
        // current stage code are returned.
        return result.length() == 0 ? reference + " / " + stage.code : result.toString();
    }

    String Message(boolean english) {
        // Reasons without their own text, such as NONE, TIMEOUT, NETWORK, HTTP, SERVER_REJECTED,
        // INVALID_RESPONSE and UNEXPECTED, fall through to the generic message.
        String cause = reason == Reason.VERSION_SUSPENDED
                ? (english
                ? "The server has suspended this client. Check the version status or contact support."
                : "El servidor ha suspendido este cliente. Consulte el estado de la versión o contacte a soporte.")
                : reason == Reason.NO_POINTS
                ? (english
                ? "The server reports no enabled points for this installation. Contact support."
                : "El servidor informa que esta instalación no tiene puntos habilitados. Contacte a soporte.")
                : reason == Reason.MISSING_ROUNDS
                ? (english
                ? "Local patrol information is missing. Update patrols and try again."
                : "Falta la información local de rondas. Actualice las rondas y vuelva a intentar.")
                : reason == Reason.INVALID_ROUNDS || reason == Reason.INVALID_HOUR
                ? (english
                ? "The local patrol data or schedules are invalid. Update patrols; if the problem continues, contact support."
                : "Los datos locales de rondas o sus horarios no son válidos. Actualice las rondas; si el problema continúa, contacte a soporte.")
                : reason == Reason.WRITE_FAILED
                ? (english
                ? "The selection could not be saved on this device. Try again; if the problem continues, contact support."
                : "No se pudo guardar la selección en este dispositivo. Reintente; si el problema continúa, contacte a soporte.")
                : (english
                ? "The cost center could not be loaded. Try again; if the problem continues, contact support."
                : "No se pudo completar la carga del CECO. Reintente; si el problema continúa, contacte a soporte.");
        // A zero failedAt means Fail never ran, so the current time is shown instead; the Z
        // pattern appends the zone offset.
        String date = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss Z", Locale.ROOT)
                .format(new Date(failedAt == 0 ? System.currentTimeMillis() : failedAt));
        String recovery = automaticRecovery
                ? (english ? " (automatic recovery 1/1)" : " (recuperación automática 1/1)")
                : "";
        // The Detail line appears only when a point issue is set, the local-failure line only
        // after RecoverPoints, and the HTTP line only for a non-zero status.
        return cause + "\n\n" + (english ? "Stage: " : "Etapa: ")
                + (english ? stage.english : stage.spanish) + "\n"
                + (english ? "Code: " : "Código: ") + stage.code + " / " + reason.name() + "\n"
                + (english ? "Reference: " : "Referencia: ") + reference + "\n"
                + "App: 118 / Android API: " + Build.VERSION.SDK_INT + "\n"
                + (english ? "Selection: " : "Selección: ") + selection.trim() + "\n"
                + (english ? "Points source: " : "Origen de puntos: ")
                + (pointSource == PointSource.LOCAL
                ? (english ? "local file" : "archivo local")
                : (english ? "server" : "servidor")) + recovery
                + (pointIssue == PointIssue.NONE ? "" : "\n"
                + (english ? "Detail: " : "Detalle: ") + pointIssue.name()
                + " row=" + failureRow + " fields=" + failureFieldCount)
                + (automaticRecovery ? "\n"
                + (english ? "Local failure: " : "Fallo local: ") + initialFailure : "")
                + (httpStatus != 0 ? "\nHTTP: " + httpStatus : "")
                + "\n" + (english ? "Time: " : "Fecha: ") + date + " / "
                + failedAfter + " ms\n"
                + (english ? "Open Details and share this reference with support."
                : "Abra Detalles y comunique esta referencia a soporte.");
    }
}
