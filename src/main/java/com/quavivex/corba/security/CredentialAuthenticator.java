/*
 * Maps the credentials received with a request to user ids of the policy model and reports the
 * highest authentication level any of them reached. The constructor indexes every user's IP
 * address policies into two parallel lists and their distinguished-name policies into a map, so
 * that authenticate can test address and certificate credentials without walking all users.
 * authenticate dispatches each credential by exact class to the certificate, address or password
 * check, each counted only if the target's required level does not exceed that credential's own
 * level. A known asserted identity replaces the other ids found, and role.PUBLIC is appended where
 * the caller qualifies. Address matches are cached per instance and never removed here.
 */
package com.quavivex.corba.security;

import com.quavivex.corba.security.util.X500Name;
import com.quavivex.policy.model.AuthenticationRequirement;
import com.quavivex.policy.model.DistinguishedNamePolicy;
import com.quavivex.policy.model.IpAddressPolicy;
import com.quavivex.policy.model.PasswordPolicy;
import com.quavivex.policy.model.PolicyUser;
import com.quavivex.util.FlagSet;
import com.quavivex.util.TypeTag;

import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.avalon.framework.logger.Logger;
import org.syrimex.config.Configuration;

/**
 * Maps received credentials to the user ids known by the policy model.
 */
public class CredentialAuthenticator {
    
    /**
     * A credential counts only when the target's required level is at most its own level; a target
     * requiring LEVEL_FULL gets the anonymous result.
     */
    public final static int LEVEL_NONE = 0;
    public final static int LEVEL_ADDRESS = 1;
    public final static int LEVEL_PASSWORD = 2;
    public final static int LEVEL_MEDIUM = 5;
    public final static int LEVEL_CERTIFICATE = 7;
    public final static int LEVEL_HIGH = 9;
    public final static int LEVEL_FULL = 10;
    /**
     * Stored passwords carry a prefix: "sha1:" followed by the Base64 SHA-1 digest, or ":"
     * followed by the plain text.
     */
    private final static String SHA1_PREFIX = "sha1:";
    private final static String PLAIN_PREFIX = ":";
    /**
     * Level LEVEL_NONE with an empty id list; returned for LEVEL_FULL targets.
     */
    private final static AuthenticationResult ANONYMOUS_RESULT = new AuthenticationResult(CredentialAuthenticator.LEVEL_NONE, new ArrayList(0));
    private Logger logger;
    private FlagSet logFilter;
    
    private com.quavivex.policy.model.PolicyModel policyModel;
    /**
     * Hashtable from InetAddress to the PolicyUser it matched; only successful matches are stored.
     */
    private Hashtable ipCache = new Hashtable();
    /**
     * ipPolicies and ipUsers are parallel: the user at index i owns the policy at index i, in the
     * order users and their policies appear, so the first matching entry wins.
     */
    private List ipPolicies = new ArrayList();
    private List ipUsers = new ArrayList();
    /**
     * Keyed by the policy's distinguished name; if two users list the same name, the later one
     * replaces the earlier.
     */
    private Map dnUsers = new HashMap();

    /**
     * Indexes the IP address and X.500 DN policies of all users of the policy model.
     */
    public CredentialAuthenticator(com.quavivex.policy.model.PolicyModel policyModel,
	    Configuration config, 
	    FlagSet logFilter) {
        this.logFilter = logFilter;
        logger = config.getNamedLogger("quavivex.sec.auth");
	this.policyModel = policyModel;
        List users = policyModel.getUsers();
	for (int i = 0; i < users.size(); i++) {
	    PolicyUser user = (PolicyUser) users.get(i);
	    List policies = user.getPolicies();
	    for (int j=0; j<policies.size(); j++) {
		Object policy = policies.get(j);
		Class c = policy.getClass();
		// Exact class comparison, so subclasses of these policy types are not indexed.
		if (c == IpAddressPolicy.class) {
		    ipPolicies.add(policy);
		    ipUsers.add(user);
		}
		else if (c == DistinguishedNamePolicy.class) {
		    DistinguishedNamePolicy dn = (DistinguishedNamePolicy) policy;
		    dnUsers.put(dn.getDistinguishedName(), user);
		}
	    }
	}
    }
    
