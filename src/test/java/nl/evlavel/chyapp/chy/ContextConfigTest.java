/*
 * Checks the screens that configure a data context by building a fresh context for each test with
 * context(), adding by SQL the rows a screen reads, then loading the screen in an admin browser.
 * Each test asserts on the label cells in the body and then posts one command (delete, save, sync,
 * addquestion) whose effect it checks in the database. Question ids in a fixed 77xx range differ
 * per test, so rows can be referenced directly without a lookup. Users, groups and instances come
 * from helpers in TestHost and InstanceListsTest, and a user's group is found by the name
 * <user>_group.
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

/** The configuration of a context (alerts, rights, question events and rights, mappings, library domain). */
class ContextConfigTest
{
  /** A data context (under a parent, or none) with questions (id, question type, text, name, ...); returns its id. */
  static String context(String name, String code, String parent, Object... questions) throws Exception
  {
    // A null parent becomes -1 through coalesce, so a top-level context stores -1; returning gives
    // back the generated id as a string.
    String id = TestHost.value("insert into xam_context (contexttype_id, context_name, context_code, parent_id)"
        + " values (1, ?, ?, coalesce(?::numeric, -1)) returning context_id", name, code, parent);
    // The context is also registered as a data context, with its own id in both columns.
    TestHost.execute("insert into xam_data_context values (?::numeric, ?::numeric)", id, id);
    // The varargs are read in groups of four (id, question type, text, name), so their count must
    // be a multiple of four.
    for (int i = 0; i < questions.length; i += 4) {
      TestHost.execute("insert into xam_question (question_id, questiontype_id, question_text, question_name) values (?, ?, ?, ?)",
          questions[i], questions[i + 1], questions[i + 2], questions[i + 3]);
      // Questions are linked in the order given: display_order is i / 4 + 1, so 1 for the first, 2
      // for the second.
      TestHost.execute("insert into xam_context_question (context_id, question_id, display_order, displaytype_id) values (?::numeric, ?, ?, 1)",
          id, questions[i], i / 4 + 1);
    }
    return id;
  }

  /**
   * Three alerts are set up: a global one, one on a stored answer and one on a query answer; the
   * page shows each with its question and answer as text.
   */
  @Test
  void contextAlerts() throws Exception
  {
    String ctx = context("Meldingen", "CFG_ALERT", null, 7701, 5, "Status", "STATUS", 7702, 12, "Land", "LAND");
    // A stored answer for 7701; its id is what an alert on that answer refers to.
    String active = TestHost.value("insert into xam_questionanswer (question_id, questionanswer_value) values (7701, 'Actief') returning questionanswer_id");
    // In SQL two single quotes inside the text stand for one, so the query yields value 31 with
    // label Nederland; the text also holds a {LANG} placeholder.
    String query = TestHost.value("insert into xam_query (query_name, query_text) values ('Landen', 'select 31, ''Nederland'' where {LANG} is not null') returning query_id");
    // Links the query to question 7702, so its answers are read from the query.
    TestHost.execute("insert into xam_questionquery values (7702, ?::numeric)", query);
    TestHost.user("alerter", "user");
    String group = TestHost.value("select ug_id from gen_ug where ug_name = 'alerter_group'");
    String mail = TestHost.value("insert into xam_alert_email_def (email_name) values ('Standaard mail') returning email_id");
    // The global alert has no question or answer; role 2 appears on the page as Beheer.
    String global = TestHost.value("insert into xam_alert_def (context_id, role_id, prio, alert_text, email_id)"
        + " values (?::numeric, 2, 1, 'Globale melding', ?::numeric) returning alertdef_id", ctx, mail);
    // The second alert stores the answer id of Actief and targets the user's group; the third
    // stores the query value '31' and has no mail.
    TestHost.execute("insert into xam_alert_def (context_id, question_id, answer_val, role_id, prio, alert_text, email_id) values"
        + " (?::numeric, 7701, ?, ?::numeric, 2, 'Status actief', ?::numeric), (?::numeric, 7702, '31', 2, 3, 'Uit Nederland', null)",
        ctx, active, group, mail, ctx);

    Browser admin = signIn("admin", "admin");
    String page = admin.get("cddid=xam.context_alert&P_CONTEXT_ID=" + ctx).body;
    // With no question or answer, those two cells come out as empty labels between the mail and
    // the priority.
    assertTrue(page.contains("<item value=\"" + global + "\"><label>Globale melding</label><label>Standaard mail</label>"
        + "<label></label><label></label><label>1</label><label>Beheer</label>"), page);
    // The stored answer id is shown as its text Actief, and the group as Group alerter.
    assertTrue(page.contains("<label>Status actief</label><label>Standaard mail</label><label>Status</label><label>Actief</label>"
        + "<label>2</label><label>Group alerter</label>"), page);
    // The value 31 is resolved through the query to Nederland; the empty label after the text is
    // the missing mail.
    assertTrue(page.contains("<label>Uit Nederland</label><label></label><label>Land</label><label>Nederland</label><label>3</label>"), page);

    Response deleted = admin.post("xam.context_alert", "target", "delete", "ALERTDEF_ID", global);
    // The redirect goes back to this context's alert page, and two of the three alerts remain.
    assertTrue(deleted.location.endsWith("P_CONTEXT_ID=" + ctx), deleted.location);
    assertEquals("2", TestHost.value("select count(*) from xam_alert_def where context_id = ?::numeric", ctx));
  }

