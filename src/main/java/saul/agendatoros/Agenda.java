/*
 * Shows a month calendar and the list of events for the selected day, with each day's events read
 * from the database. At start, on a day click, on "refresh" and on "today", a blocking progress
 * dialog opens and a TareaSegundoPlano runs. The task reads the events for fechaSeleccionada
 * through OperacionesBBDD and decrypts their text columns. On the first load that connects, it
 * also fetches the days with pending events so they can be marked on the calendar. onPostExecute
 * binds the list, closes the dialog and reports a connection error or an empty day. Tapping a row
 * or its image opens Encierro with the event's id and pueblo.
 */
package saul.agendatoros;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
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
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.github.sundeepk.compactcalendarview.CompactCalendarView;
import com.github.sundeepk.compactcalendarview.domain.Event;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Pantalla agenda
 */
public class Agenda extends AppCompatActivity {

    CompactCalendarView compactCalendar;
    /**
     * Month-and-year pattern in the device locale, used for the header both at start and on each
     * month scroll.
     */
    private SimpleDateFormat dateFormatMonth = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
    TextView nombreMes;
    ListView listaEventos;

    AdaptadorListaCalendario adapter;
    private ArrayList<FilaListaCalendario> itemsLista;
    private Activity estaActividad;
    /**
     * Set true once the green day markers have been added, so later loads neither fetch nor add
     * them again.
     */
    private boolean eventosSituados;

    /**
     * Date in yyyy-MM-dd form that is passed to getEventos; it starts as today and is changed by a
     * day click or by volverHoy.
     */
    String fechaSeleccionada;

