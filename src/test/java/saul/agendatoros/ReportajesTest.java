/*
 * Robolectric tests of the reports grid. The rows are inserted in the order 2, 1, but the screen
 * is expected to show them as 1, 2. Each picture must open its report address, and an empty table
 * must give a toast.
 */
package saul.agendatoros;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReportajesTest {

    @Test
    public void muestraLosReportajesEnSuOrdenYAbreSuDireccion() throws Exception {
        Servidor.vaciar();
        String sql = "INSERT INTO \"REPORTAJES\" VALUES (?, ?, ?, ?)";
        Servidor.sql(sql, 2, "http://localhost/foto2.jpg", "http://localhost/reportaje2", "Fiestas de Brihuega");
        Servidor.sql(sql, 1, "http://localhost/foto1.jpg", "http://localhost/reportaje1", "Encierro de Cuéllar");
        Reportajes reportajes = Robolectric.buildActivity(Reportajes.class).setup().get();
        Servidor.esperar();

        GridView rejilla = (GridView) reportajes.findViewById(R.id.milista);
        // Servidor.textos joins the R.id.texto view of every cell, each followed by ";".
        assertEquals("Encierro de Cuéllar;Fiestas de Brihuega;", Servidor.textos(rejilla, R.id.texto));
        for (int i = 0; i < 2; i++) {
            // Clicking the image in cell i must start an activity whose data string is report
            // i+1's address.
            rejilla.getAdapter().getView(i, null, rejilla).findViewById(R.id.grid_image).performClick();
            assertEquals("http://localhost/reportaje" + (i + 1), shadowOf(reportajes).getNextStartedActivity().getDataString());
        }
    }

    @Test
    public void sinReportajesDaUnAviso() throws Exception {
        // Truncating every table leaves no reports, so the load ends empty and only the toast is
        // expected.
        Servidor.vaciar();
        Robolectric.buildActivity(Reportajes.class).setup();
        Servidor.esperar();
        assertEquals("No hay Reportajes para mostrar", ShadowToast.getTextOfLatestToast());
    }
}
