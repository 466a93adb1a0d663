/*
 * Builds a table of the instances of one context, with one column per question of that context,
 * and handles the submit from that page. loadSection looks up the data, list and view context ids
 * and reads the list context's questions into the "headers" result. It then uses those rows to
 * shape the "list" crosstab query, which pivots answers into one row per instance. dialogSection
 * walks both named results to print the diag XML with edit and add links, and submitSection
 * redirects on search or Submit. Each of the three sections first repeats the same role check.
 */
package nl.evlavel.chyapp.chy.xam;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

public class instance_menu extends Dialog {

	/**
	 * Column index into cTranslations, recomputed from cLanguages at the start of each section.
	 */
	private int iLanguageIdx;
	private String iAuthRoles;
	private static Logger log4j = Log4jUtil.createLogger();

	@Override
	protected void initialize() {
		setLegacyMode(false);
		// Only the roles user and beheerder pass the role check that opens each section.
		setAnnotation("role","user,beheerder");
	}

	@Override
	protected void loadSection() {
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles!=null) {
			String lRole = getRole();
			log4j.info("Current role: "+getRole());
			log4j.info("Required roles: "+iAuthRoles);
			// An absent or empty role fails before the list test. Both the list and the role are
			// wrapped in commas so that only whole entries match: with "user,beheerder", role
			// "user" becomes ",user,", which is inside ",user,beheerder,", and passes; role "use"
			// becomes ",use," and is rejected.
			if ((lRole==null)||(lRole.equals(""))) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			}
			else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}
		iLanguageIdx = getLanguageIdx(cLanguages);
		Assign lAssign1;
		lAssign1 = newAssign();
		lAssign1.setDefault("true");
		lAssign1.start();
		// LOCK_LIB and LOCK_USERMANAGEMENT are copied unescaped from LOCK_LIB and
		// EXTERNAL_USERMANAGEMENT, with "true" set as the default.
		lAssign1.assign("LOCK_LIB","" + resolve("%LOCK_LIB%", Dialog.ESCAPING.NONE) + "");
		lAssign1.assign("LOCK_USERMANAGEMENT","" + resolve("%EXTERNAL_USERMANAGEMENT%", Dialog.ESCAPING.NONE) + "");
		lAssign1.finish();

		Sql lSql2 = newSql();
		lSql2.start();
		lSql2.append("select\n");
		lSql2.append("p_data_context_id,\n");
		lSql2.append("p_list_context_id,\n");
		lSql2.append("p_view_context_id\n");
		// The two parameters bind to the two ? in the from line in the order added: context id
		// first, then context code. The P_LIST_CONTEXT_ID, P_DATA_CONTEXT_ID and P_VIEW_CONTEXT_ID
		// selected here are what the later queries and links resolve.
		lSql2.addParameters(resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE),Sql.InOutType.IN);
		lSql2.addParameters(resolve("%P_CONTEXT_CODE%", Dialog.ESCAPING.NONE),Sql.InOutType.IN);
		lSql2.append("from xam_contexts.get_context_ids(kp_util.sanatizenumber(?),?)\n");
		lSql2.finish();

		Sql lSql3 = newSql();
		// Named "headers" so that the loops below and in dialogSection can iterate its rows. For a
		// question at display_order 3, a row yields fieldname "c3_val varchar" (a crosstab column
		// definition) and display_order "c3". Its orderby is "kp_util.sanatizenumber(val3)" for a
		// number question, "kp_util.sanatizedate(val)" for a date question, and "val3" otherwise.
		lSql3.setId("headers");
		lSql3.start();
		lSql3.append("select\n");
		lSql3.append("question_text,\n");
		lSql3.append("'c' || to_char(cq.display_order) || '_val varchar' fieldname,\n");
		lSql3.append("'c' || to_char(cq.display_order) display_order,\n");
		lSql3.append("decode(q.questiontype_id, qtnumberid(),\n");
		lSql3.append("'kp_util.sanatizenumber(val'||to_char(cq.display_order)||')', qtdateid(),'kp_util.sanatizedate(val)',\n");
		lSql3.append("'val'||to_char(cq.display_order)) orderby\n");
		lSql3.append("from xam_context_question cq\n");
		lSql3.append("join xam_question q on q.question_id = cq.question_id\n");
		lSql3.addParameters(resolve("%P_LIST_CONTEXT_ID%", Dialog.ESCAPING.NONE),Sql.InOutType.IN);
		lSql3.append("where context_id = kp_util.sanatizenumber(?)\n");
		lSql3.append("order by cq.display_order\n");
		lSql3.finish();

		// Computes the same orderby expression as headers, limited to the question with the lowest
		// display_order, which supplies DEFAULT_ORDERBY for the assignment below.
		Sql lSql4 = newSql();
		lSql4.start();
		lSql4.append("select\n");
		lSql4.append("decode(q.questiontype_id, qtnumberid(),\n");
		lSql4.append("'kp_util.sanatizenumber(val'||to_char(cq.display_order)||')', qtdateid(),'kp_util.sanatizedate(val)',\n");
		lSql4.append("'val'||to_char(cq.display_order)) default_orderby\n");
		lSql4.append("from xam_context_question cq\n");
		lSql4.append("join xam_question q on q.question_id = cq.question_id\n");
		lSql4.addParameters(resolve("%P_LIST_CONTEXT_ID%", Dialog.ESCAPING.NONE),Sql.InOutType.IN);
		lSql4.append("where context_id = kp_util.sanatizenumber(?)\n");
		lSql4.append("order by cq.display_order\n");
		lSql4.append("limit 1\n");
		lSql4.finish();

		lAssign1 = newAssign();
		// SORT takes the request's SORT value, with DEFAULT_ORDERBY passed as the default.
		lAssign1.setDefault("" + resolve("%DEFAULT_ORDERBY%", Dialog.ESCAPING.NONE) + "");
		lAssign1.start();
		lAssign1.assign("SORT","" + resolve("%SORT%", Dialog.ESCAPING.NONE) + "");
		lAssign1.finish();

		Sql lSql6 = newSql();
		lSql6.setId("list");
		lSql6.start();
		// The inner query yields one (instance_id, question_text, answer_text) row per instance
		// and question, and crosstab fills the declared value columns left to right for each
		// instance_id. The order by instance_id, display_order keeps each answer under its
		// question's column, and the left join leaves a null cell for an unanswered question. An
		// answer also counts for an instance when it belongs to an ancestor listed in that
		// instance's parent_path.
		lSql6.append("SELECT *\n");
		lSql6.append("FROM crosstab(\n");
		lSql6.append("'select\n");
		lSql6.append("i.instance_id, q.question_text, ia.answer_text\n");
		lSql6.append("from xam_instance i\n");
		// The context ids loaded by the first query are written directly into the quoted inner
		// query text.
		lSql6.append("join xam_context_question cq on cq.context_id = " + resolveColumnName("P_LIST_CONTEXT_ID") + "\n");
		lSql6.append("join xam_question q on q.question_id = cq.question_id\n");
		lSql6.append("left join xam_intake_answer_actual ia on ia.question_id = cq.question_id and\n");
		lSql6.append("(ia.instance_id = i.instance_id or i.parent_path @> array[ia.instance_id])\n");
		lSql6.append("where i.context_id = " + resolveColumnName("P_DATA_CONTEXT_ID") + "\n");
		lSql6.append("order by i.instance_id, cq.display_order')\n");
		lSql6.append("AS ct(instance_id numeric\n");
		{
			// Appends one column definition per headers row after instance_id, so the ct column
			// list matches the number of questions. With questions at orders 1 and 3 it becomes:
			// instance_id numeric, c1_val varchar, c3_val varchar.
			Loop lSqlLoop27Loop = newLoop();
			lSqlLoop27Loop.setOver("headers");
			lSqlLoop27Loop.start();
			while(lSqlLoop27Loop.isTrue()) {
				lSql6.append(", " + resolveColumnName("FIELDNAME") + "\n");
			}
			lSqlLoop27Loop.finish();
		}
		lSql6.append(")\n");
		lSql6.finish();
	}

	@Override
	protected void dialogSection() {
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles!=null) {
			String lRole = getRole();
			log4j.info("Current role: "+getRole());
			log4j.info("Required roles: "+iAuthRoles);
			if ((lRole==null)||(lRole.equals(""))) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			}
			else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}
		iLanguageIdx = getLanguageIdx(cLanguages);
		print("<diag revision=\"$Revision: 1.2 $\" name=\"" + cTranslations[0][iLanguageIdx] + "\" klantlogo=\"" + resolve("%COMM_LOGO%") + "\" id=\"" + resolve("%cddid%") + "\" css=\"" + resolve("%%cmode%_CSS%") + "\" user=\"" + resolve("%cusername%") + "\" base=\"" + resolve("%DD_PUB_BASE_URL%") + "/\" sub_base=\"" + resolve("%DD_SUB_NAME%") + "\">");
		print("<attrset>");
		print("<attr fieldtype=\"table_list\" id=\"INSTANCE_ID\" width=\"100%\">");
		{
			// The header loop and the cell loop both walk headers in display order, so each label
			// lands under its own question's header.
			Loop lLoop12 = newLoop();
			lLoop12.setOver("headers");
			lLoop12.start();
			while(lLoop12.isTrue()) {
				print("<header>");
				print("" + resolve("%QUESTION_TEXT%") + "");
				print("</header>");
			}
			lLoop12.finish();
		}
		{
			Loop lLoop18 = newLoop();
			lLoop18.setOver("list");
			lLoop18.start();
			while(lLoop18.isTrue()) {
				print("<item value=\"" + resolve("%INSTANCE_ID%") + "\">");
				{
					Loop lLoop16 = newLoop();
					lLoop16.setOver("headers");
					lLoop16.start();
					while(lLoop16.isTrue()) {
						print("<label>");
						// Resolves in two steps: DISPLAY_ORDER gives, for example, c3, and then
						// %c3_VAL% reads that crosstab column of the current list row.
						print("" + resolve("%%DISPLAY_ORDER%_VAL%") + "");
						print("</label>");
					}
					lLoop16.finish();
				}
				// Each row gets an edit icon that links to xam.instance_addedit with the view
				// context and this row's instance id.
				print("<label width=\"16px\" detailscall=\"" + resolve("%DD_URL%") + "=xam.instance_addedit&amp;P_CONTEXT_ID=" + resolve("%P_VIEW_CONTEXT_ID%") + "&amp;P_INSTANCE_ID=" + resolve("%INSTANCE_ID%") + "\" linkclass=\"icon-pencil\" tooltip=\"" + cTranslations[1][iLanguageIdx] + "\">");
				print("</label>");
				print("</item>");
			}
			lLoop18.finish();
		}
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		print("<attr fieldtype=\"hard_url_button\" fspan=\"1\" button_label=\"" + cTranslations[2][iLanguageIdx] + "\" mode=\"" + resolve("%BUTTON_MODE%") + "\">");
		print("<content>");
		// The add button links to the same dialog as the edit icon but passes no P_INSTANCE_ID.
		print("" + resolve("%DD_URL%") + "=xam.instance_addedit&amp;P_CONTEXT_ID=" + resolve("%P_VIEW_CONTEXT_ID%") + "");
		print("</content>");
		print("</attr>");
		print("</attrset>");
		print("</diag>");
	}

	@Override
	protected void submitSection() {
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles!=null) {
			String lRole = getRole();
			log4j.info("Current role: "+getRole());
			log4j.info("Required roles: "+iAuthRoles);
			if ((lRole==null)||(lRole.equals(""))) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			}
			else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}
		iLanguageIdx = getLanguageIdx(cLanguages);
		// Only the targets search and Submit redirect, carrying cddid, P_TYPE and P_ROOT
		// URL-escaped; any other target ends the section with no redirect.
		if (",search,Submit,".contains("," + getTarget() + ",")) {
			Redirect lRedirect23 = newRedirect();
			lRedirect23.start();
			lRedirect23.append("cddid=" + resolve("%cddid%", Dialog.ESCAPING.URL) + "&P_TYPE=" + resolve("%P_TYPE%", Dialog.ESCAPING.URL) + "&P_ROOT=" + resolve("%P_ROOT%", Dialog.ESCAPING.URL) + "");
			lRedirect23.finish();
			return;
		}
	}

	/**
	 * Index 0 is null, and the columns of cTranslations follow this order: column 0 holds the text
	 * key, 1 Dutch, 2 English.
	 */
	static final private String[] cLanguages = new String[]{null,
		"nl",
		"en"};
	static final private String[][] cTranslations = new String[][]{
		{"XAMContextList.cap",
			"Contexts",
			""},
		{"Edit.cmd",
			"Wijzig",
			"Edit"},
		{"Add.cmd",
			"Toevoegen",
			"Add"}};
}
