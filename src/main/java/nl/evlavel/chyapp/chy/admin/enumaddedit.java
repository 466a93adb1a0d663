/*
 * A role-guarded form that adds or edits one value of an enumeration type, run in three phases by
 * the Dialog base class. loadSection settles the type code from the request or else the session,
 * reads the type's display settings, loads the existing value when P_ENUM_ID is set, and for
 * hierarchical types builds a list of candidate parents under the id "parent". dialogSection
 * prints the XML form, choosing the value field by the BASE column read earlier. submitSection
 * calls gen_admin.enum_addedit to insert or update, turns its numeric result into a target, and
 * redirects either out of the stream or back to this form with an error. Each section repeats the
 * same role check and recomputes the language index before doing anything else.
 */
package nl.evlavel.chyapp.chy.admin;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * Dialog for one enumeration value; the three section methods share only the two instance fields
 * below and the values the framework resolves by name.
 */
public class enumaddedit extends Dialog {

	/**
	 * Column index into cTranslations, recomputed at the start of every section from cLanguages.
	 */
	private int iLanguageIdx;
	/**
	 * Comma-separated list of allowed roles, re-read from the "role" annotation in each section.
	 */
	private String iAuthRoles;

	private static Logger log4j = Log4jUtil.createLogger();

	@Override
	protected void initialize() {
		setLegacyMode(false);
		// The roles are matched as whole comma-separated tokens by the checks in each section, so
		// this string must not contain spaces around the commas.
		setAnnotation("role", "admin,beheerder,sysadm");
	}

