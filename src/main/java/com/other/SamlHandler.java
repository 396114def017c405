/*
 * Adds SAML 2.0 single sign-on to the HTTP request handling: it loads endpoint settings from a
 * config file, redirects users to the identity provider, and checks and acts on posted
 * SAMLResponse values. process is the entry point; for a posted response it calls populateRequest,
 * which decodes the XML (inflating it if needed) and walks it with processNode, clearing or
 * raising error flags in req.mCurrent. process then answers with a 400 for the first flag it
 * finds, or hands the response to openSamlProcess, which parses it with OpenSAML, verifies the
 * signatures and signs the user in. Settings live in static fields shared by every instance and
 * are refreshed by init whenever the file's modification time changes. The OpenSAML bootstrap that
 * init runs must have happened before openSamlProcess or buildAuthnRequest can unmarshal or
 * marshal objects.
 */
package com.other;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.n3.nanoxml.IXMLElement;
import net.n3.nanoxml.IXMLParser;
import net.n3.nanoxml.IXMLReader;
import net.n3.nanoxml.StdXMLReader;
import net.n3.nanoxml.XMLParserFactory;
import net.n3.nanoxml.XMLWriter;

import org.apache.commons.codec.binary.Base64;
import org.joda.time.DateTime;
import org.opensaml.Configuration;
import org.opensaml.DefaultBootstrap;
import org.opensaml.common.SAMLVersion;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.Audience;
import org.opensaml.saml2.core.AudienceRestriction;
import org.opensaml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml2.core.AuthnContextComparisonTypeEnumeration;
import org.opensaml.saml2.core.AuthnRequest;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.NameIDPolicy;
import org.opensaml.saml2.core.RequestedAuthnContext;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.impl.AuthnContextClassRefBuilder;
import org.opensaml.saml2.core.impl.AuthnRequestBuilder;
import org.opensaml.saml2.core.impl.IssuerBuilder;
import org.opensaml.saml2.core.impl.NameIDPolicyBuilder;
import org.opensaml.saml2.core.impl.RequestedAuthnContextBuilder;
import org.opensaml.security.SAMLSignatureProfileValidator;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.io.Marshaller;
import org.opensaml.xml.io.MarshallingException;
import org.opensaml.xml.io.Unmarshaller;
import org.opensaml.xml.io.UnmarshallerFactory;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureValidator;
import org.opensaml.xml.util.XMLHelper;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Results pass between the methods through req.mCurrent, as flag entries keyed by the ERROR_
 * constants; the static fields hold configuration that every request shares.
 */
public class SamlHandler implements Action, SecurityOverride
{   
	/**
	 * The pattern writes a literal Z suffix, so process sets the time zone to UTC on each call to
	 * make that suffix true.
	 */
	public static final SimpleDateFormat SAML_DATE_FORMAT;

	public static String mFitUrl = "TEMP URL";
	/**
	 * Modification time of the certificate file at its last full read; -1 until a read completes.
	 */
	public static long mCertLastModified = -1;
	/**
	 * Certificate file text with its lines joined by CRLF; null until readInCertificate first
	 * runs.
	 */
	public static String mCertificate = null;
	/**
	 * These defaults stay in effect only until init reads a config file, because init sets the
	 * four endpoint fields to null before it parses the file.
	 */
	public static String mRedirectUrl = "https://tenant.example/app/sample_app/YOUR_APP_ID/sso/saml";
	public static String mDestination = "http://203.0.113.10:22022/saml2/sso";
	public static String mAudience = "http://203.0.113.10:22022/saml2/sso";
	public static String mIssuer = "http://www.okta.com/YOUR_APP_ID";
	/**
	 * Prefixes matched with startsWith against each config line of the form key,value; for example
	 * "issuer,abc" sets mIssuer to "abc".
	 */
	public static final String DESTINATION = "destination";
	public static final String AUDIENCE = "audience";
	public static final String ISSUER = "issuer";
	public static final String REDIRECT_URL = "redirectUrl";
	/**
	 * Modification time of the config file at its last successful load; init skips reloading while
	 * the file's time still equals it.
	 */
	public static long mConfigLastModified = -1;
	/**
	 * init runs the OpenSAML bootstrap only while this is false.
	 */
	public static boolean mBootstrapped = false;
	
	/**
	 * populateRequest presets the assertion ID, NameID, signature, destination, issuer and
	 * audience flags, and processNode removes each one when its check passes. The status, date and
	 * key flags are only ever added when a check fails.
	 */
	public static final String ERROR_NO_SIGNATURE = "ERROR_NO_SIGNATURE";
	public static final String ERROR_KEY_NO_MATCH = "ERROR_KEY_NO_MATCH";
	public static final String ERROR_WRONG_DESTINATION = "ERROR_WRONG_DESTINATION";
	public static final String ERROR_WRONG_ISSUER = "ERROR_WRONG_ISSUER";
	public static final String ERROR_WRONG_AUDIENCE = "ERROR_WRONG_AUDIENCE";
	public static final String ERROR_MISSING_NOTONORAFTER_OR_NOTBEFORE = "ERROR_MISSING_NOTONORAFTER_OR_NOTBEFORE";
	public static final String ERROR_OLD_NOTBEFORE_OR_NOTONORAFTER = "ERROR_OLD_NOTBEFORE_OR_NOTONORAFTER";
	public static final String ERROR_MISSING_OR_WRONG_NAMEID = "ERROR_MISSING_OR_WRONG_NAMEID";
	public static final String ERROR_MISSING_OR_WRONG_ASSERTION_ID = "ERROR_MISSING_OR_WRONG_ASSERTION_ID";
	public static final String ERROR_STATUSCODE_FAILURE = "ERROR_STATUSCODE_FAILURE";
	
