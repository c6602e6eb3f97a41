package com.telneren.volleydemo.ssl;

import com.android.volley.toolbox.HurlStack;

/**
 * Volley's HTTP(S) stack over HttpURLConnection, with the platform's TLS and trusted certificates.
 */
public class SslHttpStack extends HurlStack {

    /**
     * @param selfSigned whether self-signed server certificates are to be trusted; only the
     *                   platform's trust (false) is built in.
     */
    public SslHttpStack(boolean selfSigned) {
        super();
    }
}
