/*
 * Drives the debug page, answer history, layout editor, JSON look-ups and mail bodies of the
 * running application through TestHost, and checks each by matching the returned XML. The class
 * setup adds a tagged long-text question to context 1002 once. organisation() builds on that
 * setup: it creates an organisation instance, gives the instance and its intakes a subject, copies
 * each question's tag onto the answers and writes the long answer to a file. The popup and mail
 * tests read tagged values, so they depend on tags() having run first.
 */
package nl.evlavel.chyapp.chy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import nl.evlavel.chyapp.chy.TestHost.Browser;
import nl.evlavel.chyapp.chy.TestHost.Response;

/** The debug page, the answer history, the layout editor, the JSON look-ups and the mail bodies. */
class InstanceToolsTest
{
  /** Beside the seed's tags ORG_NAME (name) and ORG_BTW (VAT number), the long text ORG_DESC on a new question of the organisations. */
  @BeforeAll
  static void tags() throws Exception
  {
    // Registers the tag first, because the context-question insert below looks up its tag_id by
    // name.
    TestHost.execute("insert into xam_tag (tag) values ('ORG_DESC')");
    TestHost.execute("insert into xam_question (question_id, questiontype_id, question_text) values (9112, qttextid(), 'Omschrijving')");
    // Links question 9112 to context 1002 with the new tag; the select yields a row only because
    // the tag insert above succeeded.
    TestHost.execute("insert into xam_context_question (context_id, question_id, display_order, displaytype_id, tag_id)"
        + " select 1002, 9112, 92, 5, tag_id from xam_tag where tag = 'ORG_DESC'");
  }

  /** An organisation with a subject of its own and tagged answers; its long text lives in a file. */
  static String organisation(String name, String btw, String description) throws Exception
  {
    // Answers question 2001 with the name, 2004 with the VAT number and 9112 with null, so the
    // long-text answer row exists for the file step below.
    String id = InstanceListsTest.instance(1002, null, 2001, name, 2004, btw, 9112, null);
    // The subject's ext_id points back at the instance; id and name are bound as strings and cast
    // in SQL.
    String subject = TestHost.value("insert into xam_subject (type, ext_id, subject_description) values ('INSTANCE', ?::numeric, ?) returning subject_id", id, name);
    TestHost.execute("update xam_instance set subject_id = ?::numeric where instance_id = ?::numeric", subject, id);
    // Moves every intake holding an answer of this instance onto the new subject, so pages that go
    // by subject find them.
    TestHost.execute("update xam_intake set subject_id = ?::numeric where intake_id in (select intake_id from xam_intake_answer where instance_id = ?::numeric)", subject, id);
    // Copies each matching context question's tag onto the answers; the tag look-ups in
    // jsonLookups and mailBodies match on these.
    TestHost.execute("update xam_intake_answer a set tag_id = cq.tag_id from xam_context_question cq"
        + " where cq.context_id = 1002 and cq.question_id = a.question_id and a.instance_id = ?::numeric", id);
    // The file column takes the answer's own id, so an answer with id 500 would be read from
    // files/500_xam_intake_answer.
    String file = TestHost.value("update xam_intake_answer set intake_answer_file = intake_answer_id"
        + " where question_id = 9112 and instance_id = ?::numeric returning intake_answer_file", id);
    // createDirectories does nothing when the folder already exists, so every organisation() call
    // can run it.
    Files.createDirectories(TestHost.FILES.resolve("files"));
    Files.writeString(TestHost.FILES.resolve("files").resolve(file + "_xam_intake_answer"), description);
    return id;
  }

  /**
   * The debug page of an organisation shows its instance row with subject and data context, then
   * the context chain, the subject and its relations.
   */
  @Test
  void debugInstance() throws Exception
  {
    Browser browser = InstanceListsTest.user("debugger", "11111", 1002);
    // An empty description still writes an empty file for the long-text answer.
    String org = organisation("Debugco", "NL01", "");
    String subject = TestHost.value("select subject_id from xam_instance where instance_id = ?::numeric", org);
    Response page = browser.get("cddid=debug&P_CONTEXT_ID=1202&P_INSTANCE_ID=" + org);
    // Instance Info lists the instance, its subject, data context 1002 and status ok, ahead of the
    // Context Info grid.
    assertTrue(page.body.matches("(?s).*<grid header=\"Instance Info\">.*<item value=\"" + org + "\">.*>" + org + "</label><label>"
        + subject + "</label>.*>1002</label><label>ok</label>.*<grid header=\"Context Info\">.*"), page.body);
    // the parent context, the current context, the subject and the relations
    assertTrue(page.body.matches("(?s).*>1002</label>.*>-1</label><label>Organisaties</label><label>DATA</label><label>data context 1002: \\d+ instances</label>"
        + ".*>1202</label>.*>1002</label><label>Organisatie</label><label>VIEW</label>"
        + ".*<label>" + subject + "</label><label>Debugco</label><label>" + org + "</label><label>INSTANCE</label>"
        + ".*<item value=\"" + org + "\">.*>" + org + "</label><label></label><label>" + subject + "</label>.*"), page.body);
  }