	static
	{
		// Built once when the class loads, so every caller shares this one formatter.
		SAML_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	}		
	
	/**
	 * Reloads settings and sets BugTrack.mSamlEnabled, but only when saml.cfg exists and its
	 * modification time differs from the last successful load.
	 */
	public static void init()
	{
		File f = new File("saml.cfg");
		// A missing file turns SAML off and leaves the current endpoint values untouched.
		if (f.exists() == false)
		{
			BugTrack.mSamlEnabled = false;
			return;
		}
		// An unchanged file returns at once, so the enabled flag keeps the value set by the
		// earlier load.
		if (f.lastModified() == mConfigLastModified) return;
		try
		{			
			// Cleared first, so a key absent from the file stays null and the enable check below
			// sees it.
			mDestination = null;
			mIssuer = null;
			mAudience = null;
			mRedirectUrl = null;

			DataInputStream dis = new DataInputStream(new FileInputStream(f));
			String line = dis.readLine();
			while (line != null)
			{
				// With no comma, indexOf gives -1 and the whole line becomes the value; for
				// example "issuerabc" sets mIssuer to "issuerabc".
				int comma = line.indexOf(',');
				String val = line.substring(comma + 1);
				// Each line is tested against all four prefixes, so when a key repeats, its last
				// line wins.
				if (line.startsWith(DESTINATION))
				{
					mDestination = val;
				}	
				if (line.startsWith(AUDIENCE))
				{
					mAudience = val;
				}	
				if (line.startsWith(ISSUER))
				{
					mIssuer = val;
				}	
				if (line.startsWith(REDIRECT_URL))
				{
					mRedirectUrl = val;
				}				
				line = dis.readLine();
			}
			
			dis.close();
			
			// Stored only after the whole file is read, so a failed read is tried again on the
			// next call.
			mConfigLastModified = f.lastModified();
			
			// A missing audience falls back to the destination, which is why audience is not
			// required for enabling.
			if (mAudience == null) mAudience = mDestination;

			// SAML is enabled only when destination, redirect URL and issuer are all set.
			if (mDestination != null && mRedirectUrl != null && mIssuer != null)
			{
				BugTrack.mSamlEnabled = true;
			}
			else
			{
				BugTrack.mSamlEnabled = false;
			}
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
			BugTrack.mSamlEnabled = false;
		}
		// The bootstrap runs only when SAML ended up enabled, and a bootstrap failure turns SAML
		// back off.
		if (BugTrack.mSamlEnabled == true && mBootstrapped == false)
		{				
			try
			{				
				DefaultBootstrap.bootstrap();				
			}
			catch (Exception ex)
			{
				ExceptionHandler.handleException(ex);
				BugTrack.mSamlEnabled = false;
			}
		}
	}
	
	public static void main (String args[])
	{
	}
	
	/**
	 * Bootstraps OpenSAML, parses the input with a namespace-aware DOM parser and prints the root
	 * element's tag name; any error goes to ExceptionHandler.
	 */
	public static void testBuilder(String input)
	{
		try 
		{
			DefaultBootstrap.bootstrap();

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			DocumentBuilder builder = factory.newDocumentBuilder();

			StringReader sr = new StringReader(input);
			InputSource is = new InputSource(sr);
			Document document = builder.parse(is);
			
			System.out.println(document.getDocumentElement().getTagName());
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}
	}
	
	/**
	 * The RAW entry holds a complete HTTP response: status 400, an HTML content type, and the
	 * error text as the body.
	 */
	public static void getSamlErrorResponse(Request req, String error)
	{
		log(error);
		req.mCurrent.put("RAW", "HTTP/1.1 400\r\nContent-Type: text/html\r\n\r\n" + error);
	}


	/**
	 * Reloads okta.cert only when nothing is cached yet or the file's modification time has
	 * changed; a missing file leaves the cached text as it was.
	 */
	public static void readInCertificate()
	{
		File f = new File("okta.cert");
		if (f.exists() == false) return;
		if (mCertificate != null && f.lastModified() == mCertLastModified) return;

		try
		{			
			// Reset to an empty string before reading, so after a failed read the field holds
			// whatever lines came before the failure.
			mCertificate = "";

			DataInputStream dis = new DataInputStream(new FileInputStream(f));
			String line = dis.readLine();
			while (line != null)
			{
				// No separator comes before the first line, so lines "A" and "B" give "A\r\nB"
				// with no trailing CRLF.
				mCertificate += (mCertificate.length() == 0 ? "" : "\r\n") + line;
				line = dis.readLine();
			}

			dis.close();
			
			mCertLastModified = f.lastModified();
		}
		catch (Exception ex)
		{
			
		}
	}
	
