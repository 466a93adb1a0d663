package nl.evlavel.chyapp.chy.admin;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * JaVa based Dialogue document for Cheyenne.
 */
public class grouplist extends Dialog {

  private int iLanguageIdx;

  private String iAuthRoles;

  private static Logger log4j = Log4jUtil.createLogger();

  /**
   * Initialisation of this dialogue.
   */
  protected void initialize() {
    setLegacyMode(false);
    setAnnotation("role", "admin");
  }
  /**
   * Build the resultset to be shown in the dialog.
   */
  protected void loadSection() {
    iAuthRoles = getAnnotation("role");
    // The role annotation is set in initialize. A null annotation means no role restriction
    // applies.
    if (iAuthRoles != null) {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      // A missing or empty role is rejected before the membership test. In the test, both sides
      // are wrapped in commas so that "admin" matches only a whole list entry.
      if (lRole == null || lRole.equals("")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      } else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }
    iLanguageIdx = getLanguageIdx(cLanguages);

    // Stores a new page size in the session only when the request carries one that differs from
    // the stored value. The session default is 10.
    if (!resolve("%ITEMS_PER_PAGE%").equals("") && !resolve("%ITEMS_PER_PAGE%").equals(resolve("%ctxITEMS_PER_PAGE%"))) {
      Assign lAssign1 = newAssign();
      lAssign1.setScope("session");
      lAssign1.setDefault("10");
      lAssign1.start();
      lAssign1.assign("ctxITEMS_PER_PAGE", "" + resolve("%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE) + "");
      lAssign1.finish();
    } // end if

    Assign lAssign2 = newAssign();
    // Must follow the session assign above. When the request has no ITEMS_PER_PAGE, the page size
    // falls back to the value kept in the session.
    lAssign2.setDefault("" + resolve("%ctxITEMS_PER_PAGE%", Dialog.ESCAPING.NONE) + "");
    lAssign2.start();
    lAssign2.assign("ITEMS_PER_PAGE", "" + resolve("%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE) + "");
    lAssign2.finish();
    Assign lAssign3 = newAssign();
    // When the request has no page index, the first page is shown.
    lAssign3.setDefault("1");
    lAssign3.start();
    lAssign3.assign("PAGE_INDEX", "" + resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE) + ""); // default 1
    lAssign3.finish();
    Assign lAssign4 = newAssign();
    lAssign4.start();
    lAssign4.assign("P_SEARCH", "" + resolve("%P_SEARCH%", Dialog.ESCAPING.NONE) + "");
    lAssign4.finish();
    // The "list" query is built only when the role is exactly admin. The comma wrapping stops a
    // role that merely contains "admin" from matching.
    if (",admin,".contains("," + getRole() + ",")) {
      Sql lSql5 = newSql();
      lSql5.setId("list");
      lSql5.start();
      lSql5.append("SELECT\n");
      lSql5.append("u.ug_id,\n");
      lSql5.append("u.ug_name,\n");
      lSql5.append("u.displayname,\n");
      lSql5.append("u.role_code,\n");
      lSql5.append("u.role_description,\n");
      lSql5.append("u.is_active,\n");
      // The window count runs after GROUP BY and before LIMIT. Every row therefore carries the
      // total number of distinct groups, not just the rows on this page.
      lSql5.append("COUNT (*) OVER () countall\n");
      // Parameters bind to the ? placeholders in the order they are added: THIS_USER_ID first,
      // then P_SEARCH.
      lSql5.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql5.addParameters(resolve("%P_SEARCH%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql5.append("FROM gen_authorization.search(kp_util.sanatizenumber(?), 1::numeric,?) u\n");
      // Grouping on every selected column collapses duplicate rows returned by the search.
      lSql5.append("group by u.ug_id,\n");
      lSql5.append("u.ug_name,\n");
      lSql5.append("u.displayname,\n");
      lSql5.append("u.role_code,\n");
      lSql5.append("u.role_description,u.is_active\n");
      lSql5.append("order by u.ug_name\n");
      lSql5.addParameters(resolve("%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql5.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql5.addParameters(resolve("%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      // Skips (PAGE_INDEX - 1) * ITEMS_PER_PAGE rows. For example, page 3 at 25 per page skips 50
      // rows and shows rows 51 to 75. The three parameters above are bound in this order: page
      // size, page index, page size.
      lSql5.append("LIMIT kp_util.sanatizenumber(?) offset ((kp_util.sanatizenumber(?) - 1)*kp_util.sanatizenumber(?))\n");
      lSql5.finish();
    } // end ifrole
    // Must run after the "list" query because it reads COUNTALL. Its FIRST_PAGE and LAST_PAGE
    // results feed the page-number query below, so that query has to come later.
    Sql lSql6 = newSql();
    lSql6.start();
    lSql6.append("select\n");
    lSql6.addParameters(resolve("%COUNTALL%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    // Every list row holds the same total, so only the first element of the comma-separated
    // COUNTALL value is used.
    lSql6.append("kp_util.sanatizenumber(kp_util.LIST_ELEMENT(?, 1, ',')) TOTAL_ITEMS,\n");
    lSql6.append("current_first	CURRENTFIRST,\n");
    lSql6.append("current_last	CURRENTLAST,\n");
    lSql6.append("total_pages		TOTAL_PAGES,\n");
    lSql6.append("next_page		NEXT_PAGE,\n");
    lSql6.append("prev_page		PREV_PAGE,\n");
    lSql6.append("pagerstart		FIRST_PAGE,\n");
    lSql6.append("pagerend		LAST_PAGE\n");
    lSql6.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql6.addParameters(resolve("%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql6.addParameters(resolve("%COUNTALL%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    // Bound in placeholder order: page index, page size, then the first element of COUNTALL as the
    // total.
    lSql6.append("from kp_util.calculate_pages(kp_util.sanatizenumber(?), kp_util.sanatizenumber(?), kp_util.sanatizenumber(kp_util.LIST_ELEMENT(?, 1, ',')))\n");

    lSql6.finish();
    Sql lSql7 = newSql();
    lSql7.setId("listpagenumber");
    lSql7.start();
    lSql7.append("SELECT\n");
    lSql7.append("list_number	PAGER\n");
    lSql7.addParameters(resolve("%FIRST_PAGE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql7.addParameters(resolve("%LAST_PAGE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql7.append("FROM kp_util.LIST_NUMBER(kp_util.sanatizenumber(?), kp_util.sanatizenumber(?))\n");
    lSql7.finish();
    Assign lAssign8 = newAssign();
    lAssign8.start();
    // The link opens admin.groupaddedit without a group id.
    lAssign8.assign("ADD_LINK", "" + resolve("%DD_URL%", Dialog.ESCAPING.NONE) + "=admin.groupaddedit");
    lAssign8.finish();
  } // end loadSection

  /**
   * Build the HTML describing the dialog.
   */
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
    // iLanguageIdx picks the cTranslations column for every label printed below.
    iLanguageIdx = getLanguageIdx(cLanguages);

    // Diag: Top
    print("<diag revision=\"$Revision: 1.4 $\" name=\"" + cTranslations[0][iLanguageIdx] + "\" id=\"" + resolve("%cddid%") + "\" debug=\"" + resolve("%DD_DIAG_DEBUG%") + "\" css=\"" + resolve("%%cmode%_CSS%") + "\" user=\"" + resolve("%cusername%") + "\" base=\"" + resolve("%DD_PUB_BASE_URL%") + "/\" sub_base=\"" + resolve("%DD_SUB_NAME%") + "\">");

    // Diag: Controls
    print("<controls>");
    // Diag: MenuLinks
    if (resolve("%cmode%").contains("overlay")) {
      // Diag: overlayLink
      print("<close_link tooltip=\"" + cTranslations[1][iLanguageIdx] + "\" detailscall=\"KPWindowHideOverlay();\" target=\"none\">");
      print("</close_link>");
      // Diag: overlayLink end
    }
    print("</controls>");
    // Diag: Grid
    print("<grid header=\"Groups\">");
    // Diag: Grid: Controls
    print("<controls>");
    // Diag: Grid: Controls: ControlsLinks
    // Diag: Grid: Controls: ControlsLink
    print("<add_link target=\"kpwindowoverlay\" detailscall=\"" + resolve("%ADD_LINK%") + "\">");
    print("</add_link>");
    // Diag: Grid: Controls: ControlsLinks end
    print("</controls>");
    // Diag: Grid: Compound
    // Diag: Grid: Compound: AttrSet
    print("<attrset class=\"search_set\">");
    // Diag: Grid: Compound: Attr
    print("<attr fieldtype=\"text\" id=\"F_SEARCH\" class=\"inline search_field\" fspan=\"1\" width=\"\">");
    // Diag: Grid: Compound: Attr: Content
    print("<content>");
    print("" + resolve("%P_SEARCH%") + "");
    // Diag: Grid: Compound: Attr: Content end
    print("</content>");
    // Diag: Grid: Compound: Attr end
    print("</attr>");
    // Diag: Grid: Compound: Attr
    print("<attr fieldtype=\"submit_button\" button_label=\" \" id=\"search\" fspan=\"1\" class=\"search_button\" align=\"right\" width=\"\">");
    // Diag: Grid: Compound: Attr end
    print("</attr>");
    // Diag: Grid: Compound: AttrSet end
    print("</attrset>");
    // Diag: Grid: Compound
    // Diag: Grid: Compound: AttrSet
    print("<attrset>");
    // Diag: Grid: Compound: Attr
    print("<attr fieldtype=\"table_list\" id=\"UG_ID\" width=\"100%\">");
    // Diag: Grid: Compound: Attr: Header
    print("<header>");
    print("" + cTranslations[2][iLanguageIdx] + "");
    print("</header>");
    print("<header>");
    print("" + cTranslations[3][iLanguageIdx] + "");
    print("</header>");
    print("<header>");
    print("</header>");
    print("<header>");
    print("</header>");

    // Diag: Grid: Compound: Attr: Item: ScriptRunner
    // Diag: Grid: Compound: Attr: Item: ScriptRunner: Loop
    Loop lLoop36 = newLoop();
    lLoop36.setOver("list");
    lLoop36.start();
    while (lLoop36.isTrue()) {
      // Diag: Grid: Compound: Attr: Item
      print("<item value=\"" + resolve("%UG_ID%") + "\">");
      // Diag: Grid: Compound: Attr: Item: label
      print("<label detailscall=\"" + resolve("%DD_URL%") + "=admin.groupview&amp;P_UG_ID=" + resolve("%UG_ID%") + "\" target=\"kpwindowoverlay\">");
      print("" + resolve("%UG_NAME%") + "");
      // Diag: Grid: Compound: Attr: Item: label end
      print("</label>");
      // Diag: Grid: Compound: Attr: Item: label
      print("<label>");
      print("" + resolve("%DISPLAYNAME%") + "");
      // Diag: Grid: Compound: Attr: Item: label end
      print("</label>");
      // Diag: Grid: Compound: Attr: Item: action
      if (resolve("%IS_ACTIVE%").equals("1")) {
        print("<label width=\"16px\" details_sub_call=\"user_deactivate\" linkclass=\"icon-ok\">");
        print("</label>");
      } else {
        print("<label width=\"16px\" details_sub_call=\"user_activate\" linkclass=\"icon-minus\">");
        print("</label>");
      }
      // Diag: Grid: Compound: Attr: Item: label
      print("<label width=\"16px\" detailscall=\"" + resolve("%DD_URL%") + "=admin.groupaddedit&amp;P_UG_ID=" + resolve("%UG_ID%") + "\" target=\"kpwindowoverlay\" linkclass=\"icon-pencil\" tooltip=\"" + cTranslations[4][iLanguageIdx] + "\">");
      // Diag: Grid: Compound: Attr: Item: label end
      print("</label>");
      // Diag: Grid: Compound: Attr: Item end
      print("</item>");


    } // end list
    // Diag: Grid: Compound: Attr: Item: ScriptRunner end
    lLoop36.finish();
    // The pager call repeats P_SEARCH so that moving between pages keeps the current search
    // filter.
    print("<pager index=\"PAGE_INDEX\" position=\"bottom\" pagecall=\"" + resolve("%DD_URL%") + "=" + resolve("%cddid%") + "&amp;P_SEARCH=" + resolve("%P_SEARCH%") + "\" pageindex=\"PAGE_INDEX\" current=\"" + resolve("%PAGE_INDEX%") + "\" pagesize=\"ITEMS_PER_PAGE\" pagerlabel=\"" + resolve("%CURRENTFIRST%") + "-" + resolve("%CURRENTLAST%") + " " + cTranslations[5][iLanguageIdx] + " " + resolve("%TOTAL_ITEMS%") + " " + cTranslations[6][iLanguageIdx] + "\">");
    // Diag: Grid: Compound: Attr: page
    print("<page page_index=\"1\" label=\"" + cTranslations[7][iLanguageIdx] + "\">");
    // Diag: Grid: Compound: Attr: page end
    print("</page>");
    // Diag: Grid: Compound: Attr: page
    print("<page page_index=\"" + resolve("%PREV_PAGE%") + "\" label=\"" + cTranslations[8][iLanguageIdx] + "\">");
    // Diag: Grid: Compound: Attr: page end
    print("</page>");
    // Diag: Grid: Compound: Attr: page
    // Diag: Grid: Compound: Attr: page: ScriptRunner
    // Diag: Grid: Compound: Attr: page: ScriptRunner: Loop
    Loop lLoop41 = newLoop();
    lLoop41.setOver("listpagenumber");
    lLoop41.start();
    while (lLoop41.isTrue()) {
      // Diag: Grid: Compound: Attr: page
      print("<page page_index=\"" + resolve("%PAGER%") + "\" label=\"" + resolve("%PAGER%") + "\">");
      // Diag: Grid: Compound: Attr: page end
      print("</page>");
    } // end listnumbers
    // Diag: Grid: Compound: Attr: page: ScriptRunner end
    lLoop41.finish();
    print("<page page_index=\"" + resolve("%NEXT_PAGE%") + "\" label=\"" + cTranslations[9][iLanguageIdx] + "\">");
    // Diag: Grid: Compound: Attr: page end
    print("</page>");
    // Diag: Grid: Compound: Attr: page
    print("<page page_index=\"" + resolve("%TOTAL_PAGES%") + "\" label=\"" + cTranslations[10][iLanguageIdx] + "\">");
    // Diag: Grid: Compound: Attr: page end
    print("</page>");
    print("<pagesize prefix=\"" + cTranslations[11][iLanguageIdx] + "\">");
    // The page sizes offered here are 10, 25, 50 and 100. Ten is also the session default set in
    // loadSection.
    print("<item value=\"10\">");
    print("10");
    print("</item>");
    print("<item value=\"25\">");
    print("25");
    print("</item>");
    print("<item value=\"50\">");
    print("50");
    print("</item>");
    print("<item value=\"100\">");
    print("100");
    print("</item>");
    print("</pagesize>");
    print("</pager>");
    // Diag: Grid: Compound: Attr end
    print("</attr>");
    // Diag: Grid: Compound: AttrSet end
    print("</attrset>");
    // Diag: Grid end
    print("</grid>");
    // Diag: Bottom
    print("</diag>");
  } // end dialogSection

  /**
   * Describe the actions to be taken when the dialog is to be submitted
   */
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
    iLanguageIdx = getLanguageIdx(cLanguages);
    // Where to go next?
    // START Target

    if (",user_deactivate,".contains("," + getTarget() + ",")) {
      Sql lSql53 = newSql();
      lSql53.start();
      lSql53.addParameters(resolve("%UG_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql53.append("update gen_ug set is_active=0 where ug_id = kp_util.sanatizenumber(?)\n");
      lSql53.finish();
    } // end ifuserdeactivate

    if (",user_activate,".contains("," + getTarget() + ",")) {
      Sql lSql54 = newSql();
      lSql54.start();
      lSql54.addParameters(resolve("%UG_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql54.append("update gen_ug set is_active=1 where ug_id = kp_util.sanatizenumber(?)\n");
      lSql54.finish();
    } // end ifuseractivate

    // After activating or deactivating, returns to the same search and page. The return prevents
    // the redirect below from also being issued.
    if (",user_activate,user_deactivate,".contains("," + getTarget() + ",")) {
      Redirect lRedirect55 = newRedirect();
      lRedirect55.start();
      // The values are URL-escaped because they are placed in a query string.
      lRedirect55.append("cddid=" + resolve("%cddid%", Dialog.ESCAPING.URL) + "&cmode=" + resolve("%cmode%", Dialog.ESCAPING.URL) + "&P_SEARCH=" + resolve("%F_SEARCH%", Dialog.ESCAPING.URL) + "&PAGE_INDEX=" + resolve("%PAGE_INDEX%", Dialog.ESCAPING.URL) + "");
      lRedirect55.finish();
      return;
    } // end ifuseractivate2

    // Any other submit, such as the search button, passes F_SEARCH on as P_SEARCH and drops
    // PAGE_INDEX. A new search therefore starts on page 1, the default.
    Redirect lRedirect56 = newRedirect();
    lRedirect56.start();
    lRedirect56.append("cddid=" + resolve("%cddid%", Dialog.ESCAPING.URL) + "&cmode=" + resolve("%cmode%", Dialog.ESCAPING.URL) + "&P_SEARCH=" + resolve("%F_SEARCH%", Dialog.ESCAPING.URL) + "");
    lRedirect56.finish();
  } // end submitSection

  /**
   * A two dimensional array to hold the various translation strings. Each
   * row holds a key followed by the display string for each language in
   * cLanguages.
   */
  private static final String[] cLanguages = {null,"nl","en"};
  /**
   * Column 0 holds the key. Columns 1 and 2 line up with the "nl" and "en" entries of cLanguages,
   * and iLanguageIdx selects among them.
   */
  private static final String[][] cTranslations = {
      {"GroupList.cap","Groepen","Groups"},
      {"Close.cmd","Afsluiten","Close"},
      {"GroupName.lbl","Groep","Group"},
      {"NickName.lbl","Weergave naam","Display name"},
      {"Edit.cmd","Wijzig","Edit"},
      {"PageFrom","van","of"},
      {"PageTotal","totaal","total"},
      {"PageFirst.cmd","&lt;&lt;","&lt;&lt;"},
      {"PagePrevious.cmd","&lt;","&lt;"},
      {"PageNext.cmd","&gt;","&gt;"},
      {"PageLast.cmd","&gt;&gt;","&gt;&gt;"},
      {"PageSize","Aantal items per pagina:","Number of entries per page:"},
  }; // end cTranslations
} // end grouplist
