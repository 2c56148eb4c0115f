/*
 * Robolectric tests of the sponsors screen against the PostgreSQL rows that Servidor writes. Each
 * test starts from the four rows seeded in datos, opens the activity for one town through abrir,
 * waits for its background load and then checks the list or the toast. For Brihuega the list is
 * expected to hold only rows 1 and 2, because row 3 is inactive and row 4 belongs to another town.
 */
package saul.agendatoros;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PatrocinadoresTest {

    @Before
    public void datos() throws Exception {
        // Truncating first keeps rows from earlier tests out, so the counts below depend only on
        // these four inserts; Servidor.sql encrypts the text values before storing them.
        Servidor.vaciar();
        String sql = "INSERT INTO \"PATROCINADORES\" VALUES (?, ?, ?, ?, ?, ?)";
        Servidor.sql(sql, 1, "Brihuega", true, "http://localhost/logo1.png", "http://localhost/empresa1", "Bar Plaza");
        Servidor.sql(sql, 2, "TODOS", true, "http://localhost/logo2.png", "http://localhost/empresa2", "Ganaderia");
        Servidor.sql(sql, 3, "Brihuega", false, "http://localhost/logo3.png", "http://localhost/empresa3", "Antigua");
        Servidor.sql(sql, 4, "Pastrana", true, "http://localhost/logo4.png", "http://localhost/empresa4", "Otra");
    }

    private static Patrocinadores abrir(String pueblo) throws Exception {
        Intent intent = new Intent().setClassName("saul.agendatoros", Patrocinadores.class.getName()).putExtra("pueblo", pueblo);
        Patrocinadores patrocinadores = Robolectric.buildActivity(Patrocinadores.class, intent).setup().get();
        // The list fills from a background task; esperar idles the main looper until no progress
        // dialog is showing, and fails after 400 tries of 50 ms.
        Servidor.esperar();
        return patrocinadores;
    }

    @Test
    public void losActivosDelPuebloYDeTodosAbrenSuDireccion() throws Exception {
        Patrocinadores patrocinadores = abrir("Brihuega");
        ListView lista = (ListView) patrocinadores.findViewById(R.id.listaPatrocinadores);
        assertEquals(2, lista.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            // Rows 0 and 1 are expected to be sponsors 1 and 2 in that order, so clicking each
            // logo must start an activity whose data is the matching empresa address.
            lista.getAdapter().getView(i, null, lista).findViewById(R.id.grid_image).performClick();
            assertEquals("http://localhost/empresa" + (i + 1), shadowOf(patrocinadores).getNextStartedActivity().getDataString());
        }
    }

    @Test
    public void sinPatrocinadoresDaUnAviso() throws Exception {
        Servidor.sql("UPDATE \"PATROCINADORES\" SET activo = false");
        abrir("Pastrana");
        assertEquals("No hay Empresas para mostrar", ShadowToast.getTextOfLatestToast());
    }
}