	/**
	 * Takes the base64 text of a Response, parses it with OpenSAML, verifies the signatures
	 * against the key in saml.cer, and on success signs in the NameID's user. Any parse or
	 * validation exception lands in the final catch, so the sign-in steps are skipped.
	 */
	@SuppressWarnings("unused")
	public void openSamlProcess(Request req, String responseMessage)
	{
		org.apache.commons.codec.binary.Base64 base64Decoder = new Base64();
		
		// new String uses the platform default charset to turn the decoded bytes into the text
		// that the DOM parser reads below.
		String samlResponse = new String(org.opensaml.xml.util.Base64.decode(responseMessage));
			
		try
		{
			byte[] xmlBytes = responseMessage.getBytes("UTF-8");
			byte[] base64DecodedByteArray = base64Decoder.decode(xmlBytes);
			ByteArrayInputStream samlResponseStream = new ByteArrayInputStream(base64DecodedByteArray);

			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			// OpenSAML picks its unmarshaller by the element's namespace-qualified name, so
			// namespace awareness is required.
			documentBuilderFactory.setNamespaceAware(true);
			// The response comes from the client, so no DOCTYPE (and no external entities) is allowed
			documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder docBuilder = documentBuilderFactory.newDocumentBuilder();
			
			StringReader sr = new StringReader(samlResponse);
			InputSource source = new InputSource(sr);	
			Document document = docBuilder.parse(source);
				
			Element element = document.getDocumentElement();
	
			UnmarshallerFactory unmarshallerFactory = Configuration.getUnmarshallerFactory();
			// Looks up the unmarshaller in the registry that the bootstrap fills.
			Unmarshaller unmarshaller = unmarshallerFactory.getUnmarshaller(element);	 
			XMLObject responseXmlObj = unmarshaller.unmarshall(element);	 
	
			// If the root element is not a Response, the cast throws ClassCastException, which the
			// final catch handles.
			Response response = (Response) responseXmlObj;
		 
			// Assertions
			Assertion assertion = response.getAssertions().get(0);
			
			String subject = assertion.getSubject().getNameID().getValue();
	
			String issuer = assertion.getIssuer().getValue();
			// Reads the first audience of the first restriction; a response without Conditions
			// throws here.
			String audienceUri = assertion.getConditions().getAudienceRestrictions().get(0).getAudiences().get(0).getAudienceURI();
	
			// Status Code
			String statusCode = response.getStatus().getStatusCode().getValue();
			
			// Signature
			Signature sig = response.getSignature();
			// ID
			String id = response.getID();
	
			
			String email = null;
			String firstName = "";
			String lastName = "";
			// Only the first attribute statement is read; names match exactly, and when an
			// attribute has several values the last one wins.
			List<Attribute> attributes = assertion.getAttributeStatements().get(0).getAttributes();
	        for(Attribute attribute : attributes) 
	        {
	            String name = attribute.getName();
	            for(XMLObject attributeValue : attribute.getAttributeValues()) 
	            {
	            	// getDOM returns the DOM element kept from unmarshalling, so the value's text
	            	// is read directly from it.
	            	Element attributeValueElement = attributeValue.getDOM();
	            	String value = attributeValueElement.getTextContent();
	            	log("SAML att: " + name + " - " + value);
	            	if ("email".equals(name))
	            	{
	            		email = value;
	            	}
	            	else if ("firstName".equals(name))
	            	{
	            		firstName = value;
	            	}
	            	else if ("lastName".equals(name))
	            	{
	            		lastName = value;
	            	}
	            }
	        }	
	        
	        // With "Ann" and "Lee" the tag is "Ann Lee", with only "Lee" it is "Lee", and with
	        // both empty it becomes "".
	        String userTag = firstName + " " + lastName;
	        if (firstName.length() == 0) userTag = lastName;
	        if (lastName.length() == 0) userTag = firstName;
	        if (subject.indexOf("@") > 0) subject = subject.substring(0, subject.indexOf("@"));
	        
			log("ID:" + id);
			log("Subject:" + subject);
			log("Status Code:" + statusCode);
	
			// A response-level signature is required; a signature on the assertion alone does not
			// pass this check.
			if (sig == null)
			{
				req.mCurrent.put(ERROR_NO_SIGNATURE, 1);
				return;
			}

			BasicX509Credential publicCredential = new BasicX509Credential();
			// The key comes from saml.cer, a different file from the one readInCertificate loads.
			File publicKeyFile = new File("saml.cer");
			PublicKey key = null;
			if (publicKeyFile.exists() == false)
			{
				req.mCurrent.put(ERROR_KEY_NO_MATCH, 1);
				return;
			}
			CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
			InputStream fileStream = new FileInputStream(publicKeyFile);	
			X509Certificate certificate = (X509Certificate)certificateFactory.generateCertificate(fileStream);
			fileStream.close();
			
			// Re-encodes the certificate's public key as an RSA key; a key that is not RSA makes
			// generatePublic throw, and the final catch handles it.
			X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(certificate.getPublicKey().getEncoded());
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			key = keyFactory.generatePublic(publicKeySpec);														
	
			if (key == null)
			{
				req.mCurrent.put(ERROR_KEY_NO_MATCH, 1);
				return;
			}

        	publicCredential.setPublicKey(key);
        	// The profile validator checks the signature's structure and the SignatureValidator
        	// checks it cryptographically with the key; either one throws on failure, which skips
        	// everything below.
        	SAMLSignatureProfileValidator profileValidator = new SAMLSignatureProfileValidator();
        	SignatureValidator signatureValidator = new SignatureValidator(publicCredential);
        	profileValidator.validate(sig);
        	signatureValidator.validate(sig);

        	// The assertion's own signature is checked only when one is present.
        	Signature assertionSig = assertion.getSignature();
        	if (assertionSig != null)
        	{
        		profileValidator.validate(assertionSig);
        		signatureValidator.validate(assertionSig);
        	}

	        // Reached only after every validation above passed without throwing.
	        req.mLongTerm.put(Login.BYPASS_LOGIN, subject);

			ClientStruct cs = (ClientStruct)req.mCurrent.get("ClientStruct");
			cs.mSamlUserId = subject;
			
			String relayState = (String)req.mCurrent.get("RelayState");
			// An empty or missing RelayState is ignored.
			if (relayState != null && relayState.length() > 0)
			{
				HttpHandler.getRequestFromString(relayState, req, cs);
			}
			
			// Group names given to each user that is created automatically.
			String[] groupNames = { "No Access", "Contributors" };
			
			// Auto-adding is on when the global property enableSamlAutoAddUsers is present,
			// whatever its value.
			boolean autoAddUsers = ContextManager.getGlobalProperties(0).get("enableSamlAutoAddUsers") != null;
			
			Enumeration tracks = ContextManager.getContextList();
			
			// Because autoAddUsers is part of the loop condition, no context is visited when the
			// property is absent.
			while (tracks.hasMoreElements() && autoAddUsers == true)
			{				
				int i = ((Integer)tracks.nextElement()).intValue();
				BugManager bm = ContextManager.getBugManager(i);
				ConfigInfo ci = ContextManager.getConfigInfo(i);
				Hashtable userList = ci.getHashtable(ConfigInfo.USERS);				
				// Matches the existing user without regard to case.
				String existingUsername = Login.getUserIgnoreCase(subject, userList);
				
				if (existingUsername == null)
				{
					AdminUsers.addUser(req, userList, subject, "RANDOM_PASSWORD", userTag, email, "", groupNames, subject, bm);
				}
				else
				{
					// Falls back to a new profile initialised for the subject when none is stored
					// for this context.
					UserProfile up = bm.getUserProfile(subject);
					if (up == null)
					{
						up = new UserProfile(bm.mContextId);
						up.init(subject);
					}
					// The email is replaced only when the response carried one, while the user tag
					// is always synced, so a response with no name attributes stores "".
					if (email != null && !email.equals(up.es1.recipient))
					{
						up.es1.recipient = email;
					}
					if (!userTag.equals(up.mUserTag))
					{
						up.mUserTag = userTag;
					}	
					bm.storeUser(up);
				}
			}
								
			cs.mRedirect = null;
		} 
		catch (Exception ex) 
		{
			ExceptionHandler.handleException(ex);
		}
	}

			
	
