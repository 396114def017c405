/*
 * Starts an installed server, makes an RSA key pair with the JDK's keytool in a PKCS12 store,
 * writes its certificate as saml.cer, and writes a saml.cfg naming the server's /saml2/sso as
 * destination. response builds a SAML 2 Response with one assertion for a user, signs it through
 * OpenSAML with that key and base64-encodes it. post sends it as a form field to the destination,
 * and signedIn checks whether the session in the returned page is signed in. The idp credential
 * and destination are set once in start and used by every response.
 */
package com.other;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;

import org.joda.time.DateTime;
import org.junit.BeforeClass;
import org.junit.Test;
import org.opensaml.Configuration;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.AttributeValue;
import org.opensaml.saml2.core.Audience;
import org.opensaml.saml2.core.AudienceRestriction;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.Status;
import org.opensaml.saml2.core.StatusCode;
import org.opensaml.saml2.core.Subject;
import org.opensaml.xml.schema.XSString;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureConstants;
import org.opensaml.xml.signature.Signer;
import org.opensaml.xml.util.Base64;
import org.opensaml.xml.util.XMLHelper;

/**
 * SAML sign-in: the identity provider is played by the test, which makes a response with OpenSAML
 * and signs it with a key pair generated here; saml.cer holds its certificate.
 */
public class SamlTest {

	static FitTestServer server;
	/**
	 * Holds the certificate and the private key that every response is signed with.
	 */
	static BasicX509Credential idp = new BasicX509Credential();
	static String destination;

