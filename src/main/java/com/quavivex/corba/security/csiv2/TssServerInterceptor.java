/*
 * Enforces server-side transport and CSIv2 security checks on each incoming CORBA request, turning
 * the SAS service context into credentials on a per-thread store and answering with a SAS reply
 * context. The ORB calls receive_request_service_contexts first. It requires SSL when configured
 * and decodes the SAS body with the CDR codec. It rejects MessageInContext, and for
 * EstablishContext it adds username/password and, if enabled, asserted-identity credentials before
 * attaching a CompleteEstablishContext reply. Failures attach a ContextError reply and throw
 * NO_PERMISSION, and each of the three send points clears the stored credentials.
 */
package com.quavivex.corba.security.csiv2;

import com.quavivex.corba.security.AssertedIdentityCredential;
import com.quavivex.corba.security.UsernamePasswordCredential;
import com.quavivex.corba.security.ThreadCredentialsCurrent;

import org.apache.avalon.framework.logger.Logger;
import org.syrimex.config.Configuration;
import org.syrimex.orb.ORB;
import org.syrimex.orb.dsi.ServerRequest;
import org.syrimex.orb.giop.GIOPConnection;
import org.syrimex.orb.portableInterceptor.ServerRequestInfoImpl;
import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_PERMISSION;
import com.sun.corba.ee.org.omg.CSI.CompleteEstablishContext;
import com.sun.corba.ee.org.omg.CSI.ContextError;
import com.sun.corba.ee.org.omg.CSI.EstablishContext;
import com.sun.corba.ee.org.omg.CSI.ITTAnonymous;
import com.sun.corba.ee.org.omg.CSI.ITTPrincipalName;
import com.sun.corba.ee.org.omg.CSI.MTEstablishContext;
import com.sun.corba.ee.org.omg.CSI.MTMessageInContext;
import com.sun.corba.ee.org.omg.CSI.SASContextBody;
import com.sun.corba.ee.org.omg.CSI.SASContextBodyHelper;
import com.sun.corba.ee.org.omg.GSSUP.InitialContextToken;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecFactoryPackage.UnknownEncoding;
import org.omg.IOP.ENCODING_CDR_ENCAPS;
import org.omg.IOP.Encoding;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

