/*
 * Carries the context for a request to start a service. Validate requires a company code in 0..255
 * and a non-null activity and supervisor. The selected location is optional, but when given, cli
 * and ins must fit the signed 16-bit range -32768..32767 and sec must be 0..255; a null part
 * fails.
 */
package com.evdetor.controlrollapp3.api;

public final class ServiceStartAuthorizationRequest {
    public Integer activityId;
    public ServiceSubmissionRequest.Ceco selectedLocation;
    public Integer supervisorRut;
    public Integer companyCode;

    public void Validate() {
        if (companyCode == null || companyCode < 0 || companyCode > 255 || activityId == null || supervisorRut == null) {
            throw new IllegalArgumentException("SERVICE_START_CONTEXT_INVALID");
        }
        if (selectedLocation != null && (
                selectedLocation.cli == null || selectedLocation.cli < Short.MIN_VALUE || selectedLocation.cli > Short.MAX_VALUE
                        || selectedLocation.sec == null || selectedLocation.sec < 0 || selectedLocation.sec > 255
                        || selectedLocation.ins == null || selectedLocation.ins < Short.MIN_VALUE
                        || selectedLocation.ins > Short.MAX_VALUE)) {
            throw new IllegalArgumentException("SERVICE_LOCATION_SELECTION_INVALID");
        }
    }
}
