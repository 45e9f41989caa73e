/*
 * Shows a dialog that finds importers through ExportManager, lists them, and exports to the one
 * the user taps. onCreate makes the manager. Each view creation starts discovery with this
 * fragment as listener and sets a 60-second timeout that reports failure unless an export has
 * begun. Importer updates refresh the list until a tap sets isExporting, which locks the list to
 * the chosen importer and cancels the timeout. Finishing or failing dismisses the dialog and shows
 * a result alert; cancelling or destroying the view stops the export.
 */
package cc.megaman.led.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import cc.megaman.led.R;
import cc.megaman.led.service.ExportManager;

import com.google.common.collect.Lists;

import java.util.List;

public class ExportDialogFragment extends DialogFragment implements ExportManager.ExportListener {

    /**
     * Tied to the main looper, so the timeout runs on the UI thread, where onFailed touches views.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    ExportManager exportManager;
    /**
     * Stays false until an importer is tapped; it then blocks further taps and list updates.
     */
    boolean isExporting;
    ListView listView;
    Adapter adapter;
    /**
     * In milliseconds, so 60 seconds.
     */
    final long discoveryTimeout = 60000;

    TextView title;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        exportManager = new ExportManager();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle("Export");
        // Inflated with no parent; the dialog window provides the container.
        View view = inflater.inflate(R.layout.dialog_export, null);
        listView = ButterKnife.findById(view, R.id.listview);
        title = ButterKnife.findById(view, R.id.textview_title);
        adapter = new Adapter();
        listView.setAdapter(adapter);
        exportManager.startExport(getActivity(), this);
        title.setText(getResources().getString(R.string.finding_devices));
        // Reset on every view creation, so a recreated dialog can accept a tap again.
        isExporting = false;
        handler.postDelayed(discoveryTimeoutRunnable, discoveryTimeout);
        // Touching outside cannot close the dialog; Back still cancels it through onCancel.
        getDialog().setCanceledOnTouchOutside(false);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Stops the timeout from firing onFailed after the dialog is gone, and the export with it;
        // a view created again starts its own.
        handler.removeCallbacks(discoveryTimeoutRunnable);
        exportManager.stopExport();
        super.onDestroyView();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Stops the export when the user cancels; onDestroyView also stops it when the view goes
        // away.
        exportManager.stopExport();
    }

    private void onItemPressed(ExportManager.Importer importer) {
        if (!isExporting) {
            isExporting = true;
            title.setText(getResources().getString(R.string.exporting));
            exportManager.exportToImporter(importer);
            // The list shrinks to just the chosen importer, and onImportersUpdate no longer writes
            // to it.
            adapter.importerList = Lists.newArrayList(importer);
            adapter.notifyDataSetChanged();
            // The timeout covers only discovery; once an export starts, nothing here limits how
            // long it takes.
            handler.removeCallbacks(discoveryTimeoutRunnable);
        }
    }

    @Override
    public void onImportersUpdate(ExportManager exportManager, List<ExportManager.Importer> importers) {
        if (!isExporting) {
            adapter.importerList = importers;
            adapter.notifyDataSetChanged();
            // The title changes only for a non-empty list, and it is not changed back if the list
            // later becomes empty.
            if (importers.size() > 0) {
                title.setText(getResources().getString(R.string.finding_devices_select_device));
            }
        }
    }

    @Override
    public void onFinished(ExportManager exportManager) {
        dismiss();
        // After dismissal the fragment may be detached; then getActivity is null and no alert is
        // shown.
        Activity activity = getActivity();
        if (activity != null) {
            new AlertDialog.Builder(activity)
                    .setTitle(getResources().getString(R.string.export))
                    .setMessage(getResources().getString(R.string.finished))
                    .setNegativeButton(getResources().getString(R.string.ok), null)
                    .setCancelable(false)
                    .show();
        }
    }

    @Override
    public void onFailed(ExportManager exportManager) {
        dismiss();
        // Stops the export on every failure path, including the discovery timeout.
        exportManager.stopExport();
        Activity activity = getActivity();
        if (activity != null) {
            new AlertDialog.Builder(activity)
                    .setTitle(getResources().getString(R.string.export))
                    .setMessage(getResources().getString(R.string.failed))
                    .setNegativeButton(getResources().getString(R.string.ok), null)
                    .setCancelable(false)
                    .show();
        }
    }

    /**
     * Posted from onCreateView; it is cancelled by a tap or by onDestroyView, and otherwise
     * reports failure after discoveryTimeout.
     */
    Runnable discoveryTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            onFailed(exportManager);
        }
    };

    private class Adapter extends BaseAdapter {

        List<ExportManager.Importer> importerList;
        {
            // Starts empty, so getCount works before the first importer update.
            importerList = Lists.newArrayList();
        }


        @Override
        public int getCount() {
            return importerList.size();
        }

        @Override
        public Object getItem(int position) {
            return importerList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row returns id 0; ids are not used.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView = (TextView) convertView;
            if (textView == null) {
                textView = new TextView(getActivity());
            }

            final ExportManager.Importer importer = (ExportManager.Importer) getItem(position);
            // The padding is in pixels, not density-independent units.
            textView.setPadding(30, 30, 30, 30);
            textView.setText(importer.name);

            // A new listener is set on each bind, so a reused view always points at its current
            // importer.
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemPressed(importer);
                }
            });

            return textView;
        }
    }
}
