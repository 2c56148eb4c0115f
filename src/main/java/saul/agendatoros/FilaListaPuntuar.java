package saul.agendatoros;

// Puntuar guarda en votacion la fecha de cierre de la votación y en numeroPuntos el id del evento
public class FilaListaPuntuar {
    String pueblo;
    String fecha;
    String tipo;
    int numeroVotos;
    String votacion;
    int numeroPuntos;

    public FilaListaPuntuar (String pueblo, String fecha, String tipo, int numeroVotos, String votacion, int numeroPuntos)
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

    public String getVotacion(){return votacion;}

    public int getNumeroPuntos(){return numeroPuntos;}
}
