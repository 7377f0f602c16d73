/*
 * Wraps a service submission with the UUID of its start authorization, the elapsed time and an
 * optional start position. Validate checks these in order and throws IllegalArgumentException
 * carrying a code at the first failure.
 */
package com.evdetor.controlrollapp3.api;

public final class AuthorizedServiceSubmissionRequest {
    public String authorizationId;
    public Long elapsedMilliseconds;
    public ServiceSubmissionRequest.Coordinate startPosition;
    public ServiceSubmissionRequest submission;

    public void Validate() {
        if (!ServiceSubmissionRequest.IsUuid(authorizationId)) {
            throw new IllegalArgumentException("SERVICE_AUTHORIZATION_ID_INVALID");
        }
        // Zero passes; only a missing or negative value fails.
        if (elapsedMilliseconds == null || elapsedMilliseconds < 0L) {
            throw new IllegalArgumentException("SERVICE_DURATION_INVALID");
        }
        if (submission == null) {
            throw new IllegalArgumentException("SERVICE_SUBMISSION_REQUIRED");
        }
        // The nested check runs only after the wrapper's own fields pass, so wrapper errors are
        // reported first.
        submission.Validate();
        // The start position is optional; when present, it must be a finite, in-range coordinate.
        if (startPosition != null) {
            ServiceSubmissionRequest.ValidateCoordinate(startPosition);
        }
    }
}
