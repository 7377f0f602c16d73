/*
 * Keeps the ten most recent log lines in a static deque, each prefixed with a lowercase timestamp.
 * After every add or clear it writes the whole deque to SharedPreferences as a JSON array. init
 * replaces the in-memory lines with the stored ones, so in a fresh process it must come before
 * add; otherwise the next save overwrites the stored lines. Readers get newest-first copies.
 * Public methods lock on the class, so changes and saves do not interleave.
 */
package com.evdetor.controlrollapp3;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class MiniLog {
    private static final String KEY_LOGS = "logs";
    private static final int MAX_SIZE = 10;

    private static ArrayDeque<String> logQueue = new ArrayDeque<>(MAX_SIZE);
    private static final String PREF_NAME = "MiniLogPrefs";

    public static synchronized void init(Context context) {
        loadFromPrefs(context);
    }

    public static synchronized void add(Context context, String message) {
        String timestamp = getTimestamp();
        String logEntry = timestamp + " - " + message;

        if (logQueue.size() >= MAX_SIZE) {
            logQueue.pollFirst();
        }
        logQueue.addLast(logEntry);

        saveToPrefs(context);
    }

    public static synchronized List<String> getLog() {
        // Reversing a copy returns the lines newest first without changing the deque's
        // oldest-first order.
        List<String> result = new ArrayList<>(logQueue);
        Collections.reverse(result);
        return result;
    }

    public static synchronized void clear(Context context) {
        logQueue.clear();
        saveToPrefs(context);
    }

    private static String getTimestamp() {
        // The month abbreviation follows the device locale, and it is lowercased with the same
        // locale.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MMM HH:mm:ss", Locale.getDefault());
        // En minúsculas
        return sdf.format(new Date()).toLowerCase(Locale.getDefault());
    }

    private static void saveToPrefs(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        JSONArray jsonArray = new JSONArray();
        for (String log : logQueue) {
            jsonArray.put(log);
        }
        prefs.edit().putString(KEY_LOGS, jsonArray.toString()).apply();
    }

    private static void loadFromPrefs(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String jsonData = prefs.getString(KEY_LOGS, null);

        // Clearing first means the stored lines replace, rather than join, anything added before
        // init.
        logQueue.clear();

        if (jsonData != null) {
            try {
                JSONArray jsonArray = new JSONArray(jsonData);
                for (int i = 0; i < jsonArray.length(); i++) {
                    logQueue.add(jsonArray.getString(i));
                }
            } catch (JSONException e) {
                // On malformed stored JSON, the lines read before the error stay in the deque.
                e.printStackTrace();
            }
        }
    }

    public static synchronized List<String> getTop5() {
        List<String> full = new ArrayList<>(logQueue);
        Collections.reverse(full);
        if (full.size() > 5) {
            // subList is a view of the fresh copy, not of the deque, so later adds do not change
            // what the caller holds.
            return full.subList(0, 5);
        }
        return full;
    }
}
