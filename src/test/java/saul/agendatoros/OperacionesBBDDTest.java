/*
 * Tests OperacionesBBDD directly. It checks that the Recortes queries separate pending, past and
 * all events, and that each screen class's encrypt and decrypt agree with those of
 * OperacionesBBDD. It also checks that failures other than a duplicate key give generic error
 * messages. pueblos decrypts the pueblo column of each result row, because town names are stored
 * encrypted.
 */
package saul.agendatoros;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.sql.ResultSet;

@RunWith(RobolectricTestRunner.class)
public class OperacionesBBDDTest {

    private static String pueblos(ResultSet resultado) throws Exception {
        StringBuilder pueblos = new StringBuilder();
        while (resultado.next()) {
            pueblos.append(OperacionesBBDD.decrypt(resultado.getString("pueblo"))).append(";");
        }
        return pueblos.toString();
    }

    @Test
    public void recortesPendientesPasadosYTodos() throws Exception {
        Servidor.vaciar();
        Servidor.evento(1, "Sacedón", "2099-08-11", "Recortes", "Pendiente de celebrar", "GUADALAJARA", false);
        Servidor.evento(2, "Tendilla", "2020-08-11", "Recortes", "Celebrado", "GUADALAJARA", false);
        Servidor.evento(3, "Brihuega", "2099-08-10", "Encierro por las calles", "Pendiente de celebrar", "GUADALAJARA", false);
        OperacionesBBDD datos = new OperacionesBBDD();
        datos.abrirConexion();
        try {
            assertEquals("Sacedón;", pueblos(datos.getEventosRecortesPendientes()));
            assertEquals("Tendilla;", pueblos(datos.getEventosRecortesPasados()));
            // Only the two Recortes events are returned, leaving out Brihuega's street run, with
            // the past event first.
            assertEquals("Tendilla;Sacedón;", pueblos(datos.getEventosRecortesTodos()));
        } finally {
            datos.cerrarConexion();
        }
    }

    @Test
    public void todasLasClasesCifranConLaClaveDelServidor() throws Exception {
        String texto = "Pendiente de celebrar en Sacedón";
        Class<?>[] clases = {Agenda.class, Encierro.class, ListaCalles.class, ListaCampo.class, Patrocinadores.class,
                Puntuaciones.class, Puntuar.class, Reportajes.class};
        for (Class<?> clase : clases) {
            // Each class is reached by reflection through static encrypt and decrypt methods that
            // take a String. A class lacking either method fails with NoSuchMethodException, and
            // invoke(null, ...) requires the methods to be static.
            assertEquals(clase.getSimpleName(), OperacionesBBDD.encrypt(texto), clase.getMethod("encrypt", String.class).invoke(null, texto));
            assertEquals(clase.getSimpleName(), texto, clase.getMethod("decrypt", String.class).invoke(null, OperacionesBBDD.encrypt(texto)));
        }
    }

    @Test
    public void unFalloQueNoEsUnaClaveRepetidaNoSeDaPorVotoRepetidoNiNombreOcupado() throws Exception {
        Servidor.vaciar();
        OperacionesBBDD datos = new OperacionesBBDD();
        datos.abrirConexion();
        // Un evento que ya no existe
        assertEquals("Error! No se pudo enviar el voto.", datos.enviarPuntuacion(9, "pepe", 3));
        // La conexión se ha perdido
        datos.cerrarConexion();
        // Registering on a closed connection must give the generic registration error, not the
        // name-taken message.
        assertEquals("Error! No se pudo registrar el usuario.", datos.registrarUsuario("pepe"));
    }
}
