/*
 * Drives the choice-list admin screens through a signed-in test browser and checks both the
 * rendered bodies and the database rows. Each test seeds rows by SQL through TestHost, posts forms
 * with a target command (CMD_SAVE, delete, save, search) and reads the redirect with follow. Ids
 * are read back by code or description, since the inserts assign them. The type chosen in one
 * request is kept in the session and used by later requests, so the calls in a test must run in
 * the order written.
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

/** Choice-list types and values, their sort order and translations. */
class ChoiceListsTest
{
  /** The redirected request that a response sends the browser to. */
  @Test
  void manageChoiceListTypes() throws Exception
  {
    // The type screens are used by a user made with the sysadm role, not by the admin account that
    // the value tests use.
    TestHost.user("enumsys", "sysadm");
    Browser sys = signIn("enumsys", "secret");
    // the display types offered are those of question types that can take a choice list
    Response form = sys.get("cddid=admin.enumtypeaddedit");
    assertTrue(form.body.contains("label=\"Keuzelijst\"") && !form.body.contains("label=\"Tekstveld\""), form.body);
    // An empty P_ENUM_TYPE_ID makes the save insert a new type, and cmode kpwindow is carried into
    // the endstream redirect checked next.
    Response saved = sys.post("admin.enumtypeaddedit", "target", "CMD_SAVE", "cmode", "kpwindow", "P_ENUM_TYPE_ID", "",
        "ENUM_TYPE_CODE", "KLEUR", "ENUM_TYPE_NAME", "Kleur", "ENUM_TYPE_DESC", "Kleuren", "ENUM_TYPE_DISPLAY_ID", "6");
    // A successful save in a kpwindow ends on the endstream page in that mode instead of going
    // back to a list.
    assertEquals("cheyenne?cddid=endstream&cmode=kpwindow", saved.location);
    String id = TestHost.value("select enum_type_id from gen_enum_type where enum_type_code = 'KLEUR'");
    Response list = sys.get("cddid=admin.enumtypelist");
    // The row links the name to the values list of this type (id and code) and a details icon to
    // the edit form; in the body, & is escaped as &amp;.
    assertTrue(list.body.contains("admin.enumlist&amp;P_ENUM_TYPE_ID=" + id + "&amp;P_ENUM_TYPE_CODE=KLEUR\">Kleur</label><label>Keuzelijst</label>"
        + "<label width=\"16px\" detailscall=\"cheyenne?cddid=admin.enumtypeaddedit&amp;P_ENUM_TYPE_ID=" + id), list.body);

    // Opening the edit form with the id loads the stored description into it.
    assertTrue(sys.get("cddid=admin.enumtypeaddedit&P_ENUM_TYPE_ID=" + id).body.contains("<content>Kleuren</content>"));
    // Posting the same id makes the save update the row; it renames the type and sets hierarchical
    // to 1.
    sys.post("admin.enumtypeaddedit", "target", "CMD_SAVE", "P_ENUM_TYPE_ID", id, "ENUM_TYPE_CODE", "KLEUR", "ENUM_TYPE_NAME", "Kleuren",
        "ENUM_TYPE_DESC", "Alle kleuren", "ENUM_HIERARCHICAL", "1", "ENUM_TYPE_DISPLAY_ID", "6");
    // The || concatenation returns name and flag as one value, e.g. 'Kleuren 1'; ?::numeric turns
    // the string id into a number for the comparison.
    assertEquals("Kleuren 1", TestHost.value("select enum_type_name || ' ' || enum_hierarchical from gen_enum_type where enum_type_id = ?::numeric", id));

    // a failed edit (the code of another type) reopens the same type with the error text
    TestHost.execute("insert into gen_enum_type (enum_type_code, enum_type_name, enum_type_display_id) values ('VORM', 'Vorm', 6)");
    // The code VORM is already taken by the row inserted above, so this save of KLEUR cannot
    // succeed.
    Response failed = sys.post("admin.enumtypeaddedit", "target", "CMD_SAVE", "P_ENUM_TYPE_ID", id, "ENUM_TYPE_CODE", "VORM",
        "ENUM_TYPE_NAME", "Kleuren", "ENUM_TYPE_DISPLAY_ID", "6");
    Response reopened = follow(sys, failed);
    // The reopened form shows the stored code KLEUR, not the posted VORM.
    assertTrue(reopened.body.contains("Er is een fout opgetreden") && reopened.body.contains("<content>KLEUR</content>"), reopened.body);

    // "delete" only makes the type unsearchable
    Response deleted = sys.post("admin.enumtypelist", "target", "delete", "P_ENUM_TYPE_ID", id);
    // After delete the browser is sent back to the type list.
    assertTrue(deleted.location.startsWith("cheyenne?cddid=admin.enumtypelist"), deleted.toString());
    assertEquals("0", TestHost.value("select enum_type_searchable from gen_enum_type where enum_type_id = ?::numeric", id));
  }

