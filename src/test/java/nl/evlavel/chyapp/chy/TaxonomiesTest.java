/*
 * Runs the taxonomy admin pages in one sequence: the type list and type deletion, then the item
 * list, add/edit, sort, search, translation and item deletion, then the XML export. Several POSTs
 * take their subject from the session rather than from the form. taxonomylist keeps the type code,
 * taxonomyaddedit the item being edited, taxonomylang the language and taxonomydelete the item to
 * delete, so each GET must come before its POST. Items are tracked by the ids read back from
 * gen_taxonomy after each save.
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

/** Taxonomy types and items, their sort order, deletion and translations; the taxonomy export. */
class TaxonomiesTest
{
  @Test
  void manageTaxonomies() throws Exception
  {
    // A second, non-hierarchical type beside SECTOR, deleted below.
    TestHost.execute("insert into gen_taxonomy_type (txnt_code, txnt_name, txnt_hierarchical) values ('FASE', 'Fase', 0)");
    Browser admin = signIn("admin", "admin");
    String types = admin.get("cddid=admin.taxonomy").body;
    assertTrue(types.contains("P_TXNT_CODE=SECTOR\">Sector</label>") && types.contains("P_TXNT_CODE=FASE\">Fase</label>"), types);
    // Deleting by type id removes it from the type list.
    admin.post("admin.taxonomy", "target", "delete", "P_TXNT_ID", TestHost.value("select txnt_id from gen_taxonomy_type where txnt_code = 'FASE'"));
    assertFalse(admin.get("cddid=admin.taxonomy").body.contains("Fase"));

    assertTrue(admin.get("cddid=admin.taxonomylist&P_TXNT_CODE=SECTOR").body.contains("<content>Sectoren</content>"));
    // the type code comes from the session that taxonomylist filled
    admin.get("cddid=admin.taxonomyaddedit");
    // No type code is posted; with cmode kpwindow the save redirects to endstream.
    Response saved = admin.post("admin.taxonomyaddedit", "target", "CMD_SAVE", "cmode", "kpwindow", "TXN_NAME", "Zorg", "TXN_DESC", "Zorgsector");
    assertEquals("cheyenne?cddid=endstream&cmode=kpwindow", saved.location);
    String care = TestHost.value("select txn_id from gen_taxonomy where txn_name = 'Zorg'");
    // The new item is offered as a parent when adding the next one.
    assertTrue(admin.get("cddid=admin.taxonomyaddedit").body.contains("<item value=\"" + care + "\" label=\"Zorg\">"));
    // Thuiszorg goes under Zorg; Bouw goes to the top level with an empty parent.
    admin.post("admin.taxonomyaddedit", "target", "CMD_SAVE", "TXN_NAME", "Thuiszorg", "TXN_DESC", "Thuis", "TXN_PARENT_ID", care);
    admin.post("admin.taxonomyaddedit", "target", "CMD_SAVE", "TXN_NAME", "Bouw", "TXN_DESC", "Bouwsector", "TXN_PARENT_ID", "");
    String home = TestHost.value("select txn_id from gen_taxonomy where txn_name = 'Thuiszorg'");
    String building = TestHost.value("select txn_id from gen_taxonomy where txn_name = 'Bouw'");

    // edit; an item below it cannot become its parent
    Response edit = admin.get("cddid=admin.taxonomyaddedit&P_TXN_ID=" + care);
    assertTrue(edit.body.contains("<content>Zorgsector</content>") && !edit.body.contains("<item value=\"" + home + "\""), edit.body);
    // No TXN_ID is posted, so the edit applies to Zorg from the GET above; choosing its own child
    // as parent fails with TaxonomyAddEditError.
    Response failed = admin.post("admin.taxonomyaddedit", "target", "CMD_SAVE", "TXN_NAME", "Zorg", "TXN_DESC", "Zorg", "TXN_PARENT_ID", home);
    assertTrue(follow(admin, failed).body.contains("<content>TaxonomyAddEditError.msg</content>"), failed.location);
    // The same session edit then succeeds with no parent and changes Zorg's description.
    admin.post("admin.taxonomyaddedit", "target", "CMD_SAVE", "TXN_NAME", "Zorg", "TXN_DESC", "Zorg en welzijn", "TXN_PARENT_ID", "");
    assertEquals("Zorg en welzijn", TestHost.value("select txn_desc from gen_taxonomy where txn_id = ?::numeric", care));

    String list = admin.get("cddid=admin.taxonomylist").body;
    // Labels read name [id]; before any sort Bouw precedes Zorg, and Thuiszorg follows Zorg
    // indented with paddingleft2.
    assertTrue(list.indexOf("Bouw [") < list.indexOf("Zorg [" + care + "]")
        && list.indexOf("Zorg [") < list.indexOf("class=\"paddingleft2\" detailscall=\"cheyenne?cddid=admin.taxonomyview&amp;P_TXN_ID=" + home), list);
    // Each posted TXN_ID comes with an <id>_SORT field; giving Zorg 1 and Bouw 2 puts Zorg first.
    list = follow(admin, admin.post("admin.taxonomylist", "target", "save", "TXN_ID", care, "TXN_ID", building, care + "_SORT", "1", building + "_SORT", "2")).body;
    assertTrue(list.indexOf("Zorg [") < list.indexOf("Bouw ["), list);
    // The search ignores case and narrows the list to matching items.
    list = follow(admin, admin.post("admin.taxonomylist", "target", "search", "F_SEARCH", "thuis")).body;
    assertTrue(list.contains("Thuiszorg [") && !list.contains("Bouw ["), list);

    // The GET selects English for the session; the save posts an <id>_DESC text for each TXN_ID.
    admin.get("cddid=admin.taxonomylang&P_LANG=en");
    Response english = follow(admin, admin.post("admin.taxonomylang", "target", "save", "TXN_ID", care, care + "_DESC", "Care"));
    // The translation shows on the page, with en marked active.
    assertTrue(english.body.contains("<label>Care</label>") && english.body.contains("P_LANG=en\" label=\"en\" class=\"active\""), english.body);

    // The delete page names the item by type, parent and item.
    assertTrue(admin.get("cddid=admin.taxonomydelete&P_TXN_ID=" + home).body.contains("name=\"Sector Zorg / Thuiszorg\""));
    // The POST carries no id; it deletes the item the page above loaded.
    assertTrue(admin.post("admin.taxonomydelete", "target", "delete").location.contains("cddid=endstream"));
    // The row is kept with deleted set to 1, and the list hides it.
    assertEquals("1", TestHost.value("select deleted from gen_taxonomy where txn_id = ?::numeric", home));
    assertFalse(admin.get("cddid=admin.taxonomylist").body.contains("Thuiszorg"));
  }

