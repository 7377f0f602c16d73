/*
 * Shows the detail list behind one KPI. onCreate reads the EMP, GRUPO, CLI, SUC and INS ints and
 * the DIA, INI, FIN and TIPO strings from the launching Intent, shows a blocking loading dialog
 * and calls sincroniza_detalle_kpis_async. That method runs the web-service call on a one-off
 * background thread, accepts only a body that parses as a JSON array, and hands the result back on
 * the UI thread through KpiDetalleCallback. onSuccess then chooses a parser, titles and adapter by
 * the TIPO string. Types 12 to 16 each have their own branch, and any other type falls back to a
 * generic Colaborador list. The search box filters the installed adapter.
 */
package com.evdetor.controlrollapp3;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evdetor.controlrollapp3.KPI_MARCAS_FACEID.FaceIdAdapter;
import com.evdetor.controlrollapp3.KPI_MARCAS_FACEID.FaceIdMarca;
import com.evdetor.controlrollapp3.KPI_PPC.PpcAdapter;
import com.evdetor.controlrollapp3.KPI_PPC.PpcLogic;
import com.evdetor.controlrollapp3.KPI_PPC.PpcRawData;
import com.evdetor.controlrollapp3.KPI_PPC.PpcRowItem;
import com.evdetor.controlrollapp3.KPI_SIN_ROL.ColaboradorSinRol;
import com.evdetor.controlrollapp3.KPI_SIN_ROL.ColaboradorSinRolAdapter;
import com.evdetor.controlrollapp3.KPI_SOBREDOTACION.CecosAdapter;
import com.evdetor.controlrollapp3.KPI_SOBREDOTACION.CecosSobredotacion;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds the list views and the loading dialog; configurarLoading must create the dialog before
 * onCreate shows it.
 */
