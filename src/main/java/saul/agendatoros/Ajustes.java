/*
 * Lets the user register a user name once and locks the screen after that. onCreate reads
 * "usuario" from the private "preferencias" store and, if it is present, shows it with the field
 * and button disabled. The button checks that the field is not empty, shows a progress dialog and
 * starts TareaSegundoPlano. That task calls registrarUsuario through OperacionesBBDD.
 * onPostExecute shows the server's message; on the exact success text it disables the controls and
 * saves the name, otherwise it clears the field.
 */
package saul.agendatoros;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Pantalla de Ajustes para que el usuario se registre.
 */
public class Ajustes extends AppCompatActivity {

    SharedPreferences preferencias;
    TextView nombreUsuario;
    Button btnRegistrar;
    private OperacionesBBDD datos;
    private ProgressDialog progreso;
    /**
     * Set on the background thread from abrirConexion and read in onPostExecute to choose the
     * error dialog.
     */
    private boolean conectado;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ajustes);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarAjustes);
        setSupportActionBar(toolbar);

        datos = new OperacionesBBDD();
        conectado = false;

        nombreUsuario = (TextView) findViewById(R.id.nombreusuarioAjustes);

        btnRegistrar = (Button) findViewById(R.id.registrarAjustes);
        btnRegistrar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                registrar();
            }

        });

        obtenerUsuario();
    }

    /**
     * Compruabar si existe usuario registrado
     */
    private void obtenerUsuario() {
        preferencias = getSharedPreferences("preferencias", Context.MODE_PRIVATE);
        String usuario = preferencias.getString("usuario", "");
        // An empty default means no one is registered, so the field and button stay enabled.
        if (!usuario.equals("")) {
            nombreUsuario.setText(usuario);
            nombreUsuario.setEnabled(false);
            btnRegistrar.setEnabled(false);
        }
    }

    /**
     * Registrar nuevo usuario
     * @return String con el mensaje de registro de usuario
     */
    private String registrarUsuario() {

        // The connection result is recorded, but registration is attempted and the connection
        // closed either way.
        conectado = datos.abrirConexion();
        String resultado = datos.registrarUsuario(nombreUsuario.getText().toString());
        datos.cerrarConexion();

        return resultado;
    }

    /**
     * Check para registrar usuario
     */
    private void registrar() {
        // Clears the previous error before the check runs again.
        nombreUsuario.setError(null);
        String valor = nombreUsuario.getText().toString();
        if (TextUtils.isEmpty(valor)) {
            nombreUsuario.setError("Introduce un nombre de usuario");
            nombreUsuario.requestFocus();
        } else {
            // The dialog must exist before the task starts, since onPostExecute dismisses it.
            lanzarProgreso();
            new TareaSegundoPlano().execute();
        }
    }

    /**
     * Guardar el usuario registrado en las sharedpreferences utilizadas por esta app para guardar información
     */
    private void guardarUsuarioPreferencias() {
        preferencias = getSharedPreferences("preferencias", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferencias.edit();
        editor.putString("usuario", nombreUsuario.getText().toString());
        // apply writes in the background without blocking the UI thread.
        editor.apply();
    }

    public void lanzarProgreso() {
        // Not cancelable, so the user cannot close it while registration is pending.
        progreso = ProgressDialog.show(this, "Enviando...", "Espere unos segundos...", true, false);
    }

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

    @Override
    public void onBackPressed() {
        datos = null;
        finish();
    }

    /**
     * Programa a ejecutar en un hilo secundario.
     * Registra el usuario.
     */
    public class TareaSegundoPlano extends AsyncTask<Void, Void, Void> {

        /**
         * Stays empty if the task throws before a result is assigned.
         */
        private String resultadoRegistro = "";

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Waits 1200 ms, then registers off the UI thread.
                Thread.sleep(1200);
                resultadoRegistro = registrarUsuario();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            progreso.dismiss();

            if (!conectado) {
                aviso2("Error de conexión", "Error al conectar con el servidor");
            } else {
                aviso2("Mensaje", resultadoRegistro);
                // Success is recognised only by this exact returned text; any other message counts
                // as failure and empties the field.
                if (resultadoRegistro.equals("Registro de usuario correcto")) {
                    nombreUsuario.setEnabled(false);
                    btnRegistrar.setEnabled(false);
                    // Saving the name makes obtenerUsuario lock the screen the next time it opens.
                    guardarUsuarioPreferencias();
                } else {
                    nombreUsuario.setText("");
                }
            }
        }
    }
}
