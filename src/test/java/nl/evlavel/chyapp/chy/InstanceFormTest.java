/*
 * Exercises the form dialog xam.instance_addedit against a shared Dossiers configuration: how each
 * question type is rendered for a new instance, saving and reading back answers in the view, list,
 * menu and history dialogs, drafts kept by tmpsave, refused and failing saves, handing a sequence
 * task on with save_and_next, and the change history of one instance. fixture() seeds that
 * configuration once; newest() and option() read back ids the database assigns. Tests that save
 * into context 1091 take the highest instance id as the one just made, so they assume no other
 * instance is added there in between.
 */
package nl.evlavel.chyapp.chy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import nl.evlavel.chyapp.chy.TestHost.Browser;
import nl.evlavel.chyapp.chy.TestHost.Response;

/** Add, edit and view an instance through its form and save it (also as a task's step); its history. */
class InstanceFormTest
{
  /**
   * Set on the first fixture() call so later calls skip the inserts; the seeded rows stay in place
   * and are shared by all tests of this class.
   */
  private static boolean fixture;

  /**
   * Context 1091 Dossiers (list 1191, view 1291) with a name, a number, a date (default today), a
   * choice with two options, a long text, a file, a question that no role may fill in, and a choice from a query.
   */
  static synchronized void fixture() throws Exception
  {
    // Together with synchronized this keeps concurrent callers from inserting the fixed ids a
    // second time.
    if (fixture)
      return;
    fixture = true;
    // Contexts of type 1, 2 and 3 are the data context, its list and its view, all mapped to data
    // context 1091. The cross join gives each of the eight questions to both 1091 and 1291; column
    // r fills rights_create and rights_edit and is 0 only for Kenmerk (2097), which the form
    // therefore shows read-only. The query yields the row 7, Zeven once {USER_ID} is filled in.
    // List 1191 shows title, amount, description and date in that order.
    TestHost.execute("insert into xam_context (context_id, contexttype_id, context_name, context_code, parent_id) values"
        + " (1091, 1, 'Dossiers', 'DOSSIER', -1), (1191, 2, 'Dossiers', null, 1091), (1291, 3, 'Dossier', null, 1091);"
        + "insert into xam_data_context values (1091, 1091), (1191, 1091), (1291, 1091);"
        + "insert into xam_form values (1091, 'Dossiers');"
        + "insert into xam_context_default values (1091, 2, 1191), (1091, 3, 1291);"
        + "insert into xam_question (question_id, questiontype_id, question_text) values (2091, 1, 'Titel'), (2092, 2, 'Bedrag'),"
        + " (2093, 3, 'Datum'), (2094, 5, 'Soort'), (2095, 4, 'Omschrijving'), (2096, 14, 'Bijlage'), (2097, 1, 'Kenmerk'), (2098, 12, 'Relatie');"
        + "insert into xam_query (query_id, query_name, query_text) values (1098, 'relaties', 'select 7, ''Zeven'' where {USER_ID} is not null');"
        + "insert into xam_questionquery values (2098, 1098);"
        + "insert into xam_questionanswer (question_id, questionanswer_value, questionanswer_order) values (2094, 'Klacht', 1), (2094, 'Vraag', 2);"
        + "insert into xam_context_question (context_id, question_id, display_order, displaytype_id, default_value, rights_create, rights_edit)"
        + " select c, q, o, d, v, r, r from (values (2091, 1, 1, null, null), (2092, 2, 3, null, null), (2093, 3, 4, '{TODAY}', null),"
        + " (2094, 4, 6, null, null), (2095, 5, 5, null, null), (2096, 6, 16, null, null), (2097, 7, 1, null, 0), (2098, 8, 14, null, null)) x (q, o, d, v, r)"
        + " cross join (values (1091), (1291)) y (c);"
        + "insert into xam_context_question (context_id, question_id, display_order, displaytype_id)"
        + " values (1191, 2091, 1, 1), (1191, 2092, 2, 3), (1191, 2095, 3, 5), (1191, 2093, 4, 4)");
  }

  /**
   * Highest instance id of a context, taken as the instance just saved by the caller.
   */
  static String newest(int context) throws Exception
  {
    return TestHost.value("select max(instance_id) from xam_instance where context_id = ?", context);
  }

  /**
   * Looks up an answer option id by its label; Klacht and Vraag each occur once in the fixture.
   */
  static String option(String label) throws Exception
  {
    return TestHost.value("select questionanswer_id from xam_questionanswer where questionanswer_value = ?", label);
  }

