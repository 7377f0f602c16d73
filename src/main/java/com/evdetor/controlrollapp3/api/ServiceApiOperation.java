/*
 * Builds the envelope sent to the service API: version 1, a fixed module name, a request id and an
 * operation id that must both be UUIDs, and a method name chosen by payload type. Instances come
 * only from CreateStart and CreateSubmission, which validate the payload before construction.
 * ToJson validates it again just before Gson serializes the whole object, so changes made to the
 * payload's public fields after creation are still checked.
 */
package com.evdetor.controlrollapp3.api;

import com.google.gson.GsonBuilder;

public final class ServiceApiOperation {

    public final int apiVersion;
    public final String module;
    public final String requestId;
    public final String operationId;
    public final String method;
    public final Object payload;

    private ServiceApiOperation(String requestId, String operationId, String method, Object payload) {
        this.apiVersion = 1;
        this.module = "control_servicios";
        // This check runs after the factory has validated the payload, so a payload error is
        // reported before an id error.
        if (!ServiceSubmissionRequest.IsUuid(requestId) || !ServiceSubmissionRequest.IsUuid(operationId)) {
            throw new IllegalArgumentException("API_OPERATION_ID_INVALID");
        }
        this.requestId = requestId;
        this.operationId = operationId;
        this.method = method;
        this.payload = payload;
    }

    public static ServiceApiOperation CreateStart(
            String requestId,
            String operationId,
            ServiceStartAuthorizationRequest payload) {
        if (payload == null) {
            throw new IllegalArgumentException("SERVICE_START_REQUIRED");
        }
        payload.Validate();
        return new ServiceApiOperation(requestId, operationId, "autoriza_inicio", payload);
    }

    public static ServiceApiOperation CreateSubmission(
            String requestId,
            String operationId,
            AuthorizedServiceSubmissionRequest payload) {
        if (payload == null) {
            throw new IllegalArgumentException("SERVICE_SUBMISSION_REQUIRED");
        }
        payload.Validate();
        // The submission must use a new operation id, not its authorization id; the ids are
        // compared ignoring case, so the same UUID in different case is still rejected.
        if (payload.authorizationId.equalsIgnoreCase(operationId)) {
            throw new IllegalArgumentException("SERVICE_DISTINCT_SUBMISSION_OPERATION_REQUIRED");
        }
        return new ServiceApiOperation(
                requestId,
                operationId,
                "guarda_actividad_autorizada",
                payload);
    }

    public String ToJson() {
        if (payload instanceof ServiceStartAuthorizationRequest) {
            ((ServiceStartAuthorizationRequest) payload).Validate();
        } else if (payload instanceof AuthorizedServiceSubmissionRequest) {
            AuthorizedServiceSubmissionRequest submission = (AuthorizedServiceSubmissionRequest) payload;
            submission.Validate();
            if (submission.authorizationId.equalsIgnoreCase(operationId)) {
                throw new IllegalArgumentException("SERVICE_DISTINCT_SUBMISSION_OPERATION_REQUIRED");
            }
        } else {
            // Any other payload type is rejected here.
            throw new IllegalArgumentException("API_OPERATION_INVALID");
        }
        // serializeNulls keeps absent optional values, such as a null startPosition, in the JSON
        // as null instead of omitting them.
        return new GsonBuilder().serializeNulls().create().toJson(this);
    }
}
