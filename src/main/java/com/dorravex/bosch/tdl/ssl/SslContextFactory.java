/*
 * Builds a TLS SSLContext whose trust decisions rest on a single CA certificate, read from a raw
 * resource chosen by isDeveloper. The certificate goes into an empty in-memory KeyStore. The
 * default TrustManagerFactory is initialised from that store, and its trust managers go into the
 * context. Any certificate, IO or algorithm failure is thrown to the caller.
 */
package com.dorravex.bosch.tdl.ssl;

import android.content.Context;

import com.bosch_connectivity.tdl.R;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class SslContextFactory {

    public static SSLContext createSslContext(Context ctx, boolean isDeveloper)
            throws CertificateException, IOException,
            KeyStoreException, NoSuchAlgorithmException,
            KeyManagementException {

        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with a null stream and null password creates an empty store that is filled in
        // memory.
        keyStore.load(null, null);

        // true selects tdl_cer_base64_format and false selects bic_cer_base64_format.
        int resId = isDeveloper ? R.raw.tdl_cer_base64_format : R.raw.bic_cer_base64_format;

        try (InputStream caCert = ctx.getResources().openRawResource(resId)) {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // generateCertificate accepts DER or Base64 PEM input; malformed content throws
            // CertificateException out of this method.
            Certificate ca = cf.generateCertificate(caCert);

            //Set Certificate into KeyStore
            keyStore.setCertificateEntry("ca", ca);
        }

        TrustManagerFactory trustManagerFactory =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(keyStore);

        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null key managers and a null SecureRandom leave those parts to the provider's defaults.
        sslContext.init(null, trustManagerFactory.getTrustManagers(), null);

        return sslContext;
    }

}
