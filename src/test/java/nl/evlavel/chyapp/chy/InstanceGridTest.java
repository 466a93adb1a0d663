/*
 * Checks a LISTVIEW context that shows an organisation's form with a grid of its contracts. The
 * test saves the organisation through that form and through xam.instance_data, reads an assessment
 * answer back from stored files, and adds a contract under the organisation. A bulk save posted as
 * one XML document then edits, adds and deletes contracts. answer() reads a question's current
 * value from xam_intake_answer_actual. postDocument() signs in as admin on its own HTTP client to
 * send a raw XML body.
 */
package nl.evlavel.chyapp.chy;

import static nl.evlavel.chyapp.chy.InstanceListsTest.instance;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import nl.evlavel.chyapp.chy.TestHost.Browser;
import nl.evlavel.chyapp.chy.TestHost.Response;

/** The form with a grid of child instances, the form as JSON, and the bulk save and delete of a posted document. */
class InstanceGridTest
{
  static String answer(String instance, int question) throws Exception
  {
    // Numeric answers come back as text, others as answer_text, so the tests compare every answer
    // as a string.
    return TestHost.value("select coalesce(answer_number::text, answer_text) from xam_intake_answer_actual"
        + " where instance_id = ?::numeric and question_id = ?", instance, question);
  }

  /** Posts an XML document to a dialog as admin, the way the client's JSON save does; returns the status. */
  static int postDocument(String query, String document) throws Exception
  {
    // The CookieManager keeps the session cookie from the login for the following request on this
    // client.
    HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    String base = "http://localhost:" + TestHost.host().port();
    client.send(HttpRequest.newBuilder(URI.create(base + "/login")).header("Content-Type", "application/x-www-form-urlencoded")
        .POST(HttpRequest.BodyPublishers.ofString("username=admin&password=admin")).build(), HttpResponse.BodyHandlers.discarding());
    // The body is discarded; the caller only gets the status code.
    return client.send(HttpRequest.newBuilder(URI.create(base + "/cheyenne?" + query)).header("Content-Type", "text/xml")
        .POST(HttpRequest.BodyPublishers.ofString(document)).build(), HttpResponse.BodyHandlers.discarding()).statusCode();
  }

