package network;

import android.content.Context;

import app.backup.Utility;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import okhttp3.OkHttpClient;

/**
 * OkHttp client that trusts the same server certificates as Utility.createPingSocketFactory, for
 * Glide's thumbnail loads (BaseActivity registers it).
 */
public class SslClientFactory {

	public static OkHttpClient create(Context context)
			throws CertificateException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
		return new OkHttpClient.Builder()
				.sslSocketFactory(Utility.createPingSocketFactory(context), Utility.getServerTrustManager(context))
				.build();
	}
}