  @Test
  void addEditAndViewInstance() throws Exception
  {
    fixture();
    Browser browser = InstanceListsTest.user("former", "11111", 1091);
    // A new instance's field ids have the form N0_<context>-<question>; after saving they become
    // <instance>-<question>, as the edits below use.
    Response form = browser.get("cddid=xam.instance_addedit&P_CONTEXT_ID=1291&P_ACTION=add&P_NAV_ID=10");
    assertTrue(form.body.contains("id=\"N0_1091-2091\" fieldtype=\"q_text\""), form.body);
    assertTrue(form.body.contains("<option value=\"" + option("Klacht") + "\" label=\"Klacht\" elseItem=\"false\">"), form.body);
    // The default {TODAY} is rendered as today's date in dd-MM-yyyy.
    assertTrue(form.body.contains("default=\"" + LocalDate.now().format(DateTimeFormatter.ofPattern("dd-MM-yyyy")) + "\""), form.body);
    // Kenmerk got rights 0 in the fixture, so its field is read-only.
    assertTrue(form.body.matches("(?s).*id=\"N0_1091-2097\"[^>]* readonly=\"true\".*"), form.body);
    // The query question shows Zeven, so the user placeholder in its query was filled.
    assertTrue(form.body.contains("<data_url>Zeven</data_url>"), form.body);
    // the file question offers a new document id, which the upload stores its file under
    Matcher offered = Pattern.compile("id=\"N0_1091-2096\".*?<content group_order=\"1\">(\\d+)\\^\\^</content>", Pattern.DOTALL).matcher(form.body);
    // DOTALL with the reluctant .*? takes the first content after the file field; the digits
    // before ^^ are the offered document id.
    assertTrue(offered.find(), form.body);
    String doc = offered.group(1);
    // This gen_document row for the offered id is what lets the view show file name offerte.pdf
    // and storage id dossiers/offerte.pdf.
    TestHost.execute("insert into gen_document (doc_id, title, name, size) values (?::numeric, 'offerte.pdf', 'dossiers/offerte.pdf', 1234)", doc);

    // Twenty repeats of this 20-character phrase give a 400-character text, checked later to come
    // back whole.
    String text = "Lange omschrijving. ".repeat(20);
    // Each answer is posted as FORM_F with the field id, then the field id with its value; the
    // file answer is sent as id^^name.
    Response saved = browser.post("xam.instance_addedit", "target", "save", "ACTION_F", "add", "P_CONTEXT_ID", "1291", "P_INSTANCE_ID", "",
        "FORM_F", "N0_1091-2091", "N0_1091-2091", "Dossier A", "FORM_F", "N0_1091-2092", "N0_1091-2092", "1250.5",
        "FORM_F", "N0_1091-2093", "N0_1091-2093", "15-03-2024", "FORM_F", "N0_1091-2094", "N0_1091-2094", option("Vraag"),
        "FORM_F", "N0_1091-2095", "N0_1091-2095", text, "FORM_F", "N0_1091-2096", "N0_1091-2096", doc + "^^offerte.pdf");
    assertTrue(saved.location.startsWith("cheyenne?cddid=endstream"), saved.toString());
    // The id of the instance the save just created.
    String id = newest(1091);

    Response view = browser.get("cddid=xam.instance_addedit&P_CONTEXT_ID=1291&P_READONLY=true&P_INSTANCE_ID=" + id);
    // The readonly view shows every answer as content: the choice by its option id and the file as
    // id^^name.
    for (String content : new String[] {"Dossier A", "1250.5", "15-03-2024", option("Vraag"), text, doc + "^^offerte.pdf"})
      assertTrue(view.body.contains("<content group_order=\"1\">" + content + "</content>"), content + "\n" + view.body);
    // elseContent pairs the chosen option id with its label.
    assertTrue(view.body.contains("<elseContent id=\"" + option("Vraag") + "\">Vraag</elseContent>"), view.body);
    assertTrue(view.body.contains("<fileid>" + doc + "</fileid><filename>offerte.pdf</filename><storageid>dossiers/offerte.pdf</storageid>"), view.body);
    assertTrue(view.body.contains("<edit_link"), view.body);
    Response list = browser.get("cddid=xam.instance_list&P_CONTEXT_ID=1191");
    // The list shows its columns in display order, so the amount comes between title and
    // description.
    assertTrue(list.body.contains(">Dossier A</label><label data-type=\"number\" data-format=\"\">1250.5</label><label data-type=\"text\" data-format=\"\">" + text), list.body);
    Response menu = browser.get("cddid=xam.instance_menu&P_CONTEXT_ID=1191");
    // In the menu the third label, for the description, is empty while the date is shown.
    assertTrue(menu.body.contains("<label>Dossier A</label><label>1250.5</label><label></label><label>15-03-2024</label>"), menu.body);
    String subject = TestHost.value("select subject_id from xam_instance where instance_id = ?::numeric", id);
    Response history = browser.get("cddid=history&P_SUBJECT_ID=" + subject);
    // The amount appears beside an empty label, as there was no earlier value.
    assertTrue(history.body.contains("<label>Bedrag</label><label class=\"\">1250.5</label><label class=\"\"></label>"), history.body);

    // edit with save_and_next (no task: a plain save); unchanged answers are kept
    Response edited = browser.post("xam.instance_addedit", "target", "save_and_next", "ACTION_F", "edit", "P_CONTEXT_ID", "1291",
        "P_INSTANCE_ID", id, "FORM_F", id + "-2091", id + "-2091", "Dossier B", "FORM_F", id + "-2092", id + "-2092", "1250.50");
    // Without P_TASK_ID, save_and_next redirects to endstream like a plain save.
    assertTrue(edited.location.startsWith("cheyenne?cddid=endstream"), edited.toString());
    assertEquals("Dossier B", TestHost.value("select answer_text from xam_intake_answer_actual where instance_id = ?::numeric and question_id = 2091", id));
    // Only the title changed; 1250.50 equals the stored 1250.5 as a number, so the amount keeps
    // its single answer row.
    assertEquals("1", TestHost.value("select count(*) from xam_intake_answer where instance_id = ?::numeric and question_id = 2092", id));
    assertTrue(browser.get("cddid=xam.instance_list&P_CONTEXT_ID=1191").body.contains(">Dossier B</label>"));
  }

