/*
 * Shows a static layout with its own toolbar as the action bar; it loads no data, keeps no state,
 * and closes with finish() when back is pressed.
 */
package saul.agendatoros;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

public class Informacionpuntuaciones extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_informacionpuntuaciones);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarInformacionPuntuaciones);
        setSupportActionBar(toolbar);

    }

    // Sobreescribimos comportamiento del método técla back --> cerrar interfaz
    @Override
    public void onBackPressed() {
        finish();
    }
}
