/*
 * Manages named sets through the xam.named_sets admin page and reads their options back from the
 * JSON endpoint. The set's type decides how its text is read: 1 as SQL, 2 as an XAM address, 3 as
 * JSON. Each result becomes an option whose value is the id and whose name and label are the
 * display text. option() builds the exact markup the assertions look for.
 */
package nl.evlavel.chyapp.chy;

import static nl.evlavel.chyapp.chy.TestHost.follow;
import static nl.evlavel.chyapp.chy.TestHost.signIn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import nl.evlavel.chyapp.chy.TestHost.Browser;
import nl.evlavel.chyapp.chy.TestHost.Response;

/** Named sets and their options as JSON. */
class NamedSetsTest
{
  private static final String OPTION = "<option value=\"%s\" name=\"%s\" label=\"%s\" force-array=\"1\"></option>";

  /**
   * For example, option("r", "Rood") gives value r with name and label Rood.
   */
  private static String option(String id, String value)
  {
    return String.format(OPTION, id, value, value);
  }

  @Test
  void namedSets() throws Exception
  {
    Browser admin = signIn("admin", "admin");
    assertEquals(200, admin.get("cddid=xam.named_sets").status);
    // An empty NDS_ID creates a set; its SQL returns two rows of id and label.
    Response added = admin.post("xam.named_sets", "target", "save", "NDS_ID", "", "NDS_NAME", "Kleuren",
        "NDS_TEXT", "select 'r', 'Rood' union all select 'g', 'Groen'", "NDS_TYPE", "1");
    String id = TestHost.value("select nds_id from xam_named_set where nds_name = 'Kleuren'");
    // The save redirects to the new set by its id.
    assertEquals("cheyenne?cddid=xam.named_sets&P_NDS_ID=" + id, added.location);
    String page = follow(admin, added).body;
    assertTrue(page.contains(">Kleuren</label><label>XAMNDSTypeSQL.sn</label>") && page.contains("<content>Kleuren</content>"), page);

    String json = admin.get("cddid=xam.json.namedset_data&P_NDS_ID=" + id).body;
    // The SQL set starts with an empty -Selecteer- option, then the rows in query order.
    assertTrue(json.contains(option("", "-Selecteer-") + option("r", "Rood") + option("g", "Groen") + "</json>"), json);

    // Saving with the existing id updates the set: as a JSON object, key b becomes the value and
    // Blauw the label.
    admin.post("xam.named_sets", "target", "save", "NDS_ID", id, "NDS_NAME", "Kleuren", "NDS_TEXT", "{\"b\": \"Blauw\"}", "NDS_TYPE", "3");
    assertTrue(admin.get("cddid=xam.json.namedset_data&P_NDS_ID=" + id).body.contains(option("b", "Blauw") + "</json>"));
    assertTrue(admin.get("cddid=xam.named_sets").body.contains(">Kleuren</label><label>XAMNDSTypeJSON.sn</label>"));
    Response failed = admin.post("xam.named_sets", "target", "save", "NDS_ID", "", "NDS_NAME", "", "NDS_TEXT", "x", "NDS_TYPE", "1");
    // An empty name is refused: the redirect carries an empty id and FEEDBACK_ERROR=1.
    assertTrue(failed.location.endsWith("P_NDS_ID=&FEEDBACK_ERROR=1&"), failed.location);
  }

  /** getresult evaluates the text by its type: SQL with the language, an XAM address, a JSON array; a name filters. */
  @Test
  void namedSetTypes() throws Exception
  {
    String org = InstanceListsTest.instance(1002, null, 2001, "Acme Namedset");
    // $3 in the Taal SQL is bound to the session language, so it yields nl with label NL.
    TestHost.execute("insert into xam_named_set (nds_name, nds_text, nds_type) values"
        + " ('Taal', 'select $3, upper($3)', 1), ('Orgs', '/C:ORG', 2), ('Namen', '[\"Jan\", \"Piet\"]', 3)");
    Browser admin = signIn("admin", "admin");
    String url = "cddid=xam.json.namedset_data&P_NDS_ID=";
    assertTrue(admin.get(url + TestHost.value("select nds_id from xam_named_set where nds_name = 'Taal'")).body.contains(option("nl", "NL")));
    // The name parameter filters the address's results, leaving only the organisation after
    // -Selecteer-.
    String orgs = admin.get(url + TestHost.value("select nds_id from xam_named_set where nds_name = 'Orgs'") + "&name=namedset").body;
    assertTrue(orgs.contains(option("", "-Selecteer-") + option(org, "Acme Namedset") + "</json>"), orgs);
    String names = admin.get(url + TestHost.value("select nds_id from xam_named_set where nds_name = 'Namen'")).body;
    // In a JSON array each element is both value and label.
    assertTrue(names.contains(option("Jan", "Jan") + option("Piet", "Piet")), names);
  }
}
