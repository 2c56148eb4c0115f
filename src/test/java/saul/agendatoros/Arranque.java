/*
 * Resolves the launcher activity at run time by asking the package manager for MAIN and LAUNCHER
 * activities in the package, so it follows whatever the manifest declares. The test builds the
 * first match with that same intent, waits for its loading and draws its window into a PNG file.
 */
package saul.agendatoros;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Arranca la aplicación como lo haría un usuario (no es una prueba: README, "Arrancar la aplicación").
 * Abre la actividad que el manifiesto declara MAIN/LAUNCHER y guarda una imagen de su pantalla en target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Arranque {

    @Test
    public void arrancar() throws Exception {
        Intent lanzador = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("saul.agendatoros");
        String nombre = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(lanzador, 0).get(0).activityInfo.name;
        Class<? extends Activity> clase = Class.forName(nombre).asSubclass(Activity.class);
        Activity actividad = Robolectric.buildActivity(clase, lanzador.setClassName("saul.agendatoros", nombre)).setup().get();
        Servidor.esperar();

        View pantalla = actividad.getWindow().getDecorView();
        // Bitmap.createBitmap rejects a zero width or height, so the decor view must already be
        // laid out by setup. NATIVE graphics mode lets draw produce real pixels.
        Bitmap imagen = Bitmap.createBitmap(pantalla.getWidth(), pantalla.getHeight(), Bitmap.Config.ARGB_8888);
        pantalla.draw(new Canvas(imagen));
        File fichero = new File("target/pantalla.png");
        // try-with-resources closes the stream even if compression fails. The target directory
        // must already exist for the FileOutputStream to open.
        try (FileOutputStream salida = new FileOutputStream(fichero)) {
            imagen.compress(Bitmap.CompressFormat.PNG, 100, salida);
        }
        System.out.println("Abierta " + nombre + "; imagen de su pantalla: " + fichero.getAbsolutePath());
    }
}
