/*
 * Holds one row of the ratings list: town, date, type, vote count, a voting flag and point total,
 * set once in the constructor and read through getters.
 */
package saul.agendatoros;

public class FilaListaPuntuaciones {
    String pueblo;
    String fecha;
    String tipo;
    int numeroVotos;
    /**
     * A boolean here, whereas FilaListaPuntuar keeps a String in its field of the same name.
     */
    boolean votacion;
    int numeroPuntos;

    public FilaListaPuntuaciones (String pueblo, String fecha, String tipo, int numeroVotos, boolean votacion, int numeroPuntos)
    {
        this.pueblo = pueblo;
        this.fecha = fecha;
        this.tipo = tipo;
        this.numeroVotos = numeroVotos;
        this.votacion = votacion;
        this.numeroPuntos = numeroPuntos;
    }

    public String getPueblo(){return pueblo;}

    public String getFecha(){return fecha;}

    public String getTipo(){return tipo;}

    public int getNumeroVotos(){return numeroVotos;}

    public boolean getVotacion(){return votacion;}

    public int getNumeroPuntos(){return numeroPuntos;}
}