	@BeforeClass
	public static void start() throws Exception {
		server = FitTestServer.startInstalled();
		File ks = new File(server.dir, "idp.p12");
		// -validity 2 gives a certificate valid for two days, and the store and the key share the
		// password testpass.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "idp",
				"-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=test idp", "-validity", "2", "-storetype", "PKCS12",
				"-keystore", ks.getPath(), "-storepass", "testpass", "-keypass", "testpass").inheritIO().start();
		// keytool must exit with 0 or setup fails; its output shows in the test's console through
		// inheritIO.
		assertTrue(p.waitFor() == 0);
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(ks)) {
			store.load(in, "testpass".toCharArray());
		}
		X509Certificate cert = (X509Certificate) store.getCertificate("idp");
		idp.setEntityCertificate(cert);
		idp.setPrivateKey((PrivateKey) store.getKey("idp", "testpass".toCharArray()));
		// getEncoded gives DER bytes, so saml.cer is a binary certificate.
		try (FileOutputStream out = new FileOutputStream(new File(server.dir, "saml.cer"))) {
			out.write(cert.getEncoded());
		}
		destination = "http://localhost:" + server.port + "/saml2/sso";
		try (FileWriter w = new FileWriter(new File(server.dir, "saml.cfg"))) {
			// Three name,value lines; the issuer matches the one issuer() puts in every response
			// and assertion.
			w.write("destination," + destination + "\nissuer,http://idp.test/\nredirectUrl,http://idp.test/sso\n");
		}
		// a request marked noSaml reloads saml.cfg
		server.get("/?noSaml=1");
		// The static flag is read straight from the server classes, which run in this JVM.
		assertTrue(BugTrack.mSamlEnabled);
	}

	/**
	 * Builds an empty OpenSAML object for the element name through the global builder factory; the
	 * unchecked cast lets callers assign it to the type they need.
	 */
	static <T> T build(QName name) {
		return (T) Configuration.getBuilderFactory().getBuilder(name).buildObject(name);
	}

	static Issuer issuer() {
		Issuer issuer = build(Issuer.DEFAULT_ELEMENT_NAME);
		issuer.setValue("http://idp.test/");
		return issuer;
	}

	/** A response as the identity provider posts it, signed; tamper (when not null) replaces the user after signing. */
	static String response(String user, String tamper) throws Exception {
		DateTime now = new DateTime();
		Response r = build(Response.DEFAULT_ELEMENT_NAME);
		// nanoTime gives each response and assertion a fresh ID, and the leading underscore keeps
		// the ID from starting with a digit, as XML IDs require.
		r.setID("_r" + System.nanoTime());
		r.setIssueInstant(now);
		r.setDestination(destination);
		r.setIssuer(issuer());
		Status status = build(Status.DEFAULT_ELEMENT_NAME);
		StatusCode code = build(StatusCode.DEFAULT_ELEMENT_NAME);
		code.setValue(StatusCode.SUCCESS_URI);
		status.setStatusCode(code);
		r.setStatus(status);
		Assertion a = build(Assertion.DEFAULT_ELEMENT_NAME);
		a.setID("_a" + System.nanoTime());
		a.setIssueInstant(now);
		a.setIssuer(issuer());
		Subject subject = build(Subject.DEFAULT_ELEMENT_NAME);
		NameID nameId = build(NameID.DEFAULT_ELEMENT_NAME);
		nameId.setValue(user);
		subject.setNameID(nameId);
		a.setSubject(subject);
		// Valid from one minute before now to five minutes after, with the destination as the only
		// audience.
		Conditions conditions = build(Conditions.DEFAULT_ELEMENT_NAME);
		conditions.setNotBefore(now.minusMinutes(1));
		conditions.setNotOnOrAfter(now.plusMinutes(5));
		AudienceRestriction restriction = build(AudienceRestriction.DEFAULT_ELEMENT_NAME);
		Audience audience = build(Audience.DEFAULT_ELEMENT_NAME);
		audience.setAudienceURI(destination);
		restriction.getAudiences().add(audience);
		conditions.getAudienceRestrictions().add(restriction);
		a.setConditions(conditions);
		AttributeStatement statement = build(AttributeStatement.DEFAULT_ELEMENT_NAME);
		Attribute email = build(Attribute.DEFAULT_ELEMENT_NAME);
		email.setName("email");
		// The value is built with the XSString builder but under the AttributeValue element name,
		// so it marshals as a typed string value.
		XSString value = (XSString) Configuration.getBuilderFactory().getBuilder(XSString.TYPE_NAME)
				.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
		value.setValue(user + "@localhost");
		email.getAttributeValues().add(value);
		statement.getAttributes().add(email);
		a.getAttributeStatements().add(statement);
		r.getAssertions().add(a);

		// The signature is placed on the Response, not the assertion; marshall must run before
		// signObject because signing works on the DOM that marshalling builds.
		Signature sig = build(Signature.DEFAULT_ELEMENT_NAME);
		sig.setSigningCredential(idp);
		sig.setSignatureAlgorithm(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA1);
		sig.setCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
		r.setSignature(sig);
		Configuration.getMarshallerFactory().getMarshaller(r).marshall(r);
		Signer.signObject(sig);
		String xml = XMLHelper.nodeToString(r.getDOM());
		// Changes content after signing: with nobody and admin, only the NameID text >nobody< is
		// replaced, while the email nobody@localhost does not match and is left as it is.
		if (tamper != null) xml = xml.replace(">" + user + "<", ">" + tamper + "<");
		// DONT_BREAK_LINES keeps the base64 on a single line for the form field.
		return Base64.encodeBytes(xml.getBytes("UTF-8"), Base64.DONT_BREAK_LINES);
	}

	/** Posts the response to /saml2/sso as the user's browser does; returns the page. */
	static String post(String samlResponse) throws Exception {
		HttpRequest r = HttpRequest.newBuilder(URI.create(destination))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(FitTestServer.form("SAMLResponse", samlResponse, "RelayState", "")))
				.build();
		return HttpClient.newHttpClient().send(r, HttpResponse.BodyHandlers.ofString()).body();
	}

	/** True when the session of the page is a signed-in one. */
	static boolean signedIn(String page) throws Exception {
		// The optional minus lets negative session ids match.
		Matcher m = Pattern.compile("sessionId=(-?[0-9]+)").matcher(page);
		if (!m.find()) return false;
		// noSaml=1 keeps SAML from handling this request; the TOTP setup page showing its
		// authSetup field counts as proof that the session is signed in.
		String next = server.get("/?noSaml=1&sessionId=" + m.group(1) + "&page=com.other.auth.TotpAuthenticatorSetup");
		return next.contains("name=authSetup");
	}

	@Test
	public void signedResponseForAKnownUserLogsIn() throws Exception {
		String page = post(response("admin", null));
		assertTrue(page, signedIn(page));
	}

	@Test
	public void badSignatureIsRefused() throws Exception {
		// The assertion now names admin, but its signature was made over nobody, so the page must
		// not be a signed-in one.
		String page = post(response("nobody", "admin"));
		assertFalse(page, signedIn(page));
	}
}
