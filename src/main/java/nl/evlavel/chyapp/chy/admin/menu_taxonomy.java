/*
 * Builds an admin menu of link buttons: four fixed ones, then one for each searchable taxonomy
 * type. Every section first checks the caller's role against the admin,beheerder annotation.
 * loadSection runs a query registered under the id list. dialogSection loops over that result, so
 * the query must have run before the loop, and each row's TXNT_CODE and TXNT_NAME fill one button.
 */
package nl.evlavel.chyapp.chy.admin;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

public class menu_taxonomy extends Dialog {
	private static Logger log4j = Log4jUtil.createLogger();

	private int iLanguageIdx;
	private String iAuthRoles;

	protected void initialize() {
		setLegacyMode(false);
		// sysadm is not in this list, so a sysadm role is refused by every section of this dialog.
		setAnnotation("role", "admin,beheerder");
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
		Sql listSql= newSql();
		// The id list is the name the Loop in dialogSection passes to setOver.
		listSql.setId("list");
		listSql.start();
		listSql.append("select\n");
		listSql.append("txnt_id,\n");
		listSql.append("txnt_name,\n");
		listSql.append("txnt_desc,\n");
		listSql.append("txnt_code\n");
		listSql.append("from gen_taxonomy_type\n");
		// Only taxonomy types with txnt_searchable = 1 get a button, and order by 2 sorts on
		// txnt_name, the second selected column.
		listSql.append("where txnt_searchable = 1\n");
		listSql.append("order by 2\n");
		listSql.finish();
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
		print("<diag revision=\"$Revision: 1.2 $\" name=\"Menu\" id=\""+resolve("%cddid%")+"\" debug=\""+resolve("%DD_DIAG_DEBUG%")+"\" css=\""+resolve("%%cmode%_CSS%")+"\" user=\""+resolve("%cusername%")+"\" base=\""+resolve("%DD_PUB_BASE_URL%")+"/\" sub_base=\""+resolve("%DD_SUB_NAME%")+"\">");
		print("<attrset>");
		// Each fixed button is its own attrset holding a hard_url_button. Its content is DD_URL
		// followed by = and a dialog name, opened in kpwindowb2.
		print("<attr fieldtype=\"hard_url_button\" id=\"sector\" button_label=\""+cTranslations[0][iLanguageIdx]+"\" fspan=\"1\">");
		print("<content target=\"kpwindowb2\">");
		print(""+resolve("%DD_URL%")+"=admin.sectorlist");
		print("</content>");
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		print("<attr fieldtype=\"hard_url_button\" id=\"fonds\" button_label=\""+cTranslations[1][iLanguageIdx]+"\" fspan=\"1\">");
		print("<content target=\"kpwindowb2\">");
		print(""+resolve("%DD_URL%")+"=admin.faselist");
		print("</content>");
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		print("<attr fieldtype=\"hard_url_button\" id=\"fonds\" button_label=\""+cTranslations[2][iLanguageIdx]+"\" fspan=\"1\">");
		print("<content target=\"kpwindowb2\">");
		print(""+resolve("%DD_URL%")+"=admin.doctypelist");
		print("</content>");
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		print("<attr fieldtype=\"hard_url_button\" id=\"fonds\" button_label=\""+cTranslations[3][iLanguageIdx]+"\" fspan=\"1\">");
		print("<content target=\"kpwindowb2\">");
		print(""+resolve("%DD_URL%")+"=fonds.list");
		print("</content>");
		print("</attr>");
		print("</attrset>");
		Loop taxonomyLoop= newLoop();
		taxonomyLoop.setOver("list");
		taxonomyLoop.start();
		// Each pass prints one button from the current row's TXNT_CODE and TXNT_NAME. An empty
		// result prints no taxonomy buttons, leaving only the four fixed ones.
		while (taxonomyLoop.isTrue()) {
			print("<attrset>");
			print("<attr fieldtype=\"hard_url_button\" id=\""+resolve("%TXNT_CODE%")+"\" button_label=\""+resolve("%TXNT_NAME%")+"\" fspan=\"1\">");
			print("<content target=\"kpwindowb2\">");
			// The ampersand is written as &amp; because the link sits inside XML content.
			// P_TXNT_CODE carries the row's code to admin.taxonomylist.
			print(""+resolve("%DD_URL%")+"=admin.taxonomylist&amp;P_TXNT_CODE="+resolve("%TXNT_CODE%")+"");
			print("</content>");
			print("</attr>");
			print("</attrset>");
		}
		// The loop component is finished before the closing diag tag is printed.
		taxonomyLoop.finish();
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
	 * Every column of each row holds the same .lbl text, so the button labels do not change with
	 * the language index.
	 */
	private static final String[][] cTranslations={
		{
			"Sector.lbl",
			"Sector.lbl",
			"Sector.lbl"
		},
		{
			"Fase.lbl",
			"Fase.lbl",
			"Fase.lbl"
		},
		{
			"Doctype.lbl",
			"Doctype.lbl",
			"Doctype.lbl"
		},
		{
			"Fonds.lbl",
			"Fonds.lbl",
			"Fonds.lbl"
		}
	};
}
