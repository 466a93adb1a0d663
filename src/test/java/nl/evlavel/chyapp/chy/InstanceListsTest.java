/*
 * Provides user() and instance(), which other tests use to make signed-in users with rights and to
 * seed instances with answers. It also checks a context's list dialogs. Two organisations with
 * contracts and a note are listed to check paging, search, sorting and the add, edit and delete
 * links. The same data serves the compact, menu and JSON forms of a list, a list reached over an
 * address, and the page a user without read right gets.
 */
package nl.evlavel.chyapp.chy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import nl.evlavel.chyapp.chy.TestHost.Browser;
import nl.evlavel.chyapp.chy.TestHost.Response;

/** The instance lists of a context. */
class InstanceListsTest
{
  /** A user of role user whose group has the rights (create, read, update, inactive, delete) on the data contexts. */
  static Browser user(String name, String rights, int... contexts) throws Exception
  {
    // The user's group is found through gen_ug_childs; rights and navigation go to that group, not
    // to the user.
    String userId = TestHost.user(name, "user");
    String group = TestHost.value("select ug_id from gen_ug_childs where child_ug_id = ?::numeric", userId);
    // Each character of rights becomes one flag, so rights needs five characters per context; with
    // no contexts, as for nolister, it is never read.
    for (int context : contexts)
      TestHost.execute("insert into xam_context_auth values (?, ?::numeric, ?::numeric, ?::numeric, ?::numeric, ?::numeric, ?::numeric)",
          context, group, rights.substring(0, 1), rights.substring(1, 2), rights.substring(2, 3), rights.substring(3, 4), rights.substring(4, 5));
    // Adds the group to the roles of every xam_navigation row.
    TestHost.execute("update xam_navigation set roles = roles || ?::numeric", group);
    Browser browser = new Browser();
    browser.signIn(name, "secret");
    return browser;
  }

  /** An instance of a data context under a parent (or none), with its answers (question id, value, ...). */
  static String instance(int context, String parent, Object... answers) throws Exception
  {
    // The left join on select 1 always yields one row: with a null or unknown parent, parent_id is
    // null and parent_path empty; otherwise the path is the parent's path plus the parent, e.g. a
    // contract under root A gets {A}.
    String id = TestHost.value("insert into xam_instance (context_id, parent_id, parent_path)"
        + " select ?, p.instance_id, case when p.instance_id is null then '{}' else p.parent_path || p.instance_id end from (select 1) x"
        + " left join xam_instance p on p.instance_id = ?::numeric returning instance_id", context, parent);
    // All answers share this one intake.
    String intake = TestHost.value("insert into xam_intake (context_id) values (?) returning intake_id", context);
    // Answers come in pairs of question id and value; a Number goes to answer_number as text
    // (1500.5), anything else, null included, to answer_text. An odd count fails on the last
    // index.
    for (int i = 0; i < answers.length; i += 2)
      TestHost.execute("insert into xam_intake_answer (intake_id, instance_id, question_id, context_id, questiontype_id,"
          + " question_text, answer_text, answer_number) select ?::numeric, ?::numeric, question_id, ?, questiontype_id,"
          + " question_text, ?, ?::numeric from xam_question where question_id = ?", intake, id, context,
          answers[i + 1] instanceof Number ? null : answers[i + 1], answers[i + 1] instanceof Number ? answers[i + 1].toString() : null, answers[i]);
    return id;
  }

