/*
 * Shows the active sponsors for the town given in the pueblo extra as a list of images, each
 * opening a web page when tapped. onCreate shows a progress dialog and starts TareaSegundoPlano.
 * Its background step opens a connection, runs getPatrocinadores, decrypts each row into
 * itemsLista and closes the connection. Its UI-thread step binds the list, dismisses the dialog
 * and reports a failed connection or an empty result. itemsLista and conectado are written on the
 * background thread and read in onPostExecute after it finishes.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class Patrocinadores extends AppCompatActivity {

    String pueblo;
    private OperacionesBBDD datos;
    private ArrayList<FilaListaPatrocinadores> itemsLista;
    private boolean conectado;
    private ProgressDialog progreso;
    ListView listaPatrocinadores;
    private Activity estaActividad;
    AdaptadorListaPatrocinadores adapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patrocinadores);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarPatrocinadores);
        setSupportActionBar(toolbar);


        // The launching intent must carry a pueblo extra; with no extras at all, getExtras returns
        // null and this line throws.
        pueblo = getIntent().getExtras().getString("pueblo");

        estaActividad = this;
        itemsLista = new ArrayList<FilaListaPatrocinadores>();
        datos = new OperacionesBBDD();
        conectado = false;

        listaPatrocinadores =(ListView)findViewById(R.id.listaPatrocinadores);

        lanzarProgreso();

        TareaSegundoPlano tarea = new TareaSegundoPlano();
        tarea.execute();

    }



    public void lanzarProgreso()
    {
        progreso = ProgressDialog.show(Patrocinadores.this, "Cargando...",
                "Espere unos segundos...", true,false);
    }



    /**
     * Every failure leaves conectado false. A SQLException while reading is caught here. A null
     * cnn or a null ResultSet instead throws NullPointerException out of this method, after
     * finally has closed the connection, and doInBackground catches it.
     */
    private ArrayList<FilaListaPatrocinadores> obtenerPatrocinadores() {

        itemsLista.clear();

        conectado = datos.abrirConexion();
        ResultSet resultado = datos.getPatrocinadores(pueblo);

        try {

            while (resultado.next()) {
                // The columns are stored encrypted, so each is decrypted before the row is built.
                // A null column makes decrypt throw, which also ends in doInBackground's catch.
                String urlfoto = decrypt(resultado.getString("urlimagen"));
                String urlReportaje = decrypt(resultado.getString("urldestino"));
                String nombre = decrypt(resultado.getString("empresa"));

                FilaListaPatrocinadores item = new FilaListaPatrocinadores(urlfoto, urlReportaje, nombre);

                itemsLista.add(item);

            }
        } catch (SQLException e) {
            conectado = false;
        }
        finally
        {
            datos.cerrarConexion();
        }

        return itemsLista;
    }




    /**
     * Shown when the connection worked but no sponsor rows came back.
     */
    public void aviso()
    {
        Context context = getApplicationContext();
        CharSequence text = "No hay Empresas para mostrar";
        int duration =Toast.LENGTH_SHORT;
        Toast toast1 = Toast.makeText(context, text, duration);
        toast1.show();
    }


    /**
     * Modal dialog with a single OK button; setCancelable(false) keeps the back key from
     * dismissing it.
     */
    public void aviso2(String titulo, String mensaje)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(mensaje).setTitle(titulo).setCancelable(false).setNeutralButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }
        );
        AlertDialog alert = builder.create();
        alert.show();
    }



    @Override
    public void onBackPressed() {
        datos=null;
        finish();
    }



    public static String encrypt(String plain) {
        String key =  "PEPITOGRILLO";
        char[] plainChars = plain.toCharArray();
        char[] keyChars = key.toCharArray();
        String crypt = "";
        for( int i = 0; i < plainChars.length; i++ ) {
            char tmp;
            if(plainChars[i]!=' '){
                tmp = (char)(plainChars[i] + keyChars[i%keyChars.length]);
            }else{
                tmp=' ';
            }
            crypt += tmp;
        }
        return crypt;
    }


    // Desencriptado: texto desencriptado = texto encriptado - clave
    public static String decrypt( String crypted ) {
        String key =  "PEPITOGRILLO";
        char[] cryptChars = crypted.toCharArray();
        char[] keyChars = key.toCharArray();
        String plain = "";
        for( int i = 0; i < cryptChars.length; i++ ) {
            char tmp;
            if(cryptChars[i]!=' '){
                tmp = (char)(cryptChars[i] - keyChars[i%keyChars.length]);
            }else{
                tmp=' ';
            }
            plain += tmp;
        }
        return plain;
    }






/**
 * Inner, non-static adapter, so the unqualified startActivity and getApplicationContext calls
 * reach the enclosing Patrocinadores activity. It keeps the list reference it is given.
 */
class AdaptadorListaPatrocinadores extends BaseAdapter {


    protected Activity activity;
    protected ArrayList<FilaListaPatrocinadores> items;

    public AdaptadorListaPatrocinadores(Activity activity, ArrayList<FilaListaPatrocinadores> items) {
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

    /**
     * Every row reports id 0, so rows are told apart only by position.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View contentView, ViewGroup parent) {

        View vi = contentView;

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A new row is inflated only when no recycled view is passed in. A recycled view still
        // carries the previous row's image and listener, and the code below replaces both.
        if (contentView == null) vi = inflater.inflate(R.layout.fila_lista_patrocinadores, null);

        final FilaListaPatrocinadores item = items.get(position);



            ImageView imageView = (ImageView) vi.findViewById(R.id.grid_image);
        // Tapping the image opens the row's destination URL in whatever app handles ACTION_VIEW
        // for it.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri uri =
                        Uri.parse(item.getUrlReportaje());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);

            }
        });


            // A non-empty URL removes any placeholder background and loads through Glide. An empty
            // URL clears any Glide load on this possibly recycled view and shows the informacion
            // drawable instead.
            if(!item.getUrlFoto().equals(""))
            {
                imageView.setBackgroundResource(0);
                Glide.with(getApplicationContext()).load(item.getUrlFoto()).crossFade().centerCrop().fitCenter().into(imageView);
            } else {
                Glide.clear(imageView);
                imageView.setBackgroundResource(R.drawable.informacion);
            }

        return vi;
    }

}




        /**
         * Catches every exception from the load, so a failure reaches onPostExecute as conectado
         * false instead of ending the task abnormally.
         */
        public class TareaSegundoPlano extends AsyncTask<Void, Void, Void> {


            @Override
            protected Void doInBackground(Void... params) {


                try {
                    Thread.sleep(500);
                    itemsLista = obtenerPatrocinadores();
                } catch (Exception e) {
                    conectado = false;
                    e.printStackTrace();
                }


                return null;
            }


            /**
             * Runs on the UI thread after doInBackground. The adapter is set even after a failure,
             * so the list shows any rows added before the error. The connection error takes
             * priority over the empty-list notice.
             */
            protected void onPostExecute(Void result) {
                adapter = new AdaptadorListaPatrocinadores(estaActividad, itemsLista);
                listaPatrocinadores.setAdapter(adapter);
                progreso.dismiss();
                if (conectado == false) {
                    aviso2("Error de conexión", "Error al conectar con el servidor");
                } else {

                    if (itemsLista.isEmpty()) {
                        aviso();
                    }
                }

            }

        }

}
