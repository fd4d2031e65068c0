/*
 * Accepts or rejects a peer certificate chain by looking for any chain element equal to one of a
 * fixed set of trustees. On a match it checks validity dates and signatures from the leaf up to
 * that element. An empty chain, or one with no match, is accepted exactly when requiresTrust is
 * false. Client and server checks run the same logic and ignore authType.
 */
package com.quavivex.corba.syrimex;

import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

import org.apache.avalon.framework.logger.Logger;
import org.syrimex.config.Configuration;

/**
 * Checks certificate chain trust against a fixed set of trusted certificates.
 */
public class PTrustManager implements X509TrustManager
{
    /**
     * When this is false, an unmatched chain passes, but a matched chain can still fail its
     * validity checks.
     */
    private boolean requiresTrust;
    private X509Certificate[] trustees;
    private Logger logger;

    public PTrustManager(boolean requiresTrust, X509Certificate[] trustees, Configuration configuration)
    {
        this.trustees = trustees;
        this.requiresTrust = requiresTrust;
        this.logger = configuration.getNamedLogger("quavivex.sec.jsse");
    }

    public X509Certificate[] getAcceptedIssuers()
    {
        return trustees;
    }

    private final boolean isTrusted(X509Certificate[] chain)
    {
        // an empty chain is only accepted if trust is not required
        if (chain == null || chain.length == 0)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("check trust for empty certificate chain");
                logger.debug("trust outcome: " + !requiresTrust);
            }
            return !requiresTrust;
        }
        if (logger.isDebugEnabled())
        {
            logger.debug("check trust for certificate chain with " + chain.length + " elements");
        }
        // The scan starts at the highest index, so the trusted element nearest the root end wins.
        // For example, with chain [leaf, intermediate, root] and both intermediate and root
        // trusted, i=2 matches first and elements 0..2 are checked.
        for (int i = chain.length - 1; i >= 0; --i)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("check trust for certificate: " + chain[i]);
            }
            for (int j = trustees.length - 1; j >= 0; --j)
            {
                // Certificate.equals compares encoded forms, so the match must be byte-identical.
                if (chain[i].equals(trustees[j]))
                {
                    if (logger.isDebugEnabled())
                    {
                        logger.debug("found trusted cert " + trustees[j]);
                    }
                    // validate the chain (well, the bottom part at least)
                    return checkChainValidity(chain, i);
                }
            }
        }
        if (logger.isDebugEnabled())
        {
            logger.debug("trust outcome (no trusted certificate found): " + !requiresTrust);
        }
        return !requiresTrust;
    }

    private final boolean checkChainValidity(X509Certificate[] chain, int trustedIndex)
    {
        try
        {
            // Each element up to trustedIndex must be in date and is verified with the key of the
            // next element. Math.min makes the last chain element verify against its own key. With
            // trustedIndex 1 in a chain of three, elements 0 and 1 are checked, and element 1 is
            // checked against element 2's key.
            for (int i = 0; i <= trustedIndex; ++i)
            {
                chain[i].checkValidity();
                PublicKey issuerKey = chain[Math.min(i + 1, chain.length - 1)].getPublicKey();
                chain[i].verify(issuerKey);
            }
            if (logger.isDebugEnabled())
            {
                logger.debug("chain verify o.k.");
            }
            return true;
        }
        catch (Exception e)
        {
            // Any expiry, signature or key error is logged and yields false, which the callers
            // turn into a CertificateException.
            logger.error("Chain invalid", e);
            return false;
        }
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
        if (isTrusted(chain))
        {
            return;
        }
        else
        {
            // The exception carries no message; the reason is only in the debug and error log.
            throw new CertificateException();
        }
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
        if (isTrusted(chain))
        {
            return;
        }
        else
        {
            throw new CertificateException();
        }
    }
}