  @Test
  void listInstances() throws Exception
  {
    Browser browser = user("lister", "11111", 1002, 1003, 1011);
    String acme = instance(1002, null, 2001, "Acme Listco", 2002, "Utrecht");
    String beta = instance(1002, null, 2001, "Bèta Listco", 2002, "Amsterdam");
    instance(1011, acme, 2011, "C-1", 2012, 1500.5);
    instance(1011, beta, 2011, "C-2", 2012, 10);
    instance(1003, acme, 2003, "Bellen");

    // ITEMS_PER_PAGE=1 shows only the first of the two matches, hence the pager label 1-1 van 2.
    Response page = browser.get("cddid=xam.instance_list&P_NAV_ID=10&P_CONTEXT_ID=1102&ITEMS_PER_PAGE=1&P_SEARCH=" + TestHost.encode("listco"));
    assertTrue(page.body.contains("<header sort=\"c1_val\">Naam</header><header sort=\"c2_val\">Plaats</header>"), page.body);
    assertTrue(page.body.contains("<item value=\"" + acme + "\""), page.body);
    assertTrue(page.body.contains(">Acme Listco</label><label data-type=\"open\" data-format=\"\">Utrecht</label>"), page.body);
    assertTrue(page.body.contains("pagerlabel=\"1-1 van 2 totaal\""), page.body);
    assertTrue(page.body.contains("<add_link target=\"kpwindowb2\" detailscall=\"cheyenne?cddid=xam.instance_addedit&amp;P_CONTEXT_ID=1202&amp;P_ACTION=add&amp;P_NAV_ID=10"), page.body);
    assertTrue(page.body.contains("xam.instance_addedit&amp;P_CONTEXT_ID=1202&amp;P_READONLY=false&amp;P_INSTANCE_ID=" + acme), page.body);
    assertTrue(page.body.contains("xam.instance_delete&amp;P_INSTANCE_ID=" + acme + "&amp;P_NAV_ID=13"), page.body);

    Response search = browser.post("xam.instance_list", "target", "search", "F_SEARCH", "bet", "P_NAV_ID", "10", "P_CONTEXT_ID", "1102");
    // The search post redirects with its term as P_SEARCH.
    assertTrue(search.location.contains("P_SEARCH=bet&"), search.location);
    // unaccented match; a sort on the second column, and a sort that is not a column falls back to the first
    assertTrue(browser.get("cddid=xam.instance_list&P_CONTEXT_ID=1102&P_SEARCH=bet").body.contains(">Bèta Listco</label>"));
    assertTrue(browser.get("cddid=xam.instance_list&P_CONTEXT_ID=1102&ITEMS_PER_PAGE=10&SORT=c2_val&P_SEARCH=listco").body.matches("(?s).*Amsterdam.*Utrecht.*"));
    assertTrue(browser.get("cddid=xam.instance_list&P_CONTEXT_ID=1102&SORT=x&P_SEARCH=listco").body.matches("(?s).*Acme.*Bèta.*"));

    // the contracts of Acme: compact, as a table, as JSON, and over an address
    Response sub = browser.get("cddid=xam.instance_simple_list&P_CONTEXT_ID=1111&P_INSTANCE_ID=" + acme);
    // The compact list shows 1500.5 with a decimal comma and two decimals.
    assertTrue(sub.body.contains(">C-1</label><label>1500,50</label>"), sub.body);
    // The more-link carries an address; following it must again show Acme's contracts only.
    Matcher more = Pattern.compile("cheyenne\\?(cddid=xam.instance_list&amp;P_XAM_ADDRESS=[^<]*)").matcher(sub.body);
    assertTrue(more.find() && !sub.body.contains("C-2"), sub.body);
    String contracts = browser.get(more.group(1).replace("&amp;", "&")).body;
    assertTrue(contracts.contains(">C-1</label>") && !contracts.contains("C-2"), contracts);
    Response menu = browser.get("cddid=xam.instance_menu&P_CONTEXT_ID=1102");
    assertTrue(menu.body.contains("<label>Acme Listco</label><label>Utrecht</label>"), menu.body);
    Response json = browser.get("cddid=xam.json.instance_list&P_CONTEXT_ID=1111&P_INSTANCE_ID=" + acme);
    assertTrue(json.body.contains("<attrs question_id=\"2011\" value=\"C-1\" force-array=\"1\">"), json.body);
    // The address holds the $P_INSTANCE_ID$ placeholder and the code NOTE_LIST and yields Acme's
    // note list.
    Response notes = browser.get("cddid=xam.instance_list&P_INSTANCE_ID=" + acme + "&P_XAM_ADDRESS=" + TestHost.encode("/I:$P_INSTANCE_ID$/C:NOTE_LIST"));
    assertTrue(notes.body.contains("<header sort=\"c1_val\">Notitie</header>") && notes.body.contains(">Bellen</label>"), notes.body);

    // without read right
    Response denied = user("nolister", "").get("cddid=xam.instance_list&P_CONTEXT_ID=1102");
    // The refusal is a normal 200 page with a message, no rows and no add link.
    assertTrue(denied.body.contains("U hebt geen machtigingen") && !denied.body.contains("Acme"), denied.body);
    assertEquals(200, denied.status);
    assertFalse(denied.body.contains("<add_link"), denied.body);
  }
}