	/**
	 * Writes to ExceptionHandler only when the global property enableSamlLogging is present.
	 */
	private static void log(String s)
	{
		if (ContextManager.getGlobalProperties(0).get("enableSamlLogging") != null)
		{			
			ExceptionHandler.addMessage(s);
		}
	}
	
	/**
	 * Handles three cases in order: a redirect request sends a 302 to the identity provider, a
	 * posted SAMLResponse is validated and processed, and any other request gets a fixed reply.
	 */
	@Override
	public void process(Request req) {
		SAML_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
		log("SamlHandler process");
		boolean openSaml = false;

    	// Always true here, so the branch at the end of the SAMLResponse block always returns
    	// after openSamlProcess.
    	openSaml = true;

		String ret = "";
		ClientStruct cs = (ClientStruct)req.mCurrent.get("ClientStruct");
		int track = 0;
		String url = cs.mUrl;
		String data = "";
		
		try
		{
			// Reads the raw request as UTF-8 and falls back to the default charset if that
			// decoding throws.
			data = cs.mInBuffer.toString("UTF-8");
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
			data = cs.mInBuffer.toString();
		}
		// Matches "samlRedirect" anywhere after the first character of the URL, or a samlRedirect
		// request parameter.
		if ((url != null && url.indexOf("samlRedirect") > 0) || req.mCurrent.get("samlRedirect") != null)
		{
			String relayState = "com.other.MainMenu";
			// The relay state is the requested URL; the main menu class name is used only when
			// there is no URL.
			if (url != null) relayState = cs.mUrl;
			ret = HttpHandler.HTTP_FOUND + "Location: " + mRedirectUrl + "?RelayState=" + UrlEncoder.encode(relayState) + "\r\n\r\n";
			log("Sending SAML redirect : " + ret + ", Request: \r\n" + cs.mInBuffer.toString());
			req.mCurrent.put("RAW", ret);
			return;
		}
						
		// Takes the text before the first space, which is the method of the request line; for
		// example "POST /x HTTP/1.1" gives "POST".
		String function = data.substring(0, data.indexOf(' '));
		
		log("SamlHandler " + function + ": " + url + ", Request: \r\n" + cs.mInBuffer.toString());
		
		ret = ret + ", \"fitReceived\" : \"RestHandler " + function + ": " + url; 
		// Skips past the blank line that ends the headers; the 4 is the length of CRLF CRLF.
		data = data.substring(data.indexOf("\r\n\r\n") + 4);

		if (req.mCurrent.get("SAMLResponse") != null)
		{
			String orig = (String)req.mCurrent.get("SAMLResponse");
			// Decoded for the first, uncompressed parse attempt; orig is passed too so
			// populateRequest can decode it again as compressed data.
			String samlResponse = new String(org.opensaml.xml.util.Base64.decode(orig));
			populateRequest(req, samlResponse, orig);
			// The checks run in a fixed order and only the first flag found is reported.
			if (req.mCurrent.get(ERROR_MISSING_OR_WRONG_ASSERTION_ID) != null)
			{
				getSamlErrorResponse(req, "Request is missing assertion ID.");
				return;
			}
			if (req.mCurrent.get(ERROR_MISSING_OR_WRONG_NAMEID) != null)
			{
				getSamlErrorResponse(req, "Request NameID is missing or incorrect.");
				return;
			}
			if (req.mCurrent.get(ERROR_NO_SIGNATURE) != null)
			{
				getSamlErrorResponse(req, "Request is missing signature.");
				return;
			}
			if (req.mCurrent.get(ERROR_WRONG_DESTINATION) != null)
			{
				getSamlErrorResponse(req, "Request specifies an incorrect destination.");		
				return;
			}
			if (req.mCurrent.get(ERROR_STATUSCODE_FAILURE) != null)
			{
				getSamlErrorResponse(req, "Request StatusCode is 'Failure' or 'urn:oasis:names:tc:SAML:2.0:status:Requester'.");		
				return;
			}
			if (req.mCurrent.get(ERROR_MISSING_NOTONORAFTER_OR_NOTBEFORE) != null)
			{
				getSamlErrorResponse(req, "Request is missing NotBefore and/or NotOnOrAfter attribute.");		
				return;
			}
			if (req.mCurrent.get(ERROR_OLD_NOTBEFORE_OR_NOTONORAFTER) != null)
			{
				getSamlErrorResponse(req, "Request NotBefore or NotOnOrAfter attribute too far in the past.");		
				return;
			}
			if (req.mCurrent.get(ERROR_WRONG_ISSUER) != null)
			{
				getSamlErrorResponse(req, "Request specifies an incorrect issuer.");		
				return;
			}
			if (req.mCurrent.get(ERROR_WRONG_AUDIENCE) != null)
			{
				getSamlErrorResponse(req, "Request specifies an incorrect audience.");		
				return;
			}
			// The cryptographic checks happen only here, after every structural flag has passed.
			if (openSaml == true)
			{
				openSamlProcess(req, orig);				
			}
			// openSamlProcess can set the key flag, so it is checked only after that call.
			if (req.mCurrent.get(ERROR_KEY_NO_MATCH) != null)
			{
				getSamlErrorResponse(req, "Request certificate does not match expected certificate.");		
				return;
			}
			if (openSaml == true)
			{
				return;
			}
		}
		
		// Reached only when no SAMLResponse was posted.
		long now = System.currentTimeMillis();
		
		String samlRequest = 
		"  <samlp:AuthnRequest" +
        "xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\"" +
        "xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\"" +
        "ID=\"identifier_1\"" +
        "Version=\"2.0\"" +
        "IssueInstant=\"2015-07-27T17:32:30\"" +
        "AssertionConsumerServiceIndex=\"0\">" +
        "<saml:Issuer>https://sp.example.com/SAML2</saml:Issuer>" +
        "<samlp:NameIDPolicy " +
        " AllowCreate=\"true\" " +
        " Format=\"urn:oasis:names:tc:SAML:2.0:nameid-format:transient\"/>" +
        "</samlp:AuthnRequest>";
		
		// Encoded without line breaks so the value fits in one hidden form field.
		samlRequest = new String(org.opensaml.xml.util.Base64.encodeBytes(samlRequest.getBytes(), org.opensaml.xml.util.Base64.DONT_BREAK_LINES));
		String relayState = "fit_token";
		
		ret = "<form method=\"post\" action=\"http://idp.oktadev.com\"><input type=\"hidden\" name=\"SAMLRequest\" value=\""+ samlRequest + "\" />" +
	                "<input type=\"hidden\" name=\"RelayState\" value=\"" + relayState  + "\" />" +
	                "<input type=\"submit\" value=\"Submit\" />" +
	        "</form>";
	        

		
		// Unless the URL contains "redirect", the form is dropped and a plain 302 response is sent
		// instead.
		if (url.indexOf("redirect") == -1)
		{
			ret = HttpHandler.HTTP_FOUND + "Location: http://203.0.113.10:22022/\r\n\r\n";
		}
		
		req.mCurrent.put("RAW", ret);
	}

