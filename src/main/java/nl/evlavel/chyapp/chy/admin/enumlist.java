/*
 * Renders an admin list of the values of one enumeration type and saves their edited sort orders.
 * The framework calls loadSection, dialogSection and submitSection, and each repeats the same role
 * check against the "role" annotation. loadSection resolves the enum type code from the request or
 * the session and registers queries, two of them under the ids "list" and "lang". dialogSection
 * reads those ids to print XML: a language navbar, a search box, a table with a sort field plus
 * edit and delete links per value, and add and save buttons. submitSection writes back sort orders
 * when the save target is used, and for its listed targets redirects to the dialog carrying the
 * search text.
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

public class enumlist
	extends Dialog
{

	/**
	 * Column index into cTranslations for the current language, recomputed at the start of every
	 * section before any label lookup.
	 */
	private int iLanguageIdx;

	/**
	 * Comma-separated role names from the "role" annotation, read again in each section rather
	 * than cached across them.
	 */
	private String iAuthRoles;

	private static Logger log4j = Log4jUtil.createLogger();


	/**
	 * Sets the role annotation that all three sections check, so editing this string changes which
	 * roles may open, view and submit the dialog.
	 */
	protected void initialize()
	{
		setLegacyMode(false);

		setAnnotation("role", "admin,beheerder,sysadm");
	}

	protected void loadSection()
	{
		iAuthRoles = getAnnotation("role");
		// Both sides are padded with commas so only whole names match. Role "admin" gives
		// ",admin," inside ",admin,beheerder,sysadm," and passes, while "adm" gives ",adm," which
		// is not found and throws. A null or empty role throws first, and a null annotation skips
		// the whole check.
		if (iAuthRoles != null)
		{
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);

			if (lRole == null || lRole.equals(""))
			{
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			}

			if (!(("," + iAuthRoles + ",").contains("," + lRole + ",")))
			{
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}

        // The index selects a column of cTranslations, which lines up with the positions in
        // cLanguages: null at 0, "nl" at 1, "en" at 2.
        iLanguageIdx = getLanguageIdx(cLanguages);

        //if the enum type code is given, remember it in the session; otherwise take it from the session.
        if (! resolve("%P_ENUM_TYPE_CODE%").equals("")) {
            Assign lAssign1 = newAssign();
            lAssign1.start();
            lAssign1.assign("P_ENUM_TYPE_CODE", "" + resolve("%P_ENUM_TYPE_CODE%", Dialog.ESCAPING.NONE) + "");
            lAssign1.finish();

            Assign lAssign2 = newAssign();
            lAssign2.setScope("session");
            lAssign2.start();
            lAssign2.assign("ctxP_ENUM_TYPE_CODE", "" + resolve("%P_ENUM_TYPE_CODE%", Dialog.ESCAPING.NONE) + "");
            lAssign2.finish();
        } else {
           Assign lAssign3 = newAssign();
           lAssign3.start();
           lAssign3.assign("P_ENUM_TYPE_CODE", "" + resolve("%ctxP_ENUM_TYPE_CODE%", Dialog.ESCAPING.NONE) + "");
           lAssign3.finish();
        }

        // Loads the gen_enum_type row for the resolved code, bound as a parameter instead of being
        // pasted into the SQL text.
        Sql lSql4 = newSql();
        lSql4.start();
        lSql4.append("select *\n");
        lSql4.append("from gen_enum_type enum_type\n");
        lSql4.addParameters(resolve("%P_ENUM_TYPE_CODE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql4.append("where ENUM_TYPE_CODE=?\n");
        lSql4.finish();

        Assign lAssign5 = newAssign();
        lAssign5.start();
        lAssign5.assign("P_SEARCH", "" + resolve("%P_SEARCH%", Dialog.ESCAPING.NONE) + "");
        lAssign5.finish();

        // P_LANG is assigned with the session language clanguage given as its default.
        Assign lAssign6 = newAssign();
        lAssign6.setDefault("" + resolve("%clanguage%", Dialog.ESCAPING.NONE) + "");
        lAssign6.start();
        lAssign6.assign("P_LANG", "" + resolve("%P_LANG%", Dialog.ESCAPING.NONE) + "");
        lAssign6.finish();
        // The three parameters must stay in this order (type code, search, language) to match the
        // three placeholders of enum_list. dialogSection reads ENUM_DESC, DISPLAY_VALUE, ENUM_ID,
        // LEVEL and sortorder from this "list" result.
        Sql lSql7 = newSql();
        lSql7.setId("list");
        lSql7.start();
        lSql7.append("SELECT\n");
        lSql7.append("enum_desc,\n");
        lSql7.append("display_value,\n");
        lSql7.append("enum_id,\n");
        lSql7.append("parent_name,\n");
        lSql7.append("level,\n");
        lSql7.append("sortorder\n");
        lSql7.addParameters(resolve("%P_ENUM_TYPE_CODE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql7.addParameters(resolve("%P_SEARCH%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql7.addParameters(resolve("%P_LANG%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql7.append("FROM gen_admin.enum_list(?, ?, ?)\n");
        lSql7.finish();

        // Each row of this "lang" result becomes one navbar entry in dialogSection.
        Sql lSql8 = newSql();
        lSql8.setId("lang");
        lSql8.start();
        lSql8.append("select\n");
        lSql8.append("lang\n");
        lSql8.append("from gen_language\n");
        lSql8.finish();
	}

	protected void dialogSection()
	{
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null)
		{
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);

			if (lRole == null || lRole.equals(""))
			{
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			}

			if (!(("," + iAuthRoles + ",").contains("," + lRole + ",")))
			{
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}

        iLanguageIdx = getLanguageIdx(cLanguages);


		print("<diag revision=\"$Revision: 1.1 $\" name=\"\" id=\"" + resolve("%cddid%") + "\" debug=\"" + resolve("%DD_DIAG_DEBUG%") + "\" css=\"" + resolve("%%cmode%_CSS%") + "\" user=\"" + resolve("%cusername%") + "\" base=\"" + resolve("%DD_PUB_BASE_URL%") + "/\" sub_base=\"" + resolve("%DD_SUB_NAME%") + "\">");
		print("<attrset>");
		print("<attr fieldtype=\"navbar\">");
		// The first navbar entry links back to this dialog for the current type and is marked
		// active.
		print("<item id=\"" + resolve("%cddid%") + "\" url=\"" + resolve("%DD_URL%") + "=" + resolve("%cddid%") + "&amp;P_ENUM_TYPE_ID=" + resolve("%P_ENUM_TYPE_ID%") + "&amp;P_ENUM_TYPE_CODE=" + resolve("%P_ENUM_TYPE_CODE%") + "\" label=\"" + resolve("%ENUM_TYPE_DESC%") + "\" class=\"active\">");
		print("</item>");
		Loop lLoop14 = newLoop();
		lLoop14.setOver("lang");
		lLoop14.start();
		while (lLoop14.isTrue())
		{
			// Each language link opens admin.enumlang for the same type code with that row's lang
			// value.
			print("<item id=\"" + resolve("%cddid%") + "\" url=\"" + resolve("%DD_URL%") + "=admin.enumlang&amp;P_ENUM_TYPE_CODE=" + resolve("%P_ENUM_TYPE_CODE%") + "&amp;P_LANG=" + resolve("%lang%") + "\" label=\"" + resolve("%LANG%") + "\">");
			print("</item>");
		}
		lLoop14.finish();
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		print("<attr fieldtype=\"text\" id=\"F_SEARCH\" class=\"inline\" fspan=\"1\">");
		print("<content>");
		print("" + resolve("%P_SEARCH%") + "");
		print("</content>");
		print("</attr>");
		// Labels come from cTranslations by row position: 0 is the search button, 1 to 3 are the
		// column headers, 4 and 5 are the tooltips and 6 is the add button.
		print("<attr fieldtype=\"submit_button\" id=\"search\" button_label=\"" + cTranslations[0][iLanguageIdx] + "\" fspan=\"1\" class=\"inline marginleft16\" align=\"right\">");
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		print("<attr fieldtype=\"table_list\" id=\"ENUM_ID\" width=\"100%\">");
		print("<header>");
		print("" + cTranslations[1][iLanguageIdx] + "");
		print("</header>");
		print("<header>");
		print("" + cTranslations[2][iLanguageIdx] + "");
		print("</header>");
		print("<header>");
		print("" + cTranslations[3][iLanguageIdx] + "");
		print("</header>");
		Loop lLoop41 = newLoop();
		lLoop41.setOver("list");
		lLoop41.start();
		while (lLoop41.isTrue())
		{
			print("<item value=\"" + resolve("%ENUM_ID%") + "\">");
			// LEVEL is appended to a class name to indent nested values, for example level 2
			// yields "paddingleft2".
			print("<label class=\"paddingleft" + resolve("%LEVEL%") + "\">");
			print("" + resolve("%ENUM_DESC%") + " [" + resolve("%ENUM_ID%") + "] [" + resolve("%LEVEL%") + "]");
			print("</label>");
			print("<label attrset=\"true\">");
			print("<attr fieldtype=\"label\" id=\"" + resolve("%ENUM_ID%") + "\">");
			print("<content>");
			print("" + resolve("%DISPLAY_VALUE%") + "");
			print("</content>");
			print("</attr>");
			print("</label>");
			print("<label attrset=\"true\">");
			// The field id is the enum id plus "_SORT", for example "17_SORT". submitSection reads
			// the same name back through %%ENUM_ID%_SORT%.
			print("<attr fieldtype=\"text\" class=\"input-small\" id=\"" + resolve("%ENUM_ID%") + "_SORT\">");
			print("<content>");
			print("" + resolve("%sortorder%") + "");
			print("</content>");
			print("</attr>");
			print("</label>");
			// The edit and delete links open in an overlay and pass both the value id and the type
			// code.
			print("<label width=\"16px\" detailscall=\"" + resolve("%DD_URL%") + "=admin.enumaddedit&amp;P_ENUM_ID=" + resolve("%ENUM_ID%") + "&amp;P_ENUM_TYPE_CODE=" + resolve("%P_ENUM_TYPE_CODE%") + "\" target=\"kpwindowoverlay\" linkclass=\"icon-pencil\" tooltip=\"" + cTranslations[4][iLanguageIdx] + "\">");
			print("</label>");
			print("<label width=\"16px\" detailscall=\"" + resolve("%DD_URL%") + "=admin.enumdelete&amp;P_ENUM_ID=" + resolve("%ENUM_ID%") + "&amp;P_ENUM_TYPE_CODE=" + resolve("%P_ENUM_TYPE_CODE%") + "\" target=\"kpwindowoverlay\" linkclass=\"icon-trash\" tooltip=\"" + cTranslations[5][iLanguageIdx] + "\">");
			print("</label>");
			print("</item>");
		}
		lLoop41.finish();
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		print("<attr fieldtype=\"hard_url_button\" fspan=\"1\" button_label=\"" + cTranslations[6][iLanguageIdx] + "\" mode=\"" + resolve("%BUTTON_MODE%") + "\">");
		print("<content target=\"kpwindowoverlay\">");
		print("" + resolve("%DD_URL%") + "=admin.enumaddedit&amp;P_ENUM_TYPE_ID=" + resolve("%ENUM_TYPE_ID%") + "&amp;P_ENUM_TYPE_CODE=" + resolve("%ENUM_TYPE_CODE%") + "");
		print("</content>");
		print("</attr>");
		// The save button is printed only when %ENUM_ID% resolves to non-empty text at this point,
		// after the list loop.
		if (!("".equals(resolve("%ENUM_ID%"))))
		{

			print("<attr fieldtype=\"submit_button\" id=\"save\" fspan=\"1\" button_label=\"Save sort\" mode=\"" + resolve("%BUTTON_MODE%") + "\">");
			print("</attr>");
		}
		print("</attrset>");
		print("</diag>");
	}

	protected void submitSection()
	{
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null)
		{
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);

			if (lRole == null || lRole.equals(""))
			{
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			}

			if (!(("," + iAuthRoles + ",").contains("," + lRole + ",")))
			{
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}

        iLanguageIdx = getLanguageIdx(cLanguages);

		// Uses the same comma padding as the role check, so only the exact target "save" enters
		// this block.
		if (",save,".contains("," + getTarget() + ","))
		{
			Loop lLoop48 = newLoop();
			lLoop48.setOver("ENUM_ID");
			lLoop48.start();
			// For each submitted ENUM_ID, the inner %ENUM_ID% resolves first. With id 17,
			// %%ENUM_ID%_SORT% becomes %17_SORT%, the sort field printed for that row. Both values
			// go through kp_util.sanatizenumber in SQL, and the first parameter fills the set
			// clause while the second fills the where clause.
			while (lLoop48.isTrue())
			{
				Sql lSql47 = newSql();
				lSql47.start();
				lSql47.append("update gen_enum\n");
				lSql47.addParameters(resolve("%%ENUM_ID%_SORT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				lSql47.append("set sortorder = kp_util.sanatizenumber(?)\n");
				lSql47.addParameters(resolve("%ENUM_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				lSql47.append("where ENUM_ID = kp_util.sanatizenumber(?)\n");
				lSql47.finish();
			}
			lLoop48.finish();
		}
		// For these targets the request is redirected back to this dialog, with F_SEARCH passed on
		// as P_SEARCH so the list reloads filtered. Any other target falls through without a
		// redirect.
		if (",search,Submit,save,delete,".contains("," + getTarget() + ","))
		{
			Redirect lRedirect49 = newRedirect();
			lRedirect49.start();
			lRedirect49.append("cddid=" + resolve("%cddid%", Dialog.ESCAPING.URL) + "&cmode=" + resolve("%cmode%", Dialog.ESCAPING.URL) + "&P_SEARCH=" + resolve("%F_SEARCH%", Dialog.ESCAPING.URL) + "");
			lRedirect49.finish();
			return;
		}
	}

	/**
	 * Entry 0 is null so that its position lines up with column 0 of cTranslations, which holds
	 * the keys rather than a language.
	 */
	private static final String[] cLanguages = {null,"nl","en"};

	/**
	 * Each row holds a key, then Dutch, then English. Rows are looked up by position in
	 * dialogSection, so reordering them changes which label appears where.
	 */
	private static final String[][] cTranslations = {{"Search.cmd","Zoek","Search"},
	{"EnumDescription.lbl","EnumDescription.lbl","EnumDescription.lbl"},
	{"EnumValue.lbl","Waarde","Value"},
	{"EnumSort.lbl","EnumSort.lbl","EnumSort.lbl"},
	{"Edit.cmd","Wijzig","Edit"},
	{"Delete.cmd","Verwijder","Delete"},
	{"Add.cmd","Toevoegen","Add"}};
}
