/*
 * Shows a ranked list of town scores read from a database, filtered by a spinner choice of all
 * runs, field runs or street runs. Choosing a spinner row, or calling actualizar or mostrarTodos,
 * opens a blocking progress dialog and starts a TareaSegundoPlano. Its background step fills
 * itemsLista through obtenerPuntuaciones, and its main-thread step binds that list to the ListView
 * with AdaptadorListaPuntuaciones and closes the dialog. The task and the UI thread share
 * seleccion, conectado and itemsLista. Town and type text arrive encoded and go through decrypt,
 * and an interstitial ad is preloaded at creation and shown on back press.
 */
package saul.agendatoros;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.StringTokenizer;

public class Puntuaciones extends AppCompatActivity {

    private ArrayList<FilaSpinner> itemsSpinner;
    private Activity estaActividad;
    private ProgressDialog progreso;
    private OperacionesBBDD datos;
    /**
     * Holds the result of abrirConexion and is cleared when the query or the task fails;
     * onPostExecute reads it to choose between the error dialog and the empty-list notice.
     */
    private boolean conectado;
    /**
     * Spinner index read by obtenerPuntuaciones: 0 all, 1 field, 2 streets; any other value falls
     * back to all.
     */
    private int seleccion;
    /**
     * Replaced with a new list on each load rather than cleared in place, so the adapter bound
     * earlier keeps its own list until a new adapter is set.
     */
    private ArrayList<FilaListaPuntuaciones>itemsLista;
    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_puntuaciones);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarPuntuaciones);
        setSupportActionBar(toolbar);

        estaActividad=this;
        itemsLista=new ArrayList<>();
        datos=new OperacionesBBDD();
        conectado=false;
        seleccion=0;
        spinnerPuntuaciones=(Spinner) findViewById(R.id.spinnerPuntuaciones);
        // The row order returned here defines the seleccion values used by obtenerPuntuaciones.
        AdaptadorSpinner adapter=new AdaptadorSpinner(this, R.layout.fila_spinner, inicializarElementosSpinner());
        spinnerPuntuaciones.setAdapter(adapter);
        spinnerPuntuaciones.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            public void onItemSelected(AdapterView<?> parent, View v,int position, long id)
            {
                // Android also reports the initial selection once the spinner is laid out, which
                // triggers the first load with seleccion 0.
                seleccion=parent.getSelectedItemPosition();
                // The dialog has to exist before the task starts, because onPostExecute dismisses
                // progreso.
                lanzarProgreso();
                TareaSegundoPlano tarea=new TareaSegundoPlano();
                tarea.execute();
            }
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        listaPuntuaciones=(ListView) findViewById(R.id.listaPuntuaciones);
        // Configuración del interstitial:
        mInterstitialAd = newInterstitialAd();
        loadInterstitial();
    }



    // Inicialiación de los elementos del Spinner:
    public ArrayList<FilaSpinner> inicializarElementosSpinner(){
        itemsSpinner=new ArrayList<>();
        FilaSpinner item;

        item=new FilaSpinner();
        item.setData("Todos los encierros","Puntuaciones de todos los encierros",R.drawable.puntuaciones);
        itemsSpinner.add(item);

        item=new FilaSpinner();
        item.setData("Encierros por el Campo","Puntuaciones de los encierros por el campo",R.drawable.puntuaciones);
        itemsSpinner.add(item);

        item=new FilaSpinner();
        item.setData("Sueltas y encierros por las Calles","Puntuaciones de las sueltas y encierros por las calles",R.drawable.puntuaciones);
        itemsSpinner.add(item);

        return itemsSpinner;
    }

    public void lanzarProgreso(){
        // Indeterminate and not cancelable, so the screen stays blocked until onPostExecute
        // dismisses it.
        progreso = ProgressDialog.show(this, "Cargando...", "Espere unos segundos...", true,false);
    }

    /* Obtiene las puntuaciones segun el tipo seleccionado:
        @seleccion=0: todos los encierros.
        @seleccion=1: encierros por el campo.
        @seleccion=2: sueltas y encierros por las calles. */
    private  ArrayList<FilaListaPuntuaciones> obtenerPuntuaciones (){
        // Runs on the background thread and builds a new list on each call.
        itemsLista=new ArrayList<>();
        // The query below runs whether or not the connection opened; conectado only records the
        // outcome.
        conectado = datos.abrirConexion();
        ResultSet resultado=null;
        switch(seleccion){
            case 0:
                resultado=datos.getPuntuacionesTodos();
                break;
            case 1:
                resultado=datos.getPuntuacionesCampo();
                break;
            case 2:
                resultado=datos.getPuntuacionesCalles();
                break;
            default:
                resultado=datos.getPuntuacionesTodos();
                break;
        }
        // Rank prefix: the third row read becomes "3.-" followed by the decoded town name.
        int contador=1;
        try {
            while (resultado.next()) {
                String pueblo=contador+".-"+decrypt(resultado.getString("pueblo"));
                int numeroVotos=resultado.getInt("numerovotos");
                int numeroPuntos=resultado.getInt("puntos");
                // Concatenating a java.sql.Date gives its yyyy-mm-dd text, the format
                // componerFecha splits on "-".
                String fecha=""+resultado.getDate("fecha");
                boolean votacion=resultado.getBoolean("votacionactiva");
                String tipo=decrypt(resultado.getString("tipo"));
                FilaListaPuntuaciones item=new FilaListaPuntuaciones(pueblo,fecha,tipo, numeroVotos,votacion,numeroPuntos);
                itemsLista.add(item);
                contador++;
            }

        }catch (SQLException e){
            // Rows read before the error stay in the list, but the screen will show the connection
            // error instead of them.
            conectado=false;
        }finally {
            // Runs on success and on failure, so the connection is closed after every query.
            datos.cerrarConexion();
        }
        return itemsLista;
    }

    // Mensaje de aviso:
    public void aviso(){
        // Shown only when the connection succeeded and no rows came back.
        Toast toast1 =
                Toast.makeText(getApplicationContext(),
                        "No hay ninguna puntuación emitida", Toast.LENGTH_SHORT);
        toast1.show();
    }
    public void aviso2(String titulo, String mensaje){
        // Modal and not cancelable; the OK button is the only way to close it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(mensaje)
                .setTitle(titulo)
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
    public void onBackPressed() {
        // Clears the data helper and finishes before the interstitial is shown on top.
        datos=null;
        finish();
        showInterstitial();
    }

    // Composicion de la fecha en formato de cadena, concatenando el dia de la semana, el mes y el dia:
    public String componerFecha(String fecha){
        // Expects year, month and day tokens in that order.
        StringTokenizer st=new StringTokenizer(fecha,"-");
        String año=st.nextToken();
        String mes=st.nextToken();
        String dia=st.nextToken();
        Calendar cal = GregorianCalendar.getInstance();
        // Calendar months start at 0, so a month token "08" parses to 8 and is set as 7.
        cal.set(Integer.parseInt(año),Integer.parseInt(mes)-1,Integer.parseInt(dia));
        // Spanish day and month names come back lowercase, hence the capitalisation below.
        String nombreDia=cal.getDisplayName(Calendar.DAY_OF_WEEK,Calendar.LONG,new Locale("ES"));
        String nombreMes=cal.getDisplayName(Calendar.MONTH,Calendar.LONG,new Locale("ES"));
        nombreDia=Character.toUpperCase(nombreDia.charAt(0))+nombreDia.substring(1);
        nombreMes=Character.toUpperCase(nombreMes.charAt(0))+nombreMes.substring(1);

        // Uses the original day token, so a leading zero such as "05" is kept in the text.
        return nombreDia+ " "+dia+" de "+nombreMes;
    }

    // Clase AdaptadorListaPuntuaciones: crea una fila personalizada con los datos que arroja el servidor.
    class AdaptadorListaPuntuaciones extends BaseAdapter {

        /**
         * Used only to get the layout inflater for new rows.
         */
        protected Activity activity;
        protected ArrayList<FilaListaPuntuaciones> items;

        public AdaptadorListaPuntuaciones(Activity activity, ArrayList<FilaListaPuntuaciones> items) {
            this.activity = activity;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; rows are reached by position only.
            return 0;
        }

        @Override
        public View getView(int position, View contentView, ViewGroup parent) {
            View vi=contentView;
            // Reuses a recycled row view when the list provides one and inflates only when there
            // is none.
            if(contentView==null){
                LayoutInflater inf=(LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                vi=inf.inflate(R.layout.fila_lista_puntuaciones,null);
            }

            FilaListaPuntuaciones item=items.get(position);

            // Groups thousands and keeps at most two decimals; with int values 12345 becomes
            // "12,345" or "12.345", depending on the default locale's separator.
            DecimalFormat formatea=new DecimalFormat("###,###.##");

            TextView nombre=(TextView)vi.findViewById(R.id.pueblo_puntuaciones);
            nombre.setText(item.getPueblo());
            TextView fecha=(TextView)vi.findViewById(R.id.fecha_puntuaciones);
            fecha.setText(""+componerFecha(item.getFecha()));
            TextView tipo=(TextView)vi.findViewById(R.id.tipo_puntuaciones);
            // Matches the decoded type against exact texts; any other value leaves the label
            // blank.
            switch(item.getTipo()){
                case "Encierro por el campo":
                    tipo.setText("(Campo)");
                    break;
                case "Encierro por las calles":
                    tipo.setText("(Calles)");
                    break;
                default:
                    tipo.setText("");
                    break;
            }
            TextView numeroVotos=(TextView)vi.findViewById(R.id.numero_votos_puntuaciones);
            numeroVotos.setText(formatea.format(item.getNumeroVotos()));
            TextView puntos=(TextView)vi.findViewById(R.id.puntos_puntuaciones);
            puntos.setText(formatea.format(item.getNumeroPuntos())+" pts");
            TextView votacion=(TextView)vi.findViewById(R.id.etiqueta_votacion);
            if(item.getVotacion()==true){
                votacion.setText("Votación abierta");
            }else{
                votacion.setText("Votación cerrada");
            }
            return vi;
        }
    }
    /**
     * Replaced by onPostExecute on every load.
     */
    AdaptadorListaPuntuaciones adapter;

    public class TareaSegundoPlano extends AsyncTask<Void,Void,Void>{
        @Override
        protected Void doInBackground(Void... params) {
            try{
                // Waits half a second before querying; this runs off the main thread, so the UI
                // stays responsive behind the dialog.
                Thread.sleep(500);
                itemsLista=obtenerPuntuaciones();
            }catch(Exception e){
                conectado=false;
                e.printStackTrace();
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread, so touching the ListView and the dialog is allowed here.
            adapter=new AdaptadorListaPuntuaciones(estaActividad,itemsLista);
            listaPuntuaciones.setAdapter(adapter);

            progreso.dismiss();
            // The connection error takes precedence, so it appears even if some rows were read.
            if(conectado==false){
                aviso2("Error de conexión","Error al conectar con el servidor");
            }else if(itemsLista.isEmpty()){
                aviso();
            }
        }
    }

    // Función para refrescar los datos:
    public void actualizar(){
        // Reloads with whatever seleccion currently holds.
        lanzarProgreso();
        TareaSegundoPlano tarea=new TareaSegundoPlano();
        tarea.execute();
    }

    // Función que recarga la lista con la selección 2 (sueltas y encierros por las calles):
    public void mostrarTodos(){
        // Forces the street filter without changing the row the spinner shows.
        seleccion=2;
        lanzarProgreso();
        TareaSegundoPlano tarea=new TareaSegundoPlano();
        tarea.execute();
    }


    /* Métodos para la inserción de publicidad Interstitial: */
    private InterstitialAd newInterstitialAd() {
        InterstitialAd interstitialAd = new InterstitialAd(this);
        // The ad unit id comes from a string resource.
        interstitialAd.setAdUnitId(getString(R.string.interstitial_puntuaciones));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }
            @Override
            public void onAdFailedToLoad(int errorCode) {
            }
            @Override
            public void onAdClosed() {
                // After the ad is closed, a new one is created and loaded so it can be ready for
                // the next show.
                mInterstitialAd = newInterstitialAd();
                loadInterstitial();

            }
        });
        return interstitialAd;
    }

    private void showInterstitial() {
        // Show the ad if it's ready. Otherwise create and load a new one.
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {
            // A replacement is created and loaded because the current ad is missing or not yet
            // loaded.
            mInterstitialAd = newInterstitialAd();
            loadInterstitial();

        }
    }

    private void loadInterstitial() {
        // Load the ad.
        AdRequest adRequest = new AdRequest.Builder()
                .setRequestAgent("android_studio:ad_template").build();
        mInterstitialAd.loadAd(adRequest);

    }

    /* Métodos de cifrado y descifrado: */
    public static String encrypt(String plain) {
        String key = "PEPITOGRILLO";
        char[] plainChars = plain.toCharArray();
        char[] keyChars = key.toCharArray();
        String crypt = "";
        // Each non-space character is shifted up by the key character at index i modulo the key
        // length, so a key of length n repeats every n positions.
        for (int i = 0; i < plainChars.length; i++) {
            char tmp;
            if (plainChars[i] != ' ') {
                // The sum is cast back to char, so values above the 16-bit range wrap around.
                tmp = (char)(plainChars[i] + keyChars[i % keyChars.length]);
            } else {


                // Spaces pass through unchanged, but i still advances, so the key position counts
                // them.
                tmp = ' ';

            }
            crypt = crypt + tmp;
        }
        return crypt;
    }

    public static String decrypt(String crypted) {
        String key = "PEPITOGRILLO";
        char[] cryptChars = crypted.toCharArray();
        char[] keyChars = key.toCharArray();
        String plain = "";
        for (int i = 0; i < cryptChars.length; i++) {
            char tmp;
            if (cryptChars[i] != ' ') {
                // Subtracts the same key character used at the same index in encrypt, which undoes
                // the shift, including any 16-bit wraparound.
                tmp = (char) (cryptChars[i] - keyChars[i % keyChars.length]);
            } else {
                // Spaces are kept as spaces, matching encrypt, so word breaks survive the round
                // trip.
                tmp = ' ';
            }
            plain = plain + tmp;
        }
        return plain;
    }
    /**
     * Assigned in onCreate; onPostExecute binds a new adapter to this list on each load.
     */
    ListView listaPuntuaciones;
    Spinner spinnerPuntuaciones;
}
