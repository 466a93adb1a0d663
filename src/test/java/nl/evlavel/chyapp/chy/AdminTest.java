/*
 * Drives the admin screens through signed-in Browser sessions. It covers creating, editing,
 * deactivating and activating users and groups, group membership, changing one's own password, ACL
 * rights, which menus each role may open, and the language switch. A successful save is a post
 * whose redirect location equals ENDSTREAM. On an error the test follows the redirect and looks
 * for the error content. Results are checked both in the returned markup and in the database
 * through TestHost.value. Each test makes users with its own names.
 */
package nl.evlavel.chyapp.chy;

import static nl.evlavel.chyapp.chy.TestHost.follow;
import static nl.evlavel.chyapp.chy.TestHost.signIn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import nl.evlavel.chyapp.chy.TestHost.Browser;
import nl.evlavel.chyapp.chy.TestHost.Response;

/** Users, groups, own password, ACL rights, the admin menus and the language switch. */
class AdminTest
{
  /**
   * The redirect location after a successful save, with an empty cmode.
   */
  private static final String ENDSTREAM = "cheyenne?cddid=endstream&cmode=";

  @Test
  void manageUsers() throws Exception
  {
    Browser admin = signIn("admin", "admin");
    assertEquals(200, admin.get("cddid=admin.useraddedit").status);
    assertEquals(ENDSTREAM, admin.post("admin.useraddedit", "target", "CMD_SAVE", "USER_NAME", "jdoe", "DISPLAYNAME", "John Doe",
        "EMAILADDRESS", "j@x.nl", "PASSWORD", "Secret123", "PASSWORD_REPEAT", "Secret123", "ROLE_ID", "4", "GROUP_ID", "2").location);
    // In gen_ug, these tests find users as type 0 rows and groups as type 1 rows.
    String id = TestHost.value("select ug_id from gen_ug where ug_name = 'jdoe' and type = 0 and is_active = 1");
    // The group given at creation becomes the user's default membership.
    assertEquals("1", TestHost.value("select is_default from gen_ug_childs where ug_id = 2 and child_ug_id = ?::numeric", id));
    signIn("jdoe", "Secret123");

    // a name that is taken comes back with the error
    admin.get("cddid=admin.useraddedit");
    // A second user with an existing name; the redirect leads to the form with the error message.
    Response taken = admin.post("admin.useraddedit", "target", "CMD_SAVE", "USER_NAME", "jdoe", "PASSWORD", "x", "ROLE_ID", "4");
    assertTrue(follow(admin, taken).body.contains("<content>UserAddEditError</content>"), taken.toString());

    // search and paging: the second of two users called jdoe*
    TestHost.user("jdoe_b", "user");
    // The search JDOE finds both jdoe and jdoe_b, so it ignores case. With one entry per page,
    // page 2 holds the second of the two.
    Response page = admin.get("cddid=admin.userlist&P_SEARCH=JDOE&ITEMS_PER_PAGE=1&PAGE_INDEX=2");
    assertTrue(page.body.contains(">jdoe_b</label>") && !page.body.contains(">jdoe</label>"), page.body);
    assertTrue(page.body.contains("pagerlabel=\"2-2 van 2 totaal\""), page.body);

    // edit: an empty password keeps the old one
    Response edit = admin.get("cddid=admin.useraddedit&P_UG_ID=" + id);
    assertTrue(edit.body.contains("name=\"Gebruiker jdoe\"") && edit.body.contains("<content>j@x.nl</content>"), edit.body);
    assertEquals(ENDSTREAM, admin.post("admin.useraddedit", "target", "CMD_SAVE", "USER_NAME", "jdoe", "DISPLAYNAME", "Johnny",
        "PASSWORD", "", "ROLE_ID", "4").location);
    // The password stored at creation is still there after the save with an empty password.
    assertEquals("Secret123", TestHost.value("select passwd from gen_ug where ug_id = ?::numeric", id));
    Response view = admin.get("cddid=admin.userview&P_UG_ID=" + id);
    assertTrue(view.body.contains("<content>Johnny</content>") && view.body.contains("<content>Beheer</content>"), view.body);

    // deactivate and activate
    assertEquals(302, admin.post("admin.userlist", "target", "user_deactivate", "UG_ID", id, "F_SEARCH", "jdoe").status);
    assertEquals(401, new Browser().signIn("jdoe", "Secret123"));
    // An inactive user's row offers the activate call instead.
    assertTrue(admin.get("cddid=admin.userlist&P_SEARCH=Johnny").body.contains("details_sub_call=\"user_activate\" linkclass=\"icon-minus\""));
    admin.post("admin.userlist", "target", "user_activate", "UG_ID", id);
    assertEquals("1", TestHost.value("select is_active from gen_ug where ug_id = ?::numeric", id));

    // join a group, make it the default, leave the old one
    TestHost.execute("insert into gen_ug (ug_name, displayname, type) values ('team', 'Team', 1)");
    String team = TestHost.value("select ug_id from gen_ug where ug_name = 'team'");
    admin.post("admin.usergroups", "target", "select", "P_UG_ID", id, "GROUP_ID", team);
    admin.post("admin.usergroups", "target", "make_default", "P_UG_ID", id, "GROUP_ID", team);
    admin.post("admin.usergroups", "target", "deselect", "P_UG_ID", id, "GROUP_ID", "2");
    // Exactly one membership remains, in team, and it is the default; the old group 2 is gone.
    assertEquals(team + ":1", TestHost.value("select string_agg(ug_id || ':' || is_default, ',') from gen_ug_childs where child_ug_id = ?::numeric", id));
    Response groups = admin.get("cddid=admin.usergroups&P_UG_ID=" + id);
    assertTrue(groups.body.contains("<item value=\"" + team + "\" class=\"info\"><label details_sub_call=\"deselect\">Team</label>"
        + "<label details_sub_call=\"\" linkclass=\"icon-ok\">"), groups.body);
  }

