/*
 * Creates and edits a stored query through the xam.queries admin page and checks how the list
 * shows its type. The save posts name, text and type: an empty QUERY_ID creates the row, and an
 * existing id updates it. Types 1, 2 and 3 show as sql query, grid command and json call.
 */
package nl.evlavel.chyapp.chy;

import static nl.evlavel.chyapp.chy.TestHost.follow;
import static nl.evlavel.chyapp.chy.TestHost.signIn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import nl.evlavel.chyapp.chy.TestHost.Browser;
import nl.evlavel.chyapp.chy.TestHost.Response;

/** Queries. */
class QueriesTest
{
  @Test
  void queries() throws Exception
  {
    Browser admin = signIn("admin", "admin");
    assertEquals(200, admin.get("cddid=xam.queries").status);
    // The save's redirect is followed to read the new query's page.
    Response added = admin.post("xam.queries", "target", "save", "QUERY_ID", "", "QUERY_NAME", "Steden", "QUERY_TEXT", "select 1", "QUERY_TYPE", "1");
    String id = TestHost.value("select query_id from xam_query where query_name = 'Steden'");
    String page = follow(admin, added).body;
    assertTrue(page.contains(">Steden</label><label>sql query</label>") && page.contains("<content>select 1</content>"), page);

    // Re-saving with the id replaces both text and type.
    admin.post("xam.queries", "target", "save", "QUERY_ID", id, "QUERY_NAME", "Steden", "QUERY_TEXT", "select 2", "QUERY_TYPE", "2");
    assertTrue(admin.get("cddid=xam.queries&P_QUERY_ID=" + id).body.contains(">Steden</label><label>grid command</label>"));
    assertEquals("select 2", TestHost.value("select query_text from xam_query where query_id = ?::numeric", id));
    // Type 3 with a JSON array as text is listed as json call.
    admin.post("xam.queries", "target", "save", "QUERY_ID", id, "QUERY_NAME", "Steden", "QUERY_TEXT", "[\"Delft\"]", "QUERY_TYPE", "3");
    assertTrue(admin.get("cddid=xam.queries").body.contains(">Steden</label><label>json call</label>"));
  }
}