  @Test
  void tmpsaveKeepsADraft() throws Exception
  {
    fixture();
    Browser browser = InstanceListsTest.user("drafter", "11111", 1091);
    browser.post("xam.instance_addedit", "target", "save", "ACTION_F", "add", "P_CONTEXT_ID", "1291", "FORM_F", "N0_1091-2091", "N0_1091-2091", "Concept");
    String id = newest(1091);
    String[] field = {"FORM_F", id + "-2091", id + "-2091"};
    // tmpsave stores Concept 2 as a draft and redirects with an empty P_HANDLE_TASK_ID.
    Response draft = browser.post("xam.instance_addedit", "target", "tmpsave", "ACTION_F", "edit", "P_CONTEXT_ID", "1291", "P_INSTANCE_ID", id, field[0], field[1], field[2], "Concept 2");
    assertEquals("cheyenne?cddid=endstream&cmode=&P_HANDLE_TASK_ID=", draft.location);
    // The saved answer is still Concept; the draft is kept apart from it.
    assertEquals("Concept", TestHost.value("select answer_text from xam_intake_answer_actual where instance_id = ?::numeric", id));
    // the form opens on the draft until a save ends it
    String form = "cddid=xam.instance_addedit&P_CONTEXT_ID=1291&P_ACTION=edit&P_INSTANCE_ID=" + id;
    assertTrue(browser.get(form).body.contains("<content group_order=\"1\">Concept 2</content>"));
    browser.post("xam.instance_addedit", "target", "save", "ACTION_F", "edit", "P_CONTEXT_ID", "1291", "P_INSTANCE_ID", id, field[0], field[1], field[2], "Concept 3");
    String saved = browser.get(form).body;
    // The save writes Concept 3 and ends the draft, so Concept 2 is gone from the form.
    assertTrue(saved.contains("<content group_order=\"1\">Concept 3</content>") && !saved.contains("Concept 2"), saved);
  }

  @Test
  void saveWithoutRightWritesNothing() throws Exception
  {
    fixture();
    // Highest id before the attempts; it must be the same at the end.
    String before = newest(1091);
    // no create right: the form refuses the save
    Browser reader = InstanceListsTest.user("reader", "01111", 1091);
    Response refused = reader.post("xam.instance_addedit", "target", "save", "ACTION_F", "add", "P_CONTEXT_ID", "1291",
        "FORM_F", "N0_1091-2091", "N0_1091-2091", "Geweigerd");
    assertTrue(refused.location.startsWith("cheyenne?cddid=endstream"), refused.toString());
    // an edit that makes a new instance: process answers 4, the save is rolled back onto xam.error
    Response error = reader.post("xam.instance_addedit", "target", "save", "ACTION_F", "edit", "P_CONTEXT_ID", "1291", "P_NAV_ID", "10",
        "FORM_F", "N0_1091-2091", "N0_1091-2091", "Geweigerd");
    // The error redirect passes back the context, an empty instance and task id, and the
    // navigation id.
    assertTrue(error.location.startsWith("cheyenne?cddid=xam.error&cmode=&P_CONTEXT_ID=1291&P_INSTANCE_ID=&P_TASK_ID=&P_NAV_ID=10&"), error.toString());
    // a field of no instance: process answers an error
    Response broken = reader.post("xam.instance_addedit", "target", "save", "ACTION_F", "edit", "P_CONTEXT_ID", "1291",
        "FORM_F", "1-2091", "1-2091", "Geweigerd");
    assertTrue(broken.location.startsWith("cheyenne?cddid=xam.error&"), broken.toString());
    // None of the three posts added an instance or stored Geweigerd.
    assertEquals(before, newest(1091));
    assertEquals("0", TestHost.value("select count(*) from xam_intake_answer where answer_text = 'Geweigerd'"));
  }

