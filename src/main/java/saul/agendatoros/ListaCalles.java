/*
 * Shows street bull-run events in two tabs, one for Guadalajara and one for the rest of Spain,
 * read from a database through OperacionesBBDD. Every load, whether at start, on a tab change or
 * from a menu choice, opens a non-cancellable progress dialog and starts TareaSegundoPlano. That
 * task calls obtenerEventos off the UI thread, then binds the current tab's list to a new
 * AdaptadorListaCalendario. The shared field seleccion picks past, pending or all events, and
 * conectado carries the load's success to onPostExecute. Town names and photo URLs pass through
 * decrypt, and tapping a row or its image opens Encierro with that row's id and town.
 */
package saul.agendatoros;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Random;
import java.util.StringTokenizer;

public class ListaCalles extends AppCompatActivity {

    Resources res;
    ListView listaEventosGuadalajara, listaEventosResto;
    /**
     * One row list per tab; obtenerEventos replaces only the current tab's list with a fresh one
     * on each load, so the other tab keeps its last contents.
     */
    private ArrayList<FilaListaCalendario> itemsListaGuadalajara, itemsListaResto;
    private OperacionesBBDD datos;
    private ProgressDialog progreso;
    private Activity estaActividad;
    AdaptadorListaCalendario adapter;
    /**
     * conectado starts as the result of opening the connection and is cleared by any query or
     * background failure; onPostExecute shows an error dialog instead of the list when it is
     * false.
     */
    private boolean conectado, resto;
    TabHost tabs;
    TabHost.TabSpec pestaña;
    /**
     * 1 means past events, 2 pending and 3 all; any other value falls back to pending in
     * obtenerEventos.
     */
    private int seleccion;

