/*
 * Robolectric tests of the voting screen. datos seeds three events, opens the activity and waits
 * for its load; the helpers read rows or drive the vote dialog. Only events with voting open are
 * expected in the list, narrowed by the type spinner. A user whose name is stored as "usuario" in
 * the "preferencias" shared preferences may score each event once.
 */
package saul.agendatoros;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PuntuarTest {

    /**
     * Built again in datos before every test, after the event rows are in place.
     */
    private Puntuar puntuar;

    @Before
    public void datos() throws Exception {
        Servidor.vaciar();
        Servidor.evento(1, "Brihuega", "2026-08-15", "Encierro por las calles", "Celebrado", "GUADALAJARA", true);
        Servidor.evento(2, "Cuéllar", "2026-08-20", "Encierro por el campo", "Celebrado", "RESTO", true);
        // Pastrana's voting is closed, so it is expected to stay out of every list below.
        Servidor.evento(3, "Pastrana", "2026-08-10", "Encierro por las calles", "Celebrado", "GUADALAJARA", false);
        puntuar = Robolectric.buildActivity(Puntuar.class).setup().get();
        Servidor.esperar();
    }

    private View fila(int posicion) {
        ListView lista = (ListView) puntuar.findViewById(R.id.listaPuntuar);
        return lista.getAdapter().getView(posicion, null, lista);
    }

    private String pueblos() {
        return Servidor.textos((ListView) puntuar.findViewById(R.id.listaPuntuar), R.id.pueblo_puntuar);
    }

    /**
     * Clicks a row's vote button and returns the message of the dialog left showing. With puntos
     * above zero it picks choice puntos-1 (4 picks index 3), confirms, waits for the send and
     * reads the newer result dialog. With zero it returns the first dialog's message, which is
     * what a user with no name sees.
     */
    private String mensajeTrasVotar(int posicion, int puntos) throws Exception {
        fila(posicion).findViewById(R.id.puntuar_puntuar).performClick();
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        if (puntos > 0) {
            shadowOf(dialogo).clickOnItem(puntos - 1);
            dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Servidor.esperar();
            dialogo = ShadowAlertDialog.getLatestAlertDialog();
        }
        return shadowOf(dialogo).getMessage().toString();
    }

    @Test
    public void listaLosEventosConVotacionAbiertaSegunElTipo() throws Exception {
        assertEquals("Brihuega;Cuéllar;", pueblos());
        assertEquals("(Calles)", ((TextView) fila(0).findViewById(R.id.tipo_puntuar)).getText().toString());
        // The date comes from the 2099-01-31 deadline that Servidor.evento stores, shown as day
        // and month name without a year.
        assertEquals("Disponible hasta el 31 de Enero", ((TextView) fila(0).findViewById(R.id.fechavotacion_puntuar)).getText().toString());

        Spinner tipo = (Spinner) puntuar.findViewById(R.id.spinnerPuntuar);
        tipo.setSelection(1, false); // como al elegir en el desplegable: un solo aviso de selección
        Servidor.esperar();
        assertEquals("Cuéllar;", pueblos());
        tipo.setSelection(2, false);
        Servidor.esperar();
        assertEquals("Brihuega;", pueblos());
    }

    @Test
    public void alCambiarDeTipoLaListaQueSeMuestraNoCambiaHastaTenerLosDatosNuevos() throws Exception {
        // Background tasks started after pausar stay queued, so the spinner change starts its
        // reload without running it.
        PausedExecutorService tareas = Servidor.pausar();
        ((Spinner) puntuar.findViewById(R.id.spinnerPuntuar)).setSelection(1, false);
        // correr runs the query but does not idle the looper afterwards. The result has not
        // reached the list yet, so the old rows must still be shown until esperar delivers it.
        Servidor.correr(tareas);
        assertEquals("Brihuega;Cuéllar;", pueblos());
        Servidor.esperar();
        assertEquals("Cuéllar;", pueblos());
    }

    @Test
    public void unUsuarioRegistradoVotaUnaSolaVez() throws Exception {
        // commit writes synchronously, so the name is already stored when the vote button is
        // clicked.
        puntuar.getSharedPreferences("preferencias", Context.MODE_PRIVATE).edit().putString("usuario", "pepe").commit();
        assertEquals("Voto enviado con éxito.", mensajeTrasVotar(1, 4));
        // Row 1 is Cuéllar, event id 2. The user name parameter is encrypted by preparar, so it
        // matches the stored value.
        assertEquals(4, Servidor.valor("SELECT puntuacion FROM \"PUNTUACIONES\" WHERE id = 2 AND usuario = ?", "pepe"));
        assertEquals("Error! Ya votaste este evento.", mensajeTrasVotar(1, 5));
        // The repeated vote must not add a row, so the table still holds only the first one.
        assertEquals(1L, Servidor.valor("SELECT count(*) FROM \"PUNTUACIONES\""));
    }

    @Test
    public void unUsuarioSinRegistrarVaAAjustes() throws Exception {
        assertEquals("Registrate en la sección Ajustes para poder votar", mensajeTrasVotar(0, 0));
    }
}
