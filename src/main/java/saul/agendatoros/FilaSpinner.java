/*
 * Holds the title, description and drawable resource id that AdaptadorSpinner shows in one row.
 * The values are filled together through setData after construction.
 */
package saul.agendatoros;

public class FilaSpinner {
    String titulo;
    String descripcion;
    int icono;

    public void setData(String titulo, String descripcion, int icono)
    {
        this.titulo = titulo;
        this.descripcion = descripcion;
        this.icono = icono;
    }

    public String getTitulo(){return titulo;}

    public String getDescripcion(){return descripcion;}

    public int getIcono(){return icono;}
}
