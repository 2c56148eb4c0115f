/*
 * Shows two tabbed lists of events loaded from a database through OperacionesBBDD: one for
 * Guadalajara and one for the rest of Spain. Each load follows the same path. lanzarProgreso opens
 * a blocking dialog, TareaSegundoPlano runs obtenerEventos off the UI thread to fill the list for
 * the current tab, and onPostExecute closes the dialog and either binds a new adapter or reports
 * an error. The options menu and tab switches set seleccion before reloading. Tapping a row or its
 * icon opens Encierro with the event id and town, and leaving the screen may show an interstitial
 * ad.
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

public class ListaCampo extends AppCompatActivity {

    /**
     * Backing list for the Guadalajara tab. obtenerEventos replaces it with a new list on each
     * load rather than clearing it, and onPostExecute then wraps the new list in a new adapter.
     */
    private ArrayList<FilaListaCalendario> itemsListaGuadalajara;
    private ArrayList<FilaListaCalendario> itemsListaResto;
    AdaptadorListaCalendario adapter;
    ListView listaEventosGuadalajara;
    ListView listaEventosResto;
    TabHost tabs;
    /**
     * Database helper. Each load opens a connection and closes it again in a finally block.
     */
    private OperacionesBBDD datos;
    private ProgressDialog progreso;
    /**
     * Written by the background task and read in onPostExecute. It is false when the connection
     * did not open or when reading rows threw, and then the error dialog is shown instead of the
     * list.
     */
    private boolean conectado;
    /**
     * Kept so the inner task can hand the activity to the adapter without qualifying this.
     */
    private Activity estaActividad;
    Resources res;
    TabHost.TabSpec pestaña;
    /**
     * Chooses the query: 1 gives past events, 2 pending events and 3 all of them. Any other value
     * falls back to pending.
     */
    private int seleccion;
    private boolean resto;

    private InterstitialAd mInterstitialAd;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lista_campo);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarListaCampo);
        setSupportActionBar(toolbar);

        res= getResources();
        tabs=(TabHost)findViewById(android.R.id.tabhost);
        // setup must run before tabs are added, because this TabHost is found by id rather than
        // hosted by a TabActivity.
        tabs.setup();

        pestaña =tabs.newTabSpec("guadalajara");
        pestaña.setContent(R.id.pestañaCampoGuadalajara);
        pestaña.setIndicator("Guadalajara");
        tabs.addTab(pestaña);

        pestaña =tabs.newTabSpec("resto");
        pestaña.setContent(R.id.pestañaCampoResto);
        pestaña.setIndicator("Resto de España");
        tabs.addTab(pestaña);

        tabs.setCurrentTab(0);
        // Switching tabs always resets the filter to pending events and reloads, so a past or all
        // choice does not carry over to the other tab.
        tabs.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                seleccion=2;

                lanzarProgreso();
                new TareaSegundoPlano().execute();
            }
        });


        estaActividad=this;
        itemsListaGuadalajara = new ArrayList<FilaListaCalendario>();
        itemsListaResto = new ArrayList<FilaListaCalendario>();
        datos = new OperacionesBBDD();
        conectado=false;
        resto=false;
        seleccion=2;

        listaEventosGuadalajara = (ListView)findViewById(R.id.listaCampoGuadalajara);
        listaEventosGuadalajara.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent navegacion=new Intent();
                navegacion.setClass(ListaCampo.this, Encierro.class);
                // The position indexes the same list the adapter was built from, because
                // onPostExecute binds this list to this ListView.
                navegacion.putExtra("id",itemsListaGuadalajara.get(position).getIdentificador());
                navegacion.putExtra("pueblo",itemsListaGuadalajara.get(position).getPueblo());
                startActivity(navegacion);

            }
        });

        listaEventosResto = (ListView)findViewById(R.id.listaCampoResto);
        listaEventosResto.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent navegacion=new Intent();
                navegacion.setClass(ListaCampo.this, Encierro.class);
                navegacion.putExtra("id",itemsListaResto.get(position).getIdentificador());
                navegacion.putExtra("pueblo",itemsListaResto.get(position).getPueblo());
                startActivity(navegacion);

            }
        });

        // Initial load for tab 0. The progress dialog must exist before the task starts, since
        // onPostExecute dismisses it unconditionally.
        lanzarProgreso();
        new TareaSegundoPlano().execute();

        // The first ad is created and requested up front so one may already be loaded when the
        // user leaves.
        mInterstitialAd = newInterstitialAd();
        loadInterstitial();

    }


    public void lanzarProgreso(){
        // Indeterminate and not cancelable, so the user cannot interact until onPostExecute
        // dismisses it.
        progreso= ProgressDialog.show(this, "Cargando...", "Espere unos segundos...", true, false);
    }


    /**
     * Runs on the background thread. It reads the current tab to decide which list to rebuild and
     * which region to query, and seleccion to decide which query to run.
     */
    private void obtenerEventos() {

        // The open result is stored first, so a later SQLException can still override it to false.
        conectado=datos.abrirConexion();

        if(tabs.getCurrentTab()==0){
            itemsListaGuadalajara = new ArrayList<FilaListaCalendario>();
            ResultSet resultado;

            switch(seleccion) {
                case 1:
                    resultado = datos.getEventosCampoPasados("GUADALAJARA");
                    break;
                case 2:
                    resultado = datos.getEventosCampoPendientes("GUADALAJARA");
                    break;
                case 3:
                    resultado = datos.getEventosCampoTodos("GUADALAJARA");
                    break;
                default:
                    resultado = datos.getEventosCampoPendientes("GUADALAJARA");
                    break;
            }

            try{
                while (resultado.next()){
                    int identificador=resultado.getInt("id");
                    // The town and the photo URL are stored encoded and are passed through
                    // decrypt. Hour and date are used as stored.
                    String pueblo=decrypt(resultado.getString("pueblo"));
                    String hora=resultado.getString("hora");
                    String fecha=resultado.getString("fecha");
                    String urlfoto=resultado.getString("urlfoto");
                    // The null check matters: a null urlfoto is kept as null so the adapter shows
                    // the default icon instead of loading a photo.
                    if(urlfoto!=null) urlfoto=decrypt(urlfoto);

                    FilaListaCalendario item=new FilaListaCalendario(identificador, pueblo, hora, "Encierro por el campo", fecha, urlfoto);
                    itemsListaGuadalajara.add(item);

                }
            }catch (SQLException e){
                // The rows read before the failure stay in the new list, but conectado false makes
                // onPostExecute show the error instead of binding them.
                conectado=false;
            }finally{
                // Runs on both success and failure, so the connection is released before the task
                // returns.
                datos.cerrarConexion();
            }
        }else{
            itemsListaResto = new ArrayList<FilaListaCalendario>();
            ResultSet resultado;

            switch(seleccion) {
                case 1:
                    resultado = datos.getEventosCampoPasados("RESTO");
                    break;
                case 2:
                    resultado = datos.getEventosCampoPendientes("RESTO");
                    break;
                case 3:
                    resultado = datos.getEventosCampoTodos("RESTO");
                    break;
                default:
                    resultado = datos.getEventosCampoPendientes("RESTO");
                    break;
            }

            try{
                while (resultado.next()){
                    int identificador=resultado.getInt("id");
                    String pueblo=decrypt(resultado.getString("pueblo"));
                    String hora=resultado.getString("hora");
                    String fecha=resultado.getString("fecha");
                    String urlfoto=resultado.getString("urlfoto");
                    if(urlfoto!=null) urlfoto=decrypt(urlfoto);

                    FilaListaCalendario item=new FilaListaCalendario(identificador, pueblo, hora, "Encierro por el campo", fecha, urlfoto);
                    itemsListaResto.add(item);

                }
                resto=true;
            }catch (SQLException e){
                conectado=false;
            }finally{
                datos.cerrarConexion();
            }
        }
    }

    /**
     * Each run handles one load. A new instance is created per load because an AsyncTask can
     * execute only once.
     */
    public class TareaSegundoPlano extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try{
                // Waits 300 ms before querying. Any exception, including an interrupt, is caught
                // below and treated as a connection failure.
                Thread.sleep(300);
                obtenerEventos();

            }catch(Exception e){
                conectado=false;
                e.printStackTrace();
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result){
            // Dismisses the dialog opened by lanzarProgreso before the matching execute call.
            progreso.dismiss();

            if(!conectado){
                aviso2("Error de conexión","Error al conectar con el servidor");

            }else{

                // The tab is read again here, on the UI thread, to pick which ListView receives
                // the freshly built list.
                if(tabs.getCurrentTab()==0){

                    adapter=new AdaptadorListaCalendario(estaActividad, itemsListaGuadalajara);
                    listaEventosGuadalajara.setAdapter(adapter);
                    // An empty result with a working connection only gets a short toast, not the
                    // error dialog.
                    if(itemsListaGuadalajara.isEmpty()){
                        aviso();
                    }
                }else {
                    adapter=new AdaptadorListaCalendario(estaActividad, itemsListaResto);
                    listaEventosResto.setAdapter(adapter);
                    if(itemsListaResto.isEmpty()){
                        aviso();
                    }
                }

            }

        }

    }

    public void aviso () {

        Toast toast1 =
                Toast.makeText(getApplicationContext(),
                "No hay encierros por el campo disponibles", Toast.LENGTH_SHORT);

        toast1.show();
    }

    /**
     * Builds a modal dialog that cannot be dismissed with back and has a single OK button that
     * closes it.
     */
    public void aviso2(String titulo, String mensaje) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(mensaje)
                .setTitle(titulo)
                .setCancelable(false)
                .setNeutralButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                dialog.cancel();

                            }
                        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onBackPressed() {
        // finish is called before the ad attempt, so the ad, if shown, appears as the screen
        // closes.
        datos = null;
        this.finish();

        //INTERSTICIAL
        mostarIntersticial();
    }

    /**
     * Adapter over one of the two event lists. It takes the list as given and does not copy it.
     */
    class AdaptadorListaCalendario extends BaseAdapter {
        protected Activity activity;
        protected ArrayList<FilaListaCalendario> items;

        public AdaptadorListaCalendario(Activity activity, ArrayList<FilaListaCalendario> items){
            this.activity = activity;
            this.items = items;
        }

        public int getCount() {
            return items.size();
        }

        public Object getItem(int posicion) {
            return items.get(posicion);
        }

        public long getItemId(int posicion) {
            // Every row reports id 0. The click handlers use the position instead.
            return 0;
        }

        public View getView(final int posicion, View contentView, ViewGroup parent) {
            View vi = contentView;
            // Recycled rows are reused, so every field below is reset on each call to avoid
            // showing stale data from another event.
            if (contentView == null) {
                LayoutInflater inf = (LayoutInflater) activity
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                vi = inf.inflate(R.layout.fila_lista, null);
            }
            FilaListaCalendario item = items.get(posicion);

            TextView nombre= (TextView) vi.findViewById(R.id.nombre_lista);
            nombre.setText(item.getPueblo());


            TextView hora= (TextView) vi.findViewById(R.id.hora_lista);
            hora.setText(item.getHora()+ " hrs");

            TextView fecha= (TextView) vi.findViewById(R.id.fecha_lista);
            // The stored date text is turned into a day-and-month label by componerFecha.
            fecha.setText(componerFecha(item.getFecha())+"");


            final ImageView informacion= (ImageView) vi.findViewById(R.id.informacion_lista);

            // The icon opens the same Encierro screen as a row tap. Its listener is replaced on
            // each bind so a recycled view points at the current position.
            informacion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent navegacion=new Intent();
                    navegacion.setClass(ListaCampo.this, Encierro.class);
                    navegacion.putExtra("id",items.get(posicion).getIdentificador());
                    navegacion.putExtra("pueblo",items.get(posicion).getPueblo());
                    startActivity(navegacion);

                }
            });


            if(item.getUrlfoto()!=null){

                // Removes the default icon background so the loaded photo is not drawn over it.
                informacion.setBackgroundResource(0);
                Glide
                        .with(getApplicationContext())
                        .load(item.getUrlfoto())
                        .crossFade()
                        .centerCrop()
                        .fitCenter()
                        .into(informacion);
            }else{
                // Cancels any pending load on this recycled view. Otherwise a photo from a
                // previous row could arrive after the default icon was set.
                Glide.clear(informacion);
                informacion.setBackgroundResource(R.drawable.informacion);
            }

            return vi;
        }
    }


    /**
     * Expects the date as year-month-day separated by dashes. Fewer than three tokens throws
     * NoSuchElementException, and non-numeric parts throw NumberFormatException.
     */
    public String componerFecha(String fecha){
        StringTokenizer st = new StringTokenizer(fecha, "-");

        String año = st.nextToken();
        String mes = st.nextToken();
        String dia = st.nextToken();

        Calendar cal = GregorianCalendar.getInstance();
        // Calendar months are zero-based, so a month token of "08" becomes 7. The day token is
        // kept as written for the output, so "05" stays "05".
        cal.set(Integer.parseInt(año), Integer.parseInt(mes)-1, Integer.parseInt(dia));

        // Weekday and month names come from the Spanish locale in lower case, and the next two
        // lines capitalize only the first letter.
        String nombreDia = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, new Locale("ES"));
        String nombreMes = cal.getDisplayName(Calendar.MONTH, Calendar.LONG, new Locale("ES"));

        nombreDia=Character.toUpperCase(nombreDia.charAt(0))+nombreDia.substring(1);
        nombreMes=Character.toUpperCase(nombreMes.charAt(0))+nombreMes.substring(1);
        // The result has the form "Weekday dd de Month".
        return nombreDia+" "+dia+" de "+nombreMes;

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_lista_campo, menu);
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Each menu choice sets the filter and reloads only the current tab. Any other id just
        // falls through to the superclass.
        switch(id){
            case R.id.menu_listacampo_eventos_pasados:
                seleccion=1;
                actualizar();
                break;
            case R.id.menu_listacampo_eventos_proximos:
                seleccion=2;
                actualizar();
                break;
            case R.id.menu_listacampo_todos:
                seleccion=3;
                actualizar();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the progress dialog before each execute, because onPostExecute expects progreso to be
     * showing.
     */
    public void actualizar(){
        lanzarProgreso();
        new TareaSegundoPlano().execute();
    }

    public void mostarIntersticial(){

        Random r = new Random();
        // nextInt(2) returns 0 or 1, so an ad is attempted on about half of the exits.
        int num = r.nextInt(2);

        if(num==1){
            showInterstitial();
        }
    }

    private InterstitialAd newInterstitialAd() {
        InterstitialAd interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_campo));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
            }

            @Override
            public void onAdClosed() {
                mInterstitialAd = newInterstitialAd();
                loadInterstitial();
            }
        });
        return interstitialAd;
    }

    private void showInterstitial() {
        // When no ad is ready yet, nothing is shown on this exit. A fresh request is made instead.
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {
            mInterstitialAd = newInterstitialAd();
            loadInterstitial();
        }
    }

    private void loadInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().setRequestAgent("android_studio:ad_template").build();
        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * Adds the key character at position i modulo the key length to each character, cycling
     * through the key. Spaces are copied unchanged but still advance the position.
     */
    public static String encrypt(String plain) {

        String key = "PEPITOGRILLO";
        char[] plainChars = plain.toCharArray();
        char[] keyChars = key.toCharArray();

        String crypt = "";
        for (int i = 0; i < plainChars.length; ++i) {
            char tmp;
            if (plainChars[i] != ' ') {
                tmp = (char) (plainChars[i] + keyChars[i % keyChars.length]);
            } else {
                tmp = ' ';
            }
            crypt = crypt + (tmp);

        }

        return crypt;
    }

    /**
     * Inverse of encrypt. It subtracts the same cycling key character at each position, and spaces
     * pass through untouched, so positions stay aligned with encrypt.
     */
    public  static String decrypt(String crypted) {

        String key = "PEPITOGRILLO";
        char[] cryptChars = crypted.toCharArray();
        char[] keyChars = key.toCharArray();

        String plain = "";
        for (int i = 0; i < cryptChars.length; ++i) {
            char tmp;
            if (cryptChars[i] != ' ') {
                tmp = (char) (cryptChars[i] - keyChars[i % keyChars.length]);
            }
            else tmp = ' ';
            plain = plain + (tmp);

        }

        return plain;
    }

}