    private OperacionesBBDD datos;
    private ArrayList<Event> diasConEventos;
    private ProgressDialog progreso;
    /**
     * Written on the background thread from abrirConexion and cleared when a query or the task
     * throws; onPostExecute reads it to choose between the error dialog and the normal result.
     */
    private boolean conectado;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agenda);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarCalendario);
        setSupportActionBar(toolbar);

        estaActividad = this;
        itemsLista = new ArrayList<>();
        diasConEventos = new ArrayList<>();
        datos = new OperacionesBBDD();
        conectado = false;
        eventosSituados = false;

        // Starting on today's date makes the first load list today's events.
        fechaSeleccionada = getFechaHoy();

        compactCalendar = (CompactCalendarView) findViewById(R.id.compactcalendar_view);
        nombreMes = (TextView) findViewById(R.id.nomreMes);
        nombreMes.setText(dateFormatMonth.format(compactCalendar.getFirstDayOfCurrentMonth()));
        compactCalendar.setUseThreeLetterAbbreviation(true);
        compactCalendar.shouldSelectFirstDayOfMonthOnScroll(false); //Para que no seleccione día 1 de cada mes
        compactCalendar.setFirstDayOfWeek(Calendar.MONDAY);
        compactCalendar.setCurrentSelectedDayTextColor(Color.WHITE);
        compactCalendar.setListener(new CompactCalendarView.CompactCalendarViewListener() {
            @Override
            public void onDayClick(Date dateClicked) {

                //Seleccionar nueva fecha en el calendario:
                SimpleDateFormat sdf =  new SimpleDateFormat("yyyy-MM-dd");  //yyyy-MM-dd  //2016-05-11
                // Uses the same pattern as getFechaHoy, so aviso can compare the two strings; a
                // click on 11 May 2016 gives "2016-05-11".
                fechaSeleccionada = sdf.format(dateClicked);

                // The dialog must exist before the task starts because onPostExecute dismisses
                // whatever progreso refers to.
                lanzarProgreso();
                new TareaSegundoPlano().execute();
            }

            @Override
            public void onMonthScroll(Date firstDayOfNewMonth) {
                nombreMes.setText(dateFormatMonth.format(firstDayOfNewMonth));
            }
        });

        listaEventos = (ListView) findViewById(R.id.listaCalendario);
        listaEventos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                Intent navegacion = new Intent();
                navegacion.setClass(Agenda.this, Encierro.class);
                // position indexes itemsLista, the same list handed to the adapter in
                // onPostExecute, so it matches the tapped row.
                navegacion.putExtra("id", itemsLista.get(position).getIdentificador());
                navegacion.putExtra("pueblo", itemsLista.get(position).getPueblo());
                startActivity(navegacion);
            }
        });

        AdView adView = (AdView) findViewById(R.id.bannerCalendario);
        AdRequest adRequest = new AdRequest.Builder()
                .setRequestAgent("android_studio:ad_template").build();
        adView.loadAd(adRequest);

        // Initial load of the selected day's events and, on success, the calendar markers.
        lanzarProgreso();
        new TareaSegundoPlano().execute();
    }

    public void lanzarProgreso() {
        // Indeterminate and not cancelable (last argument false), so the user cannot close it
        // while the task runs; the reference is kept for onPostExecute.
        progreso = ProgressDialog.show(this, "Cargando...", "Espere unos segundos...", true, false);
    }

    /**
     * Obtener fecha actual del sistema en que se ejecuta
     * @return String con la fecha actual
     */
    private String getFechaHoy() {

        // Current system time in the default time zone, formatted like the dates sent to the
        // database.
        Calendar cal = new GregorianCalendar();
        Date date = cal.getTime();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String formatteDate = df.format(date);

        return formatteDate;
    }

    /**
     * Obtener eventos de la fecha seleccionada
     * @return ArrayList<FilaListaCalendario> con los datos de los eventos
     */
    private ArrayList<FilaListaCalendario> obtenerEventos() {

        // A new list on each call, so the current adapter keeps its old list until onPostExecute
        // replaces the adapter.
        itemsLista = new ArrayList<>();
        // The connection result is recorded, but getEventos is called whether or not the
        // connection opened.
        conectado = datos.abrirConexion();
        ResultSet resultado = datos.getEventos(fechaSeleccionada);

        try {
            while (resultado.next()) {

                int identificador = resultado.getInt("id");
                // pueblo, tipo and urlfoto are stored encrypted and reversed with decrypt; id and
                // hora are used as read.
                String pueblo = decrypt(resultado.getString("pueblo"));
                String hora = resultado.getString("hora");
                String tipo  = decrypt(resultado.getString("tipo"));
                String urlfoto = resultado.getString("urlfoto");
                // A null photo URL becomes an empty string, which getView treats as "no photo".
                urlfoto = (urlfoto == null) ? "" : decrypt(urlfoto);

                FilaListaCalendario item = new FilaListaCalendario(identificador, pueblo, hora, tipo, urlfoto);
                itemsLista.add(item);
            }

        } catch (SQLException sqlEx) {
            conectado = false;
        } finally {
            // The connection is closed whether the loop completes or throws.
            datos.cerrarConexion();
        }
        return itemsLista;
    }

    /**
     * Obtener los días con eventos pendientes
     * @return  ArrayList<Event> de eventos
     */
    private ArrayList<Event> obtenerDiasEventos() {

        // Clears the shared list in place before refilling it from the pending-days query.
        diasConEventos.clear();
        conectado = datos.abrirConexion();
        ResultSet resultado = datos.getDiasEventosPendientes();

        SimpleDateFormat formatoDelTexto = new SimpleDateFormat("yyyy-MM-dd");
        try {

            while (resultado.next()) {

                // Concatenation turns the SQL date into its yyyy-MM-dd text, which is then parsed
                // back; a null date gives "null", which fails to parse, and that row is skipped by
                // the empty catch.
                String fechastr = ""+resultado.getDate("fecha");

            try {
                Date fecha = formatoDelTexto.parse(fechastr);

                // One green marker at the start of that day in the default time zone.
                Event evento = new Event(Color.GREEN, fecha.getTime());
                diasConEventos.add(evento);

            } catch (Exception ex) {
            }
            }

        } catch (SQLException sqlEx) {
            conectado = false;
        } finally {
            datos.cerrarConexion();
        }
        return diasConEventos;
    }

    /**
     * Mostrar aviso al usuario cuando no hay eventos en la fecha seleccionada
     */
    public void aviso() {
        Toast toast1;
        // Comparing with today's string chooses between the two messages.
        if (fechaSeleccionada.equals(getFechaHoy())) {
            toast1 =  Toast.makeText(getApplicationContext(),
                "No hay eventos para hoy", Toast.LENGTH_SHORT);
        } else {
            toast1 =  Toast.makeText(getApplicationContext(),
                "No hay eventos para el día seleccionado", Toast.LENGTH_SHORT);
        }

        toast1.show();
    }

    /**
     * Modal dialog that back cannot dismiss; only OK closes it.
     */
    public void aviso2(String titulo, String mensaje) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(mensaje)
                .setTitle(titulo)
                .setCancelable(false)
                .setNeutralButton("OK",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Binds FilaListaCalendario rows from the list given at construction; item ids are not used,
     * so getItemId returns 0 for every row.
     */
    class AdaptadorListaCalendario extends BaseAdapter {

        protected Activity activity;
        protected ArrayList<FilaListaCalendario> items;

        public AdaptadorListaCalendario(Activity activity, ArrayList<FilaListaCalendario> items){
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
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View vi = convertView;

            // Reuses a recycled row view and inflates a new one only when none is offered.
            if (convertView == null) {
                LayoutInflater inf = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                vi = inf.inflate(R.layout.fila_lista_calendario, null);
            }

            FilaListaCalendario item = items.get(position);

            TextView nombre = (TextView) vi.findViewById(R.id.nombre);
            nombre.setText(item.getPueblo());

            TextView hora = (TextView) vi.findViewById(R.id.hora);
            hora.setText(""+item.getHora());

            TextView tipo = (TextView) vi.findViewById(R.id.tipo);
            tipo.setText(""+item.getTipo());

            ImageView informacion = (ImageView) vi.findViewById(R.id.informacion_agenda);
            // Gives the image the same navigation as a row click; the listener is set on every
            // bind, so a recycled view always opens its current position.
            informacion.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent navegacion = new Intent();
                    navegacion.setClass(Agenda.this, Encierro.class);
                    navegacion.putExtra("id", itemsLista.get(position).getIdentificador());
                    navegacion.putExtra("pueblo", itemsLista.get(position).getPueblo());
                    startActivity(navegacion);
                }

            });

            // The default icon is set first, so a recycled row that last showed a photo gets it
            // back when it has none.
            informacion.setBackgroundResource(R.drawable.informacion);
            //Si existe foto del pueblo mostrarla:
            if (!item.getUrlfoto().equals("")) {
                // Removes the icon background so it does not show behind the loaded photo.
                informacion.setBackgroundResource(0);
                Glide.with(getApplicationContext()).load(item.getUrlfoto())
                        .crossFade()
                        .centerCrop()
                        .fitCenter()
                        .into(informacion);
            } else {
                // Cancels any load still aimed at this recycled view, so an earlier row's photo
                // does not appear here.
                Glide.clear(informacion);
            }

            return vi;
        }
    }

    /**
     * Programa a ejecutar en un hilo secundario.
     * Lee los datos de los eventos.
     */
    public class TareaSegundoPlano extends AsyncTask<Void, Void, Void> {

        /**
         * Runs off the UI thread after a 500 ms pause and fills the shared fields that
         * onPostExecute reads.
         */
        @Override
        protected Void doInBackground(Void... params) {
            try {
                Thread.sleep(500);
                itemsLista = obtenerEventos();
                // Pending days are fetched only while markers are not yet placed and the events
                // query connected.
                if (!eventosSituados && conectado) diasConEventos = obtenerDiasEventos();
            } catch (Exception e) {
                conectado = false;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            adapter = new AdaptadorListaCalendario(estaActividad, itemsLista);
            listaEventos.setAdapter(adapter);

            // Markers are added only once; the calendar is then moved to today.
            if (!eventosSituados && conectado) {
                compactCalendar.addEvents(diasConEventos);
                compactCalendar.setCurrentDate(new Date());
                eventosSituados = true; //Para hacersolo una vez
            }

            // The progress dialog closes before any message is shown.
            progreso.dismiss();

            // A connection error takes precedence, so the "no events" toast appears only for a
            // connected empty result.
            if (!conectado) aviso2("Error de conexión", "Error al conectar con el servidor");
            else if (itemsLista.isEmpty()) aviso();
        }
    }

    @Override
    public void onBackPressed() {
        // Drops the OperacionesBBDD reference before the activity finishes.
        datos = null;
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_agenda, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        switch(id){
            case R.id.menu_agenda_actualizar:
                //Lanzamos el programa background para que lea los eventos de la fecha seleccionada
                actualizar();
                break;
            case R.id.menu_agenda_hoy:
                volverHoy();
                break;
            default:
                break;
        }

        // Selected items are still passed to the superclass after handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Actualizar datos de eventos en el listview
     */
    public void actualizar() {
        lanzarProgreso();
        new TareaSegundoPlano().execute();
    }

    /**
     * Elegir el día de hoy de calendario y sus eventos en el listview
     */
    public void volverHoy() {
        // Moves the calendar selection and the query date to today together, so the list matches
        // the highlighted day.
        compactCalendar.setCurrentDate(new Date());
        fechaSeleccionada = getFechaHoy();
        lanzarProgreso();
        new TareaSegundoPlano().execute();
    }

    /***************************************************************
     * Utils
     */

    /**
     * Encriptar una cadena o String mediante una clave interna
     * @param plain con el String a encriptar
     * @return String encriptado
     */
    public static String encrypt(String plain) {
        // Shifts each non-space character up by the key character at index i modulo the key length
        // of 12 and leaves spaces unchanged; index 13 uses key index 1.
        String key = "PEPITOGRILLO";
        char[] plainChars=plain.toCharArray();
        char[] keyChars=key.toCharArray();
        String crypt="";
        for(int i=0; i<plainChars.length; i++) {
            char temp;
            if (plainChars[i] != ' ') {
                temp=(char)(plainChars[i]+keyChars[i%keyChars.length]);
            } else {
                temp = ' ';
            }
            crypt+=temp;
        }
        return crypt;
    }

    /**
     * Decrioptar un String encripatedo, con la misma clave del encriptado
     * @param crypted String encriptado
     * @return String con los caracteres desencriptados
     */
    public static String decrypt(String crypted){
        // Reverses encrypt by subtracting the same key character at the same index; a space in the
        // input always comes out as a space.
        String key = "PEPITOGRILLO";
        char[] cryptChars=crypted.toCharArray();
        char[] keyChars=key.toCharArray();
        String plain="";
        for(int i=0; i< cryptChars.length; i++){
            char temp;
            if (cryptChars[i] != ' ') {
                temp=(char)(cryptChars[i]-keyChars[i%keyChars.length]);
            } else {
                temp = ' ';
            }
            plain+=temp;
        }
        return plain;
    }

}
