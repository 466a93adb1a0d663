/*
 * Builds the list of open activities as dialog markup, filtered by project, organisation,
 * employee, sales id, search text and a sales-only flag, with sorting and paging. loadSection
 * turns request and session values into variables through Assign steps and runs Sql steps such as
 * acts, totalact and listpagenumber; dialogSection reads their results back by name. Steps in
 * loadSection must therefore stay in order wherever one reads another's output. dialogSection
 * prints either a compact dashboard table or a full table with search, export and pager, chosen by
 * P_DASHBOARD_VIEW. submitSection turns a search or Submit post into a redirect back to this
 * dialog, and every section first repeats the same role check.
 */
package nl.evlavel.chyapp.chy.activiteiten;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.evlavel.cheyenne.engine.components.Sql.InOutType;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * A Dialog with three sections. Each section repeats the role check and recomputes the language
 * index instead of relying on another section having run first.
 */
public class act_overzicht
        extends Dialog {

    /**
     * Column index into each cTranslations row. Positions line up with cLanguages: position 0 is
     * null there and holds the lookup key in each row, while positions 1 and 2 pair with "nl" and
     * "en".
     */
    private int iLanguageIdx;
    /**
     * Comma-separated list of roles allowed to use this dialog, read from the "role" annotation at
     * the start of every section.
     */
    private String iAuthRoles;
    /**
     * Logs the current and required role on every authorization check.
     */
    private static Logger log4j = Log4jUtil.createLogger();

    /**
     * Sets the "role" annotation to "user", which each section's check reads back, so only an
     * active role "user" passes. Legacy mode is switched off here, before any section runs.
     */
    protected void initialize() {
        setLegacyMode(false);
        setAnnotation("role", "user");
    }

    @Override
    protected void loadSection() {
        // The check runs only when the annotation exists. A null or empty role fails first.
        // Otherwise both the list and the role are wrapped in commas so that only whole entries
        // match: with "user,admin" the role "user" finds ",user," inside ",user,admin,", while
        // "use" would not find ",use,".
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if (lRole == null || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }

        // Must be set before any cTranslations lookup in this section.
        iLanguageIdx = getLanguageIdx(cLanguages);

        // lock settings
        Assign lockAssign = newAssign();
        // LOCK_LIB and LOCK_USERMANAGEMENT get "true" as the Assign's default. LOCK_USERMANAGEMENT
        // is filled from EXTERNAL_USERMANAGEMENT, not from a variable of its own name.
        lockAssign.setDefault("true");
        lockAssign.start();
        lockAssign.assign("LOCK_LIB", "" + resolve("%LOCK_LIB%", ESCAPING.NONE) + "");
        lockAssign.assign("LOCK_USERMANAGEMENT", "" + resolve("%EXTERNAL_USERMANAGEMENT%", ESCAPING.NONE) + "");
        lockAssign.finish();
        
        // Selects the child navigation entries of P_NAV_ID of type BUTTON or OVBUTTON, with their
        // context's dialog. diag_target is kpwindowoverlay for OVBUTTON and kpwindowb2 for all
        // other rows, and rows come in nav_order.
        Sql navBtnsSql = newSql();
        navBtnsSql.setId("nav_btns");
        navBtnsSql.start();
        navBtnsSql.append("select n.nav_id,\n");
        navBtnsSql.append("n.label,\n");
        navBtnsSql.append("n.context_id,\n");
        navBtnsSql.append("n.url,\n");
        navBtnsSql.append("ct.dialog,\n");
        navBtnsSql.append("decode(n.type,'OVBUTTON','kpwindowoverlay','kpwindowb2') diag_target\n");
        navBtnsSql.append("from xam_navigation n\n");
        navBtnsSql.append("left outer join xam_context c on n.context_id = c.context_id\n");
        navBtnsSql.append("left outer join xam_contexttype ct on c.contexttype_id = ct.contexttype_id\n");
        // Parameters bind positionally, so the order of addParameters calls must match the order
        // of the ? marks in the final text: P_NAV_ID first, THIS_GROUP_ID second.
        navBtnsSql.addParameters(resolve("%P_NAV_ID%", ESCAPING.NONE), InOutType.IN);
        navBtnsSql.append("where n.parent_id = kp_util.sanatizenumber(?) and\n");
        navBtnsSql.append("n.type in ('BUTTON','OVBUTTON')\n");
        navBtnsSql.addParameters(resolve("%THIS_GROUP_ID%", ESCAPING.NONE), InOutType.IN);
        // PostgreSQL's && tests array overlap. THIS_GROUP_ID "3,7" is split into {3,7}, so a row
        // whose roles are {7,9} is kept and one with {4} is dropped.
        navBtnsSql.append("and n.roles && (regexp_split_to_array(?, ',')::numeric[])\n");
        navBtnsSql.append("order by n.nav_order\n");
        navBtnsSql.finish();

        // DEFAULT_TARGET_TOPCONTROLS
        if (resolve("%cmode%").contains("overlay")) {
            // When cmode contains "overlay" anywhere, this target is forced to kpwindowoverlay so
            // links open inside the overlay. The four blocks below follow the same rule for the
            // other targets.
            Assign overlayTopControlsAssign = newAssign();
            overlayTopControlsAssign.start();
            overlayTopControlsAssign.assign("DEFAULT_TARGET_TOPCONTROLS", "kpwindowoverlay");
            overlayTopControlsAssign.finish();
        } else {
            // Outside overlay mode the current DEFAULT_TARGET_TOPCONTROLS becomes the default, and
            // OVERWRITE_DEFAULT_TARGET_TOPCONTROLS is assigned over it.
            Assign topControlsAssign = newAssign();
            topControlsAssign.setDefault("" + resolve("%DEFAULT_TARGET_TOPCONTROLS%", ESCAPING.NONE) + "");
            topControlsAssign.start();
            topControlsAssign.assign("DEFAULT_TARGET_TOPCONTROLS", "" + resolve("%OVERWRITE_DEFAULT_TARGET_TOPCONTROLS%", ESCAPING.NONE) + "");
            topControlsAssign.finish();
        }

        // DEFAULT_TARGET_DIAGCONTROLS
        if (resolve("%cmode%").contains("overlay")) {
            Assign overlayDiagControlsAssign = newAssign();
            overlayDiagControlsAssign.start();
            overlayDiagControlsAssign.assign("DEFAULT_TARGET_DIAGCONTROLS", "kpwindowoverlay");
            overlayDiagControlsAssign.finish();
        } else {
            // Same default-then-override pattern, for the controls target.
            Assign diagControlsAssign = newAssign();
            diagControlsAssign.setDefault("" + resolve("%DEFAULT_TARGET_DIAGCONTROLS%", ESCAPING.NONE) + "");
            diagControlsAssign.start();
            diagControlsAssign.assign("DEFAULT_TARGET_DIAGCONTROLS", "" + resolve("%OVERWRITE_DEFAULT_TARGET_DIAGCONTROLS%", ESCAPING.NONE) + "");
            diagControlsAssign.finish();
        }

        // DEFAULT_TARGET_LISTLINKS
        if (resolve("%cmode%").contains("overlay")) {
            Assign overlayListLinksAssign = newAssign();
            overlayListLinksAssign.start();
            overlayListLinksAssign.assign("DEFAULT_TARGET_LISTLINKS", "kpwindowoverlay");
            overlayListLinksAssign.finish();
        } else {
            // Same default-then-override pattern, for list links.
            Assign listLinksAssign = newAssign();
            listLinksAssign.setDefault("" + resolve("%DEFAULT_TARGET_LISTLINKS%", ESCAPING.NONE) + "");
            listLinksAssign.start();
            listLinksAssign.assign("DEFAULT_TARGET_LISTLINKS", "" + resolve("%OVERWRITE_DEFAULT_TARGET_LISTLINKS%", ESCAPING.NONE) + "");
            listLinksAssign.finish();
        }

        // DEFAULT_TARGET_LISTCONTROLS
        if (resolve("%cmode%").contains("overlay")) {
            Assign overlayListControlsAssign = newAssign();
            overlayListControlsAssign.start();
            overlayListControlsAssign.assign("DEFAULT_TARGET_LISTCONTROLS", "kpwindowoverlay");
            overlayListControlsAssign.finish();
        } else {
            // Same default-then-override pattern, for list controls.
            Assign listControlsAssign = newAssign();
            listControlsAssign.setDefault("" + resolve("%DEFAULT_TARGET_LISTCONTROLS%", ESCAPING.NONE) + "");
            listControlsAssign.start();
            listControlsAssign.assign("DEFAULT_TARGET_LISTCONTROLS", "" + resolve("%OVERWRITE_DEFAULT_TARGET_LISTCONTROLS%", ESCAPING.NONE) + "");
            listControlsAssign.finish();
        }

        // DEFAULT_TARGET_MOREBUTTONS
        if (resolve("%cmode%").contains("overlay")) {
            Assign overlayMoreButtonsAssign = newAssign();
            overlayMoreButtonsAssign.start();
            overlayMoreButtonsAssign.assign("DEFAULT_TARGET_MOREBUTTONS", "kpwindowoverlay");
            overlayMoreButtonsAssign.finish();
        } else {
            // Same default-then-override pattern, for the more-buttons target.
            Assign moreButtonsAssign = newAssign();
            moreButtonsAssign.setDefault("" + resolve("%DEFAULT_TARGET_MOREBUTTONS%", ESCAPING.NONE) + "");
            moreButtonsAssign.start();
            moreButtonsAssign.assign("DEFAULT_TARGET_MOREBUTTONS", "" + resolve("%OVERWRITE_DEFAULT_TARGET_MOREBUTTONS%", ESCAPING.NONE) + "");
            moreButtonsAssign.finish();
        }

        /*
         Standard assigns
         */
        if (!resolve("%ITEMS_PER_PAGE%").equals("") && !resolve("%ITEMS_PER_PAGE%").equals(resolve("%ctxITEMS_PER_PAGE%"))) {
            // Runs only when the request carries a page size that is non-empty and differs from
            // the session copy. ctxITEMS_PER_PAGE is then stored in session scope, so a size
            // chosen once is remembered across requests.
            Assign itemsPerPageSessionAssign = newAssign();
            itemsPerPageSessionAssign.setScope("session");
            itemsPerPageSessionAssign.setDefault("10");
            itemsPerPageSessionAssign.start();
            itemsPerPageSessionAssign.assign("ctxITEMS_PER_PAGE", "" + resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE) + "");
            itemsPerPageSessionAssign.finish();
        }
        // The remembered session size is the default for ITEMS_PER_PAGE. For example, after
        // picking 25, a later request without ITEMS_PER_PAGE still pages by 25.
        Assign itemsPerPageAssign = newAssign();
        itemsPerPageAssign.setDefault("" + resolve("%ctxITEMS_PER_PAGE%", ESCAPING.NONE) + "");
        itemsPerPageAssign.start();
        itemsPerPageAssign.assign("ITEMS_PER_PAGE", "" + resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE) + "");
        itemsPerPageAssign.finish();
        Assign pageIndexAssign = newAssign();
        // PAGE_INDEX defaults to 1, which the offset formulas below turn into an offset of 0.
        pageIndexAssign.setDefault("1");
        pageIndexAssign.start();
        pageIndexAssign.assign("PAGE_INDEX", "" + resolve("%PAGE_INDEX%", ESCAPING.NONE) + "");
        pageIndexAssign.finish();
        Assign limitAssign = newAssign();
        limitAssign.setDefault("10");
        limitAssign.start();
        limitAssign.assign("LIMIT", "" + resolve("%LIMIT%", ESCAPING.NONE) + "");
        limitAssign.finish();
        // Computes PAGE_OFFSET as (PAGE_INDEX - 1) * ITEMS_PER_PAGE. Page 3 with 25 per page gives
        // 50. The parameters bind in the order PAGE_INDEX, then ITEMS_PER_PAGE.
        Sql pageOffsetSql = newSql();
        pageOffsetSql.start();
        pageOffsetSql.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), InOutType.IN);
        pageOffsetSql.addParameters(resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE), InOutType.IN);
        pageOffsetSql.append("select (kp_util.sanatizenumber(?) - 1)*kp_util.sanatizenumber(?) PAGE_OFFSET\n");
        pageOffsetSql.finish();
        // A second fallback of "10" for ITEMS_PER_PAGE. It applies to the steps after this one,
        // including the acts LIMIT and the paging query.
        Assign itemsPerPageDefaultAssign = newAssign();
        itemsPerPageDefaultAssign.setDefault("10");
        itemsPerPageDefaultAssign.start();
        itemsPerPageDefaultAssign.assign("ITEMS_PER_PAGE", "" + resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE) + "");
        itemsPerPageDefaultAssign.finish();
        // get sort variable
        Assign sortAssign = newAssign();
        // SORT defaults to w_deadline, the same value as the Deadline header's sort attribute, so
        // a first visit lists by deadline.
        sortAssign.setDefault("w_deadline");
        sortAssign.start();
        sortAssign.assign("SORT", "" + resolve("%SORT%", ESCAPING.NONE) + "");
        sortAssign.finish();
        // sales opportunity id, defaults to the instance id
        Assign kansAssign = newAssign();
        kansAssign.setDefault("" + resolve("%P_INSTANCE_ID%", ESCAPING.NONE) + "");
        kansAssign.start();
        kansAssign.assign("P_KANS_ID", "" + resolve("%P_KANS_ID%", ESCAPING.NONE) + "");
        kansAssign.finish();
        // collect all open activities
        Sql actsSql = newSql();
        actsSql.setId("acts");
        actsSql.start();
        actsSql.append("select \t\tw_act_naam \t\tACTNAAM,\n");
        actsSql.append("w_proj_txt \t\tPROJNAAM,\n");
        actsSql.append("w_status_txt \tSTATUS,\n");
        actsSql.append("to_char(w_deadline,'DD-MM-YYYY') DEADLINE,\n");
        actsSql.append("w_betrokken_txt BETROKKEN,\n");
        actsSql.append("w_eigenaar_txt\tEIGENAAR,\n");
        actsSql.append("m.instance_id \tMID,\n");
        actsSql.append("act.w_org_txt\tORG,\n");
        actsSql.append("act.instance_id,\n");
        actsSql.append("case when\t(w_deadline <= current_date and w_status_txt !='Afgehandeld')\n");
        actsSql.append("then \t\t'deadline'\n");
        actsSql.append("when \t\tw_status_txt = 'Nog niet gestart'\n");
        actsSql.append("then\t\t'nietgestart'\n");
        actsSql.append("when \t\tw_status_txt = 'Niet ingepland'\n");
        actsSql.append("then\t\t'ingepland'\n");
        actsSql.append("when \t\tw_status_txt = 'In behandeling'\n");
        actsSql.append("then\t\t'behandeling'\n");
        actsSql.append("when \t\tw_status_txt = 'Nog niet klaar om te starten'\n");
        actsSql.append("then\t\t'nietklaar'\n");
        actsSql.append("when \t\tw_status_txt = 'Afgehandeld'\n");
        actsSql.append("then\t\t'afgehandeld'\n");
        actsSql.append("when \t\tw_status_txt = 'On hold'\n");
        actsSql.append("then\t\t'onhold'\n");
        actsSql.append("end\t\t\tcolor,\n");
        // count(*) over() is evaluated before LIMIT and OFFSET, so every returned row carries the
        // full number of matching rows. The paging query reads this as COUNTALL.
        actsSql.append("count(*) over() COUNTALL\n");
        actsSql.append("from \t\tbp_act_vw act\n");
        actsSql.append("left join bp_medewerker_vw m on w_eigenaar=m.instance_id\n");
        // Each optional filter binds its value twice: once for kp_util.is_empty and once for the
        // comparison. When P_PROJ_ID is empty, the first test is 1 and the clause drops out, so
        // all projects are listed.
        actsSql.addParameters(resolve("%P_PROJ_ID%", ESCAPING.NONE), InOutType.IN);
        actsSql.addParameters(resolve("%P_PROJ_ID%", ESCAPING.NONE), InOutType.IN);
        actsSql.append("where \t\t(kp_util.is_empty(?)=1 or w_proj=kp_util.sanatizenumber(?))\n");
        actsSql.addParameters(resolve("%P_ORG_ID%", ESCAPING.NONE), InOutType.IN);
        actsSql.addParameters(resolve("%P_ORG_ID%", ESCAPING.NONE), InOutType.IN);
        actsSql.append("AND (kp_util.is_empty(?)=1 or w_org=kp_util.sanatizenumber(?))\n");
        // When P_USER_ID is set, the list keeps activities where that employee is involved
        // (betrokken) or is the owner; it is bound once for the test and once for each comparison.
        actsSql.addParameters(resolve("%P_USER_ID%", ESCAPING.NONE), InOutType.IN);
        actsSql.addParameters(resolve("%P_USER_ID%", ESCAPING.NONE), InOutType.IN);
        actsSql.addParameters(resolve("%P_USER_ID%", ESCAPING.NONE), InOutType.IN);
        actsSql.append("AND (kp_util.is_empty(?)=1 or w_betrokken=kp_util.sanatizenumber(?) or act.w_eigenaar=kp_util.sanatizenumber(?))\n");
        // Filters on the sales id in w_verkoop. P_KANS_ID may hold the P_INSTANCE_ID fallback
        // assigned above.
        actsSql.addParameters(resolve("%P_KANS_ID%", ESCAPING.NONE), InOutType.IN);
        actsSql.addParameters(resolve("%P_KANS_ID%", ESCAPING.NONE), InOutType.IN);
        actsSql.append("AND (kp_util.is_empty(?)=1 or w_verkoop=kp_util.sanatizenumber(?))\n");
        // P_SEARCH is bound five times: once for the emptiness test and once for each ilike
        // pattern on name, project, status and involved text. ilike ignores case. Any % or _ typed
        // in the search text also works as a wildcard inside the pattern.
        actsSql.addParameters(resolve("%P_SEARCH%", ESCAPING.NONE), InOutType.IN);
        actsSql.addParameters(resolve("%P_SEARCH%", ESCAPING.NONE), InOutType.IN);
        actsSql.append("AND (kp_util.is_empty(?)=1 OR (w_act_naam ilike '%' || ? || '%')\n");
        actsSql.addParameters(resolve("%P_SEARCH%", ESCAPING.NONE), InOutType.IN);
        actsSql.append("OR (w_proj_txt ilike '%' || ? || '%')\n");
        actsSql.addParameters(resolve("%P_SEARCH%", ESCAPING.NONE), InOutType.IN);
        actsSql.append("OR (w_status_txt ilike '%' || ? || '%')\n");
        actsSql.addParameters(resolve("%P_SEARCH%", ESCAPING.NONE), InOutType.IN);
        actsSql.append("OR (w_betrokken_txt ilike '%' || ? || '%'))\n");
        actsSql.append("AND (w_status_txt != 'Afgehandeld')\n");
        // Any non-empty P_ONLY_SALES, whatever its value, keeps only activities that have a
        // w_verkoop. Only one bind is needed because the clause does not compare the value.
        actsSql.addParameters(resolve("%P_ONLY_SALES%", ESCAPING.NONE), InOutType.IN);
        actsSql.append("AND (kp_util.is_empty(?)=1 or w_verkoop is not null)\n");
        // A column name cannot be a bind parameter, so the sort column is written into the text
        // through resolveColumnName. Header sort attributes such as ACTNAAM or w_deadline come
        // back here as SORT.
        actsSql.append("order by \t" + resolveColumnName("SORT") + "\n");
        // Binds ITEMS_PER_PAGE, PAGE_INDEX, ITEMS_PER_PAGE in that order. Page 2 at 10 per page
        // gives LIMIT 10 OFFSET 10, which is rows 11 to 20.
        actsSql.addParameters(resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE), InOutType.IN);
        actsSql.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), InOutType.IN);
        actsSql.addParameters(resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE), InOutType.IN);
        actsSql.append("LIMIT kp_util.sanatizenumber(?) offset ((kp_util.sanatizenumber(?) - 1)*kp_util.sanatizenumber(?))\n");
        actsSql.finish();
        // total count of open activities
        Sql totalActSql = newSql();
        totalActSql.setId("totalact");
        totalActSql.start();
        totalActSql.append("select\n");
        totalActSql.append("COUNT(instance_id) TOTAL_ACT\n");
        totalActSql.append("from \tbp_act_vw\n");
        totalActSql.addParameters(resolve("%P_PROJ_ID%", ESCAPING.NONE), InOutType.IN);
        totalActSql.addParameters(resolve("%P_PROJ_ID%", ESCAPING.NONE), InOutType.IN);
        totalActSql.append("where\t(kp_util.is_empty(?)=1 or w_proj=kp_util.sanatizenumber(?))\n");
        totalActSql.addParameters(resolve("%P_ORG_ID%", ESCAPING.NONE), InOutType.IN);
        totalActSql.addParameters(resolve("%P_ORG_ID%", ESCAPING.NONE), InOutType.IN);
        totalActSql.append("AND (kp_util.is_empty(?)=1 or w_org=kp_util.sanatizenumber(?))\n");
        totalActSql.addParameters(resolve("%P_USER_ID%", ESCAPING.NONE), InOutType.IN);
        totalActSql.addParameters(resolve("%P_USER_ID%", ESCAPING.NONE), InOutType.IN);
        totalActSql.addParameters(resolve("%P_USER_ID%", ESCAPING.NONE), InOutType.IN);
        totalActSql.append("AND (kp_util.is_empty(?)=1 or w_betrokken=kp_util.sanatizenumber(?) or w_eigenaar=kp_util.sanatizenumber(?))\n");
        totalActSql.addParameters(resolve("%P_KANS_ID%", ESCAPING.NONE), InOutType.IN);
        totalActSql.addParameters(resolve("%P_KANS_ID%", ESCAPING.NONE), InOutType.IN);
        totalActSql.append("AND (kp_util.is_empty(?)=1 or w_verkoop=kp_util.sanatizenumber(?))\n");
        totalActSql.addParameters(resolve("%P_ONLY_SALES%", ESCAPING.NONE), InOutType.IN);
        totalActSql.append("AND (kp_util.is_empty(?)=1 or w_verkoop is not null)\n");
        totalActSql.append("AND (w_status_txt != 'Afgehandeld')\n");
        totalActSql.finish();
        // look up the organisation of the project
        Sql orgProjSql = newSql();
        orgProjSql.setId("org_proj");
        orgProjSql.start();
        orgProjSql.append("select\tparent_id W_ORG_ID\n");
        orgProjSql.append("from\tbp_proj_vw\n");
        orgProjSql.addParameters(resolve("%P_PROJ_ID%", ESCAPING.NONE), InOutType.IN);
        orgProjSql.append("where \tinstance_id = kp_util.sanatizenumber(?)\n");
        orgProjSql.append("limit 1\n");
        orgProjSql.finish();
        // add id
        Assign addIdAssign = newAssign();
        // P_ADD_ID becomes the project's organisation when one was found, otherwise P_ORG_ID. It
        // pre-fills w_org_t in the organisation add link.
        addIdAssign.setDefault("" + resolve("%P_ORG_ID%", ESCAPING.NONE) + "");
        addIdAssign.start();
        addIdAssign.assign("P_ADD_ID", "" + resolve("%W_ORG_ID%", ESCAPING.NONE) + "");
        addIdAssign.finish();
        // look up the organisation of the verkoopkans
        Sql orgVerkoopKansSql = newSql();
        orgVerkoopKansSql.setId("org_verkoopkans");
        orgVerkoopKansSql.start();
        orgVerkoopKansSql.append("select\tw_org ORG\n");
        orgVerkoopKansSql.append("from\tbp_act_vw\n");
        orgVerkoopKansSql.addParameters(resolve("%P_KANS_ID%", ESCAPING.NONE), InOutType.IN);
        orgVerkoopKansSql.append("where \tw_verkoop = kp_util.sanatizenumber(?)\n");
        orgVerkoopKansSql.append("limit 1\n");
        orgVerkoopKansSql.finish();
        // add id
        Assign actAddIdAssign = newAssign();
        // ACT_ADD_ID becomes ORG from the lookup above, with P_ORG_ID as its default.
        actAddIdAssign.setDefault("" + resolve("%P_ORG_ID%", ESCAPING.NONE) + "");
        actAddIdAssign.start();
        actAddIdAssign.assign("ACT_ADD_ID", "" + resolve("%ORG%", ESCAPING.NONE) + "");
        actAddIdAssign.finish();
        // prepare paging
        Sql pagingSql = newSql();
        pagingSql.start();
        pagingSql.append("select\n");
        pagingSql.addParameters(resolve("%COUNTALL%", ESCAPING.NONE), InOutType.IN);
        pagingSql.append("NVL(kp_util.sanatizenumber(kp_util.LIST_ELEMENT(?, 1, ',')), '0') TOTAL_ITEMS,\n");
        pagingSql.append("current_first\tCURRENTFIRST,\n");
        pagingSql.append("current_last\tCURRENTLAST,\n");
        pagingSql.append("total_pages\t\tTOTAL_PAGES,\n");
        pagingSql.append("next_page\t\tNEXT_PAGE,\n");
        pagingSql.append("prev_page\t\tPREV_PAGE,\n");
        pagingSql.append("pagerstart\t\tFIRST_PAGE,\n");
        pagingSql.append("pagerend\t\tLAST_PAGE\n");
        pagingSql.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), InOutType.IN);
        pagingSql.addParameters(resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE), InOutType.IN);
        pagingSql.addParameters(resolve("%COUNTALL%", ESCAPING.NONE), InOutType.IN);
        pagingSql.append("from kp_util.calculate_pages(kp_util.sanatizenumber(?), kp_util.sanatizenumber(?), NVL(kp_util.sanatizenumber(kp_util.LIST_ELEMENT(?, 1, ',')), '0'))\n");
        pagingSql.finish();

        // Lists the page numbers from FIRST_PAGE to LAST_PAGE as PAGER rows for the numbered pager
        // links. It must run after pagingSql, which sets those two variables.
        Sql listPageNumberSql = newSql();
        listPageNumberSql.setId("listpagenumber");
        listPageNumberSql.start();
        listPageNumberSql.append("SELECT\n");
        listPageNumberSql.append("list_number\tPAGER\n");
        listPageNumberSql.addParameters(resolve("%FIRST_PAGE%", ESCAPING.NONE), InOutType.IN);
        listPageNumberSql.addParameters(resolve("%LAST_PAGE%", ESCAPING.NONE), InOutType.IN);
        listPageNumberSql.append("FROM kp_util.LIST_NUMBER(kp_util.sanatizenumber(?), kp_util.sanatizenumber(?))\n");
        listPageNumberSql.finish();

        // build page call
        Assign pageCallAssign = newAssign();
        // PAGE_CALL starts with this dialog's cddid and carries every filter. The pager appends it
        // after DD_URL=, and the Excel export passes it as cddid, so both reload the same filtered
        // list.
        pageCallAssign.start();
        pageCallAssign.assign("PAGE_CALL", "" + resolve("%cddid%", ESCAPING.NONE) + "&P_SEARCH=" + resolve("%P_SEARCH%", ESCAPING.NONE) + "&P_CONTEXT_CODE=ACT&P_NAV_ID=" + resolve("%P_NAV_ID%", ESCAPING.NONE) + "&P_DASHBOARD_VIEW=" + resolve("%P_DASHBOARD_VIEW%", ESCAPING.NONE) + "&INSTANCE_ID=" + resolve("%INSTANCE_ID%", ESCAPING.NONE) + "&P_USER_ID=" + resolve("%P_USER_ID%", ESCAPING.NONE) + "&P_ORG_ID=" + resolve("%P_ORG_ID%", ESCAPING.NONE) + "&P_PROJ_ID=" + resolve("%P_PROJ_ID%", ESCAPING.NONE) + "&P_KANS_ID=" + resolve("%P_KANS_ID%", ESCAPING.NONE) + "&P_ONLY_SALES=" + resolve("%P_ONLY_SALES%", ESCAPING.NONE) + "");
        pageCallAssign.finish();
        // add link with organisation context
        if (!resolve("%w_org%").equals(resolve("%P_ORG_ID%"))) {
            Assign addLinkOrgAssign = newAssign();
            addLinkOrgAssign.start();
            addLinkOrgAssign.assign("ADD_LINK_SUFFIX", "&P_CONTEXT_CODE=ACT_ORG&P_ACTION=add&P_NAV_ID=" + resolve("%P_NAV_ID%", ESCAPING.NONE) + "&P_INSTANCE_ID=" + resolve("%P_INSTANCE_ID%", ESCAPING.NONE) + "&w_org_t=" + resolve("%P_ADD_ID%", ESCAPING.NONE) + "");
            addLinkOrgAssign.finish();
        }
        // add link with project context
        if (!resolve("%w_proj%").equals(resolve("%P_PROJ_ID%"))) {
            // For example, with P_PROJ_ID 12 and w_proj empty, this gives PROJ_ACT with
            // w_proj_t=12, unless the sales test below also holds and replaces it.
            Assign addLinkProjAssign = newAssign();
            addLinkProjAssign.start();
            addLinkProjAssign.assign("ADD_LINK_SUFFIX", "&P_CONTEXT_CODE=PROJ_ACT&P_ACTION=add&P_NAV_ID=" + resolve("%P_NAV_ID%", ESCAPING.NONE) + "&P_INSTANCE_ID=" + resolve("%P_INSTANCE_ID%", ESCAPING.NONE) + "&w_proj_t=" + resolve("%P_PROJ_ID%", ESCAPING.NONE) + "");
            addLinkProjAssign.finish();
        }
        // add link with verkoopkans context
        if (!resolve("%w_verkoop%").equals(resolve("%P_KANS_ID%"))) {
            Assign addLinkKansAssign = newAssign();
            addLinkKansAssign.start();
            addLinkKansAssign.assign("ADD_LINK_SUFFIX", "&P_CONTEXT_CODE=SALES_ACT&P_ACTION=add&P_NAV_ID=" + resolve("%P_NAV_ID%", ESCAPING.NONE) + "&P_INSTANCE_ID=" + resolve("%P_INSTANCE_ID%", ESCAPING.NONE) + "&w_verkoop_t=" + resolve("%P_KANS_ID%", ESCAPING.NONE) + "");
            addLinkKansAssign.finish();
        }
        // no specific context: plain activity add link
        if (resolve("%w_verkoop%").equals(resolve("%P_KANS_ID%")) && resolve("%w_proj%").equals(resolve("%P_PROJ_ID%")) && resolve("%w_org%").equals(resolve("%P_ORG_ID%"))) {
            Assign addLinkActAssign = newAssign();
            addLinkActAssign.start();
            addLinkActAssign.assign("ADD_LINK_SUFFIX", "&P_CONTEXT_CODE=ACT&P_ACTION=add&P_NAV_ID=" + resolve("%P_NAV_ID%", ESCAPING.NONE) + "&P_INSTANCE_ID=" + resolve("%P_INSTANCE_ID%", ESCAPING.NONE) + "");
            addLinkActAssign.finish();
        }
        // add link
        if (resolve("%P_ADD_CONTEXT_DIAG%").equals("")) {
            Assign addLinkAssign = newAssign();
            addLinkAssign.start();
            addLinkAssign.assign("ADD_LINK", "" + resolve("%DD_URL%", ESCAPING.NONE) + "=xam.instance_addedit" + resolve("%ADD_LINK_SUFFIX%", ESCAPING.NONE) + "");
            addLinkAssign.finish();
        } else {
            Assign addLinkDiagAssign = newAssign();
            addLinkDiagAssign.start();
            addLinkDiagAssign.assign("ADD_LINK", "" + resolve("%DD_URL%", ESCAPING.NONE) + "=" + resolve("%P_ADD_CONTEXT_DIAG%%ADD_LINK_SUFFIX%", ESCAPING.NONE) + "");
            addLinkDiagAssign.finish();
        }
    }

    @Override
    protected void dialogSection() {
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if (lRole == null || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }

        iLanguageIdx = getLanguageIdx(cLanguages);

        // The attributes come from resolved variables. The css attribute uses a pattern whose
        // variable name contains %cmode%.
        print("<diag revision=\"$Revision: 1.1 $\" name=\"Open activiteiten\" klantlogo=\"" + resolve("%COMM_LOGO%") + "\" id=\"" + resolve("%cddid%") + "\" debug=\"" + resolve("%DD_DIAG_DEBUG%") + "\" css=\"" + resolve("%%cmode%_CSS%") + "\" user=\"" + resolve("%cusername%") + "\" base=\"" + resolve("%DD_PUB_BASE_URL%") + "/\" sub_base=\"" + resolve("%DD_SUB_NAME%") + "\">");

        if (resolve("%P_DASHBOARD_VIEW%").equals("true")) {
            print("<grid>");
            print("<attrset>");
            // sortcall reloads this dialog with all filters and P_DASHBOARD_VIEW=true, so sorting
            // keeps the dashboard layout. Ampersands are written as &amp; because the URL sits
            // inside an attribute.
            print("<attr id=\"list\" fieldtype=\"table_list\" lspan=\"0\" width=\"100%\" sortcall=\"" + resolve("%DD_URL%") + "=" + resolve("%cddid%") + "&amp;P_CONTEXT_CODE=ACT&amp;P_SEARCH=" + resolve("%P_SEARCH%") + "&amp;INSTANCE_ID=" + resolve("%instance_id%") + "&amp;P_NAV_ID=&amp;P_TASK_ID=&amp;P_USER_ID=" + resolve("%P_USER_ID%") + "&amp;P_ORG_ID=" + resolve("%P_ORG_ID%") + "&amp;P_PROJ_ID=" + resolve("%P_PROJ_ID%") + "&amp;P_KANS_ID=" + resolve("%P_KANS_ID%") + "&amp;P_DASHBOARD_VIEW=true&amp;cmode=" + resolve("%cmode%") + "&amp;P_ONLY_SALES=" + resolve("%P_ONLY_SALES%") + "\" sort=\"" + resolve("%SORT%") + "\">");
            print("<header sort=\"ACTNAAM\">");
            print("Titel");
            print("</header>");
            // The organisation column appears only when w_org differs from P_ORG_ID, and the
            // project column likewise. The owner column appears only when all three context values
            // match. Each row repeats these exact tests, so cells stay aligned with headers;
            // change both together.
            if (!resolve("%w_org%").equals(resolve("%P_ORG_ID%"))) {
                print("<header sort=\"ORG\">");
                print("Organisatie");
                print("</header>");
            }
            if (!resolve("%w_proj%").equals(resolve("%P_PROJ_ID%"))) {
                print("<header sort=\"PROJNAAM\">");
                print("Project");
                print("</header>");
            }
            if (resolve("%w_verkoop%").equals(resolve("%P_KANS_ID%")) && resolve("%w_proj%").equals(resolve("%P_PROJ_ID%")) && resolve("%w_org%").equals(resolve("%P_ORG_ID%"))) {
                print("<header sort=\"EIGENAAR\">");
                print("Eigenaar");
                print("</header>");
            }
            print("<header sort=\"STATUS\">");
            print("Status");
            print("</header>");
            print("<header sort=\"w_deadline\">");
            print("Deadline");
            print("</header>");
            print("<header>");
            print("Edit");
            print("</header>");
            // Walks the acts rows. Inside the loop, resolve reads columns such as instance_id,
            // color and ACTNAAM from the current row.
            Loop actsLoop = newLoop();
            actsLoop.setOver("acts");
            actsLoop.start();
            while (actsLoop.isTrue()) {
                print("<item value=\"" + resolve("%instance_id%") + "\" class=\"" + resolve("%color%") + "\">");
                // The title opens the activity's home dialog read-only in kpwindowb2.
                print("<label target=\"kpwindowb2\" detailscall=\"" + resolve("%DD_URL%") + "=homes.act_home&amp;P_CONTEXT_CODE=ACT&amp;P_NAV_ID=" + resolve("%P_NAV_ID%") + "&amp;P_INSTANCE_ID=" + resolve("%instance_id%") + "&amp;P_READONLY=true\">");
                print("" + resolve("%ACTNAAM%") + "");
                print("</label>");
                if (!resolve("%w_org%").equals(resolve("%P_ORG_ID%"))) {
                    print("<label>");
                    print("" + resolve("%ORG%") + "");
                    print("</label>");
                }
                if (!resolve("%w_proj%").equals(resolve("%P_PROJ_ID%"))) {
                    print("<label>");
                    print("" + resolve("%PROJNAAM%") + "");
                    print("</label>");
                }
                if (resolve("%w_verkoop%").equals(resolve("%P_KANS_ID%")) && resolve("%w_proj%").equals(resolve("%P_PROJ_ID%")) && resolve("%w_org%").equals(resolve("%P_ORG_ID%"))) {
                    print("<label>");
                    print("" + resolve("%EIGENAAR%") + "");
                    print("</label>");
                }
                print("<label>");
                print("" + resolve("%STATUS%") + "");
                print("</label>");
                print("<label>");
                print("" + resolve("%DEADLINE%") + "");
                print("</label>");
                // Edit controls appear only when the owner's employee id MID equals
                // THIS_MEDEWERKER_ID. The tests below are not exclusive: when both the project and
                // the organisation differ, a row gets two edit links, PROJ_ACT and ACT_ORG.
                if (resolve("%MID%").equals(resolve("%THIS_MEDEWERKER_ID%"))) {
                    if (!resolve("%w_proj%").equals(resolve("%P_PROJ_ID%"))) {
                        print("<controls>");
                        // Index 0 of cTranslations is the edit tooltip.
                        print("<edit_link target=\"kpwindowoverlay\" detailscall=\"" + resolve("%DD_URL%") + "=xam.instance_addedit&amp;P_CONTEXT_CODE=PROJ_ACT&amp;P_INSTANCE_ID=" + resolve("%INSTANCE_ID%") + "&amp;P_NAV_ID=\" tooltip=\"" + cTranslations[0][iLanguageIdx] + "\">");
                        print("</edit_link>");
                        print("</controls>");
                    }
                    if (!resolve("%w_org%").equals(resolve("%P_ORG_ID%"))) {
                        print("<controls>");
                        print("<edit_link target=\"kpwindowoverlay\" detailscall=\"" + resolve("%DD_URL%") + "=xam.instance_addedit&amp;P_CONTEXT_CODE=ACT_ORG&amp;P_INSTANCE_ID=" + resolve("%INSTANCE_ID%") + "&amp;P_NAV_ID=\" tooltip=\"" + cTranslations[0][iLanguageIdx] + "\">");
                        print("</edit_link>");
                        print("</controls>");
                    }
                    if (!resolve("%w_verkoop%").equals(resolve("%P_KANS_ID%"))) {
                        print("<controls>");
                        print("<edit_link target=\"kpwindowoverlay\" detailscall=\"" + resolve("%DD_URL%") + "=xam.instance_addedit&amp;P_CONTEXT_CODE=SALES_ACT&amp;P_INSTANCE_ID=" + resolve("%INSTANCE_ID%") + "&amp;P_NAV_ID=\" tooltip=\"" + cTranslations[0][iLanguageIdx] + "\">");
                        print("</edit_link>");
                        print("</controls>");
                    }
                    if (resolve("%w_verkoop%").equals(resolve("%P_KANS_ID%")) && resolve("%w_proj%").equals(resolve("%P_PROJ_ID%")) && resolve("%w_org%").equals(resolve("%P_ORG_ID%"))) {
                        print("<controls>");
                        print("<edit_link target=\"kpwindowoverlay\" detailscall=\"" + resolve("%DD_URL%") + "=xam.instance_addedit&amp;P_CONTEXT_CODE=ACT&amp;P_INSTANCE_ID=" + resolve("%INSTANCE_ID%") + "&amp;P_NAV_ID=\" tooltip=\"" + cTranslations[0][iLanguageIdx] + "\">");
                        print("</edit_link>");
                        print("</controls>");
                    }
                }
                print("</item>");
            }
            actsLoop.finish();
            print("</attr>");
            print("</attrset>");
            print("</grid>");
        } else {
            // The header is a non-breaking space rather than an empty string.
            print("<grid header=\"\u00a0\">");
            print("<controls>");
            // ADD_LINK is the link built at the end of loadSection.
            print("<add_link target=\"kpwindowoverlay\" detailscall=\"" + resolve("%ADD_LINK%") + "\">");
            print("</add_link>");
            // Opens the excel endpoint in a new window with the current filters from PAGE_CALL.
            // The file is named after P_VIEW_LABEL with an .xlsx extension.
            print("<export_link tooltip=\"" + cTranslations[1][iLanguageIdx] + "\" detailscall=\"excel?cddid=" + resolve("%PAGE_CALL%") + "&amp;filename=" + resolve("%P_VIEW_LABEL%") + ".xlsx\" target=\"_new\" class=\"excel\">");
            print("</export_link>");
            print("</controls>");
            print("<attrset class=\"search_set\">");
            // The search box shows the current P_SEARCH. Posting with the "search" button reaches
            // submitSection, which copies F_SEARCH back into P_SEARCH.
            print("<attr fieldtype=\"text\" id=\"F_SEARCH\" class=\"inline search_field\" fspan=\"1\" width=\"\">");
            print("<content>");
            print("" + resolve("%P_SEARCH%") + "");
            print("</content>");
            print("</attr>");
            print("<attr fieldtype=\"submit_button\" button_label=\" \" id=\"search\" fspan=\"1\" class=\"search_button\" align=\"right\" width=\"\">");
            print("</attr>");
            print("</attrset>");
            print("<attrset>");
            // Same as the dashboard sortcall without P_DASHBOARD_VIEW, so sorting keeps this full
            // layout.
            print("<attr id=\"list\" fieldtype=\"table_list\" lspan=\"0\" width=\"100%\" sortcall=\"" + resolve("%DD_URL%") + "=" + resolve("%cddid%") + "&amp;P_CONTEXT_CODE=ACT&amp;P_SEARCH=" + resolve("%P_SEARCH%") + "&amp;INSTANCE_ID=" + resolve("%instance_id%") + "&amp;P_NAV_ID=&amp;P_TASK_ID=&amp;P_USER_ID=" + resolve("%P_USER_ID%") + "&amp;P_ORG_ID=" + resolve("%P_ORG_ID%") + "&amp;P_PROJ_ID=" + resolve("%P_PROJ_ID%") + "&amp;P_KANS_ID=" + resolve("%P_KANS_ID%") + "&amp;cmode=" + resolve("%cmode%") + "&amp;P_ONLY_SALES=" + resolve("%P_ONLY_SALES%") + "\" sort=\"" + resolve("%SORT%") + "\">");
            print("<header sort=\"ACTNAAM\">");
            print("Titel");
            print("</header>");
            if (!resolve("%w_org%").equals(resolve("%P_ORG_ID%"))) {
                print("<header sort=\"ORG\">");
                print("Organisatie");
                print("</header>");
            }
            if (!resolve("%w_proj%").equals(resolve("%P_PROJ_ID%"))) {
                print("<header sort=\"PROJNAAM\">");
                print("Project");
                print("</header>");
            }
            if (resolve("%w_verkoop%").equals(resolve("%P_KANS_ID%")) && resolve("%w_proj%").equals(resolve("%P_PROJ_ID%")) && resolve("%w_org%").equals(resolve("%P_ORG_ID%"))) {
                print("<header sort=\"EIGENAAR\">");
                print("Eigenaar");
                print("</header>");
            }
            print("<header sort=\"STATUS\">");
            print("Status");
            print("</header>");
            print("<header sort=\"w_deadline\">");
            print("Deadline");
            print("</header>");
            // The same row markup as the dashboard branch. Any change there must be mirrored here.
            Loop actsLoop = newLoop();
            actsLoop.setOver("acts");
            actsLoop.start();
            while (actsLoop.isTrue()) {
                print("<item value=\"" + resolve("%instance_id%") + "\" class=\"" + resolve("%color%") + "\">");
                print("<label target=\"kpwindowb2\" detailscall=\"" + resolve("%DD_URL%") + "=homes.act_home&amp;P_CONTEXT_CODE=ACT&amp;P_NAV_ID=" + resolve("%P_NAV_ID%") + "&amp;P_INSTANCE_ID=" + resolve("%instance_id%") + "&amp;P_READONLY=true\">");
                print("" + resolve("%ACTNAAM%") + "");
                print("</label>");
                if (!resolve("%w_org%").equals(resolve("%P_ORG_ID%"))) {
                    print("<label>");
                    print("" + resolve("%ORG%") + "");
                    print("</label>");
                }
                if (!resolve("%w_proj%").equals(resolve("%P_PROJ_ID%"))) {
                    print("<label>");
                    print("" + resolve("%PROJNAAM%") + "");
                    print("</label>");
                }
                if (resolve("%w_verkoop%").equals(resolve("%P_KANS_ID%")) && resolve("%w_proj%").equals(resolve("%P_PROJ_ID%")) && resolve("%w_org%").equals(resolve("%P_ORG_ID%"))) {
                    print("<label>");
                    print("" + resolve("%EIGENAAR%") + "");
                    print("</label>");
                }
                print("<label>");
                print("" + resolve("%STATUS%") + "");
                print("</label>");
                print("<label>");
                print("" + resolve("%DEADLINE%") + "");
                print("</label>");
                // Same owner-only, non-exclusive edit links as in the dashboard branch.
                if (resolve("%MID%").equals(resolve("%THIS_MEDEWERKER_ID%"))) {
                    if (!resolve("%w_proj%").equals(resolve("%P_PROJ_ID%"))) {
                        print("<controls>");
                        print("<edit_link target=\"kpwindowoverlay\" detailscall=\"" + resolve("%DD_URL%") + "=xam.instance_addedit&amp;P_CONTEXT_CODE=PROJ_ACT&amp;P_INSTANCE_ID=" + resolve("%INSTANCE_ID%") + "&amp;P_NAV_ID=\" tooltip=\"" + cTranslations[0][iLanguageIdx] + "\">");
                        print("</edit_link>");
                        print("</controls>");
                    }
                    if (!resolve("%w_org%").equals(resolve("%P_ORG_ID%"))) {
                        print("<controls>");
                        print("<edit_link target=\"kpwindowoverlay\" detailscall=\"" + resolve("%DD_URL%") + "=xam.instance_addedit&amp;P_CONTEXT_CODE=ACT_ORG&amp;P_INSTANCE_ID=" + resolve("%INSTANCE_ID%") + "&amp;P_NAV_ID=\" tooltip=\"" + cTranslations[0][iLanguageIdx] + "\">");
                        print("</edit_link>");
                        print("</controls>");
                    }
                    if (!resolve("%w_verkoop%").equals(resolve("%P_KANS_ID%"))) {
                        print("<controls>");
                        print("<edit_link target=\"kpwindowoverlay\" detailscall=\"" + resolve("%DD_URL%") + "=xam.instance_addedit&amp;P_CONTEXT_CODE=SALES_ACT&amp;P_INSTANCE_ID=" + resolve("%INSTANCE_ID%") + "&amp;P_NAV_ID=\" tooltip=\"" + cTranslations[0][iLanguageIdx] + "\">");
                        print("</edit_link>");
                        print("</controls>");
                    }
                    if (resolve("%w_verkoop%").equals(resolve("%P_KANS_ID%")) && resolve("%w_proj%").equals(resolve("%P_PROJ_ID%")) && resolve("%w_org%").equals(resolve("%P_ORG_ID%"))) {
                        print("<controls>");
                        print("<edit_link target=\"kpwindowoverlay\" detailscall=\"" + resolve("%DD_URL%") + "=xam.instance_addedit&amp;P_CONTEXT_CODE=ACT&amp;P_INSTANCE_ID=" + resolve("%INSTANCE_ID%") + "&amp;P_NAV_ID=\" tooltip=\"" + cTranslations[0][iLanguageIdx] + "\">");
                        print("</edit_link>");
                        print("</controls>");
                    }
                }
                print("</item>");
            }
            actsLoop.finish();
            // display the pager
            print("<pager index=\"PAGE_INDEX\" position=\"bottom\" pagecall=\"" + resolve("%DD_URL%") + "=" + resolve("%PAGE_CALL%") + "\" pageindex=\"PAGE_INDEX\" current=\"" + resolve("%PAGE_INDEX%") + "\" pagesize=\"ITEMS_PER_PAGE\" pagerlabel=\"" + resolve("%CURRENTFIRST%") + "-" + resolve("%CURRENTLAST%") + " " + cTranslations[2][iLanguageIdx] + " " + resolve("%TOTAL_ITEMS%") + " " + cTranslations[3][iLanguageIdx] + "\">");
            // The first link is fixed at page 1. The prev, next and last links use PREV_PAGE,
            // NEXT_PAGE and TOTAL_PAGES from pagingSql.
            print("<page id=\"first\" page_index=\"1\" label=\"" + cTranslations[4][iLanguageIdx] + "\">");
            print("</page>");
            print("<page id=\"prev\" page_index=\"" + resolve("%PREV_PAGE%") + "\" label=\"" + cTranslations[5][iLanguageIdx] + "\">");
            print("</page>");
            // Prints one numbered page link per listpagenumber row.
            Loop pagerLoop = newLoop();
            pagerLoop.setOver("listpagenumber");
            pagerLoop.start();
            while (pagerLoop.isTrue()) {
                print("<page page_index=\"" + resolve("%PAGER%") + "\" label=\"" + resolve("%PAGER%") + "\">");
                print("</page>");
            }
            pagerLoop.finish();
            print("<page id=\"next\" page_index=\"" + resolve("%NEXT_PAGE%") + "\" label=\"" + cTranslations[6][iLanguageIdx] + "\">");
            print("</page>");
            print("<page id=\"last\" page_index=\"" + resolve("%TOTAL_PAGES%") + "\" label=\"" + cTranslations[7][iLanguageIdx] + "\">");
            print("</page>");
            // The offered sizes are 10, 25, 50 and 100. A chosen size comes back as
            // ITEMS_PER_PAGE, which loadSection keeps in session as ctxITEMS_PER_PAGE.
            print("<pagesize prefix=\"" + cTranslations[8][iLanguageIdx] + "\">");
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
            print("</attr>");
            print("</attrset>");
            print("</grid>");
        }
        // The dashboard ends with the add link and an "All" button labelled with TOTAL_ACT. The
        // button opens the full overview in kpwindowb2 at 10 items per page with the same filters.
        // Leaving out P_DASHBOARD_VIEW makes the full layout appear.
        if (resolve("%P_DASHBOARD_VIEW%").equals("true")) {
            print("<controls>");
            print("<add_link target=\"kpwindowoverlay\" detailscall=\"" + resolve("%ADD_LINK%") + "\">");
            print("</add_link>");
            print("</controls>");
            print("<attrset>");
            print("<attr fieldtype=\"hard_url_button\" fspan=\"1\" button_label=\"" + cTranslations[9][iLanguageIdx] + " " + resolve("%TOTAL_ACT%") + "\" mode=\"bottom\" class=\"more\">");
            print("<content target=\"kpwindowb2\">");
            print("" + resolve("%DD_URL%") + "=activiteiten.act_overzicht&amp;ITEMS_PER_PAGE=10&amp;INSTANCE_ID=" + resolve("%INSTANCE_ID%") + "&amp;P_USER_ID=" + resolve("%P_USER_ID%") + "&amp;P_ORG_ID=" + resolve("%P_ORG_ID%") + "&amp;P_PROJ_ID=" + resolve("%P_PROJ_ID%") + "&amp;P_KANS_ID=" + resolve("%P_KANS_ID%") + "&amp;P_ONLY_SALES=" + resolve("%P_ONLY_SALES%") + "");
            print("</content>");
            print("</attr>");
            print("</attrset>");
        }
        print("</diag>");
    }

    @Override
    protected void submitSection() {
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if (lRole == null || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }

        iLanguageIdx = getLanguageIdx(cLanguages);

        if (",search,Submit,".contains("," + getTarget() + ",")) {
            Redirect redirect = newRedirect();
            redirect.start();
            // Values are URL-escaped here, and F_SEARCH becomes the new P_SEARCH. PAGE_INDEX is
            // not passed, so a new search starts again at the default page 1.
            redirect.append("cddid=" + resolve("%cddid%", ESCAPING.URL) + "&cmode=" + resolve("%cmode%", ESCAPING.URL) + "&P_NAV_ID=" + resolve("%P_NAV_ID%", ESCAPING.URL) + "&P_INSTANCE_ID=" + resolve("%P_INSTANCE_ID%", ESCAPING.URL) + "&P_CONTEXT_ID=" + resolve("%P_CONTEXT_ID%", ESCAPING.URL) + "&P_SEARCH=" + resolve("%F_SEARCH%", ESCAPING.URL) + "&P_SELECT=" + resolve("%P_SELECT%", ESCAPING.URL)+ "&P_ONLY_SALES=" + resolve("%P_ONLY_SALES%", ESCAPING.URL) + "&P_PROJ_ID=" + resolve("%P_PROJ_ID%", ESCAPING.URL) + "&P_ORG_ID=" + resolve("%P_ORG_ID%", ESCAPING.URL) + "&P_USER_ID=" + resolve("%P_USER_ID%", ESCAPING.URL) + "&P_KANS_ID=" + resolve("%P_KANS_ID%", ESCAPING.URL) + "");
            redirect.finish();
            return;
        }
    }

    // static resources
    private static final String[] cLanguages = {null, "nl", "en"};
    /**
     * Each row is key, Dutch, English. Rows are addressed by position: 0 edit tooltip, 1 export
     * tooltip, 2 and 3 pager label words, 4 to 7 page links, 8 page-size prefix, 9 "All" button.
     * Values are printed as-is into markup, hence the &lt; entities.
     */
    private static final String[][] cTranslations = {
        {"Edit.cmd", "Wijzig", "Edit"},
        {"ExportExcel.lbl", "Exporteren naar Excel", ""},
        {"PageFrom", "van", "of"},
        {"PageTotal", "totaal", "total"},
        {"PageFirst.cmd", "&lt;&lt;", "&lt;&lt;"},
        {"PagePrevious.cmd", "&lt;", "&lt;"},
        {"PageNext.cmd", "&gt;", "&gt;"},
        {"PageLast.cmd", "&gt;&gt;", "&gt;&gt;"},
        {"PageSize", "Aantal items per pagina:", "Number of entries per page:"},
        {"All.cmd", "Alle", "All"},
    };
}
