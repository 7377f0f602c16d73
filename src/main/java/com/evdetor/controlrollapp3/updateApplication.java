/*
 * Checks in the background for a newer app version and offers the update on the main thread.
 * `doInBackground` fetches an HTML page with Jsoup and pulls the version string from an element
 * attribute. `onPostExecute` compares that string with the installed `versionName` through
 * `isUpdateRequired` and, if it is newer, shows an alert. Accepting the alert opens a two-option
 * dialog that launches either the app-store listing or a browser download of the APK for that
 * version.
 */
package com.evdetor.controlrollapp3;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class updateApplication extends AsyncTask<Void, String, String> {


    /**
     * Used to build dialogs in `onPostExecute`, so it must be an `Activity` context; an
     * application context cannot show an `AlertDialog`.
     */
    private Context mContext;
    public updateApplication(Context context) {
        this.mContext = context;
    }

    protected String doInBackground(Void... arg0) {

        // When the gate reports blocked, returning null makes `onPostExecute` show nothing.
        if (VersionActivityGate.IsBlocked(mContext)){
            return null;
        }

        try {
            Document doc = Jsoup
                    .connect("https://www.appserver.example/CR.data.aspx?controlrollappversion")
                    .timeout(10000) // en mils 10 sg
                    .referrer("https://www.appserver.example")
                    .get();

            if (doc != null) {
                // Dev mode reads the `vmododev` attribute instead of `actual`. Jsoup returns the
                // value from the first element that has the attribute, or "" if none does, and
                // `onPostExecute` ignores "".
                if (tools.modo_dev) {
                    return doc.getElementsByAttribute("vmododev").attr("vmododev");
                } else {
                    return doc.getElementsByAttribute("actual").attr("actual");
                }
            }

        } catch (IOException e) {
            // A network failure, including the 10 s timeout, falls through to null, and no dialog
            // appears.
            e.printStackTrace();
        }
        return null;
    }// cierre doinbackgound

    /**
     * Builds a title-less dialog with one radio button per update source. Picking either launches
     * the matching intent and dismisses the dialog.
     */
    private void showRadioActualiza(String newestVersion) {

        Dialog dgRadioGroup = new Dialog(mContext);
        dgRadioGroup.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dgRadioGroup.setContentView(R.layout.actualiza_option);
        Window window = dgRadioGroup.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        List<String> optionsActualiza = new ArrayList<String>();
        int idRadioBtn = 0;
        // Produces the two labels in fixed order; the text doubles as the action key checked
        // below, so both strings must stay identical.
        for (; idRadioBtn < 2; idRadioBtn++) {
            if (idRadioBtn == 0) {
                optionsActualiza.add("Desde Play Store");
            }
            else {
                optionsActualiza.add("Desde appserver.example (.apk)");
            }
        }

        RadioGroup radioGroup = dgRadioGroup.findViewById(R.id.radio_group);
        for (idRadioBtn = 0; idRadioBtn < optionsActualiza.size(); idRadioBtn++) {

            RadioButton rbtn = new RadioButton(mContext);
            rbtn.setText(optionsActualiza.get(idRadioBtn));
            rbtn.setTextSize(15);

            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Finds the checked button by comparing each child's id with `checkedId`.
                    int childCount = group.getChildCount();
                    for (int x = 0; x < childCount; x++) {
                        RadioButton btn = (RadioButton) group.getChildAt(x);
                        if (btn.getId() == checkedId) {

                            String actualizarOpt = btn.getText().toString();
                            if (actualizarOpt.equals("Desde Play Store")) {
                                openPlayStore(mContext);
                            }
                            else {
                                // The new version is passed in the query so the download matches
                                // the version that was announced.
                                Uri url = Uri.parse("https://www.appserver.example/CR.data.aspx?dowloadcrapp=" + newestVersion);

                                Intent intentBrowserUrl = new Intent(Intent.ACTION_VIEW,url);
                                mContext.startActivity(intentBrowserUrl);
                            }
                            dgRadioGroup.dismiss();
                        }
                    }
                }
            });
            radioGroup.addView(rbtn);
        }
        dgRadioGroup.show();
    }

    @Override
    protected void onPostExecute(String newestVersion) {
        super.onPostExecute(newestVersion);

        // An empty string comes back if the package lookup fails; parsing "" then throws
        // `NumberFormatException` in `isUpdateRequired`, which returns false.
        String currentVersion = getVersionActual(mContext);

        // Null or empty means the check was blocked or failed, or the attribute was missing.
        if (newestVersion != null && !newestVersion.isEmpty()) {
            if (isUpdateRequired(currentVersion, newestVersion)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle("Actualización Disponible");
                // The message is HTML so it can carry a link. The movement method below is set
                // after `show()` because the message view exists only once the dialog is shown.
                builder.setMessage(Html.fromHtml(("Ya esta disponible nueva actualización de versión, versión actual: " + currentVersion + ", nueva versión:  " + newestVersion + ". Mas información <a href='https://www.appserver.example/CR.data.aspx?controlrollappversion'>Aquí</a>")));
                builder.setCancelable(true);
                builder.setPositiveButton("Actualizar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // muestra las opciones de actualización
                        showRadioActualiza(newestVersion);

                    }
                });
                // "Más Tarde" only closes the alert; the check runs again whenever the task runs
                // again.
                builder.setNegativeButton("Más Tarde", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
                ((TextView) alert.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }// cierre onPostExecute

    /**
     * Tries the store app's `market:` URI first and falls back to the store's web page when no app
     * can handle it.
     */
    private void openPlayStore(Context context){
        String appPackage = context.getPackageName();
        try {
            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+appPackage)));
        } catch (android.content.ActivityNotFoundException anfe) {
            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackage)));
        }
    }// cierre openPlayStore

    /**
     * Parses up to three dot-separated numbers of each version into `partes`, with missing parts
     * left at 0, then compares major, minor and patch. For example, "1.2.9" against "1.3.0" gives
     * minor 2 < 3 with equal majors, so true. "1.10.0" against "1.9.5" gives false, and "2"
     * against "2.0.1" gives patch 0 < 1, so true.
     */
    public boolean isUpdateRequired(String versionAct, String versionNew) {
        int[] partes = new int[6];

        if (versionAct != null && versionNew != null) {
            int i = 0;
            try {
                int inicio = 0;
                int punto = 0;

                for(i = 0 ; i < 6 ; i++){
                    partes[i] = 0;
                }//cierre for
                i = 0;
                do {
                    punto = versionAct.indexOf('.', inicio);
                    // With no dot left, the remaining text is parsed as the last part.
                    if(punto > 0) {
                        partes[i] = Integer.parseInt (versionAct.substring(inicio, punto));
                    } else {
                        partes[i] = Integer.parseInt (versionAct.substring(inicio));
                    }
                    // When no dot was found, `punto` is -1 and the loop ends, so this reset to 0
                    // is never used.
                    inicio = punto + 1;
                    i++;
                } while(punto != -1);

                inicio = 0;
                punto = 0;
                i = 3;
                do {
                    punto = versionNew.indexOf('.', inicio);
                    if(punto > 0) {
                        partes[i] = Integer.parseInt(versionNew.substring(inicio, punto));
                    } else {
                        partes[i] = Integer.parseInt(versionNew.substring(inicio));
                    }
                    inicio = punto + 1;
                    i++;
                } while(punto != -1 && i < 6);

                // posiciones 0-2: versión actual, 3-5: versión nueva
                if (partes[0] < partes[3]) {return true;}
                else if (partes[1] < partes[4] && partes[0] == partes[3]) {return true;}
                else if (partes[2] < partes[5] && partes[0] == partes[3] && partes[1] == partes[4]) {return true;}

            }catch(NumberFormatException nfe){
                // Text such as "1.2.3-beta" fails to parse and ends here, and the method returns
                // false.
                Log.e("updateApp", "NFE " + nfe.getMessage() +" parsing versionAct " + versionAct + " and versionNew " + versionNew);
            }catch(Exception e){
                Log.e("updateApp", "Ex " + e.getMessage() +" parsing versionAct " + versionAct + " and versionNew " + versionNew);
            }
        }//cierre if
        return false;
    }//cierre isUpdateRequired

    /**
     * Returns the installed `versionName`, or "" if the package cannot be found.
     */
    public String getVersionActual(Context context){
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }// cierre getVersionActual

}// Cierre updateApplication