	/**
	 * Presets the six pass-to-clear flags and then walks the XML with processNode. If the document
	 * is rejected for a DOCTYPE or cannot be parsed, the preset flags stay, and process reports a
	 * missing assertion ID, the first flag it checks.
	 */
	public void populateRequest(Request req, String content, String orig)
	{
		req.mCurrent.put(ERROR_MISSING_OR_WRONG_ASSERTION_ID, "1");
		req.mCurrent.put(ERROR_MISSING_OR_WRONG_NAMEID, "1");
		req.mCurrent.put(ERROR_NO_SIGNATURE, "1");
		req.mCurrent.put(ERROR_WRONG_DESTINATION, "1");
		req.mCurrent.put(ERROR_WRONG_ISSUER, "1");
		req.mCurrent.put(ERROR_WRONG_AUDIENCE, "1");
		
		log("SAML request:\n" + content);
		IXMLParser parser = null;
		IXMLReader reader = null;
		IXMLElement xml = null;

		int contextId = 0;
		
		try 
		{
			
			// The search ignores case, so any spelling of a DOCTYPE declaration is rejected.
			if (content.toLowerCase().indexOf("<!doctype") >= 0)
			{
				log("SAML request contains a DOCTYPE, which is not allowed");
				return;
			}
			parser = XMLParserFactory.createDefaultXMLParser();
			
			// Parsing starts at the XML declaration when there is one, which skips any bytes
			// before it.
			int startIndex = content.toLowerCase().indexOf("<?xml");
			if (startIndex == -1) startIndex = 0;
			reader = StdXMLReader.stringReader(content.substring(startIndex));
			parser.setReader(reader);
			try 
			{
				// Parses the stream, and turn it into a XMLElement object tree.
				// The method never returns null.
				xml = (IXMLElement) parser.parse();
			} 
			catch (Exception ex) 
			{
				// If the plain parse fails, orig is treated as base64 of compressed XML.
				log("SAML request is compressed...\n");
				org.apache.commons.codec.binary.Base64 base64Decoder = new Base64();
				byte[] xmlBytes = orig.getBytes("UTF-8");
				byte[] base64DecodedByteArray = base64Decoder.decode(xmlBytes);
				try
				{
					// The first try expects raw deflate data; a ZipException from inflate or its
					// fallback leads to a retry with nowrap false.
					content = new String(inflate(base64DecodedByteArray, true));
				}
				catch (ZipException e)
				{
					content = new String(inflate(base64DecodedByteArray, false));
				}
				log("Inflated request: \n" + content);
				// The inflated text gets the same DOCTYPE check, because the first check saw only
				// compressed bytes.
				if (content.toLowerCase().indexOf("<!doctype") >= 0)
				{
					log("SAML request contains a DOCTYPE, which is not allowed");
					return;
				}
				reader = StdXMLReader.stringReader(content);
				parser.setReader(reader);
				xml = (IXMLElement) parser.parse();
			}				
			IXMLElement current = xml;				
			if (current == null || current.isLeaf() == true)
			{
				log("SAMLResponse empty?");
			}
			// The root is passed both as the document and as the start node, so processNode can
			// log the whole document if the destination is wrong.
			processNode(current, current, req, null);
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}
    }
	
