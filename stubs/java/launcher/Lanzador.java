// Stand-in for the device's part of stubs/start.sh (part of stubs/, not a test): runs the app under
// Robolectric with the backend stand-in, takes the steps listed in the file -Dlauncher.pasos (one a line:
// click:<id>, texto:<id>=<texto>, qr:<código leído por la cámara>, push:<KeyCroll>, atras) and after each prints the texts on screen and
// saves a PNG in target/pantallas/. Its name does not match surefire's test patterns: `mvn test` skips it.
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evdetor.controlrollapp3.MyFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Lanzador {
    private final List<ActivityController<? extends Activity>> pila = new ArrayList<>();
    private final File carpeta = new File("target/pantallas");
    private final StringBuilder notas = new StringBuilder();
    private int n;

    @Test
    public void arranca() throws Exception {
        Backend.start();
        Intent lanzadora = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        pila.add(Dispositivo.arranca(Class.forName(lanzadora.getComponent().getClassName()).asSubclass(Activity.class)));
        sigue();
        muestra("inicio");
        String archivo = System.getProperty("launcher.pasos", "");
        List<String> pasos = archivo.isEmpty() ? List.of() : Files.readAllLines(Path.of(archivo), StandardCharsets.UTF_8);
        for (String paso : pasos) {
            if (paso.isEmpty()) continue;
            try {
                da(paso);
                sigue();
            } catch (Throwable e) {
                notas.append("  (el paso falló: ").append(e).append(")\n");
            }
            muestra(paso);
        }
    }

    private Activity cima() {
        return pila.get(pila.size() - 1).get();
    }

    private void da(String paso) throws Exception {
        int dp = paso.indexOf(':');
        String tipo = dp < 0 ? paso : paso.substring(0, dp), resto = paso.substring(dp + 1);
        if (tipo.equals("click")) {
            vista(resto).performClick();
        } else if (tipo.equals("texto")) {
            ((TextView) vista(resto.substring(0, resto.indexOf('=')))).setText(resto.substring(resto.indexOf('=') + 1));
        } else if (tipo.equals("push")) {
            Bundle datos = new Bundle();  // datos KeyCroll y la notificación que trae el push (gcm.n.*)
            datos.putString("KeyCroll", resto);
            datos.putString("gcm.n.e", "1");
            datos.putString("gcm.n.title", "Aviso");
            datos.putString("gcm.n.body", resto.split("¶")[0]);
            RemoteMessage msg = new RemoteMessage(datos);
            // The push always reaches onMessageReceived here. Firebase passes a message with a
            // notification part to onMessageReceived only while the app is in the foreground, and
            // otherwise shows it in the system tray.
            Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(msg);
        } else if (tipo.equals("qr")) {  // la cámara entrega un código al escáner en pantalla
            ((ZXingScannerView.ResultHandler) cima()).handleResult(new Result(resto, null, null, BarcodeFormat.QR_CODE));
        } else if (tipo.equals("atras")) {
            cima().onBackPressed();
        } else {
            throw new IllegalArgumentException("paso desconocido: " + paso);
        }
    }

    /** Lo que sigue a un paso: cierra la Activity que terminó y abre las que se pidieron. */
    private void sigue() throws Exception {
        espera();
        if (cima().isFinishing() && pila.size() > 1) {
            // Here the finishing Activity is stopped and destroyed before the one below restarts
            // and resumes. Android resumes the one below first and stops and destroys the finished
            // one afterwards.
            pila.remove(pila.size() - 1).pause().stop().destroy();
            pila.get(pila.size() - 1).restart().resume();
        }
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) abre(intent);
    }

    /** Lo que hace el sistema con un startActivity: una Activity que ya está en la pila recibe onNewIntent. */
    private void abre(Intent intent) throws Exception {
        if (intent.getComponent() == null) {
            notas.append("  (intent sin Activity de la app: ").append(intent.getAction()).append(")\n");
            return;
        }
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // Unlike Android, the stub always reuses an Activity class that is already on the stack:
        // it destroys those above it and sends onNewIntent, whatever the intent's flags. For a
        // standard launch without FLAG_ACTIVITY_CLEAR_TOP or a single-top or single-task mode,
        // Android instead creates a new instance on top.
        for (int i = pila.size() - 1; i >= 0; i--) {
            if (pila.get(i).get().getClass() == cls) {
                boolean detenida = i < pila.size() - 1;
                while (pila.size() > i + 1) pila.remove(pila.size() - 1).pause().stop().destroy();
                if (detenida) pila.get(i).restart();
                pila.get(i).newIntent(intent);
                if (detenida) pila.get(i).resume();
                espera();
                return;
            }
        }
        // The top Activity is stopped before the new one is created. Android stops it only after
        // the new one has resumed.
        pila.get(pila.size() - 1).pause().stop();
        pila.add(Robolectric.buildActivity(cls, intent).setup());
        espera();
    }

    private View vista(String nombre) {
        Activity a = cima();
        int id = a.getResources().getIdentifier(nombre, "id", a.getPackageName());
        if (id == 0) id = a.getResources().getIdentifier(nombre, "id", "android");  // botones de un diálogo: button1..3
        if (id == 0) throw new IllegalArgumentException("no hay R.id." + nombre);
        View v = a.findViewById(id);
        Dialog d = dialogo(a);
        if (d != null && d.findViewById(id) != null) v = d.findViewById(id);
        if (v == null) throw new IllegalArgumentException("R.id." + nombre + " no está en la pantalla");
        return v;
    }

    /** El último diálogo a la vista de la Activity de arriba. */
    private static Dialog dialogo(Activity a) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Context c = shown.get(i).getContext();
            while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
            if (shown.get(i).isShowing() && c == a) return shown.get(i);
        }
        return null;
    }

    private static void espera() throws InterruptedException {
        ShadowLooper.idleMainLooper();
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
    }

    /** Imprime los textos visibles de la pantalla de arriba (y del último diálogo y toast) y guarda su PNG. */
    private void muestra(String paso) throws Exception {
        espera();
        Activity a = cima();
        System.out.println("== " + String.format("%02d", n) + " " + paso + "  [" + a.getClass().getSimpleName() + "]");
        System.out.print(notas);
        notas.setLength(0);
        View decor = a.getWindow().getDecorView();
        textos(decor);
        Dialog d = dialogo(a);
        View dialogo = d != null ? d.getWindow().getDecorView() : null;
        if (dialogo != null) {
            System.out.println("  -- diálogo:");
            textos(dialogo);
        }
        if (ShadowToast.shownToastCount() > 0) {
            System.out.println("  -- toast: " + ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
        carpeta.mkdirs();
        File png = new File(carpeta, String.format("%02d", n++) + "-" + paso.replaceAll("[^A-Za-z0-9_.=-]", "_") + ".png");
        try {
            Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            decor.draw(canvas);
            if (dialogo != null && dialogo.getWidth() > 0) {
                canvas.translate((decor.getWidth() - dialogo.getWidth()) / 2f, (decor.getHeight() - dialogo.getHeight()) / 2f);
                dialogo.draw(canvas);
            }
            try (FileOutputStream out = new FileOutputStream(png)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (Throwable e) {
            System.out.println("  (no se pudo dibujar la pantalla: " + e + ")");
        }
    }

    private void textos(View v) {
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String texto = t.getText().length() > 0 ? t.getText().toString() : t.getHint() != null ? "(" + t.getHint() + ")" : "";
            if (!texto.isEmpty()) {
                String id = v.getId() != View.NO_ID && (v.getId() >>> 24) == 0x7f ? v.getResources().getResourceEntryName(v.getId()) + ": " : "";
                System.out.println("  " + id + texto.replace("\n", " / "));
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) textos(((ViewGroup) v).getChildAt(i));
        }
    }
}