  @Test
  void answerHistory() throws Exception
  {
    // TestHost.user returns the new user's id, which the USER subject below carries as ext_id.
    String filler = TestHost.user("answerhistorian", "user");
    Browser browser = new Browser();
    browser.signIn("answerhistorian", "secret");
    String fillerSubject = TestHost.value("select subject_id from xam_subject where type = 'USER' and ext_id = ?::numeric", filler);
    // A bare INSTANCE subject to hold the history; P_SUBJECT_ID below selects it.
    String subject = TestHost.value("insert into xam_subject (type) values ('INSTANCE') returning subject_id");
    String contract = InstanceListsTest.instance(1011, null, 2011, "C-H");
    // Parameters in order: instance, subject, filling subject, answer text, old text, answer
    // number, old number, question id, intake id; the question's type and text and the intake's
    // date are copied from their rows.
    String change = "insert into xam_intake_answer (intake_id, instance_id, question_id, context_id, questiontype_id, question_text,"
        + " subject_id, filling_subject_id, history_dirty_flag, answer_text, oldanswer_text, answer_number, oldanswer_number, intake_date)"
        + " select i.intake_id, ?::numeric, q.question_id, 1011, q.questiontype_id, q.question_text, ?::numeric, ?::numeric, 1, ?, ?,"
        + " ?::numeric, ?::numeric, i.intake_date from xam_question q, xam_intake i where q.question_id = ? and i.intake_id = ?::numeric";
    String first = TestHost.value("insert into xam_intake (context_id) values (1011) returning intake_id");
    // First intake: question 2012 goes from nothing to 1500.5.
    TestHost.execute(change, contract, subject, fillerSubject, null, null, "1500.5", null, 2012, first);
    String second = TestHost.value("insert into xam_intake (context_id) values (1011) returning intake_id");
    // Second intake: 2012 goes from 1500.5 to 2000, and the next line changes question 2011 from
    // C-H to C-H2, so one intake holds two changes.
    TestHost.execute(change, contract, subject, fillerSubject, null, null, "2000", "1500.5", 2012, second);
    TestHost.execute(change, contract, subject, fillerSubject, "C-H2", "C-H", null, null, 2011, second);

    Response page = browser.get("cddid=history&P_TITLE=Historie&P_SUBJECT_ID=0," + subject);
    assertTrue(page.body.startsWith("<diag revision=\"$Revision: 1.3 $\" name=\"Historie\""), page.body);
    String date = "\\d\\d-\\d\\d-\\d{4}";
    // The newer intake must come first; 1500.5 shows as 1500,50 under the valuta class, with an
    // empty old value.
    assertTrue(page.body.matches("(?s).*<item value=\"0\">.*<item value=\"" + second + "\"><label>Contracten</label><label>" + date
        + "</label><label>User answerhistorian</label>.*<item value=\"" + second + "\"><label></label>.*<item value=\"0\">.*<item value=\"" + first
        + "\"><label>Contracten</label>.*<label>Bedrag</label><label class=\"valuta\">1500,50</label><label class=\"valuta\"></label>.*"), page.body);
    // 2000 shows as 2000,00 beside the old 1500,50.
    assertTrue(page.body.contains("<label>Bedrag</label><label class=\"valuta\">2000,00</label><label class=\"valuta\">1500,50</label>"), page.body);
    // A text answer gets an empty class instead of valuta.
    assertTrue(page.body.contains("<label>Contract</label><label class=\"\">C-H2</label><label class=\"\">C-H</label>"), page.body);
    assertTrue(page.body.contains("cddid=XAMIntakeAddEdit&amp;P_HISTORY=true"), page.body);
  }

  @Test
  void editLayout() throws Exception
  {
    Browser admin = new Browser();
    admin.signIn("admin", "admin");
    // A new context has no layout yet, so the editor points at layout/default.xml.
    String context = TestHost.value("insert into xam_context (contexttype_id, context_name) values (1, 'Layout') returning context_id");
    Response editor = admin.get("cddid=admin.layouteditor&P_CONTEXT_ID=" + context);
    assertTrue(editor.body.contains("layout=\"layout/default.xml\" contextid=\"" + context + "\""), editor.body);
    String layout = "<layout><row q=\"2001\"/></layout>";
    // The save writes the XML as posted to layout/layout-<id>.xml and stores only the file name in
    // xam_context, as the next two checks show.
    assertEquals(200, admin.post("admin.layouteditor", "target", "save", "P_CONTEXT_ID", context, "XMLCONTENT", layout).status);
    assertEquals(layout, Files.readString(TestHost.FILES.resolve("layout").resolve("layout-" + context + ".xml")));
    assertEquals("layout-" + context + ".xml", TestHost.value("select layout from xam_context where context_id = ?::numeric", context));
    // loadlayout returns the saved file's content unchanged.
    assertEquals(layout, admin.get("cddid=admin.layouteditor&loadlayout=true&P_CONTEXT_ID=" + context).body);
  }

