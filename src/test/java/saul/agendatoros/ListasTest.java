/*
 * Tests the ListaCalles and ListaCampo screens. Each splits events into a Guadalajara tab and a
 * tab for the rest, filtered by pending, past or all through menu entries. datos inserts seven
 * events across both zones, types and states, with 2099 dates that stay pending and 2020 dates
 * that are past. Lists are read as semicolon-joined town names, and the menu helper waits for the
 * reload before the assertions.
 */
package saul.agendatoros;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ListasTest {

    @Before
    public void datos() throws Exception {
        Servidor.vaciar();
        Servidor.evento(1, "Brihuega", "2099-08-10", "Encierro por las calles", "Pendiente de celebrar", "GUADALAJARA", false);
        Servidor.evento(2, "Pastrana", "2020-08-15", "Encierro por las calles", "Celebrado", "GUADALAJARA", false);
        Servidor.evento(3, "Sacedón", "2099-08-11", "Recortes", "Pendiente de celebrar", "GUADALAJARA", false);
        Servidor.evento(4, "Trillo", "2099-08-12", "Encierro por el campo", "Pendiente de celebrar", "GUADALAJARA", false);
        Servidor.evento(5, "Pamplona", "2099-07-07", "Encierro por las calles", "Pendiente de celebrar", "RESTO", false);
        Servidor.evento(6, "Cuéllar", "2099-08-20", "Encierro por el campo", "Pendiente de celebrar", "RESTO", false);
        Servidor.evento(7, "Medina", "2020-09-01", "Encierro por el campo", "Celebrado", "RESTO", false);
    }

    private static String pueblos(Activity actividad, int idLista) {
        return Servidor.textos((ListView) actividad.findViewById(idLista), R.id.nombre_lista);
    }

    private static void menu(Activity actividad, int idMenu) throws Exception {
        shadowOf(actividad).clickMenuItem(idMenu);
        Servidor.esperar();
    }

    @Test
    public void listaCallesPorZonasPendientesPasadosYTodos() throws Exception {
        ListaCalles calles = Robolectric.buildActivity(ListaCalles.class).setup().get();
        Servidor.esperar();
        // Only Brihuega appears: Sacedón is a Recortes event, Trillo is a field run and Pastrana
        // is past. So the streets screen lists one event type and, by default, only pending
        // events.
        assertEquals("Brihuega;", pueblos(calles, R.id.listaCallesGuadalajara));
        menu(calles, R.id.menu_listacalles_eventos_pasados);
        assertEquals("Pastrana;", pueblos(calles, R.id.listaCallesGuadalajara));
        menu(calles, R.id.menu_listacalles_todos);
        // With all events shown, the 2020 event is listed before the 2099 one, earliest date
        // first.
        assertEquals("Pastrana;Brihuega;", pueblos(calles, R.id.listaCallesGuadalajara));

        // The second tab loads the RESTO zone. Tapping its first row opens Encierro with that
        // event's id and town.
        calles.tabs.setCurrentTab(1);
        Servidor.esperar();
        assertEquals("Pamplona;", pueblos(calles, R.id.listaCallesResto));
        ListView resto = (ListView) calles.findViewById(R.id.listaCallesResto);
        resto.performItemClick(null, 0, 0);
        Intent encierro = shadowOf(calles).getNextStartedActivity();
        assertEquals(Encierro.class.getName(), encierro.getComponent().getClassName());
        assertEquals(5, encierro.getIntExtra("id", 0));
        assertEquals("Pamplona", encierro.getStringExtra("pueblo"));
    }

    @Test
    public void listaCampoPorZonasPendientesPasadosYTodos() throws Exception {
        ListaCampo campo = Robolectric.buildActivity(ListaCampo.class).setup().get();
        Servidor.esperar();
        assertEquals("Trillo;", pueblos(campo, R.id.listaCampoGuadalajara));
        menu(campo, R.id.menu_listacampo_eventos_pasados);
        // Guadalajara has no past field run, so the list is empty and the screen shows the
        // no-events toast.
        assertEquals("", pueblos(campo, R.id.listaCampoGuadalajara));
        assertEquals("No hay encierros por el campo disponibles", ShadowToast.getTextOfLatestToast());

        campo.tabs.setCurrentTab(1);
        Servidor.esperar();
        assertEquals("Cuéllar;", pueblos(campo, R.id.listaCampoResto));
        menu(campo, R.id.menu_listacampo_todos);
        assertEquals("Medina;Cuéllar;", pueblos(campo, R.id.listaCampoResto));
        ListView resto = (ListView) campo.findViewById(R.id.listaCampoResto);
        android.view.View fila = resto.getAdapter().getView(1, null, resto);
        // Row 1 is Cuéllar on 2099-08-20, a Thursday. The list row shows the weekday, day and
        // month without the year.
        assertEquals("Jueves 20 de Agosto", ((TextView) fila.findViewById(R.id.fecha_lista)).getText().toString());
        fila.findViewById(R.id.informacion_lista).performClick();
        assertEquals(6, shadowOf(campo).getNextStartedActivity().getIntExtra("id", 0));
    }

    @Test
    public void alRecargarLaListaQueSeMuestraNoCambiaHastaTenerLosDatosNuevos() throws Exception {
        ListaCalles calles = Robolectric.buildActivity(ListaCalles.class).setup().get();
        ListaCampo campo = Robolectric.buildActivity(ListaCampo.class).setup().get();
        Servidor.esperar();
        // Both screens request past events while tasks are paused, so after correr each list must
        // still show its pending rows. Only after esperar do the lists change.
        PausedExecutorService tareas = Servidor.pausar();
        shadowOf(calles).clickMenuItem(R.id.menu_listacalles_eventos_pasados);
        shadowOf(campo).clickMenuItem(R.id.menu_listacampo_eventos_pasados);
        Servidor.correr(tareas);
        assertEquals("Brihuega;", pueblos(calles, R.id.listaCallesGuadalajara));
        assertEquals("Trillo;", pueblos(campo, R.id.listaCampoGuadalajara));
        Servidor.esperar();
        assertEquals("Pastrana;", pueblos(calles, R.id.listaCallesGuadalajara));
        assertEquals("", pueblos(campo, R.id.listaCampoGuadalajara));
    }

    @Test
    public void unEventoSinFotoTambienSeLista() throws Exception {
        // A null photo URL on one event of each screen must not drop that event from its list.
        Servidor.sql("UPDATE \"EVENTOS\" SET urlfoto = NULL WHERE id IN (1, 4)");
        ListaCalles calles = Robolectric.buildActivity(ListaCalles.class).setup().get();
        ListaCampo campo = Robolectric.buildActivity(ListaCampo.class).setup().get();
        Servidor.esperar();
        assertEquals("Brihuega;", pueblos(calles, R.id.listaCallesGuadalajara));
        assertEquals("Trillo;", pueblos(campo, R.id.listaCampoGuadalajara));
    }
}