    public AuthenticationResult authenticate(List credentials, String target) {
	AuthenticationResult  result = null;
	    boolean foundAsserted = false;
	    String assertedId = null;
	    AuthenticationRequirement authInfo = policyModel.getAuthenticationRequirement(target);
	    // A target without an authentication requirement needs LEVEL_NONE, which every credential
	    // meets.
	    int ala = (authInfo == null) ? LEVEL_NONE : authInfo.getRequiredLevel();
	    int highestLevel = LEVEL_NONE;
	    if ( logger.isDebugEnabled()) {
		logger.debug("requiredAuthLevel is " + ala);
	    }
	    // No ids, not even role.PUBLIC, so AccessController finds nothing to allow and denies.
	    if (ala == LEVEL_FULL) {
            return ANONYMOUS_RESULT;
	    }
	    else {
		List uids = new ArrayList();
		for (int i=0; i<credentials.size(); i++){
		    Object credential = credentials.get(i);
		    // Dispatch is on the exact class; subclasses of the credential types match no branch
		    // and are skipped.
		    Class c = credential.getClass();
                    logger.debug("CredentialClass[" + i + "] = " + c);
		    // Example: required level 2 lets certificate (7) and password (2) credentials count
		    // but ignores address (1) credentials.
		    if (c == CertificateChainCredential.class
		    && ala <= LEVEL_CERTIFICATE) {
			// Only the first certificate of the chain, the peer's own, is mapped via its subject
			// DN; authenticateCertificate throws on a null DN.
			String uid = authenticateCertificate(((CertificateChainCredential) credential).getCredential()[0].getSubjectDN());
			if (uid != null) {
			    uids.add(uid);			    
			    highestLevel = Math.max(highestLevel, LEVEL_CERTIFICATE);
			}
		    }
		    else if (c == InetAddressCredential.class
			&& ala <= LEVEL_ADDRESS) {
			String uid = authenticateAddress(((InetAddressCredential) credential).getCredential());
			if (uid != null) {
			    uids.add(uid);
			    highestLevel = Math.max(highestLevel, LEVEL_ADDRESS);
			}
		    }
		    else if (c == UsernamePasswordCredential.class
			&& ala <= LEVEL_PASSWORD) {
			UsernamePasswordCredential up = (UsernamePasswordCredential) credential;
			String uid = authenticateBasic(up.getUsername(), up.getPassword());
			if (uid != null) {
			    uids.add(uid);
			    highestLevel = Math.max(highestLevel, LEVEL_PASSWORD);
			}
		    }
		    else if (c == AssertedIdentityCredential.class) {
			assertedId = (((AssertedIdentityCredential) credential).getCredential());
			foundAsserted = true;
			if (logger.isDebugEnabled())
			    logger.debug("Found asserted id: " + assertedId);
			if (!policyModel.isKnownUser(assertedId)) {
			    if ( logger.isDebugEnabled())
				logger.debug("Asserted id " + assertedId + " unknown" );
			    assertedId = null;
			    foundAsserted = false;
			}
		    }
		}
		if ( uids.isEmpty() && logger.isDebugEnabled()) {
		    logger.debug("Unknown client, no IDs found for credentials");
		}		
		// An asserted id is used only if some other credential already authenticated. Example:
		// certificate maps to "alice", known asserted "bob" gives ["user.bob", "role.PUBLIC"] at
		// level 7.
		if ( (uids.size() > 0) && foundAsserted) { // Check for asserted ID
		    logger.debug("Found asserted id, removing other uids");
		    uids.clear();
		    if ( assertedId != null ) {
			uids.add("user." + assertedId);
		    }
		}
            // Example: required level 2 with only an address credential leaves uids empty, so no
            // role.PUBLIC is added and access is denied.
            if ((ala == LEVEL_NONE)  || (uids.size() > 0)) {
		    // Authenticated callers, and all callers of targets without a required level, get the public role
                uids.add("role.PUBLIC");
            }
            // highestLevel stays LEVEL_NONE when nothing authenticated.
            result = new AuthenticationResult(highestLevel, uids);
	}
	return result;
    }
    
    private String hashSha1(String input) {
    	try {
    	    // "SHA" names SHA-1 in the Java security providers; getBytes uses the platform default
    	    // charset, so non-ASCII passwords hash according to that charset.
    	    MessageDigest md = MessageDigest.getInstance("SHA");
    	    md.update(input.getBytes());
    	    byte[] digest = com.quavivex.util.Base64Codec.encode(md.digest());
    	    if (null != digest) {
    		  return SHA1_PREFIX + new String(digest);
    	    } else {
    	    	logger.error("error: base64 decoding returns null");
    	    }
    	} catch (NoSuchAlgorithmException e) {
    	    logger.error("error: hash algoritm SHA is not available");
    	}
    	// The ":" fallback returned after a failure can never equal a stored value reaching the
    	// hash comparison, since ":" values are handled first, so the password check fails.
    	return PLAIN_PREFIX + input;
    }
    
    /*
     * Returns true if the stored password is a plain password (":" prefix) equal to suppliedPassword,
     * or if it equals the SHA-1 form of suppliedPassword.
     */
    private boolean matchesPassword(String suppliedPassword, String password) {
    	if (logger.isDebugEnabled()) {
    		logger.debug("Trying to match supplied password");
    	}
    	// Example: stored ":secret" matches a supplied "secret" by plain comparison.
    	if (password.startsWith(PLAIN_PREFIX)) {
    		return password.substring(PLAIN_PREFIX.length()).equals(suppliedPassword);
    	}
        // The hash form must equal the stored string exactly; a stored value with neither prefix
        // can never match.
        return hashSha1(suppliedPassword).equals(password);
    }

    /**
     * 
     * @param uid
     * @param password
     * @return username or null
     */
    public String authenticateBasic(String uid, String password) {
        if (logger.isDebugEnabled()) {
            logger.debug("uid " + uid);
        }
        // Unknown users yield null without checking any password.
        PolicyUser user = policyModel.getUser(uid);
        if (user == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("User with id " + uid + " not found");
            }
            return null;
        }            
        