  @Test
  void jsonLookups() throws Exception
  {
    Browser browser = InstanceListsTest.user("looker", "11111", 1002);
    // The description holds markup characters, which must come back escaped.
    String org = organisation("Popupco", "NL02", "Lange <tekst>");
    // Looks up the ORG_BTW answer of one instance; the single option carries NL02 as both value
    // and name.
    Response values = browser.get("cddid=json.instance_tag_val&P_TAG=ORG_BTW&P_INSTANCE_ID=" + org);
    assertTrue(values.body.matches("<json [^>]*><option value=\"NL02\" name=\"NL02\"></option></json>"), values.body);

    // A lower-case pattern with an asterisk still finds Popupco; the label's bold tags arrive
    // escaped as text.
    Response popup = browser.get("cddid=json.popup&name=" + TestHost.encode("pop*co"));
    assertTrue(popup.body.contains("<option value=\"" + org + "^^Popupco\" name=\"Popupco\""
        + " label=\"&lt;B&gt;Organisatie Popupco&lt;/B&gt; met btw NL02\" force-array=\"1\">"), popup.body);
    // The tagged answers travel with the option; ORG_DESC is the file's content, XML-escaped.
    assertTrue(popup.body.contains("<source>ORG_NAME</source><value>Popupco</value>"), popup.body);
    assertTrue(popup.body.contains("<source>ORG_BTW</source><value>NL02</value>"), popup.body);
    assertTrue(popup.body.contains("<source>ORG_DESC</source><value>Lange &lt;tekst&gt;</value>"), popup.body);
    // An organisation whose name the pattern does not match stays out.
    assertFalse(popup.body.contains("Debugco"), popup.body);

    // an organisation saved through its form
    browser.post("xam.instance_addedit", "target", "save", "ACTION_F", "add", "P_CONTEXT_ID", "1202", "P_INSTANCE_ID", "",
        "FORM_F", "N0_1002-2001", "N0_1002-2001", "Formco", "FORM_F", "N0_1002-2004", "N0_1002-2004", "NL09");
    // A form-saved organisation gets the same popup label, and a lower-case search finds it.
    assertTrue(browser.get("cddid=json.popup&name=formco").body.contains(" name=\"Formco\" label=\"&lt;B&gt;Organisatie Formco&lt;/B&gt; met btw NL09\""));
  }

  @Test
  void mailBodies() throws Exception
  {
    String user = TestHost.user("forgetful", "user");
    // The mail pages identify the user by the MD5 of the user id, computed here by the database.
    String hash = TestHost.value("select md5(?)", user);
    Response forgot = new Browser().get("cddid=mail.forgotpassword&P_LANG=nl&HASH=" + hash);
    // The Dutch forgot-password body carries its three texts, the user name and the password the
    // test users sign in with.
    assertTrue(forgot.body.contains("<maildata><txt1>Nieuw wachtwoord voor de gebruiker:</txt1><txt2>Nieuw wachtwoord:</txt2>"
        + "<txt3>Met vriendelijke groet</txt3><username>forgetful</username><password>secret</password></maildata>"), forgot.body);
    // the English texts are empty in the code
    Response invitation = new Browser().get("cddid=mail.inventation&P_LANG=en&NAME=Jan&CLIENT_NUMBER=42&HASH=" + hash);
    assertTrue(invitation.body.contains("<maildata><txt1></txt1>"), invitation.body);
    // txt6 shows its message key, and NAME and CLIENT_NUMBER are echoed next to the account.
    assertTrue(invitation.body.contains("<txt6>Inventation6.msg</txt6><name>Jan</name><client_number>42</client_number>"
        + "<username>forgetful</username><password>secret</password>"), invitation.body);

    String org = organisation("Mailco", "NL03", "Beste klant");
    // The organisation's intake, found through its answers.
    String intake = TestHost.value("select intake_id from xam_intake_answer where instance_id = ?::numeric", org);
    Response mail = new Browser().get("cddid=mail.mail&P_INTAKE_ID=" + intake);
    // Each tagged answer of the intake appears as a tagvalue; ORG_DESC is read from its file.
    assertTrue(mail.body.contains("<maildata><tagvalue name=\"ORG_NAME\">Mailco</tagvalue><tagvalue name=\"ORG_BTW\">NL03</tagvalue>"
        + "<tagvalue name=\"ORG_DESC\">Beste klant</tagvalue></maildata>"), mail.body);
  }
}