  @Test
  void manageGroups() throws Exception
  {
    Browser admin = signIn("admin", "admin");
    admin.get("cddid=admin.groupaddedit");
    assertEquals(ENDSTREAM, admin.post("admin.groupaddedit", "target", "CMD_SAVE", "GROUP_NAME", "sales", "DISPLAYNAME", "Sales").location);
    String id = TestHost.value("select ug_id from gen_ug where ug_name = 'sales' and type = 1");
    Response list = admin.get("cddid=admin.grouplist&P_SEARCH=SAL");
    // A group's row shows a deactivate call while the group is active, and an activate call
    // afterwards.
    assertTrue(list.body.contains(">sales</label><label>Sales</label><label width=\"16px\" details_sub_call=\"user_deactivate\"") && list.body.contains("1-1 van 1 totaal"), list.body);
    admin.post("admin.grouplist", "target", "user_deactivate", "UG_ID", id);
    assertTrue(admin.get("cddid=admin.grouplist&P_SEARCH=SAL").body.contains("<label width=\"16px\" details_sub_call=\"user_activate\""));

    assertTrue(admin.get("cddid=admin.groupaddedit&P_UG_ID=" + id).body.contains("<content>sales</content>"));
    assertEquals(ENDSTREAM, admin.post("admin.groupaddedit", "target", "CMD_SAVE", "GROUP_NAME", "sales", "DISPLAYNAME", "Sales team").location);
    assertTrue(admin.get("cddid=admin.groupview&P_UG_ID=" + id).body.contains("Sales team"));

    // a name that is taken comes back with the error
    admin.get("cddid=admin.groupaddedit");
    // The name beheer is already taken by an existing group, so the save comes back with the
    // error.
    Response taken = admin.post("admin.groupaddedit", "target", "CMD_SAVE", "GROUP_NAME", "beheer");
    assertTrue(follow(admin, taken).body.contains("<content>GroupAddEditError</content>"), taken.toString());
  }

  @Test
  void changeOwnPassword() throws Exception
  {
    TestHost.user("pwuser", "beheerder");
    Browser user = signIn("pwuser", "secret");
    // A wrong current password and two new passwords that differ each come back with their own
    // message and change nothing.
    Response wrong = user.post("gen_changepassword", "target", "CMD_SAVE", "OLD_PASSWORD", "nope", "PASSWORD", "newpass12", "PASSWORD_REPEAT", "newpass12");
    assertTrue(follow(user, wrong).body.contains("Uw huidige wachtwoord is niet correct"));
    Response unequal = user.post("gen_changepassword", "target", "CMD_SAVE", "OLD_PASSWORD", "secret", "PASSWORD", "newpass12", "PASSWORD_REPEAT", "other");
    assertTrue(follow(user, unequal).body.contains("Wachtwoorden zijn niet gelijk"));
    assertEquals(ENDSTREAM, user.post("gen_changepassword", "target", "CMD_SAVE", "OLD_PASSWORD", "secret", "PASSWORD", "newpass12", "PASSWORD_REPEAT", "newpass12").location);
    // After the change the old password is refused and the new one signs in.
    assertEquals(401, new Browser().signIn("pwuser", "secret"));
    signIn("pwuser", "newpass12");
  }

