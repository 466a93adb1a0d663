/*
 * Resets the return-link state held in the session. loadSection checks the role and sets
 * S_RETURN_LINK and S_RETURN_LABEL to "DUMMY" and S_RETURN_NAV_ID to "0". dialogSection prints an
 * empty dialog, and submitSection only checks the role.
 */
package nl.evlavel.chyapp.chy.xam;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

public class resetReturnLink extends Dialog {
	
	private int iLanguageIdx;
	private String iAuthRoles;
	private static Logger log4j = Log4jUtil.createLogger();
	
	protected void initialize() {
		setLegacyMode(false);
	}

	protected void loadSection() {
		// Same role check as in the other sections: the active role must appear as a whole name in
		// the comma-separated annotation list.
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
			Assign lAssign27 = newAssign();
	        // Session scope makes these values outlive this dialog.
	        lAssign27.setScope("session");
			lAssign27.start();
			lAssign27.assign("S_RETURN_LINK", "DUMMY");
			lAssign27.assign("S_RETURN_LABEL", "DUMMY");
			lAssign27.assign("S_RETURN_NAV_ID", "0");
			lAssign27.finish();
			/* ASSIGN END */
		}		
	}
	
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
		//DIALOG BEGIN
		print("<diag " +
			  "revision=\"$Revision: 1.1 $\" "+
			  "name=\"" + "" + "\" "+
			  "id=\"" + resolve("%cddid%") + "\" "+
			  "debug=\"" + resolve("%DD_DIAG_DEBUG%") + "\" "+
			  "css=\"" + resolve("%%cmode%_CSS%") + "\" "+
			  "user=\"" + resolve("%cusername%") + "\" "+
			  "base=\"" + resolve("%DD_PUB_BASE_URL%") + "/\" "+
			  "sub_base=\"" + resolve("%DD_SUB_NAME%") + "\">");
		//DIALOG END	
		print("</diag>");
	}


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

		// No data is written on submit; only the role check and the language index run.
		iLanguageIdx = getLanguageIdx(cLanguages);
	}

	private static final String[] cLanguages = new String[] { null, "nl", "en" };
	/**
	 * Empty table, so no translation lookups happen in this dialog.
	 */
	private static final String[][] cTranslations = new String[][] {  };
}
