/*
 * Wraps one JDBC connection to a PostgreSQL database and runs the app's read queries and its two
 * inserts on it. Callers open the connection with abrirConexion, call query methods, read each
 * returned ResultSet, then call cerrarConexion; every query goes through the shared cnn field, so
 * it must be open first. Event types, states, zones, towns and user names are matched in encrypted
 * form: constants and caller values pass through encrypt before reaching SQL, and callers turn
 * fetched text back with decrypt. Read methods print any SQLException and return null instead of
 * throwing.
 */
package saul.agendatoros;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class OperacionesBBDD {


    /**
     * Shared by every query method and null until abrirConexion succeeds; a query run while it is
     * null throws NullPointerException, which the query methods do not catch because they only
     * catch SQLException.
     */
    private Connection cnn = null;
    /**
     * Holds the result of the last abrirConexion; cerrarConexion does not reset it, so after
     * closing it still reports true.
     */
    private boolean conectado;

    //Direccion IP del servidor de BBDD
    String direccionIP = System.getProperty("agendatoros.servidor", "db.agendatoros.example");
    String puerto = "5432";
    String nombreBD = "ENCIERROS";
    /**
     * Built once when the object is constructed, from the system property read above, so changing
     * agendatoros.servidor later does not affect an existing instance.
     */
    String rutaCompleta = "jdbc:postgresql://"+direccionIP+":"+puerto+"/"+nombreBD;
    String user =  "usuarios";
    String pass;

    /**
     * Field initializers run before the constructor body, so the user assigned here replaces the
     * one set in the field declaration.
     */
    public OperacionesBBDD()
    {
        user =  "postgres";
        pass = "<DB_PASSWORD>";
    }



    /**
     * Any failure, such as a missing driver or an unreachable server, is swallowed and reported
     * only through the false return value and conectado.
     */
    public boolean abrirConexion() {

        conectado = false;
        try {
            // Class.forName loads the driver class so DriverManager can find a driver for the
            // jdbc:postgresql URL in getConnection.
            Class.forName("org.postgresql.Driver");
            cnn  = DriverManager.getConnection(rutaCompleta,user,pass);
            conectado = true;
        } catch (Exception e) {
            conectado = false;
        }
        return conectado;
    }

    /**
     * Errors on close are ignored. Closing a JDBC connection also closes the statements and result
     * sets made on it, so any ResultSet returned earlier must be read before this call.
     */
    public void cerrarConexion() {

        try {
            if (cnn != null) cnn.close();
        } catch (SQLException e) {
        }
    }

    public boolean getConectado()
    {
        return conectado;
    }


    /**
     * Returns the events on the given day except those of type Recortes, ordered by hour. Unlike
     * type, the fecha value is compared as given and is not encrypted.
     */
    public ResultSet getEventos(String fecha)
    {
        ResultSet rsDatos = null;
        try {
            // Se duplican las comillas simples para que la fecha no pueda alterar la consulta
            String fechaSegura = (fecha == null) ? null : fecha.replace("'", "''");
            String sql = "SELECT id, pueblo, fecha, hora, tipo, urlfoto FROM \"EVENTOS\" WHERE fecha = '"+ fechaSegura +"' AND tipo != '"+ encrypt("Recortes")+"' ORDER BY hora";
            Statement st = cnn.createStatement();
            rsDatos = st.executeQuery(sql);
        } catch (SQLException ex) {
            System.out.println(ex);
        }
        return rsDatos;
    }



    /**
     * Fetches the detail columns of one event, selected by its numeric id.
     */
    public ResultSet getDatosEvento(int id)
    {
        ResultSet rsDatos = null;
        try {
            String sql = "SELECT fecha, hora, tipo, informacion, estado, urlfoto FROM \"EVENTOS\" WHERE id = "+ id;

            Statement st = cnn.createStatement();
            rsDatos = st.executeQuery(sql);
        } catch (SQLException ex) {
            System.out.println(ex);
        }
        return rsDatos;
    }


    /**
     * Field runs (type Encierro por el campo) still pending in the given zone, earliest date and
     * hour first. The zone is encrypted and bound as a parameter, while the constant type and
     * state are encrypted and written into the SQL text.
     */
    public ResultSet getEventosCampoPendientes(String zona)
    {
        ResultSet rsDatos = null;
        try {
            String sql = "SELECT id, pueblo, fecha, hora, urlfoto FROM \"EVENTOS\" WHERE tipo = '"+ encrypt("Encierro por el campo")+"' AND estado = '"+ encrypt("Pendiente de celebrar")+"' AND zona = ? ORDER BY fecha, hora";
            PreparedStatement st = cnn.prepareStatement(sql);
            st.setString(1, encrypt(zona));
            rsDatos = st.executeQuery();
        } catch (SQLException ex) {
            System.out.println(ex);
        }
        return rsDatos;
    }

    /**
     * Same filter as getEventosCampoPendientes, but for events whose state is Celebrado.
     */
    public ResultSet getEventosCampoPasados(String zona)
    {
        ResultSet rsDatos = null;
        try {
            String sql = "SELECT id, pueblo, fecha, hora, urlfoto FROM \"EVENTOS\" WHERE tipo = '"+ encrypt("Encierro por el campo")+"' AND estado = '"+ encrypt("Celebrado")+"' AND zona = ? ORDER BY fecha, hora";
            PreparedStatement st = cnn.prepareStatement(sql);
            st.setString(1, encrypt(zona));
            rsDatos = st.executeQuery();
        } catch (SQLException ex) {
            System.out.println(ex);
        }
        return rsDatos;
    }

    /**
     * Field runs in the zone in any state.
     */
    public ResultSet getEventosCampoTodos(String zona)
    {
        ResultSet rsDatos = null;
        try {
            String sql = "SELECT id, pueblo, fecha, hora, urlfoto FROM \"EVENTOS\" WHERE tipo = '"+encrypt("Encierro por el campo")+"' AND zona = ? ORDER BY fecha, hora";
            PreparedStatement st = cnn.prepareStatement(sql);
            st.setString(1, encrypt(zona));
            rsDatos = st.executeQuery();
        } catch (SQLException ex) {
            System.out.println(ex);
        }
        return rsDatos;
    }




    /**
     * Street events: every type other than field runs and Recortes, still pending, in the zone.
     * Rows whose tipo is NULL are also left out, because SQL's != yields unknown for NULL.
     */
    public ResultSet getEventosCallesPendientes(String zona)
    {
        ResultSet rsDatos = null;
        try {
            String sql = "SELECT id, pueblo, fecha, hora, urlfoto FROM \"EVENTOS\" WHERE tipo != '"+ encrypt("Encierro por el campo")+"' AND tipo != '" + encrypt("Recortes") + "' AND estado = '"+ encrypt("Pendiente de celebrar")+"' AND zona = ? ORDER BY fecha, hora";
            PreparedStatement st = cnn.prepareStatement(sql);
            st.setString(1, encrypt(zona));
            rsDatos = st.executeQuery();
        } catch (SQLException ex) {
            System.out.println(ex);
        }
        return rsDatos;
    }

    /**
     * Street events already Celebrado in the zone, with the same two type exclusions.
     */
    public ResultSet getEventosCallesPasados(String zona)
    {
        ResultSet rsDatos = null;
        try {
            String sql = "SELECT id, pueblo, fecha, hora, urlfoto FROM \"EVENTOS\" WHERE tipo != '"+ encrypt("Encierro por el campo")+"' AND tipo != '" + encrypt("Recortes") + "' AND estado = '"+ encrypt("Celebrado")+"' AND zona = ? ORDER BY fecha, hora";
            PreparedStatement st = cnn.prepareStatement(sql);
            st.setString(1, encrypt(zona));
            rsDatos = st.executeQuery();
        } catch (SQLException ex) {
            System.out.println(ex);
        }
        return rsDatos;
    }


    /**
     * Street events in the zone in any state.
     */
    public ResultSet getEventosCallesTodos(String zona)
    {
        ResultSet rsDatos = null;
        try {
            String sql = "SELECT id, pueblo, fecha, hora, urlfoto FROM \"EVENTOS\" WHERE tipo != '"+ encrypt("Encierro por el campo")+"' AND tipo != '" + encrypt("Recortes") + "' AND zona = ? ORDER BY fecha, hora";
            PreparedStatement st = cnn.prepareStatement(sql);
            st.setString(1, encrypt(zona));
            rsDatos = st.executeQuery();
        } catch (SQLException ex) {
            System.out.println(ex);
        }
        return rsDatos;
    }


    /**
     * One row per day that still has at least one pending event, however many events fall on that
     * day, newest date first.
     */
    public ResultSet getDiasEventosPendientes()
    {
        ResultSet rsDatos = null;
        try {
            String sql = "SELECT DISTINCT fecha FROM \"EVENTOS\" WHERE estado = '"+ encrypt("Pendiente de celebrar") +"' ORDER BY fecha DESC";

            Statement st = cnn.createStatement();
            rsDatos = st.executeQuery(sql);
        } catch (SQLException ex) {
            System.out.println(ex);
        }
        return rsDatos;
    }




    /**
     * Ranks events by total score. The inner join keeps only events with at least one row in
     * PUNTUACIONES; per event, sum gives puntos and count gives numerovotos. For example, votes of
     * 3, 5 and 4 on one event give puntos 12 and numerovotos 3.
     */
    public ResultSet getPuntuacionesTodos()
        {

            ResultSet rsDatos = null;
            try {
                String sql = "SELECT sum(\"PUNTUACIONES\".puntuacion) as \"puntos\", \t\t\t\tcount(\"PUNTUACIONES\".id) as \"numerovotos\", \"EVENTOS\".votacionactiva, \t\t\t\t\"EVENTOS\".pueblo, \"EVENTOS\".fecha, \"EVENTOS\".tipo\tFROM \"PUNTUACIONES\" INNER JOIN \"EVENTOS\" ON \"PUNTUACIONES\".id = \"EVENTOS\".id GROUP BY \"EVENTOS\".id ORDER BY puntos DESC";
                Statement st = cnn.createStatement();
                rsDatos = st.executeQuery(sql);
            } catch (SQLException ex) {
                System.out.println(ex);
            }
            return rsDatos;
        }


    /**
     * Same ranking, limited to field runs.
     */
    public ResultSet getPuntuacionesCampo()
    {

        ResultSet rsDatos = null;
        try {
            String sql = "SELECT sum(\"PUNTUACIONES\".puntuacion) as \"puntos\", \t\t\t\tcount(\"PUNTUACIONES\".id) as \"numerovotos\", \"EVENTOS\".votacionactiva, \t\t\t\t\"EVENTOS\".pueblo, \"EVENTOS\".fecha, \"EVENTOS\".tipo\tFROM \"PUNTUACIONES\" INNER JOIN \"EVENTOS\" ON \"PUNTUACIONES\".id = \"EVENTOS\".id WHERE \"EVENTOS\".tipo ='"+encrypt("Encierro por el campo")+"' GROUP BY \"EVENTOS\".id ORDER BY puntos DESC";
            Statement st = cnn.createStatement();
            rsDatos = st.executeQuery(sql);
        } catch (SQLException ex) {
            System.out.println(ex);
        }
        return rsDatos;
    }


    /**
     * Ranking of every event that is not a field run; unlike the street event lists, Recortes
     * events are not excluded here.
     */
    public ResultSet getPuntuacionesCalles()
    {

        ResultSet rsDatos = null;
        try {
            String sql = "SELECT sum(\"PUNTUACIONES\".puntuacion) as \"puntos\", \t\t\t\tcount(\"PUNTUACIONES\".id) as \"numerovotos\", \"EVENTOS\".votacionactiva, \t\t\t\t\"EVENTOS\".pueblo, \"EVENTOS\".fecha, \"EVENTOS\".tipo\tFROM \"PUNTUACIONES\" INNER JOIN \"EVENTOS\" ON \"PUNTUACIONES\".id = \"EVENTOS\".id WHERE \"EVENTOS\".tipo !='"+encrypt("Encierro por el campo")+"' GROUP BY \"EVENTOS\".id ORDER BY puntos DESC";
            Statement st = cnn.createStatement();
            rsDatos = st.executeQuery(sql);
        } catch (SQLException ex) {
            System.out.println(ex);
        }
        return rsDatos;
    }



    /**
     * Events whose voting is open (votacionactiva true), of any type, oldest date first.
     */
    public ResultSet getPuntuarTodos()
        {
            ResultSet rsDatos = null;
            try {
                String sql = "SELECT id, pueblo, fecha, tipo, fechavotacion FROM \"EVENTOS\" WHERE votacionactiva = true ORDER BY fecha";
                Statement st = cnn.createStatement();
                rsDatos = st.executeQuery(sql);
            } catch (SQLException ex) {
                System.out.println(ex);
            }
            return rsDatos;
        }


    /**
     * Open events that are not field runs; Recortes events are included.
     */
    public ResultSet getPuntuarCalles()
    {
        ResultSet rsDatos = null;
        try {
            String sql = "SELECT id, pueblo, fecha, tipo, fechavotacion FROM \"EVENTOS\" WHERE tipo != '"+encrypt("Encierro por el campo")+"' AND votacionactiva = true ORDER BY fecha";
            Statement st = cnn.createStatement();
            rsDatos = st.executeQuery(sql);
        } catch (SQLException ex) {
            System.out.println(ex);
        }
        return rsDatos;
    }


    /**
     * Open events that are field runs.
     */
    public ResultSet getPuntuarCampo()
    {
        ResultSet rsDatos = null;
        try {
            String sql = "SELECT id, pueblo, fecha, tipo, fechavotacion FROM \"EVENTOS\" WHERE tipo = '"+encrypt("Encierro por el campo")+"' AND votacionactiva = true ORDER BY fecha";
            Statement st = cnn.createStatement();
            rsDatos = st.executeQuery(sql);
        } catch (SQLException ex) {
            System.out.println(ex);
        }
        return rsDatos;
    }






    /**
     * Inserts one vote and returns a message for the user instead of throwing. The message starts
     * as the duplicate-vote text. The success text replaces it only after executeUpdate returns,
     * and the catch replaces it with a generic error for any SQLState other than 23505. The user
     * name is stored encrypted, while the id and score are stored as given. A null usuario makes
     * encrypt throw NullPointerException, which is not caught.
     */
    public String enviarPuntuacion(int id,String usuario, int puntuacion) {

        String s = "Error! Ya votaste este evento.";
        try {
            String sql = "INSERT INTO \"PUNTUACIONES\" (id, usuario, puntuacion) VALUES (?,?,?)";
            PreparedStatement st = cnn.prepareStatement(sql);
            st.setInt(1, id);
            st.setString(2, encrypt(usuario));
            st.setInt(3, puntuacion);
            st.executeUpdate();
            st.close();
            s = "Voto enviado con éxito.";
        } catch (SQLException e) {
            // 23505: clave repetida, el usuario ya votó este evento
            if (!"23505".equals(e.getSQLState())) s = "Error! No se pudo enviar el voto.";
        }
        return s;
    }




    /**
     * Follows the same pattern as enviarPuntuacion. The name is encrypted before the insert,
     * success overwrites the preset duplicate-name message, and only a 23505 failure keeps that
     * message.
     */
    public String registrarUsuario(String usuario) {

        String s = "Ya existe un usuario con ese nombre.";
        try {
            String sql = "INSERT INTO \"USUARIOS\" (usuario) VALUES (?)";
            PreparedStatement st = cnn.prepareStatement(sql);
            st.setString(1, encrypt(usuario));
            st.executeUpdate();
            st.close();
            s = "Registro de usuario correcto";
        } catch (SQLException e) {
            // 23505: clave repetida, el nombre ya está registrado
            if (!"23505".equals(e.getSQLState())) s = "Error! No se pudo registrar el usuario.";
        }
        return s;
    }


    /**
     * Every column of REPORTAJES, unfiltered, in posicion order.
     */
    public ResultSet getReportajes()
    {
        ResultSet rsDatos = null;
        try {
            String sql = "SELECT * FROM \"REPORTAJES\" ORDER BY posicion";
            Statement st = cnn.createStatement();
            rsDatos = st.executeQuery(sql);
        } catch (SQLException ex) {
            System.out.println(ex);
        }
        return rsDatos;
    }


    /**
     * Recortes events still pending, across all zones because no zona filter applies.
     */
    public ResultSet getEventosRecortesPendientes()
    {
        ResultSet rsDatos = null;
        try {
            String sql = "SELECT id, pueblo, fecha, hora, urlfoto FROM \"EVENTOS\" WHERE tipo = '"+encrypt("Recortes")+"' AND estado = '"+ encrypt("Pendiente de celebrar")+"' ORDER BY fecha, hora";
            Statement st = cnn.createStatement();
            rsDatos = st.executeQuery(sql);
        } catch (SQLException ex) {
            System.out.println(ex);
        }
        return rsDatos;
    }



    /**
     * Recortes events already Celebrado, in all zones.
     */
    public ResultSet getEventosRecortesPasados()
    {
        ResultSet rsDatos = null;
        try {
            String sql = "SELECT id, pueblo, fecha, hora, urlfoto FROM \"EVENTOS\" WHERE tipo = '"+encrypt("Recortes")+"' AND estado = '"+ encrypt("Celebrado")+"' ORDER BY fecha, hora";
            Statement st = cnn.createStatement();
            rsDatos = st.executeQuery(sql);
        } catch (SQLException ex) {
            System.out.println(ex);
        }
        return rsDatos;
    }



    /**
     * Every Recortes event in any state or zone.
     */
    public ResultSet getEventosRecortesTodos()
    {
        ResultSet rsDatos = null;
        try {
            String sql = "SELECT id, pueblo, fecha, hora, urlfoto FROM \"EVENTOS\" WHERE tipo = '"+ encrypt("Recortes")+"' ORDER BY fecha, hora";
            Statement st = cnn.createStatement();
            rsDatos = st.executeQuery(sql);
        } catch (SQLException ex) {
            System.out.println(ex);
        }
        return rsDatos;
    }




    public ResultSet getPatrocinadores(String pueblo)
    {
        ResultSet rsDatos = null;
        try {
            String sql = "SELECT * FROM \"PATROCINADORES\" WHERE (pueblo = ? OR pueblo ='"+encrypt("TODOS")+"') AND activo = true ORDER BY identificador";
            PreparedStatement st = cnn.prepareStatement(sql);
            st.setString(1, encrypt(pueblo));
            rsDatos = st.executeQuery();
        } catch (SQLException ex) {
            System.out.println(ex);
        }
        return rsDatos;
    }




    /**
     * Shifts each character up by the key character at the same position, cycling through the 12
     * key letters. Spaces are copied unchanged but still advance the key position. Example: "A B"
     * gives 'A'+'P' (65+80=145), then a space, then 'B'+'P' (66+80=146), because position 2 is
     * again 'P'. A null argument throws NullPointerException.
     */
    public static String encrypt(String plain) {

        String key =  "PEPITOGRILLO";

        char[] plainChars = plain.toCharArray();
        char[] keyChars = key.toCharArray();
        String crypt = "";
        for( int i = 0; i < plainChars.length; i++ ) {
            char tmp;
            // Every key letter is at least 'E' (69), so a shifted character lands on a space only
            // if the sum wraps past U+FFFF. This is what lets decrypt's space test tell kept
            // spaces from shifted characters.
            if(plainChars[i]!=' ')
            {
                tmp = (char)(plainChars[i] + keyChars[i%keyChars.length]);
            }
            else
            {
                tmp=' ';
            }
            crypt += tmp;
        }
        return crypt;
    }



    /**
     * Subtracts the key character at each position to restore text made by encrypt. The char casts
     * wrap modulo 65536 in both directions, so even sums that passed U+FFFF come back to the
     * original character.
     */
    public static String decrypt( String crypted ) {

        String key =  "PEPITOGRILLO";

        char[] cryptChars = crypted.toCharArray();
        char[] keyChars = key.toCharArray();
        String plain = "";
        for( int i = 0; i < cryptChars.length; i++ ) {
            char tmp;

            if(cryptChars[i]!=' ')
            {
                tmp = (char)(cryptChars[i] - keyChars[i%keyChars.length]);
            }
            else
            {
                tmp=' ';
            }
            plain += tmp;
        }
        return plain;
    }


}
