/*
 * Shows the details of one event chosen by id: onCreate reads the id and town from the launching
 * Intent, wires the views, buttons and ads, then opens a blocking progress dialog and starts
 * TareaSegundoPlano. Its background step sleeps briefly and calls obtenerDatosEvento, which fills
 * the String fields from OperacionesBBDD and decrypts four of them. onPostExecute, back on the UI
 * thread, dismisses the dialog and either shows an error alert or copies those fields into the
 * views. The share menu, the map and sponsor buttons, and the image tap read the same fields, so
 * they see nulls until the load has finished.
 */
package saul.agendatoros;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.StringTokenizer;

public class Encierro extends AppCompatActivity {

    //***Atributos Bloque Java***
    // Recuperar Datos
    int identificador;
    /**
     * Event fields are written by obtenerDatosEvento on the background thread and read only after
     * onPostExecute runs; they stay null while no row has been read.
     */
    String pueblo;
    String fecha;
    String hora;
    String tipo;
    String informacion;
    /**
     * Compared in onPostExecute against three fixed texts to pick the status text color.
     */
    String estado;
    /**
     * Null until a row is read; both the image tap handler and the Glide load check it first.
     */
    String urlfoto;
    // Bloque Logico
    private ProgressDialog progreso;
    /**
     * Holds the result of datos.abrirConexion(); stays false if the background step throws before
     * connecting.
     */
    private boolean conectado;
    /**
     * Created in onCreate and set to null on back, so it must not be used after onBackPressed.
     */
    private OperacionesBBDD datos;
    //***Atributos Bloque Interfaz***
    // Bloque Plus
    private InterstitialAd mInterstitialAd;
    // Bloque XML texview que incluiran datos del evento
    TextView fechaV,horaV,tipoV,informacionV,estadoV;
    /**
     * Stays hidden in the layout until a load succeeds.
     */
    TextView estadoCabecera;
    // Bloque Imagen Cartel
    ImageView imagenCartel;
    // Bloque Flotantes
    FloatingActionButton botonFlotanteMapa,botonFlotantePatrocinador;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_encierro);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarEncierro);
        setSupportActionBar(toolbar);

        // Recuperar parametros pasados y cargar en variables
        Bundle parametros = this.getIntent().getExtras();
        // Bundle.getInt returns 0 when the "id" extra is missing, so that id is queried.
        identificador = parametros.getInt("id");
        pueblo = parametros.getString("pueblo");
        // Poner nombre al titulo de la barra
        getSupportActionBar().setTitle(pueblo);

        // Casting de atributos de la interfaz
        datos = new OperacionesBBDD();
        conectado = false;

        fechaV = (TextView) findViewById(R.id.textViewFechaEncierro);
        horaV =  (TextView) findViewById(R.id.textViewHoraEncierro);
        tipoV = (TextView) findViewById(R.id.textViewTipoEncierro);
        informacionV = (TextView) findViewById(R.id.textViewInformacionEncierro);
        estadoV = (TextView) findViewById(R.id.textViewEstadoEncierro);
        estadoCabecera = (TextView) findViewById(R.id.textEstadoCabecera);


        imagenCartel = (ImageView) findViewById(R.id.imageViewImagencartel);
        imagenCartel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before the data arrives are ignored rather than parsing a null URL.
                if(urlfoto==null) return;
                Uri buscar = Uri.parse(urlfoto);
                // ACTION_VIEW with a parsed URI lets the system pick an app that can open the
                // link.
                Intent abrir = new Intent(Intent.ACTION_VIEW,buscar);
                startActivity(abrir);
            }
        });


        // -------------------------------------------------
        // Asignacion Botones flotantes
        botonFlotanteMapa = (FloatingActionButton)findViewById(R.id.botonFlotanteMapa);
        botonFlotantePatrocinador = (FloatingActionButton)findViewById(R.id.botonFlotantePatrocinador);

        // Programación del botón flotante Mapa
        botonFlotanteMapa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Abrir el mapa pasando el pueblo
                Intent navegacion = new Intent();
                navegacion.setClass(Encierro.this,Mapa.class);
                // The target screen receives only the town name, under the key "pueblo";
                // Patrocinadores below gets the same extra.
                navegacion.putExtra("pueblo",pueblo);
                startActivity(navegacion);
            }
        });
        // Programación del botón flotante Patrocinadores
        botonFlotantePatrocinador.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Abrir los patrocinadores pasando el pueblo
                Intent navegacion = new Intent();
                navegacion.setClass(Encierro.this,Patrocinadores.class);
                navegacion.putExtra("pueblo",pueblo);
                startActivity(navegacion);
            }
        });
        // ---------------------------------------------------

        // Programiacion de anuncios
        // Carga de anuncio Banner
        AdView adView = (AdView)this.findViewById(R.id.bannerEncierro);
        AdRequest adRequest = new AdRequest.Builder().setRequestAgent("android_studio:ad_template").build();
        adView.loadAd(adRequest);
        // Carga anuncio Interstitial
        mInterstitialAd = newInterstitialAd();
        loadInterstitial();


        // Procedemos a consultar a la BBDD y lanzar progreso
        lanzarProgreso();
        // Lanzar hilo secundario para obtener datos
        TareaSegundoPlano tarea = new TareaSegundoPlano();
        tarea.execute();
    }

    /**
     * Moves the database query off the UI thread; only onPostExecute touches views.
     */
    public class TareaSegundoPlano extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Waits 500 ms before querying, so the dialog is shown at least that long.
                Thread.sleep(500);
                obtenerDatosEvento();
            } catch (Exception e) {
                e.printStackTrace();

            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {

            // Destruir Proceso
            progreso.dismiss();
            // Covers both a failed connection and a query that returned no row, since fecha is set
            // only inside the row loop.
            if(!conectado || fecha==null){
                aviso2("Error de conexión","Error al conectar con el servidor");
            }else{
                // -------------------------------
                // Ahora ponemos datos en campos de la interfaz y colocar estilo
                fechaV.setText(componerFecha(fecha));
                horaV.setText(hora+" hrs");
                tipoV.setText(tipo);
                informacionV.setText(informacion);
                estadoV.setText(estado);
                // Colocar color al estado del encierro
                switch (estado) {
                    case "Pendiente de celebrar":
                        estadoV.setTextColor(Color.parseColor("#FF0000"));
                        break;
                    case "Cancelado":
                        estadoV.setTextColor(Color.parseColor("#FC9132"));
                        break;
                    case "Celebrado":
                        estadoV.setTextColor(Color.parseColor("#25B220"));
                        break;
                }
                estadoCabecera.setVisibility(View.VISIBLE);
                // Cargar imagen del cartel con Glide
                if(urlfoto!=null){
                    // Glide loads the poster asynchronously with the application context, so the
                    // request is not tied to this activity's lifecycle.
                    Glide.with(getApplicationContext())
                            .load(urlfoto)
                            .crossFade()
                            .centerCrop()
                            .fitCenter()
                            .into(imagenCartel);
                }


            }

        }
    }

    public void lanzarProgreso(){
        // Indeterminate and not cancelable: the user cannot dismiss it, and only onPostExecute
        // closes it.
        progreso = ProgressDialog.show(this,"Cargando...","Espere unos segundos...",true,false);
    }

    // Obtener datos del evento por id de la bd
    private void obtenerDatosEvento(){
        // Conectarnos con bd
        conectado = datos.abrirConexion();
        // Called even when abrirConexion failed; the outcome is judged later through conectado and
        // fecha.
        ResultSet resultado = datos.getDatosEvento(identificador);
        try{
            // If several rows match, each overwrites the fields and the last one wins.
            while(resultado.next()){
                // Concatenar vacio para convertir a string
                fecha = ""+resultado.getDate("fecha");
                hora = resultado.getString("hora");
                // tipo, informacion, estado and urlfoto are stored shifted by encrypt and undone
                // here; fecha and hora are read as stored.
                tipo= decrypt(resultado.getString("tipo"));
                informacion = decrypt(resultado.getString("informacion"));
                estado= decrypt(resultado.getString("estado"));
                urlfoto= decrypt(resultado.getString("urlfoto"));

            }
        }catch(SQLException e){

        }finally{
            // Runs whether or not the loop threw, so the connection is closed on every path.
            datos.cerrarConexion();
        }
    }


    /**
     * Modal alert with one OK button; setCancelable(false) means back or an outside tap will not
     * close it.
     */
    public void aviso2(String titulo, String mensaje){
        AlertDialog.Builder builder = new AlertDialog.Builder(Encierro.this);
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

    // Sobreescribimos comportamiento del método técla back --> cerrar interfaz
    @Override
    public void onBackPressed() {
        // liberar la referencia a la bd
        datos = null;
        // The activity is finished first; showInterstitial then either shows a loaded ad or starts
        // loading a new one.
        finish();
        showInterstitial();
    }

    /**
     * Turns yyyy-mm-dd into "<Weekday> <dd> de <Month> de <yyyy>" with Spanish names; the day and
     * year keep their original text, so a leading zero in the day stays.
     */
    public String componerFecha(String fecha){
        // Formato esperado: aaaa-mm-dd
        StringTokenizer st = new StringTokenizer(fecha,"-");
        String año = st.nextToken();
        String mes = st.nextToken();
        String dia = st.nextToken();

        Calendar cal = GregorianCalendar.getInstance();
        // Calendar months start at 0, so a month text of 03 becomes index 2; the time of day keeps
        // the current value, which does not affect the names.
        cal.set(Integer.parseInt(año),Integer.parseInt(mes)-1,Integer.parseInt(dia));

        String nombreDia = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, new Locale("ES"));
        String nombreMes = cal.getDisplayName(Calendar.MONTH, Calendar.LONG, new Locale("ES"));
        // Spanish display names come back lowercase, so only the first letter is upper-cased.
        nombreDia = Character.toUpperCase(nombreDia.charAt(0)) + nombreDia.substring(1);
        nombreMes = Character.toUpperCase(nombreMes.charAt(0)) + nombreMes.substring(1);
        fecha = nombreDia+" "+dia+" de "+nombreMes+" de "+año;
        return  fecha;
    }


    //---------------------------------------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_encierro, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        switch (id){
            case R.id.menu_encierro_compartir:

                // Takes the already formatted date from the view instead of the raw fecha, so the
                // shared text reads like the screen.
                String fechaE =""+ fechaV.getText();
                String horaE =""+ hora;
                String puebloE = ""+pueblo;
                String actoE=""+tipo;
                compartirEncierro(fechaE,horaE,puebloE,actoE);

                break;

            default:
                    break;

        }

        // Every item, shared or not, is passed on to the superclass afterwards.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Joins the four values with spaces, adds the store link on a second line, and sends it as
     * plain text through the system share chooser.
     */
    public void compartirEncierro(String dia,String hora,String pueblo,String evento){

        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        String shareBody = dia+" "+hora+" "+pueblo+" "+evento;
        shareBody = shareBody+"\nhttps://play.google.com/store/apps/details?id=saul.agendatoros";
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(sharingIntent, "Compartir Encierro"));

    }

    //---------------------------------------------------------------------------------------------
    //-------------------------ADMON DE ANUNCIOS DE GOOGLE ADMOB-----------------------------------


    private InterstitialAd newInterstitialAd() {
        InterstitialAd interstitialAd = new InterstitialAd(this);
        // The ad unit id comes from a string resource, so it can change without touching this
        // code.
        interstitialAd.setAdUnitId(getString(R.string.interstitial_encierro));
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

    private void showInterstitial() {
        // Show the ad if it's ready. Otherwise create and load a new one.
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {
            mInterstitialAd = newInterstitialAd();
            loadInterstitial();
        }
    }

    private void loadInterstitial() {
        // Load the ad.
        AdRequest adRequest = new AdRequest.Builder().setRequestAgent("android_studio:ad_template").build();
        // Relies on mInterstitialAd having been assigned just before; each caller sets it first.
        mInterstitialAd.loadAd(adRequest);
    }

    //------------- encriptar/desencriptar -----------------------------------------
    public static String encrypt( String plain )
    {
        String key = "PEPITOGRILLO";
        String crypt = "";
        char[] p = plain.toCharArray(), k = key.toCharArray();
        for( int i = 0; i < p.length; i++ )
        {
            char tmp=' ';
            if(p[i]!=' '){
                // char arithmetic wraps at 65536, so a sum past the top comes back around and
                // decrypt's subtraction still restores the original code.
                tmp = (char)(p[i] + k[i % k.length]);
            }else{
                tmp =' ';
            }
            crypt += tmp;
        }
        return crypt;
    }

    /**
     * Inverse of encrypt: subtracts the key character at position i modulo the key length from
     * each non-space character and copies spaces through.
     */
    public static String decrypt( String crypted )
    {
        String key = "PEPITOGRILLO", plain = "";
        char[] p = crypted.toCharArray(), k = key.toCharArray();
        for( int i = 0; i < p.length; i++ )
        {  char tmp;
            if(p[i]!=' '){
                tmp = (char)(p[i] - k[i % k.length]);
            }else{
                tmp = ' ';
            }
            plain += tmp;
        }
        return plain;
    }
}
