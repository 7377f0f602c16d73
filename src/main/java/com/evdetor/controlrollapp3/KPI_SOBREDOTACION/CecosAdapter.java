/*
 * Lists cost-centre headcounts in a RecyclerView and filters them by text. It keeps the caller's
 * list as the source and a copied list for display. The Filter matches the query against four
 * location fields, then refills the shown list in place and redraws it. Each row shows the
 * Titulares and Asistidos counts, and the Asistidos count turns red when it exceeds Titulares.
 */
package com.evdetor.controlrollapp3.KPI_SOBREDOTACION;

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

public class CecosAdapter extends RecyclerView.Adapter<CecosAdapter.ViewHolder> implements Filterable {

    /**
     * Held by reference, so later changes by the caller take effect only at the next filter run.
     */
    private List<CecosSobredotacion> listaOriginal;
    /**
     * Backs getItemCount and onBindViewHolder; publishResults clears and refills it in place.
     */
    private List<CecosSobredotacion> listaFiltrada;

    public CecosAdapter(List<CecosSobredotacion> listaOriginal) {
        this.listaOriginal = listaOriginal;
        // A copy, so clearing the shown list never touches the source.
        this.listaFiltrada = new ArrayList<>(listaOriginal);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_kpi_cecos_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        CecosSobredotacion c = listaFiltrada.get(position);

        holder.tvCecos.setText(checkNull(c.CECOS));
        holder.tvCliente.setText(checkNull(c.Cliente));
        // Missing parts print as "-", so a row with neither field shows "- • -".
        holder.tvUbicacion.setText(checkNull(c.SUCURSAL) + " • " + checkNull(c.INSTALACION));

        holder.tvTitulares.setText(String.valueOf(c.Titulares));
        // The view named for hires displays the Asistidos count.
        holder.tvContratados.setText(String.valueOf(c.Asistidos));

        // Solo pintamos rojo si Asistidos es mayor a Titulares
        if (c.Asistidos > c.Titulares) {
            holder.tvContratados.setTextColor(Color.RED);
        } else {
            holder.tvContratados.setTextColor(Color.parseColor("#333333"));
        }
    }

    /**
     * Returns "-" rather than an empty string for a missing value.
     */
    private String checkNull(String val) {
        return val == null ? "-" : val;
    }

    @Override
    public int getItemCount() { return listaFiltrada.size(); }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // The query is lowercased and trimmed; an empty query restores every row.
                String query = constraint.toString().toLowerCase().trim();
                List<CecosSobredotacion> lista = new ArrayList<>();

                if (query.isEmpty()) {
                    lista.addAll(listaOriginal);
                } else {
                    // Only CECOS, Cliente, SUCURSAL and INSTALACION are searched, and null fields
                    // never match; the counts are not searched.
                    for (CecosSobredotacion c : listaOriginal) {
                        if (matches(c.CECOS, query) || matches(c.Cliente, query) ||
                            matches(c.SUCURSAL, query) || matches(c.INSTALACION, query)) {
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
                // Refilling the same list object keeps the reference that binding reads, then
                // notifyDataSetChanged redraws all rows.
                listaFiltrada.clear();
                listaFiltrada.addAll((List<CecosSobredotacion>) results.values);
                notifyDataSetChanged();
            }
        };
    }

    private boolean matches(String field, String query) {
        return field != null && field.toLowerCase().contains(query);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvCecos, tvCliente, tvUbicacion, tvTitulares, tvContratados;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvCecos = itemView.findViewById(R.id.tvCecos);
            tvCliente = itemView.findViewById(R.id.tvCliente);
            tvUbicacion = itemView.findViewById(R.id.tvUbicacion);
            tvTitulares = itemView.findViewById(R.id.tvTitulares);
            tvContratados = itemView.findViewById(R.id.tvContratados);
        }
    }
}
