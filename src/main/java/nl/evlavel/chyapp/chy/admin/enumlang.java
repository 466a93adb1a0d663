/*
 * Serves an admin page that lists the values of one enum type and lets a permitted role edit each
 * value's description in one chosen language. loadSection settles the type code, then runs the
 * queries whose results it registers under the ids list and lang. dialogSection prints the page
 * XML by looping over those two results, so loadSection must run before it. submitSection passes
 * each posted description to a stored function and then redirects. The displayed language reaches
 * the save step through the flash value P_LANG_FLASH, and every section runs the same role check
 * first.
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

public class enumlang extends Dialog {

	/**
	 * Column picked in each cTranslations row, set afresh at the start of every section;
	 * cLanguages puts nl at 1 and en at 2, so index 2 gives the search button the label Search.
	 */
	private int iLanguageIdx;
	/**
	 * Comma-separated role list read from the role annotation; when it is null the role check is
	 * skipped.
	 */
	private String iAuthRoles;
	private static Logger log4j = Log4jUtil.createLogger();	

	/**
	 * Positions line up with the cTranslations columns, so slot 0 (null) sits over the key column.
	 */
	private static final String[] cLanguages = {null,"nl","en"};
  /**
   * dialogSection reads rows by position (0 search button, 1 to 3 table headers, 4 save button),
   * so reordering rows changes which label appears where.
   */
  private static final String[][] cTranslations= {
    {"Search.cmd","Zoek","Search"},
    {"EnumDescription.lbl","EnumDescription.lbl","EnumDescription.lbl"},
    {"EnumValue.lbl","Waarde","Value"},
    {"EnumDescriptionLanguage.lbl","EnumDescriptionLanguage.lbl","EnumDescriptionLanguage.lbl"},
    {"Save.cmd","Opslaan","Save"},    
  };	
	
	/**
	 * The role annotation set here is what each section's check reads; entries carry no spaces
	 * because matching wraps the list in commas.
	 */
	protected void initialize() {
		setLegacyMode(false);
		setAnnotation("role", "admin,beheerder,sysadm");
	}
	
	protected void loadSection() {
	  //
    // Authorization check
    //
    iAuthRoles=getAnnotation("role");
		if (iAuthRoles!=null) {
      String lRole=getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
			// An empty or missing role is refused outright; otherwise both sides are wrapped in
			// commas so only whole entries match, e.g. admin finds ,admin, in
			// ,admin,beheerder,sysadm, while adm does not.
			if (lRole==null || lRole.equals("")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			} else if (!(","+iAuthRoles+",").contains(","+lRole+",")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}			
		iLanguageIdx=getLanguageIdx(cLanguages);
		// A request carrying a type code also saves it in the session as ctxP_ENUM_TYPE_CODE. A
		// request without one, such as the page shown after the redirect, takes the code saved by
		// an earlier request.
		if (!resolve("%P_ENUM_TYPE_CODE%").equals("")) {
			Assign assignEnumType=newAssign();
			assignEnumType.start();
			assignEnumType.assign("P_ENUM_TYPE_CODE","" + resolve("%P_ENUM_TYPE_CODE%",Dialog.ESCAPING.NONE) + "");
			assignEnumType.finish();
			Assign assignSessionEnumType=newAssign();
			assignSessionEnumType.setScope("session");
			assignSessionEnumType.start();
			assignSessionEnumType.assign("ctxP_ENUM_TYPE_CODE","" + resolve("%P_ENUM_TYPE_CODE%",Dialog.ESCAPING.NONE) + "");
			assignSessionEnumType.finish();
		} else {
			Assign assignEnumTypeFromCtx=newAssign();
			assignEnumTypeFromCtx.start();
			assignEnumTypeFromCtx.assign("P_ENUM_TYPE_CODE","" + resolve("%ctxP_ENUM_TYPE_CODE%",Dialog.ESCAPING.NONE) + "");
			assignEnumTypeFromCtx.finish();
		}
		// Binding follows the order of addParameters calls, not the text, so adding the parameter
		// before the where line still fills its single placeholder.
		Sql sqlEnumTypeName=newSql();
		sqlEnumTypeName.start();
		sqlEnumTypeName.append("select ENUM_TYPE_name\n");
		sqlEnumTypeName.append("from gen_enum_type\n");
		sqlEnumTypeName.addParameters(resolve("%P_ENUM_TYPE_CODE%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
		sqlEnumTypeName.append("where ENUM_TYPE_CODE=?\n");
		sqlEnumTypeName.finish();
		Assign assignSearch=newAssign();
		assignSearch.start();
		assignSearch.assign("P_SEARCH","" + resolve("%P_SEARCH%",Dialog.ESCAPING.NONE) + "");
		assignSearch.finish();
		// Keeping P_LANG in flash scope lets the next submission save descriptions under the
		// language the page was shown in and send it back as P_LANG in the redirect.
		Assign assignFlashLang=newAssign();
		assignFlashLang.setScope("flash");
		assignFlashLang.start();
		assignFlashLang.assign("P_LANG_FLASH","" + resolve("%P_LANG%",Dialog.ESCAPING.NONE) + "");
		assignFlashLang.finish();
		// Registered under id list for the table loop in dialogSection, which prints only enum_id,
		// display_value and enum_desc; parent_name and level are fetched but not printed.
		Sql sqlList=newSql();
		sqlList.setId("list");
		sqlList.start();
		sqlList.append("SELECT\n");
		sqlList.append("enum_id,\n");
		sqlList.append("display_value,\n");
		sqlList.append("enum_desc,\n");
		sqlList.append("parent_name,\n");
		sqlList.append("level\n");
		// Parameters bind in the order added: type code first, then search, then language, matching
		// the three placeholders.
		sqlList.addParameters(resolve("%P_ENUM_TYPE_CODE%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
		sqlList.addParameters(resolve("%P_SEARCH%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
		sqlList.addParameters(resolve("%P_LANG%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
		sqlList.append("FROM gen_admin.enum_list(?, ?, ?)\n");
		sqlList.finish();
		// Registered under id lang; each row becomes one language tab in the navbar.
		Sql sqlLang=newSql();
		sqlLang.setId("lang");
		sqlLang.start();
		sqlLang.append("select\n");
		sqlLang.append("lang\n");
		sqlLang.append("from gen_language\n");
		sqlLang.finish();
	}

	protected void dialogSection() {
	  //
    // Authorization check
    //
    iAuthRoles=getAnnotation("role");
		if (iAuthRoles!=null) {
      String lRole=getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
			if (lRole==null || lRole.equals("")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			} else if (!(","+iAuthRoles+",").contains(","+lRole+",")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}			
		iLanguageIdx=getLanguageIdx(cLanguages);
		print("<diag revision=\"$Revision: 1.1 $\" name=\"\" id=\"" + resolve("%cddid%") + "\" debug=\"" + resolve("%DD_DIAG_DEBUG%") + "\" css=\"" + resolve("%%cmode%_CSS%") + "\" user=\"" + resolve("%cusername%") + "\" base=\"" + resolve("%DD_PUB_BASE_URL%") + "/\" sub_base=\"" + resolve("%DD_SUB_NAME%") + "\">");
		print("<attrset>");
		print("<attr fieldtype=\"navbar\">");
		// First navbar item links back to the value list of the same enum type.
		print("<item id=\"admin.userlist\" url=\"" + resolve("%DD_URL%") + "=admin.enumlist&amp;P_ENUM_TYPE_CODE=" + resolve("%P_ENUM_TYPE_CODE%") + "\" label=\"" + resolve("%ENUM_TYPE_NAME%") + "\">");
		print("</item>");
		Loop loopLang=newLoop();
		loopLang.setOver("lang");
		loopLang.start();
		while (loopLang.isTrue()) {
			// The tab whose LANG equals the requested P_LANG gets class active; all tabs share the
			// same link form.
			if (resolve("%P_LANG%").equals(resolve("%LANG%"))) {
				print("<item id=\"admin.userlist\" url=\"" + resolve("%DD_URL%") + "=admin.enumlang&amp;P_ENUM_TYPE_CODE=" + resolve("%P_ENUM_TYPE_CODE%") + "&amp;P_LANG=" + resolve("%lang%") + "\" label=\"" + resolve("%LANG%") + "\" class=\"active\">");
				print("</item>");
			} else {
				print("<item id=\"admin.userlist\" url=\"" + resolve("%DD_URL%") + "=admin.enumlang&amp;P_ENUM_TYPE_CODE=" + resolve("%P_ENUM_TYPE_CODE%") + "&amp;P_LANG=" + resolve("%lang%") + "\" label=\"" + resolve("%LANG%") + "\">");
				print("</item>");
			}
		}
		loopLang.finish();
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		print("<attr fieldtype=\"text\" id=\"F_SEARCH\" class=\"inline\" fspan=\"1\">");
		print("<content>");
		print("" + resolve("%P_SEARCH%") + "");
		print("</content>");
		print("</attr>");
		print("<attr fieldtype=\"submit_button\" id=\"search\" button_label=\"" + cTranslations[0][iLanguageIdx] + "\" fspan=\"1\" class=\"inline marginleft16\" align=\"right\">");
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		// Each row's value is its enum_id, and the third column is an editable text field named
		// after it, e.g. enum_id 42 gives field 42_desc, which submitSection reads back.
		print("<attr fieldtype=\"table_list\" id=\"enum_id\" width=\"100%\">");
		print("<header>");
		print("" + cTranslations[1][iLanguageIdx] + "");
		print("</header>");
		print("<header>");
		print("" + cTranslations[2][iLanguageIdx] + "");
		print("</header>");
		print("<header>");
		print("" + cTranslations[3][iLanguageIdx] + "");
		print("</header>");
		Loop loopList=newLoop();
		loopList.setOver("list");
		loopList.start();
		while (loopList.isTrue()) {
			print("<item value=\"" + resolve("%enum_id%") + "\">");
			print("<label>");
			print("" + resolve("%enum_desc%") + "");
			print("</label>");
			print("<label>");
			print("" + resolve("%display_value%") + "");
			print("</label>");
			print("<label attrset=\"true\">");
			print("<attr fieldtype=\"text\" id=\"" + resolve("%enum_id%") + "_desc\">");
			print("<content>");
			print("" + resolve("%enum_desc%") + "");
			print("</content>");
			print("</attr>");
			print("</label>");
			print("</item>");
		}
		loopList.finish();
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		print("<attr fieldtype=\"submit_button\" id=\"save\" fspan=\"1\" button_label=\"" + cTranslations[4][iLanguageIdx] + "\" mode=\"" + resolve("%BUTTON_MODE%") + "\">");
		print("</attr>");
		print("</attrset>");
		print("</diag>");
	}

	protected void submitSection() {
	  //
    // Authorization check
    //
    iAuthRoles=getAnnotation("role");
		if (iAuthRoles!=null) {
      String lRole=getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
			if (lRole==null || lRole.equals("")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			} else if (!(","+iAuthRoles+",").contains(","+lRole+",")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}			
		iLanguageIdx=getLanguageIdx(cLanguages);
		// Runs only when enum_id values were posted, looping once per posted value.
		if (!resolve("%enum_id%").equals("")) {
			Loop loopEnumId=newLoop();
			loopEnumId.setOver("enum_id");
			loopEnumId.start();
			while (loopEnumId.isTrue()) {
				// Target is checked inside the loop, so a search submission walks the ids but
				// saves nothing.
				if (",save,".contains("," + getTarget() + ",")) {
					Sql sqlSaveLang=newSql();
					sqlSaveLang.start();
					// Declared first so the OUT result binds to the leading ? of the call syntax,
					// ahead of the three IN values.
					sqlSaveLang.addParameters("P_RESULT",Sql.InOutType.OUT,Sql.SqlOutType.NUM);
					sqlSaveLang.append("{ ? = call\n");
					sqlSaveLang.append("gen_admin.enum_savelang(\n");
					sqlSaveLang.addParameters(resolve("%enum_id%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
					sqlSaveLang.append("kp_util.sanatizenumber(?),\n");
					// The nested pattern resolves twice: %enum_id% becomes e.g. 42, then %42_desc%
					// yields the text edited in that row.
					sqlSaveLang.addParameters(resolve("%%enum_id%_desc%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
					sqlSaveLang.append("?,\n");
					// The language comes from flash, not from the request, so the save matches the
					// language tab the page was shown in.
					sqlSaveLang.addParameters(resolve("%P_LANG_FLASH%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
					sqlSaveLang.append("?) }\n");
					sqlSaveLang.finish();
				}
			}
			loopEnumId.finish();
		}
		// The redirect passes only cddid, cmode, P_LANG and the search. The type code comes back
		// from the session.
		if (",save,search,".contains("," + getTarget() + ",")) {
			// Both save and search end here; the typed F_SEARCH text returns as P_SEARCH so the
			// list reloads filtered, and the return stops further processing.
			Redirect redirectSave=newRedirect();
			redirectSave.start();
			redirectSave.append("cddid=" + resolve("%cddid%",Dialog.ESCAPING.URL) + "&cmode=" + resolve("%cmode%",Dialog.ESCAPING.URL) + "&P_LANG=" + resolve("%P_LANG_FLASH%",Dialog.ESCAPING.URL) + "&P_SEARCH=" + resolve("%F_SEARCH%",Dialog.ESCAPING.URL) + "");
			redirectSave.finish();
			return;
		}
	}

}
