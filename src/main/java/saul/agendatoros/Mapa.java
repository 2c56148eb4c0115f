package saul.agendatoros;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Mapa del pueblo: pasa el pueblo a la aplicación de mapas del dispositivo y se cierra.
 */
public class Mapa extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String pueblo = getIntent().getExtras().getString("pueblo");
        Intent mapa = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(pueblo)));
        startActivity(mapa);
        finish();
    }
}
