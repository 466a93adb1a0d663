/*
 * Serves an add-or-edit form for one row of xam_sequence and limits it to the admin and sysadm
 * roles. The engine drives it through initialize, then loadSection, which reads the row named by
 * P_SEQUENCE_ID, then dialogSection, which prints the form as diag XML, and then submitSection,
 * which saves through xam_sequences.sequence_addedit and redirects according to the result code.
 * Each section repeats the same role check before doing anything else. P_SEQUENCE_ID travels as a
 * hidden field from the form to the submit, and whether it is empty decides if the save call gets
 * null or the existing id.
 */
package nl.evlavel.chyapp.chy.xam;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

public class sequence_addedit extends Dialog {

	/**
	 * Column index into each cTranslations row, recomputed at the start of every section from
	 * cLanguages.
	 */
	private int iLanguageIdx;
	/**
	 * Comma-separated role list read back from the "role" annotation; each section reads it again
	 * rather than relying on an earlier value.
	 */
	private String iAuthRoles;
	private static Logger log4j = Log4jUtil.createLogger();

	@Override
	protected void initialize() {
		setLegacyMode(false);
		// The checks in all three sections read this string back through getAnnotation, so editing
		// it changes access for the whole dialog.
		setAnnotation("role", "admin,sysadm");
	}

