/*
 * Robolectric tests of the rankings screen. Events and votes are written to PostgreSQL through
 * Servidor, and the activity loads them in the background. filas flattens every row of the list
 * into one string, so a single assertion checks the whole ranking, order included. Each spinner
 * change reloads the list, so every selection is followed by esperar before the rows are read.
 */
package saul.agendatoros;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PuntuacionesTest {

    /** Cada fila de la lista, con sus textos separados por "|". */
    private static String filas(Puntuaciones puntuaciones) {
        // Each row becomes its five texts, each followed by "|", then a newline; an empty list
        // gives an empty string.
        ListView lista = (ListView) puntuaciones.findViewById(R.id.listaPuntuaciones);
        int[] ids = {R.id.pueblo_puntuaciones, R.id.tipo_puntuaciones, R.id.numero_votos_puntuaciones,
                R.id.puntos_puntuaciones, R.id.etiqueta_votacion};
        StringBuilder filas = new StringBuilder();
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            View fila = lista.getAdapter().getView(i, null, lista);
            for (int id : ids) {
                filas.append(((TextView) fila.findViewById(id)).getText()).append("|");
            }
            filas.append("\n");
        }
        return filas.toString();
    }

    @Test
    public void ordenaLosEventosPorPuntosYFiltraPorTipo() throws Exception {
        Servidor.vaciar();
        Servidor.evento(1, "Brihuega", "2026-08-15", "Encierro por las calles", "Celebrado", "GUADALAJARA", true);
        Servidor.evento(2, "Cuéllar", "2026-08-20", "Encierro por el campo", "Celebrado", "RESTO", false);
        Servidor.evento(3, "Pastrana", "2026-08-10", "Encierro por las calles", "Celebrado", "GUADALAJARA", false);
        String voto = "INSERT INTO \"PUNTUACIONES\" VALUES (?, ?, ?)";
        // Totals are the sum of votes per event: Pastrana 5+5=10, Brihuega 5+4=9, Cuéllar 3. This
        // gives the descending order expected below, with vote counts 2, 2 and 1.
        Servidor.sql(voto, 1, "ana", 5);
        Servidor.sql(voto, 1, "luis", 4);
        Servidor.sql(voto, 2, "ana", 3);
        Servidor.sql(voto, 3, "ana", 5);
        Servidor.sql(voto, 3, "luis", 5);
        Puntuaciones puntuaciones = Robolectric.buildActivity(Puntuaciones.class).setup().get();
        Servidor.esperar();

        // Only Brihuega was seeded with votacionactiva true, so it is the only row expected to
        // show voting as open.
        assertEquals("1.-Pastrana|(Calles)|2|10 pts|Votación cerrada|\n"
                + "2.-Brihuega|(Calles)|2|9 pts|Votación abierta|\n"
                + "3.-Cuéllar|(Campo)|1|3 pts|Votación cerrada|\n", filas(puntuaciones));

        // Position 1 is expected to keep only field events and position 2 only street events, with
        // ranks numbered again from 1.
        Spinner tipo = (Spinner) puntuaciones.findViewById(R.id.spinnerPuntuaciones);
        tipo.setSelection(1, false); // como al elegir en el desplegable: un solo aviso de selección
        Servidor.esperar();
        assertEquals("1.-Cuéllar|(Campo)|1|3 pts|Votación cerrada|\n", filas(puntuaciones));
        tipo.setSelection(2, false);
        Servidor.esperar();
        assertEquals("1.-Pastrana|(Calles)|2|10 pts|Votación cerrada|\n"
                + "2.-Brihuega|(Calles)|2|9 pts|Votación abierta|\n", filas(puntuaciones));
    }

    @Test
    public void sinVotosDaUnAviso() throws Exception {
        // With no events and no votes, the screen must show a toast instead of rows.
        Servidor.vaciar();
        Robolectric.buildActivity(Puntuaciones.class).setup();
        Servidor.esperar();
        assertEquals("No hay ninguna puntuación emitida", ShadowToast.getTextOfLatestToast());
    }
}
