/*
 * Seeds two root subjects and their child context, one ACL row, a question with an answer option
 * and a linked query, and a materialised view name. It then signs in as admin, saves a library
 * domain on the first subject's root context and exports both subjects by lib_guid in one request.
 * A single regex over the returned XML checks both content and order: per subject its queries,
 * questions, answers, contexts carrying domain and organisation, ACL groups, context questions and
 * matview, followed by the second subject.
 */
package nl.evlavel.chyapp.chy;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import nl.evlavel.chyapp.chy.TestHost.Browser;

/** Subjects (a data context with its other contexts, questions, queries, rights) exported as XML. */
class ExportSubjectTest
{
  @Test
  void exportSubjects() throws Exception
  {
    // Contexts 9001 and 9011 have parent -1 and are the two exported subjects; 9002 sits under
    // 9001, and only 9001 has an ACL (9901).
    TestHost.execute("insert into xam_context (context_id, contexttype_id, context_name, parent_id, lib_guid, acl_id) values"
        + " (9001, 1, 'Leveranciers', -1, 77001, 9901), (9002, 2, 'Leverancierslijst', 9001, 77002, null),"
        + " (9011, 1, 'Klachten', -1, 77011, null)");
    // ACL 9901 gives group 2 read; the export names the group, so the regex expects ug_name beheer
    // next to ug_id 2.
    TestHost.execute("insert into gen_acl (acl_id, ug_id, auth_read) values (9901, 2, 1)");
    TestHost.execute("insert into xam_question (question_id, questiontype_id, question_text, lib_guid) values (9101, 1, 'Rating', 77101)");
    TestHost.execute("insert into xam_context_question (context_id, question_id, display_order, displaytype_id, lib_guid)"
        + " values (9002, 9101, 1, 1, 77201)");
    TestHost.execute("insert into xam_questionanswer (question_id, questionanswer_value, lib_guid) values (9101, 'Goed', 77301)");
    TestHost.execute("insert into xam_query (query_id, query_name, query_text, lib_guid) values (9401, 'ratings', 'select 1', 77401)");
    // Linking question 9101 to query 9401 is what makes the export give the question query_guid
    // 77401.
    TestHost.execute("insert into xam_questionquery values (9101, 9401)");
    TestHost.execute("insert into xam_matview values (9001, 'mv_leveranciers')");

    Browser admin = new Browser();
    admin.signIn("admin", "admin");
    // The domain Inkoop is saved for context 9001 with organisation EV; its lib_guid is generated,
    // so it is read back next for the regex.
    admin.post("xam.lib_domain", "target", "save", "P_LIB_DOMAIN_ID", "", "LIB_DOMAIN_NAME", "Inkoop", "LIB_ORGANISATION", "EV", "CONTEXT_ID", "9001");
    String domain = TestHost.value("select lib_guid from xam_lib_domain where lib_domain_name = 'Inkoop'");
    String xml = admin.get("cddid=xam.export_subject&SUBJECTS=77001,77011").body;
    // (?s) lets .* span line breaks; because the pattern fixes the order of the sections, a change
    // in the export's element order breaks this match even when all content is present.
    assertTrue(xml.matches("(?s)<xam_export [^>]*subjects=\"77001,77011\"><xam_subject subject_name=\"Leveranciers\" lib_guid=\"77001\">"
        + "<xam_query query_name=\"ratings\".*<xam_question [^>]*lib_guid=\"77101\" query_guid=\"77401\".*"
        + "<xam_questionanswer questionanswer_value=\"Goed\".*<xam_context contexttype_id=\"1\"[^>]*"
        + " lib_domain_guid=\"" + domain + "\" lib_organisation=\"EV\" lib_guid=\"77001\".*<gen_acl ug_id=\"2\" ug_name=\"beheer\".*"
        + "<xam_context contexttype_id=\"2\".*<xam_context_question [^>]*question_guid=\"77101\".*"
        + "<context_guid mv_name=\"mv_leveranciers\">77001</context_guid></xam_matview></xam_subject>"
        + "<xam_subject subject_name=\"Klachten\" lib_guid=\"77011\"><xam_context [^>]*context_name=\"Klachten\".*</xam_subject></xam_export>"), xml);
  }
}
