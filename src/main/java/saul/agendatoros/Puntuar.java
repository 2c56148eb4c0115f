/*
 * Lists events that are open for rating, filtered by a spinner, and sends a 1-to-5 vote for one of
 * them. Choosing a spinner entry stores its position in seleccion, shows a blocking progress
 * dialog and starts TareaSegundoPlano. That task opens the database, runs the matching query and
 * decrypts the text columns, then binds the rows through AdaptadorListaPuntuar on the UI thread. A
 * row's button stores the event id and reads the saved user name; if a name is present it opens
 * the vote dialog, whose Enviar button runs TareaSegundoPlano2 to submit the score. The shared
 * flag conectado, written during background work, decides whether the UI thread shows a connection
 * error.
 */
package saul.agendatoros;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.StringTokenizer;

public class Puntuar extends AppCompatActivity {

    private ArrayList<FilaListaPuntuar> itemsLista;
    private ArrayList<FilaSpinner> itemsSpinner;
    private ProgressDialog progreso;
    private OperacionesBBDD datos;
    /**
     * Set by abrirConexion and cleared by a read failure; onPostExecute of both tasks reads it to
     * choose the error dialog over the normal outcome.
     */
    private boolean conectado;
    /**
     * Spinner position: 0 is all events, 1 is field runs and 2 is street runs, as mapped in
     * obtenerPuntuacionesDisponibles; any other value falls back to all.
     */
    private int seleccion;
    Spinner spinnerPuntuar;
    ListView listaPuntuar;
    private Activity estaActividad;
    AdaptadorListaPuntuar adapter;
    /**
     * Holds the checked index 0..4 while the vote dialog is open and becomes the score 1..5 once
     * Enviar is pressed.
     */
    int voto;
    /**
     * Set from the tapped row's item; enviarPuntuacion sends it together with usuarioVotante and
     * voto.
     */
    int idEvento;
    String usuarioVotante;
    private InterstitialAd mInterstitialAd;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_puntuar);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarPuntuar);
        setSupportActionBar(toolbar);

        estaActividad = this;
        itemsLista = new ArrayList<FilaListaPuntuar>();
        datos = new OperacionesBBDD();
        conectado=false;
        seleccion = 0;
        voto = 0;
        idEvento = 0;
        usuarioVotante="";

        spinnerPuntuar = (Spinner) findViewById(R.id.spinnerPuntuar);
        // The three rows built here line up by position with the switch cases in
        // obtenerPuntuacionesDisponibles, so reordering them changes which query each entry runs.
        AdaptadorSpinner adaptador = new AdaptadorSpinner(this, R.layout.fila_spinner, inicializarElementosSpinner());
        spinnerPuntuar.setAdapter(adaptador);
        spinnerPuntuar.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                        // Every selection reloads the list for the chosen filter; the spinner also
                        // reports its initial selection, which gives the first load.
                        seleccion = parent.getSelectedItemPosition();
                        // The dialog must exist before the task starts, because onPostExecute
                        // dismisses progreso without checking it.
                        lanzarProgreso();
                        new TareaSegundoPlano().execute();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                }
        );

        listaPuntuar=(ListView)findViewById(R.id.listaPuntuar);

        // Requested at creation so an ad may already be loaded when the user leaves with Back.
        mInterstitialAd = newInterstitialAd();
        loadInterstitial();

    }

    /**
     * Rebuilds itemsSpinner on each call and returns that list for the spinner adapter.
     */
    public ArrayList<FilaSpinner> inicializarElementosSpinner(){

        itemsSpinner = new ArrayList<FilaSpinner>();

        FilaSpinner f1 = new FilaSpinner();
        f1.setData("Todos los encierros","Todos los encierros disponibles para puntuar",R.drawable.voto);
        itemsSpinner.add(f1);

        FilaSpinner f2 = new FilaSpinner();
        f2.setData("Encierros por el Campo","Encierros por el campo disponibles para puntuar",R.drawable.voto);
        itemsSpinner.add(f2);

        FilaSpinner f3 = new FilaSpinner();
        f3.setData("Sueltas y encierros por las Calles","Encierros por las calles y sueltas disponibles para puntuar", R.drawable.voto);
        itemsSpinner.add(f3);

        return itemsSpinner;
    }

    public void lanzarProgreso(){
        // Indeterminate and not cancelable, so the screen stays blocked until a task's
        // onPostExecute dismisses it.
        progreso = ProgressDialog.show(this,"Cargando...","Espere unos segundos...",true,false);
    }

    public void lanzarProgreso2(){
        // Reuses the progreso field, so the vote task dismisses this dialog rather than the
        // loading one.
        progreso = ProgressDialog.show(this,"Enviando votación...","Espere unos segundos...",true,false);
    }

    /**
     * Runs on the background thread. It builds a new list on each call, so an adapter bound by an
     * earlier load keeps its own rows.
     */
    private ArrayList<FilaListaPuntuar> obtenerPuntuacionesDisponibles(){

        itemsLista = new ArrayList<FilaListaPuntuar>();
        FilaListaPuntuar fila;
        ResultSet resultado;

        // conectado records only whether the connection opened; an SQLException while reading rows
        // sets it back to false.
        conectado=datos.abrirConexion();

        switch (seleccion){
            case 0:resultado = datos.getPuntuarTodos();
                break;
            case 1:resultado = datos.getPuntuarCampo();
                break;
            case 2:resultado = datos.getPuntuarCalles();
                break;
            default:resultado = datos.getPuntuarTodos();
                break;
        }

        try{
            while(resultado.next()){
                int id=resultado.getInt("id");
                // pueblo and tipo are stored in encrypt's shifted form and are reversed here; the
                // id and date columns are read as is.
                String pueblo=Puntuar.decrypt(resultado.getString("pueblo"));
                // Concatenating a java.sql.Date yields yyyy-mm-dd, which is the shape
                // componerFecha and componerFecha2 split on '-'.
                String fecha=""+resultado.getDate("fecha");
                String tipo=Puntuar.decrypt(resultado.getString("tipo"));
                String fechavotacion=""+resultado.getDate("fechavotacion");
                // The score argument starts at 0 for every row.
                fila=new FilaListaPuntuar(pueblo,fecha,tipo,0,fechavotacion,id);
                itemsLista.add(fila);
            }
        }catch (SQLException e) {
            conectado=false;
        }
        finally{
            // Runs after a complete read and after an SQLException alike, so the connection is
            // closed on both paths.
            datos.cerrarConexion();
        }
        return itemsLista;
    }

    /**
     * Runs on the background thread and returns the reply text from OperacionesBBDD, which
     * TareaSegundoPlano2 shows unchanged in a dialog.
     */
    private String enviarPuntuacion(){

        conectado=datos.abrirConexion();
        String resultado=datos.enviarPuntuacion(idEvento, usuarioVotante, voto);
        datos.cerrarConexion();
        return resultado;
    }

    public void aviso(){

        Toast toast1 =
                Toast.makeText(getApplicationContext(),
                        "No hay ningún evento para puntuar", Toast.LENGTH_SHORT);
        toast1.show();
    }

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


    /**
     * finish only schedules the close, so the interstitial can still appear over it; if no ad has
     * loaded yet, showInterstitial starts a new load instead.
     */
    @Override
    public void onBackPressed ()
    {
        datos=null;
        finish();
        showInterstitial();
    }

    /**
     * Splits yyyy-mm-dd and builds '<Weekday> <day> de <Month>' with Spanish names whose first
     * letter is capitalised. The month is decremented because Calendar months start at 0, so a
     * month token of 07 becomes Calendar month 6. The day is copied as text, so a token of 05 is
     * shown as 05.
     */
    public String componerFecha(String cadena){
        StringTokenizer st=new StringTokenizer(cadena,"-");
        String año=st.nextToken();
        String mes=st.nextToken();
        String dia=st.nextToken();
        Calendar cal = GregorianCalendar.getInstance();
        cal.set(Integer.parseInt(año),Integer.parseInt(mes)-1,Integer.parseInt(dia));
        String diaSemana=cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG,new Locale("ES"));
        String nombreMes=cal.getDisplayName(Calendar.MONTH, Calendar.LONG, new Locale("ES"));
        diaSemana = Character.toUpperCase(diaSemana.charAt(0)) + diaSemana.substring(1);
        nombreMes = Character.toUpperCase(nombreMes.charAt(0)) + nombreMes.substring(1);
        cadena=diaSemana+" "+dia+" de "+nombreMes;
        return cadena;
    }

    /**
     * Parses the same way as componerFecha but returns only '<day> de <Month>'; it is used for the
     * voting deadline.
     */
    public String componerFecha2(String cadena){
        StringTokenizer st=new StringTokenizer(cadena,"-");
        String año=st.nextToken();
        String mes=st.nextToken();
        String dia=st.nextToken();
        Calendar cal = GregorianCalendar.getInstance();
        cal.set(Integer.parseInt(año),Integer.parseInt(mes)-1,Integer.parseInt(dia));
        String diaSemana=cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG,new Locale("ES"));
        String nombreMes=cal.getDisplayName(Calendar.MONTH, Calendar.LONG, new Locale("ES"));
        diaSemana = Character.toUpperCase(diaSemana.charAt(0)) + diaSemana.substring(1);
        nombreMes = Character.toUpperCase(nombreMes.charAt(0)) + nombreMes.substring(1);
        cadena=dia+" de "+nombreMes;
        return cadena;
    }

    /**
     * Binds each FilaListaPuntuar to a row showing town, formatted date, a short type label, the
     * voting deadline and a rate button.
     */
    class AdaptadorListaPuntuar extends BaseAdapter {


        protected Activity activity;
        protected ArrayList<FilaListaPuntuar> items;

        public AdaptadorListaPuntuar(Activity activity, ArrayList<FilaListaPuntuar> items) {
            this.activity = activity;
            this.items = items;
        }

        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            return items.get(position);
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View vi = convertView;

            // Inflates a view only when none is recycled; a recycled view keeps its old texts and
            // listener until the lines below overwrite them.
            if (convertView == null) {
                LayoutInflater inf = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                vi = inf.inflate(R.layout.fila_lista_puntuar, null);
            }

            final FilaListaPuntuar item = items.get(position);

            TextView nombre = (TextView) vi.findViewById(R.id.pueblo_puntuar);
            nombre.setText(item.getPueblo());

            TextView fecha = (TextView) vi.findViewById(R.id.fecha_puntuar);
            fecha.setText(""+componerFecha(item.getFecha()));

            TextView tipo = (TextView) vi.findViewById(R.id.tipo_puntuar);
            // Compares the decrypted type against two exact strings; any other value gets an empty
            // label, which also clears a label left on a recycled view.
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

            TextView fechaVotacion = (TextView) vi.findViewById(R.id.fechavotacion_puntuar);
            fechaVotacion.setText("Disponible hasta el "+componerFecha2(item.getVotacion()));

            Button puntuar = (Button) vi.findViewById(R.id.puntuar_puntuar);

            // A new listener is set on every bind, so a recycled button always acts on the item
            // now shown in its row.
            puntuar.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    idEvento=item.getIdentificador();
                    // The name is read again on every tap, so registering in settings takes effect
                    // without reopening this screen.
                    obtenerUsuario();
                    if (usuarioVotante.equals("")){
                        aviso2("Mensaje","Registrate en la sección Ajustes para poder votar");
                    }else{
                        votar();
                    }
                }
            });



            return vi;
        }
    }

    /**
     * The empty string is both the default and the not-registered signal that the rate button
     * checks.
     */
    private void obtenerUsuario (){

        SharedPreferences misPreferencias=getSharedPreferences("preferencias", Context.MODE_PRIVATE);
        usuarioVotante=misPreferencias.getString("usuario","");

    }

    private void votar() {

        // Labels are listed in ascending order, so each checked index is one less than its score.
        final String[] items = new String[5];
        items[0] = "1 Punto";
        items[1] = "2 Puntos";
        items[2] = "3 Puntos";
        items[3] = "4 Puntos";
        items[4] = "5 Puntos";

        // El diálogo abre con la primera opción marcada
        voto=0;

        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setTitle("Puntúa del 1 al 5 :")
                .setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // which is the index 0..4 of the option just checked.
                        voto=which;
                    }
                })
                .setPositiveButton("Enviar", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // Converts the index to the score: choosing '3 Puntos' gives which 2 and
                        // voto 3, and leaving the first option checked gives 1.
                        voto=voto+1;
                        lanzarProgreso2();
                        new TareaSegundoPlano2().execute();
                    }
                });

        dialog.show();
    }

    public class TareaSegundoPlano2 extends AsyncTask<Void, Void, Void> {

        /**
         * Stays empty when sending throws; onPostExecute then shows this empty text if conectado
         * is true.
         */
        private String resultadoVotacion = "";

        protected Void doInBackground(Void... params) {

            try {
                Thread.sleep(1200);
                resultadoVotacion=enviarPuntuacion();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Runs on the UI thread after doInBackground has finished, so progreso, conectado and
         * resultadoVotacion are already set.
         */
        protected void onPostExecute(Void result) {

            progreso.dismiss();

            if (!conectado){
                aviso2("Error de conexión","Error al conectar con el servidor");
            }else{
                aviso2("Mensaje",resultadoVotacion);
            }
        }
    }

    public class TareaSegundoPlano extends AsyncTask<Void, Void, Void> {

        protected Void doInBackground(Void... params) {

            try {
                Thread.sleep(500);
                // Replaces itemsLista with the fresh list; if an exception is thrown, the previous
                // list stays in place and conectado is cleared.
                itemsLista=obtenerPuntuacionesDisponibles();
            } catch (Exception e) {
                conectado=false;
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(Void result) {

            // A new adapter is bound after each load, so the ListView shows only the latest query.
            adapter = new AdaptadorListaPuntuar(estaActividad, itemsLista);
            listaPuntuar.setAdapter(adapter);
            progreso.dismiss();

            // A connection error takes precedence, so the empty-list toast appears only after a
            // successful read that returned no rows.
            if (!conectado){
                aviso2("Error de conexión","Error al conectar con el servidor");
            }else if (itemsLista.isEmpty()){
                aviso();
            }
        }
    }

    /**
     * Builds an unloaded interstitial. Its close handler replaces mInterstitialAd with a fresh one
     * and loads it, so a later Back press can show an ad again.
     */
    private InterstitialAd newInterstitialAd() {
        InterstitialAd interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_puntuar));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
            }

            @Override
            public void onAdClosed() {
                mInterstitialAd=newInterstitialAd();
                loadInterstitial();
            }
        });
        return interstitialAd;
    }

    private void showInterstitial() {
        // Shows an ad only when one is ready; otherwise it starts a fresh load instead of waiting.
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }else{
            mInterstitialAd=newInterstitialAd();
            loadInterstitial();
        }
    }

    private void loadInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .setRequestAgent("android_studio:ad_template").build();
        mInterstitialAd.loadAd(adRequest);
    }

    // Desplaza cada carácter según la clave; los espacios se dejan sin cifrar
    public static String encrypt(String txt){
        // Each non-space character is raised by the key character at i modulo the key length, so
        // the key repeats along the text; the cast to char wraps any sum above 65535.
        String key= "PEPITOGRILLO";

        char[] textToCrypt=txt.toCharArray();
        char[] keyArray=key.toCharArray();
        String crypt="";
        char tmp;
        // i also advances on spaces, so a character's key offset depends on its position in the
        // whole string, not on its position among non-spaces.
        for(int i=0; i<textToCrypt.length; i++){
            if (textToCrypt[i]!=' '){
                tmp=(char)(textToCrypt[i]+keyArray[i%keyArray.length]);
            }else{
                tmp=' ';
            }
            crypt=crypt+tmp;
        }
        return crypt;
    }

    // Inverso de encrypt
    public static String decrypt(String txt){
        // Subtracts the key character for the same position; because encrypt keeps spaces at their
        // positions, the offsets stay aligned.
        String  key= "PEPITOGRILLO";

        char[] textToDecrypt=txt.toCharArray();
        char[] keyArray=key.toCharArray();
        String decrypt="";
        char tmp;
        for(int i=0; i<textToDecrypt.length; i++){
            if (textToDecrypt[i]!=' '){
                tmp=(char)(textToDecrypt[i]-keyArray[i%keyArray.length]);
            }else{
                tmp=' ';
            }
            decrypt=decrypt+tmp;
        }
        return decrypt;
    }

}
