/*
 * Adds or edits one rule record through a three-phase dialog. loadSection copies the P_RULE_ID and
 * P_SEQUENCE_ID request values, reads the existing xam_rule row, and registers named queries for
 * jobs, contexts, roles and handlers. dialogSection prints an XML form description whose popups
 * iterate the "listcontext" and "listjob" result sets through Loop components. submitSection calls
 * the stored function xam_sequences.rule_addedit, passing null as the rule id to create or the
 * existing id to update, then turns the returned P_RESULT into a "RES_n" target that selects a
 * redirect. Each phase repeats the role check and recomputes iLanguageIdx instead of relying on
 * the other phases.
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

/**
 * The two instance fields are overwritten at the start of every section, so neither carries
 * meaning from one section into the next.
 */
public class rule_addedit extends Dialog {
	// Authorization roles
	private String iAuthRoles;

	// Actual language idx, used as index for buttons and text-translations
	private int iLanguageIdx;

	// For logging purposes
	private static Logger log4j = Log4jUtil.createLogger();

	@Override
	protected void initialize() {
		setLegacyMode(false);
		// The comma-separated role list stored here is read back with getAnnotation("role") by all
		// three sections; a role added to this string is allowed through every phase at once.
		setAnnotation("role", "admin,sysadm");
	}

	/*
	 * loadSection : Init section
	 */
	@Override
	protected void loadSection() {

		// Authorization: check if the active role is one of the required roles
		iAuthRoles = getAnnotation("role");
		// Both the required list and the active role are wrapped in commas so only whole entries
		// match: role "admin" gives ",admin," which is found in ",admin,sysadm,", while role "adm"
		// gives ",adm," which is not. A null or empty role is rejected before that test.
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

		// The result is used as the column index into cTranslations, whose rows each hold three
		// entries in the same order as cLanguages.
		iLanguageIdx = getLanguageIdx(cLanguages);
		// Both ids are copied unescaped into dialog variables; the hidden fields printed by
		// dialogSection send them back, and submitSection decides between create and update by
		// whether P_RULE_ID is empty.
		Assign lAssign1 = newAssign();
		lAssign1.start();
		lAssign1.assign("P_RULE_ID",
				"" + resolve("%P_RULE_ID%", Dialog.ESCAPING.NONE) + "");
		lAssign1.assign("P_SEQUENCE_ID",
				"" + resolve("%P_SEQUENCE_ID%", Dialog.ESCAPING.NONE) + "");
		lAssign1.finish();

		// The rule id is bound as a parameter rather than placed in the text. Across this class
		// each addParameters call comes just before the append containing its "?", so placeholders
		// bind in the order the parameters are added.
		Sql lSql2 = newSql();
		lSql2.start();
		lSql2.append("select *\n");
		lSql2.append("from xam_rule\n");
		lSql2.addParameters(resolve("%P_RULE_ID%", Dialog.ESCAPING.NONE),
				Sql.InOutType.IN);
		lSql2.append("where rule_id=kp_util.sanatizenumber(?)\n");
		lSql2.finish();

		// Lists job definitions not marked deleted, sorted by the second select column (job_name);
		// both job popups in dialogSection loop over this one result set.
		Sql lSql3 = newSql();
		lSql3.setId("listjob");
		lSql3.start();
		lSql3.append("SELECT\n");
		lSql3.append("jobdef_id l_jobdef_id, job_name l_job_name\n");
		lSql3.append("FROM xam_jobdef\n");
		lSql3.append("where deleted = 0::numeric\n");
		lSql3.append("order by 2\n");
		lSql3.finish();

		// The context tree comes from context_list(-1) limited to context types 1, 3 and 4.
		// repeat('- ', level) indents each name, so a level 2 context named "Sales" shows as "- -
		// Sales".
		Sql lSql4 = newSql();
		lSql4.setId("listcontext");
		lSql4.start();
		lSql4.append("SELECT\n");
		lSql4.append("c.context_id l_context_id,\n");
		lSql4.append("c.context_code l_contextcode,\n");
		lSql4.append("repeat('- ',c.level) || c.context_name l_context_name,\n");
		lSql4.append("ct.contexttype_name l_contexttype_name\n");
		lSql4.append("FROM xam_contexts.context_list(-1) c\n");
		lSql4.append("join xam_contexttype ct on ct.contexttype_id = c.contexttype_id\n");
		lSql4.append("and ct.contexttype_id in (1,3,4)\n");
		lSql4.append("order by c.srt_path\n");
		lSql4.finish();

		// Lists every role from GEN_ROLES ordered by description, exposed under the id "listrole".
		Sql lSql5 = newSql();
		lSql5.setId("listrole");
		lSql5.start();
		lSql5.append("SELECT\n");
		lSql5.append("ROLE_ID\tl_role_id,\n");
		lSql5.append("ROLE_CODE\tl_role_code,\n");
		lSql5.append("ROLE_DESCRIPTION l_role_desc\n");
		lSql5.append("FROM GEN_ROLES\n");
		lSql5.append("ORDER BY ROLE_DESCRIPTION\n");
		lSql5.finish();

		// Lists active handlers under the id "listhandler"; the query has no ORDER BY, so row
		// order is left to the database.
		Sql lSql6 = newSql();
		lSql6.setId("listhandler");
		lSql6.start();
		lSql6.append("SELECT\n");
		lSql6.append("handler_id l_handler_id, handler_name l_handler_name, handler_code l_handler_code\n");
		lSql6.append("FROM xam_handler\n");
		lSql6.append("where handler_active = 1::numeric\n");
		lSql6.finish();

	}

