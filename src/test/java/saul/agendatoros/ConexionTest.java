/*
 * Checks that each listed screen shows a dialog titled "Error de conexión" when the server host
 * cannot be reached. The host comes from the agendatoros.servidor system property. This test
 * points that property at a name in the reserved .invalid domain, and the @After method sets it
 * back to localhost for the tests that follow.
 */
package saul.agendatoros;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ConexionTest {

    @After
    public void servidorLocal() {
        System.setProperty("agendatoros.servidor", "localhost");
    }

    @Test
    public void cadaPantallaSinServidorAvisaDelErrorDeConexion() throws Exception {
        // Un nombre que nunca se resuelve: el servidor no se alcanza
        System.setProperty("agendatoros.servidor", "servidor.invalid");
        Class<?>[] pantallas = {Agenda.class, ListaCalles.class, ListaCampo.class, Encierro.class, Patrocinadores.class,
                Puntuar.class, Puntuaciones.class, Reportajes.class, Ajustes.class};
        for (Class<?> pantalla : pantallas) {
            // Every screen receives the same extras, id 1 and pueblo Brihuega, because screens
            // such as Encierro read them when created. Ajustes is also driven through a register
            // click before the error is expected.
            Intent intent = new Intent().setClassName("saul.agendatoros", pantalla.getName()).putExtra("id", 1).putExtra("pueblo", "Brihuega");
            Activity actividad = Robolectric.buildActivity(pantalla.asSubclass(Activity.class), intent).setup().get();
            if (actividad instanceof Ajustes) {
                ((Ajustes) actividad).nombreUsuario.setText("pepe");
                ((Ajustes) actividad).btnRegistrar.performClick();
            }
            Servidor.esperar();
            assertEquals(pantalla.getSimpleName(), "Error de conexión",
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        }
    }
}