public class KpiDetalleActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private TextView tvTitulo, tvSubtitulo;
    /**
     * Assigned only for KPI 16 and the generic case; the other types install local adapters, so
     * this field stays null for them.
     */
    private ColaboradorAdapter adapter;
    private EditText etBusqueda;
    /**
     * Created in configurarLoading and not cancelable, so it stays up until onSuccess or onError
     * dismisses it.
     */
    private AlertDialog dialogLoading;

    // --- Interfaz de Comunicación ---
    public interface KpiDetalleCallback {
        /**
         * Receives the response text on the UI thread, and only after it has parsed as a JSON
         * array.
         */
        void onSuccess(String json);
        /**
         * Receives a short failure text on the UI thread; it can be the exception message when the
         * call itself threw.
         */
        void onError(String errorMessage);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kpi_detalle);

        // Must run before dialogLoading.show() further down, since the field is null until this
        // builds it.
        configurarLoading();

        recyclerView = findViewById(R.id.recyclerViewColaboradores);
        tvTitulo = findViewById(R.id.tvTituloDetalle);
        tvSubtitulo = findViewById(R.id.tvSubtitulo);
        etBusqueda = findViewById(R.id.etBusqueda);

        // A RecyclerView draws nothing without a layout manager; this one stacks rows vertically.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        etBusqueda.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Looks the adapter up on every keystroke, so it follows whichever adapter the
                // callback installs later; an adapter that is not Filterable is skipped.
                if (recyclerView.getAdapter() instanceof Filterable) {
                    ((Filterable) recyclerView.getAdapter()).getFilter().filter(s);
                }
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });

        // Variables para parámetros
        int emp = 0, grupo = 0, cli = 0, suc = 0, instalacion = 0;
        String dia = "", desde = "", hasta = "", tipoKpi = "";

        // Without extras, every parameter keeps its default of 0 or an empty string.
        if (getIntent().getExtras() != null) {
            try {
                emp = getIntent().getIntExtra("EMP", 0);
                grupo = getIntent().getIntExtra("GRUPO", 0);
                cli = getIntent().getIntExtra("CLI", 0);
                suc = getIntent().getIntExtra("SUC", 0);
                instalacion = getIntent().getIntExtra("INS", 0);
            } catch(NumberFormatException e) { e.printStackTrace(); }

            // getStringExtra returns null when the extra is absent, which replaces the ""
            // defaults. INI fills desde and FIN fills hasta, and they are passed positionally in that
            // order.
            dia = getIntent().getStringExtra("DIA");
            desde = getIntent().getStringExtra("INI");
            hasta = getIntent().getStringExtra("FIN");
            tipoKpi = getIntent().getStringExtra("TIPO");
        }

        // Variables finales para usar dentro de la función anidada (lambda)
        final String finalTipoKpi = tipoKpi;
        final String finalDia = dia;

        // Mostrar Carga
        dialogLoading.show();

        // Llamada al WS
        sincroniza_detalle_kpis_async(new KpiDetalleCallback() {
            @Override
            public void onSuccess(String json) {
                // Dismissing first closes the dialog on every path, including the early returns
                // below.
                if (dialogLoading.isShowing()) dialogLoading.dismiss();

                // Stops with a toast, before any parsing, when the body is null, empty, "false" in
                // any case, or an empty array "[]".
                if (json == null || json.isEmpty() || json.equalsIgnoreCase("false") || json.equals("[]")) {
                    Toast.makeText(KpiDetalleActivity.this, "No se encontraron datos", Toast.LENGTH_SHORT).show();
                    return;
                }

                // --- CASO ESPECIAL 1: KPI 12 (PPC) ---
                if (finalTipoKpi.equals("12")) {
                    // Only this type hides the search box; the other branches leave its visibility
                    // unchanged.
                    etBusqueda.setVisibility(View.GONE);
                    tvTitulo.setText("KPI Cobertura PPC (" + finalDia + ")");
                    tvSubtitulo.setText("Resumen de planificación, asistencia y cobertura por tipo de PPC.");

                    // The anonymous TypeToken subclass captures List<PpcRawData> as a runtime
                    // Type, so Gson builds typed elements instead of generic maps.
                    Type tipoListaRaw = new TypeToken<List<PpcRawData>>() {}.getType();
                    List<PpcRawData> datosRaw = new Gson().fromJson(json, tipoListaRaw);
                    // PpcLogic turns the raw rows into display rows before they reach the adapter.
                    List<PpcRowItem> datosProcesados = PpcLogic.procesarDatos(datosRaw);

                    recyclerView.setAdapter(new PpcAdapter(datosProcesados));
                    return;
                }

                // --- CASO ESPECIAL 2: KPI 13 (Marcas FaceID Sin Asociar) ---
                if (finalTipoKpi.equals("13")) {
                    tvTitulo.setText("Marcas FaceID Sin Asociar (" + finalDia + ")");
                    tvSubtitulo.setText("");

                    Type tipoMarca = new TypeToken<List<FaceIdMarca>>(){}.getType();
                    List<FaceIdMarca> listaFaceId = new Gson().fromJson(json, tipoMarca);

                    // INICIALIZAR ADAPTADOR (Variable Local)
                    FaceIdAdapter faceAdapter = new FaceIdAdapter(listaFaceId);
                    // Being a local variable, this adapter is reachable only through the watcher
                    // below and through getAdapter.
                    recyclerView.setAdapter(faceAdapter);

                    // CONFIGURAR FILTRO sobre el mismo etBusqueda
                    etBusqueda.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            faceAdapter.getFilter().filter(s);
                        }
                        @Override
                        public void afterTextChanged(Editable s) {}
                    });
                    return;
                }

                // --- CASO ESPECIAL 3: KPI 14 (Colaboradores Sin ROL) ---
                if (finalTipoKpi.equals("14")) {
                    tvTitulo.setText("Colaboradores Sin ROL (" + finalDia + ")");
                    tvSubtitulo.setText("");

                    // PARSEO CON VARIABLE FINAL PARA EL ADAPTADOR
                    Type tipoLista = new TypeToken<List<ColaboradorSinRol>>(){}.getType();
                    List<ColaboradorSinRol> lista = new Gson().fromJson(json, tipoLista);

                    // 1. Declaramos el adaptador como FINAL
                    final ColaboradorSinRolAdapter adapterSinRol = new ColaboradorSinRolAdapter(lista);
                    recyclerView.setAdapter(adapterSinRol);

                    // 2. Usamos la variable 'adapterSinRol' dentro del listener
                    etBusqueda.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            adapterSinRol.getFilter().filter(s);
                        }

                        @Override
                        public void afterTextChanged(Editable s) {}
                    });
                    return;
                }

                // --- CASO ESPECIAL 4: KPI 15 (CECOS con Sobre Dotación) ---
                if (finalTipoKpi.equals("15")) {
                    tvTitulo.setText("CECOS con Sobre Dotación (" + finalDia + ")");
                    tvSubtitulo.setText("");

                    Type tipoLista = new TypeToken<List<CecosSobredotacion>>(){}.getType();
                    List<CecosSobredotacion> lista = new Gson().fromJson(json, tipoLista);

                    // Same pattern again for the CECOS list, with its own watcher added below.
                    final CecosAdapter adapterCecos = new CecosAdapter(lista);
                    recyclerView.setAdapter(adapterCecos);

                    // Filtro
                    etBusqueda.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            adapterCecos.getFilter().filter(s);
                        }
                        @Override
                        public void afterTextChanged(Editable s) {}
                    });
                    return;
                }

                // --- CASO ESPECIAL 5: KPI 16 (Filtro Turnos Libres) ---
                if (finalTipoKpi.equals("16")) {
                    // KPI 16 uses the same parser and adapter as the generic case; only the title
                    // and subtitle differ.
                    tvTitulo.setText("Detalle Colaboradores");
                    tvSubtitulo.setText("Listado de turnos libres (" + finalDia + ")");

                    List<Colaborador> colaboradores = Colaborador.parsearColaboradores(json);

                    // When parsing yields no rows, a toast is shown and the RecyclerView is left
                    // without an adapter.
                    if (!colaboradores.isEmpty()) {
                        adapter = new ColaboradorAdapter(KpiDetalleActivity.this, colaboradores, new ColaboradorAdapter.OnItemClickListener() {
                            @Override
                            public void onItemClick(Colaborador colaborador) {
                                // Sin acción al pulsar
                            }
                        });
                        recyclerView.setAdapter(adapter);
                    } else {
                        Toast.makeText(KpiDetalleActivity.this, "No se encontraron datos", Toast.LENGTH_SHORT).show();
                    }

                    return;
                }

                // --- CASO GENÉRICO: Lista de Colaboradores ---
                List<Colaborador> colaboradores = Colaborador.parsearColaboradores(json);

                // Reached for every TIPO other than 12 to 16, including an empty one; the title
                // and subtitle keep their layout text.
                if (!colaboradores.isEmpty()) {
                    adapter = new ColaboradorAdapter(KpiDetalleActivity.this, colaboradores, new ColaboradorAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(Colaborador colaborador) {
                            // Sin acción al pulsar
                        }
                    });
                    recyclerView.setAdapter(adapter);
                } else {
                    Toast.makeText(KpiDetalleActivity.this, "No se encontraron datos", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(String errorMessage) {
                // By the time this runs, the async method has already shown its own alert dialog,
                // so the user sees that and then this toast.
                if (dialogLoading.isShowing()) dialogLoading.dismiss();
                Toast.makeText(KpiDetalleActivity.this, "Error de conexión: " + errorMessage, Toast.LENGTH_LONG).show();
            }
        }, emp, grupo, cli, suc, instalacion, dia, desde, hasta, tipoKpi);
    }

    private void configurarLoading() {
        // Inflating with a null parent is fine here because the dialog supplies the window that
        // hosts the view.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.dialog_loading, null);
        builder.setView(view);
        // Back presses and outside touches cannot close it; only the dismiss calls in the callback
        // can.
        builder.setCancelable(false);
        dialogLoading = builder.create();
        if (dialogLoading.getWindow() != null) {
            // The transparent background leaves only the inflated layout visible around the
            // spinner content.
            dialogLoading.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    // --- FUNCIÓN ASÍNCRONA ---
    public void sincroniza_detalle_kpis_async(final KpiDetalleCallback callback,
                                              int emp, int grupo, int cli, int suc, int instalacion,
                                              String dia, String desde, String hasta, String tipoKpi) {

        // Each call gets its own single-thread executor, so two calls run side by side instead of
        // queueing.
        ExecutorService ejecutor = Executors.newSingleThreadExecutor();
        ejecutor.execute(() -> {
            String response = "";
            boolean isSuccess = false;
            // This default survives when the body is non-empty, does not start with "false" and is
            // not an array; for example {"a":1} parses as an object and keeps it.
            String errorMsg = "El servicio devolvió un JSON inválido.";
            try {
                // Blocking network call made off the UI thread, with the activity passed in as the
                // context.
                response = new ws_bg().SINCRONIZAR_DETALLE_KPIS_CONTROL_COBERTURA_WS_BG(this, emp, grupo, cli, suc, instalacion, dia, desde, hasta, tipoKpi);
                if (response == null) {
                    errorMsg = "Error de red al consultar el detalle.";
                } else if (response.trim().isEmpty()) {
                    errorMsg = "La respuesta del servidor está vacía.";
                } else if (response.trim().toLowerCase(Locale.US).startsWith("false")) {
                    errorMsg = "El servicio rechazó la consulta del detalle.";
                } else if (JsonParser.parseString(response).isJsonArray()) {
                    isSuccess = true;
                    errorMsg = "";
                }
            } catch (Exception e) {
                // The exception text replaces errorMsg only when the body was missing, blank or
                // starts with "false". If ws_bg throws, response is still "" and its message is
                // used. A JsonParser error on a non-empty body keeps the invalid-JSON text.
                if (response == null || response.trim().isEmpty() || response.trim().toLowerCase(Locale.US).startsWith("false")) {
                    errorMsg = e.getMessage();
                }
                tools.log_croll(this, "Error sincroniza_emp_control_cobertura_async: " + errorMsg);
            }

            // The UI lambda can capture only effectively final locals, so the results are copied
            // into these.
            final boolean finalIsSuccess = isSuccess;
            final String finalResponse = response;
            final String finalErrorMsg = errorMsg;

            // Both callback methods therefore run on the UI thread and may touch views directly.
            runOnUiThread(() -> {
                if (finalIsSuccess) {
                    if (callback != null) {
                        callback.onSuccess(finalResponse);
                    }
                } else {
                    // The alert text is English when tools.codPais is "US" and Spanish otherwise;
                    // it is shown before the callback's own error handling.
                    tools.showAlert("Error",
                            tools.codPais.equals("US") ? "Could not synchronize information." : "No se pudo sincronizar información." ,
                            this);
                    if (callback != null) {
                        callback.onError(finalErrorMsg);
                    }
                }
            });
        });
        // The queued task still runs; its thread then ends.
        ejecutor.shutdown();
    }
}
