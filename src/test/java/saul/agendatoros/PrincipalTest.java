/*
 * Robolectric test that the main menu lists six sections and that a click on position i starts the
 * activity at index i of pantallas, so the array order must match the menu order.
 */
package saul.agendatoros;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrincipalTest {

    @Test
    public void listaLasSeisSeccionesYCadaUnaAbreSuPantalla() {
        Principal principal = Robolectric.buildActivity(Principal.class).setup().get();
        ListView lista = (ListView) principal.findViewById(R.id.listaPrincipal);
        Class<?>[] pantallas = {Agenda.class, ListaCalles.class, ListaCampo.class, Puntos.class, Reportajes.class, Ajustes.class};

        assertEquals(6, lista.getAdapter().getCount());
        for (int i = 0; i < pantallas.length; i++) {
            // getNextStartedActivity takes each started intent off Robolectric's queue, so every
            // loop pass checks only the activity started by its own click.
            lista.performItemClick(null, i, 0);
            assertEquals(pantallas[i].getName(), shadowOf(principal).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
