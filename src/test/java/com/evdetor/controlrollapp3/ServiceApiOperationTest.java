/*
 * Plain JUnit tests of ServiceApiOperation's CreateStart and CreateSubmission factories and of its
 * ToJson method. Valid requests must serialize with their module and method. Each rule violation
 * must throw an IllegalArgumentException whose message is a fixed error code. inicio and envio
 * build one valid start request and one valid authorized submission. Each rejection case starts
 * from a fresh valid object, changes a single field, and reads the code through codigo, which
 * fails the test if nothing is thrown.
 */
package com.evdetor.controlrollapp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evdetor.controlrollapp3.api.AuthorizedServiceSubmissionRequest;
import com.evdetor.controlrollapp3.api.ServiceApiOperation;
import com.evdetor.controlrollapp3.api.ServiceStartAuthorizationRequest;
import com.evdetor.controlrollapp3.api.ServiceSubmissionRequest;
import com.evdetor.controlrollapp3.api.ServiceSubmissionRequest.Answer;
import com.evdetor.controlrollapp3.api.ServiceSubmissionRequest.Attachment;
import com.evdetor.controlrollapp3.api.ServiceSubmissionRequest.Ceco;
import com.evdetor.controlrollapp3.api.ServiceSubmissionRequest.Coordinate;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class ServiceApiOperationTest {
    /**
     * These are well-formed lowercase UUIDs. Several cases derive invalid ids from them by
     * dropping the last character or changing the case.
     */
    private static final String SOLICITUD = "0f8fad5b-d9cb-469f-a165-70867728950e";
    private static final String OPERACION = "7c9e6679-7425-40de-944b-e07fc1f90ae7";
    private static final String AUTORIZACION = "16fd2706-8baf-433b-82eb-8c7fada847da";
    private static final String ADJUNTO = "b3e1f0a2-4c5d-4e6f-8a9b-0c1d2e3f4a5b";

    private static Coordinate punto(double lat, double lon) {
        Coordinate c = new Coordinate();
        c.latitude = lat;
        c.longitude = lon;
        return c;
    }

    private static Ceco ceco(int cli, int sec, int ins) {
        Ceco c = new Ceco();
        c.cli = cli;
        c.sec = sec;
        c.ins = ins;
        return c;
    }

    /**
     * A valid start with company code 10 and location parts 1, 2 and 3. The rejection cases raise
     * one of these to 256 to make it invalid.
     */
    private static ServiceStartAuthorizationRequest inicio() {
        ServiceStartAuthorizationRequest r = new ServiceStartAuthorizationRequest();
        r.activityId = 1;
        r.supervisorRut = 11111111;
        r.companyCode = 10;
        r.selectedLocation = ceco(1, 2, 3);
        return r;
    }

    /** Un envío válido: una respuesta con foto, un punto de ruta. */
    private static AuthorizedServiceSubmissionRequest envio() {
        ServiceSubmissionRequest s = new ServiceSubmissionRequest();
        s.activityId = 1;
        s.companyCode = 10;
        s.supervisorRut = 11111111;
        s.ceco = ceco(1, 2, 3);
        s.startedAtLocal = "2025-06-10T08:00:00";
        s.finishedAtLocal = "2025-06-10T08:30:00";
        Answer a = new Answer();
        a.taskId = 11;
        a.questionId = 1;
        a.selected = true;
        a.observation = "Libro al día";
        a.position = punto(-33.445, -70.657);
        // Each list is wrapped in ArrayList because the rejection lambdas add to answers, route
        // and attachments; a bare List.of throws on add.
        s.answers = new ArrayList<>(List.of(a));
        s.route = new ArrayList<>(List.of(punto(-33.445, -70.657)));
        Attachment f = new Attachment();
        f.attachmentId = ADJUNTO;
        f.taskId = 11;
        f.questionId = 1;
        f.mediaType = "image/jpeg";
        f.contentSha256 = "9f86d081884c7d659a2feaa0c55ad015a3bf4f1b2b0b822cd15d6c15b0f00a08";
        f.byteLength = 2048L;
        s.attachments = new ArrayList<>(List.of(f));
        AuthorizedServiceSubmissionRequest r = new AuthorizedServiceSubmissionRequest();
        r.authorizationId = AUTORIZACION;
        // Thirty minutes in milliseconds (30 × 60 000), matching the gap between the start and
        // finish times set above.
        r.elapsedMilliseconds = 1800000L;
        r.submission = s;
        return r;
    }

    /**
     * Returns the message of the IllegalArgumentException that r throws. Any other exception
     * escapes and fails the test, and a run with no exception reaches fail. The null return is
     * never reached because fail throws.
     */
    private static String codigo(Runnable r) {
        try {
            r.run();
        } catch (IllegalArgumentException e) {
            return e.getMessage();
        }
        fail("se esperaba un rechazo");
        return null;
    }

    /**
     * Applies one change to a fresh valid submission, so every other rule is met and the returned
     * code belongs to the changed field.
     */
    private static String codigoEnvio(Consumer<AuthorizedServiceSubmissionRequest> cambio) {
        AuthorizedServiceSubmissionRequest r = envio();
        cambio.accept(r);
        return codigo(() -> ServiceApiOperation.CreateSubmission(SOLICITUD, OPERACION, r));
    }

    @Test
    public void unInicioYUnEnvioValidosSeSerializanConSuMetodo() {
        // The start uses AUTORIZACION as its operation id, and its JSON must name the
        // control_servicios module and the autoriza_inicio method.
        String inicio = ServiceApiOperation.CreateStart(SOLICITUD, AUTORIZACION, inicio()).ToJson();
        assertTrue(inicio.contains("\"module\":\"control_servicios\""));
        assertTrue(inicio.contains("\"method\":\"autoriza_inicio\""));

        AuthorizedServiceSubmissionRequest r = envio();
        ServiceApiOperation envio = ServiceApiOperation.CreateSubmission(SOLICITUD, OPERACION, r);
        String json = envio.ToJson();
        assertTrue(json.contains("\"method\":\"guarda_actividad_autorizada\""));
        // startPosition was never set, and ToJson writes it as an explicit null rather than
        // leaving the key out.
        assertTrue(json.contains("\"startPosition\":null"));

        // ToJson vuelve a validar: un cambio posterior a la creación no se serializa.
        r.submission.ceco = null;
        // Passing envio::ToJson as a Runnable lets codigo capture the rejection raised during
        // serialization.
        assertEquals("SERVICE_CECO_REQUIRED", codigo(envio::ToJson));
    }

    @Test
    public void laOperacionYElInicioRechazanSusDatosConSuCodigo() {
        // Each line breaks one input: a missing request, an operation id one character short, a
        // request id that is not a full UUID, a company code of 256, or a location part of 256.
        assertEquals("SERVICE_START_REQUIRED", codigo(() -> ServiceApiOperation.CreateStart(SOLICITUD, OPERACION, null)));
        assertEquals("API_OPERATION_ID_INVALID", codigo(() -> ServiceApiOperation.CreateStart(SOLICITUD, "7c9e6679-7425-40de-944b-e07fc1f90ae", inicio())));
        assertEquals("API_OPERATION_ID_INVALID", codigo(() -> ServiceApiOperation.CreateStart("0-0-0-0-0", OPERACION, inicio())));
        ServiceStartAuthorizationRequest sinEmpresa = inicio();
        sinEmpresa.companyCode = 256;
        assertEquals("SERVICE_START_CONTEXT_INVALID", codigo(() -> ServiceApiOperation.CreateStart(SOLICITUD, OPERACION, sinEmpresa)));
        ServiceStartAuthorizationRequest lugar = inicio();
        lugar.selectedLocation = ceco(1, 256, 3);
        assertEquals("SERVICE_LOCATION_SELECTION_INVALID", codigo(() -> ServiceApiOperation.CreateStart(SOLICITUD, OPERACION, lugar)));

        assertEquals("SERVICE_SUBMISSION_REQUIRED", codigo(() -> ServiceApiOperation.CreateSubmission(SOLICITUD, OPERACION, null)));
        // The operation id differs from the submission's authorization id only in case and is
        // still rejected, so that comparison ignores case.
        assertEquals("SERVICE_DISTINCT_SUBMISSION_OPERATION_REQUIRED",
                codigo(() -> ServiceApiOperation.CreateSubmission(SOLICITUD, AUTORIZACION.toUpperCase(), envio())));
    }

    @Test
    public void elEnvioRechazaCadaReglaConSuCodigo() {
        assertEquals("SERVICE_AUTHORIZATION_ID_INVALID", codigoEnvio(r -> r.authorizationId = "16fd2706-8baf-433b-82eb-8c7fada847d"));
        assertEquals("SERVICE_DURATION_INVALID", codigoEnvio(r -> r.elapsedMilliseconds = -1L));
        assertEquals("SERVICE_SUBMISSION_REQUIRED", codigoEnvio(r -> r.submission = null));
        // A longitude of 180.5 lies outside ±180 and yields the range code. The NaN coordinate
        // further down yields the separate invalid code instead.
        assertEquals("SERVICE_COORDINATE_OUT_OF_RANGE", codigoEnvio(r -> r.startPosition = punto(-33.4, 180.5)));
        assertEquals("SERVICE_COMPANY_CODE_INVALID", codigoEnvio(r -> r.submission.companyCode = -1));
        assertEquals("SERVICE_IDENTITY_REQUIRED", codigoEnvio(r -> r.submission.supervisorRut = null));
        // February 30 is not a real date, and a year of 1700 is well formed but refused; both give
        // the same timestamp code.
        assertEquals("SERVICE_LOCAL_TIMESTAMP_INVALID", codigoEnvio(r -> r.submission.startedAtLocal = "2025-02-30T08:00:00"));
        assertEquals("SERVICE_LOCAL_TIMESTAMP_INVALID", codigoEnvio(r -> r.submission.finishedAtLocal = "1700-06-10T08:30:00"));
        assertEquals("SERVICE_CECO_REQUIRED", codigoEnvio(r -> r.submission.ceco = null));
        assertEquals("SERVICE_CECO_TYPE_INVALID", codigoEnvio(r -> r.submission.ceco = ceco(40000, 2, 3)));
        assertEquals("SERVICE_COLLECTION_REQUIRED", codigoEnvio(r -> r.submission.route = null));
        // A null observation counts as an incomplete answer, while a 1001-character one is
        // reported as too long.
        assertEquals("SERVICE_ANSWER_INCOMPLETE", codigoEnvio(r -> r.submission.answers.get(0).observation = null));
        assertEquals("SERVICE_OBSERVATION_TOO_LONG", codigoEnvio(r -> r.submission.answers.get(0).observation = "x".repeat(1001)));
        // Adding the same Answer object a second time is reported as a duplicate.
        assertEquals("SERVICE_ANSWER_DUPLICATED", codigoEnvio(r -> r.submission.answers.add(r.submission.answers.get(0))));
        assertEquals("SERVICE_COORDINATE_INVALID", codigoEnvio(r -> r.submission.route.add(punto(Double.NaN, 0))));
        assertEquals("SERVICE_ATTACHMENT_REQUIRED", codigoEnvio(r -> r.submission.attachments.add(null)));
        assertEquals("SERVICE_ATTACHMENT_ID_INVALID", codigoEnvio(r -> r.submission.attachments.get(0).attachmentId = "foto-1"));
        assertEquals("SERVICE_ATTACHMENT_DUPLICATED", codigoEnvio(r -> {
            Attachment otro = new Attachment();
            // Only the id is set, in upper case. It is still reported as a duplicate rather than
            // as incomplete, so attachment ids compare ignoring case and that check is reached
            // first.
            otro.attachmentId = ADJUNTO.toUpperCase();
            r.submission.attachments.add(otro);
        }));
        // Question 2 has no answer in this submission, so pointing the photo at it gives the
        // target code.
        assertEquals("SERVICE_ATTACHMENT_TARGET_INVALID", codigoEnvio(r -> r.submission.attachments.get(0).questionId = 2));
        // A media type of only whitespace is rejected, not just an empty one.
        assertEquals("SERVICE_MEDIA_TYPE_INVALID", codigoEnvio(r -> r.submission.attachments.get(0).mediaType = " "));
        assertEquals("SERVICE_ATTACHMENT_HASH_INVALID", codigoEnvio(r -> r.submission.attachments.get(0).contentSha256 = "abc"));
        assertEquals("SERVICE_ATTACHMENT_LENGTH_INVALID", codigoEnvio(r -> r.submission.attachments.get(0).byteLength = 0L));
    }
}