  @Test
  void editAclRights() throws Exception
  {
    TestHost.user("acluser", "user");
    TestHost.user("aclsys", "sysadm");
    // TestHost.user also makes a group named after the user with "_group", which is what this
    // lookup finds.
    String group = TestHost.value("select ug_id from gen_ug where ug_name = 'acluser_group'");
    Browser user = signIn("acluser", "secret");
    Response refused = user.get("cddid=gen.acl_edit&P_ACL_ID=77&ACL_TITLE=Docs");
    // Without the ACL right, the screen refuses and shows none of the RIGHTS fields.
    assertTrue(refused.body.contains("U hebt geen machtigingen") && !refused.body.contains("RIGHTS"), refused.body);
    user.post("gen.acl_edit", "target", "save", "P_ACL_ID", "77", "RIGHTS", group, group + "_RIGHTS_ACL", "1");
    // A save by that same user writes no rights row at all.
    assertEquals("0", TestHost.value("select count(*) from gen_acl where acl_id = 77"));

    Browser sysadm = signIn("aclsys", "secret");
    assertTrue(sysadm.get("cddid=gen.acl_edit&P_ACL_ID=77&ACL_TITLE=Docs").body.contains("<label>Group acluser</label>"));
    // RIGHTS lists the group ids to save, and each right is a checkbox named
    // <group>_RIGHTS_<right>.
    Response saved = sysadm.post("gen.acl_edit", "target", "save", "RIGHTS", "0", "RIGHTS", group,
        group + "_RIGHTS_READ", "1", group + "_RIGHTS_INACTIVE", "1", group + "_RIGHTS_ACL", "1");
    assertEquals("cheyenne?cddid=gen.acl_edit&P_ACL_ID=77&cmode=", saved.location);
    // The column order is create, read, update, delete, inactive, acl. Only read, inactive and acl
    // were posted, which gives 0,1,0,0,1,1; unposted rights are stored as 0.
    assertEquals("0,1,0,0,1,1", TestHost.value("select concat_ws(',', auth_create, auth_read, auth_update, auth_delete, auth_inactive, auth_acl)"
        + " from gen_acl where acl_id = 77 and ug_id = ?::numeric", group));
    Response shown = follow(sysadm, saved);
    assertTrue(shown.body.contains(group + "_RIGHTS_READ\"><item value=\"1\" label=\"\"></item><content>1</content>")
        && shown.body.contains(group + "_RIGHTS_DELETE\"><item value=\"1\" label=\"\"></item><content>0</content>"), shown.body);

    // the group's ACL right now lets its member edit too
    assertTrue(user.get("cddid=gen.acl_edit&P_ACL_ID=77").body.contains(group + "_RIGHTS_ACL"));
  }

  @Test
  void adminMenusAndLanguageSwitch() throws Exception
  {
    TestHost.user("menusys", "sysadm");
    TestHost.user("menubeh", "beheerder");
    TestHost.user("menuuser", "user");
    Browser admin = signIn("admin", "admin");
    // Only the admin role's top menu holds the users entry; the sysadm role gets the form menu
    // instead.
    Response top = admin.get("cddid=admin.menutop");
    assertTrue(top.body.contains("id=\"users\"") && top.body.contains("button_label=\"uitloggen\""), top.body);
    assertTrue(admin.get("cddid=admin.menu_user").body.contains("=admin.grouplist"));
    assertFalse(admin.get("cddid=admin.menu_form").body.contains("xam.queries"));
    assertTrue(admin.get("cddid=admin.menu_taxonomy").body.contains("=admin.taxonomylist&amp;P_TXNT_CODE=SECTOR"));

    Browser sysadm = signIn("menusys", "secret");
    Response sysTop = sysadm.get("cddid=admin.menutop");
    assertTrue(!sysTop.body.contains("id=\"users\"") && sysTop.body.contains("=admin.menu_form"), sysTop.body);
    assertTrue(sysadm.get("cddid=admin.menu_form").body.contains("=xam.queries"));
    // Each role gets something different from the same menus: sysadm is refused the user menu
    // outright, beheerder sees it without the group list, and user is refused the top menu.
    assertEquals(403, sysadm.get("cddid=admin.menu_user").status);
    assertFalse(signIn("menubeh", "secret").get("cddid=admin.menu_user").body.contains("admin.grouplist"));
    assertEquals(403, signIn("menuuser", "secret").get("cddid=admin.menutop").status);

    // the language switch stores the user's language; the next screens come in English
    String id = TestHost.user("switcher", "admin");
    Browser switcher = signIn("switcher", "secret");
    // The LANG parameter both switches this response to English and stores en for the user.
    assertTrue(switcher.get("cddid=admin.menutop&LANG=en").body.contains("button_label=\"logout\""));
    assertEquals("en", TestHost.value("select user_lang from gen_ug where ug_id = ?::numeric", id));
    assertTrue(switcher.get("cddid=admin.usergroups&P_UG_ID=" + id).body.contains("name=\"Groups "));
    // A fresh sign-in still gets English, so the language is kept with the user rather than the
    // session.
    assertTrue(signIn("switcher", "secret").get("cddid=admin.userlist").body.contains("Number of entries per page:"));
  }
}
