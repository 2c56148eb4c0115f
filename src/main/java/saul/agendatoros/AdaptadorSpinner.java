/*
 * Builds each row of a list or Spinner from a FilaSpinner, setting an icon, a title and a
 * description from the item at that position. getView and getDropDownView both delegate to
 * componerFila, so the closed Spinner and its dropdown draw identical rows. A recycled row is
 * reused when the framework passes one; otherwise the layout given to the constructor is inflated.
 * That layout must contain views with the ids icono, titulo and descripcion.
 */
package saul.agendatoros;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Adaptador de las filas con icono, título y descripción (listas y Spinners, también su desplegable).
 */
public class AdaptadorSpinner extends ArrayAdapter<FilaSpinner> {

    protected Activity activity;
    protected int layout;

    public AdaptadorSpinner(Activity activity, int layout, ArrayList<FilaSpinner> items) {
        super(activity, layout, items);
        this.activity = activity;
        this.layout = layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return componerFila(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return componerFila(position, convertView, parent);
    }

    private View componerFila(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (convertView == null) {
            // Inflated with attachToRoot false, because the ListView or Spinner adds the row to
            // itself.
            vi = activity.getLayoutInflater().inflate(layout, parent, false);
        }

        FilaSpinner item = getItem(position);

        ImageView icono = (ImageView) vi.findViewById(R.id.icono);
        icono.setImageResource(item.getIcono());

        TextView titulo = (TextView) vi.findViewById(R.id.titulo);
        titulo.setText(item.getTitulo());

        TextView descripcion = (TextView) vi.findViewById(R.id.descripcion);
        descripcion.setText(item.getDescripcion());

        return vi;
    }
}
