// Sustituto de Google Mobile Ads (stubs/): un servicio de anuncios no se reconstruye aquí.
// Vista de banner que se puede poner en un layout; no pide ni muestra ningún anuncio.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
    }

    // Sin anuncio que mostrar, el banner no ocupa sitio
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), 0);
    }
}
