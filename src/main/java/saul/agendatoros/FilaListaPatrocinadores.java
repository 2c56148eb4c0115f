/*
 * Bundles three strings, a photo URL, a report URL and a name, set by the constructor and read
 * through getters; the fields stay package-visible.
 */
package saul.agendatoros;

public class FilaListaPatrocinadores {
    String urlFoto;
    String urlReportaje;
    String nombre;

    public FilaListaPatrocinadores (String urlfoto, String urlReportaje,String nombre)
    {
        this.urlFoto = urlfoto;
        this.urlReportaje = urlReportaje;
        this.nombre = nombre;
    }

    public String  getUrlFoto()
    {
        return urlFoto;
    }

    public String getUrlReportaje()
    {
        return urlReportaje;
    }

    public String getNombre(){return nombre;}
}
