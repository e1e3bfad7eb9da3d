/*
 * Lets a host supply a key store for a server host's client certificate requests.
 */
package com.braletec.android.rmengineport.mobileextension.stzwebview;

import java.security.KeyStore;

public interface ClientCertKeyStoreProvider {
    KeyStore getKeyStore(String host);
}