  @Test
  void contextRights() throws Exception
  {
    String ctx = context("Rechten", "CFG_AUTH", null);
    String user = TestHost.user("authed", "user");
    String group = TestHost.value("select ug_id from gen_ug where ug_name = 'authed_group'");
    // Seeds a rights row for role 2 on this context; the page shows its update box ticked.
    TestHost.execute("insert into xam_context_auth values (?::numeric, 2, 1, 1, 1, 0, 0)", ctx);

    Browser admin = signIn("admin", "admin");
    String page = admin.get("cddid=xam.context_auth&P_CONTEXT_ID=" + ctx).body;
    assertTrue(page.contains("<attr fieldtype=\"checkbox\" id=\"2_RIGHTS_UPDATE\"><item value=\"1\" label=\"\"></item><content>1</content>"), page);
    // The group has no rights row yet, so its read box is empty.
    assertTrue(page.contains("<attr fieldtype=\"checkbox\" id=\"" + group + "_RIGHTS_READ\"><item value=\"1\" label=\"\"></item><content></content>"), page);

    // RIGHTS lists the roles being saved (0, 2 and the group); each ticked box is posted as
    // <role>_RIGHTS_<kind> with value 1.
    Response saved = admin.post("xam.context_auth", "target", "save", "RIGHTS", "0", "RIGHTS", "2", "RIGHTS", group,
        "2_RIGHTS_CREATE", "1", group + "_RIGHTS_READ", "1", group + "_RIGHTS_UPDATE", "1");
    assertTrue(saved.location.contains("P_CONTEXT_ID=" + ctx), saved.location);
    // For the user, get_permissions gives create 0, read 1, update 1, which is what the group was
    // given, with inactive and delete 0.
    assertEquals("0,1,1,0,0", TestHost.value("select concat_ws(',', auth_create, auth_read, auth_update, auth_inactive, auth_delete)"
        + " from xam_contexts.get_permissions(?::numeric, ?::numeric)", user, ctx));
    // Role 2 now has create only; its earlier read and update were replaced by what the save
    // posted.
    assertEquals("1,0,0", TestHost.value("select concat_ws(',', auth_create, auth_read, auth_update) from xam_context_auth"
        + " where context_id = ?::numeric and role_id = 2", ctx));
  }

  @Test
  void questionEvents() throws Exception
  {
    String ctx = context("Gebeurtenissen", "CFG_EVENT", null, 7711, 1, "Soort", "SOORT", 7712, 1, "Reden", "REDEN");
    // The target question is stored as text '7712'.
    String event = TestHost.value("insert into xam_context_question_event (context_id, question_id, answer, action, dst_question_id)"
        + " values (?::numeric, 7711, 'A', 'show', '7712') returning context_question_event_id", ctx);

    Browser admin = signIn("admin", "admin");
    String page = admin.get("cddid=xam.context_question_event&P_CONTEXT_ID=" + ctx).body;
    // The row shows the question text, the answer A, the action and the target question id.
    assertTrue(page.contains("<item value=\"" + event + "\"><label>Soort</label><label>A</label><label>show</label><label>7712</label>"), page);
    // follow loads the page that the delete redirects to.
    page = follow(admin, admin.post("xam.context_question_event", "target", "delete", "EVENTDEF_ID", event)).body;
    assertFalse(page.contains("<label>Soort</label>"), page);
    assertEquals("0", TestHost.value("select count(*) from xam_context_question_event where context_id = ?::numeric", ctx));
  }

