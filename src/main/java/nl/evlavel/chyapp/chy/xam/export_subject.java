/*
 * Exports one or more subjects from the xam tables as a nested XML document, in two phases over
 * the same named result sets. loadSection splits the comma-separated %SUBJECTS% value into rows
 * and, for each subject, runs queries whose ids embed the subject guid and, for nested rows, the
 * question or context guid. dialogSection walks the same ids in the same nesting and prints
 * xam_subject elements holding queries, questions with answers, contexts with ACLs, defaults and
 * question links, and materialized views. Every section first repeats the same role check, so an
 * unauthorized caller gets an exception before any query or output.
 */
package nl.evlavel.chyapp.chy.xam;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * Cheyenne dialogue that exports the given subjects as XML.
 */
@SuppressWarnings("all")
public class export_subject extends Dialog {

	/**
	 * Index into cLanguages that getLanguageIdx returns at the start of every section.
	 */
	private int iLanguageIdx;
	/**
	 * Comma-separated role list read from the "role" annotation; when it is null the role check is
	 * skipped entirely.
	 */
	private String iAuthRoles;

	private static Logger log4j = Log4jUtil.createLogger();;

	protected void
	initialize() {
		setLegacyMode(false);
	} // initialize()

	protected void
	loadSection() {
		// Rejects the caller before any query runs, using the same check that dialogSection and
		// submitSection repeat.
		iAuthRoles = getAnnotation("role");
		
		if (iAuthRoles != null) {
			String lRole = getRole();
			
		    log4j.info ("Current role: " + getRole());
		    log4j.info ("Required roles: " + iAuthRoles);

		    // Checking for a null or empty role first keeps an empty role from matching an empty
		    // entry in the list, such as "a,,b".
		    if (lRole == null || lRole.equals(""))
		    	throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
		    
		    // Wrapping both sides in commas forces a whole-entry match: with roles "admin,editor",
		    // role "edit" gives ",edit," which is not in ",admin,editor,", so it is rejected,
		    // while "editor" passes. Entries are not trimmed, so "admin, editor" would reject
		    // "editor".
		    if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
		    	throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
		}
		
iLanguageIdx = getLanguageIdx(cLanguages);
// SUBJECTSARR yields one row per comma-separated token of %SUBJECTS%, in column SUBJECT; for
// example "g1,g2" gives two rows. Tokens are neither trimmed nor deduplicated, and both loops over
// subjects use this id.
Sql lSql1 = newSql();
lSql1.setId("SUBJECTSARR");
lSql1.start();
lSql1.append("SELECT s.token AS SUBJECT\n");
lSql1.addParameters(resolve("%SUBJECTS%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
lSql1.append("FROM  unnest(string_to_array(?, ',')) s(token)\n");
lSql1.finish();
// This statement has no id; its TIMESTAMP column supplies %TIMESTAMP% in the xam_export header
// that dialogSection prints.
Sql lSql2 = newSql();
lSql2.start();
lSql2.append("SELECT now() AS TIMESTAMP\n");
lSql2.finish();
// Inside this loop %SUBJECT% resolves to the current token, and every statement below uses it both
// as a bind value and as part of its result id.
Loop lLoop14 = newLoop();
lLoop14.setOver("SUBJECTSARR");
lLoop14.start();
while (lLoop14.isTrue()) {
// This statement has no id. Its name and guid columns are kept per subject for the xam_subject
// element.
Sql lSql3 = newSql();
lSql3.start();
lSql3.append("SELECT\n");
lSql3.append("context_name \"name\",\n");
lSql3.append("lib_guid \"guid\"\n");
lSql3.addParameters(resolve("%SUBJECT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
lSql3.append("FROM xam_context where lib_guid = ?\n");
lSql3.finish();
nl.evlavel.cheyenne.engine.components.Assign lAssign3 = newAssign();
lAssign3.start();
// Stores the subject's name and guid under variables named after the subject, so subject "g1" gets
// g1_name and g1_guid. dialogSection reads them back through %%SUBJECT%_name% and
// %%SUBJECT%_guid%.
lAssign3.assign(resolve("%SUBJECT%", Dialog.ESCAPING.NONE) + "_name", resolve("%name%", Dialog.ESCAPING.NONE));
lAssign3.assign(resolve("%SUBJECT%", Dialog.ESCAPING.NONE) + "_guid", resolve("%guid%", Dialog.ESCAPING.NONE));
lAssign3.finish();
{
Sql lSql4 = newSql();
// The subject in the id keeps each subject's rows apart; lLoop20 in dialogSection must build
// exactly the same id to read them.
lSql4.setId("xam_query_"+resolve("%SUBJECT%",Dialog.ESCAPING.NONE)+"");
lSql4.start();
lSql4.append("SELECT\n");
lSql4.append("query_name \"xam_query_query_name\",\n");
lSql4.append("query_type \"xam_query_query_type\",\n");
lSql4.append("lib_guid \"xam_query_lib_guid\",\n");
lSql4.append("query_text \"xam_query_query_text\"\n");
lSql4.append("FROM xam_query\n");
// Selects queries reached through question links from the subject context itself, or from its
// direct children whose contexttype_id is not 1.
lSql4.append("WHERE query_id IN (\n");
lSql4.append("SELECT query_id FROM xam_questionquery WHERE question_id IN (\n");
lSql4.append("SELECT question_id FROM xam_context_question WHERE context_id IN (\n");
// Each addParameters call comes just before the text holding its "?", so binding order follows
// placeholder order; the subject is bound twice, once per placeholder.
lSql4.addParameters(resolve("%SUBJECT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
lSql4.append("SELECT context_id FROM xam_context WHERE lib_guid = ?\n");
lSql4.addParameters(resolve("%SUBJECT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
lSql4.append("OR (parent_id IN (SELECT context_id FROM xam_context WHERE lib_guid = ?) AND contexttype_id != 1)\n");
lSql4.append(")\n");
lSql4.append(")\n");
lSql4.append(")\n");
lSql4.finish();
}
{
Sql lSql5 = newSql();
// Per-subject question list; lLoop7 below iterates it here, and lLoop28 reads it again in
// dialogSection.
lSql5.setId("xam_question_"+resolve("%SUBJECT%",Dialog.ESCAPING.NONE)+"");
lSql5.start();
lSql5.append("SELECT\n");
lSql5.append("question_id \"xam_question_question_id\",\n");
lSql5.append("questiontype_id \"xam_question_questiontype_id\",\n");
lSql5.append("question_name \"xam_question_question_name\",\n");
lSql5.append("question_image \"xam_question_question_image\",\n");
lSql5.append("lib_organisation \"xam_question_lib_organisation\",\n");
// The domain guid and set guid are resolved through scalar subqueries, so a missing domain or set
// yields null instead of dropping the question.
lSql5.append("(select lib_guid from xam_lib_domain where xam_question.lib_domain_id = xam_lib_domain.lib_domain_id) \"xam_question_lib_domain_guid\",\n");
lSql5.append("question_text \"xam_question_question_text\",\n");
lSql5.append("question_help \"xam_question_question_help\",\n");
lSql5.append("lib_guid \"xam_question_lib_guid\",\n");
lSql5.append("(select lib_guid from xam_context where context_id = xam_question.set_id) \"xam_question_set_guid\",\n");
// This is a scalar subquery, so it is limited to one row; a question linked to more than one query
// exports the lowest query guid.
lSql5.append("(select xam_query.lib_guid from xam_query join xam_questionquery on xam_query.query_id = xam_questionquery.query_id where xam_questionquery.question_id = xam_question.question_id order by xam_query.lib_guid limit 1) \"xam_question_query_guid\"\n");
lSql5.append("FROM xam_question\n");
lSql5.append("WHERE question_id IN (\n");
lSql5.append("SELECT question_id FROM xam_context_question WHERE context_id IN (\n");
lSql5.addParameters(resolve("%SUBJECT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
lSql5.append("SELECT context_id FROM xam_context WHERE lib_guid = ?\n");
lSql5.addParameters(resolve("%SUBJECT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
lSql5.append("OR (parent_id IN (SELECT context_id FROM xam_context WHERE lib_guid = ?) AND contexttype_id != 1)\n");
lSql5.append(")\n");
lSql5.append(")\n");
lSql5.finish();
Loop lLoop7 = newLoop();
// Runs one answer query per question row, while the question columns of that row are resolvable.
lLoop7.setOver("xam_question_"+resolve("%SUBJECT%")+"");
lLoop7.start();
while (lLoop7.isTrue()) {
{
Sql lSql6 = newSql();
// The id combines subject and question guid, for example xam_questionanswer_g1_q7, and lLoop27 in
// dialogSection rebuilds the same composite key. Only answers with a non-null lib_guid are
// returned.
lSql6.setId("xam_questionanswer_"+resolve("%SUBJECT%_%xam_question_lib_guid%",Dialog.ESCAPING.NONE)+"");
lSql6.start();
lSql6.append("SELECT\n");
lSql6.append("questionanswer_value \"xam_questionanswer_questionanswer_value\",\n");
lSql6.append("questionanswer_order \"xam_questionanswer_questionanswer_order\",\n");
lSql6.append("questionanswer_hasmanualinput \"xam_questionanswer_questionanswer_hasmanualinput\",\n");
lSql6.append("lib_guid \"xam_questionanswer_lib_guid\"\n");
lSql6.append("FROM xam_questionanswer\n");
lSql6.addParameters(resolve("%xam_question_question_id%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
lSql6.append("WHERE question_id = kp_util.sanatizenumber(?) AND lib_guid is not null\n");
lSql6.finish();
}
}
lLoop7.finish();
}
{
Sql lSql8 = newSql();
// Per-subject contexts: the subject context plus its direct children whose contexttype_id is not
// 1.
lSql8.setId("xam_context_"+resolve("%SUBJECT%",Dialog.ESCAPING.NONE)+"");
lSql8.start();
lSql8.append("SELECT\n");
lSql8.append("c.context_id \"xam_context_context_id\",\n");
lSql8.append("c.contexttype_id \"xam_context_contexttype_id\",\n");
lSql8.append("c.context_code \"xam_context_context_code\",\n");
lSql8.append("c.layout \"xam_context_layout\",\n");
lSql8.append("(SELECT lib_guid FROM xam_context p WHERE p.context_id = c.parent_id) \"xam_context_parent_guid\",\n");
lSql8.append("c.context_name \"xam_context_context_name\",\n");
lSql8.append("c.view_attribute \"xam_context_view_attribute\",\n");
lSql8.append("c.lib_guid \"xam_context_lib_guid\",\n");
lSql8.append("c.use_overlay \"xam_context_use_overlay\",\n");
lSql8.append("d.lib_guid \"xam_context_lib_domain_guid\",d.lib_organisation \"xam_context_lib_organisation\",\n");
lSql8.append("c.acl_id \"xam_context_acl_id\"\n");
lSql8.append("FROM xam_context c\n");
lSql8.append("left join xam_lib_domain d on d.lib_domain_id=c.lib_domain_id\n");
// The inner join to context_list(null) drops contexts that function does not return and supplies
// srt_path for ordering, so the output lists contexts in that path order.
lSql8.append("join xam_contexts.context_list(null) cl on c.context_id=cl.context_id\n");
lSql8.addParameters(resolve("%SUBJECT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
lSql8.append("WHERE c.lib_guid = ?\n");
lSql8.addParameters(resolve("%SUBJECT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
lSql8.append("OR (c.parent_id = (SELECT context_id FROM xam_context WHERE lib_guid = ?) AND c.contexttype_id != 1)\n");
lSql8.append("order by cl.srt_path\n");
lSql8.finish();
Loop lLoop12 = newLoop();
// For each context row, three child queries run, each keyed by subject and context guid.
lLoop12.setOver("xam_context_"+resolve("%SUBJECT%")+"");
lLoop12.start();
while (lLoop12.isTrue()) {
{
Sql lSql9 = newSql();
// ACL rows are matched on the current context's acl_id; the ug_name subquery leaves ug_name null
// when the group is absent.
lSql9.setId("gen_acl_"+resolve("%SUBJECT%_%xam_context_lib_guid%",Dialog.ESCAPING.NONE)+"");
lSql9.start();
lSql9.append("SELECT\n");
lSql9.append("ug_id \"gen_acl_ug_id\",\n");
lSql9.append("(SELECT ug_name FROM gen_ug WHERE gen_acl.ug_id = gen_ug.ug_id) \"gen_acl_ug_name\",\n");
lSql9.append("acl_type \"gen_acl_acl_type\",\n");
lSql9.append("auth_create \"gen_acl_auth_create\",\n");
lSql9.append("auth_read \"gen_acl_auth_read\",\n");
lSql9.append("auth_update \"gen_acl_auth_update\",\n");
lSql9.append("auth_delete \"gen_acl_auth_delete\",\n");
lSql9.append("auth_inactive \"gen_acl_auth_inactive\",\n");
lSql9.append("auth_acl \"gen_acl_auth_acl\"\n");
lSql9.append("FROM gen_acl\n");
lSql9.addParameters(resolve("%xam_context_acl_id%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
lSql9.append("WHERE acl_id = kp_util.sanatizenumber(?)\n");
lSql9.finish();
}
{
Sql lSql10 = newSql();
// The default_context_guid subquery yields null when the default context has no lib_guid.
lSql10.setId("xam_context_default_"+resolve("%SUBJECT%_%xam_context_lib_guid%",Dialog.ESCAPING.NONE)+"");
lSql10.start();
lSql10.append("SELECT\n");
lSql10.append("contexttype_id \"xam_context_default_contexttype_id\",\n");
lSql10.append("(SELECT lib_guid FROM xam_context WHERE xam_context.context_id = xam_context_default.default_context_id AND lib_guid is not null) \"xam_context_default_default_context_guid\"\n");
lSql10.append("FROM xam_context_default\n");
lSql10.addParameters(resolve("%xam_context_context_id%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
lSql10.append("WHERE context_id = kp_util.sanatizenumber(?)\n");
lSql10.finish();
}
{
Sql lSql11 = newSql();
// Only question links with a non-null lib_guid are exported; question_guid is looked up through
// the linked question.
lSql11.setId("xam_context_question_"+resolve("%SUBJECT%_%xam_context_lib_guid%",Dialog.ESCAPING.NONE)+"");
lSql11.start();
lSql11.append("SELECT\n");
lSql11.append("displaytype_id \"xam_context_question_displaytype_id\",\n");
lSql11.append("display_order \"xam_context_question_display_order\",\n");
lSql11.append("rights_view \"xam_context_question_rights_view\",\n");
lSql11.append("rights_create \"xam_context_question_rights_create\",\n");
lSql11.append("rights_edit \"xam_context_question_rights_edit\",\n");
lSql11.append("(SELECT tag FROM xam_tag WHERE xam_tag.tag_id = xam_context_question.tag_id) \"xam_context_question_tag\",\n");
lSql11.append("default_value \"xam_context_question_default_value\",\n");
lSql11.append("mandatory \"xam_context_question_mandatory\",\n");
lSql11.append("multiple \"xam_context_question_multiple\",\n");
lSql11.append("dashboard_order \"xam_context_question_dashboard_order\",\n");
lSql11.append("lib_guid \"xam_context_question_lib_guid\",\n");
lSql11.append("(SELECT lib_guid FROM xam_question WHERE xam_question.question_id = xam_context_question.question_id) \"xam_context_question_question_guid\"\n");
lSql11.append("FROM xam_context_question\n");
lSql11.addParameters(resolve("%xam_context_context_id%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
lSql11.append("WHERE context_id = kp_util.sanatizenumber(?) AND lib_guid is not null\n");
lSql11.finish();
}
}
lLoop12.finish();
}
{
Sql lSql13 = newSql();
// Unlike the queries above, this matches only the subject context itself, not its children.
lSql13.setId("xam_matview_"+resolve("%SUBJECT%",Dialog.ESCAPING.NONE)+"");
lSql13.start();
lSql13.append("SELECT\n");
lSql13.append("lib_guid \"xam_matview_lib_guid\",\n");
lSql13.append("mv_name \"xam_matview_mv_name\"\n");
lSql13.append("FROM xam_context JOIN xam_matview ON xam_context.context_id = xam_matview.context_id\n");
lSql13.addParameters(resolve("%SUBJECT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
lSql13.append("WHERE xam_context.lib_guid = ?\n");
lSql13.finish();
}
}
lLoop14.finish();
	} // loadSection()

	protected void
	dialogSection() {
		iAuthRoles = getAnnotation("role");
		
		if (iAuthRoles != null) {
			String lRole = getRole();
			
		    log4j.info ("Current role: " + getRole());
		    log4j.info ("Required roles: " + iAuthRoles);

		    if (lRole == null || lRole.equals(""))
		    	throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
		    
		    if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
		    	throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
		}
		
iLanguageIdx = getLanguageIdx(cLanguages);
// The header echoes the raw %SUBJECTS% string and the timestamp from the id-less statement in
// loadSection; the revision text is a fixed literal.
print("<xam_export revision=\"$Revision: 1.2 $\" timestamp=\""+resolve("%TIMESTAMP%")+"\" subjects=\""+resolve("%SUBJECTS%")+"\">");
Loop lLoop41 = newLoop();
// Iterates SUBJECTSARR again, so subjects appear in the same order loadSection queried them.
lLoop41.setOver("SUBJECTSARR");
lLoop41.start();
while (lLoop41.isTrue()) {
// Relies on resolve expanding the inner %SUBJECT% first, so for subject "g1" the attributes read
// g1_name and g1_guid as assigned in loadSection.
print("<xam_subject subject_name=\""+resolve("%%SUBJECT%_name%")+"\" lib_guid=\""+resolve("%%SUBJECT%_guid%")+"\">");
{
Loop lLoop20 = newLoop();
// The id must match lSql4's id; the subject's query rows print before its questions.
lLoop20.setOver("xam_query_"+resolve("%SUBJECT%")+"");
lLoop20.start();
while (lLoop20.isTrue()) {
print("<xam_query query_name=\""+resolve("%xam_query_query_name%")+"\" query_type=\""+resolve("%xam_query_query_type%")+"\" lib_guid=\""+resolve("%xam_query_lib_guid%")+"\">");
print("<query_text>");
print(""+resolve("%xam_query_query_text%")+"");
print("</query_text>");
print("</xam_query>");
}
lLoop20.finish();
}
{
Loop lLoop28 = newLoop();
lLoop28.setOver("xam_question_"+resolve("%SUBJECT%")+"");
lLoop28.start();
while (lLoop28.isTrue()) {
// question_id, lib_organisation and the domain guid are selected by lSql5 but are not printed
// here.
print("<xam_question questiontype_id=\""+resolve("%xam_question_questiontype_id%")+"\" question_name=\""+resolve("%xam_question_question_name%")+"\" question_image=\""+resolve("%xam_question_question_image%")+"\" lib_guid=\""+resolve("%xam_question_lib_guid%")+"\" query_guid=\""+resolve("%xam_question_query_guid%")+"\" set_guid=\""+resolve("%xam_question_set_guid%")+"\">");
print("<question_text>");
print(""+resolve("%xam_question_question_text%")+"");
print("</question_text>");
print("<question_help>");
print(""+resolve("%xam_question_question_help%")+"");
print("</question_help>");
{
Loop lLoop27 = newLoop();
// Rebuilds lSql6's composite id from the current question row, so answers nest under their own
// question.
lLoop27.setOver("xam_questionanswer_"+resolve("%SUBJECT%_%xam_question_lib_guid%")+"");
lLoop27.start();
while (lLoop27.isTrue()) {
print("<xam_questionanswer questionanswer_value=\""+resolve("%xam_questionanswer_questionanswer_value%")+"\" questionanswer_order=\""+resolve("%xam_questionanswer_questionanswer_order%")+"\" questionanswer_hasmanualinput=\""+resolve("%xam_questionanswer_questionanswer_hasmanualinput%")+"\" lib_guid=\""+resolve("%xam_questionanswer_lib_guid%")+"\">");
print("</xam_questionanswer>");
}
lLoop27.finish();
}
print("</xam_question>");
}
lLoop28.finish();
}
{
Loop lLoop36 = newLoop();
// The context rows keep the srt_path order from lSql8, and each context element encloses its ACL,
// default and question-link elements.
lLoop36.setOver("xam_context_"+resolve("%SUBJECT%")+"");
lLoop36.start();
while (lLoop36.isTrue()) {
// Attributes here are filled from the current xam_context row.
print("<xam_context contexttype_id=\""+resolve("%xam_context_contexttype_id%")+"\" context_code=\""+resolve("%xam_context_context_code%")+"\" layout=\""+resolve("%xam_context_layout%")+"\" parent_guid=\""+resolve("%xam_context_parent_guid%")+"\" context_name=\""+resolve("%xam_context_context_name%")+"\" view_attribute=\""+resolve("%xam_context_view_attribute%")+"\" lib_domain_guid=\""+resolve("%xam_context_lib_domain_guid%")+"\" lib_organisation=\""+resolve("%xam_context_lib_organisation%")+"\" lib_guid=\""+resolve("%xam_context_lib_guid%")+"\" use_overlay=\""+resolve("%xam_context_use_overlay%")+"\">");
{
Loop lLoop31 = newLoop();
// The three inner loops use the current context's lib_guid to rebuild the ids set in lLoop12 of
// loadSection.
lLoop31.setOver("gen_acl_"+resolve("%SUBJECT%_%xam_context_lib_guid%")+"");
lLoop31.start();
while (lLoop31.isTrue()) {
print("<gen_acl ug_id=\""+resolve("%gen_acl_ug_id%")+"\" ug_name=\""+resolve("%gen_acl_ug_name%")+"\" acl_type=\""+resolve("%gen_acl_acl_type%")+"\" auth_create=\""+resolve("%gen_acl_auth_create%")+"\" auth_read=\""+resolve("%gen_acl_auth_read%")+"\" auth_update=\""+resolve("%gen_acl_auth_update%")+"\" auth_delete=\""+resolve("%gen_acl_auth_delete%")+"\" auth_inactive=\""+resolve("%gen_acl_auth_inactive%")+"\" auth_acl=\""+resolve("%gen_acl_auth_acl%")+"\">");
print("</gen_acl>");
}
lLoop31.finish();
}
{
Loop lLoop33 = newLoop();
lLoop33.setOver("xam_context_default_"+resolve("%SUBJECT%_%xam_context_lib_guid%")+"");
lLoop33.start();
while (lLoop33.isTrue()) {
print("<xam_context_default contexttype_id=\""+resolve("%xam_context_default_contexttype_id%")+"\" default_context_guid=\""+resolve("%xam_context_default_default_context_guid%")+"\">");
print("</xam_context_default>");
}
lLoop33.finish();
}
{
Loop lLoop35 = newLoop();
lLoop35.setOver("xam_context_question_"+resolve("%SUBJECT%_%xam_context_lib_guid%")+"");
lLoop35.start();
while (lLoop35.isTrue()) {
print("<xam_context_question displaytype_id=\""+resolve("%xam_context_question_displaytype_id%")+"\" display_order=\""+resolve("%xam_context_question_display_order%")+"\" rights_view=\""+resolve("%xam_context_question_rights_view%")+"\" rights_create=\""+resolve("%xam_context_question_rights_create%")+"\" rights_edit=\""+resolve("%xam_context_question_rights_edit%")+"\" tag=\""+resolve("%xam_context_question_tag%")+"\" default_value=\""+resolve("%xam_context_question_default_value%")+"\" mandatory=\""+resolve("%xam_context_question_mandatory%")+"\" multiple=\""+resolve("%xam_context_question_multiple%")+"\" dashboard_order=\""+resolve("%xam_context_question_dashboard_order%")+"\" lib_guid=\""+resolve("%xam_context_question_lib_guid%")+"\" question_guid=\""+resolve("%xam_context_question_question_guid%")+"\">");
print("</xam_context_question>");
}
lLoop35.finish();
}
print("</xam_context>");
}
lLoop36.finish();
}
{
// The xam_matview wrapper is printed for every subject, even when no views match, so it then
// appears empty.
print("<xam_matview>");
{
Loop lLoop40 = newLoop();
lLoop40.setOver("xam_matview_"+resolve("%SUBJECT%")+"");
lLoop40.start();
while (lLoop40.isTrue()) {
// Each view prints its context guid as element text, with mv_name as an attribute.
print("<context_guid mv_name=\""+resolve("%xam_matview_mv_name%")+"\">");
print(""+resolve("%xam_matview_lib_guid%")+"");
print("</context_guid>");
}
lLoop40.finish();
}
print("</xam_matview>");
}
print("</xam_subject>");
}
lLoop41.finish();
// Closes the single root element opened before the subject loop.
print("</xam_export>");
	} // dialogSection()

	protected void
	submitSection() {
		// Only the role check and language index run here; no queries or output follow.
		iAuthRoles = getAnnotation("role");
		
		if (iAuthRoles != null) {
			String lRole = getRole();
			
		    log4j.info ("Current role: " + getRole());
		    log4j.info ("Required roles: " + iAuthRoles);

		    if (lRole == null || lRole.equals(""))
		    	throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
		    
		    if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
		    	throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
		}
		
iLanguageIdx = getLanguageIdx(cLanguages);
	} // submitSection()


	/**
	 * Language codes passed to getLanguageIdx in every section.
	 */
	private static final String[] cLanguages = new String[] {null, "nl", "en"};
	/**
	 * Empty translation table.
	 */
	private static final String[][] cTranslations = new String[][] {
	};
} // class export_subject
