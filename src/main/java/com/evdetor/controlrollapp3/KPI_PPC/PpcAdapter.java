/*
 * Draws the PPC coverage table built by PpcLogic as a header row, parent rows, optional child rows
 * and a total row. All four use one row layout that is restyled per type. Each bind first resets
 * the shared styling, then applies either the header labels or the numbers, coverage bar and style
 * for the row's type. Tapping a parent that has children calls toggleGroup, which splices those
 * children into or out of the list right after the parent. That is the list passed in, so the
 * caller's list changes as groups open and close.
 */
package com.evdetor.controlrollapp3.KPI_PPC;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evdetor.controlrollapp3.R;

import java.util.List;
import java.util.Locale;

public class PpcAdapter extends RecyclerView.Adapter<PpcAdapter.ViewHolder> {

    /**
     * Contains only the visible rows; collapsed children live in their parent's invisibleChildren.
     */
    private List<PpcRowItem> items;

    public PpcAdapter(List<PpcRowItem> items) { this.items = items; }

    @Override
    public int getItemViewType(int position) { return items.get(position).type; }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_kpi_ppc_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        PpcRowItem item = items.get(position);

        // --- NORMALIZAR VISTA (Evitar residuos de scroll) ---
        // Reseteamos todo a estilo "Normal" antes de aplicar reglas
        holder.rowContainer.setBackgroundColor(Color.TRANSPARENT);
        // Recycled rows keep the styling of the last row bound to them, so without this reset a
        // row once drawn as a total or parent would stay bold or tinted.
        holder.tvPpcName.setTypeface(null, Typeface.NORMAL);
        holder.vIndentLine.setVisibility(View.GONE);
        holder.tvLabelCob.setText("Cobertura");

        // Limpiamos el click listener anterior
        holder.itemView.setOnClickListener(null);

        int type = getItemViewType(position);

        // The header shows column labels instead of numbers. It hides the bar with INVISIBLE
        // rather than GONE, so the bar still takes its space in the row.
        if (type == PpcRowItem.TYPE_HEADER) {
            holder.tvPpcName.setText("PPC");
            holder.tvPpcName.setTypeface(null, Typeface.BOLD);
            holder.tvCant.setText("Cant");
            holder.tvCant.setTypeface(null, Typeface.BOLD);
            holder.tvAsist.setText("Asist");
            holder.tvAsist.setTypeface(null, Typeface.BOLD);
            holder.tvSinCub.setText("S.Cub");
            holder.tvSinCub.setTypeface(null, Typeface.BOLD);
            holder.tvNoCtrl.setText("NoCtrl");
            holder.tvNoCtrl.setTypeface(null, Typeface.BOLD);
            holder.progressCob.setVisibility(View.INVISIBLE);
            holder.tvCobPct.setText("");
            return;
        }

        holder.progressCob.setVisibility(View.VISIBLE);
        holder.tvCant.setText(String.valueOf(item.cantidad));
        holder.tvAsist.setText(String.valueOf(item.asistido));
        holder.tvSinCub.setText(String.valueOf(item.sinCubrir));
        holder.tvNoCtrl.setText(String.valueOf(item.noControlado));

        // The text rounds and the bar truncates: 87.6 shows "88%" but sets progress 87.
        holder.tvCobPct.setText(String.format(Locale.US, "%.0f%%", item.porcentajeCobertura));
        holder.progressCob.setProgress((int) item.porcentajeCobertura);

        // Color de la barra (Rojo, Amarillo, Verde)
        int colorBar;
        // Zero or less is red, anything above 0 and below 100 is yellow, and 100 or more is green;
        // for example, 99.9 stays yellow.
        if (item.porcentajeCobertura <= 0) colorBar = Color.parseColor("#dc3545");
        else if (item.porcentajeCobertura < 100) colorBar = Color.parseColor("#ffc107");
        else colorBar = Color.parseColor("#28a745");
        // mutate() gives this row its own drawable state, so the tint does not spread to other
        // bars that share the same drawable.
        holder.progressCob.getProgressDrawable().mutate().setColorFilter(colorBar, PorterDuff.Mode.SRC_IN);

