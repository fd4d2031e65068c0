package com.quavivex.corba.syrimex;

/**
 * An SSL socket factory whose key material comes from a KeyMaterialProvider.
 */
public interface ConfigurableSSLSocketFactory
{
    /**
     * The provider whose key material the next reconfigure reads.
     */
    void setKeyMaterialProvider(KeyMaterialProvider keyMaterialProvider);

    /** Re-creates the JSSE factory from the provider's current key material. */
    void reconfigure();
}
