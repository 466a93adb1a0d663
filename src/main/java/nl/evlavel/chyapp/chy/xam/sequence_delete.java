/*
 * Asks for confirmation and then flags one xam_sequence row as deleted, limited to the admin and
 * sysadm roles. loadSection reads the row selected by P_SEQUENCE_ID, dialogSection prints a
 * confirm page with the name, a Yes submit button and a No link, and submitSection flags the row
 * when the target is "delete". The id travels from the page to the submit in a hidden field. Each
 * section repeats the same comma-delimited role check before its work.
 */
package nl.evlavel.chyapp.chy.xam;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

public class sequence_delete extends Dialog {

	/**
	 * Column of cTranslations to print, recomputed at the start of each section.
	 */
	private int iLanguageIdx;
	private String iAuthRoles;
	private static Logger log4j = Log4jUtil.createLogger();

	@Override
	protected void initialize() {
		setLegacyMode(false);
		// All three sections read this list back through getAnnotation, so changing it here
		// changes access everywhere in the dialog.
		setAnnotation("role", "admin,sysadm");
	
	}

	@Override
	protected void loadSection() {
	
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
        	String role = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            
            if (role == null || role.equals("")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            // Comma-wrapping makes the test match whole entries: "sysadm" passes through
            // ",sysadm,", while "sys" does not.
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
		// Bound unescaped and narrowed by kp_util.sanatizenumber in the SQL; bindings are
		// positional, so this call must come before its "?".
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
		"<diag revision=\"$Revision: 1.3 $\" name=\"" + resolve( "%SEQUENCE_NAME%" ) + " " + resolve( "%PATH%" ) + "\" klantlogo=\"" + resolve( "%COMM_LOGO%" ) + "\" id=\"" + resolve( "%cddid%" ) + "\" debug=\"" + resolve( "%DD_DIAG_DEBUG%" ) + "\" css=\"" + resolve( "%%cmode%_CSS%" ) + "\" user=\"" + resolve( "%cusername%" ) + "\" base=\"" + resolve( "%DD_PUB_BASE_URL%" ) + "/\" sub_base=\"" + resolve( "%DD_SUB_NAME%" ) + "\">");
		print(
		"<attrset>");
		print(
		"<attr fieldtype=\"labelfield\">");
		print(
		"<content>");
		print(
		"" + cTranslations[ 0 ][ iLanguageIdx ] + "");
		print(
		"</content>");
		print(
		"</attr>");
		print(
		"</attrset>");
		print(
		"<attrset>");
		print(
		"<attr id=\"SEQUENCE_NAME\" fieldtype=\"labelfield\" label=\"" + cTranslations[ 1 ][ iLanguageIdx ] + "\">");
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
		// The id "delete" is the target that submitSection tests for, and this is the only submit
		// button on the page.
		print(
		"<attr id=\"delete\" class=\"btn-primary\" fieldtype=\"submit_button\" button_label=\"" + cTranslations[ 2 ][ iLanguageIdx ] + "\" fspan=\"1\" mode=\"" + resolve( "%BUTTON_MODE%" ) + "\">");
		print(
		"</attr>");
		// No is a link back to endstream rather than a submit button.
		print(
		"<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\"" + cTranslations[ 3 ][ iLanguageIdx ] + "\" fspan=\"1\" mode=\"bottom\">");
		print(
		"<content>");
		print(
		"" + resolve( "%DD_URL%" ) + "=endstream&amp;cmode=" + resolve( "%cmode%" ) + "");
		print(
		"</content>");
		print(
		"</attr>");
		// Hidden id returned with the submit so that the update can find the row.
		print("<attr id=\"P_SEQUENCE_ID\" fieldtype=\"hidden\"><content>" + resolve( "%P_SEQUENCE_ID%" ) + "</content></attr>");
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

		// The row is only flagged with deleted = 1, not removed; a null target becomes ",null,"
		// and fails the whole-entry test, so the update is skipped.
		if (( "," + "delete" + "," ).contains( "," + getTarget() + "," )) {
			Sql _app;
			_app = newSql();
			_app.start();
			_app.append(
		"update xam_sequence\n");
			_app.append(
		"set deleted = 1\n");
			_app.addParameters( resolve( "%P_SEQUENCE_ID%", ESCAPING.NONE ), Sql.InOutType.IN );
			_app.append(
		"where SEQUENCE_ID =  kp_util.sanatizenumber(?)\n");
			_app.finish();
		}
		// The redirect runs for every target, including when no update ran, and always goes to
		// endstream with the current cmode.
		Redirect _redirect;
		_redirect = newRedirect();
		_redirect.start();
		_redirect.append(
		"cddid=endstream&cmode=" + resolve( "%cmode%", ESCAPING.URL ) + "" );
		_redirect.finish();
	}

	/**
	 * Position i matches column i of cTranslations; null lines up with the key column.
	 */
	private static final String[] cLanguages = { null, "nl", "en" };
	/**
	 * Row 0 is the confirm text, row 1 the name label, and rows 2 and 3 the Yes and No buttons.
	 */
	private static final String[][] cTranslations = {{ "SequenceDeleteConfirm.lbl","SequenceDeleteConfirm.lbl","SequenceDeleteConfirm.lbl" }
	,{ "SEQUENCE_NAME.lbl","SEQUENCE_NAME.lbl","SEQUENCE_NAME.lbl" }
	,{ "Yes.cmd","Ja","Yes" }
	,{ "No.cmd","Nee","No" }};
}