        List policies = user.getPolicies();
        // Each password policy of the user is tried in order and the first match returns the user
        // id from the policy.
        for (int i=0; i<policies.size(); i++) {
            Object policy = policies.get(i);
            if (policy.getClass() == PasswordPolicy.class) {
                if (matchesPassword(password, ((PasswordPolicy) policy).getPassword())) {
                    if (logger.isInfoEnabled()
            			&& logFilter.isSet(TypeTag.BASIC_AUTH_SUCCESS)) {
            			logger.info("AuthenticationBasicAuthenticationSuccess " + user.getUserId());
            	}
                    return user.getUserId();
                }
            }
        }    
        // One failure entry is logged after all of the user's password policies failed.
        if (logger.isWarnEnabled()
    			&& this.logFilter.isSet(TypeTag.BASIC_AUTH_FAILURE)) {
    			logger.warn("AuthenticationBasicAuthenticationFailure");
    	}                        
        return null;
    }
    
    /**
     * 
     * @param sourceAddress must not be null
     * @return username or null
     * @throws IllegalArgumentException if sourceAddress is null
     */
    public String authenticateAddress(InetAddress sourceAddress) throws IllegalArgumentException {
		if (sourceAddress == null) {
            throw new IllegalArgumentException("IP Address must not be null!");
        }
        
        if (logger.isDebugEnabled()) {
            logger.debug("trying to authenticate IP " + sourceAddress);
        }
 
        // A cache hit returns without scanning the IP policies.
        PolicyUser cached = (PolicyUser) ipCache.get(sourceAddress);
        if (cached != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("authenticate: cache hit for userId " + cached.getUserId());
            }
            if (logger.isInfoEnabled()
        			&& logFilter.isSet(TypeTag.IP_AUTH_SUCCESS)) {
        			logger.info("IPBasedAuthenticationSuccess " + cached.getUserId());
        	}
            return cached.getUserId();
        }
        
        for (int i=0; i<ipPolicies.size(); i++) {
            IpAddressPolicy ipEntry = (IpAddressPolicy) ipPolicies.get(i);
            if (logger.isDebugEnabled()) {
                logger.debug("authenticate: looking at IP: " + sourceAddress + " other: " + ipEntry.getAddress() + ", netmask: " + ipEntry.getNetmask());
            }
            byte[] addressBytes = sourceAddress.getAddress();
            byte[] otherBytes = ipEntry.getAddress().getAddress();
            byte[] netMaskBytes = ipEntry.getNetmask().getAddress();
            boolean matches = addressBytes.length == otherBytes.length
                                && ((addressBytes[0] & netMaskBytes[0]) == (otherBytes[0] & netMaskBytes[0])
                                && (addressBytes[1] & netMaskBytes[1]) == (otherBytes[1] & netMaskBytes[1])
                                && (addressBytes[2] & netMaskBytes[2]) == (otherBytes[2] & netMaskBytes[2])
                                && (addressBytes[3] & netMaskBytes[3]) == (otherBytes[3] & netMaskBytes[3]));
            if (matches) {
    			PolicyUser user = (PolicyUser) ipUsers.get(i);
    

    			if (logger.isInfoEnabled()
            			&& logFilter.isSet(TypeTag.IP_AUTH_SUCCESS)) {
            			logger.info("IPBasedAuthenticationSuccess " + user.getUserId());
            		}

    
    			// Only matches are cached; an unmatched address is rescanned on each call.
    			ipCache.put(sourceAddress, user);
    
    			return user.getUserId();
    		}       
        } // end for
        
        if (logger.isWarnEnabled()
    			&& logFilter.isSet(TypeTag.IP_AUTH_FAILURE)) {
    			logger.warn("IPbasedAuthenticationFailure ");
    		}
        
        return null;
    }
    
    
    public String authenticateCertificate(Principal dn) {
        if (dn == null) {
        	throw new IllegalArgumentException("Principal must not be null");
        }
        
        // The DN is wrapped in X500Name before lookup, so the map's keys must compare equal to
        // X500Name objects.
        X500Name dname = new X500Name(dn);
        if (logger.isDebugEnabled()) {
            logger.debug("trying to authN " + dname.toString());
        }
        PolicyUser cached = (PolicyUser) dnUsers.get(dname);
        if (cached != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("authenticate: X500 DN " + dname + " mapped to userId " + cached.getUserId());
            }            
            if (logger.isInfoEnabled()
        			&& logFilter.isSet(TypeTag.CERTIFICATE_AUTH_SUCCESS)) {
        			logger.info("SSLAuthenticationCertificateSuccess " + cached.getUserId());
        	}
            
            return cached.getUserId();
        }
        // Every miss is logged at error level with all known names, whatever the log filter says.
        logger.error("Didn't find " + dname + " in " + dnUsers.keySet());
        
        if (logger.isInfoEnabled()
    			&& logFilter.isSet(TypeTag.CERTIFICATE_AUTH_FAILURE)) {
    			logger.info("SSLAuthenticationCertificateFailure " + dname);
    		}
        
        return null;
    }
    
    
}