  @Test
  void exportTaxonomies() throws Exception
  {
    // The ampersand in the type name checks attribute escaping.
    TestHost.execute("insert into gen_taxonomy_type (txnt_code, txnt_name) values ('EXP', 'Export & co')");
    TestHost.execute("insert into gen_taxonomy (txnt_id, txn_name, txn_desc) select txnt_id, 'Item', 'Omschrijving' from gen_taxonomy_type where txnt_code = 'EXP'");
    TestHost.execute("insert into gen_taxonomy_language (txn_id, txn_desc, lang) select txn_id, 'Description', 'en' from gen_taxonomy where txn_name = 'Item'");
    String export = signIn("admin", "admin").get("cddid=xam.export_tax").body;
    // The export is one xam_export element holding an element per row, with the columns as
    // attributes.
    assertTrue(export.startsWith("<xam_export ") && export.endsWith("</xam_export>"), export);
    assertTrue(export.contains("txnt_code=\"EXP\" txnt_name=\"Export &amp; co\"") && export.contains("txn_name=\"Item\" txn_desc=\"Omschrijving\"")
        && export.contains("txn_desc=\"Description\" lang=\"en\""), export);
    // For each table the element count must equal the row count: splitting on "<table " gives one
    // more piece than there are matches, so three rows give four pieces; the trailing space keeps
    // <gen_taxonomy from matching <gen_taxonomy_type.
    for (String table : new String[] {"gen_taxonomy_type", "gen_taxonomy", "gen_taxonomy_language"})
      assertEquals(TestHost.value("select count(*) from " + table), String.valueOf(export.split("<" + table + " ").length - 1), table);
  }
}
