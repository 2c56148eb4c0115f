/*
 * Shows a grid of photo reports read from the database and opens a report's link when its image is
 * tapped. onCreate shows a blocking progress dialog and starts TareaSegundoPlano. That task
 * fetches the rows and decrypts their three text columns, then binds them on the UI thread through
 * AdaptadorListaReportajes. The shared flag conectado, written during the background read, decides
 * between a connection error dialog, an empty-list toast or no message. An interstitial ad is
 * loaded at start and shown when the user presses Back.
 */
package saul.agendatoros;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class Reportajes extends AppCompatActivity {

    private ArrayList<FilaListaReportajes> itemsLista;
    private ProgressDialog progreso;
    private OperacionesBBDD datos;
    /**
     * Set by abrirConexion and cleared by a read failure; onPostExecute reads it to decide which
     * message to show.
     */
    private boolean conectado;
    GridView listaEventos;
    private Activity estaActividad;
    AdaptadorListaReportajes adapter;
    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reportajes);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarReportajes);
        setSupportActionBar(toolbar);

        estaActividad = this;
        itemsLista = new ArrayList<FilaListaReportajes>();
        datos = new OperacionesBBDD();
        conectado=false;

        listaEventos=(GridView)findViewById(R.id.milista);

        // The dialog must exist before the task starts, because onPostExecute dismisses progreso
        // without checking it.
        lanzarProgreso();
        new TareaSegundoPlano().execute();

        mInterstitialAd = newInterstitialAd();
        loadInterstitial();
    }

    public void lanzarProgreso(){
        progreso = ProgressDialog.show(this,"Cargando...","Espere unos segundos...",true,false);
    }

    /**
     * Runs on the background thread. It clears and refills the existing itemsLista object and
     * returns it, so the field and the return value are the same list.
     */
    private ArrayList<FilaListaReportajes> obtenerReportajes(){
        itemsLista.clear();
        FilaListaReportajes fila;
        ResultSet resultado;
        // conectado records only whether the connection opened; an SQLException while reading sets
        // it back to false.
        conectado=datos.abrirConexion();

        resultado=datos.getReportajes();

        try{
            while(resultado.next()){
                // All three columns are stored in encrypt's shifted form and are reversed with
                // decrypt.
                String urlfoto=Reportajes.decrypt(resultado.getString("urlimagen"));
                String urlReportaje=Reportajes.decrypt(resultado.getString("urlreportaje"));
                String nombre=Reportajes.decrypt(resultado.getString("nombre"));
                fila=new FilaListaReportajes(urlfoto,urlReportaje, nombre);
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

    public void aviso(){

        Toast toast1 =
                Toast.makeText(getApplicationContext(),
                        "No hay Reportajes para mostrar", Toast.LENGTH_SHORT);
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

    @Override
    public void onBackPressed ()
    {
        // finish only schedules the close, so the interstitial can still appear over it; if no ad
        // has loaded, a new load is started instead.
        datos=null;
        finish();
        showInterstitial();
    }

    /**
     * Binds each FilaListaReportajes to a grid cell holding its name and a tappable image.
     */
    class AdaptadorListaReportajes extends BaseAdapter {

        protected Activity activity;
        protected ArrayList<FilaListaReportajes> items;

        public AdaptadorListaReportajes(Activity activity, ArrayList<FilaListaReportajes> items) {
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

            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflates a cell only when none is recycled; a reused cell keeps its old text, image
            // and listener until the lines below replace them.
            if (convertView == null) {
                vi = inflater.inflate(R.layout.fila_lista_reportajes, null);
            }

            final FilaListaReportajes item = items.get(position);

            TextView textView = (TextView) vi.findViewById(R.id.texto);
            textView.setText(item.getNombre());

            ImageView imageView = (ImageView) vi.findViewById(R.id.grid_image);

            // A new listener is set on each bind, so a reused cell opens the link of the item it
            // now shows; ACTION_VIEW leaves the choice of app to the system.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Uri uri = Uri.parse(item.getUrlReportaje());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            });

            // An empty photo URL means the cell shows the informacion drawable instead of a loaded
            // image.
            if(!item.getUrlFoto().equals("")) {
                // Removes the placeholder background that a reused cell may still carry from an
                // item without a photo.
                imageView.setBackgroundResource(0);
                Glide.with(getApplicationContext()).load(item.getUrlFoto()).crossFade().centerCrop().fitCenter().into(imageView);
            } else {
                // Cancels any Glide load started for an earlier item on this reused view, so that
                // load cannot replace the placeholder later.
                Glide.clear(imageView);
                imageView.setBackgroundResource(R.drawable.informacion);
            }
            return vi;
        }
    }

    public class TareaSegundoPlano extends AsyncTask<Void, Void, Void> {

        protected Void doInBackground(Void... params) {

            try {
                Thread.sleep(500);
                // Assigns the same list that obtenerReportajes refilled; if an exception is
                // thrown, the field keeps whatever rows it held and conectado is cleared.
                itemsLista=obtenerReportajes();
            } catch (Exception e) {
                conectado=false;
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(Void result) {

            // A new adapter is bound after each load, so the grid shows only the latest query.
            adapter = new AdaptadorListaReportajes(estaActividad, itemsLista);
            listaEventos.setAdapter(adapter);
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
        interstitialAd.setAdUnitId(getString(R.string.interstitial_fotografia));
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
        // Each non-space character is raised by the key character at i modulo the key length, with
        // i counting spaces too; the cast to char wraps any sum above 65535.
        String key= "PEPITOGRILLO";

        char[] textToCrypt=txt.toCharArray();
        char[] keyArray=key.toCharArray();
        String crypt="";
        char tmp;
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
