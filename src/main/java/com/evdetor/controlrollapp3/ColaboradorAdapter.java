/*
 * Binds Colaborador records to card views in a RecyclerView and filters them by free text. Two
 * lists are kept: listaColaboradoresFull is the unfiltered source the filter searches, and
 * listaColaboradores is what the adapter shows and counts. The filter builds a match list from the
 * full copy, then publishResults empties the shown list and refills it. actualizarLista replaces
 * both lists at once, and each bind resets every view because holders are reused across positions.
 */
package com.evdetor.controlrollapp3;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class ColaboradorAdapter extends RecyclerView.Adapter<ColaboradorAdapter.ViewHolder> implements Filterable {

    /**
     * The shown list: getItemCount and onBindViewHolder read it, and publishResults rewrites its
     * contents in place.
     */
    private List<Colaborador> listaColaboradores;
    /**
     * The unfiltered list the filter always searches, so a shorter query can widen the results
     * again.
     */
    private List<Colaborador> listaColaboradoresFull; // Copia de seguridad
    private OnItemClickListener listener;

    /**
     * Used to inflate replacement rows and to create separator views.
     */
    private Context context; // Necesitamos esto para inflar las vistas de reemplazo

    public interface OnItemClickListener {
        void onItemClick(Colaborador colaborador);
    }

    public ColaboradorAdapter(Context context, List<Colaborador> listaColaboradores, OnItemClickListener listener) {
        this.context = context;
        this.listaColaboradores = listaColaboradores;
        // The full list starts as a separate copy, so clearing the shown list during filtering
        // leaves the search source intact.
        this.listaColaboradoresFull = new ArrayList<>(listaColaboradores);
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_item_colaborador, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // position indexes the shown list, which may be filtered.
        Colaborador col = listaColaboradores.get(position);

        holder.tvNombre.setText(col.getNombre());

        String rutNormal = col.getRut();
        String telefono = col.getTelefono();

        // With a phone number, the rut line becomes rut plus phone, and only the phone part can be
        // tapped. Without one, plain text is set, which replaces any span left on a reused holder.
        if (telefono != null && !telefono.isEmpty()) {
            // 1. Definimos el texto completo que se verá en la pantalla
            String textoCompleto = rutNormal + " 📲: " + telefono;

            // 2. Creamos el objeto que permitirá interacciones avanzadas con el texto
            SpannableString spannable = new SpannableString(textoCompleto);

            // 3. Definimos qué parte del String es el número (desde donde empieza el tel hasta el final)
            // El +5 es para saltar los caracteres " 📲: " (el emoji ocupa 2 caracteres)
            int start = rutNormal.length() + 5;
            // start skips the rut plus five UTF-16 chars: a space, the two-char emoji, a colon and
            // a space. With a 10-char rut and a 7-digit phone the text is 22 chars long, so start
            // is 15 and end is 22, covering exactly the phone.
            int end = textoCompleto.length();

            // 4. Construimos la acción (ClickableSpan)
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    try {
                        // Creamos el Intent para el marcador
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        // ACTION_DIAL opens the dialer with the number filled in but does not
                        // place the call. If no app handles the intent, the exception is printed
                        // and the tap does nothing.
                        intent.setData(Uri.parse("tel:" + telefono));

                        // Abrimos la app de teléfono (usamos el contexto de la vista actual)
                        widget.getContext().startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(true); // Para que parezca un link
                    ds.setColor(Color.BLUE);    // Color azul estándar de link
                }
            };

            // 5. Aplicamos la acción solo al número telefónico
            spannable.setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // 6. Asignamos al TextView y habilitamos el toque
            holder.tvRut.setText(spannable);
            // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan.
            holder.tvRut.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            // Si no hay teléfono, mostramos el RUT de forma normal
            holder.tvRut.setText(rutNormal);
        }

        // --- UBICACIÓN Y CARGO ---
        holder.tvUbicacion.setText("📍 " + col.getCecosCodigo() + " • " + col.getInstalacion());
        holder.tvCargo.setText("💼 " + col.getCargo());
        holder.tvTur.setText("🔄 TUR: " + col.getTur());

        // Horarios
        holder.tvHorarioPlan.setText(col.getHoraPlan());
        // Every view below is set again on each bind, including hiding the replacement block when
        // the list is empty. Otherwise a reused holder would keep the previous worker's status
        // color, rows and visibility.
        holder.tvHorarioReal.setText(col.getHoraReal());

        // Estado y Color Dinámico (ASI)
        configurarEstado(holder, col.getEstadoAsi());

        // Iniciales
        holder.tvAvatarText.setText(obtenerIniciales(col.getNombre()));

        // Reemplazos
        if (col.getReemplazos().isEmpty()) {
            // Si no hay nadie, ocultamos el bloque completo
            holder.layoutReemplazos.setVisibility(View.GONE);
        } else {
            // Si hay reemplazantes, mostramos el bloque
            holder.layoutReemplazos.setVisibility(View.VISIBLE);

            // Llamamos a nuestro método auxiliar para llenar los datos
            cargarReemplazosDinamicamente(holder.containerReemplazos, col.getReemplazos());
        }

        // Click Listener
        holder.itemView.setOnClickListener(v -> listener.onItemClick(col));
    }

    @Override
    public int getItemCount() {
        // Counts the shown list, so the RecyclerView size follows the current filter.
        return listaColaboradores.size();
    }

    // --- MÉTODOS AUXILIARES ---

    private void configurarEstado(ViewHolder h, String estado) {
        // The indicator shows the raw state code, so an empty state shows blank text on the
        // default background.
        h.tvASIIndicator.setText(estado);

        int colorAcento;
        // Three state codes get their own accent color, and any other value, including the empty
        // string, gets the default one. The same color fills the indicator badge and outlines the
        // avatar.
        switch (estado) {
            case "AS":
                colorAcento = Color.parseColor("#4CAF50");
                break;
            case "SA":
                colorAcento = Color.parseColor("#F44336");
                break;
            case "CA":
                colorAcento = Color.parseColor("#FF9800");
                break;
            default:
                colorAcento = Color.parseColor("#9E9E9E");
                break;
        }

        // Creamos el fondo redondeado para el texto del indicador
        GradientDrawable bg = new GradientDrawable();
        // A new drawable on each bind keeps the badges of different cards from sharing one
        // instance.
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setCornerRadius(16f);
        bg.setColor(colorAcento);
        h.tvASIIndicator.setBackground(bg);

        // Borde del avatar
        GradientDrawable avatarBg = (GradientDrawable) h.viewAvatarBg.getBackground().mutate();
        // The mutate() call on the previous line gives this view its own drawable state, so
        // setting the stroke does not recolor other avatars inflated from the same background. The
        // cast requires the ivAvatarContainer background to be a GradientDrawable. The stroke
        // width is 3 pixels.
        avatarBg.setStroke(3, colorAcento);
    }

    /**
     * Este método dibuja visualmente los reemplazos tomando la plantilla item_reemplazo_row.xml
     */
    private void cargarReemplazosDinamicamente(LinearLayout container, List<Reemplazo> lista) {
        // Clears rows left from the previous worker bound to this holder before adding the new
        // ones.
        container.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(context);

        for (int i = 0; i < lista.size(); i++) {
            // Each row is inflated with the container as parent but not attached, so its layout
            // params resolve against the container; addView below attaches it.
            Reemplazo r = lista.get(i);

            // Inflamos la fila desde nuestro archivo item_reemplazo_row.xml
            View filaView = inflater.inflate(R.layout.item_reemplazo_row, container, false);

            TextView tvNom = filaView.findViewById(R.id.tvRepNombre);
            TextView tvRut = filaView.findViewById(R.id.tvRepRut);

            tvNom.setText(r.getNombre());
            tvRut.setText(r.getRut());

            container.addView(filaView);

            // Agregamos la línea divisoria entre reemplazos si no es el último
            if (i < lista.size() - 1) {
                // A separator goes only between rows, so three replacements give row, line, row,
                // line, row. Each separator is 2 pixels high across the full width.
                View separador = new View(context);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 2);
                separador.setLayoutParams(params);
                separador.setBackgroundColor(Color.parseColor("#E0E0E0"));
                container.addView(separador);
            }
        }
    }

    /**
     * Takes the first character of the first two whitespace-separated words, upper-cased. "alfa
     * beta gamma" gives "AB", the single word "alfa" gives "A", and a null or blank name gives
     * "?". The name is trimmed first so the split does not yield an empty first word.
     */
    private String obtenerIniciales(String nombreCompleto) {
        if (nombreCompleto == null || nombreCompleto.trim().isEmpty()) return "?";
        String[] partes = nombreCompleto.trim().split("\\s+");
        String iniciales = "";
        if (partes.length > 0) iniciales += partes[0].charAt(0);
        if (partes.length > 1) iniciales += partes[1].charAt(0);
        return iniciales.toUpperCase();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Views are looked up once per holder and reused on each bind.
         */
        TextView tvNombre, tvRut, tvUbicacion, tvCargo, tvTur;
        TextView tvASIIndicator;
        TextView tvHorarioPlan, tvHorarioReal;
        TextView tvAvatarText;
        View viewAvatarBg; // Container circular
        LinearLayout layoutReemplazos;
        LinearLayout containerReemplazos; // El contenedor dinámico

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvNombre = itemView.findViewById(R.id.tvNombre);
            tvRut = itemView.findViewById(R.id.tvRut);
            tvUbicacion = itemView.findViewById(R.id.tvUbicacion);
            tvCargo = itemView.findViewById(R.id.tvCargo);
            tvTur = itemView.findViewById(R.id.tvTur);

            tvASIIndicator = itemView.findViewById(R.id.tvASIIndicator);

            tvHorarioPlan = itemView.findViewById(R.id.tvHorarioPlan);
            tvHorarioReal = itemView.findViewById(R.id.tvHorarioReal);

            tvAvatarText = itemView.findViewById(R.id.tvAvatarText);
            // viewAvatarBg is the view whose background gets the accent stroke in
            // configurarEstado.
            viewAvatarBg = itemView.findViewById(R.id.ivAvatarContainer);

            layoutReemplazos = itemView.findViewById(R.id.layoutReemplazos);
            containerReemplazos = itemView.findViewById(R.id.llReemplazosContainer);
        }
    }

    // --- FILTRO ---
    @Override
    public Filter getFilter() {
        // The same Filter instance is returned on each call.
        return filtroColaboradores;
    }

    /**
     * Android runs performFiltering on a worker thread and publishResults on the main thread. Only
     * publishResults touches the shown list and notifies the RecyclerView.
     */
    private Filter filtroColaboradores = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            List<Colaborador> filteredList = new ArrayList<>();

            // An empty query restores every worker from the full list.
            if (constraint == null || constraint.length() == 0) {
                filteredList.addAll(listaColaboradoresFull);
            } else {
                // The query is lower-cased and trimmed, so "  AB " matches any field containing
                // "ab" in any case. A query of only spaces trims to empty and matches every
                // worker.
                String filterPattern = constraint.toString().toLowerCase().trim();

                for (Colaborador item : listaColaboradoresFull) {
                    // Each of the six getters must return non-null, since toLowerCase is called on
                    // it. A worker is kept if any field contains the query, and the OR stops at
                    // the first match, so each worker is added at most once.
                    if (item.getNombre().toLowerCase().contains(filterPattern) ||
                            item.getRut().toLowerCase().contains(filterPattern) ||
                            item.getCargo().toLowerCase().contains(filterPattern) ||
                            item.getCecosCodigo().toLowerCase().contains(filterPattern) ||
                            item.getInstalacion().toLowerCase().contains(filterPattern) ||
                            item.getTur().toLowerCase().contains(filterPattern)) {
                        filteredList.add(item);
                    }
                }
            }

            FilterResults results = new FilterResults();
            results.values = filteredList;
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The shown list is cleared and refilled in place rather than replaced.
            listaColaboradores.clear();
            listaColaboradores.addAll((List) results.values);
            notifyDataSetChanged();
        }
    };

    // Reemplaza la lista completa y su copia sin filtrar
    public void actualizarLista(List<Colaborador> nuevaLista) {
        // Both lists become new copies, so later changes to nuevaLista do not reach the adapter.
        // Any filter applied before is dropped, and the whole new list is shown.
        this.listaColaboradores = new ArrayList<>(nuevaLista);
        this.listaColaboradoresFull = new ArrayList<>(nuevaLista);
        notifyDataSetChanged();
    }
}
