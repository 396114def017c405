/*
 * Starts the installed server and an in-memory UnboundID directory holding two people, alice and
 * bob. It then writes ldap.cfg into track 0's directory so that it points at that directory.
 * Authentication and sync work by calling run on an LdapLongRunningThread on the test thread and
 * reading its response table. sync takes two calls: the first throws LongRunningError carrying the
 * thread to run. The second, made with that thread's response stored in the request's mCurrent
 * under SYNC, returns the sync log. No method order is fixed, so the tests share only the server,
 * the directory and the Ldap singleton.
 */
package selroria.mod.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.Hashtable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.other.BugManager;
import com.other.ContextManager;
import com.other.FitTestServer;
import com.other.Group;
import com.other.Login;
import com.other.LongRunningError;
import com.other.LongRunningThread;
import com.other.Request;
import com.other.UserProfile;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * LDAP sign-in and sync against an in-process directory. No licence allows LDAP here, so Ldap
 * runs with disableLDAP set: the tests call the directory work that follows that gate.
 */
public class LdapTest {

	/**
	 * Started once in start; only the directory is shut down afterwards.
	 */
	static FitTestServer server;
	static InMemoryDirectoryServer directory;

	@BeforeClass
	public static void start() throws Exception {
		server = FitTestServer.startInstalled();
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		// This bind DN and password are the principal and credentials written into ldap.cfg below.
		config.addAdditionalBindCredentials("cn=Directory Manager", "manager");
		// A null schema turns off the directory's schema checking, so the entries below are stored
		// as written.
		config.setSchema(null);
		// Port 0 lets the listener take a free port; the port in use is read back with
		// getListenPort when ldap.cfg is written.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
		directory = new InMemoryDirectoryServer(config);
		directory.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
		directory.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
		// alice's memberOf includes FitUsers, the pollNormalValue in ldap.cfg; bob's includes
		// FitAdmins, the pollAdminValue.
		directory.add("dn: uid=alice,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: alice",
				"cn: Alice Archer", "sn: Archer", "mail: alice@example.com", "userPassword: alicepw",
				"memberOf: cn=FitUsers,ou=groups,dc=example,dc=com", "memberOf: cn=Developers,ou=groups,dc=example,dc=com");
		directory.add("dn: uid=bob,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: bob",
				"cn: Bob Baker", "sn: Baker", "mail: bob@example.com", "userPassword: bobpw",
				"memberOf: cn=FitAdmins,ou=groups,dc=example,dc=com", "memberOf: cn=Testers,ou=groups,dc=example,dc=com");
		directory.startListening();

		// Developers and Testers exist as tracker groups in track 0 before any sync; the sync test
		// expects alice and bob to end up in them.
		for (String name : new String[] { "Developers", "Testers" }) {
			Group g = new Group();
			g.mContextId = 0;
			g.mGroupName = name;
			ContextManager.getBugManager(0).addGroup(g);
		}
		// Written after startListening, because only then is the directory's port known.
		try (FileWriter w = new FileWriter(new File(ContextManager.getBugDir(0), "ldap.cfg"))) {
			w.write("java.naming.provider.url,ldap://localhost:" + directory.getListenPort() + "\n"
					+ "java.naming.security.principal,cn=Directory Manager\n"
					+ "java.naming.security.credentials,manager\n"
					+ "AuthenticateType,0\nloginRequiresDN,1\nsearchArg0,ou=people,dc=example,dc=com\nsearchArg1,uid\n"
					+ "mailAttribute,mail\ngroupAttribute,memberOf\ngroupPrefix,cn=\ngroupSuffix,,ou=groups\n"
					+ "pollNormalAttribute,memberOf\npollNormalValue,cn=FitUsers,ou=groups,dc=example,dc=com\n"
					+ "pollAdminAttribute,memberOf\npollAdminValue,cn=FitAdmins,ou=groups,dc=example,dc=com\nreturnNameSuffix,,ou=people,dc=example,dc=com\n");
		}
	}

	@AfterClass
	public static void stop() {
		directory.shutDown(true);
	}