  /**
   * Adds values to a hierarchical type, blocks a parent loop on edit, then sorts, searches and
   * translates the values, all for the type held in the session.
   */
  @Test
  void manageChoiceListValues() throws Exception
  {
    // Seeded with hierarchical 1, so a parent choice appears once the type has a value.
    TestHost.execute("insert into gen_enum_type (enum_type_code, enum_type_name, enum_type_desc, enum_hierarchical, enum_type_display_id)"
        + " values ('FRUIT', 'Fruit', 'Fruitsoorten', 1, 6)");
    Browser admin = signIn("admin", "admin");
    // Opening the list by code shows the type's description as a label.
    assertTrue(admin.get("cddid=admin.enumlist&P_ENUM_TYPE_CODE=FRUIT").body.contains("label=\"Fruitsoorten\""));
    // the type code comes from the session that enumlist filled
    Response form = admin.get("cddid=admin.enumaddedit&cmode=kpwindow");
    // With no values yet there is no parent field, only the text value field.
    assertTrue(form.body.contains("id=\"ENUM_TEXT_VAL\"") && !form.body.contains("ENUM_PARENT_ID"), form.body);
    assertEquals(302, admin.post("admin.enumaddedit", "target", "CMD_SAVE", "ENUM_DESC", "Appel", "ENUM_TEXT_VAL", "apple").status);
    String apple = TestHost.value("select enum_id from gen_enum where enum_desc = 'Appel'");
    // The reopened add form now offers Appel as a parent.
    assertTrue(admin.get("cddid=admin.enumaddedit").body.contains("<item value=\"" + apple + "\" label=\"Appel\">"));
    admin.post("admin.enumaddedit", "target", "CMD_SAVE", "ENUM_DESC", "Goudreinet", "ENUM_TEXT_VAL", "gold", "ENUM_PARENT_ID", apple);
    admin.get("cddid=admin.enumaddedit");
    // An empty parent puts Peer at the top level.
    admin.post("admin.enumaddedit", "target", "CMD_SAVE", "ENUM_DESC", "Peer", "ENUM_TEXT_VAL", "pear", "ENUM_PARENT_ID", "");
    String gold = TestHost.value("select enum_id from gen_enum where enum_desc = 'Goudreinet'");
    String pear = TestHost.value("select enum_id from gen_enum where enum_desc = 'Peer'");

    // edit: the value and what lies below it are no parent choice; making a child the parent fails
    Response edit = admin.get("cddid=admin.enumaddedit&P_ENUM_ID=" + apple);
    // The edit form shows the stored text value, and Goudreinet, which lies below Appel, is
    // missing from the parent options.
    assertTrue(edit.body.contains("<content>apple</content>") && !edit.body.contains("<item value=\"" + gold + "\""), edit.body);
    // Posting the child as parent anyway leads, after the redirect, to a form with the error
    // message key.
    Response failed = admin.post("admin.enumaddedit", "target", "CMD_SAVE", "ENUM_DESC", "Appel", "ENUM_TEXT_VAL", "apple", "ENUM_PARENT_ID", gold);
    assertTrue(follow(admin, failed).body.contains("<content>EnumAddEditError.msg</content>"), failed.location);
    admin.post("admin.enumaddedit", "target", "CMD_SAVE", "ENUM_DESC", "Appel", "ENUM_TEXT_VAL", "apples", "ENUM_PARENT_ID", "");
    assertEquals("apples", TestHost.value("select enum_text_val from gen_enum where enum_id = ?::numeric", apple));

    String list = admin.get("cddid=admin.enumlist").body;
    // Tree order: Appel, then its child Goudreinet indented, then Peer; the first bracket holds
    // the id, and the second is 1 for top values and 2 for the child.
    assertTrue(list.indexOf("Appel [" + apple + "] [1]") < list.indexOf("<label class=\"paddingleft2\">Goudreinet [" + gold + "] [2]")
        && list.indexOf("Goudreinet") < list.indexOf("Peer [" + pear + "] [1]"), list);
    // sort order, then a search; both come back to the list of the type in the session
    Response sorted = admin.post("admin.enumlist", "target", "save", "ENUM_ID", apple, "ENUM_ID", pear, apple + "_SORT", "2", pear + "_SORT", "1");
    list = follow(admin, sorted).body;
    assertTrue(list.indexOf("Peer [") < list.indexOf("Appel ["), list);
    // The search on 'goud' keeps the matching child and drops Peer.
    list = follow(admin, admin.post("admin.enumlist", "target", "search", "F_SEARCH", "goud")).body;
    assertTrue(list.contains("Goudreinet [") && !list.contains("Peer ["), list);

    // translations: the reload after a save stays in the language it saved
    admin.get("cddid=admin.enumlang&P_ENUM_TYPE_CODE=FRUIT&P_LANG=en");
    // The save posts enum_id fields, each followed by an <id>_desc field with its text in the
    // language opened above.
    Response saved = admin.post("admin.enumlang", "target", "save", "enum_id", apple, apple + "_desc", "Apple", "enum_id", pear, pear + "_desc", "Pear");
    Response english = follow(admin, saved);
    // The reloaded page has the English text and marks the en tab active.
    assertTrue(english.body.contains("<label>Apple</label>") && english.body.contains("P_LANG=en\" label=\"en\" class=\"active\""), english.body);
    assertTrue(admin.get("cddid=admin.enumlist&P_LANG=en").body.contains("Apple [" + apple + "]"));
    // A search on the translation screen also stays in English and matches only Pear.
    english = follow(admin, admin.post("admin.enumlang", "target", "search", "F_SEARCH", "pea"));
    assertTrue(english.body.contains("<label>Pear</label>") && !english.body.contains("<label>Apple</label>"), english.body);
  }