        // --- LÓGICA DE VISUALES ---
        switch (item.type) {
            case PpcRowItem.TYPE_PARENT:
                // PPC Padre: NEGRILLA
                holder.tvPpcName.setTypeface(null, Typeface.BOLD);
                holder.tvPpcName.setTextSize(14);

                String prefix = "";
                // Only parents with detail rows get a [+] or [-] marker and a click handler; the
                // rest are plain bold rows.
                if (item.invisibleChildren != null && !item.invisibleChildren.isEmpty()) {
                    prefix = (item.isExpanded ? "[-] " : "[+] ");
                    holder.itemView.setOnClickListener(v -> {
                        // The position is read at click time because opening or closing groups
                        // above this row shifts it after the listener was set.
                        int currentPos = holder.getAdapterPosition();
                        if (currentPos != RecyclerView.NO_POSITION) toggleGroup(currentPos);
                    });
                }
                holder.tvPpcName.setText(prefix + item.ppcName);
                break;

            case PpcRowItem.TYPE_CHILD:
                // PPC Hijo: Es un detalle
                holder.vIndentLine.setVisibility(View.VISIBLE);
                holder.tvPpcName.setTextSize(12);
                holder.tvPpcName.setTextColor(Color.parseColor("#666666"));
                holder.tvLabelCob.setText("Detalle");

                holder.tvPpcName.setText(item.ppcName);
                break;

            case PpcRowItem.TYPE_TOTAL:
                // Estilo Total
                holder.rowContainer.setBackgroundColor(Color.parseColor("#E3F2FD"));
                holder.tvPpcName.setTypeface(null, Typeface.BOLD);
                holder.tvLabelCob.setText("Total cob.");
                holder.tvPpcName.setText(item.ppcName);
                break;
        }
    }

    /**
     * Opening a group inserts the parent's child objects right after it. Closing removes as many
     * rows as the parent has children from that spot, relying on those rows still being its
     * children. notifyItemChanged then rebinds the parent so its marker flips between [+] and [-].
     */
    private void toggleGroup(int position) {
        PpcRowItem parent = items.get(position);
        if (parent.invisibleChildren == null || parent.invisibleChildren.isEmpty()) return;

        if (parent.isExpanded) {
            // CERRAR
            int countToRemove = parent.invisibleChildren.size();
            // Each removal shifts the next child into position + 1, so removing at that index
            // countToRemove times clears the whole block; for example, 3 children at 5..7 under a
            // parent at 4 go as index 5 three times.
            for (int i = 0; i < countToRemove; i++) items.remove(position + 1);
            notifyItemRangeRemoved(position + 1, countToRemove);
            parent.isExpanded = false;
        } else {
            // ABRIR
            items.addAll(position + 1, parent.invisibleChildren);
            notifyItemRangeInserted(position + 1, parent.invisibleChildren.size());
            parent.isExpanded = true;
        }
        notifyItemChanged(position);
    }

    @Override
    public int getItemCount() { return items != null ? items.size() : 0; }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout rowContainer;
        View vIndentLine;
        TextView tvPpcName, tvCant, tvAsist, tvSinCub, tvNoCtrl, tvCobPct;
        TextView tvLabelCob;
        ProgressBar progressCob;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            rowContainer = itemView.findViewById(R.id.rowContainer);
            vIndentLine = itemView.findViewById(R.id.vIndentLine);
            tvPpcName = itemView.findViewById(R.id.tvPpcName);
            tvCant = itemView.findViewById(R.id.tvCant);
            tvAsist = itemView.findViewById(R.id.tvAsist);
            tvSinCub = itemView.findViewById(R.id.tvSinCub);
            tvNoCtrl = itemView.findViewById(R.id.tvNoCtrl);
            tvCobPct = itemView.findViewById(R.id.tvCobPct);
            tvLabelCob = itemView.findViewById(R.id.tvLabelCob);
            progressCob = itemView.findViewById(R.id.progressCob);
        }
    }
}