  @Test
  void saveAndNextHandsOnTheTask() throws Exception
  {
    // the sequence VERKOOP's first task (call the customer) for an organisation, handled by adding a contract
    String org = InstanceListsTest.instance(1002, null, 2001, "Taak BV");
    // Starting VERKOOP creates the organisation's tasks; the query task finds one by job
    // definition: 1 for the call, 2 for the next step.
    TestHost.value("select xam_sequences.start('VERKOOP', null, ?::numeric, null)", org);
    String task = "select t.task_id from xam_task t join xam_sequence_state s on s.state_id = t.state_id where s.instance_id = ?::numeric and t.jobdef_id = ?";
    String call = TestHost.value(task, org, 1);
    Browser admin = new Browser();
    admin.signIn("admin", "admin");
    // Opening the form with P_TASK_ID sets has_seen of the task to 1.
    Response form = admin.get("cddid=xam.instance_addedit&P_CONTEXT_ID=1211&P_ACTION=add&P_INSTANCE_ID=" + org + "&P_TASK_ID=" + call);
    assertTrue(form.body.contains("id=\"N0_1011-2011\""), form.body);
    assertEquals("1", TestHost.value("select has_seen from xam_task where task_id = ?::numeric", call));

    Response next = admin.post("xam.instance_addedit", "target", "save_and_next", "ACTION_F", "add", "P_CONTEXT_ID", "1211",
        "P_INSTANCE_ID", org, "P_TASK_ID", call, "FORM_F", "N0_1011-2011", "N0_1011-2011", "T-1");
    // save_and_next goes straight to handling the job-2 task, passing the finished task as
    // PREV_TASK_ID.
    assertEquals("cheyenne?cddid=xam.handle_task&P_TASK_ID=" + TestHost.value(task, org, 2) + "&PREV_TASK_ID=" + call + "&skipkpwindowhistory=true", next.location);
    // The added contract is stored as the call task's instance, and has_seen moves on to 2.
    assertEquals(newest(1011), TestHost.value("select instance_id from xam_task where task_id = ?::numeric", call));
    assertEquals("2", TestHost.value("select has_seen from xam_task where task_id = ?::numeric", call));
  }

  @Test
  void instanceHistory() throws Exception
  {
    fixture();
    Browser browser = InstanceListsTest.user("historian", "11111", 1091);
    // Created without answers, so both saves below are edits of this instance.
    String id = InstanceListsTest.instance(1091, null);
    // Both saves post the amount 10; only the first changes it, so Bedrag must show up in one
    // history entry only.
    for (String[] answers : new String[][] {{"Eerste", "10"}, {"Tweede", "10"}})
      browser.post("xam.instance_addedit", "target", "save", "ACTION_F", "edit", "P_CONTEXT_ID", "1291", "P_INSTANCE_ID", id,
          "FORM_F", id + "-2091", id + "-2091", answers[0], "FORM_F", id + "-2092", id + "-2092", answers[1]);
    Response history = browser.get("cddid=xam.instance_history&P_CONTEXT_ID=1291&P_INSTANCE_ID=" + id);
    String date = LocalDate.now().format(DateTimeFormatter.ofPattern("dd-MM-yyyy"));
    // Newest first: the second save lists Titel as Tweede over Eerste, then the first save is a
    // new_intake entry with Eerste and an empty earlier value.
    assertTrue(history.body.matches("(?s).*<label>Dossiers</label><label>" + date + " \\d\\d:\\d\\d</label><label>User historian</label>"
        + "<label>Titel</label><label class=\"\">Tweede</label><label class=\"\">Eerste</label></item>"
        + "<item value=\"\\d+\" class=\"new_intake\">.*<label>Titel</label><label class=\"\">Eerste</label><label class=\"\"></label>.*"), history.body);
    assertTrue(history.body.contains("<label>Bedrag</label><label class=\"\">10</label><label class=\"\"></label>"), history.body);
    // A second Bedrag would mean the unchanged amount was logged again.
    assertFalse(history.body.matches("(?s).*Bedrag.*Bedrag.*"), history.body);
  }
}
