/*
 * Checks and splits the text payloads of a cost-center load, where rows are separated by § and
 * fields by ¶. ValidatePoints checks a points response against the selected company number and
 * three-part ceco. On a problem it throws a CecoLoadTrace.Failure that names the issue, the
 * 1-based row and that row's field count. ReadRounds and ParseHours instead throw
 * IllegalArgumentException with the text MISSING_ROUNDS, INVALID_ROUNDS or INVALID_HOUR, which
 * CecoLoadTrace.Fail maps to a Reason. All methods are static and share no state.
 */
package com.evdetor.controlrollapp3;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Locale;

final class CecoLoadData {
    static String NormalizeSelection(String selection) {
        if (selection == null) return "";
        // The -1 limit keeps a trailing empty field in the count of five; for example SI¶12¶3¶4¶X
        // becomes 12¶3 4¶X, dropping the first part and joining the middle two with a space.
        String[] parts = selection.split("¶", -1);
        if (parts.length == 5 && "SI".equals(parts[0])) {
            return parts[1] + "¶" + parts[2] + " " + parts[3] + "¶" + parts[4];
        }
        return selection;
    }

    static void ValidatePoints(String raw, String emp, String ceco)
            throws CecoLoadTrace.Failure {
        String value = raw == null ? "" : raw.trim();
        // The SIN PUNTOS prefix must be tested before the general ERROR: prefix, which also
        // matches it.
        if (value.startsWith("ERROR: SIN PUNTOS")) {
            throw new CecoLoadTrace.Failure(
                    CecoLoadTrace.Stage.POINTS_RESPONSE,
                    CecoLoadTrace.Reason.NO_POINTS);
        }
        if (value.startsWith("ERROR:")) {
            throw new CecoLoadTrace.Failure(
                    CecoLoadTrace.Stage.POINTS_RESPONSE,
                    CecoLoadTrace.Reason.SERVER_REJECTED);
        }
        if (value.isEmpty()) {
            throw InvalidPoints(CecoLoadTrace.PointIssue.EMPTY_BODY, 0, 0);
        }
        // Server errors are reported before the selection is checked, so a bad selection only
        // surfaces once the body holds data.
        if (emp == null || !emp.matches("[0-9]+") || ceco == null
                || !ceco.matches("[0-9]+-[0-9]+-[0-9]+")) {
            throw InvalidPoints(CecoLoadTrace.PointIssue.INVALID_SELECTION, 0, 0);
        }
        if (value.startsWith("Ex:")) {
            throw InvalidPoints(CecoLoadTrace.PointIssue.SERVER_EXCEPTION, 0, 0);
        }
        if (value.startsWith("<")) {
            throw InvalidPoints(CecoLoadTrace.PointIssue.HTML_RESPONSE, 0, 0);
        }

        String[] requested = ceco.split("-");
        // Without a limit, split drops trailing empty pieces, so a body such as §§ yields zero
        // rows.
        String[] rows = value.split("§");
        if (rows.length == 0) {
            throw InvalidPoints(CecoLoadTrace.PointIssue.NO_ROWS, 0, 0);
        }
        for (int rowIndex = 0; rowIndex < rows.length; rowIndex++) {
            // The -1 limit counts trailing empty fields toward the six required; checks run in the
            // order shape, point id, company, ceco, so only the first failing rule of the first
            // bad row is reported.
            String[] fields = rows[rowIndex].split("¶", -1);
            if (fields.length < 6) {
                throw InvalidPoints(
                        CecoLoadTrace.PointIssue.INCOMPLETE_ROW,
                        rowIndex + 1,
                        fields.length);
            }
            if (!fields[4].matches("[0-9]+")) {
                throw InvalidPoints(
                        CecoLoadTrace.PointIssue.INVALID_POINT_ID,
                        rowIndex + 1,
                        fields.length);
            }
            if (!fields[0].equals(emp)) {
                throw InvalidPoints(
                        CecoLoadTrace.PointIssue.COMPANY_MISMATCH,
                        rowIndex + 1,
                        fields.length);
            }
            if (!fields[1].equals(requested[0]) || !fields[2].equals(requested[1])
                    || !fields[3].equals(requested[2])) {
                throw InvalidPoints(
                        CecoLoadTrace.PointIssue.CECO_MISMATCH,
                        rowIndex + 1,
                        fields.length);
            }
        }
    }

    private static CecoLoadTrace.Failure InvalidPoints(
            CecoLoadTrace.PointIssue issue,
            int row,
            int fieldCount) {
        return new CecoLoadTrace.Failure(
                CecoLoadTrace.Stage.POINTS_RESPONSE,
                CecoLoadTrace.Reason.INVALID_RESPONSE,
                issue,
                row,
                fieldCount);
    }

    static String[][] ReadRounds(String input) {
        // Null or blank input is MISSING_ROUNDS; any malformed row makes the whole input
        // INVALID_ROUNDS, with no partial result.
        if (input == null || input.trim().isEmpty())
            throw new IllegalArgumentException("MISSING_ROUNDS");
        String[] rows = input.split("§");
        if (rows.length == 0) throw new IllegalArgumentException("INVALID_ROUNDS");
        String[][] rounds = new String[rows.length][];
        for (int i = 0; i < rows.length; i++) {
            String[] fields = rows[i].split("¶", -1);
            if (fields.length < 31 || !fields[1].matches("[0-9]+")
                    || !fields[3].matches("[0-9]+-[0-9]+-[0-9]+"))
                throw new IllegalArgumentException("INVALID_ROUNDS");
            // Field 1 already passed the digit pattern but can still overflow int, for example
            // 99999999999, while fields 2, 20 and 21 are only checked here, where a leading sign
            // is accepted.
            for (int numeric : new int[]{1, 2, 20, 21}) {
                try {
                    Integer.parseInt(fields[numeric]);
                } catch (NumberFormatException error) {
                    throw new IllegalArgumentException("INVALID_ROUNDS");
                }
            }
            // Fields 7 through 13 must each read true or false, in any letter case.
            for (int boolIndex = 7; boolIndex <= 13; boolIndex++) {
                if (!"true".equalsIgnoreCase(fields[boolIndex])
                        && !"false".equalsIgnoreCase(fields[boolIndex]))
                    throw new IllegalArgumentException("INVALID_ROUNDS");
            }
            rounds[i] = fields;
        }
        return rounds;
    }

    static String[] ParseHours(String input) {
        // Input must not be null; the -1 limit keeps empty slots, which are trimmed in place and
        // returned as empty strings instead of being rejected.
        String[] rawHours = input.split(";", -1);
        for (int i = 0; i < rawHours.length; i++) {
            String value = rawHours[i].trim();
            rawHours[i] = value;
            if (value.isEmpty()) continue;
            // Hours containing X are wildcard patterns; only their shape is checked.
            if (value.toUpperCase(Locale.ROOT).contains("X")) {
                // A first character 2 followed by a digit above 3 is rejected, so 24:X0 fails
                // while 2X:30 passes.
                if (!value.matches("[0-2Xx][0-9Xx]:[0-5Xx][0-9Xx]")
                        || (value.charAt(0) == '2' && Character.isDigit(value.charAt(1))
                        && value.charAt(1) > '3'))
                    throw new IllegalArgumentException("INVALID_HOUR");
                continue;
            }
            // A new non-lenient formatter for each value rejects out-of-range fields such as
            // 25:00, and the position check rejects any text left after the minutes.
            SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.ROOT);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            if (format.parse(value, position) == null
                    || position.getIndex() != value.length())
                throw new IllegalArgumentException("INVALID_HOUR");
        }
        return rawHours;
    }

}
