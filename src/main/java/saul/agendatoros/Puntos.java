/*
 * Shows a fixed three-entry menu for the scoring features, opens the matching screen on tap and
 * loads a banner ad. The order of entries built by inicializarListaAjustes must match the
 * positions handled in the click switch.
 */
package saul.agendatoros;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

public class Puntos extends AppCompatActivity {


    ListView listaOpciones;
    private ArrayList<FilaSpinner> itemsLista;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_puntos);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarPuntos);
        setSupportActionBar(toolbar);

        listaOpciones =(ListView)findViewById(R.id.listaPuntos);

        AdaptadorSpinner adaptador = new AdaptadorSpinner(
                Puntos.this, R.layout.fila_spinner,
                inicializarListaAjustes());

        listaOpciones.setAdapter(adaptador);



        listaOpciones.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {


                // Position 0 opens Puntuar, 1 opens Puntuaciones and 2 opens
                // Informacionpuntuaciones; any other position does nothing. Adding a menu entry
                // therefore needs a matching case here at the same index.
                switch (position)
                {
                    case 0:
                    {
                        Intent navegacion = new Intent();
                        navegacion.setClass(Puntos.this, Puntuar.class);
                        startActivity(navegacion);

                        break;
                    }

                    case 1:
                    {
                        Intent navegacion = new Intent();
                        navegacion.setClass(Puntos.this, Puntuaciones.class);
                        startActivity(navegacion);

                        break;
                    }

                    case 2:
                    {
                        Intent navegacion = new Intent();
                        navegacion.setClass(Puntos.this, Informacionpuntuaciones.class);
                        startActivity(navegacion);

                        break;
                    }



                }
            }
        });




        // The banner view comes from the layout and is loaded once, when the screen is created.
        AdView adView = (AdView) findViewById(R.id.bannerPuntos);
        AdRequest adRequest = new AdRequest.Builder().setRequestAgent("android_studio:ad_template").build();
        adView.loadAd(adRequest);

    }



    @Override
    public void onBackPressed() {
            finish();
    }


    /**
     * Builds a new list each time it is called, with a title, subtitle and icon per entry. An
     * entry's index in this list is the position the click switch dispatches on.
     */
    public ArrayList<FilaSpinner> inicializarListaAjustes() {

        itemsLista = new ArrayList<FilaSpinner>();

        FilaSpinner item = new FilaSpinner();
        item.setData("Puntúa un encierro", "Dale una puntuación a los encierros ",
                R.drawable.puntuar);
        itemsLista.add(item);

        item = new FilaSpinner();
        item.setData("Puntuaciones", "Comprueba los puntos que lleva cada encierro",
                R.drawable.puntuaciones);
        itemsLista.add(item);

        item = new FilaSpinner();
        item.setData("Información", "Información sobre el sistema de puntuaciones",
                R.drawable.informacion);
        itemsLista.add(item);

        return itemsLista;
    }

}
