/*
 * Decides whether traffic to a fixed set of server domains is refused, using a per-client
 * suspension flag kept in SharedPreferences and mirrored in memoryClient and memoryBlocked under
 * the class lock. CheckNow asks the server whether the linked client's version is active and
 * records the answer. CheckAsync runs it on one background thread and reports on the main thread,
 * and CheckForeground collapses overlapping requests. AuthorizeLinkedClient clears a suspension
 * and bumps linkingGeneration so that a check already in flight cannot overwrite it.
 */
package com.evdetor.controlrollapp3;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Bloquea las comunicaciones con EvdeTor cuando la versión del cliente vinculado está suspendida.
 */
public final class VersionActivityGate
{
    private static final String prefsName = "version_activity_24211";
    private static final String activeKeyPrefix = "active_";
    private static final String suspendedKeyPrefix = "suspended_";
    private static final String blockedClientKey = "blocked_client";
    /**
     * A single worker thread, so checks submitted through CheckAsync run one at a time in
     * submission order.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static boolean foregroundCheckPending;
    /**
     * Records that CheckForeground was called during a running check, so exactly one follow-up
     * check runs after that check ends.
     */
    private static boolean foregroundCheckQueued;
    /**
     * Incremented by each successful AuthorizeLinkedClient; CheckNow compares it before and after
     * its request to detect a newer authorization.
     */
    private static long linkingGeneration;
    /**
     * Last known state for one client code; IsBlocked prefers it over the persisted flag when the
     * client code matches.
     */
    private static String memoryClient;
    private static boolean memoryBlocked;

    /**
     * ACTIVE and SUSPENDED come from a "true" or "false" server reply, UNVERIFIED from any other
     * reply or a failure, and UNLINKED when there is no usable client code.
     */
    public enum CheckResult { ACTIVE, SUSPENDED, UNVERIFIED, UNLINKED }
    public interface CheckCallback { void OnResult(CheckResult result); }

    private VersionActivityGate() {}

    /**
     * A client stored as blocked takes precedence over the current code, so a suspended client
     * stays the one checked until a check or an authorization clears it; otherwise the trimmed
     * code from tools is used, or an empty string for null.
     */
    private static String GetClient(Context context)
    {
        String blockedClient = context.getApplicationContext()
                .getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                .getString(blockedClientKey, "");
        if (blockedClient != null && !blockedClient.isEmpty()) return blockedClient;

        String client = tools.GET_CODCLI(context);
        return client == null ? "" : client.trim();
    }

    private static boolean IsLinked(String client)
    {
        // Treats the empty code and the literal "ERROR" as not linked.
        return !client.isEmpty() && !"ERROR".equals(client);
    }

    public static boolean IsBlocked(Context context)
    {
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(prefsName, Context.MODE_PRIVATE);

        String client = GetClient(context);
        if (!IsLinked(client)) return false;

        synchronized (VersionActivityGate.class)
        {
            // The in-memory value wins when it belongs to this client; otherwise the persisted
            // suspended flag is used, which defaults to false when absent.
            if (client.equals(memoryClient)) return memoryBlocked;
        }

        return prefs.getBoolean(suspendedKeyPrefix + client, false);
    }

    public static synchronized String GetBlockedCommunicationMessage(Context context)
    {
        if (!IsBlocked(context)) return "";
        return context.getString(R.string.version_communication_suspended);
    }

    public static URLConnection OpenConnection(Context context, URL service) throws IOException
    {
        String host = service.getHost().toLowerCase(Locale.ROOT);
        // Matches the exact domain or a dot-prefixed subdomain of the lower-cased host, so a host
        // that merely ends in the same letters without a dot does not count; other hosts are never
        // refused.
        boolean isEvdeTorTraffic =
                "evdetor.com".equals(host)
                        || host.endsWith(".evdetor.com")
                        || "portaldelcolaborador.com".equals(host)
                        || host.endsWith(".portaldelcolaborador.com");

        if (isEvdeTorTraffic && IsBlocked(context))
        {
            throw new IOException("Comunicaciones con EvdeTor suspendidas por el ticket 24211");
        }

        return service.openConnection();
    }

    public static URLConnection OpenConnection(URL service) throws IOException
    {
        return OpenConnection(EvdeTorApplication.GetInstance(), service);
    }

    public static URLConnection OpenLinkConnection(URL service, String method) throws IOException
    {
        // Accepts only https to one exact host and path with no query string, and only the three
        // listed method names; IsBlocked is not consulted, so linking still works while a client
        // is suspended.
        if (!"https".equals(service.getProtocol())
                || !"www.evdetor.com".equalsIgnoreCase(service.getHost())
                || !"/ServiceUrlFaceId.aspx".equals(service.getPath())
                || service.getQuery() != null
                || (!"vincular".equals(method)
                        && !"get_config".equals(method)
                        && !"get_cod_simple_con_imei".equals(method)))
        {
            throw new IOException("Solicitud de vinculación no autorizada");
        }

        return service.openConnection();
    }

