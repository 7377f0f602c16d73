/*
 * Turns a task submission response into a confirmed flag and, for two known installation refusals,
 * a rejection code. GetCecoMessage turns that code into an English or Spanish message.
 * ParseResponse is the only path that keeps a code; any other response, including null, yields an
 * unconfirmed result with no code.
 */
package com.evdetor.controlrollapp3;

public final class TaskSubmissionResult {
    public final boolean confirmed;
    /**
     * Empty unless the response named CECO_NOT_ALLOWED or CECO_CONFIGURATION_INVALID.
     */
    private final String rejectionCode;

    private TaskSubmissionResult(boolean confirmed, String rejectionCode) {
        this.confirmed = confirmed;
        this.rejectionCode = rejectionCode;
    }

    public static TaskSubmissionResult Unconfirmed() {
        return new TaskSubmissionResult(false, "");
    }

    public static TaskSubmissionResult ParseResponse(String response) {
        if (response == null) return Unconfirmed();

        // '¶' has no special regex meaning, so the split is literal; the -1 limit keeps trailing
        // empty parts in the count.
        String[] parts = response.split("¶", -1);
        // parseBoolean accepts "true" in any letter case, so "TRUE¶anything" counts as confirmed.
        if (Boolean.parseBoolean(parts[0])) {
            return new TaskSubmissionResult(true, "");
        }
        // Exactly three parts are required: "false¶detail¶CECO_NOT_ALLOWED" keeps the code. Four
        // parts or an unknown code fall through to a plain unconfirmed result.
        if (parts.length == 3
                && "false".equalsIgnoreCase(parts[0])
                && ("CECO_NOT_ALLOWED".equals(parts[2])
                || "CECO_CONFIGURATION_INVALID".equals(parts[2]))) {
            return new TaskSubmissionResult(false, parts[2]);
        }
        return Unconfirmed();
    }

    /**
     * Returns null for confirmed results and for refusals without a known code, so callers must
     * handle null.
     */
    public String GetCecoMessage(boolean isUS) {
        if ("CECO_NOT_ALLOWED".equals(rejectionCode)) {
            if (isUS) {
                return "The selected installation is not allowed for this task on this device. The task was not saved. Refresh the task list and review your selection. If the problem continues, contact support.";
            }
            return "La instalación seleccionada no está permitida para esta tarea en este dispositivo. La tarea no se guardó. Actualice la lista de tareas y revise la selección. Si el problema continúa, contacte a soporte.";
        }
        if ("CECO_CONFIGURATION_INVALID".equals(rejectionCode)) {
            if (isUS) {
                return "The installation settings for this task or device are invalid. The task was not saved. Contact support to review the settings.";
            }
            return "La configuración de instalaciones de la tarea o del dispositivo no es válida. La tarea no se guardó. Contacte a soporte para revisar la configuración.";
        }
        return null;
    }
}
