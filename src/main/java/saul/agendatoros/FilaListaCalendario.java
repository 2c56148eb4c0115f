/*
 * Holds one row of the calendar list: event identifier, town, time, type, date and photo URL, all
 * set in a constructor and read through getters.
 */
package saul.agendatoros;

public class FilaListaCalendario {
    int identificador;
    String pueblo;
    String hora;
    String tipo;
    String fecha;
    String urlfoto;

    public FilaListaCalendario (int identificador, String pueblo, String hora, String tipo, String urlfoto)
    {
        // The five-argument form stores an empty string as the date rather than null, so getFecha
        // never returns null for rows built this way.
        this(identificador, pueblo, hora, tipo, "", urlfoto);
    }

    public FilaListaCalendario (int identificador, String pueblo, String hora, String tipo, String fecha, String urlfoto)
    {
        this.identificador = identificador;
        this.pueblo = pueblo;
        this.hora = hora;
        this.tipo = tipo;
        this.fecha = fecha;
        this.urlfoto = urlfoto;
    }

    public int getIdentificador(){return identificador;}

    public String getPueblo(){return pueblo;}

    public String getHora(){return hora;}

    public String getTipo(){return tipo;}

    public String getFecha(){return fecha;}

    public String getUrlfoto(){return urlfoto;}
}