    public static synchronized boolean AuthorizeLinkedClient(Context context, String clientCode)
    {
        if (!IsLinked(clientCode)) return false;

        // commit writes synchronously; if it fails, the method returns false and leaves the
        // in-memory state and the generation unchanged.
        boolean saved = context.getApplicationContext()
                .getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(activeKeyPrefix + clientCode, true)
                .remove(suspendedKeyPrefix + clientCode)
                .remove(blockedClientKey)
                .commit();
        if (!saved) return false;

        // Bumping the generation makes any CheckNow already running discard its result instead of
        // writing a possibly older suspension.
        linkingGeneration++;
        memoryClient = clientCode;
        memoryBlocked = false;
        return true;
    }

    public static void CheckAsync(Context context, final CheckCallback callback)
    {
        final Context appContext = context.getApplicationContext();
        executor.execute(() ->
        {
            CheckResult result = CheckNow(appContext);
            if (callback != null) mainHandler.post(() -> callback.OnResult(result));
        });
    }

    public static synchronized void CheckForeground(final Context context)
    {
        // Only one foreground check runs at a time, and calls made during it collapse into a
        // single re-run; for example, three calls during one check yield exactly one more check.
        if (foregroundCheckPending)
        {
            foregroundCheckQueued = true;
            return;
        }

        foregroundCheckPending = true;
        CheckAsync(context, result ->
        {
            boolean recheck;
            synchronized (VersionActivityGate.class)
            {
                foregroundCheckPending = false;
                recheck = foregroundCheckQueued;
                foregroundCheckQueued = false;
            }
            // Runs on the main thread after the lock is released, and starts the single follow-up
            // check.
            if (recheck) CheckForeground(context);
        });
    }

    private static CheckResult CheckNow(Context context)
    {
        long firstGeneration;
        synchronized (VersionActivityGate.class)
        {
            firstGeneration = linkingGeneration;
        }

        String client = GetClient(context);
        if (!IsLinked(client)) return CheckResult.UNLINKED;

        CheckResult result = CheckResult.UNVERIFIED;
        HttpURLConnection connection = null;

        try
        {
            // Opened directly rather than through OpenConnection, so the status query itself is
            // not refused while the client is blocked.
            URL url = new URL("https://www.evdetor.com/ServiceUrlFaceId.aspx");
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

            try (OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream(), "UTF-8"))
            {
                writer.write("method=esta_version_activa&obj_cod_cli="
                        + URLEncoder.encode(client, "UTF-8"));
            }

            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                StringBuilder response = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8")))
                {
                    String line;
                    while ((line = reader.readLine()) != null) response.append(line);
                }

                // Response lines are joined without separators and trimmed; only an exact "true"
                // or "false" changes the result.
                String body = response.toString().trim();
                if ("true".equals(body)) result = CheckResult.ACTIVE;
                else if ("false".equals(body)) result = CheckResult.SUSPENDED;
            }
        }
        catch (Exception error)
        {
            // Any exception, such as a 5-second connect or read timeout, leaves the result
            // UNVERIFIED.
            Log.w("VersionActivityGate", "No se pudo verificar la version activa", error);
        }
        finally
        {
            if (connection != null) connection.disconnect();
        }

        // UNVERIFIED counts as active, so only an explicit "false" from the server blocks the
        // client.
        boolean activeForCurrentClient = result != CheckResult.SUSPENDED;

        synchronized (VersionActivityGate.class)
        {
            // When the generation has moved, the state written by AuthorizeLinkedClient is kept
            // and nothing below is written.
            if (firstGeneration != linkingGeneration)
            {
                // La autorización que comenzó durante esta consulta es más reciente.
                return CheckResult.ACTIVE;
            }

            memoryClient = client;
            memoryBlocked = !activeForCurrentClient;

            SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean(activeKeyPrefix + client, activeForCurrentClient);
            if (result == CheckResult.SUSPENDED)
            {
                editor.putBoolean(suspendedKeyPrefix + client, true);
            }
            else if (activeForCurrentClient)
            {
                editor.remove(suspendedKeyPrefix + client);
            }
            // A suspension stores the client as the blocked one, which GetClient then returns in
            // preference to the current code; any result other than SUSPENDED clears it.
            if (activeForCurrentClient) editor.remove(blockedClientKey);
            else editor.putString(blockedClientKey, client);

            if (!editor.commit())
            {
                Log.e("VersionActivityGate", "No se pudo persistir el estado de version activa");
            }
        }

        return result;
    }
}
