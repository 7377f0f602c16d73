/*
 * Replaces the spinner's popup with a searchable dialog. On each click it takes a snapshot of the
 * adapter's items and labels and lists them under a filter box. A tapped row is mapped back to its
 * adapter position and applied with setSelection. Labels and the query are compared after
 * NormalizeSearch strips accents and lower-cases them, so "Árbol" matches "arbol". searchDialog
 * holds the open dialog, which stops a second click from opening another and lets
 * onDetachedFromWindow close it.
 */
package com.evdetor.controlrollapp3;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SearchableSupervisionSpinner extends AppCompatSpinner {

    private AlertDialog searchDialog;

    public SearchableSupervisionSpinner(Context context, AttributeSet attrs) {
        // Dialog mode is passed to the base spinner; performClick below never calls the base
        // implementation, so the base dialog is not shown.
        super(context, attrs, androidx.appcompat.R.attr.spinnerStyle, android.widget.Spinner.MODE_DIALOG);
    }

    @Override
    public boolean performClick() {
        // Every early exit still returns true, so the click counts as handled even when no dialog
        // opens.
        if (!isEnabled()) return true;
        if (searchDialog != null && searchDialog.isShowing()) return true;

        SpinnerAdapter adapter = getAdapter();
        if (adapter == null || adapter.getCount() == 0) return true;

        List<Object> items = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        List<String> normalizedLabels = new ArrayList<>();

        // The label is the item's toString, or empty for a null item. An index in these three
        // lists equals the adapter position.
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            String label = item == null ? "" : item.toString();
            items.add(item);
            labels.add(label);
            normalizedLabels.add(NormalizeSearch(label));
        }

        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_cecos, null);
        EditText filterInput = dialogView.findViewById(R.id.filterInput);
        ListView listView = dialogView.findViewById(R.id.cecosListView);
        filterInput.setHint("Filtrar " + getPrompt());
        filterInput.setSingleLine(true);

        TextView emptyView = new TextView(getContext());
        emptyView.setText("Sin resultados");
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setPadding(0, 24, 0, 24);
        ((LinearLayout) dialogView).addView(emptyView);
        listView.setEmptyView(emptyView);

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // The list height is the smaller of 320dp and 35% of screen height: density 2.0 and a
        // 1600px screen give min(640, 560) = 560px.
        int maxListHeight = (int) (320 * getResources().getDisplayMetrics().density);
        int maxVisibleHeight = (int) (getResources().getDisplayMetrics().heightPixels * 0.35f);
        params.height = Math.min(maxListHeight, maxVisibleHeight);
        listView.setLayoutParams(params);

        // matchIndices.get(i) is the adapter position of visible row i, rebuilt on each filter
        // change.
        List<Integer> matchIndices = new ArrayList<>();
        ArrayAdapter<String> resultsAdapter = new ArrayAdapter<>(
                getContext(),
                android.R.layout.simple_list_item_single_choice,
                new ArrayList<>()
        );
        listView.setAdapter(resultsAdapter);

        Runnable updateResults = () -> {
            // An empty query is contained in every label, so all items are shown.
            String query = NormalizeSearch(filterInput.getText().toString().trim());
            List<String> results = new ArrayList<>();
            matchIndices.clear();

            for (int i = 0; i < labels.size(); i++) {
                if (normalizedLabels.get(i).contains(query)) {
                    matchIndices.add(i);
                    results.add(labels.get(i));
                }
            }

            // Notification is turned off so that clear and addAll do not each refresh the list; a
            // single notifyDataSetChanged follows.
            resultsAdapter.setNotifyOnChange(false);
            resultsAdapter.clear();
            resultsAdapter.addAll(results);
            resultsAdapter.notifyDataSetChanged();
            listView.clearChoices();

            // The current selection is checked only if it survives the filter; an unselected
            // spinner at position -1 checks nothing.
            int matchIndex = matchIndices.indexOf(getSelectedItemPosition());
            if (matchIndex >= 0) {
                listView.setItemChecked(matchIndex, true);
            }
        };

        filterInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateResults.run();
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle("Seleccione " + getPrompt())
                .setView(dialogView)
                .setNegativeButton("Cancelar", null)
                .create();

        searchDialog = dialog;
        // Clearing the field on any dismissal lets the next click open a new dialog.
        dialog.setOnDismissListener(d -> searchDialog = null);

        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Si el adaptador cambió mientras el diálogo estaba abierto, se cierra sin seleccionar
            if (!isEnabled()
                    || getAdapter() != adapter
                    || adapter.getCount() != items.size()) {
                dialog.dismiss();
                return;
            }

            // Items are compared by reference against the snapshot taken when the dialog opened.
            for (int i = 0; i < items.size(); i++) {
                if (adapter.getItem(i) != items.get(i)) {
                    dialog.dismiss();
                    return;
                }
            }

            // position is a row in the filtered list, translated back to the adapter position
            // through matchIndices.
            if (position >= 0 && position < matchIndices.size()) {
                setSelection(matchIndices.get(position));
                dialog.dismiss();
            }
        });

        updateResults.run();
        dialog.show();

        if (dialog.getWindow() != null) {
            // The keyboard stays hidden until the filter box is tapped, and the window resizes
            // when the keyboard opens.
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                            | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        int selectedMatchIndex = matchIndices.indexOf(getSelectedItemPosition());
        // Scrolls the list so the selected item is on screen, if it is shown under the current
        // filter.
        if (selectedMatchIndex >= 0) listView.setSelection(selectedMatchIndex);

        return true;
    }

    private String NormalizeSearch(String value) {
        String normalized = Normalizer.normalize(value, Normalizer.Form.NFD);
        // NFD splits accented letters into a base letter plus combining marks, which the regex
        // removes. ROOT keeps lower-casing independent of the device locale.
        return normalized.replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Closes an open dialog so it does not outlive the view.
        if (searchDialog != null) searchDialog.dismiss();
        super.onDetachedFromWindow();
    }
}