public class TssServerInterceptor extends LocalObject implements
		ServerRequestInterceptor {
	public static final String NAME = "TSSInterceptor";
	/**
	 * Service context id under which SAS bodies are read from the request and written to the
	 * reply; the decode step and both reply helpers share it.
	 */
	private static final int SAS_CONTEXT_ID = 15;
	/**
	 * Shared zero-length array used for the final context token and the error token, so reply
	 * messages carry no token bytes.
	 */
	private static final byte[] EMPTY_BYTES = new byte[0];

	private final Logger logger;
	private final String interceptorName;
	private final ORB orb;
	/**
	 * Codec built once in the constructor and used both to decode request contexts and to encode
	 * reply contexts.
	 */
	private final Codec codec;
	private final boolean sslRequired;
	/**
	 * Per-thread store that receives the credentials extracted from the SAS context; the send_*
	 * methods clear it.
	 */
	private final ThreadCredentialsCurrent credentials;
	private final boolean identityAssertionsEnabled;

	public TssServerInterceptor(ORB orb, ORBInitInfo info,
			ThreadCredentialsCurrent credentials, String interceptorName)
			throws UnknownEncoding {
		this.orb = orb;
		this.credentials = credentials;
		this.interceptorName = interceptorName;
		final Configuration conf = orb.getConfiguration();

		logger = conf.getNamedLogger("quavivex.sec.tss");

		// CDR encapsulation version 1.0, the format in which SAS context data is decoded and
		// encoded here.
		Encoding enc = new Encoding(ENCODING_CDR_ENCAPS.value, (byte) 1,
				(byte) 0);
		codec = info.codec_factory().create_codec(enc);

		// The option value is parsed as hexadecimal, and any nonzero value requires SSL; for
		// example "60" parses to 96, so SSL is required, while the default "0" leaves it optional.
		// A non-hex value makes parseShort throw NumberFormatException out of the constructor.
		sslRequired = Short.parseShort(conf.getAttribute(
				"syrimex.security.ssl.server.required_options", "0"), 16) != 0;

		// Identity tokens in EstablishContext are ignored unless this is set; the default is
		// false.
		identityAssertionsEnabled = conf.getAttributeAsBoolean(
				"quavivex.sec.csiv2.enable_identity_assertions", false);
	}

	public String name() {
		return interceptorName;
	}

	public void destroy() {
	}

	public void receive_request_service_contexts(ServerRequestInfo ri)
			throws ForwardRequest {
		if (logger.isDebugEnabled()) {
			logger.debug("receive_request_service_contexts for "
					+ ri.operation());
		}

		// Without a request object there are no SAS attributes to check.
		ServerRequest req = ((ServerRequestInfoImpl) ri).request;

		if (req == null) {
			return;
		}

		// The cast above assumes the ORB's own ServerRequestInfoImpl, and the connection is needed
		// only to test whether the transport is SSL.
		GIOPConnection connection = req.getConnection();

		// Check if SSL is required.
		if (sslRequired && !connection.isSSL()) {
			if (logger.isErrorEnabled()) {
				logger.error("SSL required for operation " + ri.operation());
			}
			throw new NO_PERMISSION("SSL Required!", 0, CompletionStatus.COMPLETED_NO);
		}

		// Declared outside the try blocks so error replies can echo the client's context id once
		// it has been read.
		long client_context_id = 0;
		SASContextBody body = null;
		try {
			ServiceContext ctx;
			ctx = ri.get_request_service_context(SAS_CONTEXT_ID);
			body = SASContextBodyHelper.extract(codec.decode_value(
							ctx.context_data, SASContextBodyHelper.type()));
		} catch (BAD_PARAM e) {
			// no service context is present
		} catch (Exception e) {
			if (logger.isWarnEnabled()) {
				logger.warn("Could not parse service context: ", e);
			}
			throw new NO_PERMISSION("Could not parse service context: " + e, 0, CompletionStatus.COMPLETED_NO);
		}

		// An absent context leaves body null, so requests without CSIv2 data pass through with no
		// credentials added and no SAS reply.
		if (body == null) {
			if (logger.isDebugEnabled()) {
				logger.debug("No CSIv2 context in msg.");
			}
			return;
		}

		if (body.discriminator() == MTMessageInContext.value) {
			// We are a stateless TSS. We do not process MessageInContext
			// messages.
			if (logger.isErrorEnabled()) {
				logger
						.error("Stateless TSS cannot process MessageInContext for "
								+ ri.operation());
			}
			// major status 4, minor status 1
			createErrorReply(ri, body.in_context_msg().client_context_id,
					4, 1);
			// The ContextError reply is attached before throwing, so the client receives it,
			// matched to its context id, together with the exception.
			throw new NO_PERMISSION(
					"Stateless TSS cannot process MessageInContext", 0, CompletionStatus.COMPLETED_NO);
		}

		if (body.discriminator() == MTEstablishContext.value) {
			if (logger.isDebugEnabled()) {
				logger.debug("MTEstablishContext ");
			}
			try {
				EstablishContext msg = body.establish_msg();
				client_context_id = msg.client_context_id;

				UsernamePasswordCredential upcred;
				AssertedIdentityCredential aic;

				// An empty authentication token skips the username/password step, and a token the
				// decoder returns as null is also passed over without an error.
				if (msg.client_authentication_token.length > 0) { // extract the
																	// username
					InitialContextToken ict = CsiTokenDecoder.decodeInitialContextToken(msg.client_authentication_token, codec, logger);
					if (ict != null) {
						// Username and password bytes are decoded as UTF-8; a checked charset
						// exception would reach the generic catch below.
						upcred = new UsernamePasswordCredential(new String(
								ict.username, "UTF-8"), new String(ict.password,
								"UTF-8"));

						if (logger.isDebugEnabled()) {
							logger
									.debug("receive_request_service_contexts, got cred "
											+ upcred);
						}
						credentials.addCredential(upcred);
					}
				}

				// Only principal-name and anonymous identity tokens add a credential; other token
				// kinds add nothing and the context still completes.
				if (identityAssertionsEnabled) {
					if (msg.identity_token.discriminator() == ITTPrincipalName.value) {
						String principal_name = CsiTokenDecoder.decodePrincipalName(msg.identity_token
								.principal_name(), logger);

						if (principal_name == null) {
							createErrorReply(ri, client_context_id,
									1, 1);
							throw new NO_PERMISSION("Error parsing IdentityToken", 0, CompletionStatus.COMPLETED_NO);
							
						}

						if (logger.isDebugEnabled()) {
							logger
									.debug("receive_request_service_contexts, got cred "
											+ principal_name);
						}

						aic = new AssertedIdentityCredential(principal_name);
						credentials.addCredential(aic);
					} else if (msg.identity_token.discriminator() == ITTAnonymous.value) {
						if (logger.isDebugEnabled()) {
							logger
									.debug("receive_request_service_contexts, got \"cred\" <anonymous>");
						}

						// A null name stands for the anonymous identity.
						aic = new AssertedIdentityCredential(null);
						credentials.addCredential(aic);
					}
				}
				
				// Reached only after every credential step succeeds; the reply echoes the client's
				// context id and declares the context stateless.
				createCompleteReply(ri, client_context_id);
			} catch (NO_PERMISSION e) {
				if (logger.isErrorEnabled()) {
					logger.error("Err " + ri.operation() + ": " + e);
				}
				
				// client_context_id may still be 0 here.
				createErrorReply(ri, client_context_id,
						1, 1);

				throw e;
			} catch (Exception e) {
				if (logger.isErrorEnabled()) {
					logger.error("Could not parse service EstablishContext "
							+ ri.operation() + ": " + e);
				}

				// client_context_id may still be 0 here.
				createErrorReply(ri, client_context_id,
						1, 1);

				throw new NO_PERMISSION("TSS error parsing EstablishContext: " + e, 0, CompletionStatus.COMPLETED_NO);
			}
		}

	}

	public void receive_request(ServerRequestInfo ri) throws ForwardRequest {
	}

	public void send_reply(ServerRequestInfo ri) {
		// Clearing at the reply, exception and other send points drops the credentials added for
		// this request, whichever way it ends.
		credentials.clearCredentials();
	}

	public void send_exception(ServerRequestInfo ri) throws ForwardRequest {
		credentials.clearCredentials();
	}

	public void send_other(ServerRequestInfo ri) throws ForwardRequest {
		credentials.clearCredentials();
	}

	/**
	 * helper method to create a Complete message. Returns the "any" value
	 * created.
	 * 
	 * @throws NO_PERMISSION
	 *             if an error occurs
	 */
	protected Any createCompleteReply(ServerRequestInfo ri,
			long client_context_id) {
		CompleteEstablishContext emc = new CompleteEstablishContext();
		emc.client_context_id = client_context_id;
		// The TSS keeps no context state, so a client must send a full EstablishContext with each
		// request; this agrees with the rejection of MessageInContext above.
		emc.context_stateful = false;
		emc.final_context_token = EMPTY_BYTES;

		SASContextBody send_msg = new SASContextBody();
		send_msg.complete_msg(emc);

		Any any = orb.create_any();
		SASContextBodyHelper.insert(any, send_msg);

		// With a null ri the message is built and returned but not attached to any reply.
		if (ri != null) {
			try {
				// Replace is true, so a later call for the same request overwrites an earlier SAS
				// reply context; encoding failures become NO_PERMISSION with COMPLETED_MAYBE.
				ri.add_reply_service_context(new ServiceContext(
						SAS_CONTEXT_ID, codec.encode_value(any)), true);
			} catch (Exception e) {
				logger.error("Error setting reply service context:" + e);
				throw new NO_PERMISSION("SAS Error setting reply service context: " + e, 0, CompletionStatus.COMPLETED_MAYBE);
			}
		}

		return any;
	}

	/**
	 * helper method to create an error message. Returns the "any" value
	 * created.
	 * 
	 * @throws NO_PERMISSION
	 *             if an error occurs
	 */
	protected Any createErrorReply(ServerRequestInfo ri,
			long client_context_id, int major, int minor) {
		ContextError ec = new ContextError();
		ec.client_context_id = client_context_id;
		ec.error_token = EMPTY_BYTES;
		// Status values come straight from the caller; this class passes 1 and 1 for
		// EstablishContext failures and 4 and 1 for MessageInContext.
		ec.major_status = major;
		ec.minor_status = minor;

		SASContextBody send_msg = new SASContextBody();
		send_msg.error_msg(ec);

		Any any = orb.create_any();
		SASContextBodyHelper.insert(any, send_msg);

		if (ri != null) {
			try {
				ri.add_reply_service_context(new ServiceContext(
						SAS_CONTEXT_ID, codec.encode_value(any)), true);
			} catch (Exception e) {
				logger.error("Error setting reply service context:" + e);
				throw new NO_PERMISSION("SAS Error setting reply service context: " + e, 0, CompletionStatus.COMPLETED_MAYBE);
			}
		}

		return any;
	}
}
