// Sustituto de Google Mobile Ads (stubs/): avisos de un anuncio; el sustituto no lanza ninguno.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