	/*
	 * dialogSection : Display
	 *
	 * Part that displays the dialogue
	 */
	@Override
	protected void dialogSection() {

		// Authorization: check if the active role is one of the required roles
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
		// Opens the root diag element; every attribute value is a resolved dialog variable, and
		// the element is closed by the final print of this method.
		print("<diag revision=\"$Revision: 1.4 $\" name=\"XAMRuleAddEdit.cap; ["
				+ resolve("%RULE_ID%") + "]\" klantlogo=\""
				+ resolve("%COMM_LOGO%") + "\" id=\"" + resolve("%cddid%")
				+ "\" debug=\"" + resolve("%DD_DIAG_DEBUG%") + "\" css=\""
				+ resolve("%%cmode%_CSS%") + "\" user=\""
				+ resolve("%cusername%") + "\" base=\""
				+ resolve("%DD_PUB_BASE_URL%") + "/\" sub_base=\""
				+ resolve("%DD_SUB_NAME%") + "\">");

		// Feedback labels are printed only when the matching variable is non-empty, so a first
		// visit shows neither message.
		if (!resolve("%FEEDBACK_OK%").equals("")) {
			print("<attrset>");
			print("<attr id=\"FDBACK_OK\" fieldtype=\"label\" subtype=\"feedbackoktext\" fspan=\"2\" align=\"center\">");
			print("<content>");
			print("" + resolve("%FEEDBACK_OK%") + "");
			print("</content>");
			print("</attr>");
			print("</attrset>");
		}

		if (!resolve("%FEEDBACK_ERROR%").equals("")) {
			print("<attrset>");
			print("<attr id=\"FDBACK_ERROR\" fieldtype=\"label\" subtype=\"feedbackerrortext\" fspan=\"2\" align=\"center\">");
			print("<content>");
			print("" + resolve("%FEEDBACK_ERROR%") + "");
			print("</content>");
			print("</attr>");
			print("</attrset>");
		}

		// The blank first item lets the context be left unselected; each real item is labelled
		// "name [code] type" from the listcontext row.
		print("<attrset>");
		print("<attr id=\"CONTEXT_ID\" fieldtype=\"popup\" label=\""
				+ cTranslations[0][iLanguageIdx] + "\">");
		print("<item value=\"\" label=\"\">");
		print("</item>");
		Loop lLoop20 = newLoop();
		lLoop20.setOver("listcontext");
		lLoop20.start();
		while (lLoop20.isTrue()) {
			print("<item value=\"" + resolve("%L_CONTEXT_ID%") + "\" label=\""
					+ resolve("%L_CONTEXT_NAME%") + " ["
					+ resolve("%L_CONTEXTCODE%") + "] "
					+ resolve("%L_CONTEXTTYPE_NAME%") + "\">");
			print("</item>");
		}
		lLoop20.finish();
		print("<content>");
		print("" + resolve("%CONTEXT_ID%") + "");
		print("</content>");
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		// The validate string limits the condition to 1 through 1024 characters.
		print("<attr id=\"RULE_CONDITION\" fieldtype=\"text\" label=\""
				+ cTranslations[1][iLanguageIdx] + "\" validate=\"length|1|1024|bok\">");
		print("<content>");
		print("" + resolve("%RULE_CONDITION%") + "");
		print("</content>");
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		// The field is shown from %RULE_PRIO% but submitted under the id PRIO, which is the name
		// submitSection reads.
		print("<attr id=\"PRIO\" fieldtype=\"text\" label=\""
				+ cTranslations[2][iLanguageIdx] + "\" numeric=\"true\">");
		print("<content>");
		print("" + resolve("%RULE_PRIO%") + "");
		print("</content>");
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		// The checkbox carries the value 1 when ticked; submitSection assigns IS_DEFAULT and
		// IS_INIT with a default of "0" before passing them to the database.
		print("<attr id=\"IS_DEFAULT\" fieldtype=\"checkbox\" label=\""
				+ cTranslations[3][iLanguageIdx] + "\">");
		print("<item value=\"1\" label=\"\">");
		print("</item>");
		print("<content>");
		print("" + resolve("%IS_DEFAULT%") + "");
		print("</content>");
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		print("<attr id=\"IS_INIT\" fieldtype=\"checkbox\" label=\""
				+ cTranslations[4][iLanguageIdx] + "\">");
		print("<item value=\"1\" label=\"\">");
		print("</item>");
		print("<content>");
		print("" + resolve("%IS_INIT%") + "");
		print("</content>");
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		// The event popup has no blank item, so one of U, C or D is always submitted.
		print("<attr id=\"EVENT\" fieldtype=\"popup\" label=\""
				+ cTranslations[5][iLanguageIdx] + "\">");
		print("<item value=\"U\" label=\"Update\">");
		print("</item>");
		print("<item value=\"C\" label=\"Create\">");
		print("</item>");
		print("<item value=\"D\" label=\"Delete\">");
		print("</item>");
		print("<content>");
		print("" + resolve("%EVENT%") + "");
		print("</content>");
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		print("<attr id=\"DIALOG\" fieldtype=\"text\" label=\""
				+ cTranslations[6][iLanguageIdx] + "\" validate=\"length|1|128|bok\">");
		print("<content>");
		print("" + resolve("%DIALOG%") + "");
		print("</content>");
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		// Optional previous job: the blank item submits an empty value, which is passed through
		// kp_util.sanatizenumber on save.
		print("<attr id=\"PREV_JOBDEF_ID\" fieldtype=\"popup\" label=\""
				+ cTranslations[7][iLanguageIdx] + "\">");
		print("<item value=\"\" label=\"\">");
		print("</item>");
		Loop lLoop56 = newLoop();
		lLoop56.setOver("listjob");
		lLoop56.start();
		while (lLoop56.isTrue()) {
			print("<item value=\"" + resolve("%L_JOBDEF_ID%")
					+ "\" label=\"" + resolve("%L_JOB_NAME%") + "\">");
			print("</item>");
		}
		lLoop56.finish();
		print("<content>");
		print("" + resolve("%PREV_JOBDEF_ID%") + "");
		print("</content>");
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		// Same job list as above, but marked required; the blank item is labelled with the
		// translated "Select" prompt.
		print("<attr id=\"JOBDEF_ID\" fieldtype=\"popup\" label=\""
				+ cTranslations[8][iLanguageIdx] + "\" validate=\"required\">");
		print("<item value=\"\" label=\""
				+ cTranslations[9][iLanguageIdx] + "\">");
		print("</item>");
		Loop lLoop63 = newLoop();
		lLoop63.setOver("listjob");
		lLoop63.start();
		while (lLoop63.isTrue()) {
			print("<item value=\"" + resolve("%L_JOBDEF_ID%")
					+ "\" label=\"" + resolve("%L_JOB_NAME%") + "\">");
			print("</item>");
		}
		lLoop63.finish();
		print("<content>");
		print("" + resolve("%JOBDEF_ID%") + "");
		print("</content>");
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		// The id CMD_SAVE is the target submitSection compares against; any other target skips the
		// database call and the result mapping.
		print("<attr id=\"CMD_SAVE\" class=\"btn-primary\" fieldtype=\"submit_button\" button_label=\""
				+ cTranslations[10][iLanguageIdx] + "\" fspan=\"1\" mode=\""
				+ resolve("%BUTTON_MODE%") + "\">");
		print("</attr>");
		// The back button leaves the dialog by pointing at the endstream dialog while keeping the
		// current cmode.
		print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\""
				+ cTranslations[11][iLanguageIdx] + "\" fspan=\"1\" mode=\""
				+ resolve("%BUTTON_MODE%") + "\">");
		print("<content>");
		// "&amp;" is needed because the URL sits inside XML content.
		print("" + resolve("%DD_URL%") + "=endstream&amp;cmode="
				+ resolve("%cmode%") + "");
		print("</content>");
		print("</attr>");
		// Hidden fields return both ids on submit so the create or update choice and the redirect
		// parameters survive the round trip.
		print("<attr id=\"P_RULE_ID\" fieldtype=\"hidden\">");
		print("<content>");
		print("" + resolve("%P_RULE_ID%") + "");
		print("</content>");
		print("</attr>");
		print("<attr id=\"P_SEQUENCE_ID\" fieldtype=\"hidden\">");
		print("<content>");
		print("" + resolve("%P_SEQUENCE_ID%") + "");
		print("</content>");
		print("</attr>");
		print("</attrset>");
		print("</diag>");

	}

	/*
	 * submitSection : Submit section
	 *
	 * Part where we take care of actual submission to the DB
	 */
	@Override
	protected void submitSection() {

		// Authorization: check if the active role is one of the required roles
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
		// Unticked checkboxes arrive without a value, so the default "0" gives the stored function
		// a number for IS_INIT and IS_DEFAULT.
		Assign lAssign77 = newAssign();
		lAssign77.setDefault("0");
		lAssign77.start();
		lAssign77.assign("IS_INIT", "" + resolve("%IS_INIT%", Dialog.ESCAPING.NONE) + "");
		lAssign77.assign("IS_DEFAULT", "" + resolve("%IS_DEFAULT%", Dialog.ESCAPING.NONE)
				+ "");
		lAssign77.finish();

		// An empty P_RULE_ID means a new rule; this branch passes null as the first argument of
		// rule_addedit, while the else branch passes the sanitised existing id.
		if (resolve("%P_RULE_ID%").equals("")) {
			// create
			if (",CMD_SAVE,".contains("," + getTarget() + ",")) {
				Sql lSql78 = newSql();
				lSql78.start();
				// This OUT parameter binds to the "?" before "= call", so the function's return
				// value is written into P_RULE_ID.
				lSql78.addParameters("P_RULE_ID", Sql.InOutType.OUT,
						Sql.SqlOutType.NUM);
				// Arguments are positional: rule id, sequence, context, job, previous job,
				// condition, prio, init, default, dialog, two constants, null, event, then the
				// P_RESULT out value, fifteen in all. Both branches must keep this order.
				lSql78.append("{ ? = call xam_sequences.rule_addedit(\n");
				lSql78.append("null,\n");
				lSql78.addParameters(
						resolve("%P_SEQUENCE_ID%", Dialog.ESCAPING.NONE),
						Sql.InOutType.IN);
				lSql78.append("kp_util.sanatizenumber(?),\n");
				lSql78.addParameters(
						resolve("%CONTEXT_ID%", Dialog.ESCAPING.NONE),
						Sql.InOutType.IN);
				lSql78.append("kp_util.sanatizenumber(?),\n");
				lSql78.addParameters(
						resolve("%JOBDEF_ID%", Dialog.ESCAPING.NONE),
						Sql.InOutType.IN);
				lSql78.append("kp_util.sanatizenumber(?),\n");
				lSql78.addParameters(
						resolve("%PREV_JOBDEF_ID%", Dialog.ESCAPING.NONE),
						Sql.InOutType.IN);
				lSql78.append("kp_util.sanatizenumber(?),\n");
				lSql78.addParameters(
						resolve("%RULE_CONDITION%", Dialog.ESCAPING.NONE),
						Sql.InOutType.IN);
				// The condition is passed as raw text, unlike the numeric fields that go through
				// kp_util.sanatizenumber.
				lSql78.append("?,\n");
				lSql78.addParameters(
						resolve("%PRIO%", Dialog.ESCAPING.NONE),
						Sql.InOutType.IN);
				lSql78.append("kp_util.sanatizenumber(?),\n");
				lSql78.addParameters(
						resolve("%IS_INIT%", Dialog.ESCAPING.NONE),
						Sql.InOutType.IN);
				lSql78.append("kp_util.sanatizenumber(?),\n");
				lSql78.addParameters(
						resolve("%IS_DEFAULT%", Dialog.ESCAPING.NONE),
						Sql.InOutType.IN);
				lSql78.append("kp_util.sanatizenumber(?),\n");
				lSql78.addParameters(resolve("%DIALOG%", Dialog.ESCAPING.NONE),
						Sql.InOutType.IN);
				lSql78.append("?,\n");
				// These two arguments are fixed constants and are not taken from any form field.
				lSql78.append("kp_util.sanatizenumber('0'),\n");
				lSql78.append("kp_util.sanatizenumber('1'),\n");
				lSql78.append("null,\n");
				lSql78.addParameters(resolve("%EVENT%", Dialog.ESCAPING.NONE),
						Sql.InOutType.IN);
				lSql78.append("?,\n");
				// P_RESULT is the last placeholder and returns the status code read by the result
				// mapping below.
				lSql78.addParameters("P_RESULT", Sql.InOutType.OUT,
						Sql.SqlOutType.NUM);
				lSql78.append("?\n");
				lSql78.append(") }\n");
				lSql78.finish();
			}
		} else {
			// update
			if (",CMD_SAVE,".contains("," + getTarget() + ",")) {
				// Update path: identical call to the create branch except that the first argument
				// is the current rule id.
				Sql lSql79 = newSql();
				lSql79.start();
				lSql79.addParameters("P_RULE_ID", Sql.InOutType.OUT,
						Sql.SqlOutType.NUM);
				lSql79.append("{ ? = call xam_sequences.rule_addedit(\n");
				lSql79.addParameters(
						resolve("%P_RULE_ID%", Dialog.ESCAPING.NONE),
						Sql.InOutType.IN);
				lSql79.append("kp_util.sanatizenumber(?),\n");
				lSql79.addParameters(
						resolve("%P_SEQUENCE_ID%", Dialog.ESCAPING.NONE),
						Sql.InOutType.IN);
				lSql79.append("kp_util.sanatizenumber(?),\n");
				lSql79.addParameters(
						resolve("%CONTEXT_ID%", Dialog.ESCAPING.NONE),
						Sql.InOutType.IN);
				lSql79.append("kp_util.sanatizenumber(?),\n");
				lSql79.addParameters(
						resolve("%JOBDEF_ID%", Dialog.ESCAPING.NONE),
						Sql.InOutType.IN);
				lSql79.append("kp_util.sanatizenumber(?),\n");
				lSql79.addParameters(
						resolve("%PREV_JOBDEF_ID%", Dialog.ESCAPING.NONE),
						Sql.InOutType.IN);
				lSql79.append("kp_util.sanatizenumber(?),\n");
				lSql79.addParameters(
						resolve("%RULE_CONDITION%", Dialog.ESCAPING.NONE),
						Sql.InOutType.IN);
				lSql79.append("?,\n");
				lSql79.addParameters(
						resolve("%PRIO%", Dialog.ESCAPING.NONE),
						Sql.InOutType.IN);
				lSql79.append("kp_util.sanatizenumber(?),\n");
				lSql79.addParameters(
						resolve("%IS_INIT%", Dialog.ESCAPING.NONE),
						Sql.InOutType.IN);
				lSql79.append("kp_util.sanatizenumber(?),\n");
				lSql79.addParameters(
						resolve("%IS_DEFAULT%", Dialog.ESCAPING.NONE),
						Sql.InOutType.IN);
				lSql79.append("kp_util.sanatizenumber(?),\n");
				lSql79.addParameters(resolve("%DIALOG%", Dialog.ESCAPING.NONE),
						Sql.InOutType.IN);
				lSql79.append("?,\n");
				lSql79.append("kp_util.sanatizenumber('0'),\n");
				lSql79.append("kp_util.sanatizenumber('1'),\n");
				lSql79.append("null,\n");
				lSql79.addParameters(resolve("%EVENT%", Dialog.ESCAPING.NONE),
						Sql.InOutType.IN);
				lSql79.append("?,\n");
				lSql79.addParameters("P_RESULT", Sql.InOutType.OUT,
						Sql.SqlOutType.NUM);
				lSql79.append("?\n");
				lSql79.append(") }\n");
				lSql79.finish();
			}
		}

		// The status code becomes the next target: P_RESULT 0 gives "RES_0", 3 gives "RES_3";
		// "RES_1" is set as the fallback. A code with no matching branch, such as 2, ends the
		// method without a redirect.
		if (",CMD_SAVE,".contains("," + getTarget() + ",")) {
			Assign lAssign80 = newAssign();
			lAssign80.setDefault("RES_1");
			lAssign80.start();
			lAssign80.assign("target", "RES_"
					+ resolve("%P_RESULT%", Dialog.ESCAPING.NONE) + "");
			lAssign80.finish();
		}

		//
		// result handling
		//

		if (",RES_0,".contains("," + getTarget() + ",")) {
			// Success leaves the dialog for endstream and carries the translated success message
			// in the FEEDBACKOK parameter.
			Redirect lRedirect81 = newRedirect();
			lRedirect81.start();
			// Values go into a URL here, so they are resolved with URL escaping, whereas the SQL
			// parameters above use none.
			lRedirect81.append("cddid=endstream&cmode="
					+ resolve("%cmode%", Dialog.ESCAPING.URL) + "&FEEDBACKOK="
					+ cTranslations[12][iLanguageIdx] + "");
			lRedirect81.finish();
			return;
		} else if (",RES_1,".contains("," + getTarget() + ",")) {
			// Result 1 reopens this same dialog (cddid) with an error message and both ids, so the
			// form reloads the same rule.
			Redirect lRedirect82 = newRedirect();
			lRedirect82.start();
			lRedirect82.append("cddid=" + resolve("%cddid%", Dialog.ESCAPING.URL)
					+ "&cmode=" + resolve("%cmode%", Dialog.ESCAPING.URL)
					+ "&FEEDBACK_ERROR=" + cTranslations[13][iLanguageIdx] + "&P_RULE_ID="
					+ resolve("%P_RULE_ID%", Dialog.ESCAPING.URL)
					+ "&P_SEQUENCE_ID="
					+ resolve("%P_SEQUENCE_ID%", Dialog.ESCAPING.URL) + "");
			lRedirect82.finish();
			return;
		} else if (",RES_3,".contains("," + getTarget() + ",")) {
			// Result 3 follows the same reload path as result 1 but shows a different translated
			// error message.
			Redirect lRedirect83 = newRedirect();
			lRedirect83.start();
			lRedirect83.append("cddid=" + resolve("%cddid%", Dialog.ESCAPING.URL)
					+ "&cmode=" + resolve("%cmode%", Dialog.ESCAPING.URL)
					+ "&FEEDBACK_ERROR=" + cTranslations[14][iLanguageIdx] + "&P_RULE_ID="
					+ resolve("%P_RULE_ID%", Dialog.ESCAPING.URL)
					+ "&P_SEQUENCE_ID="
					+ resolve("%P_SEQUENCE_ID%", Dialog.ESCAPING.URL) + "");
			lRedirect83.finish();
			return;
		}
	}

	// Language definitions
	private static final String[] cLanguages = { null, "nl", "en" };

	// Language catalogue
	private static final String[][] cTranslations = { { "XAMContextId.lbl",
			"XAMContextId.lbl", "XAMContextId.lbl" }, { "XAMRuleCondition.sn", "Conditie Regel", "Rule Condition" },
			{ "XAMPrio.sn", "XAMPrio.sn", "XAMPrio.sn" }, { "XAMDefault.sn",
					"XAMDefault.sn", "XAMDefault.sn" }, { "XAMInit.sn",
					"XAMInit.sn", "XAMInit.sn" }, { "XAMRuleEvent.lbl",
							"XAMRuleEvent.lbl", "XAMRuleEvent.lbl" }, { "XAMDialog.sn",
									"XAMDialog.sn", "XAMDialog.sn" }, { "XAMPrevJobdefId.lbl",
											"XAMPrevJobdefId.lbl", "XAMPrevJobdefId.lbl" }, { "XAMJobdefId.lbl",
													"XAMJobdefId.lbl", "XAMJobdefId.lbl" }, { "Select.cmd",
															"Selecteer", "Select" }, { "Save.cmd", "Opslaan",
																	"Save" },
					{ "Cancel.cmd", "Annuleer", "Cancel" }, { "XAMSuccess.msg",
							"XAMSuccess.msg", "XAMSuccess.msg" }, { "XAMError1.msg",
									"XAMError1.msg", "XAMError1.msg" }, { "XAMError3.msg",
											"XAMError3.msg", "XAMError3.msg" } };

}