	/**
	 * With nowrap true it expects raw deflate data without a zlib header. Output goes out in 1 KB
	 * chunks until the stream is finished, and on any failure it starts over with altInflate on
	 * the original bytes.
	 */
	private static byte[] inflate(byte[] bytes, boolean nowrap)
	throws IOException
	{
		Inflater decompressor = null;
		ByteArrayOutputStream out = null;

		try
		{
			// Create the decompressor
			decompressor = new Inflater(nowrap);

			// Give the decompressor the data to decompress
			decompressor.setInput(bytes);

			// Create an expandable byte array to hold the uncompressed data
			out = new ByteArrayOutputStream(bytes.length);
			// Uncompress the data
			byte[] buf = new byte[1024];
			while (!decompressor.finished())
			{
				try
				{
					int count = decompressor.inflate(buf);
					out.write(buf, 0, count);
					// Inflater returns 0 when it needs more input or a dictionary, which means the
					// input is not a complete stream in this format; any partial output is
					// discarded.
					if (count == 0)
					{
						return altInflate(bytes);
					}
				}
				catch (DataFormatException e)
				{
					ExceptionHandler.handleException(e);
					System.out.println("DataFormatException while inflating " + e);
					return altInflate(bytes);
				}
				catch (Exception e)
				{
					ExceptionHandler.handleException(e);
					System.out.println("Unexpected Exception while inflating " + e);
					return altInflate(bytes);
				} catch (Throwable e) {
					System.out.println("Unexpected Throwable while inflating " + e);
					return altInflate(bytes);
				}
			}
			return out.toByteArray();
		}
		finally
		{
			// cleanup.
			if (decompressor != null) decompressor.end();
			try
			{
				if (out != null) out.close();
			}
			catch (IOException ioe)
			{
				// sadly we cannot do anything here.
			}
		}
	}

	/**
	 * Decompresses with InflaterInputStream's default Inflater, which expects a zlib header,
	 * reading to end of stream.
	 */
	protected static byte[] altInflate(byte[] bytes) throws IOException
	{
		System.out.println("AltInflate Processing... ");
		ByteArrayInputStream bais = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		InflaterInputStream iis = null;
		byte[] buf = new byte[1024];

		try
		{
			bais = new ByteArrayInputStream(bytes);
			iis = new InflaterInputStream(bais);
			buf = new byte[1024];
			int count = iis.read(buf);
			while (count != -1)
			{
				baos.write(buf, 0, count);
				count = iis.read(buf);
			}
			return baos.toByteArray();
		}
		catch (IOException ex)
		{
			ExceptionHandler.handleException(ex);
			// Rethrown after logging, so a ZipException on bad data reaches populateRequest, which
			// retries with nowrap false.
			throw ex;
		}
		finally
		{
			if (iis != null) try
			{
				iis.close();
			}
			catch (IOException ex)
			{
			}
			if (baos != null) try
			{
				baos.close();
			}
			catch (IOException ex)
			{
			}
		}
	} // End alt inflate

	/**
	 * Flags the request when the ISO 8601 time is more than 7,200,000 ms (two hours) before now:
	 * at 12:00, 09:59 is flagged and 10:30 is not. Future times are never flagged; an unparsable
	 * value is only logged, and null does nothing.
	 */
	public static void checkOldDates(Request req, String att)
	{
		if (att != null)
		{
			try
			{
				long attDateLong = new DateTime(att).getMillis();
				long now = new Date().getTime();
				if (attDateLong < (now - 7200000L))
				{
					req.mCurrent.put(ERROR_OLD_NOTBEFORE_OR_NOTONORAFTER, 1);
				}				
			}
			catch (Exception ex)
			{
				ExceptionHandler.handleException(ex);
			}
		}		
	}
	
