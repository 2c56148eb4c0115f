/*
 * Shows the home screen: a toolbar and a list of six sections, built by inicializarListaSecciones
 * and drawn with AdaptadorSpinner. Tapping a row starts the activity at the same index in
 * SECCIONES, so the order of the textos array and the order of SECCIONES must match.
 */
package saul.agendatoros;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Pantalla de inicio: abre cada sección de la aplicación.
 */
public class Principal extends AppCompatActivity {

    // Secciones en el orden de la lista
    private static final Class<?>[] SECCIONES = {Agenda.class, ListaCalles.class, ListaCampo.class,
            Puntos.class, Reportajes.class, Ajustes.class};

    ListView listaOpciones;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_principal);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarPrincipal);
        setSupportActionBar(toolbar);

        listaOpciones = (ListView) findViewById(R.id.listaPrincipal);
        listaOpciones.setAdapter(new AdaptadorSpinner(Principal.this, R.layout.fila_spinner, inicializarListaSecciones()));
        listaOpciones.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent navegacion = new Intent();
                // The position indexes SECCIONES directly. For example, tapping the fourth row
                // (position 3) opens Puntos. A row without a matching class would throw
                // ArrayIndexOutOfBoundsException.
                navegacion.setClass(Principal.this, SECCIONES[position]);
                startActivity(navegacion);
            }
        });
    }

    public ArrayList<FilaSpinner> inicializarListaSecciones() {
        // Each pair is a title followed by its description, in the same order as SECCIONES.
        String[][] textos = {
                {"Agenda", "Calendario de encierros y festejos"},
                {"Calles, Sueltas y Capeas", "Encierros por las calles"},
                {"Encierros por el campo", "Encierros por el campo"},
                {"Puntos", "Puntúa los encierros y consulta sus puntuaciones"},
                {"Reportajes", "Reportajes fotográficos"},
                {"Ajustes", "Regístrate para poder votar"}};

        ArrayList<FilaSpinner> itemsLista = new ArrayList<FilaSpinner>();
        for (String[] texto : textos) {
            FilaSpinner item = new FilaSpinner();
            // The icon is chosen by the title text. Only the row titled Puntos gets the
            // puntuaciones drawable and every other row gets informacion, so renaming that title
            // changes its icon.
            item.setData(texto[0], texto[1], texto[0].equals("Puntos") ? R.drawable.puntuaciones : R.drawable.informacion);
            itemsLista.add(item);
        }
        return itemsLista;
    }
}
