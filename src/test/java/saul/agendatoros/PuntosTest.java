/*
 * Robolectric tests of the scores menu, which uses no database. The menu should show three titled
 * entries, each opening its own screen in the order of titulos and pantallas. The information
 * screen should explain the 1-to-5 scale.
 */
package saul.agendatoros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PuntosTest {

    @Test
    public void listaSusTresOpcionesYCadaUnaAbreSuPantalla() {
        Puntos puntos = Robolectric.buildActivity(Puntos.class).setup().get();
        ListView lista = (ListView) puntos.findViewById(R.id.listaPuntos);
        Class<?>[] pantallas = {Puntuar.class, Puntuaciones.class, Informacionpuntuaciones.class};
        String[] titulos = {"Puntúa un encierro", "Puntuaciones", "Información"};

        assertEquals(3, lista.getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            // getView with a null convertView inflates a fresh row, so the title read here is the
            // one the adapter sets for position i.
            TextView titulo = (TextView) lista.getAdapter().getView(i, null, lista).findViewById(R.id.titulo);
            assertEquals(titulos[i], titulo.getText().toString());
            lista.performItemClick(null, i, 0);
            assertEquals(pantallas[i].getName(), shadowOf(puntos).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void informacionpuntuacionesExplicaLasPuntuaciones() {
        Informacionpuntuaciones info = Robolectric.buildActivity(Informacionpuntuaciones.class).setup().get();
        // The explanation is read as the second child of the toolbar's parent, so moving that text
        // view in the layout breaks this lookup as well as the wording check.
        String texto = ((TextView) ((android.view.ViewGroup) info.findViewById(R.id.toolbarInformacionPuntuaciones).getParent()).getChildAt(1)).getText().toString();
        assertTrue(texto.contains("de 1 a 5 puntos"));
    }
}
