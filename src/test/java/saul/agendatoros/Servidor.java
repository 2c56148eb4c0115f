package saul.agendatoros;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.TextView;

import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/** Ayudas de las pruebas: filas en el PostgreSQL local y espera de las tareas en segundo plano. */
final class Servidor {

    private Servidor() {
    }

    private static Connection conexion(String base) throws SQLException {
        return DriverManager.getConnection("jdbc:postgresql://localhost:5432/" + base, "postgres", "<DB_PASSWORD>");
    }

    /** Sentencia con sus valores; los textos van cifrados, como en el servidor real. */
    private static PreparedStatement preparar(Connection c, String sql, Object... valores) throws SQLException {
        PreparedStatement st = c.prepareStatement(sql);
        for (int i = 0; i < valores.length; i++) {
            Object v = valores[i];
            st.setObject(i + 1, v instanceof String ? OperacionesBBDD.encrypt((String) v) : v);
        }
        return st;
    }

    static void sql(String sql, Object... valores) throws SQLException {
        try (Connection c = conexion("ENCIERROS"); PreparedStatement st = preparar(c, sql, valores)) {
            st.executeUpdate();
        }
    }

    /** Primera columna de la primera fila de una consulta. */
    static Object valor(String sql, Object... valores) throws SQLException {
        try (Connection c = conexion("ENCIERROS"); ResultSet rs = preparar(c, sql, valores).executeQuery()) {
            return rs.next() ? rs.getObject(1) : null;
        }
    }

    /** Sin conexiones a ENCIERROS, como sin red; se cambia desde la base postgres. */
    static void conexiones(boolean permitidas) throws SQLException {
        try (Connection c = conexion("postgres")) {
            c.createStatement().execute("ALTER DATABASE \"ENCIERROS\" ALLOW_CONNECTIONS " + permitidas);
        }
    }

    /** Las tareas en segundo plano que se lancen desde ahora esperan a correr(). */
    static PausedExecutorService pausar() {
        PausedExecutorService tareas = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(tareas);
        return tareas;
    }

    /** Corre las tareas lanzadas, sin entregar aún su resultado a la pantalla. */
    static void correr(PausedExecutorService tareas) {
        shadowOf(Looper.getMainLooper()).idle();
        tareas.runAll();
    }

    static void vaciar() throws SQLException {
        sql("TRUNCATE \"PUNTUACIONES\", \"EVENTOS\", \"USUARIOS\", \"REPORTAJES\", \"PATROCINADORES\"");
    }

    static void evento(int id, String pueblo, String fecha, String tipo, String estado, String zona,
                       boolean votacionactiva) throws SQLException {
        sql("INSERT INTO \"EVENTOS\" VALUES (?, ?, ?, '18:00', ?, ?, ?, ?, ?, ?, ?)", id, pueblo,
                java.sql.Date.valueOf(fecha), tipo, "Información de " + pueblo, estado,
                "http://localhost/cartel" + id + ".jpg", zona, votacionactiva, java.sql.Date.valueOf("2099-01-31"));
    }

    /** El texto de la vista idTexto de cada fila de la lista, cada uno seguido de ";". */
    static String textos(AbsListView lista, int idTexto) {
        StringBuilder textos = new StringBuilder();
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            textos.append(((TextView) lista.getAdapter().getView(i, null, lista).findViewById(idTexto)).getText()).append(";");
        }
        return textos.toString();
    }

    /** Espera a que se cierren los diálogos de progreso: las tareas en segundo plano han terminado. */
    static void esperar() throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean cargando = false;
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                cargando |= d instanceof ProgressDialog && d.isShowing();
            }
            if (!cargando) {
                return;
            }
            Thread.sleep(50);
        }
        fail("La tarea en segundo plano no ha terminado");
    }
}