  /**
   * The value field follows the display type of the choice-list type: MAAT gets a numeric field
   * and DAG a date picker, and each list shows only its own values.
   */
  @Test
  void valueFieldFollowsQuestionTypeBase() throws Exception
  {
    TestHost.execute("insert into gen_enum_type (enum_type_code, enum_type_name, enum_type_display_id) values ('MAAT', 'Maat', 3), ('DAG', 'Dag', 4)");
    Browser admin = signIn("admin", "admin");
    // Passing P_ENUM_TYPE_CODE to the form itself picks the type without opening the list first.
    assertTrue(admin.get("cddid=admin.enumaddedit&P_ENUM_TYPE_CODE=MAAT").body.contains("id=\"ENUM_NUMERIC_VAL\""));
    admin.post("admin.enumaddedit", "target", "CMD_SAVE", "ENUM_DESC", "Groot", "ENUM_NUMERIC_VAL", "42");
    assertTrue(admin.get("cddid=admin.enumlist&P_ENUM_TYPE_CODE=MAAT").body.contains("<content>42</content>"));
    assertTrue(admin.get("cddid=admin.enumaddedit&P_ENUM_TYPE_CODE=DAG").body.contains("fieldtype=\"date_picker\""));
    // The date is posted and shown back in the same dd-mm-yyyy form.
    admin.post("admin.enumaddedit", "target", "CMD_SAVE", "ENUM_DESC", "Kerst", "ENUM_DATE_VAL", "25-12-2024");
    assertTrue(admin.get("cddid=admin.enumlist&P_ENUM_TYPE_CODE=DAG").body.contains("<content>25-12-2024</content>"));
    // Values belong to one type, so the date value is absent from the MAAT list.
    assertFalse(admin.get("cddid=admin.enumlist&P_ENUM_TYPE_CODE=MAAT").body.contains("Kerst"));
  }
}
