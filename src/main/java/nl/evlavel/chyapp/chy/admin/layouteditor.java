/*
 * Runs a layout editor dialog that either shows an editor control or returns a stored layout file,
 * and saves edited layouts to disk and to the database. Every section first checks the caller's
 * role against the role annotation from initialize. loadSection copies LAYOUT and P_CONTEXT_ID
 * through Assign components and, when loadlayout is true, reads layout-<id>.xml from LAYOUTPATH
 * into XMLCONTENT. dialogSection then prints that content raw, or else the editor markup. For the
 * save target, submitSection writes XMLCONTENT to the same file and records the file name on the
 * xam_context row.
 */
package nl.evlavel.chyapp.chy.admin;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.evlavel.cheyenne.engine.components.XML;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

public class layouteditor extends Dialog {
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
		Assign layoutAssign= newAssign();
		// LAYOUT is set from its own resolved raw value, with default.xml given to the component
		// as its default.
		layoutAssign.setDefault("default.xml");
		layoutAssign.start();
		layoutAssign.assign("LAYOUT",""+resolve("%LAYOUT%",ESCAPING.NONE)+"");
		layoutAssign.finish();
		Assign contextAssign= newAssign();
		contextAssign.start();
		contextAssign.assign("P_CONTEXT_ID",""+resolve("%P_CONTEXT_ID%",ESCAPING.NONE)+"");
		contextAssign.finish();
		// Only the exact string true turns on file loading. The same test in dialogSection decides
		// whether XMLCONTENT is printed, so the two tests must stay in step.
		if (resolve("%loadlayout%").equals("true")) {
			XML layoutXml= newXML();
			layoutXml.setAction("read");
			layoutXml.setId("XMLCONTENT");
			// The URI joins LAYOUTPATH with the context id reduced by fileNamePart. For example,
			// LAYOUTPATH /data and id 12 give file:/data/layout-12.xml.
			layoutXml.setUri(
				"file:"+resolve("%LAYOUTPATH%",ESCAPING.NONE)+"/layout-"
				+fileNamePart(resolve("%P_CONTEXT_ID%",ESCAPING.NONE))+".xml"
			);
			layoutXml.start();
			layoutXml.finish();
		}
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
		if (resolve("%loadlayout%").equals("true")) {
			// XMLCONTENT is printed with ESCAPING.NONE, so the stored layout reaches the client as
			// markup in place of the diag wrapper.
			print(""+resolve("%XMLCONTENT%",ESCAPING.NONE)+"");
		} else {
			print("<diag revision=\"$Revision: 1.2 $\" name=\"Layouteditor: "+resolve("%LAYOUT%")+"\" klantlogo=\""+resolve("%COMM_LOGO%")+"\" id=\""+resolve("%cddid%")+"\" debug=\""+resolve("%DD_DIAG_DEBUG%")+"\" css=\""+resolve("%%cmode%_CSS%")+"\" user=\""+resolve("%cusername%")+"\" base=\""+resolve("%DD_PUB_BASE_URL%")+"/\" sub_base=\""+resolve("%DD_SUB_NAME%")+"\">");
			print("<attrset>");
			print("<attr fieldtype=\"layouteditor\" id=\"layouteditor\" layout=\"layout/"+resolve("%LAYOUT%")+"\" contextid=\""+resolve("%P_CONTEXT_ID%")+"\">");
			print("</attr>");
			print("</attrset>");
			print("</diag>");
		}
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
		// Comma padding limits this to a target of exactly save; the same test guards the database
		// update below.
		if (",save,".contains(","+getTarget()+",")) {
			XML layoutWrite= newXML();
			layoutWrite.setAction("write");
			// This is the same path that loadSection reads, so a saved layout is what the next
			// load with loadlayout true returns.
			layoutWrite.setUri(
				"file:"+resolve("%LAYOUTPATH%",ESCAPING.NONE)+"/layout-"
				+fileNamePart(resolve("%P_CONTEXT_ID%",ESCAPING.NONE))+".xml"
			);
			layoutWrite.start();
			layoutWrite.append(""+resolve("%XMLCONTENT%",ESCAPING.NONE)+"");
			layoutWrite.finish();
		}
		if (",save,".contains(","+getTarget()+",")) {
			Sql contextSql= newSql();
			contextSql.start();
			// Both placeholders bind P_CONTEXT_ID in order. The first completes the stored file
			// name, and the second goes through kp_util.sanatizenumber in the WHERE clause.
			contextSql.addParameters(
				resolve("%P_CONTEXT_ID%",ESCAPING.NONE),
				Sql.InOutType.IN
			);
			contextSql.addParameters(
				resolve("%P_CONTEXT_ID%",ESCAPING.NONE),
				Sql.InOutType.IN
			);
			contextSql.append(
			  "UPDATE xam_context SET layout = 'layout-' || ? || '.xml' WHERE context_id = kp_util.sanatizenumber(?)\n"
			);
			contextSql.finish();
		}
	}

	/**
	 * Keeps only the last path segment of the id and drops percent signs. For example, a\b/c%1
	 * becomes a/b/c%1, then c%1, then c1. With no slash, lastIndexOf gives -1, so the whole string
	 * is kept. Null is returned as is.
	 */
	private static String fileNamePart(String id) {
		if (id == null) {
			return id;
		}
		String lId = id.replace('\\', '/');
		lId = lId.substring(lId.lastIndexOf('/') + 1);
		return lId.replace("%", "");
	}

	private static final String[] cLanguages={
		null,
		"nl",
		"en"
	};
	private static final String[][] cTranslations={
	};
}