    /**
     * Replaced by a fresh instance after each close, and by showInterstitial when the current one
     * has not finished loading.
     */
    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lista_calles);

        // Toolbar y título
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarListaCalles);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Calles, Sueltas y Capeas");

        res = getResources();

        // Gestión de las pestañas
        tabs = (TabHost) findViewById(android.R.id.tabhost);
        tabs.setup();

        // Tab 1
        pestaña = tabs.newTabSpec("guadalajara");
        pestaña.setContent(R.id.pestañaCallesGuadalajara);
        pestaña.setIndicator("Guadalajara");
        tabs.addTab(pestaña);

        // Tab 2
        pestaña = tabs.newTabSpec("resto");
        pestaña.setContent(R.id.pestañaCallesResto);
        pestaña.setIndicator("Resto de España");
        tabs.addTab(pestaña);

        tabs.setCurrentTab(0);

        // Switching tabs resets the filter to pending before reloading, so a past or all choice
        // made on one tab is not carried to the other.
        tabs.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            public void onTabChanged(String tabId) {
                seleccion = 2;
                lanzarProgreso();
                new TareaSegundoPlano().execute();
            }
        });
        // Fin gestión de las pestañas

        estaActividad = this;
        itemsListaGuadalajara = new ArrayList<>();
        itemsListaResto = new ArrayList<>();

        datos = new OperacionesBBDD();
        conectado = false;
        resto = false;
        // The first load, started at the end of onCreate, therefore shows pending events for tab
        // 0.
        seleccion = 2;

        // Funcionamiento cuando se pulsa un evento de la lista
        listaEventosGuadalajara = (ListView)findViewById(R.id.listaCallesGuadalajara);
        // The click position indexes the Guadalajara list field, and the row's id and town are
        // passed to Encierro under the keys id and pueblo.
        listaEventosGuadalajara.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listaEventos, View vista,int posicion, long id) {
                Intent navegacion = new Intent();
                navegacion.setClass(ListaCalles.this, Encierro.class);
                navegacion.putExtra("id", itemsListaGuadalajara.get(posicion).getIdentificador());
                navegacion.putExtra("pueblo", itemsListaGuadalajara.get(posicion).getPueblo());
                startActivity(navegacion);
            }
        });

        listaEventosResto = (ListView)findViewById(R.id.listaCallesResto);
        listaEventosResto.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listaEventos, View vista,int posicion, long id) {
                Intent navegacion = new Intent();
                navegacion.setClass(ListaCalles.this, Encierro.class);
                navegacion.putExtra("id", itemsListaResto.get(posicion).getIdentificador());
                navegacion.putExtra("pueblo", itemsListaResto.get(posicion).getPueblo());
                startActivity(navegacion);
            }
        });

        // Hilo de segundo plano
        lanzarProgreso();
        new TareaSegundoPlano().execute();

        // Inicializar anuncios intersticiales

        mInterstitialAd = newInterstitialAd();
        loadInterstitial();
    }
    /**
     * Método para lanzar un cuadro de diálogo de progreso de carga de datos.
     * El parámetro false indica que no se puede cancelar como con el botón atrás.
     */
    public void lanzarProgreso()
    {
        // The dialog is kept in progreso so onPostExecute can dismiss it; the fourth argument
        // makes it indeterminate.
        progreso = ProgressDialog.show(this, "Cargando...", "Espere unos segundos...", true, false);
    }


    /**
     * Runs on the background thread: opens the connection, queries the current tab with the filter
     * in seleccion, and builds one FilaListaCalendario per result row.
     */
    private void obtenerEventos()
    {
        conectado = datos.abrirConexion();
        String pueblo = null;

        // Detectar en qué pestaña estamos
        int pestañaActual = tabs.getCurrentTab();
        // Tab 0 sends the town key GUADALAJARA and fills itemsListaGuadalajara; any other tab
        // sends RESTO and fills itemsListaResto.
        if (pestañaActual == 0) {
            itemsListaGuadalajara = new ArrayList<>();
            pueblo = "GUADALAJARA";

            ResultSet resultado;
            switch (seleccion) {
                case 1:
                    resultado = datos.getEventosCallesPasados(pueblo);
                    break;
                case 2:
                    resultado = datos.getEventosCallesPendientes(pueblo);
                    break;
                case 3:
                    resultado = datos.getEventosCallesTodos(pueblo);
                    break;
                default:
                    resultado = datos.getEventosCallesPendientes(pueblo);
                    break;
            }

            try {
                // Servidor
                while (resultado.next()) {
                    int identificador;
                    String nombre, hora, fecha, imagen;

                    identificador = resultado.getInt("id");
                    nombre = resultado.getString("pueblo");
                    // The town name is always decoded, while the photo URL is decoded only when
                    // present; a null URL stays null so the adapter falls back to the default
                    // icon.
                    nombre = decrypt(nombre);
                    hora = resultado.getString("hora");
                    fecha = resultado.getString("fecha");
                    imagen = resultado.getString("urlfoto");
                    if (imagen != null) imagen = decrypt(imagen);

                    // Every row gets the same fixed description, since all rows here are street
                    // runs.
                    FilaListaCalendario item = new FilaListaCalendario(identificador, nombre, hora, "Encierro por las calles", fecha, imagen);

                    itemsListaGuadalajara.add(item);
                }
            } catch (SQLException e) {
                // Returns with conectado cleared, keeping only the rows read so far; the finally
                // block still closes the connection.
                conectado = false;
                return;
            } finally {
                datos.cerrarConexion();
            }
        }
        else
        {
            itemsListaResto = new ArrayList<>();
            pueblo = "RESTO";

            ResultSet resultado;
            switch (seleccion) {
                case 1:
                    resultado = datos.getEventosCallesPasados(pueblo);
                    break;
                case 2:
                    resultado = datos.getEventosCallesPendientes(pueblo);
                    break;
                case 3:
                    resultado = datos.getEventosCallesTodos(pueblo);
                    break;
                default:
                    resultado = datos.getEventosCallesPendientes(pueblo);
                    break;
            }

            try {
                // Servidor
                while (resultado.next()) {
                    int identificador;
                    String nombre, hora, fecha, imagen;

                    identificador = resultado.getInt("id");
                    nombre = resultado.getString("pueblo");
                    nombre = decrypt(nombre);
                    hora = resultado.getString("hora");
                    fecha = resultado.getString("fecha");
                    imagen = resultado.getString("urlfoto");
                    if (imagen != null) imagen = decrypt(imagen);

                    FilaListaCalendario item = new FilaListaCalendario(identificador, nombre, hora, "Encierro por las calles", fecha, imagen);

                    itemsListaResto.add(item);
                }
                // Set only after every row of the rest-of-Spain result has been read without an
                // error.
                resto = true;
            } catch (SQLException e) {
                conectado = false;
                return;
            } finally {
                datos.cerrarConexion();
            }
        }
    }

    /**
     * Shown by onPostExecute when a load succeeds but returns no rows.
     */
    public void aviso()
    {
        Toast toast1 = Toast.makeText(getApplicationContext(),
                "No hay encierros por las calles disponibles", Toast.LENGTH_SHORT);

        toast1.show();
    }

    /**
     * Modal error dialog that cannot be dismissed by back or an outside tap; only the OK button
     * closes it.
     */
    public void aviso2(String cabecera, String mensaje)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(mensaje)
                .setTitle(cabecera)
                .setCancelable(false)
                .setNeutralButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onBackPressed ()
    {
        // The activity is finished first, then an interstitial may be shown over whatever screen
        // comes next.
        datos = null;
        finish();
        mostarIntersticial();
    }

    /**
     * Método para componer una fecha con el formato que deseemos
     * @param fecha - Formato: yyyy-MM-dd
     * @return Nombre-Día de Mes
     */
    public String componerFecha(String fecha)
    {
        StringTokenizer st = new StringTokenizer(fecha,"-");
        String año = st.nextToken();
        String mes = st.nextToken();
        String dia = st.nextToken();

        String nombreMes, nombreDia;
        Calendar cal = GregorianCalendar.getInstance();
        // Calendar months are zero-based, so a month token of 08 is set as 7; the day token is
        // reused as text, so 05 prints with its leading zero.
        cal.set(Integer.parseInt(año), Integer.parseInt(mes)-1, Integer.parseInt(dia));

        nombreDia = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, new Locale("ES"));
        nombreMes = cal.getDisplayName(Calendar.MONTH, Calendar.LONG, new Locale("ES"));

        // The first letter is upper-cased so day and month names start with a capital whatever
        // case the locale returns.
        nombreDia = Character.toUpperCase(nombreDia.charAt(0)) + nombreDia.substring(1);
        nombreMes = Character.toUpperCase(nombreMes.charAt(0)) + nombreMes.substring(1);

        return nombreDia + " " + dia + " de " + nombreMes;
    }

    // Menú opciones
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_lista_calles, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Each option stores its filter in seleccion and reloads only the tab that is currently
        // shown.
        switch (id)
        {
            case R.id.menu_listacalles_eventos_pasados:
                seleccion = 1;
                actualizar();
                break;
            case R.id.menu_listacalles_eventos_proximos:
                seleccion = 2;
                actualizar();
                break;
            case R.id.menu_listacalles_todos:
                seleccion = 3;
                actualizar();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Same start sequence as onCreate: the dialog must exist before the task runs, because
     * onPostExecute dismisses it.
     */
    public void actualizar()
    {
        lanzarProgreso();
        new TareaSegundoPlano().execute();
    }

    /**
     * Tarea asíncrona en segundo plano, para hacer las consultas en el servidor sin bloquear la interfaz gráfica.
     */
    public class TareaSegundoPlano extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... arg0)
        {
            try
            {
                // Any exception here, from the sleep or from obtenerEventos, clears conectado so
                // onPostExecute reports a connection error.
                Thread.sleep(300);
                obtenerEventos();
            }
            catch(Exception e)
            {
                conectado = false;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void resultado)
        {
            // Runs on the UI thread after the query and always closes the dialog that
            // lanzarProgreso opened, before showing results or the error.
            progreso.dismiss();

            if (!conectado)
                aviso2("Error de conexión", "Error al conectar con el servidor");
            else {
                // Detectar en qué pestaña estamos
                int pestañaActual = tabs.getCurrentTab();
                // The tab is read again here, and a new adapter is built over that tab's freshly
                // filled list.
                if (pestañaActual == 0) {
                    adapter = new ListaCalles.AdaptadorListaCalendario(estaActividad, itemsListaGuadalajara);
                    listaEventosGuadalajara.setAdapter(adapter);
                    if (itemsListaGuadalajara.isEmpty())
                        aviso();
                } else {
                    adapter = new ListaCalles.AdaptadorListaCalendario(estaActividad, itemsListaResto);
                    listaEventosResto.setAdapter(adapter);
                    if (itemsListaResto.isEmpty())
                        aviso();
                }
            }
        }
    }




    /**
     * Adaptador para poder trabajar con el ListView de la lista de festejos.
     */
    class AdaptadorListaCalendario extends BaseAdapter
    {
        protected Activity activity;
        protected ArrayList<FilaListaCalendario> items;

        public AdaptadorListaCalendario(Activity activity, ArrayList<FilaListaCalendario> items)
        {
            this.activity = activity;
            // Keeps the given list itself, so the adapter reads that list object rather than a
            // copy.
            this.items = items;
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        public Object getItem(int position)
        {
            return items.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        public View getView(final int position, View convertView, ViewGroup parent)
        {
            View vi = convertView;

            // A row layout is inflated only when the ListView offers no recycled view; recycled
            // views are refilled below.
            if(convertView == null)
            {
                LayoutInflater inf = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                vi = inf.inflate(R.layout.fila_lista, null);
            }

            FilaListaCalendario item = items.get(position);

            //Nombre
            TextView nombre = (TextView) vi.findViewById(R.id.nombre_lista);
            nombre.setText(item.getPueblo());

            // Hora
            TextView hora = (TextView) vi.findViewById(R.id.hora_lista);
            hora.setText(item.getHora() + " hrs");

            TextView fecha = (TextView) vi.findViewById(R.id.fecha_lista);
            // componerFecha turns the stored yyyy-MM-dd text into a weekday, day and month label.
            fecha.setText("" + componerFecha(item.getFecha()));

            // Logo
            ImageView informacion = (ImageView) vi.findViewById(R.id.informacion_lista);
            // The position is captured as final, so the image click opens Encierro for the row
            // this view was bound to.
            informacion.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Página de información del encierro
                    Intent navegacion = new Intent();
                    navegacion.setClass(ListaCalles.this, Encierro.class);
                    navegacion.putExtra("id", items.get(position).getIdentificador());
                    navegacion.putExtra("pueblo", items.get(position).getPueblo());
                    startActivity(navegacion);
                }
            });

            // Se implementa la librería Glide para la carga asíncrona de imágenes
            if (item.getUrlfoto() != null) {
                // Clearing the background removes the default icon before Glide draws the photo
                // into the same view.
                informacion.setBackgroundResource(0);
                Glide.with(getApplicationContext())
                        .load(item.getUrlfoto())
                        .crossFade()
                        .centerCrop()
                        .fitCenter()
                        .into(informacion);
            } else {
                // Clearing Glide first cancels any load started for an earlier row that this
                // recycled view showed, so the icon is not overwritten later.
                Glide.clear(informacion);
                informacion.setBackgroundResource(R.drawable.informacion);
            }

            return vi;
        }
    }

    /**
     * nextInt(2) returns 0 or 1, so an interstitial is attempted on about half of the back
     * presses.
     */
    public void mostarIntersticial()
    {
        Random rnd = new Random();
        int num = rnd.nextInt(2);
        if (num == 1)
            showInterstitial();
    }

    //*************************
    //GESTION INTERSTICIALES
    //*************************

    private InterstitialAd newInterstitialAd() {
        InterstitialAd interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_calles));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {

            }

            @Override
            public void onAdFailedToLoad(int errorCode) {

            }


            @Override
            public void onAdClosed() {
                // Load the next interstitial.
                mInterstitialAd = newInterstitialAd();
                loadInterstitial();
            }
        });
        return interstitialAd;
    }

    /**
     * A not-yet-loaded ad is never shown; it is replaced and reloaded, so that call shows nothing.
     */
    private void showInterstitial() {
        // Show the ad if it's ready. Otherwise reload the ad.
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {
            mInterstitialAd = newInterstitialAd();
            loadInterstitial();
        }
    }

    /**
     * Loads into the current mInterstitialAd, so it must be called after that field is assigned.
     */
    private void loadInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .setRequestAgent("android_studio:ad_template").build();
        mInterstitialAd.loadAd(adRequest);


    }

    //*********************
    //ENCRIPTAR Y DESENCRIPTAR CADENAS
    //*********************

    public static String encrypt(String claro)
    //INFORMACION: funcion para encriptar cadenas
    //ENTRADA:claro (cadena de texto a encriptar)
    //SALIDA: cripto (cadena de texto encriptada)
    {
        String key = "PEPITOGRILLO";

        final char[] cleArray = key.toCharArray();
        char[] claroArray = claro.toCharArray();
        String cripto = "";

        for (int i = 0; i < claroArray.length; i++) {
            char encrypted;
            // Si espacios, mantenemos
            if (claroArray[i] != ' ')
                encrypted = (char) (claroArray[i] + cleArray[i%cleArray.length]);
            else
                encrypted = ' ';
            cripto += encrypted;
        }
        return cripto;
    }

    /**
     * Reverses encrypt by subtracting the key character at the same position; spaces are kept, so
     * an encoded space is always read back as a space.
     */
    public static String decrypt(String cripto)
    //INFORMACION: funcion para desencriptar cadenas
    //ENTRADA:cripto (cadena de texto encriptada)
    //SALIDA: claro (cadena de texto desencriptada)
    {
        String key = "PEPITOGRILLO";

        final char[] cleArray = key.toCharArray();
        char[] criptoArray = cripto.toCharArray();
        String claro = "";

        for(int i = 0 ; i < criptoArray.length ; i++){
            char decrypted;
            // Si espacios, mantenemos
            if (criptoArray[i] != ' ') {
                // The int result is cast back to char, so a difference below zero wraps around the
                // 16-bit char range, matching the wrap in encrypt.
                decrypted = (char) (criptoArray[i] - cleArray[i % cleArray.length]);
            }
            else
                decrypted = ' ';
            claro += decrypted;
        }

        return claro;
    }
}
