/*
 * Describes one finished service and checks it before sending. Validate covers the scalar fields,
 * then the location, answers, route points and attachments, and throws IllegalArgumentException
 * with a code at the first rule broken. Answers are keyed by task and question, which rejects
 * duplicates and lets each attachment be tied to an answered question. The UUID and coordinate
 * helpers are also used by the wrapper request and the API envelope.
 */
package com.evdetor.controlrollapp3.api;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

/** One operative service submission. */
public final class ServiceSubmissionRequest {

    public Integer activityId;
    public Ceco ceco;
    public Integer companyCode;
    public String startedAtLocal;
    public String finishedAtLocal;
    public Integer supervisorRut;
    public List<Answer> answers;
    public List<Coordinate> route;
    public List<Attachment> attachments;

    public void Validate() {
        Require(companyCode != null && companyCode >= 0 && companyCode <= 255, "SERVICE_COMPANY_CODE_INVALID");
        Require(activityId != null && supervisorRut != null, "SERVICE_IDENTITY_REQUIRED");
        ValidateLocalTimestamp(startedAtLocal);
        ValidateLocalTimestamp(finishedAtLocal);
        // Checked before the next line reads its fields.
        Require(ceco != null, "SERVICE_CECO_REQUIRED");
        Require(IsSmallInt(ceco.cli) && IsSmallInt(ceco.ins) && ceco.sec != null && ceco.sec >= 0 && ceco.sec <= 255,
                "SERVICE_CECO_TYPE_INVALID");
        // All three lists must exist but may be empty.
        Require(answers != null && route != null && attachments != null, "SERVICE_COLLECTION_REQUIRED");
        Set<String> answerKeys = new HashSet<>();
        for (Answer answer : answers) {
            Require(
                    answer != null
                            && answer.taskId != null
                            && answer.questionId != null
                            && answer.selected != null
                            && answer.observation != null,
                    "SERVICE_ANSWER_INCOMPLETE");
            // The limit counts code points, so a character outside the Basic Multilingual Plane
            // counts once even though it uses two chars.
            Require(
                    answer.observation.codePointCount(0, answer.observation.length()) <= 1000,
                    "SERVICE_OBSERVATION_TOO_LONG");
            // The key joins the two ids, so task 3 with question 7 gives "3:7"; a second answer
            // with that pair fails.
            Require(answerKeys.add(QuestionKey(answer.taskId, answer.questionId)), "SERVICE_ANSWER_DUPLICATED");
            if (answer.position != null) {
                ValidateCoordinate(answer.position);
            }
        }
        // Every route point must be valid; a null entry fails.
        for (Coordinate coordinate : route) {
            ValidateCoordinate(coordinate);
        }
        Set<String> attachmentIds = new HashSet<>();
        for (Attachment attachment : attachments) {
            Require(attachment != null, "SERVICE_ATTACHMENT_REQUIRED");
            Require(IsUuid(attachment.attachmentId), "SERVICE_ATTACHMENT_ID_INVALID");
            // Ids are lowercased first, so the same UUID in upper and lower case counts as a
            // duplicate.
            Require(attachmentIds.add(attachment.attachmentId.toLowerCase(Locale.ROOT)), "SERVICE_ATTACHMENT_DUPLICATED");
            // Attachments are checked after the loop over all answers, so the key set is complete;
            // each attachment must target an answered question.
            Require(
                    attachment.taskId != null
                            && attachment.questionId != null
                            && answerKeys.contains(QuestionKey(attachment.taskId, attachment.questionId)),
                    "SERVICE_ATTACHMENT_TARGET_INVALID");
            Require(
                    attachment.mediaType != null
                            && !attachment.mediaType.trim().isEmpty()
                            && attachment.mediaType.codePointCount(0, attachment.mediaType.length()) <= 50,
                    "SERVICE_MEDIA_TYPE_INVALID");
            // Exactly 64 hex digits, the length of a hex SHA-256 digest, in either case.
            Require(
                    attachment.contentSha256 != null && attachment.contentSha256.matches("[a-fA-F0-9]{64}"),
                    "SERVICE_ATTACHMENT_HASH_INVALID");
            Require(attachment.byteLength != null && attachment.byteLength > 0L, "SERVICE_ATTACHMENT_LENGTH_INVALID");
        }
    }

    /**
     * Null is checked first, so the range check below never reads a missing value.
     */
    static void ValidateCoordinate(Coordinate coordinate) {
        Require(
                coordinate != null && IsFinite(coordinate.latitude) && IsFinite(coordinate.longitude),
                "SERVICE_COORDINATE_INVALID");
        Require(
                coordinate.latitude >= -90d
                        && coordinate.latitude <= 90d
                        && coordinate.longitude >= -180d
                        && coordinate.longitude <= 180d,
                "SERVICE_COORDINATE_OUT_OF_RANGE");
    }

    /**
     * The check has three steps: the pattern fixes the shape, the year must be at least 1753, and
     * a strict parse rejects impossible values such as month 13. Parsing in UTC means no local
     * clock change can make a valid wall-clock time fail.
     */
    private static void ValidateLocalTimestamp(String value) {
        Require(
                value != null && value.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}"),
                "SERVICE_LOCAL_TIMESTAMP_INVALID");
        // Safe to parse, because the pattern guarantees four digits here.
        Require(Integer.parseInt(value.substring(0, 4)) >= 1753, "SERVICE_LOCAL_TIMESTAMP_INVALID");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);
        format.setLenient(false);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        ParsePosition position = new ParsePosition(0);
        // The parse must consume the whole string, with nothing left after the seconds.
        Require(
                format.parse(value, position) != null && position.getIndex() == value.length(),
                "SERVICE_LOCAL_TIMESTAMP_INVALID");
    }

    private static boolean IsSmallInt(Integer value) {
        return value != null && value >= Short.MIN_VALUE && value <= Short.MAX_VALUE;
    }

    private static boolean IsFinite(Double value) {
        return value != null && !value.isNaN() && !value.isInfinite();
    }

    /**
     * The length check comes first because UUID.fromString also accepts shortened forms. The round
     * trip then requires the canonical 8-4-4-4-12 layout, in either case.
     */
    static boolean IsUuid(String value) {
        if (value == null || value.length() != 36) {
            return false;
        }
        try {
            return UUID.fromString(value).toString().equalsIgnoreCase(value);
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    private static String QuestionKey(Integer taskId, Integer questionId) {
        return taskId + ":" + questionId;
    }

    private static void Require(boolean condition, String error) {
        if (!condition) {
            throw new IllegalArgumentException(error);
        }
    }

    public static final class Ceco {
        public Integer cli;
        public Integer sec;
        public Integer ins;
    }

    public static final class Answer {
        public Integer taskId;
        public Integer questionId;
        public Boolean selected;
        public String observation;
        public Coordinate position;
    }

    public static final class Coordinate {
        public Double latitude;
        public Double longitude;
    }

    public static final class Attachment {
        public String attachmentId;
        public Integer taskId;
        public Integer questionId;
        public String mediaType;
        public String contentSha256;
        public Long byteLength;
    }
}
