/*
 * Builds the SSLSocketFactory for the app's TLS connections. Below Android N, it trusts only a
 * certificate bundled as a raw resource, held in an in-memory key store. From N on, it uses the
 * platform's default trust managers. Any failure is printed and null is returned, so callers must
 * handle a null factory.
 */
package com.pelbevik.braina;

import android.content.res.Resources;
import android.os.Build;

import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class SslFactoryProvider {
    public SSLSocketFactory createSocketFactory() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            try {
                Resources res = App.getInstance().getResources();
                InputStream stream = res.openRawResource(R.raw.letsencryptr3);

                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                X509Certificate ca;
                ca = (X509Certificate) cf.generateCertificate(stream);

                // creating a TrustManager that trusts the CA in our KeyStore
                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // load(null) creates an empty key store, which is needed before
                // setCertificateEntry can add the bundled certificate.
                keyStore.load(null);
                keyStore.setCertificateEntry("caCert", ca);
                tmf.init(keyStore);

                // creating an SSLSocketFactory that uses our TrustManager
                SSLContext sslContext = SSLContext.getInstance("TLS");
                // No key managers are passed, so no client certificate is offered, and the null
                // random source lets the platform choose its default.
                sslContext.init(null, tmf.getTrustManagers(), null);
                return sslContext.getSocketFactory();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        else
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null trust managers make the context use the platform's installed default trust
            // store.
            sslContext.init(null, null,new SecureRandom());
            return sslContext.getSocketFactory();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        } catch (KeyManagementException e) {
            e.printStackTrace();
            return null;
        }
    }

}
