/*
 * Asks for confirmation before marking one job definition as deleted, and only the roles admin and
 * sysadm may use it. loadSection loads the xam_jobdef row named by P_JOBDEF_ID so that
 * dialogSection can show its JOB_NAME. The page carries the id on as a hidden field and offers a
 * delete submit button and a back link. submitSection flags the row when the delete target was
 * used, then sends the user to endstream whatever the target was.
 */
package nl.evlavel.chyapp.chy.xam;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

public class jobdef_delete extends Dialog {

	private int iLanguageIdx;
	private String iAuthRoles;
	private static Logger log4j = Log4jUtil.createLogger();

	@Override
	protected void initialize() {
		setLegacyMode(false);
		// Only admin and sysadm pass the comma-wrapped role check at the top of each section, so a
		// role such as "adm" does not match.
		setAnnotation("role","admin,sysadm");
	}

	@Override
	protected void loadSection() {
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
		// select * exposes every column of the job definition, including JOB_NAME and PATH, which
		// the dialog title uses. The id passes through kp_util.sanatizenumber before the
		// comparison.
		Sql lSql1 = newSql();
		lSql1.start();
		lSql1.append("select *\n");
		lSql1.append("from xam_jobdef\n");
		lSql1.addParameters(resolve("%P_JOBDEF_ID%", Dialog.ESCAPING.NONE),Sql.InOutType.IN);
		lSql1.append("where jobdef_id=kp_util.sanatizenumber(?)\n");
		lSql1.finish();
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
		print("<diag revision=\"$Revision: 1.3 $\" name=\"" + resolve("%JOB_NAME%") + " " + resolve("%PATH%") + "\" klantlogo=\"" + resolve("%COMM_LOGO%") + "\" id=\"" + resolve("%cddid%") + "\" debug=\"" + resolve("%DD_DIAG_DEBUG%") + "\" css=\"" + resolve("%%cmode%_CSS%") + "\" user=\"" + resolve("%cusername%") + "\" base=\"" + resolve("%DD_PUB_BASE_URL%") + "/\" sub_base=\"" + resolve("%DD_SUB_NAME%") + "\">");
		print("<attrset>");
		print("<attr fieldtype=\"labelfield\">");
		print("<content>");
		print("" + cTranslations[0][iLanguageIdx] + "");
		print("</content>");
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		print("<attr id=\"JOB_NAME\" fieldtype=\"labelfield\" label=\"" + cTranslations[1][iLanguageIdx] + "\">");
		print("<content>");
		print("" + resolve("%JOB_NAME%") + "");
		print("</content>");
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		// The submit button's id "delete" is the target that submitSection acts on; the No button
		// is a plain link to endstream with the current cmode.
		print("<attr id=\"delete\" class=\"btn-primary\" fieldtype=\"submit_button\" button_label=\"" + cTranslations[2][iLanguageIdx] + "\" fspan=\"1\" mode=\"" + resolve("%BUTTON_MODE%") + "\">");
		print("</attr>");
		print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\"" + cTranslations[3][iLanguageIdx] + "\" fspan=\"1\" mode=\"bottom\">");
		print("<content>");
		print("" + resolve("%DD_URL%") + "=endstream&amp;cmode=" + resolve("%cmode%") + "");
		print("</content>");
		print("</attr>");
		// This hidden field carries P_JOBDEF_ID into the submit request, where the update binds
		// it.
		print("<attr id=\"P_JOBDEF_ID\" fieldtype=\"hidden\"><content>" + resolve("%P_JOBDEF_ID%") + "</content></attr>");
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
		// The row is kept and only flagged with deleted = 1; any other target changes nothing.
		if (",delete,".contains("," + getTarget() + ",")) {
			Sql lSql16 = newSql();
			lSql16.start();
			lSql16.append("update xam_jobdef\n");
			lSql16.append("set deleted = 1\n");
			lSql16.addParameters(resolve("%P_JOBDEF_ID%", Dialog.ESCAPING.NONE),Sql.InOutType.IN);
			lSql16.append("where JOBDEF_ID =  kp_util.sanatizenumber(?)\n");
			lSql16.finish();
		}
		// This redirect runs for every target, so both a confirmed delete and any other submit end
		// at endstream with the current cmode.
		Redirect lRedirect17 = newRedirect();
		lRedirect17.start();
		lRedirect17.append("cddid=endstream&cmode=" + resolve("%cmode%", Dialog.ESCAPING.URL) + "");
		lRedirect17.finish();
		return;
	}

	/**
	 * Index 0 is null; the translation columns follow this order, and the first column holds the
	 * text key.
	 */
	static final private String[] cLanguages = new String[]{null,
		"nl",
		"en"};
	static final private String[][] cTranslations = new String[][]{
		{"JobDeleteConfirm.lbl",
			"JobDeleteConfirm.lbl",
			"JobDeleteConfirm.lbl"},
		{"JOB_NAME.lbl",
			"JOB_NAME.lbl",
			"JOB_NAME.lbl"},
		{"Yes.cmd",
			"Ja",
			"Yes"},
		{"No.cmd",
			"Nee",
			"No"}};
}
