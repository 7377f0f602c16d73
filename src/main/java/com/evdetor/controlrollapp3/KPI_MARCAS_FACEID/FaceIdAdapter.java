/*
 * Shows face-ID clock-in records in a RecyclerView and narrows them with a text search. The full
 * list given to the constructor stays in listaOriginal, while listaFiltrada holds the rows on
 * screen. getItemCount and onBindViewHolder read only the filtered list. The Filter from getFilter
 * scans listaOriginal for the query, and publishResults swaps the matches into listaFiltrada and
 * redraws every row.
 */
package com.evdetor.controlrollapp3.KPI_MARCAS_FACEID;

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

public class FaceIdAdapter extends RecyclerView.Adapter<FaceIdAdapter.ViewHolder> implements Filterable {

    /**
     * Holds the caller's list itself, not a copy, so rows the caller adds to it later are only
     * shown after the next filter run.
     */
    private List<FaceIdMarca> listaOriginal; // Guarda la lista completa
    private List<FaceIdMarca> listaFiltrada; // Lo que se ve en pantalla

    public FaceIdAdapter(List<FaceIdMarca> data) {
        this.listaOriginal = data;
        // Copied so that clearing and refilling it in publishResults never touches listaOriginal
        // or the caller's list.
        this.listaFiltrada = new ArrayList<>(data);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_kpi_faceid_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        FaceIdMarca item = listaFiltrada.get(position);

        holder.tvDispositivo.setText(item.Dispositivo);
        holder.tvFecha.setText(item.FECHA);

        holder.tvTipoMarca.setText(item.TipoMarca);
        // The match ignores case, so "Salida" or "SALIDA NOCTURNA" gets the red badge, while any
        // other type, including a null one, gets green.
        if (item.TipoMarca != null && item.TipoMarca.toLowerCase().contains("salida")) {
            holder.tvTipoMarca.setBackgroundResource(R.drawable.bg_badge_red);
        } else {
            holder.tvTipoMarca.setBackgroundResource(R.drawable.bg_badge_green);
        }

        holder.tvNombreColab.setText(item.EMPL_NOMBRE_COMPLETO);
        holder.tvRutColab.setText(item.EMPL_RUT_DV);
        // Null parts become "-", so a null CECOS with Cliente "X" shows "- • X".
        holder.tvCecoCliente.setText(checkNull(item.CECOS) + " • " + checkNull(item.Cliente));
        holder.tvUbicacion.setText(checkNull(item.SUCURSAL) + " • " + checkNull(item.INSTALACION));
        holder.tvCargoJornada.setText(checkNull(item.CARGO) + " (" + checkNull(item.EMPL_CC_JOR) + ")");
    }

    /**
     * Gives the placeholder for missing parts of the combined lines; single fields such as
     * tvDispositivo and tvFecha are set without it.
     */
    private String checkNull(String text) {
        return text == null ? "-" : text;
    }

    @Override
    public int getItemCount() {
        return listaFiltrada.size();
    }

    // --- Lógica del Buscador (Filtro) ---
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // The query is lower-cased and trimmed, so "  Bodega " matches any field
                // containing "bodega"; a blank query restores the full list.
                String busqueda = constraint.toString().toLowerCase().trim();
                List<FaceIdMarca> filtrados = new ArrayList<>();

                if (busqueda.isEmpty()) {
                    filtrados.addAll(listaOriginal);
                } else {
                    // A row matches if any of these seven fields contains the query. FECHA,
                    // TipoMarca, SUCURSAL and EMPL_CC_JOR are not searched, and a null field
                    // simply doesn't match.
                    for (FaceIdMarca item : listaOriginal) {
                        // Buscamos en varios campos para que sea flexible
                        if ((item.Dispositivo != null && item.Dispositivo.toLowerCase().contains(busqueda)) ||
                                (item.EMPL_NOMBRE_COMPLETO != null && item.EMPL_NOMBRE_COMPLETO.toLowerCase().contains(busqueda)) ||
                                (item.EMPL_RUT_DV != null && item.EMPL_RUT_DV.toLowerCase().contains(busqueda)) ||
                                (item.CECOS != null && item.CECOS.toLowerCase().contains(busqueda)) || //buscar por centro de costo
                                (item.Cliente != null && item.Cliente.toLowerCase().contains(busqueda)) ||
                                (item.INSTALACION != null && item.INSTALACION.toLowerCase().contains(busqueda)) ||
                                (item.CARGO != null && item.CARGO.toLowerCase().contains(busqueda))) {
                            filtrados.add(item);
                        }
                    }
                }

                // Android runs performFiltering off the main thread, so it only builds a new list
                // and leaves listaFiltrada untouched.
                FilterResults results = new FilterResults();
                results.values = filtrados;
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // This runs back on the main thread. The list is refilled in place and fully
                // redrawn, since any row can appear or vanish.
                listaFiltrada.clear();
                listaFiltrada.addAll((List<FaceIdMarca>) results.values);
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Looks up the eight row views once per inflated row, so binding does not search the view tree
     * again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvDispositivo, tvFecha, tvTipoMarca, tvNombreColab, tvRutColab;
        TextView tvCecoCliente, tvUbicacion, tvCargoJornada;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvDispositivo = itemView.findViewById(R.id.tvDispositivo);
            tvFecha = itemView.findViewById(R.id.tvFecha);
            tvTipoMarca = itemView.findViewById(R.id.tvTipoMarca);
            tvNombreColab = itemView.findViewById(R.id.tvNombreColab);
            tvRutColab = itemView.findViewById(R.id.tvRutColab);
            tvCecoCliente = itemView.findViewById(R.id.tvCecoCliente);
            tvUbicacion = itemView.findViewById(R.id.tvUbicacion);
            tvCargoJornada = itemView.findViewById(R.id.tvCargoJornada);
        }
    }
}