  /**
   * Question rights are bit masks over role positions: a role's box is ticked when its bit is in
   * the mask, save writes masks to the question, and sync writes them to stored answers.
   */
  @Test
  void questionRights() throws Exception
  {
    String ctx = context("Vraagrechten", "CFG_RIGHTS", null, 7721, 1, "Soort", "SOORT");
    // rights_view 1 holds only the first role's bit and rights_edit 3 the first two; create is
    // left unchanged.
    TestHost.execute("update xam_context_question set rights_view = 1, rights_edit = 3 where question_id = 7721");
    TestHost.user("rightsman", "user");
    String group = TestHost.value("select ug_id from gen_ug where ug_name = 'rightsman_group'");
    // The group gets the next free role position p, and its bit is 1 << (p - 1); for example
    // position 3 gives bit 4.
    int bit = 1 << (Integer.parseInt(TestHost.value("insert into xam_role_position select ?::numeric, max(position) + 1"
        + " from xam_role_position returning position", group)) - 1);
    // An instance with an answer to 7721, so sync has a stored answer to write to.
    String instance = InstanceListsTest.instance(Integer.parseInt(ctx), null, 7721, "Bezoek");

    // the first role (beheer, bit 1) has every right: view by its bit, create by the empty mask
    Browser admin = signIn("admin", "admin");
    String page = admin.get("cddid=xam.context_question_rights&P_CONTEXT_ID=" + ctx).body;
    // The question label carries the context code in brackets.
    assertTrue(page.contains("<label>Soort [CFG_RIGHTS]</label>"), page);
    for (String right : new String[] {"VIEW", "CREATE", "EDIT"})
      assertTrue(page.contains("id=\"7721_RIGHTS_" + right + "\"><item value=\"1\" label=\"\"></item><content>1</content>"), page);
    // Picking another role reloads this screen for the same context.
    assertTrue(page.contains("onchange=\"cheyenne?cddid=xam.context_question_rights&amp;P_CONTEXT_ID=" + ctx + "&amp;"), page);

    // the new role: view and edit ticked, create not; the empty create mask becomes none (all bits cleared)
    Response saved = admin.post("xam.context_question_rights", "target", "save", "P_ROLE_ID", group, "FORM_F", "0", "FORM_F", "7721",
        "7721_RIGHTS_VIEW", "" + bit, "7721_RIGHTS_EDIT", "" + bit);
    // Only the posted role's bit changes per right: with bit 4, view 1 becomes 5, edit 3 becomes
    // 7, and create reads 0.
    assertEquals((1 + bit) + ",0," + (3 | bit), TestHost.value("select concat_ws(',', rights_view, rights_create, rights_edit)"
        + " from xam_context_question where question_id = 7721"));
    assertTrue(follow(admin, saved).body.contains("Rechten opgeslagen!"));
    // Save leaves stored answers alone; their view mask is still null.
    assertEquals(null, TestHost.value("select rights_view from xam_intake_answer where instance_id = ?::numeric", instance));

    // Sync posts view only, so the role's bit is cleared from edit.
    admin.post("xam.context_question_rights", "target", "sync", "P_ROLE_ID", group, "FORM_F", "7721", "7721_RIGHTS_VIEW", "" + bit);
    // With bit 4 the answer reads 5,0,3, since 3 & ~4 is 3.
    assertEquals((1 + bit) + ",0," + (3 & ~bit), TestHost.value("select concat_ws(',', rights_view, rights_create, rights_edit)"
        + " from xam_intake_answer where instance_id = ?::numeric", instance));
  }

