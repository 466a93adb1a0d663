/*
 * Serves a quick-search dropdown: it finds instances whose first-question answer contains the
 * typed text and prints each one as an option that links to a view of that instance. loadSection
 * sets P_SEARCH, P_DISTINCT, ITEMS_PER_PAGE and P_SORT, then registers the query under the id
 * "list". dialogSection walks those rows and chooses a link target for each one from the
 * navigation columns. It ends with a fixed option that leads to the full results for the same
 * search text. Each section first checks that the current role is listed in the "role" annotation.
 */
package nl.evlavel.chyapp.chy.xam.json;

public class search extends nl.evlavel.cheyenne.engine.Dialog {

    private int iLanguageIdx;
    /**
     * Comma-separated role list read from the "role" annotation, which initialize sets to "user".
     */
    private String iAuthRoles;
    private static org.apache.log4j.Logger log4j = nl.knowledgeplaza.util.Log4jUtil.createLogger();

    protected void initialize() {
        setLegacyMode(false);
        // With the single entry "user", only the role "user" passes the check in each section; a
        // role such as "admin" is rejected because ",admin," does not occur in ",user,".
        setAnnotation("role", "user");
    }

    protected void loadSection() {

        // Dialog authorization code
        this.iAuthRoles = getAnnotation("role");
        // A null or empty role throws at once; otherwise the role must appear as a whole
        // comma-delimited entry of iAuthRoles.
        if (this.iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + this.iAuthRoles);
            if (lRole == null || lRole.equals("")) {
                throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            } else if (!("," + this.iAuthRoles + ",").contains("," + lRole + ",")) {
                throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }

        iLanguageIdx = getLanguageIdx(cLanguages);
        nl.evlavel.cheyenne.engine.components.Assign searchAssign = newAssign();
        searchAssign.start();
        // The request value "name" becomes P_SEARCH, the text matched by the ILIKE filter and
        // later passed on to the full-results link.
        searchAssign.assign("P_SEARCH",         "" + resolve("%name%",   nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE) + "");
        searchAssign.assign("P_DISTINCT",         "true");
        searchAssign.finish();

        nl.evlavel.cheyenne.engine.components.Assign itemsAssign = newAssign();
        itemsAssign.start();
        // ITEMS_PER_PAGE caps how many matches the query returns.
        itemsAssign.assign("ITEMS_PER_PAGE",         "10");
        itemsAssign.finish();

        nl.evlavel.cheyenne.engine.components.Assign sortAssign = newAssign();
        // P_SORT falls back to context_name when SORT gives nothing, and resolveColumnName turns
        // it into the ORDER BY column.
        sortAssign.setDefault("context_name");
        sortAssign.start();
        sortAssign.assign("P_SORT",         "" + resolve("%SORT%",   nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE) + "");
        sortAssign.finish();

        if(!resolve("%P_DISTINCT%").equals("true")) {

            nl.evlavel.cheyenne.engine.components.Sql listSql = newSql();
            listSql.setId("list");
            listSql.start();
            listSql.append("SELECT DISTINCT\n");
            listSql.append("iaa.instance_id,\n");
            listSql.append("c.context_name,\n");
            listSql.append("c.context_id,\n");
            listSql.append("NVL(iaa.answer_text, iaa.answer_number::VARCHAR) instance_name,\n");
            listSql.append("urlencode(NVL(iaa.answer_text, iaa.answer_number::VARCHAR)) instance_name_uri,\n");
            listSql.append("iaa.question_text search_field,\n");
            listSql.append("NVL(iaa.answer_text, iaa.answer_number::VARCHAR)  search_value,\n");
            listSql.append("n.nav_id,\n");
            listSql.append("n.url nav_url,\n");
            listSql.append("ct.dialog nav_dialog,\n");
            listSql.append("n.context_id nav_context_id,\n");
            listSql.append("COUNT (iaa.instance_id) OVER () countall\n");
            listSql.append("FROM\n");
            listSql.append("xam_intake_answer_actual iaa\n");
            listSql.append("INNER JOIN xam_context c ON c.context_id = iaa.context_id AND c.context_id IN (1002, 1011, 1015) /* Only organisations, contracts and invoices */\n");
            listSql.append("INNER JOIN xam_context_question cq ON cq.context_id = c.context_id AND cq.display_order = 1 AND iaa.question_id = cq.question_id\n");
            listSql.append("left join xam_context_default d on d.context_id = c.context_id and d.contexttype_id in (xam_contexts.viewtype(),xam_contexts.listviewtype())\n");
            listSql.append("left join xam_navigation n on n.context_id = nvl(d.default_context_id, c.context_id)\n");
            listSql.append("and n.is_default = 1\n");
            listSql.addParameters(resolve("%THIS_GROUP_ID%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
            listSql.append("and n.roles && (regexp_split_to_array(?, ',')::numeric[])\n");
            listSql.append("left outer join xam_context cn on n.context_id = cn.context_id\n");
            listSql.append("left outer join xam_contexttype ct on cn.contexttype_id = ct.contexttype_id\n");
            listSql.append("join xam_instance i on iaa.instance_id = i.instance_id\n");
            listSql.addParameters(resolve("%P_SEARCH%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
            listSql.append("WHERE NVL(iaa.answer_text, iaa.answer_number::VARCHAR) ILIKE '%' || ? || '%'\n");
            listSql.addParameters(resolve("%THIS_USER_ID%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
            listSql.append("AND EXISTS (SELECT 1 from xam_contexts.get_permissions(kp_util.sanatizenumber(?), c.context_id) where auth_read = 1)\n");
            listSql.append("AND i.deleted != 1\n");
            listSql.append("ORDER BY " + resolveColumnName("P_SORT") + "\n");
            listSql.addParameters(resolve("%ITEMS_PER_PAGE%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
            listSql.addParameters(resolve("%PAGE_INDEX%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
            listSql.addParameters(resolve("%ITEMS_PER_PAGE%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);

            listSql.append("LIMIT kp_util.sanatizenumber(?) offset ((kp_util.sanatizenumber(?) - 1)*kp_util.sanatizenumber(?))\n");
            listSql.finish();
        } else {


            // Same query as the other branch, but without the search_field and search_value
            // columns or an offset: only the first ITEMS_PER_PAGE rows are returned.
            nl.evlavel.cheyenne.engine.components.Sql listSql = newSql();
            listSql.setId("list");
            listSql.start();
            // DISTINCT removes duplicate rows that the joins can produce for the same instance and
            // navigation entry.
            listSql.append("SELECT DISTINCT\n");
            listSql.append("iaa.instance_id,\n");
            listSql.append("c.context_name,\n");
            listSql.append("c.context_id,\n");
            listSql.append("NVL(iaa.answer_text, iaa.answer_number::VARCHAR) instance_name,\n");
            listSql.append("urlencode(NVL(iaa.answer_text, iaa.answer_number::VARCHAR)) instance_name_uri,\n");
            listSql.append("n.nav_id,\n");
            listSql.append("n.url nav_url,\n");
            listSql.append("ct.dialog nav_dialog,\n");
            listSql.append("n.context_id nav_context_id,\n");
            // The window count runs over all matching rows before LIMIT trims them, so countall
            // can be larger than the number of options printed.
            listSql.append("COUNT (iaa.instance_id) OVER () countall\n");
            listSql.append("FROM\n");
            listSql.append("xam_intake_answer_actual iaa\n");
            listSql.append("INNER JOIN xam_context c ON c.context_id = iaa.context_id AND c.context_id IN (1002, 1011, 1015) /* Only organisations, contracts and invoices */\n");
            // Only answers to the question with display_order 1 in each context are searched, so
            // an instance is found by its first question's answer.
            listSql.append("INNER JOIN xam_context_question cq ON cq.context_id = c.context_id AND cq.display_order = 1 AND iaa.question_id = cq.question_id\n");
            listSql.append("left join xam_context_default d on d.context_id = c.context_id and d.contexttype_id in (xam_contexts.viewtype(),xam_contexts.listviewtype())\n");
            // Navigation is looked up on the context's default view or list-view context when one
            // exists, else on the context itself; being a left join, a row survives even when no
            // navigation entry matches.
            listSql.append("left join xam_navigation n on n.context_id = nvl(d.default_context_id, c.context_id)\n");
            listSql.append("and n.is_default = 1\n");
            // Each parameter is added just before the appended line holding its ?, which keeps the
            // binding order equal to the placeholder order; a group list such as "3,7" becomes the
            // numeric array {3,7}, and a navigation entry qualifies if its roles share any element
            // with it.
            listSql.addParameters(resolve("%THIS_GROUP_ID%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
            listSql.append("and n.roles && (regexp_split_to_array(?, ',')::numeric[])\n");
            listSql.append("left outer join xam_context cn on n.context_id = cn.context_id\n");
            listSql.append("left outer join xam_contexttype ct on cn.contexttype_id = ct.contexttype_id\n");
            listSql.append("join xam_instance i on iaa.instance_id = i.instance_id\n");
            // A case-insensitive substring match: P_SEARCH "acme" matches an answer "ACME
            // Holding".
            listSql.addParameters(resolve("%P_SEARCH%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
            listSql.append("WHERE NVL(iaa.answer_text, iaa.answer_number::VARCHAR) ILIKE '%' || ? || '%'\n");
            listSql.addParameters(resolve("%THIS_USER_ID%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);
            // Rows are kept only when get_permissions reports auth_read = 1 for this user on the
            // row's context.
            listSql.append("AND EXISTS (SELECT 1 from xam_contexts.get_permissions(kp_util.sanatizenumber(?), c.context_id) where auth_read = 1)\n");
            listSql.append("AND i.deleted != 1\n");
            // A column name cannot be passed as a ? parameter, so the resolved sort column is
            // written into the query text.
            listSql.append("ORDER BY " + resolveColumnName("P_SORT") + "\n");
            listSql.addParameters(resolve("%ITEMS_PER_PAGE%",nl.evlavel.cheyenne.engine.Dialog.ESCAPING.NONE), nl.evlavel.cheyenne.engine.components.Sql.InOutType.IN);

            // With ITEMS_PER_PAGE at "10", the dropdown lists at most ten matches.
            listSql.append("LIMIT kp_util.sanatizenumber(?)\n");
            listSql.finish();

        }
    }

    protected void dialogSection() {

        // Dialog authorization code
        this.iAuthRoles = getAnnotation("role");
        if (this.iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + this.iAuthRoles);
            if (lRole == null || lRole.equals("")) {
                throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            } else if (!("," + this.iAuthRoles + ",").contains("," + lRole + ",")) {
                throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }

        iLanguageIdx = getLanguageIdx(cLanguages);
        // The name attribute of this wrapper is left empty.
        print("<json revision=\"$Revision: 1.5 $\" name=\"\" id=\"" + resolve("%cddid%") + "\" debug=\"" + resolve("%DD_DIAG_DEBUG%") + "\" css=\"" + resolve("%%cmode%_CSS%") + "\" user=\"" + resolve("%cusername%") + "\" base=\"" + resolve("%DD_PUB_BASE_URL%") + "/\" sub_base=\"" + resolve("%DD_SUB_NAME%") + "\">");

        nl.evlavel.cheyenne.engine.components.Loop listLoop = newLoop();

        // "list" is the id that loadSection gave the query, so the loop reads its columns:
        // instance_name, instance_name_uri, context_name, context_id, nav_id, nav_url, nav_dialog
        // and nav_context_id.
        listLoop.setOver("list");
        listLoop.start();
        while(listLoop.isTrue()) {
            // The link target is chosen in order: a navigation URL if present, then the dialog of
            // the navigation context, then the generic xam.instance_addedit dialog. Every target
            // opens the instance with P_READONLY=true.
            if (!resolve("%NAV_URL%").equals("")) {
                print("<option value=\"" + resolve("%instance_name_uri%") + " (" + resolve("%context_name%") + ")\" name=\"" + resolve("%instance_name_uri%") + " (" + resolve("%context_name%") + ")\" label=\"" + resolve("%instance_name%") + " (" + resolve("%context_name%") + ")\" submit=\"true\" target=\"cheyenne?cddid=" + resolve("%nav_url%") + "&amp;P_CONTEXT_ID=" + resolve("%context_id%") + "&amp;P_INSTANCE_ID=" + resolve("%INSTANCE_ID%") + "&amp;P_READONLY=true&amp;P_NAV_ID=" + resolve("%nav_id%") + "&amp;DUMMY=\">");
            } else if (!resolve("%NAV_CONTEXT_ID%").equals("")) {
                // This branch takes both its cddid and its P_CONTEXT_ID from the navigation
                // context instead of the instance's own context.
                print("<option value=\"" + resolve("%instance_name_uri%") + " (" + resolve("%context_name%") + ")\" name=\"" + resolve("%instance_name_uri%") + " (" + resolve("%context_name%") + ")\" label=\"" + resolve("%instance_name%") + " (" + resolve("%context_name%") + ")\" submit=\"true\" target=\"cheyenne?cddid=" + resolve("%nav_dialog%") + "&amp;P_CONTEXT_ID=" + resolve("%NAV_CONTEXT_ID%") + "&amp;P_INSTANCE_ID=" + resolve("%INSTANCE_ID%") + "&amp;P_READONLY=true&amp;P_NAV_ID=" + resolve("%nav_id%") + "&amp;DUMMY=\">");
            } else {
                // Fallback for rows with neither a navigation URL nor a navigation context, as
                // happens when the left joins find no navigation entry; the instance's own
                // context_id is used.
                print("<option value=\"" + resolve("%instance_name_uri%") + " (" + resolve("%context_name%") + ")\" name=\"" + resolve("%instance_name_uri%") + " (" + resolve("%context_name%") + ")\" label=\"" + resolve("%instance_name%") + " (" + resolve("%context_name%") + ")\" submit=\"true\" target=\"cheyenne?cddid=xam.instance_addedit&amp;P_CONTEXT_ID=" + resolve("%context_id%") + "&amp;P_INSTANCE_ID=" + resolve("%INSTANCE_ID%") + "&amp;P_READONLY=true&amp;P_NAV_ID=" + resolve("%nav_id%") + "&amp;DUMMY=\">");
            }
            print("</option>");
        }
        listLoop.finish();
        // The closing option links to xam.searchresults with the same search text, URL-escaped
        // here because it is placed in a query string, unlike the other values, which are resolved
        // without that escaping.
        print("<option value=\"\" name=\"" + cTranslations[0][iLanguageIdx] + "\" label=\"" + cTranslations[0][iLanguageIdx] + "\" submit=\"true\" target=\"cheyenne?cddid=xam.searchresults&amp;SEARCH=true&amp;P_SEARCH=" + resolve("%P_SEARCH%", nl.evlavel.cheyenne.engine.Dialog.ESCAPING.URL) + "\" disabled=\"true\">");
        print("</option>");

        print("</json>");
    }

    protected void submitSection() {

        // Dialog authorization code
        this.iAuthRoles = getAnnotation("role");
        if (this.iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + this.iAuthRoles);
            if (lRole == null || lRole.equals("")) {
                throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            } else if (!("," + this.iAuthRoles + ",").contains("," + lRole + ",")) {
                throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }

        // Submitting produces no output; only the role check and language lookup run.
        iLanguageIdx = getLanguageIdx(cLanguages);

    }

    /**
     * Slot 1 matches the Dutch column of cTranslations and slot 2 the English one; slot 0 pairs
     * with the key column.
     */
    private static final String[] cLanguages = new String[] {
        null, /* 0 */
        "nl", /* 1 */
        "en" /* 2 */
    };

    /**
     * Row 0 is the label of the final option that links to all search results.
     */
    private static final String[][] cTranslations = new String[][] {

        /* 0 */ { "SearchMore.lbl", "alle zoekresultaten", "all search results" }
    };


}