	/**
	 * Walks the tree depth first, updating validation flags for known SAML elements and copying
	 * each element's text into req.mCurrent under its name. A name seen more than once also
	 * collects its values in a Vector stored under "INTERNALV:" plus the name.
	 */
	private static void processNode(IXMLElement body, IXMLElement node,
			Request req, String useKey) {
		String key = node.getName();
		String content = node.getContent();
		
		String val = null;
		
		String id = node.getAttribute("id");
		// populateRequest passes a null useKey and the recursion passes it on unchanged, so in
		// that walk an element with an id attribute is skipped together with all its children.
		if (id != null && useKey == null)
		{
			return;
		}
		if (key != null) {


			if (content == null)
				content = "";
			
			// Line endings are normalised before the content is compared or stored.
			content = SoapHandler.fixLineTerminators(content);

			if (key.toLowerCase().indexOf("statuscode") >= 0 || key.toLowerCase().indexOf("asdasdasd509") >= 0)
			{
				// Logs at most the first 150 characters of the content.
				log("SamlHandler found key: " + key + " " + node.getAttributes() + " val=" + content.substring(0, content.length() <= 150 ? content.length() : 150));
			}
			
			if ("response".equals(key.toLowerCase()))
			{
				val = node.getAttribute("Destination");
				
				// The Destination attribute must equal the configured destination exactly; on a
				// mismatch the whole document is logged for diagnosis.
				if (mDestination.equals(val))
				{
					req.mCurrent.remove(ERROR_WRONG_DESTINATION);
				}
				else
				{
					log("Wrong destination: " + val);
					log("Expected: " + mDestination);
					try
					{
						StringWriter sw = new StringWriter();
				        XMLWriter writer = new XMLWriter( sw );
				        writer.write(body);
				        log(sw.toString());
					}
					catch (Exception ex)
					{
						// IGNORE
					}
				}					
			}
			
			// SubjectConfirmationData needs NotOnOrAfter and Conditions needs both NotOnOrAfter
			// and NotBefore; once any element fails, the flag stays set because nothing removes
			// it.
			if ("subjectconfirmationdata".equals(key.toLowerCase()) ||
				"conditions".equals(key.toLowerCase()))				
			{
				String att = node.getAttribute("NotOnOrAfter");
				if (att != null)
				{
					checkOldDates(req, att);
				}
				else
				{
					req.mCurrent.put(ERROR_MISSING_NOTONORAFTER_OR_NOTBEFORE, "1");
				}
				if ("conditions".equals(key.toLowerCase()))
				{
					att = node.getAttribute("NotBefore");
					if (att != null)
					{
						checkOldDates(req, att);
					}
					else
					{
						req.mCurrent.put(ERROR_MISSING_NOTONORAFTER_OR_NOTBEFORE, "1");
					}										
				}
			}
			
			if ("issuer".equals(key.toLowerCase()))
			{
				// Any Issuer element whose text matches clears the flag, whether it sits at the
				// response level or the assertion level.
				if (mIssuer.equals(content))
				{
					req.mCurrent.remove(ERROR_WRONG_ISSUER);
				}
			}

			if ("statuscode".equals(key.toLowerCase()))
			{
				String att = node.getAttribute("Value");
				if (att != null && "Failure".equals(att) || "urn:oasis:names:tc:SAML:2.0:status:Requester".equals(att))
				{
					req.mCurrent.put(ERROR_STATUSCODE_FAILURE, "1");
				}
			}
			
			if ("audience".equals(key.toLowerCase()))
			{
				// Any Audience element whose text matches exactly clears the flag.
				if (mAudience.equals(content))
				{
					req.mCurrent.remove(ERROR_WRONG_AUDIENCE);
				}
			}
	
			if ("signature".equals(key.toLowerCase()))
			{
				// Only the presence of a Signature element counts here; openSamlProcess verifies
				// it later.
				req.mCurrent.remove(ERROR_NO_SIGNATURE);
			}
		
			if ("assertion".equals(key.toLowerCase()))
			{
				String att = node.getAttribute("ID");
				// An Assertion passes as soon as it carries an ID attribute, whatever its value.
				if (att != null)
				{
					req.mCurrent.remove(ERROR_MISSING_OR_WRONG_ASSERTION_ID);	
				}
			}
			
			if ("nameid".equals(key.toLowerCase()))
			{
				// NameID passes when its text is not blank.
				if (content != null && content.trim().length() > 0)
				{
					req.mCurrent.remove(ERROR_MISSING_OR_WRONG_NAMEID);	
				}
			}
			
			if (useKey != null && node.getParent().getName().equals("Array"))
			{
				key = useKey;
			}
			else if (key.toLowerCase().equals("item"))
			{
				key = node.getParent().getName();
			}
			// For Audience values "a" then "b": the first pass stores "a", and the second builds
			// Vector [a], adds b, stores it under "INTERNALV:Audience" and sets Audience to "b".
			// Later values are appended to that Vector.
			if (req.mCurrent.get(key) != null)
			{
				Vector v = (Vector) req.mCurrent.get("INTERNALV:" + key);
				if (v == null) {
					v = new Vector();
					v.addElement(req.mCurrent.get(key));
				}
				v.addElement(content);
				req.mCurrent.put("INTERNALV:" + key, v);
			} 
			req.mCurrent.put(key, content);
		}

		// Children are visited in document order with the same document and useKey.
		if (node.hasChildren()) {
			Enumeration<IXMLElement> e = node.enumerateChildren();
			while (e.hasMoreElements()) {
				IXMLElement criteria = e.nextElement();
				processNode(body, criteria, req, useKey);
			}
		}

	}
	
