/*
 * Holds one row of the list of events open for rating: town, date, type, vote count, the votacion
 * text and the event identifier, set once in the constructor and read through getters.
 */
package saul.agendatoros;

// Puntuar guarda en votacion la fecha de cierre de la votación
public class FilaListaPuntuar {
    String pueblo;
    String fecha;
    String tipo;
    int numeroVotos;
    String votacion;
    int identificador;

    public FilaListaPuntuar (String pueblo, String fecha, String tipo, int numeroVotos, String votacion, int identificador)
    {
        this.pueblo = pueblo;
        this.fecha = fecha;
        this.tipo = tipo;
        this.numeroVotos = numeroVotos;
        this.votacion = votacion;
        this.identificador = identificador;
    }

    public String getPueblo(){return pueblo;}

    public String getFecha(){return fecha;}

    public String getTipo(){return tipo;}

    public String getVotacion(){return votacion;}

    public int getIdentificador(){return identificador;}
}
