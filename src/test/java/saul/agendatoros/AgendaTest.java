/*
 * Tests the Agenda screen, a CompactCalendarView above a list of the selected day's events,
 * against test data written through Servidor. datos empties the store and inserts two events for
 * today, a pending event on another day of the current month and a celebrated event in 2020. Each
 * test builds the activity and waits for background loading with Servidor.esperar. It then checks
 * the listed town names, the marked days, toasts, dialogs and started intents.
 */
package saul.agendatoros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import com.github.sundeepk.compactcalendarview.CompactCalendarView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class AgendaTest {

    private final SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd");
    private String hoy;
    private Date otroDia;
    /**
     * This is the column of the chosen day in a Monday-first week grid, where 0 is Monday. The
     * touch coordinates below are derived from it, so it becomes 4 when the day is moved.
     */
    private int columna = 2;

    @Before
    public void datos() throws Exception {
        Servidor.vaciar();
        hoy = formato.format(new Date());
        // Un día de la tercera semana de la cuadrícula del mes (de lunes a domingo), que no sea hoy
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, 1);
        // Steps back from the first of the month to the Monday that starts its grid row, then
        // moves forward two weeks plus the column. DAY_OF_WEEK runs from 1 for Sunday to 7 for
        // Saturday, so (d + 5) % 7 counts the days since Monday. For a month starting on a
        // Wednesday, d = 4, so the date goes back 2 days to Monday, and adding 16 lands on the
        // Wednesday of the third row.
        cal.add(Calendar.DAY_OF_MONTH, -((cal.get(Calendar.DAY_OF_WEEK) + 5) % 7) + 14 + columna);
        // If the chosen day is today, moving two days keeps it in the same row (column 2 becomes
        // 4) and separates it from today's events.
        if (formato.format(cal.getTime()).equals(hoy)) {
            columna = 4;
            cal.add(Calendar.DAY_OF_MONTH, 2);
        }
        otroDia = formato.parse(formato.format(cal.getTime()));
        // The list is expected to show only Brihuega, so the Recortes event of the same day is
        // left out. The celebrated 2020 event must mark no day.
        Servidor.evento(1, "Brihuega", hoy, "Encierro por las calles", "Pendiente de celebrar", "GUADALAJARA", false);
        Servidor.evento(2, "Sacedón", hoy, "Recortes", "Pendiente de celebrar", "GUADALAJARA", false);
        Servidor.evento(3, "Cuéllar", formato.format(otroDia), "Encierro por el campo", "Pendiente de celebrar", "RESTO", false);
        Servidor.evento(4, "Pastrana", "2020-08-15", "Encierro por las calles", "Celebrado", "GUADALAJARA", false);
    }

    private static String pueblos(ListView lista) {
        return Servidor.textos(lista, R.id.nombre);
    }

    @Test
    public void muestraLosEventosDeHoyMarcaLosDiasPendientesYCambiaDeDia() throws Exception {
        Agenda agenda = Robolectric.buildActivity(Agenda.class).setup().get();
        Servidor.esperar();
        ListView lista = (ListView) agenda.findViewById(R.id.listaCalendario);
        CompactCalendarView calendario = (CompactCalendarView) agenda.findViewById(R.id.compactcalendar_view);

        assertEquals("Brihuega;", pueblos(lista));
        assertEquals(1, calendario.getEvents(otroDia).size());
        assertEquals(0, calendario.getEvents(formato.parse("2020-08-15")).size());

        // Toca el otro día en el calendario
        float x = calendario.getWidth() * (columna + 0.5f) / 7, y = calendario.getHeight() * 4.5f / 7;
        long t = SystemClock.uptimeMillis();
        calendario.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        calendario.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        Servidor.esperar();
        assertEquals("Cuéllar;", pueblos(lista));

        lista.performItemClick(null, 0, 0);
        Intent encierro = shadowOf(agenda).getNextStartedActivity();
        assertEquals(Encierro.class.getName(), encierro.getComponent().getClassName());
        assertEquals(3, encierro.getIntExtra("id", 0));
        assertEquals("Cuéllar", encierro.getStringExtra("pueblo"));
        lista.getAdapter().getView(0, null, lista).findViewById(R.id.informacion_agenda).performClick();
        assertEquals(3, shadowOf(agenda).getNextStartedActivity().getIntExtra("id", 0));

        shadowOf(agenda).clickMenuItem(R.id.menu_agenda_hoy);
        Servidor.esperar();
        assertEquals("Brihuega;", pueblos(lista));
    }

    @Test
    public void unDiaSinEventosDaUnAviso() throws Exception {
        Servidor.vaciar();
        Agenda agenda = Robolectric.buildActivity(Agenda.class).setup().get();
        Servidor.esperar();
        assertEquals("No hay eventos para hoy", ShadowToast.getTextOfLatestToast());

        Servidor.evento(1, "Brihuega", hoy, "Encierro por las calles", "Pendiente de celebrar", "GUADALAJARA", false);
        shadowOf(agenda).clickMenuItem(R.id.menu_agenda_actualizar);
        Servidor.esperar();
        assertTrue(pueblos((ListView) agenda.findViewById(R.id.listaCalendario)).contains("Brihuega"));
    }

    @Test
    public void alActualizarLaListaQueSeMuestraNoCambiaHastaTenerLosDatosNuevos() throws Exception {
        Agenda agenda = Robolectric.buildActivity(Agenda.class).setup().get();
        Servidor.esperar();
        ListView lista = (ListView) agenda.findViewById(R.id.listaCalendario);
        // The row is deleted before the refresh and tasks are paused, so the screen can be checked
        // before the new data arrives. After correr the old row must still be shown, and only
        // after esperar does the list empty.
        Servidor.sql("DELETE FROM \"EVENTOS\" WHERE id = 1");
        PausedExecutorService tareas = Servidor.pausar();
        shadowOf(agenda).clickMenuItem(R.id.menu_agenda_actualizar);
        Servidor.correr(tareas);
        assertEquals("Brihuega;", pueblos(lista));
        Servidor.esperar();
        assertEquals("", pueblos(lista));
    }

    @Test
    public void sinConexionAlAbrirMarcaLosDiasAlActualizar() throws Exception {
        Agenda agenda;
        // Connections are off only while the activity opens and makes its first load. The finally
        // block turns them back on even if setup throws.
        Servidor.conexiones(false);
        try {
            agenda = Robolectric.buildActivity(Agenda.class).setup().get();
            Servidor.esperar();
        } finally {
            Servidor.conexiones(true);
        }
        assertEquals("Error de conexión", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        shadowOf(agenda).clickMenuItem(R.id.menu_agenda_actualizar);
        Servidor.esperar();
        assertEquals(1, ((CompactCalendarView) agenda.findViewById(R.id.compactcalendar_view)).getEvents(otroDia).size());
    }

    @Test
    public void unEventoSinFotoTambienSeMuestra() throws Exception {
        Servidor.sql("UPDATE \"EVENTOS\" SET urlfoto = NULL WHERE id = 1");
        Agenda agenda = Robolectric.buildActivity(Agenda.class).setup().get();
        Servidor.esperar();
        assertEquals("Brihuega;", pueblos((ListView) agenda.findViewById(R.id.listaCalendario)));
    }
}