  @Test
  void gridJsonAndBulkSave() throws Exception
  {
    // the organisation may be edited, its contracts only read and added
    Browser browser = InstanceListsTest.user("gridder", "11111", 1002);
    // Flags 1,1,0,0,0 on contracts (1011): create and read, but no update, inactivate or delete.
    TestHost.execute("insert into xam_context_auth select 1011, ug_id, 1, 1, 0, 0, 0 from gen_ug where ug_name = 'gridder_group'");
    String org = instance(1002, null, 2001, "Grid BV");
    // the organisation form with a grid of its contracts: a LISTVIEW context whose list is the contract list
    TestHost.execute("insert into xam_context (context_id, contexttype_id, context_name, context_code, parent_id)"
        + " values (1302, 4, 'Organisatie met contracten', 'ORG_LV', 1002);"
        + "insert into xam_data_context (context_id, data_context_id) values (1302, 1002);"
        + "insert into xam_context_default (context_id, contexttype_id, default_context_id) values (1302, 2, 1111);"
        + "insert into xam_context_question (context_id, question_id, display_order, displaytype_id)"
        + " select 1302, question_id, display_order, displaytype_id from xam_context_question where context_id = 1002");
    // Contract G-1 has amount 100, G-0 has no amount; G-0 is the one the bulk save deletes.
    String contract = instance(1011, org, 2011, "G-1", 2012, 100);
    String old = instance(1011, org, 2011, "G-0");

    // The readonly listview shows the organisation's own fields with edit and history links, and
    // contract list 1111 as a grid.
    Response grid = browser.get("cddid=xam.instance_listview&P_CONTEXT_ID=1302&P_READONLY=true&P_NAV_ID=10&P_INSTANCE_ID=" + org);
    assertTrue(grid.body.contains("id=\"" + org + "-2001\" fieldtype=\"q_text\""), grid.body);
    assertTrue(grid.body.contains("<content group_order=\"1\">Grid BV</content>"), grid.body);
    assertTrue(grid.body.contains("<edit_link") && grid.body.contains("<history_link"), grid.body);
    assertTrue(grid.body.contains("<header>Contract</header><header>Bedrag</header><header>Ingangsdatum</header>"), grid.body);
    assertTrue(grid.body.contains("<item value=\"" + contract + "\"><label>G-1</label><label>100</label><label></label></item>"), grid.body);
    Response saved = browser.post("xam.instance_listview", "target", "save", "ACTION_F", "edit", "P_CONTEXT_ID", "1302",
        "P_INSTANCE_ID", org, "FORM_F", org + "-2002", org + "-2002", "Zwolle");
    // A listview save writes the organisation's answer to 2002 and redirects to endstream.
    assertEquals("cheyenne?cddid=endstream&cmode=", saved.location);
    assertEquals("Zwolle", answer(org, 2002));

    // instance_data on context 1202 returns each field with its question_id.
    Response json = browser.get("cddid=xam.instance_data&P_CONTEXT_ID=1202&P_READONLY=true&P_INSTANCE_ID=" + org);
    assertTrue(json.body.contains("<question_id>2002</question_id><content group_order=\"1\">Zwolle</content>"), json.body);
    browser.post("xam.instance_data", "target", "save", "ACTION_F", "edit", "P_CONTEXT_ID", "1202", "P_INSTANCE_ID", org,
        "FORM_F", org + "-2001", org + "-2001", "Grid Holding");
    assertEquals("Grid Holding", answer(org, 2001));

    // an assessment answer shows its text and then its clean text
    String ctx = ContextConfigTest.context("Beoordelingen", "GRID_ASSESS", null, 7751, 7, "Oordeel", "OORDEEL");
    // The group gets create and read on the new assessment context.
    TestHost.execute("insert into xam_context_auth select ?::numeric, ug_id, 1, 1, 0, 0, 0 from gen_ug where ug_name = 'gridder_group'", ctx);
    String assessed = instance(Integer.parseInt(ctx), null, 7751, null);
    // The answer's own id becomes its file id; the files <id>_xam_intake_answer and
    // <id>_xam_intake_answer_clean hold its text and its clean text.
    String file = TestHost.value("update xam_intake_answer set intake_answer_file = intake_answer_id where instance_id = ?::numeric returning intake_answer_file", assessed);
    Files.createDirectories(TestHost.FILES.resolve("files"));
    Files.writeString(TestHost.FILES.resolve("files").resolve(file + "_xam_intake_answer"), "Goed");
    Files.writeString(TestHost.FILES.resolve("files").resolve(file + "_xam_intake_answer_clean"), "Schoon");
    json = browser.get("cddid=xam.instance_data&P_CONTEXT_ID=" + ctx + "&P_READONLY=true&P_INSTANCE_ID=" + assessed);
    // The text is shown as content, with the clean text directly after it.
    assertTrue(json.body.contains("<question_id>7751</question_id><content group_order=\"1\">Goed</content>Schoon<elseContent"), json.body);

    // a contract added under the organisation
    browser.post("xam.instance_addedit", "target", "save", "ACTION_F", "add", "P_CONTEXT_ID", "1211", "P_INSTANCE_ID", org,
        "FORM_F", "N0_1011-2011", "N0_1011-2011", "G-3");
    // A contract added with P_INSTANCE_ID set has the organisation both as parent_id and as the
    // last entry of parent_path.
    assertEquals(org + " " + org + " G-3", TestHost.value("select i.parent_id || ' ' || i.parent_path[cardinality(i.parent_path)] || ' ' || a.answer_text"
        + " from xam_instance i join xam_intake_answer_actual a on a.instance_id = i.instance_id where i.instance_id = ?::numeric", InstanceFormTest.newest(1011)));

    // bulk: change a contract, add one, delete one
    String document = "<json><instances><P_INSTANCE_ID>" + contract + "</P_INSTANCE_ID><P_CONTEXT_ID>1011</P_CONTEXT_ID><P_ACTION>edit</P_ACTION>"
        + "<F_" + contract + "-2011>G-1</F_" + contract + "-2011><F_" + contract + "-2012>250</F_" + contract + "-2012></instances>"
        + "<instances><P_INSTANCE_ID/><P_CONTEXT_ID>1011</P_CONTEXT_ID><P_ACTION>add</P_ACTION><F_-2011>G-2</F_-2011></instances>"
        + "<deleted><P_INSTANCE_ID>" + old + "</P_INSTANCE_ID></deleted></json>";
    // Each instances element is one instance: an edit names its id, an add has an empty
    // P_INSTANCE_ID and fields F_-<question>; a deleted element names an instance to delete.
    assertEquals(200, postDocument("cddid=xam.json.instance_list&target=save", document));
    assertEquals("250", answer(contract, 2012));
    assertEquals("G-1", answer(contract, 2011));
    assertEquals("G-2", answer(InstanceFormTest.newest(1011), 2011));
    // G-0 is flagged deleted and no longer appears in the organisation's contract list.
    assertEquals("1", TestHost.value("select deleted from xam_instance where instance_id = ?::numeric", old));
    assertFalse(browser.get("cddid=xam.instance_list&P_CONTEXT_ID=1111&P_INSTANCE_ID=" + org).body.contains("G-0"));
  }
}
