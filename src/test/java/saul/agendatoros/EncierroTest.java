/*
 * Tests the Encierro detail screen against three events, one for each state: pending, cancelled
 * and celebrated. crear builds the activity with the id and pueblo extras the lists send, and
 * abrir also waits for the event to load. The tests check the formatted texts, the share chooser,
 * the poster link, the colour of each state, and the buttons that open Patrocinadores and Mapa.
 * They also check that Mapa forwards a geo intent and closes, and that an unknown id shows the
 * error dialog.
 */
package saul.agendatoros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class EncierroTest {

    @Before
    public void datos() throws Exception {
        Servidor.vaciar();
        Servidor.evento(1, "Brihuega", "2026-08-15", "Encierro por las calles", "Pendiente de celebrar", "GUADALAJARA", false);
        Servidor.evento(2, "Pastrana", "2026-08-16", "Encierro por el campo", "Cancelado", "GUADALAJARA", false);
        Servidor.evento(3, "Cuéllar", "2026-08-17", "Encierro por el campo", "Celebrado", "RESTO", false);
    }

    /** Crea Encierro como lo abren las listas: con el id y el pueblo del evento. */
    private static Encierro crear(int id, String pueblo) {
        Intent intent = new Intent().putExtra("id", id).putExtra("pueblo", pueblo);
        return Robolectric.buildActivity(Encierro.class, intent.setClassName("saul.agendatoros", Encierro.class.getName())).setup().get();
    }

    /** Crea Encierro y espera a que cargue el evento. */
    static Encierro abrir(int id, String pueblo) throws Exception {
        Encierro encierro = crear(id, pueblo);
        Servidor.esperar();
        return encierro;
    }

    private static String texto(Encierro encierro, int id) {
        return ((TextView) encierro.findViewById(id)).getText().toString();
    }

    @Test
    public void muestraElEventoYLoComparte() throws Exception {
        Encierro encierro = abrir(1, "Brihuega");
        // 2026-08-15 falls on a Saturday, hence the long date "Sábado 15 de Agosto de 2026". The
        // time and the information text are not passed to Servidor.evento, so they come from what
        // it stores for every event.
        assertEquals("Sábado 15 de Agosto de 2026", texto(encierro, R.id.textViewFechaEncierro));
        assertEquals("18:00 hrs", texto(encierro, R.id.textViewHoraEncierro));
        assertEquals("Encierro por las calles", texto(encierro, R.id.textViewTipoEncierro));
        assertEquals("Información de Brihuega", texto(encierro, R.id.textViewInformacionEncierro));
        assertEquals("Pendiente de celebrar", texto(encierro, R.id.textViewEstadoEncierro));
        assertEquals(View.VISIBLE, encierro.findViewById(R.id.textEstadoCabecera).getVisibility());

        shadowOf(encierro).clickMenuItem(R.id.menu_encierro_compartir);
        // The share action starts a chooser, so the share intent itself is read from the chooser's
        // EXTRA_INTENT extra.
        Intent compartir = shadowOf(encierro).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(compartir.getStringExtra(Intent.EXTRA_TEXT).startsWith("Sábado 15 de Agosto de 2026 18:00 Brihuega Encierro por las calles"));

        encierro.findViewById(R.id.imageViewImagencartel).performClick();
        assertEquals("http://localhost/cartel1.jpg", shadowOf(encierro).getNextStartedActivity().getDataString());
    }

    @Test
    public void colorDeCadaEstado() throws Exception {
        String[] pueblos = {"Brihuega", "Pastrana", "Cuéllar"};
        // The colours pair by index with the events in datos: red for pending Brihuega, orange for
        // cancelled Pastrana and green for celebrated Cuéllar.
        int[] colores = {Color.parseColor("#FF0000"), Color.parseColor("#FC9132"), Color.parseColor("#25B220")};
        for (int i = 0; i < 3; i++) {
            TextView estado = (TextView) abrir(i + 1, pueblos[i]).findViewById(R.id.textViewEstadoEncierro);
            assertEquals(colores[i], estado.getCurrentTextColor());
        }
    }

    @Test
    public void losBotonesAbrenElMapaYLosPatrocinadoresDelPueblo() throws Exception {
        Encierro encierro = abrir(1, "Brihuega");
        encierro.findViewById(R.id.botonFlotantePatrocinador).performClick();
        Intent patrocinadores = shadowOf(encierro).getNextStartedActivity();
        assertEquals(Patrocinadores.class.getName(), patrocinadores.getComponent().getClassName());
        assertEquals("Brihuega", patrocinadores.getStringExtra("pueblo"));

        encierro.findViewById(R.id.botonFlotanteMapa).performClick();
        Intent intentMapa = shadowOf(encierro).getNextStartedActivity();
        assertEquals(Mapa.class.getName(), intentMapa.getComponent().getClassName());
        assertEquals("Brihuega", intentMapa.getStringExtra("pueblo"));

        Mapa mapa = Robolectric.buildActivity(Mapa.class, intentMapa).setup().get();
        Intent geo = shadowOf(mapa).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, geo.getAction());
        // Uri.encode leaves Brihuega unchanged. A town with spaces or accents would appear
        // percent-encoded after q=. isFinishing is true because Mapa calls finish straight after
        // starting the map.
        assertEquals("geo:0,0?q=Brihuega", geo.getDataString());
        assertTrue(mapa.isFinishing());
    }

    @Test
    public void unEventoQueYaNoEstaDaUnAvisoDeError() throws Exception {
        // No event has id 9, and the screen reports this with the same connection-error title as a
        // network failure.
        abrir(9, "Brihuega");
        assertEquals("Error de conexión", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void tocarElCartelAntesDeQueCargueNoAbreNada() throws Exception {
        // Tasks are paused so the activity exists before its event loads. A tap on the poster then
        // starts nothing, and after the load the same tap opens the URL.
        PausedExecutorService tareas = Servidor.pausar();
        Encierro encierro = crear(1, "Brihuega");
        encierro.findViewById(R.id.imageViewImagencartel).performClick();
        assertNull(shadowOf(encierro).getNextStartedActivity());
        Servidor.correr(tareas);
        Servidor.esperar();
        encierro.findViewById(R.id.imageViewImagencartel).performClick();
        assertEquals("http://localhost/cartel1.jpg", shadowOf(encierro).getNextStartedActivity().getDataString());
    }
}