	@Override
	protected void loadSection() {
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			// A missing or empty role fails here with its own message, before the list match is
			// tried.
			if (lRole == null || lRole.equals(""))
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			// Wrapping both sides in commas makes the match exact per token: role "admin" finds
			// ",admin," in ",admin,beheerder,sysadm,", while "adm" does not, because ",adm," is
			// not a substring.
			if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
		}
		// cLanguages and cTranslations share column order, so this index picks the matching
		// translation column.
		iLanguageIdx = getLanguageIdx(cLanguages);
		// A type code on the request is kept as a request value and also saved in session as
		// ctxP_ENUM_TYPE_CODE, because the error redirect in submitSection sends no type code and
		// the next load must recover it from there.
		if (!(resolve("%P_ENUM_TYPE_CODE%").equals(""))) {
			Assign lAssign1 = newAssign();
			lAssign1.start();
			lAssign1.assign("P_ENUM_TYPE_CODE", "" + resolve("%P_ENUM_TYPE_CODE%", ESCAPING.NONE) + "");
			lAssign1.finish();
			Assign lAssign2 = newAssign();
			lAssign2.setScope("session");
			lAssign2.start();
			lAssign2.assign("ctxP_ENUM_TYPE_CODE", "" + resolve("%P_ENUM_TYPE_CODE%", ESCAPING.NONE) + "");
			lAssign2.finish();
		} else {
			// With no type code on the request, the one saved in the session is used instead.
			Assign lAssign3 = newAssign();
			lAssign3.start();
			lAssign3.assign("P_ENUM_TYPE_CODE", "" + resolve("%ctxP_ENUM_TYPE_CODE%", ESCAPING.NONE) + "");
			lAssign3.finish();
		}
		// Reads the type's name, its hierarchical flag, the question type base (aliased base) and
		// the display format; later steps test %ENUM_HIERARCHICAL% and %BASE% and use
		// %DISPLAYTYPE_FORMAT% as the value field's validate rule.
		Sql lSql4 = newSql();
		lSql4.start();
		lSql4.append("select enum_type.enum_type_name,\n");
		lSql4.append("enum_type.enum_hierarchical,\n");
		lSql4.append("question.questiontype_base base,\n");
		lSql4.append("display.displaytype_format\n");
		lSql4.append("from gen_enum_type enum_type\n");
		lSql4.append("join xam_displaytype display on display.displaytype_id = enum_type.enum_type_display_id\n");
		lSql4.append("join xam_questiontype question on question.questiontype_id = display.questiontype_id\n");
		// Parameters are positional, so the order of addParameters calls must follow the order of
		// the ? marks, not the spot where each is appended.
		lSql4.addParameters(resolve("%P_ENUM_TYPE_CODE%", ESCAPING.NONE), Sql.InOutType.IN);
		lSql4.append("where enum_type.ENUM_TYPE_CODE=?\n");
		lSql4.finish();
		// Copies the incoming P_ENUM_ID into flash scope; submitSection tests P_ENUM_ID to choose
		// between insert and update.
		Assign lAssign5 = newAssign();
		lAssign5.setScope("flash");
		lAssign5.start();
		lAssign5.assign("P_ENUM_ID", "" + resolve("%P_ENUM_ID%", ESCAPING.NONE) + "");
		lAssign5.finish();
		// Only an edit has a row to load; the date comes back as dd-mm-yyyy text for the date
		// picker.
		if (!(resolve("%P_ENUM_ID%").equals(""))) {
			Sql lSql6 = newSql();
			lSql6.start();
			lSql6.append("SELECT\n");
			lSql6.append("enum_id,\n");
			lSql6.append("enum_parent_id,\n");
			lSql6.append("enum_text_val,\n");
			lSql6.append("enum_numeric_val,\n");
			lSql6.append("to_char(enum_date_val, 'dd-mm-yyyy') enum_date_val,\n");
			lSql6.append("enum_desc,\n");
			lSql6.append("enum_type_id\n");
			lSql6.append("from gen_enum\n");
			lSql6.addParameters(resolve("%P_ENUM_ID%", ESCAPING.NONE), Sql.InOutType.IN);
			lSql6.append("where enum_id = kp_util.sanatizenumber(?)\n");
			lSql6.finish();
		}
		if (resolve("%ENUM_HIERARCHICAL%").equals("1")) {
			// When editing, the parent list drops every value returned by enum_children for the
			// edited id; the five parameters bind type code and language for enum_list, then type
			// code, id and language for enum_children.
			if (!(resolve("%P_ENUM_ID%").equals(""))) {
				Sql lSql7 = newSql();
				lSql7.setId("parent");
				lSql7.start();
				lSql7.append("SELECT\n");
				lSql7.append("ENUM_id\t\tparent_id,\n");
				lSql7.append("ENUM_desc\tparent_name\n");
				lSql7.addParameters(resolve("%P_ENUM_TYPE_CODE%", ESCAPING.NONE), Sql.InOutType.IN);
				lSql7.addParameters(resolve("%clanguage%", ESCAPING.NONE), Sql.InOutType.IN);
				lSql7.append("FROM gen_admin.enum_list(?, '', ?) l\n");
				lSql7.addParameters(resolve("%P_ENUM_TYPE_CODE%", ESCAPING.NONE), Sql.InOutType.IN);
				lSql7.addParameters(resolve("%P_ENUM_ID%", ESCAPING.NONE), Sql.InOutType.IN);
				lSql7.addParameters(resolve("%clanguage%", ESCAPING.NONE), Sql.InOutType.IN);
				lSql7.append("where not exists (select 1 from gen_admin.enum_children(?, kp_util.sanatizenumber(?), ?) l2 where l.ENUM_id = l2.ENUM_id )\n");
				lSql7.finish();
			} else {
				// When adding, every value of the type returned by enum_list is a parent
				// candidate.
				Sql lSql8 = newSql();
				lSql8.setId("parent");
				lSql8.start();
				lSql8.append("SELECT\n");
				lSql8.append("ENUM_id\t\tparent_id,\n");
				lSql8.append("ENUM_desc\tparent_name\n");
				lSql8.addParameters(resolve("%P_ENUM_TYPE_CODE%", ESCAPING.NONE), Sql.InOutType.IN);
				lSql8.addParameters(resolve("%clanguage%", ESCAPING.NONE), Sql.InOutType.IN);
				lSql8.append("FROM gen_admin.enum_list(?, '',?) l\n");
				lSql8.finish();
			}
		}
	}

	@Override
	protected void dialogSection() {
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if (lRole == null || lRole.equals(""))
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
		}
		iLanguageIdx = getLanguageIdx(cLanguages);
		print("<diag revision=\"$Revision: 1.1 $\" name=\"" + resolve("%ENUM_TYPE_NAME%") + " " + resolve("%ENUM_NAME%") + "\" klantlogo=\"" + resolve("%COMM_LOGO%") + "\" id=\"" + resolve("%cddid%") + "\" debug=\"" + resolve("%DD_DIAG_DEBUG%") + "\" css=\"" + resolve("%%cmode%_CSS%") + "\" user=\"" + resolve("%cusername%") + "\" base=\"" + resolve("%DD_PUB_BASE_URL%") + "/\" sub_base=\"" + resolve("%DD_SUB_NAME%") + "\">");
		// Feedback blocks print only when their value is non-empty; FEEDBACK_ERROR arrives through
		// the query string of the error redirect in submitSection.
		if (!(resolve("%FEEDBACK_OK%").equals(""))) {
			print("<attrset>");
			print("<attr id=\"FDBACK_OK\" fieldtype=\"label\" subtype=\"feedbackoktext\" fspan=\"2\" align=\"center\">");
			print("<content>");
			print("" + resolve("%FEEDBACK_OK%") + "");
			print("</content>");
			print("</attr>");
			print("</attrset>");
		}
		if (!(resolve("%FEEDBACK_ERROR%").equals(""))) {
			print("<attrset>");
			print("<attr id=\"FDBACK_ERROR\" fieldtype=\"label\" subtype=\"feedbackerrortext\" fspan=\"2\" align=\"center\">");
			print("<content>");
			print("" + resolve("%FEEDBACK_ERROR%") + "");
			print("</content>");
			print("</attr>");
			print("</attrset>");
		}
		if (!(resolve("%enum_type_name%").equals(""))) {
			print("<attrset>");
			print("<attr fieldtype=\"label\" width=\"100%\">");
			print("<content>");
			print("" + resolve("%enum_type_name%") + "");
			print("</content>");
			print("</attr>");
			print("</attrset>");
			print("<attrset>");
			print("<attr fieldtype=\"thinstripe\" width=\"100%\">");
			print("</attr>");
			print("</attrset>");
		}
		print("<attrset>");
		print("<attr id=\"ENUM_DESC\" fieldtype=\"text\" label=\"Beschrijving\" validate=\"length|1|256|bok\" class=\"ENUM_desc\" required=\"true\">");
		print("<content>");
		print("" + resolve("%ENUM_DESC%") + "");
		print("</content>");
		print("</attr>");
		print("</attrset>");
		// Exactly one value field is printed for base txt, num or date, and none for any other
		// base; submitSection still sends all three value parameters, resolving the fields that
		// were not shown.
		if (resolve("%BASE%").equals("txt")) {
			print("<attrset>");
			print("<attr id=\"ENUM_TEXT_VAL\" fieldtype=\"text\" label=\"Waarde\" validate=\"" + resolve("%DISPLAYTYPE_FORMAT%") + "\" class=\"ENUM_desc\" required=\"true\">");
			print("<content>");
			print("" + resolve("%ENUM_TEXT_VAL%") + "");
			print("</content>");
			print("</attr>");
			print("</attrset>");
		} else if (resolve("%BASE%").equals("num")) {
			print("<attrset>");
			print("<attr id=\"ENUM_NUMERIC_VAL\" fieldtype=\"text\" numeric=\"true\" validate=\"" + resolve("%DISPLAYTYPE_FORMAT%") + "\" label=\"Waarde\" required=\"true\">");
			print("<content>");
			print("" + resolve("%ENUM_NUMERIC_VAL%") + "");
			print("</content>");
			print("</attr>");
			print("</attrset>");
		} else if (resolve("%BASE%").equals("date")) {
			print("<attrset>");
			print("<attr id=\"ENUM_DATE_VAL_LABEL\" fieldtype=\"label\" label=\"Waarde\">");
			print("</attr>");
			print("<attr id=\"ENUM_DATE_VAL\" fieldtype=\"date_picker\" required=\"true\">");
			print("<content>");
			print("" + resolve("%ENUM_DATE_VAL%") + "");
			print("</content>");
			print("</attr>");
			print("</attrset>");
		}
		// PARENT_ID is a column of the "parent" query, so the popup is left out when that query
		// yields no value even for a hierarchical type.
		if (resolve("%ENUM_HIERARCHICAL%").equals("1") && !(resolve("%PARENT_ID%").equals(""))) {
			print("<attrset>");
			// Row 0 of cTranslations holds the same key in every column, so this label reads the
			// same in every language.
			print("<attr id=\"ENUM_PARENT_ID\" fieldtype=\"popup\" label=\"" + cTranslations[0][iLanguageIdx] + "\">");
			// The empty first item lets the user pick no parent; its empty value is then passed to
			// kp_util.sanatizenumber on save.
			print("<item value=\"\" label=\"" + cTranslations[1][iLanguageIdx] + "\">");
			print("</item>");
			Loop lLoop45 = newLoop();
			lLoop45.setOver("parent");
			lLoop45.start();
			// Each pass resolves PARENT_ID and PARENT_NAME against the current row of the "parent"
			// result.
			while (lLoop45.isTrue()) {
				print("<item value=\"" + resolve("%PARENT_ID%") + "\" label=\"" + resolve("%PARENT_NAME%") + "\">");
				print("</item>");
			}
			lLoop45.finish();
			print("<content>");
			print("" + resolve("%ENUM_PARENT_ID%") + "");
			print("</content>");
			print("</attr>");
			print("</attrset>");
		}
		print("<attrset>");
		print("<attr id=\"CMD_SAVE\" class=\"btn-primary\" fieldtype=\"submit_button\" button_label=\"" + cTranslations[2][iLanguageIdx] + "\" fspan=\"1\" mode=\"" + resolve("%BUTTON_MODE%") + "\">");
		print("</attr>");
		// The ampersand in this button's URL is written as &amp; because it sits inside XML
		// content.
		print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\"" + cTranslations[3][iLanguageIdx] + "\" fspan=\"1\" mode=\"" + resolve("%BUTTON_MODE%") + "\">");
		print("<content>");
		print("" + resolve("%DD_URL%") + "=endstream&amp;cmode=" + resolve("%cmode%") + "");
		print("</content>");
		print("</attr>");
		print("</attrset>");
		print("</diag>");
	}

	@Override
	protected void submitSection() {
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if (lRole == null || lRole.equals(""))
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
		}
		iLanguageIdx = getLanguageIdx(cLanguages);
		// An empty P_ENUM_ID means insert, so the call passes null as the id; otherwise the
		// sanitized id is passed for an update.
		if (resolve("%P_ENUM_ID%").equals("")) {
			// The comma-wrapped test is true only when the target is exactly CMD_SAVE, so other
			// submits run no database call.
			if (",CMD_SAVE,".contains("," + getTarget() + ",")) {
				Sql lSql53 = newSql();
				lSql53.start();
				// The function's return value is written back into P_ENUM_ID, so after an insert
				// the error redirect below can carry the new id.
				lSql53.addParameters("P_ENUM_ID", Sql.InOutType.OUT, Sql.SqlOutType.NUM);
				lSql53.append("{ ? = call gen_admin.enum_addedit(\n");
				lSql53.append("null,\n");
				lSql53.addParameters(resolve("%ctxP_ENUM_TYPE_CODE%", ESCAPING.NONE), Sql.InOutType.IN);
				lSql53.append("?,\n");
				lSql53.addParameters(resolve("%ENUM_TEXT_VAL%", ESCAPING.NONE), Sql.InOutType.IN);
				lSql53.append("?,\n");
				lSql53.addParameters(resolve("%ENUM_NUMERIC_VAL%", ESCAPING.NONE), Sql.InOutType.IN);
				lSql53.append("kp_util.sanatizenumber(?),\n");
				lSql53.addParameters(resolve("%ENUM_DATE_VAL%", ESCAPING.NONE), Sql.InOutType.IN);
				lSql53.append("kp_util.sanatizedate(?),\n");
				lSql53.addParameters(resolve("%ENUM_DESC%", ESCAPING.NONE), Sql.InOutType.IN);
				lSql53.append("?,\n");
				lSql53.addParameters(resolve("%ENUM_PARENT_ID%", ESCAPING.NONE), Sql.InOutType.IN);
				lSql53.append("kp_util.sanatizenumber(?),\n");
				// P_RESULT is the last OUT parameter and drives the branching after the call.
				lSql53.addParameters("P_RESULT", Sql.InOutType.OUT, Sql.SqlOutType.NUM);
				lSql53.append("?\n");
				lSql53.append(") }\n");
				lSql53.finish();
			}
		} else {
			if (",CMD_SAVE,".contains("," + getTarget() + ",")) {
				Sql lSql54 = newSql();
				lSql54.start();
				lSql54.addParameters("P_ENUM_ID", Sql.InOutType.OUT, Sql.SqlOutType.NUM);
				lSql54.append("{ ? = call gen_admin.enum_addedit(\n");
				lSql54.addParameters(resolve("%P_ENUM_ID%", ESCAPING.NONE), Sql.InOutType.IN);
				lSql54.append("kp_util.sanatizenumber(?),\n");
				lSql54.addParameters(resolve("%ctxP_ENUM_TYPE_CODE%", ESCAPING.NONE), Sql.InOutType.IN);
				lSql54.append("?,\n");
				lSql54.addParameters(resolve("%ENUM_TEXT_VAL%", ESCAPING.NONE), Sql.InOutType.IN);
				lSql54.append("?,\n");
				lSql54.addParameters(resolve("%ENUM_NUMERIC_VAL%", ESCAPING.NONE), Sql.InOutType.IN);
				lSql54.append("kp_util.sanatizenumber(?),\n");
				lSql54.addParameters(resolve("%ENUM_DATE_VAL%", ESCAPING.NONE), Sql.InOutType.IN);
				lSql54.append("kp_util.sanatizedate(?),\n");
				lSql54.addParameters(resolve("%ENUM_DESC%", ESCAPING.NONE), Sql.InOutType.IN);
				lSql54.append("?,\n");
				lSql54.addParameters(resolve("%ENUM_PARENT_ID%", ESCAPING.NONE), Sql.InOutType.IN);
				lSql54.append("kp_util.sanatizenumber(?),\n");
				lSql54.addParameters("P_RESULT", Sql.InOutType.OUT, Sql.SqlOutType.NUM);
				lSql54.append("?\n");
				lSql54.append(") }\n");
				lSql54.finish();
			}
		}
		// Turns the result code into a target, with RES_1 as the default: P_RESULT 0 gives RES_0
		// and leaves the stream, while 2 gives RES_2 and returns to the form with an error. A code
		// outside 0 to 3 matches neither branch below, so no redirect is issued.
		if (",CMD_SAVE,".contains("," + getTarget() + ",")) {
			Assign lAssign55 = newAssign();
			lAssign55.setDefault("RES_1");
			lAssign55.start();
			lAssign55.assign("target", "RES_" + resolve("%P_RESULT%", ESCAPING.NONE) + "");
			lAssign55.finish();
		}
		if (",RES_0,".contains("," + getTarget() + ",")) {
			Redirect lRedirect56 = newRedirect();
			lRedirect56.start();
			// cmode is URL-escaped because it goes into a query string.
			lRedirect56.append("cddid=endstream&cmode=" + resolve("%cmode%", ESCAPING.URL) + "");
			lRedirect56.finish();
			return;
		}
		if (",RES_1,RES_2,RES_3,".contains("," + getTarget() + ",")) {
			Redirect lRedirect57 = newRedirect();
			lRedirect57.start();
			// Returns to this dialog with the error text from translation row 4 and the current
			// P_ENUM_ID; the type code is not sent because loadSection reads it back from the
			// session.
			lRedirect57.append("cddid=" + resolve("%cddid%", ESCAPING.URL) + "&cmode=" + resolve("%cmode%", ESCAPING.URL) + "&FEEDBACK_ERROR=" + cTranslations[4][iLanguageIdx] + "&P_ENUM_ID=" + resolve("%P_ENUM_ID%", ESCAPING.URL) + "");
			lRedirect57.finish();
			return;
		}
	}

	/**
	 * Entry 0 is null and lines up with the key column of cTranslations; "nl" and "en" match
	 * columns 1 and 2.
	 */
	private final static String[] cLanguages = {null, "nl", "en"};
	/**
	 * Rows hold the parent label, the select item, the save button, the cancel button and the save
	 * error text; column 0 of each row is the key.
	 */
	private final static String[][] cTranslations = {{"EnumParent.lbl", "EnumParent.lbl", "EnumParent.lbl"},
		{"Select.cmd", "Selecteer", "Select"},
		{"Save.cmd", "Opslaan", "Save"},
		{"Cancel.cmd", "Annuleer", "Cancel"},
		{"EnumAddEditError.msg", "EnumAddEditError.msg", "EnumAddEditError.msg"}};

}
