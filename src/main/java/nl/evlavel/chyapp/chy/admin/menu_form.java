/*
 * Builds a navigation bar for form administration after checking, in each of the three sections,
 * the caller's role against the role annotation. dialogSection prints one diag holding a navbar.
 * Its context list item always appears, and its four further items appear only for the sysadm
 * role. Item labels come from cTranslations, picked by the language index computed just before.
 */
package nl.evlavel.chyapp.chy.admin;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

public class menu_form extends Dialog {
	private static Logger log4j = Log4jUtil.createLogger();

	private int iLanguageIdx;
	private String iAuthRoles;

	protected void initialize() {
		setLegacyMode(false);
		setAnnotation("role", "sysadm,admin,beheerder");
	}

	protected void loadSection() {
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if ((lRole == null) || lRole.equals("")) {
				throw new CheyenneAuthorizationException(
						"Unauthorized for this dialogue. No active role found...");
			} else {
				if (!(","+iAuthRoles+",").contains(","+lRole+",")) {
					throw new CheyenneAuthorizationException(
						"Unauthorized for this dialogue");
				}
			}
		}
		iLanguageIdx=getLanguageIdx(cLanguages);
	}

	protected void dialogSection() {
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if ((lRole == null) || lRole.equals("")) {
				throw new CheyenneAuthorizationException(
						"Unauthorized for this dialogue. No active role found...");
			} else {
				if (!(","+iAuthRoles+",").contains(","+lRole+",")) {
					throw new CheyenneAuthorizationException(
						"Unauthorized for this dialogue");
				}
			}
		}
		iLanguageIdx=getLanguageIdx(cLanguages);
		print("<diag revision=\"$Revision: 1.3 $\" name=\"\" id=\""+resolve("%cddid%")+"\" debug=\""+resolve("%DD_DIAG_DEBUG%")+"\" css=\""+resolve("%%cmode%_CSS%")+"\" user=\""+resolve("%cusername%")+"\" base=\""+resolve("%DD_PUB_BASE_URL%")+"/\" sub_base=\""+resolve("%DD_SUB_NAME%")+"\">");
		print("<attrset>");
		print("<attr fieldtype=\"navbar\">");
		// The label is row 0 at column iLanguageIdx: index 1 gives contexts, while index 2 finds
		// an empty cell and prints a blank label.
		print("<item id=\"xam.context_list\" target=\"kpwindowb2\" url=\""+resolve("%DD_URL%")+"=xam.context_list\" label=\""+cTranslations[0][iLanguageIdx]+"\" class=\"active\">");
		print("</item>");
		// Unlike the section guard, this shows the item only when the role is exactly sysadm.
		// Roles admin and beheerder pass the guard but see only the context list item.
		if ((",sysadm,").contains(","+getRole()+",")) {
			print("<item id=\"xam.queries\" target=\"kpwindowb2\" url=\""+resolve("%DD_URL%")+"=xam.queries\" label=\""+cTranslations[1][iLanguageIdx]+"\" role=\"sysadm\">");
			print("</item>");
		}
		if ((",sysadm,").contains(","+getRole()+",")) {
			print("<item id=\"xam.sequence_list\" target=\"kpwindowb2\" url=\""+resolve("%DD_URL%")+"=xam.sequence_list\" label=\""+cTranslations[2][iLanguageIdx]+"\" role=\"sysadm\">");
			print("</item>");
		}
		if ((",sysadm,").contains(","+getRole()+",")) {
			print("<item id=\"xam.jobdef_list\" target=\"kpwindowb2\" url=\""+resolve("%DD_URL%")+"=xam.jobdef_list\" label=\""+cTranslations[3][iLanguageIdx]+"\" role=\"sysadm\">");
			print("</item>");
		}
		if ((",sysadm,").contains(","+getRole()+",")) {
			print("<item id=\"xam.docstructure\" target=\"kpwindowb2\" url=\""+resolve("%DD_URL%")+"=xam.docstructure\" label=\""+cTranslations[4][iLanguageIdx]+"\" role=\"sysadm\">");
			print("</item>");
		}
		print("</attr>");
		print("</attrset>");
		print("</diag>");
	}

	protected void submitSection() {
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if ((lRole == null) || lRole.equals("")) {
				throw new CheyenneAuthorizationException(
						"Unauthorized for this dialogue. No active role found...");
			} else {
				if (!(","+iAuthRoles+",").contains(","+lRole+",")) {
					throw new CheyenneAuthorizationException(
						"Unauthorized for this dialogue");
				}
			}
		}
		iLanguageIdx=getLanguageIdx(cLanguages);
	}

	private static final String[] cLanguages={
		null,
		"nl",
		"en"
	};
	/**
	 * Each row is one label, and its columns follow the positions of cLanguages. Column 0,
	 * opposite the null entry, holds a .lbl key name; columns 1 and 2 sit opposite nl and en.
	 */
	private static final String[][] cTranslations={
		{
			"mnuFormList.lbl",
			"contexts",
			""
		},
		{
			"mnuQueries.lbl",
			"queries",
			""
		},
		{
			"mnuSequence.lbl",
			"sequences",
			""
		},
		{
			"mnuJobs.lbl",
			"job List",
			""
		},
		{
			"mnuDocStructure.lbl",
			"Documenten structuur",
			"Document structure"
		}
	};
}