	@Override
	protected void loadSection() {
		
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
        	String role = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            
            // Tested first so that a null role never reaches the concatenation below, where it
            // would turn into the text "null".
            if (role == null || role.equals("")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            // Wrapping both sides in commas matches whole entries only: role "admin" finds
            // ",admin," inside ",admin,sysadm,", while "adm" looks for ",adm," and is rejected.
            if (!("," + iAuthRoles + ",").contains("," + role + ",")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
        }
        
		iLanguageIdx = getLanguageIdx(cLanguages);

		Sql _app;
		_app = newSql();
		_app.start();
		_app.append(
		"select *\n");
		_app.append(
		"from xam_sequence\n");
		// Bindings are positional, so each addParameters call must come just before the "?" it
		// fills; the id goes in unescaped and is narrowed by kp_util.sanatizenumber inside the
		// SQL.
		_app.addParameters( resolve( "%P_SEQUENCE_ID%", ESCAPING.NONE ), Sql.InOutType.IN );
		_app.append(
		"where sequence_id=kp_util.sanatizenumber(?)\n");
		_app.finish();
	}

	@Override
	protected void dialogSection() {
		
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
        	String role = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            
            if (role == null || role.equals("")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            if (!("," + iAuthRoles + ",").contains("," + role + ",")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
        }
        
		iLanguageIdx = getLanguageIdx(cLanguages);

		print(
		"<diag revision=\"$Revision: 1.3 $\" name=\"XAMSequenceAddEdit.cap; " + resolve( "%SEQUENCE_NAME%" ) + " [" + resolve( "%SEQUENCE_ID%" ) + "]\" klantlogo=\"" + resolve( "%COMM_LOGO%" ) + "\" id=\"" + resolve( "%cddid%" ) + "\" debug=\"" + resolve( "%DD_DIAG_DEBUG%" ) + "\" css=\"" + resolve( "%%cmode%_CSS%" ) + "\" user=\"" + resolve( "%cusername%" ) + "\" base=\"" + resolve( "%DD_PUB_BASE_URL%" ) + "/\" sub_base=\"" + resolve( "%DD_SUB_NAME%" ) + "\">");
		 
		// The success block is printed only when FEEDBACK_OK resolves to non-empty text;
		// FEEDBACK_ERROR below works the same way, so both blocks can appear at once.
		if (( ! resolve( "%FEEDBACK_OK%" ).equals( "" ) )) {
			print(
		"<attrset>");
			print(
		"<attr id=\"FDBACK_OK\" fieldtype=\"label\" subtype=\"feedbackoktext\" fspan=\"2\" align=\"center\">");
			print(
		"<content>");
			print(
		"" + resolve( "%FEEDBACK_OK%" ) + "");
			print(
		"</content>");
			print(
		"</attr>");
			print(
		"</attrset>");
		}
		if (( ! resolve( "%FEEDBACK_ERROR%" ).equals( "" ) )) {
			print(
		"<attrset>");
			print(
		"<attr id=\"FDBACK_ERROR\" fieldtype=\"label\" subtype=\"feedbackerrortext\" fspan=\"2\" align=\"center\">");
			print(
		"<content>");
			print(
		"" + resolve( "%FEEDBACK_ERROR%" ) + "");
			print(
		"</content>");
			print(
		"</attr>");
			print(
		"</attrset>");
		}
		// Rows 0 to 2 of cTranslations serve as both the three headers and the labels of the three
		// fields below.
		print(
		"<header>");
		print(
		"" + cTranslations[ 0 ][ iLanguageIdx ] + "");
		print(
		"</header>");
		print(
		"<header>");
		print(
		"" + cTranslations[ 1 ][ iLanguageIdx ] + "");
		print(
		"</header>");
		print(
		"<header>");
		print(
		"" + cTranslations[ 2 ][ iLanguageIdx ] + "");
		print(
		"</header>");
		print(
		"<attrset>");
		// The ids SEQUENCE_NAME, SEQUENCE_CODE and JOB_COUNT are the names that submitSection
		// resolves to pass the entered values to the save call.
		print(
		"<attr id=\"SEQUENCE_NAME\" fieldtype=\"text\" label=\"" + cTranslations[ 0 ][ iLanguageIdx ] + "\" validate=\"length|1|100\">");
		print(
		"<content>");
		print(
		"" + resolve( "%SEQUENCE_NAME%" ) + "");
		print(
		"</content>");
		print(
		"</attr>");
		print(
		"</attrset>");
		print(
		"<attrset>");
		print(
		"<attr id=\"SEQUENCE_CODE\" fieldtype=\"text\" label=\"" + cTranslations[ 1 ][ iLanguageIdx ] + "\" validate=\"length|1|20|bok\">");
		print(
		"<content>");
		print(
		"" + resolve( "%SEQUENCE_CODE%" ) + "");
		print(
		"</content>");
		print(
		"</attr>");
		print(
		"</attrset>");
		print(
		"<attrset>");
		print(
		"<attr id=\"JOB_COUNT\" fieldtype=\"text\" label=\"" + cTranslations[ 2 ][ iLanguageIdx ] + "\" numeric=\"true\">");
		print(
		"<content>");
		print(
		"" + resolve( "%JOB_COUNT%" ) + "");
		print(
		"</content>");
		print(
		"</attr>");
		print(
		"</attrset>");
		print(
		"<attrset>");
		// CMD_SAVE is the only target submitSection acts on; any other target skips both the save
		// and the result mapping.
		print(
		"<attr id=\"CMD_SAVE\" class=\"btn-primary\" fieldtype=\"submit_button\" button_label=\"" + cTranslations[ 3 ][ iLanguageIdx ] + "\" fspan=\"1\" mode=\"" + resolve( "%BUTTON_MODE%" ) + "\">");
		print(
		"</attr>");
		print(
		"<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\"" + cTranslations[ 4 ][ iLanguageIdx ] + "\" fspan=\"1\" mode=\"" + resolve( "%BUTTON_MODE%" ) + "\">");
		print(
		"<content>");
		// The XML needs "&amp;" so that the link comes out with a plain "&".
		print(
		"" + resolve( "%DD_URL%" ) + "=endstream&amp;cmode=" + resolve( "%cmode%" ) + "");
		print(
		"</content>");
		print(
		"</attr>");
		// Hidden field that returns the id with the submit; when it is empty, submitSection takes
		// the branch that passes null as the id.
		print(
		"<attr id=\"P_SEQUENCE_ID\" fieldtype=\"hidden\">");
		print(
		"<content>");
		print(
		"" + resolve( "%P_SEQUENCE_ID%" ) + "");
		print(
		"</content>");
		print(
		"</attr>");
		print(
		"</attrset>");
		print(
		"</diag>");
	}

	@Override
	protected void submitSection() {
		
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
        	String role = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            
            if (role == null || role.equals("")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            if (!("," + iAuthRoles + ",").contains("," + role + ",")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
        }
        
		iLanguageIdx = getLanguageIdx(cLanguages);

		// An empty id means a new sequence: the procedure gets a literal null as its first
		// argument, so this branch binds five parameters and the other branch binds six.
		if (resolve( "%P_SEQUENCE_ID%" ).equals( "" )) {
			if (( "," + "CMD_SAVE" + "," ).contains( "," + getTarget() + "," )) {
				Sql _app;
				_app = newSql();
				_app.start();
				// The first OUT binding fills the "? =" return slot, so the procedure's return
				// value is written into P_SEQUENCE_ID, and the last "?" writes the status code
				// into P_RESULT.
				_app.addParameters( "P_SEQUENCE_ID", Sql.InOutType.OUT, Sql.SqlOutType.NUM );
				_app.append(
		"{ ? = call xam_sequences.sequence_addedit(\n");
				_app.append(
		"null,\n");
				_app.addParameters( resolve( "%SEQUENCE_NAME%", ESCAPING.NONE ), Sql.InOutType.IN );
				_app.append(
		"?,\n");
				_app.addParameters( resolve( "%SEQUENCE_CODE%", ESCAPING.NONE ), Sql.InOutType.IN );
				_app.append(
		"?,\n");
				_app.addParameters( resolve( "%JOB_COUNT%", ESCAPING.NONE ), Sql.InOutType.IN );
				_app.append(
		"kp_util.sanatizenumber(?),\n");
				_app.addParameters( "P_RESULT", Sql.InOutType.OUT, Sql.SqlOutType.NUM );
				_app.append(
		"?\n");
				_app.append(
		") }\n");
				_app.finish();
			}
		}
		else {
			if (( "," + "CMD_SAVE" + "," ).contains( "," + getTarget() + "," )) {
				Sql _app;
				_app = newSql();
				_app.start();
				_app.addParameters( "P_SEQUENCE_ID", Sql.InOutType.OUT, Sql.SqlOutType.NUM );
				_app.append(
		"{ ? = call xam_sequences.sequence_addedit(\n");
				// Here the existing id is bound and, like JOB_COUNT, is passed through
				// kp_util.sanatizenumber.
				_app.addParameters( resolve( "%P_SEQUENCE_ID%", ESCAPING.NONE ), Sql.InOutType.IN );
				_app.append(
		"kp_util.sanatizenumber(?),\n");
				_app.addParameters( resolve( "%SEQUENCE_NAME%", ESCAPING.NONE ), Sql.InOutType.IN );
				_app.append(
		"?,\n");
				_app.addParameters( resolve( "%SEQUENCE_CODE%", ESCAPING.NONE ), Sql.InOutType.IN );
				_app.append(
		"?,\n");
				_app.addParameters( resolve( "%JOB_COUNT%", ESCAPING.NONE ), Sql.InOutType.IN );
				_app.append(
		"kp_util.sanatizenumber(?),\n");
				_app.addParameters( "P_RESULT", Sql.InOutType.OUT, Sql.SqlOutType.NUM );
				_app.append(
		"?\n");
				_app.append(
		") }\n");
				_app.finish();
			}
		}
		// Turns the numeric P_RESULT into a target name, so 0 gives "RES_0" and 3 gives "RES_3",
		// which the checks below map to redirects; the Assign is given RES_1 as its default.
		if (( "," + "CMD_SAVE" + "," ).contains( "," + getTarget() + "," )) {
			Assign _assign;
			_assign = newAssign();
			_assign.setDefault( "RES_" + "1" );
			_assign.start();
			_assign.assign( "target", "RES_" + resolve( "%P_RESULT%", ESCAPING.NONE ) + "" );
			_assign.finish();
		}
		// RES_0 leaves the dialog for endstream and carries the success text from row 5.
		if (( "," + "RES_" + "0" + "," ).contains( "," + getTarget() + "," )) {
			Redirect _redirect;
			_redirect = newRedirect();
			_redirect.start();
			_redirect.append(
			"cddid=endstream&cmode=" + resolve( "%cmode%", ESCAPING.URL ) + "&FEEDBACKOK=" + cTranslations[ 5 ][ iLanguageIdx ] + "" );
			_redirect.finish();
			return;
		}
		// RES_1 reloads this same dialog with the error text from row 6 and the sequence id, so
		// the user stays on the form.
		if (( "," + "RES_" + "1" + "," ).contains( "," + getTarget() + "," )) {
			Redirect _redirect;
			_redirect = newRedirect();
			_redirect.start();
			_redirect.append(
			"cddid=" + resolve( "%cddid%", ESCAPING.URL ) + "&cmode=" + resolve( "%cmode%", ESCAPING.URL ) + "&FEEDBACK_ERROR=" + cTranslations[ 6 ][ iLanguageIdx ] + "&P_sequence_id=" + resolve( "%P_sequence_id%", ESCAPING.URL ) + "" );
			_redirect.finish();
			return;
		}
		// RES_3 does the same with row 7; a result such as 2 matches none of the three checks and
		// no redirect is built.
		if (( "," + "RES_" + "3" + "," ).contains( "," + getTarget() + "," )) {
			Redirect _redirect;
			_redirect = newRedirect();
			_redirect.start();
			_redirect.append(
			"cddid=" + resolve( "%cddid%", ESCAPING.URL ) + "&cmode=" + resolve( "%cmode%", ESCAPING.URL ) + "&FEEDBACK_ERROR=" + cTranslations[ 7 ][ iLanguageIdx ] + "&P_sequence_id=" + resolve( "%P_sequence_id%", ESCAPING.URL ) + "" );
			_redirect.finish();
			return;
		}
	}

	/**
	 * Entry i names the language of column i in cTranslations; the null entry lines up with column
	 * 0, which holds the message key.
	 */
	private static final String[] cLanguages = { null, "nl", "en" };
	/**
	 * Rows are addressed by number: 0 to 2 are field labels, 3 and 4 are buttons, 5 is the success
	 * text, and 6 and 7 are the errors for result codes 1 and 3.
	 */
	private static final String[][] cTranslations = {{ "XAMSequenceName.sn","Sequence","Sequence" }
	,{ "XAMSequenceCode.sn","Code","Code" }
	,{ "XAMJobCount.sn","Aantal stappen","Job count" }
	,{ "Save.cmd","Opslaan","Save" }
	,{ "Cancel.cmd","Annuleer","Cancel" }
	,{ "XAMSuccess.msg","XAMSuccess.msg","XAMSuccess.msg" }
	,{ "XAMError1.msg","XAMError1.msg","XAMError1.msg" }
	,{ "XAMError3.msg","XAMError3.msg","XAMError3.msg" }};
}