  @Test
  void questionMapping() throws Exception
  {
    String ctx = context("Mapping", "CFG_MAP", null, 7731, 1, "Organisatie", "ORGANISATIE", 7732, 1, "Naam", "NAAM");
    // Gives 7732 the color_state tag, which the candidate list shows in brackets.
    TestHost.execute("update xam_context_question set tag_id = (select tag_id from xam_tag where tag = 'color_state') where question_id = 7732");

    Browser admin = signIn("admin", "admin");
    String url = "cddid=xam.question_define_mapping&P_CONTEXT_ID=" + ctx + "&P_QUESTION_ID=7731";
    assertTrue(admin.get(url).body.contains("<item value=\"7732\" label=\"NAAM (color_state)\">"));
    // addquestion maps 7732 to the source field name.
    String page = follow(admin, admin.post("xam.question_define_mapping", "target", "addquestion", "P_CONTEXT_ID", ctx,
        "P_QUESTION_ID", "7731", "NEW_MAP_id", "7732", "NEW_SRC", "name")).body;
    // Once mapped, 7732 is in the mapping list and no longer among the candidates.
    assertTrue(page.contains("<item value=\"7732\"><label>NAAM</label><label>name</label>") && !page.contains("label=\"NAAM ("), page);
    // delete takes the mapped question ids in list; after it 7732 is a candidate again.
    admin.post("xam.question_define_mapping", "target", "delete", "P_CONTEXT_ID", ctx, "P_QUESTION_ID", "7731", "list", "7732");
    assertTrue(admin.get(url).body.contains("label=\"NAAM (color_state)\""));
  }

  @Test
  void libraryDomain() throws Exception
  {
    String ctx = context("Bibliotheek", "CFG_LIB", null, 7741, 1, "Titel", "TITEL");
    // A child context under ctx, so the domain screen has two levels.
    String child = context("Uitleningen", "CFG_LIB_OUT", ctx);
    TestHost.execute("insert into xam_alert_def (context_id, prio, alert_text) values (?::numeric, 1, 'Te laat'), (?::numeric, 2, 'Te vroeg')", ctx, ctx);

    Browser admin = signIn("admin", "admin");
    String page = admin.get("cddid=xam.lib_domain&P_CONTEXT_ID=" + ctx).body;
    // The child is listed one level in, with its type DATA.
    assertTrue(page.contains("<item value=\"" + child + "\" class=\"info\"><label class=\"paddingleft1\">Uitleningen</label><label>DATA</label>"), page);
    // The context ids are listed before any save, and there is no script link yet because no
    // domain exists.
    assertTrue(page.contains("<content>" + ctx + "</content><content>" + child + "</content>") && !page.contains("lib_domain_script"), page);

    // An empty P_LIB_DOMAIN_ID creates a domain, and each CONTEXT_ID field adds one context to it.
    page = follow(admin, admin.post("xam.lib_domain", "target", "save", "P_LIB_DOMAIN_ID", "", "LIB_DOMAIN_NAME", "Bieb",
        "LIB_ORGANISATION", "EV", "CONTEXT_ID", ctx, "CONTEXT_ID", child)).body;
    // The domain id is read from the context row, which the save filled.
    String domain = TestHost.value("select lib_domain_id from xam_context where context_id = ?::numeric", ctx);
    assertTrue(page.contains("<content>Bieb</content>") && page.contains("xam.lib_domain_script&amp;P_LIB_DOMAIN_ID=" + domain), page);

    String script = admin.get("cddid=xam.lib_domain_script&P_LIB_DOMAIN_ID=" + domain).body;
    // The script is SQL escaped for the body, where &apos; is a quote; a new domain is at version
    // 1.
    assertTrue(script.contains("&apos;Bieb&apos;, &apos;EV&apos;") && script.contains("set lib_version = 1 "), script);
    assertTrue(script.contains("&apos;CFG_LIB&apos;") && script.contains("&apos;CFG_LIB_OUT&apos;"), script);
    // The script carries the contexts' questions and alerts as well as the domain itself.
    assertTrue(script.contains("&apos;Titel&apos;, &apos;TITEL&apos;") && script.contains("&apos;Te laat&apos;"), script);

    // saved again without the child: it leaves the domain, whose version goes up
    admin.post("xam.lib_domain", "target", "save", "P_LIB_DOMAIN_ID", domain, "LIB_DOMAIN_NAME", "Bieb", "LIB_ORGANISATION", "EV", "CONTEXT_ID", ctx);
    assertEquals("2", TestHost.value("select lib_version from xam_lib_domain where lib_domain_id = ?::numeric", domain));
    // The child's link to the domain is set back to null.
    assertEquals(null, TestHost.value("select lib_domain_id from xam_context where context_id = ?::numeric", child));
  }
}
