/*
 * Publishes this server's CSIv2 requirements in object references. establish_components builds one
 * CompoundSecMech from two settings read once in the constructor and adds it, CDR-encoded, as a
 * TAG_CSI_SEC_MECH_LIST component. The SSL setting chooses between a TLS transport that requires
 * integrity and confidentiality and a null transport with no protection. The identity-assertion
 * setting decides whether the SAS layer offers assertion. All encoding goes through one codec,
 * created on first use and then shared.
 */
package com.quavivex.corba.security.csiv2;

import com.sun.corba.ee.org.omg.CSI.ITTAnonymous;
import com.sun.corba.ee.org.omg.CSI.ITTPrincipalName;
import com.sun.corba.ee.org.omg.CSIIOP.AS_ContextSec;
import com.sun.corba.ee.org.omg.CSIIOP.CompoundSecMech;
import com.sun.corba.ee.org.omg.CSIIOP.CompoundSecMechList;
import com.sun.corba.ee.org.omg.CSIIOP.CompoundSecMechListHelper;
import com.sun.corba.ee.org.omg.CSIIOP.Confidentiality;
import com.sun.corba.ee.org.omg.CSIIOP.EstablishTrustInClient;
import com.sun.corba.ee.org.omg.CSIIOP.IdentityAssertion;
import com.sun.corba.ee.org.omg.CSIIOP.Integrity;
import com.sun.corba.ee.org.omg.CSIIOP.SAS_ContextSec;
import com.sun.corba.ee.org.omg.CSIIOP.ServiceConfiguration;
import com.sun.corba.ee.org.omg.CSIIOP.TAG_CSI_SEC_MECH_LIST;
import com.sun.corba.ee.org.omg.CSIIOP.TAG_NULL_TAG;
import com.sun.corba.ee.org.omg.CSIIOP.TAG_TLS_SEC_TRANS;
import com.sun.corba.ee.org.omg.CSIIOP.TLS_SEC_TRANS;
import com.sun.corba.ee.org.omg.CSIIOP.TLS_SEC_TRANSHelper;
import com.sun.corba.ee.org.omg.CSIIOP.TransportAddress;

import org.apache.avalon.framework.logger.Logger;
import org.omg.CORBA.Any;
import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.LocalObject;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecFactory;
import org.omg.IOP.CodecFactoryHelper;
import org.omg.IOP.ENCODING_CDR_ENCAPS;
import org.omg.IOP.Encoding;
import org.omg.IOP.TaggedComponent;
import org.omg.PortableInterceptor.IORInfo;
import org.omg.PortableInterceptor.IORInterceptor;
import org.syrimex.config.Configuration;
import org.syrimex.orb.ORB;

/**
 * Adds a CSIv2 TAG_CSI_SEC_MECH_LIST component to object references, describing this TSS:
 * stateless, GSSUP username/password as client authentication, identity assertion when enabled,
 * and integrity and confidentiality when SSL is required.
 */
public class IorSecurityInterceptor extends LocalObject implements IORInterceptor {

	public static final String NAME = "IorSecurityInterceptor";

	private final ORB orb;
	private final Logger logger;
	/**
	 * Both settings are final, so later configuration changes do not alter the components added.
	 */
	private final boolean sslRequired;
	private final boolean identityAssertionsEnabled;
	private Codec codec;

	public IorSecurityInterceptor(ORB orb) {
		this.orb = orb;
		Configuration conf = orb.getConfiguration();
		logger = conf.getNamedLogger("quavivex.sec.tss");
		// The option string is parsed as hexadecimal, and any nonzero value means SSL is required.
		// "60" gives 0x60 = 96, so true; the default "0" gives false.
		sslRequired = Short.parseShort(conf.getAttribute(
				"syrimex.security.ssl.server.required_options", "0"), 16) != 0;
		identityAssertionsEnabled = conf.getAttributeAsBoolean(
				"quavivex.sec.csiv2.enable_identity_assertions", false);
	}

	public String name() {
		return NAME;
	}

	public void destroy() {
	}

	public void establish_components(IORInfo info) {
		// This one mask serves as the TLS transport's supported and required options and as the
		// mechanism's required options.
		short protection = sslRequired ? (short) (Integrity.value | Confidentiality.value) : 0;
		TaggedComponent transport;
		if (sslRequired) {
			Any tls = orb.create_any();
			TLS_SEC_TRANSHelper.insert(tls, new TLS_SEC_TRANS(protection, protection, new TransportAddress[0]));
			transport = new TaggedComponent(TAG_TLS_SEC_TRANS.value, encode(tls));
		} else {
			// A null-tagged component with empty data means there is no secure transport.
			transport = new TaggedComponent(TAG_NULL_TAG.value, new byte[0]);
		}
		// GSSUP client authentication is supported but not required, and the target name is empty.
		AS_ContextSec as = new AS_ContextSec(EstablishTrustInClient.value, (short) 0,
				CsiTokenDecoder.GSSUP_OID, new byte[0]);
		// When enabled, the SAS layer accepts both anonymous and principal-name identity tokens,
		// with names under the GSSUP OID. Otherwise it supports nothing.
		SAS_ContextSec sas = identityAssertionsEnabled
				? new SAS_ContextSec(IdentityAssertion.value, (short) 0, new ServiceConfiguration[0],
						new byte[][] { CsiTokenDecoder.GSSUP_OID }, ITTAnonymous.value | ITTPrincipalName.value)
				: new SAS_ContextSec((short) 0, (short) 0, new ServiceConfiguration[0], new byte[0][], 0);
		// The list holds a single mechanism and is marked not stateful.
		CompoundSecMechList list = new CompoundSecMechList(false, new CompoundSecMech[] {
				new CompoundSecMech(protection, transport, as, sas) });
		Any any = orb.create_any();
		CompoundSecMechListHelper.insert(any, list);
		info.add_ior_component(new TaggedComponent(TAG_CSI_SEC_MECH_LIST.value, encode(any)));
		if (logger.isDebugEnabled()) {
			logger.debug("Added CSIv2 component, identity assertions " + identityAssertionsEnabled);
		}
	}

	/**
	 * Synchronized so that concurrent first calls create only one codec. A failure in resolving
	 * the factory or in encoding is rethrown as INITIALIZE.
	 */
	private synchronized byte[] encode(Any any) {
		try {
			if (codec == null) {
				CodecFactory factory = CodecFactoryHelper.narrow(orb.resolve_initial_references("CodecFactory"));
				codec = factory.create_codec(new Encoding(ENCODING_CDR_ENCAPS.value, (byte) 1, (byte) 0));
			}
			return codec.encode_value(any);
		} catch (Exception e) {
			throw new INITIALIZE("Could not encode CSIv2 component: " + e);
		}
	}
}
