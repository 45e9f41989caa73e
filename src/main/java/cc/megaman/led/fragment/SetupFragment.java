/*
 * Setup tab: shows the app version and offers sharing settings with another device over Wi-Fi,
 * plus a help page. The share button opens a menu whose entries lead to startExport, which shows
 * ExportDialogFragment, or startImport, which drives an ImportManager. During an import, one
 * progress dialog is updated by ImportManager.ImportListener callbacks as the transfer moves from
 * waiting, to receiving, to importing, to finished or failed. Both directions first check that
 * Wi-Fi is on and show a notice otherwise. Views are bound with ButterKnife in onCreateView and
 * released in onDestroyView.
 */
package cc.megaman.led.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import cc.megaman.led.R;
import cc.megaman.led.service.ImportManager;

import java.util.Arrays;

public class SetupFragment extends Fragment {

    @InjectView(R.id.versionName)
    TextView versionName;

    private static final String TAG = "SetupFragment";
    ProgressDialog progressDialog;

    /**
     * Two dialogs are shown one after the other: the export/import/cancel menu, and then a notice
     * about sharing that is shown last and so sits on top of the menu.
     */
    @OnClick(R.id.button_share)
    public void onShareClicked(Button button) {

        new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.share_settings))
                .setItems(new String[]{getResources().getString(R.string.export), getResources().getString(R.string.import_text), getResources().getString(R.string.cancel)}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The indices follow the order of the items array above: 0 export, 1
                        // import, 2 cancel.
                        switch (which) {
                            case 0:
                                startExport();
                                break;
                            case 1:
                                startImport();
                                break;
                            case 2:
                                dialog.dismiss();
                                break;
                        }
                    }
                }).show();
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.share_alert)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();

    }

    private void startExport() {
        if (!isWifiEnabled()) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(getResources().getString(R.string.export))
                    .setMessage(getResources().getString(R.string.please_turnon_wifi))
                    .setNegativeButton(getResources().getString(R.string.ok), null)
                    .show();
        } else {
            ExportDialogFragment fragment = new ExportDialogFragment();
            fragment.show(getFragmentManager(), fragment.toString());
        }
    }

    /**
     * The dialog's cancel listener and the import callbacks both use progressDialog, so it is
     * assigned before startImport is called.
     */
    private void startImport() {
        final Activity activity = getActivity();

        if (!isWifiEnabled()) {
            new AlertDialog.Builder(activity)
                    .setTitle(getResources().getString(R.string.import_text))
                    .setMessage(getResources().getString(R.string.please_turnon_wifi))
                    .setNegativeButton(getResources().getString(R.string.ok), null)
                    .show();
        } else {
            final ImportManager importManager = new ImportManager();
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(getResources().getString(R.string.waiting_for_device));
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the dialog while it is still cancelable, that is before a sender
                    // is found, stops the import.
                    importManager.stopImport();
                }
            });
            // With outside touches ignored, the back key is the only way to cancel while waiting
            // for a device.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();

            importManager.startImport(activity, new ImportManager.ImportListener() {
                public void onExporterFound(ImportManager importerService) {
                    // Once a sender is found, the dialog can no longer be cancelled, so the
                    // transfer cannot be stopped from here.
                    progressDialog.setCancelable(false);
                    progressDialog.setMessage(getResources().getString(R.string.receive_file));
                }

                public void onFinished(ImportManager importerService) {
                    progressDialog.dismiss();
                    new AlertDialog.Builder(activity)
                            .setTitle(getResources().getString(R.string.import_text))
                            .setMessage(getResources().getString(R.string.finished))
                            .setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Pressing OK after a finished import finishes the whole
                                    // activity, not just this fragment.
                                    activity.finish();
                                }
                            })
                            .setCancelable(true)
                            .show();

                }

                public void onFailed(ImportManager importerService) {
                    Log.d(TAG, "SetupFragment onFailed - Arrays.toString(Thread.currentThread().getStackTrace()): " + Arrays.toString(Thread.currentThread().getStackTrace()));
                    progressDialog.dismiss();
                    new AlertDialog.Builder(activity)
                            .setTitle(getResources().getString(R.string.import_text))
                            .setMessage(getResources().getString(R.string.failed))
                            .setNegativeButton(getResources().getString(R.string.ok), null)
                            .setCancelable(true)
                            .show();
                    // After a failure the import is stopped explicitly, because no cancel from the
                    // dialog will follow.
                    importManager.stopImport();
                }

                public void onFileReceived(ImportManager importerService) {
                    progressDialog.setMessage(getResources().getString(R.string.importing));
                }
            });
        }
    }

    @OnClick(R.id.button_help)
    public void onHelpClicked(Button button) {
        // The help page opens through a chooser, so the user picks which app views it.
        Intent help = new Intent(Intent.ACTION_VIEW);
        help.setData(Uri.parse("http://www.lamp-vendor.example/app/help/index.html"));
        this.startActivity(Intent.createChooser(help, null));
    }

    private boolean isWifiEnabled() {
        // Any Wi-Fi state other than enabled counts as off, so both share paths show their notice
        // instead of proceeding.
        WifiManager wifi = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
        return wifi.isWifiEnabled();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setup, null);
        // Binding must happen before versionName is used on the next line.
        ButterKnife.inject(this, view);
        versionName.setText("Version " + versionName());
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The label reference is dropped after the view is destroyed, so the fragment does not
        // hold the old view.
        ButterKnife.reset(this);
    }

    /**
     * Reads the version name of this app's own package; if the lookup throws
     * NameNotFoundException, the result is null and the label reads "Version null".
     */
    public String versionName() {
        String versionName = null;
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
        }
        return versionName;
    }
}
