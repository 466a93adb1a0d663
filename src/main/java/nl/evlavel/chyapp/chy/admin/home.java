/*
 * Guards an administration home dialog by role and emits one empty diag element. Each of the three
 * sections, loadSection, dialogSection and submitSection, first repeats the same role check
 * against the role annotation set in initialize, then looks up the language index. Only
 * dialogSection writes output: a single diag element whose attributes come from resolved
 * variables.
 */
package nl.evlavel.chyapp.chy.admin;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

public class home extends Dialog {
	private static Logger log4j = Log4jUtil.createLogger();

	/**
	 * Position returned by getLanguageIdx(cLanguages), recomputed at the start of every section.
	 */
	private int iLanguageIdx;
	private String iAuthRoles;

	protected void initialize() {
		setLegacyMode(false);
		// The annotation is a comma-separated role list that every section reads back before doing
		// anything else.
		setAnnotation("role", "admin,sysadm,beheerder");
	}

	protected void loadSection() {
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			// An absent or empty role fails with its own message before the list match is tried.
			if ((lRole == null) || lRole.equals("")) {
				throw new CheyenneAuthorizationException(
						"Unauthorized for this dialogue. No active role found...");
			} else {
				// Padding both sides with commas makes this an exact list-member match. With role
				// sysadm, the text ,admin,sysadm,beheerder, contains ,sysadm, and passes; a role
				// adm looks for ,adm, and throws.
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
		// Attribute values come from resolve with its default escaping, and base always gets a
		// slash appended after DD_PUB_BASE_URL.
		print("<diag revision=\"$Revision: 1.2 $\" name=\"\" id=\""+resolve("%cddid%")+"\" debug=\""+resolve("%DD_DIAG_DEBUG%")+"\" css=\""+resolve("%%cmode%_CSS%")+"\" user=\""+resolve("%cusername%")+"\" base=\""+resolve("%DD_PUB_BASE_URL%")+"/\" sub_base=\""+resolve("%DD_SUB_NAME%")+"\">");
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
	private static final String[][] cTranslations={
	};
}
