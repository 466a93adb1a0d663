/*
 * Shows and edits the mappings stored for one question within one context, where each mapping
 * names another question of that context (the target) and a source attribute text. loadSection
 * checks the caller's role, copies two lock settings into variables and runs the queries "list"
 * (existing mappings with target names) and "qst" (candidate targets). dialogSection repeats the
 * role check and prints an XML dialog whose loops read those two result sets: a table of mappings
 * with delete icons, then an add row with a combobox and a text field. submitSection adds or
 * deletes one mapping depending on the submit target, then redirects with the same context and
 * question ids.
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

public class question_define_mapping extends Dialog {
	/**
	 * Column index into cTranslations, recomputed from cLanguages at the start of every section
	 * before any text lookup.
	 */
	private int iLanguageIdx;

	/**
	 * Comma-separated role names from the "role" annotation; when it is null, no role check is
	 * done.
	 */
	private String iAuthRoles;

	private static Logger log4j = Log4jUtil.createLogger();

	protected void initialize() {
		setLegacyMode(false);
	}

	protected void loadSection() {
		// The check matches whole names only. With roles "admin,editor" and active role "edit",
		// the text ",admin,editor," does not contain ",edit,", so the second exception is thrown.
		// A null or empty active role fails before the list is consulted.
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			} else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}

		iLanguageIdx = getLanguageIdx(cLanguages);
		{
			/* ASSIGN BEGIN */
			Assign lAssign1 = newAssign();
			lAssign1.setDefault("true");
			lAssign1.start();
			// Copies the values of LOCK_LIB and EXTERNAL_USERMANAGEMENT into LOCK_LIB and
			// LOCK_USERMANAGEMENT; the values are resolved without escaping.
			lAssign1.assign("LOCK_LIB",
					"" + resolve("%LOCK_LIB%", ESCAPING.NONE) + "");
			lAssign1.assign("LOCK_USERMANAGEMENT",
					"" + resolve("%EXTERNAL_USERMANAGEMENT%", ESCAPING.NONE)
							+ "");
			lAssign1.finish();
			/* ASSIGN END */
		}
		{
			/* SQL BEGIN */
			Sql lSql2 = newSql();
			// Each of the fourteen queries sharing the id "questiontypes_l" looks up one question
			// type by name and returns its QUESTIONTYPE_ID under a QT_ alias.
			lSql2.setId("questiontypes_l");
			lSql2.start();
			lSql2.append("SELECT QUESTIONTYPE_ID  \"QT_OPEN\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'open'\n");
			lSql2.finish();
			/* SQL END */
		}
		{
			/* SQL BEGIN */
			Sql lSql3 = newSql();
			lSql3.setId("questiontypes_l");
			lSql3.start();
			lSql3.append("SELECT QUESTIONTYPE_ID  \"QT_NUMBER\"           FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'number'\n");
			lSql3.finish();
			/* SQL END */
		}
		{
			/* SQL BEGIN */
			Sql lSql4 = newSql();
			lSql4.setId("questiontypes_l");
			lSql4.start();
			lSql4.append("SELECT QUESTIONTYPE_ID  \"QT_DATE\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'date'\n");
			lSql4.finish();
			/* SQL END */
		}
		{
			/* SQL BEGIN */
			Sql lSql5 = newSql();
			lSql5.setId("questiontypes_l");
			lSql5.start();
			lSql5.append("SELECT QUESTIONTYPE_ID  \"QT_TEXT\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'text'\n");
			lSql5.finish();
			/* SQL END */
		}
		{
			/* SQL BEGIN */
			Sql lSql6 = newSql();
			lSql6.setId("questiontypes_l");
			lSql6.start();
			lSql6.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel'\n");
			lSql6.finish();
			/* SQL END */
		}
		{
			/* SQL BEGIN */
			Sql lSql7 = newSql();
			lSql7.setId("questiontypes_l");
			lSql7.start();
			lSql7.append("SELECT QUESTIONTYPE_ID  \"QT_MULTI_SEL\"        FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'multi_sel'\n");
			lSql7.finish();
			/* SQL END */
		}
		{
			/* SQL BEGIN */
			Sql lSql8 = newSql();
			lSql8.setId("questiontypes_l");
			lSql8.start();
			lSql8.append("SELECT QUESTIONTYPE_ID  \"QT_ASSESSMENT\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'assessment'\n");
			lSql8.finish();
			/* SQL END */
		}
		{
			/* SQL BEGIN */
			Sql lSql9 = newSql();
			lSql9.setId("questiontypes_l");
			lSql9.start();
			lSql9.append("SELECT QUESTIONTYPE_ID  \"QT_SET\"              FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'set'\n");
			lSql9.finish();
			/* SQL END */
		}
		{
			/* SQL BEGIN */
			Sql lSql10 = newSql();
			lSql10.setId("questiontypes_l");
			lSql10.start();
			lSql10.append("SELECT QUESTIONTYPE_ID  \"QT_COMMENT\"          FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'comment'\n");
			lSql10.finish();
			/* SQL END */
		}
		{
			/* SQL BEGIN */
			Sql lSql11 = newSql();
			lSql11.setId("questiontypes_l");
			lSql11.start();
			lSql11.append("SELECT QUESTIONTYPE_ID  \"QT_DYNAMICLABEL\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'DynamicLabel'\n");
			lSql11.finish();
			/* SQL END */
		}
		{
			/* SQL BEGIN */
			Sql lSql12 = newSql();
			lSql12.setId("questiontypes_l");
			lSql12.start();
			lSql12.append("SELECT QUESTIONTYPE_ID  \"QT_DOCUMENT\"         FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'document'\n");
			lSql12.finish();
			/* SQL END */
		}
		{
			/* SQL BEGIN */
			Sql lSql13 = newSql();
			lSql13.setId("questiontypes_l");
			lSql13.start();
			lSql13.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL_Q\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel_q'\n");
			lSql13.finish();
			/* SQL END */
		}
		{
			/* SQL BEGIN */
			Sql lSql14 = newSql();
			lSql14.setId("questiontypes_l");
			lSql14.start();
			lSql14.append("SELECT QUESTIONTYPE_ID  \"QT_AUTONUMBER\"\t\t  FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'autonumber'\n");
			lSql14.finish();
			/* SQL END */
		}
		{
			/* SQL BEGIN */
			Sql lSql15 = newSql();
			lSql15.setId("questiontypes_l");
			lSql15.start();
			lSql15.append("SELECT QUESTIONTYPE_ID  \"QT_FILE\"\t\t      FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'file_q'\n");
			lSql15.finish();
			/* SQL END */
		}
		{
			/* SQL BEGIN */
			Sql lSql17 = newSql();
			lSql17.setId("list");
			lSql17.start();
			// Reads every mapping of P_QUESTION_ID in P_CONTEXT_ID. The inner joins keep a mapping
			// only when its target is still a question of that same context and exists in
			// xam_question.
			lSql17.append(
					"SELECT\n" +
							"cqm.target_question_id,\n" +
							"q.question_name,\n" +
							"cqm.source_attr\n" +
							"FROM xam_context_question_mapping cqm\n" +
							"JOIN xam_context_question cqt on cqm.context_id=cqt.context_id and cqm.target_question_id=cqt.question_id\n" +
							"JOIN xam_question q on cqt.question_id=q.question_id\n" +
							"WHERE\n");
			// Each parameter is added just before the text holding its ?, so the parameter order
			// matches the placeholder order; moving one would bind the context id to the question
			// id.
			lSql17.addParameters(resolve("%P_QUESTION_ID%", ESCAPING.NONE),
					Sql.InOutType.IN);
			lSql17.append("cqm.question_id=kp_util.sanatizenumber(?) AND\n");
			lSql17.addParameters(resolve("%P_CONTEXT_ID%", ESCAPING.NONE), Sql.InOutType.IN);
			lSql17.append("cqm.context_id=kp_util.sanatizenumber(?)\n");
			lSql17.finish();
			/* SQL END */
		}
		{
			/* SQL BEGIN */
			Sql lSql18 = newSql();
			lSql18.setId("qst");
			lSql18.start();
			// Candidate targets: questions of the same context other than the current one, in
			// display order. The LEFT JOIN keeps questions without a tag, and the not-exists
			// clause drops any question that is already a target of some mapping in the context,
			// whichever question owns that mapping.
			lSql18.append(
					"SELECT\n" +
							"cq.question_id,\n" +
							"q.question_name,\n" +
							"t.tag\n" +
							"FROM xam_context_question cq\n" +
							"JOIN xam_question q on cq.question_id=q.question_id\n" +
							"LEFT JOIN xam_tag t on cq.tag_id=t.tag_id\n" +
							"WHERE\n");
			lSql18.addParameters(resolve("%P_QUESTION_ID%", ESCAPING.NONE),
					Sql.InOutType.IN);
			lSql18.append("cq.question_id!=kp_util.sanatizenumber(?) AND\n");
			lSql18.addParameters(resolve("%P_CONTEXT_ID%", ESCAPING.NONE), Sql.InOutType.IN);
			lSql18.append(
					"cq.context_id=kp_util.sanatizenumber(?) AND\n" +
							"not exists(\n" +
							"SELECT 1 FROM xam_context_question_mapping cqm WHERE cqm.context_id=cq.context_id AND cqm.target_question_id=cq.question_id\n" +
							")\n" +
							"ORDER BY cq.display_order\n");
			lSql18.finish();
			/* SQL END */
		}
	}

	/**
	 * Builds the whole dialog as XML text. cTranslations[row][iLanguageIdx] supplies each caption,
	 * and values resolved here use the default escaping, unlike the ESCAPING.NONE used for SQL
	 * parameters.
	 */
	protected void dialogSection() {
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			} else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}

		iLanguageIdx = getLanguageIdx(cLanguages);
		// DIALOG BEGIN
		print(
				"<diag " +
						"revision=\"$Revision: 1.3 $\" " +
						"name=\"" + cTranslations[0][iLanguageIdx] + "\" " +
						"klantlogo=\""
						+ resolve("%COMM_LOGO%") + "\" " +
						"id=\"" + resolve("%cddid%") + "\" " +
						"css=\"" + resolve("%%cmode%_CSS%") + "\" " +
						"user=\""
						+ resolve("%cusername%") + "\" " +
						"base=\"" + resolve("%DD_PUB_BASE_URL%") + "/\" " +
						"sub_base=\"" + resolve("%DD_SUB_NAME%") + "\">");
		print("<attrset>");
		// The two hidden ids are posted back so that submitSection can pass them to the SQL and to
		// the redirect.
		print("<attr fieldtype=\"hidden\" id=\"P_QUESTION_ID\">");
		print("<content>");
		print("" + resolve("%P_QUESTION_ID%") + "");
		print("</content>");
		print("</attr>");
		print("<attr fieldtype=\"hidden\" id=\"P_CONTEXT_ID\">");
		print("<content>");
		print("" + resolve("%P_CONTEXT_ID%") + "");
		print("</content>");
		print("</attr>");
		// The hidden attr and the table list share the id "list", the name that submitSection
		// resolves for the delete.
		print("<attr fieldtype=\"hidden\" id=\"list\">");
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		print("<attr fieldtype=\"table_list\" id=\"list\">");
		print("<header>");
		print("" + cTranslations[1][iLanguageIdx] + "");
		print("</header>");
		print("<header>");
		print("" + cTranslations[2][iLanguageIdx] + "");
		print("</header>");
		{
			/* LOOP BEGIN */
			Loop lLoop40 = newLoop();
			lLoop40.setOver("list");
			lLoop40.start();
			// One table row per "list" result: the value is the target question id, the labels are
			// its name and source attribute.
			while (lLoop40.isTrue()) {
				print("<item value=\"" + resolve("%target_question_id%") + "\">");
				print("<label>");
				print("" + resolve("%question_name%") + "");
				print("</label>");
				print("<label>");
				print("" + resolve("%source_attr%") + "");
				print("</label>");
				// The trash icon triggers the target "delete", which submitSection handles for
				// this row.
				print("<label width=\"16px\" details_sub_call=\"delete\" linkclass=\"icon-trash\" tooltip=\""
						+ cTranslations[3][iLanguageIdx] + "\">");
				print("</label>");
				print("</item>");
			}
			lLoop40.finish();
			/* LOOP END */
		}
		// Extra row with value 0 holding the inputs for a new mapping; its plus icon triggers the
		// target "addquestion".
		print("<item value=\"0\">");
		print("<label attrset=\"true\">");
		print("<attr fieldtype=\"combobox\" id=\"NEW_MAP\" noarrow=\"false\">");
		{
			// The blank first entry leaves NEW_MAP_id empty when nothing is chosen, which makes
			// submitSection skip the insert.
			print("<item value=\"\" label=\"\">");
			print("</item>");
			{
				/* LOOP BEGIN */
				Loop lLoop46 = newLoop();
				lLoop46.setOver("qst");
				lLoop46.start();
				while (lLoop46.isTrue()) {
					// Shown as "name (tag)"; a question without a tag appears as "name ()".
					print("<item value=\"" + resolve("%QUESTION_ID%")
							+ "\" label=\"" + resolve("%QUESTION_NAME%") + " ("
							+ resolve("%TAG%") + ")\">");
					print("</item>");
				}
				lLoop46.finish();
				/* LOOP END */
			}
		}
		print("</attr>");
		print("</label>");
		print("<label attrset=\"true\">");
		print("<attr fieldtype=\"text\" id=\"NEW_SRC\" lspan=\"0\">");
		print("</attr>");
		print("</label>");
		print("<label width=\"16px\" details_sub_call=\"addquestion\" linkclass=\"icon-plus\">");
		print("</label>");
		print("</item>");
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\""
				+ cTranslations[4][iLanguageIdx]
				+ "\" fspan=\"1\" mode=\"" + resolve("%BUTTON_MODE%") + "\">");
		print("<content>");
		// The & is written as &amp; because the URL sits inside XML content.
		print("" + resolve("%DD_URL%")
				+ "=endstream&amp;cmode=" + resolve("%cmode%") + "");
		print("</content>");
		print("</attr>");
		print("<attr fieldtype=\"submit_button\" id=\"save\" button_label=\""
				+ cTranslations[5][iLanguageIdx] + "\" fspan=\"1\" mode=\""
				+ resolve("%BUTTON_MODE%") + "\">");
		print("</attr>");
		print("</attrset>");
		// DIALOG END
		print("</diag>");
	}

	/**
	 * Runs at most one database action per submit and then always redirects, even when no branch
	 * ran.
	 */
	protected void submitSection() {
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			} else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}

		iLanguageIdx = getLanguageIdx(cLanguages);
		// Both conditions are needed: target "save" passes because ",addquestion,save," contains
		// ",save,", while target "delete" does not, and an empty NEW_MAP_id skips the call for
		// either target.
		if (!(resolve("%NEW_MAP_id%").equals("")) && ",addquestion,save,".contains("," + getTarget() + ",")) {
			{
				/* SQL BEGIN */
				Sql lSql55 = newSql();
				lSql55.start();
				// The mapping function receives context id, question id, chosen target id and the
				// NEW_SRC text in that order; only the three ids go through
				// kp_util.sanatizenumber.
				lSql55.append("SELECT * FROM xam_contexts.question_mapping_addedit (\n");
				lSql55.addParameters(resolve("%P_CONTEXT_ID%", ESCAPING.NONE),
						Sql.InOutType.IN);
				lSql55.append("kp_util.sanatizenumber(?)/*p_context_id numeric*/,\n");
				lSql55.addParameters(resolve("%P_QUESTION_ID%", ESCAPING.NONE),
						Sql.InOutType.IN);
				lSql55.append("kp_util.sanatizenumber(?)/*p_question_id numeric*/,\n");
				lSql55.addParameters(resolve("%NEW_MAP_id%", ESCAPING.NONE), Sql.InOutType.IN);
				lSql55.append("kp_util.sanatizenumber(?)/*p_target_question_id numeric*/,\n");
				lSql55.addParameters(resolve("%NEW_SRC%", ESCAPING.NONE), Sql.InOutType.IN);
				lSql55.append("?/*p_source_attr varchar*/\n");
				lSql55.append(")\n");
				lSql55.finish();
				/* SQL END */
			}
		}
		if (",delete,".contains("," + getTarget() + ",")) {
			{
				/* SQL BEGIN */
				Sql lSql56 = newSql();
				lSql56.start();
				lSql56.addParameters(resolve("%P_CONTEXT_ID%", ESCAPING.NONE),
						Sql.InOutType.IN);
				lSql56.addParameters(resolve("%P_QUESTION_ID%", ESCAPING.NONE),
						Sql.InOutType.IN);
				// The three parameters are bound in the order of the three ? in the DELETE, so the
				// value from "list" becomes target_question_id.
				lSql56.addParameters(resolve("%list%", ESCAPING.NONE), Sql.InOutType.IN);
				lSql56.append("DELETE FROM xam_context_question_mapping WHERE context_id = kp_util.sanatizenumber(?) AND question_id = kp_util.sanatizenumber(?) AND target_question_id = kp_util.sanatizenumber(?)\n");
				lSql56.finish();
				/* SQL END */
			}
		}
		{
			/* REDIRECT BEGIN */
			Redirect lRedirect57 = newRedirect();
			lRedirect57.start();
			// Redirects to the dialog named by cddid with the same context, question and cmode,
			// each URL-escaped, so the page is rebuilt with the updated mappings.
			lRedirect57
					.append("cddid="
							+ resolve("%cddid%", ESCAPING.URL)
							+ "&P_CONTEXT_ID="
							+ resolve("%P_CONTEXT_ID%", ESCAPING.URL)
							+ "&P_QUESTION_ID="
							+ resolve("%P_QUESTION_ID%", ESCAPING.URL)
							+ "&cmode=" + resolve("%cmode%", ESCAPING.URL) + "");
			lRedirect57.finish();
			/* REDIRECT END */
		}
	}

	/**
	 * Language codes indexed by getLanguageIdx; position 0 is null.
	 */
	private static final String[] cLanguages = new String[] { null, "nl", "en" };
	/**
	 * Each row is one text: column 0 is a key, columns 1 and 2 are the Dutch and English texts,
	 * matching the positions of "nl" and "en" in cLanguages.
	 */
	private static final String[][] cTranslations = new String[][] {
			new String[] { "XAMQuestionDefineMap.cap", "Vraag mapping",
					"Question mapping" },
			new String[] { "XAMQuestiontext.sn", "Formulering van de vraag",
					"Formulate question" },
			new String[] { "XAMSource.lbl", "Bron", "Source" },
			new String[] { "Delete.cmd", "Verwijder", "Delete" },
			new String[] { "Close.cmd", "Afsluiten", "Close" },
			new String[] { "Save.cmd", "Opslaan", "Save" } };
}