	/**
	 * Runs an AUTHENTICATE thread inline and returns its RESPONSE entry, which the tests compare
	 * with the thread's result constants.
	 */
	static Object authenticate(String login, String password) {
		Hashtable params = new Hashtable();
		params.put(LdapLongRunningThread.LOGIN_ID, login);
		params.put(LdapLongRunningThread.AUTHENTICATE_PASSWORD, password);
		LdapLongRunningThread t = new LdapLongRunningThread(LdapLongRunningThread.AUTHENTICATE, params);
		t.run();
		return t.getResponse().get(LongRunningThread.RESPONSE);
	}

	@Test
	public void licenceGateKeepsLdapOff() {
		assertEquals("1", Ldap.getInstance().getNullableValue("disableLDAP"));
		Request req = new Request();
		// with LDAP off the login goes to the tracker's own passwords
		assertTrue(Ldap.authenticate(req, "admin", "admin"));
		// alice's directory password is refused here because this path never asks the directory.
		assertEquals(false, Ldap.authenticate(req, "alice", "alicepw"));
	}

	@Test
	public void directoryChecksThePassword() {
		Ldap.getInstance();
		assertEquals(LdapLongRunningThread.AUTHENTICATION_SUCCESSFUL, authenticate("alice", "alicepw"));
		// A wrong password and an unknown user both give FALLBACK_AUTHENTICATE, not a separate
		// failure value.
		assertEquals(LdapLongRunningThread.FALLBACK_AUTHENTICATE, authenticate("alice", "wrong"));
		assertEquals(LdapLongRunningThread.FALLBACK_AUTHENTICATE, authenticate("nobody", "alicepw"));
	}

	@Test
	public void syncCreatesTheDirectoryUsersInTheirGroups() {
		Ldap ldap = Ldap.getInstance();
		Request req = new Request();
		LongRunningThread thread = null;
		try {
			// The first call is expected to throw; if it returns normally, thread stays null and
			// the next assert fails.
			ldap.sync(req);
		} catch (LongRunningError e) {
			thread = e.mLongRunningThread;
		}
		assertNotNull(thread);
		thread.run();
		// Stores the thread's whole response table, not only its RESPONSE entry, under SYNC for
		// the second call.
		req.mCurrent.put(LdapLongRunningThread.SYNC, thread.getResponse());
		// The returned log is used as the message of the asserts that follow.
		String log = ldap.sync(req);

		BugManager bm = ContextManager.getBugManager(0);
		UserProfile alice = bm.getUserProfile("alice");
		assertNotNull(log, alice);
		assertTrue(log + alice.mGroupName, alice.mGroupName.contains("Developers"));
		// The address comes from the mail attribute, as mailAttribute in ldap.cfg names it.
		assertEquals("alice@example.com", alice.es1.recipient);
		// bob is admin because his memberOf matches pollAdminValue.
		assertEquals("admin", Login.getUserType(req, "bob", 0));
		assertTrue(bm.getUserProfile("bob").mGroupName.contains("Testers"));
		// carol has no directory entry, so sync must not create her.
		assertNull(bm.getUserProfile("carol"));
	}

	@Test
	public void syncDoesNotRemoveUsersWhenAGroupCannotBeRead() {
		Ldap ldap = Ldap.getInstance();
		// Adds a read-only poll on a group that no entry belongs to; mConfig belongs to the shared
		// singleton, so the finally block removes both keys.
		ldap.mConfig.put("pollReadonlyAttribute", "memberOf");
		ldap.mConfig.put("pollReadonlyValue", "cn=Readers,ou=groups,dc=example,dc=com");
		try {
			LongRunningThread thread = null;
			try {
				ldap.sync(new Request());
			} catch (LongRunningError e) {
				thread = e.mLongRunningThread;
			}
			assertNotNull(thread);
			thread.run();
			// Reads the thread's RESPONSE table directly rather than making the second sync call;
			// SYNC_REMOVE must be absent, and SYNC_LOG serves as the message.
			Hashtable response = (Hashtable) thread.getResponse().get(LongRunningThread.RESPONSE);
			assertNull((String) response.get(LdapLongRunningThread.SYNC_LOG), response.get(LdapLongRunningThread.SYNC_REMOVE));
		} finally {
			ldap.mConfig.remove("pollReadonlyAttribute");
			ldap.mConfig.remove("pollReadonlyValue");
		}
	}
}