	/**
	 * Builds an AuthnRequest with OpenSAML builders, marshals it to XML, deflates it, and base64-
	 * and URL-encodes it into a redirect URL on mRedirectUrl. It needs the bootstrap to have run,
	 * and returns "" if marshalling or encoding fails.
	 */
	public String buildAuthnRequest() {
	    try	{
			Configuration.getBuilderFactory();
	
	        // The ID is "id" followed by the current milliseconds, so two calls in the same
	        // millisecond produce the same ID.
	        String randId = "id"+new Date().getTime();
		    System.out.println("Random ID: " + randId);	        
	        
	        //setting Issuer
	        IssuerBuilder issuerBuilder = new IssuerBuilder();
	        Issuer issuer = issuerBuilder.buildObject("urn:oasis:names:tc:SAML:2.0:assertion", "Issuer", "samlp");
	        issuer.setValue(mIssuer);
	
	        //setting NameIDPolicy
	        NameIDPolicyBuilder nameIdPolicyBuilder = new NameIDPolicyBuilder();
	        NameIDPolicy nameIdPolicy = nameIdPolicyBuilder.buildObject();
	        
	        nameIdPolicy.setFormat("urn:oasis:names:tc:SAML:2.0:nameid-format:persistent");
	        // The destination serves as both the SP name qualifier and the assertion consumer URL.
	        nameIdPolicy.setSPNameQualifier(mDestination);
	        nameIdPolicy.setAllowCreate(Boolean.valueOf(true));
	
	        //setting AuthnContextClassRef
	        AuthnContextClassRefBuilder authnContextClassRefBuilder = new AuthnContextClassRefBuilder();
	        AuthnContextClassRef authnContextClassRef = authnContextClassRefBuilder.buildObject("urn:oasis:names:tc:SAML:2.0:assertion", "AuthnContextClassRef", "saml");
	        authnContextClassRef.setAuthnContextClassRef("urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport");
	
	        //Setting RequestedAuthnContext
	        RequestedAuthnContextBuilder requestedAuthnContextBuilder = new RequestedAuthnContextBuilder();
	        RequestedAuthnContext requestedAuthnContext = requestedAuthnContextBuilder.buildObject();
	        requestedAuthnContext.setComparison(AuthnContextComparisonTypeEnumeration.EXACT);
	        requestedAuthnContext.getAuthnContextClassRefs().add(authnContextClassRef);
	
	        //Creating AuthRequestObject
	        DateTime issueInstant = new DateTime();
	        AuthnRequestBuilder authRequestBuilder = new AuthnRequestBuilder();
	        AuthnRequest authRequest =  authRequestBuilder.buildObject("urn:oasis:names:tc:SAML:2.0:protocol", "AuthnRequest", "samlp");
	        authRequest.setForceAuthn(Boolean.valueOf(false));
	        authRequest.setIsPassive(Boolean.valueOf(false));
	        authRequest.setIssueInstant(issueInstant);
	        authRequest.setProtocolBinding("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST");
	        authRequest.setAssertionConsumerServiceURL(mDestination);
	        authRequest.setIssuer(issuer);
	        authRequest.setNameIDPolicy(nameIdPolicy);
	        authRequest.setRequestedAuthnContext(requestedAuthnContext);
	        authRequest.setID(randId);
	        authRequest.setVersion(SAMLVersion.VERSION_20);
		    
	        String stringRep = authRequest.toString();
	        System.out.println("New AuthnRequestImpl: " + stringRep);
	        System.out.println("Assertion Consumer Service URL: "+ authRequest.getAssertionConsumerServiceURL());
			
		    // The marshaller comes from the registry that the bootstrap fills.
		    Marshaller marshaller = Configuration.getMarshallerFactory().getMarshaller(authRequest);
		    Element authDOM = marshaller.marshall(authRequest);
		
		    StringWriter rspWrt = new StringWriter();
		    XMLHelper.writeNode(authDOM, rspWrt);
	
		    String messageXML= rspWrt.toString();
		
		    //deflate
		    Deflater deflater = new Deflater(Deflater.DEFLATED, true);
		    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		    DeflaterOutputStream deflaterOutputStream = new DeflaterOutputStream(
		            byteArrayOutputStream, deflater);
		    deflaterOutputStream.write(messageXML.getBytes());
		    // close() finishes the deflater and flushes the last compressed block, so the bytes
		    // must be read only after it.
		    deflaterOutputStream.close();
		
		    //b64 encode
		    String samlResponse = org.opensaml.xml.util.Base64.encodeBytes(byteArrayOutputStream.toByteArray(),
		            org.opensaml.xml.util.Base64.DONT_BREAK_LINES);
		        	    
		    // URL-encoding escapes the +, / and = characters that base64 can contain, so the value
		    // survives as a query parameter.
		    samlResponse = URLEncoder.encode(samlResponse);
			String actionURL = mFitUrl;
			System.out.println("Converted AuthRequest: " + messageXML);

			String mRelayState = "&page=com.other.NewBug";
			// Because the relay state value starts with "&", it is encoded so the query string is
			// not split there.
			String url = mRedirectUrl + "?SAMLRequest=" + samlResponse + "&RelayState=" + UrlEncoder.encode(mRelayState);
			System.out.println(url);
			return url;
		}
		catch (MarshallingException e) {

			e.printStackTrace();
			return "";
		} 
		catch (UnsupportedEncodingException e) {

			e.printStackTrace();
			return "";
		} 
		catch (IOException e) {

			e.printStackTrace();
			return "";
		}
	}
}
