/*
 * Tests user registration in the Ajustes screen against an emptied test store. registrar opens the
 * screen, types a name, presses the register button and waits for the background work. The tests
 * then check the dialog message, the USUARIOS table, the preferencias shared preferences and
 * whether the field and button stay enabled.
 */
package saul.agendatoros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AjustesTest {

    @Before
    public void datos() throws Exception {
        Servidor.vaciar();
    }

    private static Ajustes registrar(String nombre) throws Exception {
        Ajustes ajustes = Robolectric.buildActivity(Ajustes.class).setup().get();
        ajustes.nombreUsuario.setText(nombre);
        ajustes.btnRegistrar.performClick();
        Servidor.esperar();
        return ajustes;
    }

    private static String mensaje() {
        return org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void registraUnNombreNuevoYLoGuarda() throws Exception {
        Ajustes ajustes = registrar("pepe");
        assertEquals("Registro de usuario correcto", mensaje());
        // The store holds the name encrypted with OperacionesBBDD.encrypt, while the preferences
        // keep it as plain text.
        assertEquals(OperacionesBBDD.encrypt("pepe"), Servidor.valor("SELECT usuario FROM \"USUARIOS\""));
        assertEquals("pepe", ajustes.getSharedPreferences("preferencias", Context.MODE_PRIVATE).getString("usuario", ""));
        assertFalse(ajustes.nombreUsuario.isEnabled());
        assertFalse(ajustes.btnRegistrar.isEnabled());

        // Al volver a Ajustes el usuario ya registrado no se puede cambiar
        Ajustes otra = Robolectric.buildActivity(Ajustes.class).setup().get();
        assertEquals("pepe", otra.nombreUsuario.getText().toString());
        assertFalse(otra.btnRegistrar.isEnabled());
    }

    @Test
    public void unNombreVacioMarcaElCampoYNoEnviaNada() throws Exception {
        Ajustes ajustes = registrar("");
        // An empty name only sets an error on the field: no dialog appears and the count of users
        // stays at 0, read back as a long.
        assertEquals("Introduce un nombre de usuario", ((EditText) ajustes.nombreUsuario).getError().toString());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0L, Servidor.valor("SELECT count(*) FROM \"USUARIOS\""));
    }

    @Test
    public void unNombreOcupadoDaElMensajeYVaciaElCampo() throws Exception {
        Servidor.sql("INSERT INTO \"USUARIOS\" VALUES (?)", "pepe");
        Ajustes ajustes = registrar("pepe");
        // After a name clash the field is emptied, the button stays enabled for another try and
        // nothing is written to the preferences.
        assertEquals("Ya existe un usuario con ese nombre.", mensaje());
        assertEquals("", ajustes.nombreUsuario.getText().toString());
        assertTrue(ajustes.btnRegistrar.isEnabled());
        assertEquals("", ajustes.getSharedPreferences("preferencias", Context.MODE_PRIVATE).getString("usuario", ""));
    }
}
