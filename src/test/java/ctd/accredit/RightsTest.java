/*
 * Checks roles and users read from the test config folder: app whitelists with their dotted prefix
 * rules, storage grants that fall back from item to schema, users uniting their roles' results,
 * user contexts, and roles and users built from documents or cloned. load points both controllers
 * at the same folder before any test runs. The tests expect result codes 1 for YES, 0 for NO and 2
 * for UNDERCONDITION.
 */
package ctd.accredit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import ctd.accredit.result.AuthorizeResult;
import ctd.util.context.Context;
import ctd.util.context.UserContext;
import ctd.util.xml.XMLHelper;

import org.dom4j.DocumentHelper;
import org.junit.BeforeClass;
import org.junit.Test;

public class RightsTest {

	@BeforeClass
	public static void load() {
		// The same classpath folder serves as both the roles home and the users home.
		String home = RightsTest.class.getResource("/config").getPath();
		RolesController.setRolesHome(home);
		UsersController.setUsersHome(home);
	}

	@Test
	public void appsGrantDescendantsAndAncestorsOfListedIds() {
		Role a = RolesController.getRole("a");
		// An id is granted when it is listed, lies under a listed id, or lies above one.
		assertEquals(1, a.authorize("apps", "sys.m9.act").getResult());
		assertEquals(1, a.authorize("apps", "biz").getResult());
		assertEquals(1, a.authorize("apps", "biz.m1.save").getResult());
		assertEquals(0, a.authorize("apps", "biz.m2").getResult());
		assertEquals(1, a.authorize("apps", "rep.m1.a1").getResult());
		assertEquals(0, a.authorize("apps", "rep.m1.a2").getResult());
		// "sysx" is refused because matching needs a dot after the listed id, not just a shared
		// start.
		assertEquals(0, a.authorize("apps", "sysx").getResult());
		assertEquals(0, a.authorize("unknown", "sys").getResult());
		// The role has a service list, but it does not grant simpleSave.
		assertEquals(0, a.authorize("service", "simpleSave").getResult());
	}

	@Test
	public void storageItemsInheritTheirSchemaGrant() {
		Role a = RolesController.getRole("a");
		AuthorizeResult s = a.authorize("storage", "S");
		// Schema S is granted under condition with query only, and its first condition targets
		// query.
		assertEquals(2, s.getResult());
		assertEquals("0001", s.getAuthorizeValue());
		assertEquals("query", s.getCondition(0).target());
		// "S.name" has no entry of its own and so inherits S's "0001".
		assertEquals("0001", a.authorize("storage", "S.name").getAuthorizeValue());
		// "S.secret" gives "0000" although S grants query, so its own entry overrides the
		// fallback.
		assertEquals("0000", a.authorize("storage", "S.secret").getAuthorizeValue());
		assertEquals(1, a.authorize("storage", "T.x").getResult());
		assertEquals(0, a.authorize("storage", "U").getResult());
	}

	@Test
	public void userUnitesItsRolesWiderFirst() {
		User u = UsersController.getUser("u1");
		// The user's result for S ORs the values of its roles to "0111" and carries the conditions
		// of both, two in all.
		AuthorizeResult s = u.authorize("storage", "S");
		assertEquals(2, s.getResult());
		assertEquals("0111", s.getAuthorizeValue());
		assertEquals(2, s.conditionCount());
		assertEquals(1, u.authorize("storage", "T").getResult());
		assertEquals(1, u.authorize("service", "simpleQuery").getResult());
		// NO united with NO stays NO, and a conditional result united with YES becomes YES.
		assertEquals(0, AuthorizeResult.NegativeResult.unite(AuthorizeResult.NegativeResult).getResult());
		assertEquals(1, s.unite(AuthorizeResult.PositiveResult).getResult());
		// The context exposes the user id, user properties under "prop." and role properties under
		// "role.".
		Context ctx = new UserContext(u);
		assertEquals("u1", ctx.get("userId"));
		assertEquals("clerk", ctx.get("prop.jobTitle_text"));
		assertEquals("u1", ctx.get("role.unit"));
	}

	@Test
	public void removedOrUnknownUsersAreNotFound() {
		assertNull(UsersController.getUser("u2"));
		assertNull(UsersController.getUser("nobody"));
		// The first child role of "a" is "c".
		assertEquals("c", RolesController.getChildRoles("a").get(0).getRoleId());
	}

	@Test
	public void rolesAndUsersAreMadeFromDocumentsAndCloned() throws Exception {
		String home = RightsTest.class.getResource("/config").getPath();
		Role b = RolesController.createRoleByDefineXML(XMLHelper.getDocument(home + "/roleB.xml"));
		assertEquals("b", b.getRoleId());
		// A role built straight from roleB.xml gives S the value "0110".
		assertEquals("0110", b.authorize("storage", "S").getAuthorizeValue());
		Role copy = RolesController.cloneRole(RolesController.getRole("a"), "a2", "Copy");
		assertEquals("Copy", copy.getRoleName());
		assertEquals(1, copy.authorize("apps", "sys").getResult());
		User u = UsersController.createUserByDefineXML(XMLHelper.getDocument(home + "/u1.xml"));
		assertEquals("User One", u.getName());
		// The clone keeps the password and the united rights of the source user.
		User c = UsersController.cloneUser(u, "u9", "Nine");
		assertEquals("u9", c.getId());
		assertEquals(true, c.validatePassword("p1"));
		assertEquals("0111", c.authorize("storage", "S").getAuthorizeValue());
		User bare = UsersController.createUserByDefineXML(DocumentHelper.parseText(
				"<user id='x'><roles><role id='a'/><role id='nosuch'/></roles></user>"));
		assertFalse(bare.validatePassword(""));
		assertEquals(1, bare.json().getJSONArray("role").length());
	}
}
