/*
 * Shows staff records in a RecyclerView, one card per record, and filters them with a free-text
 * query. The constructor keeps the caller's list as the source and copies it into the list that
 * onBindViewHolder and getItemCount read. The Filter from getFilter scans the source in
 * performFiltering, which Android runs on a worker thread. publishResults, on the main thread,
 * refills the shown list in place and redraws it. Null text fields print as empty strings, and
 * dates are reordered for display.
 */
package com.evdetor.controlrollapp3.KPI_SIN_ROL;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evdetor.controlrollapp3.R;

import java.util.ArrayList;
import java.util.List;

public class ColaboradorSinRolAdapter extends RecyclerView.Adapter<ColaboradorSinRolAdapter.ViewHolder> implements Filterable {

    /**
     * Held by reference, not copied, so changes the caller makes to this list appear only at the
     * next filter run.
     */
    private List<ColaboradorSinRol> listaOriginal;
    /**
     * The rows on screen; the positions given to onBindViewHolder index into this list, not into
     * the source.
     */
    private List<ColaboradorSinRol> listaFiltrada;

    public ColaboradorSinRolAdapter(List<ColaboradorSinRol> listaOriginal) {
        this.listaOriginal = listaOriginal;
        // A separate copy, so that clearing it in publishResults never empties the source list.
        this.listaFiltrada = new ArrayList<>(listaOriginal);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_kpi_sin_rol_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ColaboradorSinRol c = listaFiltrada.get(position);

        holder.tvRut.setText(c.Rut);
        holder.tvNombre.setText(c.EMPL_NOMBRE_COMPLETO);

        // Row 2: Tipo, Contrato, Cargo
        holder.tvTipoInfo.setText(checkNull(c.tipo_empl) + " " + checkNull(c.EMPL_CC_JOR));
        holder.tvCargo.setText(checkNull(c.CARGO));

        // Row 3: Ingreso y Finiquito
        String fechas = "Ingreso: " + formatDate(c.EMPL_FEC_INGRESO);
        // A termination date appears only for inactive staff who have one; active staff show only
        // the start date, even if a termination date is set.
        if (!c.isActivo() && c.EMPL_FECHA_FINIQUITO != null) {
            fechas += "\nFiniquito: " + formatDate(c.EMPL_FECHA_FINIQUITO);
        }
        holder.tvFechas.setText(fechas);

        // Row 4: Ubicación Asignada (CECOS - CLIENTE)
        holder.tvCecoCliente.setText(checkNull(c.CECOS) + " • " + checkNull(c.Cliente));

        // Row 5: Ubicación Física (SUCURSAL - INSTALACION)
        holder.tvUbicacion.setText(checkNull(c.SUCURSAL) + " • " + checkNull(c.INSTALACION));

        // Estados visuales
        if (c.isActivo()) {
            // The badge text and the colour strip both follow isActivo, so the two always agree.
            holder.tvEstado.setText("ACTIVO");
            holder.tvEstado.setBackgroundResource(R.drawable.bg_badge_green);

            holder.vStatusStrip.setBackgroundColor(Color.parseColor("#4CAF50")); // verde
        } else {
            holder.tvEstado.setText("INACTIVO");
            holder.tvEstado.setBackgroundResource(R.drawable.bg_badge_red);

            holder.vStatusStrip.setBackgroundColor(Color.parseColor("#F44336")); // rojo
        }
    }

    /**
     * Reorders a date by fixed positions: characters 0-4 are the year, 5-7 the month and 8-10 the
     * day, so "YYYY-MM-DDThh:mm:ss" becomes "DD-MM-YYYY" and everything after index 10 is dropped.
     */
    private String formatDate(String rawDate) {
        // Null or shorter than 10 characters gives "S/I"; the characters at positions 4 and 7 are
        // never checked to be separators.
        if (rawDate == null || rawDate.length() < 10) return "S/I";
        try {
            String year = rawDate.substring(0, 4);
            String month = rawDate.substring(5, 7);
            String day = rawDate.substring(8, 10);
            return day + "-" + month + "-" + year;
        } catch (Exception e) { return rawDate; }
    }

    private String checkNull(String val) {
        return val == null ? "" : val;
    }

    @Override
    public int getItemCount() { return listaFiltrada.size(); }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // The query is lowercased and trimmed, and each field is lowercased before
                // contains, so the search ignores case.
                String query = constraint.toString().toLowerCase().trim();
                List<ColaboradorSinRol> lista = new ArrayList<>();

                // An empty or all-blank query restores every record.
                if (query.isEmpty()) {
                    lista.addAll(listaOriginal);
                } else {
                    for (ColaboradorSinRol c : listaOriginal) {
                        // A record is kept if any of these seven fields contains the query, and
                        // null fields never match; status, type, contract and dates are not
                        // searched.
                        if (matches(c.Rut, query) || matches(c.EMPL_NOMBRE_COMPLETO, query) ||
                            matches(c.CECOS, query) || matches(c.Cliente, query) ||
                            matches(c.SUCURSAL, query) || matches(c.INSTALACION, query) ||
                            matches(c.CARGO, query)) {
                            lista.add(c);
                        }
                    }
                }
                FilterResults results = new FilterResults();
                results.values = lista;
                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Clearing and refilling the same list object keeps the reference that binding
                // reads. notifyDataSetChanged redraws every row because no per-item diff is
                // computed.
                listaFiltrada.clear();
                listaFiltrada.addAll((List<ColaboradorSinRol>) results.values);
                notifyDataSetChanged();
            }
        };
    }

    private boolean matches(String field, String query) {
        return field != null && field.toLowerCase().contains(query);
    }

    /**
     * Looks up each child view once per inflated row, so binding a recycled row does not search
     * the view tree again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvRut, tvNombre, tvTipoInfo, tvEstado, tvCargo, tvFechas, tvCecoCliente, tvUbicacion;

        View vStatusStrip;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvRut = itemView.findViewById(R.id.tvRut);
            tvNombre = itemView.findViewById(R.id.tvNombre);
            tvTipoInfo = itemView.findViewById(R.id.tvTipoInfo);
            tvEstado = itemView.findViewById(R.id.tvEstado);
            tvCargo = itemView.findViewById(R.id.tvCargo);
            tvFechas = itemView.findViewById(R.id.tvFechas);
            tvCecoCliente = itemView.findViewById(R.id.tvCecoCliente);
            tvUbicacion = itemView.findViewById(R.id.tvUbicacion);
            vStatusStrip = itemView.findViewById(R.id.vStatusStrip);
        }
    }
}
