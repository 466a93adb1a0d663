/*
 * Builds a paged, searchable list of XAM instances for one context, renders it as XML for the
 * Cheyenne dialog engine, and handles its search, select and save submits. loadSection resolves
 * navigation, contexts, permissions, column headers and list rows into named variables, mostly
 * through SQL whose selected column names are the names later steps resolve. dialogSection reads
 * those variables back to print controls, the grid, rows and the pager, while submitSection
 * redirects or finishes a task. Each of the three sections repeats the same optional role check
 * before doing anything else. Order inside loadSection matters because later queries bind
 * variables filled by earlier ones, such as P_LIST_CONTEXT_ID before headers and headers before
 * list.
 */
package nl.evlavel.chyapp.chy.xam;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.evlavel.cheyenne.engine.components.Textfile;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.Set;

/**
 * Dialog subclass whose loadSection, dialogSection and submitSection share state only through
 * engine variables and the two instance fields below, and each section sets both fields again at
 * its start.
 */
public class instance_list extends Dialog {
    /**
     * Column index into cTranslations, taken from cLanguages at the start of each section before
     * any translated text is printed.
     */
    private int iLanguageIdx;
    /**
     * Comma separated role list from the role annotation; null means the dialog carries no role
     * restriction and the whole check is skipped.
     */
    private String iAuthRoles;

    /*Get the logger for log4j*/
    private static Logger log4j = Log4jUtil.createLogger();

    @Override
    protected void initialize() {
        setLegacyMode(false);
    }

    protected void loadSection() {
        /*--Optional Authorization based on roles--*/
        /*This can be a comma seperated list for multiple roles*/
        iAuthRoles = getAnnotation("role");
        /*If there are defined roles then check them*/
        if (iAuthRoles != null) {
            /*Current User Role*/
            String lRole = getRole();
            /*First log the roles*/
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            /*Compare the roles*/
            if (lRole == null || lRole.equals("")) {
                // A null or empty role fails before membership is tested, so when roles are
                // annotated a user without an active role is always refused.
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            } else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
                // Both lists are wrapped in commas so only whole entries match: with roles
                // "admin,editor" the role "edit" looks for ",edit," in ",admin,editor," and is
                // refused. Entries are compared exactly, so a space after a comma becomes part of
                // that entry.
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }
        /*--End Optional Authorization section--*/
        iLanguageIdx = getLanguageIdx(cLanguages);
        /* assign LOCK_LIB */
        Assign lAssign1 = newAssign(); // LOCK_LIB
        // LOCK_LIB and LOCK_USERMANAGEMENT are filled from LOCK_LIB and EXTERNAL_USERMANAGEMENT,
        // with "true" given as the default for this Assign.
        lAssign1.setDefault("true");
        lAssign1.start();
        lAssign1.assign("LOCK_LIB", "" + resolve("%LOCK_LIB%", Dialog.ESCAPING.NONE) + "");
        lAssign1.assign("LOCK_USERMANAGEMENT", "" + resolve("%EXTERNAL_USERMANAGEMENT%", Dialog.ESCAPING.NONE) + "");
        lAssign1.finish();
        /*Get all the Navigation buttons belonging to this page*/
        Sql lSql2 = newSql(); // NAV_BTNS
        // The id nav_btns names the result that dialogSection loops over twice, once for the
        // buttons in the add area and once for the extra controls.
        lSql2.setId("nav_btns");
        lSql2.start();
        lSql2.append("select n.nav_id,\n");
        lSql2.append("n.label,\n");
        lSql2.append("n.context_id,\n");
        lSql2.append("n.url,\n");
        lSql2.append("ct.dialog,\n");
        // diag_target sends OVBUTTON entries to the overlay window and BUTTON entries to
        // kpwindowb2; dialogSection uses it as the target of each extra control.
        lSql2.append("decode(n.type,'OVBUTTON','kpwindowoverlay','kpwindowb2') diag_target\n");
        lSql2.append("from xam_navigation n\n");
        lSql2.append("left outer join xam_context c on n.context_id = c.context_id\n");
        lSql2.append("left outer join xam_contexttype ct on c.contexttype_id = ct.contexttype_id\n");
        // Parameters bind to the ? markers in the order addParameters is called, so each call sits
        // just before the text holding its marker; P_NAV_ID here fills the parent_id test.
        lSql2.addParameters(resolve("%P_NAV_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql2.append("where n.parent_id = kp_util.sanatizenumber(?) and\n");
        lSql2.append("n.type in ('BUTTON','OVBUTTON')\n");
        lSql2.addParameters(resolve("%THIS_GROUP_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        // Keeps only buttons whose roles array shares at least one value with the comma separated
        // THIS_GROUP_ID list, e.g. groups "3,7" match a button with roles {7,9}.
        lSql2.append("and n.roles && (regexp_split_to_array(?, ',')::numeric[])\n");
        lSql2.append("order by n.nav_order\n");
        lSql2.finish();
        /*Set default targets related to diag or overlay based on cmode value*/
        if (resolve("%cmode%").contains("overlay")) {
            // In overlay mode all five link targets are fixed to kpwindowoverlay so new content
            // stays inside the overlay; contains() means any cmode with overlay in it counts.
            Assign lAssign3 = newAssign(); // DEFAULT_TARGET_TOPCONTROLS
            lAssign3.start();
            lAssign3.assign("DEFAULT_TARGET_TOPCONTROLS", "kpwindowoverlay");
            lAssign3.finish();
            Assign lAssign4 = newAssign(); // DEFAULT_TARGET_DIAGCONTROLS
            lAssign4.start();
            lAssign4.assign("DEFAULT_TARGET_DIAGCONTROLS", "kpwindowoverlay");
            lAssign4.finish();
            Assign lAssign5 = newAssign(); // DEFAULT_TARGET_LISTLINKS
            lAssign5.start();
            lAssign5.assign("DEFAULT_TARGET_LISTLINKS", "kpwindowoverlay");
            lAssign5.finish();
            Assign lAssign6 = newAssign(); // DEFAULT_TARGET_LISTCONTROLS
            lAssign6.start();
            lAssign6.assign("DEFAULT_TARGET_LISTCONTROLS", "kpwindowoverlay");
            lAssign6.finish();
            Assign lAssign7 = newAssign(); // DEFAULT_TARGET_MOREBUTTONS
            lAssign7.start();
            lAssign7.assign("DEFAULT_TARGET_MOREBUTTONS", "kpwindowoverlay");
            lAssign7.finish();
        } else {
            Assign lAssign8 = newAssign(); // DEFAULT_TARGET_TOPCONTROLS
            // Outside overlay mode each target keeps its current value as the default and takes
            // the matching OVERWRITE_ variable; the same pattern repeats for the other four
            // targets.
            lAssign8.setDefault("" + resolve("%DEFAULT_TARGET_TOPCONTROLS%", Dialog.ESCAPING.NONE) + "");
            lAssign8.start();
            lAssign8.assign("DEFAULT_TARGET_TOPCONTROLS", "" + resolve("%OVERWRITE_DEFAULT_TARGET_TOPCONTROLS%", Dialog.ESCAPING.NONE) + "");
            lAssign8.finish();
            Assign lAssign9 = newAssign(); // DEFAULT_TARGET_DIAGCONTROLS
            lAssign9.setDefault("" + resolve("%DEFAULT_TARGET_DIAGCONTROLS%", Dialog.ESCAPING.NONE) + "");
            lAssign9.start();
            lAssign9.assign("DEFAULT_TARGET_DIAGCONTROLS", "" + resolve("%OVERWRITE_DEFAULT_TARGET_DIAGCONTROLS%", Dialog.ESCAPING.NONE) + "");
            lAssign9.finish();
            Assign lAssign10 = newAssign(); // DEFAULT_TARGET_LISTLINKS
            lAssign10.setDefault("" + resolve("%DEFAULT_TARGET_LISTLINKS%", Dialog.ESCAPING.NONE) + "");
            lAssign10.start();
            lAssign10.assign("DEFAULT_TARGET_LISTLINKS", "" + resolve("%OVERWRITE_DEFAULT_TARGET_LISTLINKS%", Dialog.ESCAPING.NONE) + "");
            lAssign10.finish();
            Assign lAssign11 = newAssign(); // DEFAULT_TARGET_LISTCONTROLS
            lAssign11.setDefault("" + resolve("%DEFAULT_TARGET_LISTCONTROLS%", Dialog.ESCAPING.NONE) + "");
            lAssign11.start();
            lAssign11.assign("DEFAULT_TARGET_LISTCONTROLS", "" + resolve("%OVERWRITE_DEFAULT_TARGET_LISTCONTROLS%", Dialog.ESCAPING.NONE) + "");
            lAssign11.finish();
            Assign lAssign12 = newAssign(); // DEFAULT_TARGET_MOREBUTTONS
            lAssign12.setDefault("" + resolve("%DEFAULT_TARGET_MOREBUTTONS%", Dialog.ESCAPING.NONE) + "");
            lAssign12.start();
            lAssign12.assign("DEFAULT_TARGET_MOREBUTTONS", "" + resolve("%OVERWRITE_DEFAULT_TARGET_MOREBUTTONS%", Dialog.ESCAPING.NONE) + "");
            lAssign12.finish();
        }
        /*Get Page counters*/
        /*Check for dialog overwrite*/
        if (!resolve("%ITEMS_PER_PAGE%").equals("") && !resolve("%ITEMS_PER_PAGE%").equals(resolve("%ctxITEMS_PER_PAGE%"))) {
            Assign lAssign13 = newAssign(); // ctxITEMS_PER_PAGE
            lAssign13.setScope("session");
            lAssign13.setDefault("10");
            lAssign13.start();
            lAssign13.assign("ctxITEMS_PER_PAGE", "" + resolve("%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE) + "");
            lAssign13.finish();
        }
        Assign lAssign14 = newAssign(); // ITEMS_PER_PAGE
        lAssign14.setDefault("" + resolve("%ctxITEMS_PER_PAGE%", Dialog.ESCAPING.NONE) + "");
        lAssign14.start();
        lAssign14.assign("ITEMS_PER_PAGE", "" + resolve("%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE) + "");
        lAssign14.finish();
        Assign lAssign15 = newAssign(); // PAGE_INDEX
        // PAGE_INDEX has default 1, so paging is 1-based, matching the (index - 1) offset formulas
        // in PAGE_OFFSET and the list query.
        lAssign15.setDefault("1");
        lAssign15.start();
        lAssign15.assign("PAGE_INDEX", "" + resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE) + "");
        lAssign15.finish();
        Assign lAssign16 = newAssign(); // LIMIT
        lAssign16.setDefault("10");
        lAssign16.start();
        lAssign16.assign("LIMIT", "" + resolve("%LIMIT%", Dialog.ESCAPING.NONE) + "");
        lAssign16.finish();
        Sql lSql17 = newSql(); // PAGE_OFFSET
        lSql17.start();
        lSql17.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql17.addParameters(resolve("%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        // Offset is (page - 1) * page size after sanitizing both, e.g. page 3 with 10 per page
        // gives PAGE_OFFSET 20.
        lSql17.append("select (kp_util.sanatizenumber(?) - 1)*kp_util.sanatizenumber(?) PAGE_OFFSET\n");
        lSql17.finish();
        Assign lAssign18 = newAssign(); // SORT
        // upper(c1_val), the first column compared case-insensitively, is the starting sort and is
        // also seeded into the whitelist of sort expressions built for the crosstab list.
        lAssign18.setDefault("upper(c1_val)");
        lAssign18.start();
        lAssign18.assign("SORT", "" + resolve("%SORT%", Dialog.ESCAPING.NONE) + "");
        lAssign18.finish();
        Assign lAssign19 = newAssign(); // PAGE_INDEX
        lAssign19.setDefault("1");
        lAssign19.start();
        lAssign19.assign("PAGE_INDEX", "" + resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE) + "");
        lAssign19.finish();
        /*Get the relevant contexts*/
        /*Check if an address is parsed*/
        if (resolve("%P_XAM_ADDRESS%").isEmpty()) {
            // Without an explicit XAM address the add, view and edit contexts and the raw address
            // come from the navigation row P_NAV_ID, skipping deleted rows; they are read back
            // later as S_ADD_CONTEXT, S_VIEW_CONTEXT, S_EDIT_CONTEXT and ADDRESS_RAW.
            Sql lSql20 = newSql(); // ADDRESSES
            lSql20.start();
            lSql20.append("SELECT\n");
            lSql20.append("add_context s_add_context,\n");
            lSql20.append("view_context s_view_context,\n");
            lSql20.append("edit_context s_edit_context,\n");
            lSql20.append("address address_raw\n");
            lSql20.append("FROM xam_navigation n\n");
            lSql20.addParameters(resolve("%P_NAV_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql20.append("WHERE n.nav_id=kp_util.sanatizenumber(?)\n");
            lSql20.append("AND n.deleted = 0\n");
            lSql20.finish();
        } else {
            /*Xam address parsed*/
            Assign lAssign21 = newAssign(); // ADDRESS_RAW
            lAssign21.start();
            // With an address given, it becomes ADDRESS_RAW directly and all three S_ contexts
            // take the view context of the address's target context, so add, edit and view share
            // one context.
            lAssign21.assign("ADDRESS_RAW", "" + resolve("%P_XAM_ADDRESS%", Dialog.ESCAPING.NONE) + "");
            lAssign21.finish();
            Sql lSql22 = newSql(); // ADDRESSES
            lSql22.start();
            lSql22.append("select\n");
            lSql22.append("p_view_context_id s_add_context,\n");
            lSql22.append("p_view_context_id s_edit_context,\n");
            lSql22.append("p_view_context_id s_view_context\n");
            lSql22.addParameters(resolve("%P_XAM_ADDRESS%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql22.append("from xam_contexts.get_context_ids( xam_address.get_target_context(?),null)\n");
            lSql22.finish();
        }
        /*Get the target context and replace $P_INSTANCE_ID$ and {THIS_MEDEWERKER_ID} in the address with actual values*/
        if (!resolve("%ADDRESS_RAW%").equals("")) {
            Sql lSql23 = newSql(); // ADDRESSES_X
            lSql23.start();
            lSql23.addParameters(resolve("%ADDRESS_RAW%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql23.append("select xam_address.get_target_context(?) P_CONTEXT_ID, '' P_CONTEXT_CODE\n");
            lSql23.finish();
            Sql lSql24 = newSql(); // RAW_STRIPPED
            lSql24.start();
            lSql24.addParameters(resolve("%ADDRESS_RAW%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql24.addParameters(resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql24.addParameters(resolve("%THIS_MEDEWERKER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            // Fills the address template with the inner replace first:
            // "a=$P_INSTANCE_ID$&m={THIS_MEDEWERKER_ID}" with instance 42 and employee 7 becomes
            // "a=42&m=7", stored as ADDRESS, which later selects the address-driven list.
            lSql24.append("select replace(replace(?,'$P_INSTANCE_ID$',?),'{THIS_MEDEWERKER_ID}',?) address\n");
            lSql24.finish();
        }
        // Expands P_CONTEXT_ID and P_CONTEXT_CODE into the data, list and view context ids that
        // the labels, headers, list and permission queries bind.
        Sql lSql25 = newSql(); // CONTEXT_IDS
        lSql25.start();
        lSql25.append("select\n");
        lSql25.append("p_data_context_id,\n");
        lSql25.append("p_list_context_id,\n");
        lSql25.append("p_view_context_id\n");
        lSql25.addParameters(resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql25.addParameters(resolve("%P_CONTEXT_CODE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql25.append("from xam_contexts.get_context_ids(kp_util.sanatizenumber(?),?)\n");
        lSql25.finish();
        /*Get the relevant labels*/
        Sql lSql26 = newSql(); // Labels
        lSql26.start();
        // Needs P_LIST_CONTEXT_ID from CONTEXT_IDS, so it must stay after that query; P_DATA_LABEL
        // names the diag and P_VIEW_LABEL heads the grid and names the export file.
        lSql26.addParameters(resolve("%P_LIST_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql26.addParameters(resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql26.append("SELECT p_data_label, p_view_label FROM xam_instances.get_dialog_labels(kp_util.sanatizenumber(?),kp_util.sanatizenumber(?));\n");
        lSql26.finish();
        /*assign auth context*/
        Assign lAssign27 = newAssign(); // P_AUTH_CONTEXT_ID
        lAssign27.start();
        // Permissions are checked against the data context, the context whose instances the list
        // query selects.
        lAssign27.assign("P_AUTH_CONTEXT_ID", "" + resolve("%P_DATA_CONTEXT_ID%", Dialog.ESCAPING.NONE) + "");
        lAssign27.finish();
        Assign lAssign28 = newAssign(); // P_READONLY
        lAssign28.start();
        lAssign28.assign("P_READONLY", "" + resolve("%P_READONLY%", Dialog.ESCAPING.NONE) + "");
        lAssign28.assign("P_HANDLE_TASK_ID", "" + resolve("%P_HANDLE_TASK_ID%", Dialog.ESCAPING.NONE) + "");
        lAssign28.finish();
        /*assign default add context when no contexts available*/
        Assign lAssign29 = newAssign(); // P_ADD_CONTEXT_ID
        // The view context from CONTEXT_IDS is given as default for all three assignments,
        // including P_VIEW_CONTEXT_ID itself, which is resolved before this Assign starts.
        lAssign29.setDefault("" + resolve("%P_VIEW_CONTEXT_ID%", Dialog.ESCAPING.NONE) + "");
        lAssign29.start();
        lAssign29.assign("P_ADD_CONTEXT_ID", "" + resolve("%S_ADD_CONTEXT%", Dialog.ESCAPING.NONE) + "");
        lAssign29.assign("P_EDIT_CONTEXT_ID", "" + resolve("%S_EDIT_CONTEXT%", Dialog.ESCAPING.NONE) + "");
        lAssign29.assign("P_VIEW_CONTEXT_ID", "" + resolve("%S_VIEW_CONTEXT%", Dialog.ESCAPING.NONE) + "");
        lAssign29.finish();
        /*If no context is known */
        if (resolve("%P_CONTEXT_ID%").isEmpty()) {
            Assign lAssign30 = newAssign(); // P_CONTEXT_ID
            lAssign30.start();
            lAssign30.assign("P_CONTEXT_ID", "" + resolve("%p_list_context_id%", Dialog.ESCAPING.NONE) + "");
            lAssign30.finish();
        }
        // These three lookups turn the add, edit and view context ids into the dialog of their
        // context type; P_ADD_CONTEXT_DIAG and P_EDIT_CONTEXT_DIAG feed ADD_LINK and EDIT_LINK
        // below.
        Sql lSql31 = newSql(); // CONTEXT_ADD_INFORMATION
        lSql31.start();
        lSql31.append("select\n");
        lSql31.append("ct.dialog\tP_ADD_CONTEXT_DIAG\n");
        lSql31.append("from xam_context c\n");
        lSql31.append("join xam_contexttype ct on ct.contexttype_id = c.contexttype_id\n");
        lSql31.addParameters(resolve("%P_ADD_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql31.append("where c.context_id = kp_util.sanatizenumber(?)\n");
        lSql31.finish();
        Sql lSql32 = newSql(); // CONTEXT_EDIT_INFORMATION
        lSql32.start();
        lSql32.append("select\n");
        lSql32.append("ct.dialog\tP_EDIT_CONTEXT_DIAG\n");
        lSql32.append("from xam_context c\n");
        lSql32.append("join xam_contexttype ct on ct.contexttype_id = c.contexttype_id\n");
        lSql32.addParameters(resolve("%P_EDIT_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql32.append("where c.context_id = kp_util.sanatizenumber(?)\n");
        lSql32.finish();
        Sql lSql33 = newSql(); // CONTEXT_VIEW_INFORMATION
        lSql33.start();
        lSql33.append("select\n");
        lSql33.append("ct.dialog\tP_VIEW_CONTEXT_DIAG\n");
        lSql33.append("from xam_context c\n");
        lSql33.append("join xam_contexttype ct on ct.contexttype_id = c.contexttype_id\n");
        lSql33.addParameters(resolve("%P_VIEW_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql33.append("where c.context_id = kp_util.sanatizenumber(?)\n");
        lSql33.finish();
        /*Get the permissions for the actions that can be performed*/
        switch (getDatabaseType()) {
            // Only a default branch exists, so every database type runs the same queries; the
            // break at its end leaves the switch.
            default:
                Sql lSql35 = newSql(); // GETAUTH_L
                // AUTH_CREATE, AUTH_READ, AUTH_UPDATE and AUTH_INACTIVE from this row gate the add
                // controls, the whole list, the edit links and the delete links in dialogSection.
                lSql35.setId("getauth_l");
                lSql35.start();
                lSql35.append("SELECT\n");
                lSql35.append("auth_create,\n");
                lSql35.append("auth_read,\n");
                lSql35.append("auth_update,\n");
                lSql35.append("auth_inactive,\n");
                lSql35.append("auth_delete\n");
                lSql35.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                lSql35.addParameters(resolve("%P_AUTH_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                lSql35.addParameters(resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                lSql35.append("FROM xam_contexts.get_permissions(kp_util.sanatizenumber(?), kp_util.sanatizenumber(?), kp_util.sanatizenumber(?))\n");
                lSql35.finish();
                // Without read permission none of the following runs: no headers, list, pager data
                // or labels are loaded, and dialogSection prints the not-authorised message
                // instead.
                if ("1".equals(resolve("%AUTH_READ%"))) {
                    Sql lSql36 = newSql(); // headers
                    // headers drives every column loop: the crosstab column list, the search
                    // terms, the sort whitelist, the text-file preparation, and the printed
                    // headers and cells.
                    lSql36.setId("headers");
                    lSql36.start();
                    lSql36.append("select\n");
                    lSql36.append("question_text,\n");
                    // Derived names per header. For display_order 3 these are fieldname "c3_val
                    // varchar" for the crosstab list, fieldname2 "c3_val" for search and sort, and
                    // display_order "c3". Number questions get an orderby that wraps c3_val in
                    // kp_util.sanatizenumber.
                    lSql36.append("'c' || to_char(cq.display_order) || '_val varchar' fieldname,\n");
                    lSql36.append("'c' || to_char(cq.display_order) || '_val' fieldname2,\n");
                    lSql36.append("'c' || to_char(cq.display_order) display_order,\n");
                    lSql36.append("qt.questiontype_name questiontype,\n");
                    // Date columns are wrapped in sanatizedate just as number columns are wrapped
                    // in sanatizenumber, so both sort by value; other types stay the plain text
                    // column, e.g. a date at display_order 2 gives kp_util.sanatizedate(c2_val).
                    lSql36.append("decode(q.questiontype_id, qtnumberid(),\n");
                    lSql36.append("'kp_util.sanatizenumber(c'||to_char(cq.display_order)||'_val)', qtdateid(),'kp_util.sanatizedate(c'||to_char(cq.display_order)||'_val)',\n");
                    lSql36.append("'c'||to_char(cq.display_order)||'_val') orderby\n");
                    lSql36.append("from xam_context_question cq\n");
                    lSql36.append("join xam_question q on q.question_id = cq.question_id\n");
                    lSql36.append("join xam_questiontype qt on qt.questiontype_id = q.questiontype_id\n");
                    lSql36.addParameters(resolve("%P_LIST_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                    lSql36.append("where context_id = kp_util.sanatizenumber(?)\n");
                    lSql36.append("order by cq.display_order\n");
                    lSql36.finish();
                    Sql lSql37 = newSql(); // DEFAULT_ORDERBY
                    lSql37.start();
                    lSql37.append("select\n");
                    lSql37.append("decode(q.questiontype_id, qtnumberid(),\n");
                    lSql37.append("'kp_util.sanatizenumber(c'||to_char(cq.display_order)||'_val)', qtdateid(),'kp_util.sanatizedate(c'||to_char(cq.display_order)||'_val)',\n");
                    lSql37.append("'c'||to_char(cq.display_order)||'_val') default_orderby\n");
                    lSql37.append("from xam_context_question cq\n");
                    lSql37.append("join xam_question q on q.question_id = cq.question_id\n");
                    lSql37.addParameters(resolve("%P_LIST_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                    lSql37.append("where context_id = kp_util.sanatizenumber(?)\n");
                    lSql37.append("order by cq.display_order\n");
                    // limit 1 with the display_order ordering picks the first column's orderby
                    // expression as DEFAULT_ORDERBY; a list context without questions returns no
                    // row here.
                    lSql37.append("limit 1\n");
                    lSql37.finish();
                    Assign lAssign38 = newAssign(); // SORT
                    // SORT is assigned again with DEFAULT_ORDERBY as default, now that the first
                    // column's expression is known.
                    lAssign38.setDefault("" + resolve("%DEFAULT_ORDERBY%", Dialog.ESCAPING.NONE) + "");
                    lAssign38.start();
                    lAssign38.assign("SORT", "" + resolve("%SORT%", Dialog.ESCAPING.NONE) + "");
                    lAssign38.finish();
                    // ADDRESS is set only by RAW_STRIPPED, so an empty value means the list is
                    // built here with crosstab; otherwise xam_address.list supplies the rows.
                    if (resolve("%ADDRESS%").equals("")) {
                        /*get the list*/
                        Sql lSql39 = newSql(); // list
                        lSql39.setId("list");
                        lSql39.start();
                        // COUNT(*) OVER () is evaluated before LIMIT and OFFSET, so every returned
                        // row carries the total number of matches, e.g. 37 on a page showing rows
                        // 11 to 20; the pager reads it as COUNTALL.
                        lSql39.append("SELECT ct.*,i2.subject_id,COUNT (*) OVER () countall\n");
                        lSql39.append("FROM crosstab(\n");
                        // crosstab takes its source query as one string literal, so quotes inside
                        // are doubled and the context, instance and user values are spliced in
                        // with resolveColumnName instead of bound ? parameters.
                        lSql39.append("'SELECT\n");
                        lSql39.append("i.instance_id, q.question_text instance_name,\n");
                        // Each answer becomes text by the first non-null of date, text, file and
                        // number; dates print as DD-MM-YYYY and numbers go through xam_format with
                        // the question's display type.
                        lSql39.append("CASE WHEN ia.answer_date IS NOT NULL THEN TO_CHAR(ia.answer_date,''DD-MM-YYYY'')::varchar\n");
                        lSql39.append("WHEN ia.answer_text IS NOT NULL THEN ia.answer_text\n");
                        lSql39.append("WHEN ia.intake_answer_file IS NOT NULL THEN TO_CHAR(ia.intake_answer_file)\n");
                        lSql39.append("WHEN ia.answer_number IS NOT NULL THEN xam_format(TO_CHAR(ia.answer_number),dt.displaytype_id,null)\n");
                        lSql39.append("END answer_text\n");
                        lSql39.append("FROM xam_instance i\n");
                        lSql39.append("JOIN xam_context_question cq ON cq.context_id = " + resolveColumnName("P_LIST_CONTEXT_ID") + "\n");
                        lSql39.append("JOIN xam_question q ON q.question_id = cq.question_id\n");
                        lSql39.append("join xam_displaytype dt on dt.displaytype_id = cq.displaytype_id\n");
                        // The LEFT JOIN yields a row for every question even without an answer,
                        // and the parent_path test lets an answer stored on an ancestor instance
                        // fill the column.
                        lSql39.append("LEFT JOIN xam_intake_answer_actual ia ON ia.question_id = cq.question_id AND\n");
                        lSql39.append("(ia.instance_id = i.instance_id OR ia.instance_id=ANY(i.parent_path))\n");
                        lSql39.append("WHERE i.context_id = " + resolveColumnName("P_DATA_CONTEXT_ID") + "\n");
                        // An empty P_INSTANCE_ID lists every instance of the data context; a value
                        // limits the list to direct children of that instance.
                        lSql39.append("AND (kp_util.is_empty(''" + resolveColumnName("P_INSTANCE_ID") + "'') = 1::NUMERIC OR i.parent_id=kp_util.sanatizenumber(''" + resolveColumnName("P_INSTANCE_ID") + "''))\n");
                        lSql39.append("AND i.deleted = 0::NUMERIC\n");
                        lSql39.append("AND xam_contexts.get_read_permission(" + resolveColumnName("THIS_USER_ID") + "," + resolveColumnName("P_DATA_CONTEXT_ID") + ",i.instance_id)=1\n");
                        // Ordering by instance and then display_order makes crosstab fill each
                        // row's columns left to right in question order, which the AS ct column
                        // list must follow.
                        lSql39.append("ORDER BY i.instance_id, cq.display_order')\n");
                        lSql39.append("AS ct(instance_id NUMERIC\n");
                        // Adds one "cN_val varchar" definition per header in display_order, so the
                        // column list keeps the same count and order as the source rows.
                        Loop lSqlLoop191Loop = newLoop();
                        lSqlLoop191Loop.setOver("headers");
                        lSqlLoop191Loop.start();
                        while (lSqlLoop191Loop.isTrue()) {
                            lSql39.append(", " + resolveColumnName("FIELDNAME") + "\n");
                        }
                        lSql39.append(") join xam_instance i2 on i2.instance_id = ct.instance_id\n");
                        lSql39.addParameters(resolve("%P_SEARCH%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                        // An empty search keeps every row; otherwise 1=0 seeds the OR chain so
                        // each header can add its terms with a leading OR.
                        lSql39.append("WHERE (kp_util.is_empty(?) = 1 OR\n");
                        lSql39.append("(1=0\n");
                        // Whitelist of sort expressions accepted from SORT: it starts with
                        // upper(c1_val) and DEFAULT_ORDERBY and gains each header's plain column,
                        // its upper() form and its orderby.
                        Set<String> lSortColumns = new HashSet<String>();
                        lSortColumns.add("upper(c1_val)");
                        lSortColumns.add(resolve("%DEFAULT_ORDERBY%", Dialog.ESCAPING.NONE));
                        Loop lSqlLoop191Loop1 = newLoop();
                        lSqlLoop191Loop1.setOver("headers");
                        lSqlLoop191Loop1.start();
                        while (lSqlLoop191Loop1.isTrue()) {
                            lSql39.addParameters(resolve("%P_SEARCH%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                            lSql39.addParameters(resolve("%P_SEARCH%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                            // Two ? per header, both P_SEARCH: a case-insensitive substring match
                            // on the raw value and one on the unaccented value, so "jose" also
                            // finds "José".
                            lSql39.append("OR " + resolveColumnName("FIELDNAME2") + " ilike '%' || ? || '%' OR kp_util.unaccent(" + resolveColumnName("FIELDNAME2") + ") ILIKE '%' || ? || '%'\n");
                            lSortColumns.add(resolve("%FIELDNAME2%", Dialog.ESCAPING.NONE));
                            lSortColumns.add("upper(" + resolve("%FIELDNAME2%", Dialog.ESCAPING.NONE) + ")");
                            lSortColumns.add(resolve("%ORDERBY%", Dialog.ESCAPING.NONE));
                        }
                        lSql39.append(")\n");
                        lSql39.append(")\n");
                        // SORT is pasted into ORDER BY as text, so it is used only when, after
                        // dropping a trailing asc or desc, it equals a whitelisted expression;
                        // "upper(c2_val) desc" passes when a c2 header exists, anything else falls
                        // back to DEFAULT_ORDERBY.
                        if (isListSort(resolve("%SORT%", Dialog.ESCAPING.NONE), lSortColumns)) {
                            lSql39.append("ORDER BY " + resolveColumnName("SORT") + "\n");
                        } else {
                            lSql39.append("ORDER BY " + resolveColumnName("DEFAULT_ORDERBY") + "\n");
                        }
                        lSql39.addParameters(resolve("%ignorepaging%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                        lSql39.addParameters(resolve("%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                        // When ignorepaging is 'true' both CASE expressions yield NULL, which
                        // PostgreSQL treats as no LIMIT and no OFFSET, so the whole result is
                        // returned.
                        lSql39.append("LIMIT CASE WHEN ? != 'true' THEN kp_util.sanatizenumber(?) END\n");
                        lSql39.addParameters(resolve("%ignorepaging%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                        lSql39.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                        lSql39.addParameters(resolve("%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                        // The offset mirrors PAGE_OFFSET: page 2 at 25 per page skips 25 rows.
                        lSql39.append("OFFSET CASE WHEN ? != 'true' THEN ((kp_util.sanatizenumber(?) - 1) * kp_util.sanatizenumber(?)) END\n");
                        lSql39.finish();
                    } else {
                        /*get the list via the address*/
                        Sql lSql40 = newSql(); // list
                        lSql40.setId("list");
                        lSql40.start();
                        lSql40.addParameters(resolve("%ADDRESS%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                        lSql40.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                        lSql40.addParameters(resolve("%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                        // The address function pages by itself with PAGE_INDEX and ITEMS_PER_PAGE;
                        // its column list is built from headers as in the crosstab branch and ends
                        // with countall, so both branches expose the same column names.
                        lSql40.append("SELECT ct.*, i2.subject_id FROM xam_address.list(?,'',kp_util.sanatizenumber(?),kp_util.sanatizenumber(?)) AS ct(instance_id NUMERIC\n");
                        Loop lSqlLoop194Loop = newLoop();
                        lSqlLoop194Loop.setOver("headers");
                        lSqlLoop194Loop.start();
                        while (lSqlLoop194Loop.isTrue()) {
                            lSql40.append(", " + resolveColumnName("FIELDNAME") + "\n");
                        }
                        lSql40.append(", countall bigint  ) join xam_instance i2 on i2.instance_id = ct.instance_id\n");
                        lSql40.finish();
                    }
                    /*Loop all the rows*/
                    Loop lLoop44 = newLoop();
                    // For every list row and every text-type header, the cell value goes through a
                    // 'CONTENT' query and a Textfile whose id is the value followed by _content;
                    // dialogSection loops over that id to print CONTENT.
                    lLoop44.setOver("list");
                    lLoop44.start();
                    while (lLoop44.isTrue()) {
                        Loop lLoop43 = newLoop();
                        lLoop43.setOver("headers");
                        lLoop43.start();
                        while (lLoop43.isTrue()) {
                            if (resolve("%questiontype%").equals("text")) {
                                Sql lSql41 = newSql(); // 'CONTENT'
                                lSql41.start();
                                // %%DISPLAY_ORDER%_VAL% resolves in two steps: DISPLAY_ORDER c3
                                // gives %c3_VAL%, which yields the current list row's value for
                                // the third column.
                                lSql41.addParameters(resolve("%%DISPLAY_ORDER%_VAL%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                                lSql41.append("select ? textval\n");
                                lSql41.finish();
                                Textfile lTextfile42 = newTextfile(); // '%%DISPLAY_ORDER%_VAL%_content'
                                // Both the id and the file name are derived from the cell value
                                // itself, and dialogSection rebuilds the same id from the same
                                // value to find this result.
                                lTextfile42.setId("" + resolve("%%DISPLAY_ORDER%_VAL%", Dialog.ESCAPING.NONE) + "_content");
                                lTextfile42.setFilename("" + resolve("%%DISPLAY_ORDER%_VAL%", Dialog.ESCAPING.NONE) + "_xam_intake_answer");
                                lTextfile42.start();
                                /*insert the answer into the file*/
                                lTextfile42.finish();
                            }
                        }
                        lLoop43.finish();
                    }
                    lLoop44.finish();
                    /*Get the color state for this instance*/
                    Sql lSql45 = newSql(); // ASSIGN
                    // Stored as ASSIGN: each row pairs a name such as 42state with a class that
                    // dialogSection reads through %%INSTANCE_ID%state%; answer 1 gives error, 2
                    // warning, 3 normal and anything else other.
                    lSql45.setStoreAs("ASSIGN");
                    lSql45.start();
                    lSql45.append("select\n");
                    lSql45.append("ia.instance_id || 'state',\n");
                    lSql45.append("CASE ia.answer_number\n");
                    lSql45.append("WHEN 1 THEN 'error'\n");
                    lSql45.append("WHEN 2 THEN 'warning'\n");
                    lSql45.append("WHEN 3 THEN 'normal'\n");
                    lSql45.append("ELSE 'other'\n");
                    lSql45.append("END\n");
                    lSql45.append("FROM xam_intake_answer_actual ia\n");
                    lSql45.append("JOIN xam_tag t ON t.tag_id = ia.tag_id AND t.tag = 'color_state'\n");
                    lSql45.addParameters(resolve("%INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                    // INSTANCE_ID is split on commas and only color_state answers of instances in
                    // that list are kept, e.g. "41,42" keeps rows for 41 and 42.
                    lSql45.append("WHERE (ARRAY[TO_CHAR(ia.instance_id)] <@ regexp_split_to_array(?, ','))\n");
                    lSql45.finish();
                    /*Get page information*/
                    Sql lSql46 = newSql(); // CALCULATED_PAGERS
                    lSql46.start();
                    lSql46.append("select\n");
                    lSql46.addParameters(resolve("%COUNTALL%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                    // COUNTALL is read as a comma separated list and only its first element is
                    // used, which is enough because every list row carries the same total; a null
                    // result gives 0.
                    lSql46.append("NVL(kp_util.sanatizenumber(kp_util.LIST_ELEMENT(?, 1, ',')), '0') TOTAL_ITEMS,\n");
                    lSql46.append("current_first\tCURRENTFIRST,\n");
                    lSql46.append("current_last\tCURRENTLAST,\n");
                    lSql46.append("total_pages\t\tTOTAL_PAGES,\n");
                    lSql46.append("next_page\t\tNEXT_PAGE,\n");
                    lSql46.append("prev_page\t\tPREV_PAGE,\n");
                    lSql46.append("pagerstart\t\tFIRST_PAGE,\n");
                    lSql46.append("pagerend\t\tLAST_PAGE\n");
                    lSql46.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                    lSql46.addParameters(resolve("%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                    lSql46.addParameters(resolve("%COUNTALL%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                    // The result columns become CURRENTFIRST, CURRENTLAST, TOTAL_PAGES, NEXT_PAGE,
                    // PREV_PAGE, FIRST_PAGE and LAST_PAGE, which the pager in dialogSection
                    // prints.
                    lSql46.append("from kp_util.calculate_pages(kp_util.sanatizenumber(?), kp_util.sanatizenumber(?), NVL(kp_util.sanatizenumber(kp_util.LIST_ELEMENT(?, 1, ',')), '0'))\n");
                    lSql46.finish();
                    /*Now retrieve the correct page information*/
                    Sql lSql47 = newSql(); // listpagenumber
                    lSql47.setId("listpagenumber");
                    lSql47.start();
                    lSql47.append("SELECT\n");
                    lSql47.append("list_number\tPAGER\n");
                    lSql47.addParameters(resolve("%FIRST_PAGE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                    lSql47.addParameters(resolve("%LAST_PAGE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                    // Rows from LIST_NUMBER over FIRST_PAGE and LAST_PAGE become the numbered
                    // pager entries, each read as PAGER.
                    lSql47.append("FROM kp_util.LIST_NUMBER(kp_util.sanatizenumber(?), kp_util.sanatizenumber(?))\n");
                    lSql47.finish();
                    /*Get the default navigation url*/
                    Sql lSql48 = newSql(); // FORWARD_URL
                    lSql48.start();
                    // nav_url of the default, non-deleted child navigation of P_NAV_ID; when set,
                    // dialogSection makes the first column a link to that dialog.
                    lSql48.append("SELECT nav_id, url nav_url\n");
                    lSql48.append("FROM xam_navigation\n");
                    lSql48.addParameters(resolve("%P_NAV_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                    lSql48.append("WHERE parent_id = kp_util.sanatizenumber(?)\n");
                    lSql48.append("AND is_default = 1\n");
                    lSql48.append("AND deleted = 0\n");
                    lSql48.finish();
                    /*Existence of %P_NAV_ID% indicates that the list dialog is called from tree structure so context identification is based on it*/
                    if (!resolve("%P_NAV_ID%").equals("")) {
                        Sql lSql49 = newSql(); // CONTEXT_GET_LABEL
                        lSql49.start();
                        // Breadcrumb over the reverse navigation path joined with " / ": the node
                        // P_NAV_ID shows its own label, other nodes show the first-question answer
                        // of the path instance in their data context, and node -1 is left out.
                        lSql49.append("select string_agg(s.context_label, ' / ') context_label\n");
                        lSql49.append("from (\n");
                        lSql49.addParameters(resolve("%P_NAV_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                        lSql49.append("SELECT decode(n.nav_id, kp_util.sanatizenumber(?), n.label,\n");
                        lSql49.append("ia.answer_text) context_label\n");
                        lSql49.addParameters(resolve("%P_NAV_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                        lSql49.append("from xam_navigations.navigation_reverse_list(kp_util.sanatizenumber(?))\n");
                        lSql49.append("n\n");
                        lSql49.append("join xam_data_context dc on n.context_id = dc.context_id\n");
                        lSql49.append("left outer join xam_instances.get_instance_path_as_table(\n");
                        lSql49.addParameters(resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                        lSql49.append("kp_util.sanatizenumber(?)) i on dc.data_context_id = i.context_id\n");
                        lSql49.append("left outer join xam_context_question cq on cq.context_id =\n");
                        lSql49.append("n.context_id and cq.display_order = 1\n");
                        lSql49.append("left outer join xam_intake_answer_actual ia on ia.instance_id =\n");
                        lSql49.append("i.instance_id and ia.question_id = cq.question_id\n");
                        lSql49.append("where n.nav_id != - 1::numeric\n");
                        lSql49.append("order by n.level desc\n");
                        lSql49.append(") s\n");
                        lSql49.finish();
                    } else {
                        /*Without a navigation id the label is built from the parent path and the context name*/
                        Sql lSql50 = newSql(); // DATALABELS
                        lSql50.start();
                        lSql50.addParameters(resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                        lSql50.append("select context_name from xam_context where context_id = kp_util.sanatizenumber(?)\n");
                        lSql50.finish();
                        /*In case of a task assign the task name*/
                        if (!resolve("%P_TASK_ID%").equals("")) {
                            Sql lSql51 = newSql(); // TASK
                            lSql51.start();
                            lSql51.append("select\n");
                            lSql51.append("j.job_name\n");
                            lSql51.append("from xam_task t\n");
                            lSql51.append("join xam_jobdef j on j.jobdef_id = t.jobdef_id\n");
                            lSql51.addParameters(resolve("%P_TASK_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                            lSql51.append("where t.task_id = kp_util.sanatizenumber(?)\n");
                            lSql51.finish();
                            // A non-empty job name replaces the context name, so task lists are
                            // labelled by their job.
                            if (!resolve("%JOB_NAME%").equals("")) {
                                Assign lAssign52 = newAssign(); // CONTEXT_NAME
                                lAssign52.start();
                                lAssign52.assign("CONTEXT_NAME", "" + resolve("%JOB_NAME%", Dialog.ESCAPING.NONE) + "");
                                lAssign52.finish();
                            }
                        }
                        Sql lSql53 = newSql(); // INSTANCE_LABEL
                        lSql53.start();
                        // PARENT_PATH joins the first-question answers along the instance path of
                        // P_INSTANCE_ID with " / ", ordered by parent_path length with nulls
                        // first.
                        lSql53.append("select string_agg(x.answer_text, ' / ') PARENT_PATH\n");
                        lSql53.append("from (\n");
                        lSql53.append("select /*string_agg(ia.answer_text, ' / ') PARENT_PATH*/\n");
                        lSql53.append("array_length(ii.parent_path, 1) lst_order,\n");
                        lSql53.append("ia.answer_text\n");
                        lSql53.addParameters(resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                        lSql53.append("from xam_instances.get_instance_path_as_table(kp_util.sanatizenumber(?)) i\n");
                        lSql53.append("join xam_instance ii on i.instance_id = ii.instance_id\n");
                        lSql53.append("left outer join xam_context_question cq on cq.context_id =\n");
                        lSql53.append("i.context_id and cq.display_order = 1\n");
                        lSql53.append("left outer join xam_intake_answer_actual ia on ia.instance_id =\n");
                        lSql53.append("i.instance_id and ia.question_id = cq.question_id\n");
                        lSql53.append("order by lst_order nulls first\n");
                        lSql53.append(") x\n");
                        lSql53.finish();
                        // CONTEXT_LABEL is the context or job name alone when there is no path,
                        // otherwise the path before it, e.g. "Acme / Orders".
                        if (resolve("%PARENT_PATH%").equals("")) {
                            Assign lAssign54 = newAssign(); // CONTEXT_LABEL
                            lAssign54.start();
                            lAssign54.assign("CONTEXT_LABEL", "" + resolve("%CONTEXT_NAME%", Dialog.ESCAPING.NONE) + "");
                            lAssign54.finish();
                        } else {
                            Assign lAssign55 = newAssign(); // CONTEXT_LABEL
                            lAssign55.start();
                            lAssign55.assign("CONTEXT_LABEL", "" + resolve("%PARENT_PATH%", Dialog.ESCAPING.NONE) + " / " + resolve("%CONTEXT_NAME%", Dialog.ESCAPING.NONE) + "");
                            lAssign55.finish();
                        }
                    }
                }
                /*Calculate the missing values*/
                Sql lSql56 = newSql(); // MISSING
                // Runs whether or not read permission was granted; MISSING is " (n)" with the
                // count beyond one page, e.g. 37 items at 10 per page gives " (27)", and ''
                // otherwise.
                lSql56.start();
                lSql56.append("SELECT\n");
                lSql56.append("CASE\n");
                lSql56.addParameters(resolve("%TOTAL_ITEMS%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                lSql56.addParameters(resolve("%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                lSql56.append("WHEN kp_util.sanatizenumber(?) > kp_util.sanatizenumber(?) THEN\n");
                lSql56.addParameters(resolve("%TOTAL_ITEMS%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                lSql56.addParameters(resolve("%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                lSql56.append("' (' || (kp_util.sanatizenumber(?) - kp_util.sanatizenumber(?)) || ')'\n");
                lSql56.append("ELSE\n");
                lSql56.append("''\n");
                lSql56.append("END missing\n");
                lSql56.finish();
                /*Construct add url if possible*/
                Assign lAssign57 = newAssign(); // ADD_LINK_SUFFIX
                lAssign57.start();
                // Suffix shared by both ADD_LINK forms: it opens the add context in add mode under
                // the current navigation and parent instance.
                lAssign57.assign("ADD_LINK_SUFFIX", "&P_CONTEXT_ID=" + resolve("%P_ADD_CONTEXT_ID%", Dialog.ESCAPING.NONE) + "&P_ACTION=add&P_NAV_ID=" + resolve("%P_NAV_ID%", Dialog.ESCAPING.NONE) + "&P_INSTANCE_ID=" + resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE) + "");
                lAssign57.finish();
                // Without a dialog for the add context's type the generic xam.instance_addedit is
                // used; otherwise "%P_ADD_CONTEXT_DIAG%%ADD_LINK_SUFFIX%" resolves both variables
                // in one call, giving the type's dialog followed by the suffix.
                if (resolve("%P_ADD_CONTEXT_DIAG%").equals("")) {
                    Assign lAssign58 = newAssign(); // ADD_LINK
                    lAssign58.start();
                    lAssign58.assign("ADD_LINK", "" + resolve("%DD_URL%", Dialog.ESCAPING.NONE) + "=xam.instance_addedit" + resolve("%ADD_LINK_SUFFIX%", Dialog.ESCAPING.NONE) + "");
                    lAssign58.finish();
                } else {
                    Assign lAssign59 = newAssign(); // ADD_LINK
                    lAssign59.start();
                    lAssign59.assign("ADD_LINK", "" + resolve("%DD_URL%", Dialog.ESCAPING.NONE) + "=" + resolve("%P_ADD_CONTEXT_DIAG%%ADD_LINK_SUFFIX%", Dialog.ESCAPING.NONE) + "");
                    lAssign59.finish();
                }
                /*Add a task ID to an addition*/
                if (!resolve("%P_TASK_ID%").equals("") && !resolve("%P_SELECT%").equals("true")) {
                    Assign lAssign60 = newAssign(); // ADD_LINK
                    lAssign60.start();
                    // In a task that is not a selection, the new instance is tied to the task by
                    // appending P_TASK_ID to the add link.
                    lAssign60.assign("ADD_LINK", "" + resolve("%ADD_LINK%", Dialog.ESCAPING.NONE) + "&P_TASK_ID=" + resolve("%P_TASK_ID%", Dialog.ESCAPING.NONE) + "");
                    lAssign60.finish();
                }
                /*Also construct the edit link*/
                Assign lAssign61 = newAssign(); // EDIT_LINK_SUFFIX
                lAssign61.start();
                // EDIT_LINK carries no instance id; dialogSection appends each row's INSTANCE_ID
                // when it prints the edit control.
                lAssign61.assign("EDIT_LINK_SUFFIX", "&P_CONTEXT_ID=" + resolve("%P_EDIT_CONTEXT_ID%", Dialog.ESCAPING.NONE) + "&P_READONLY=false");
                lAssign61.finish();
                Assign lAssign62 = newAssign(); // EDIT_LINK
                lAssign62.start();
                lAssign62.assign("EDIT_LINK", "" + resolve("%DD_URL%", Dialog.ESCAPING.NONE) + "=" + resolve("%P_EDIT_CONTEXT_DIAG%%EDIT_LINK_SUFFIX%", Dialog.ESCAPING.NONE) + "");
                lAssign62.finish();
                /*Cancel link construct*/
                Assign lAssign63 = newAssign(); // CANCEL_LINK
                lAssign63.start();
                // Ends the stream in the same cmode and passes P_HANDLE_TASK_ID on; the overlay
                // close link and the editable close button both use it.
                lAssign63.assign("CANCEL_LINK", "" + resolve("%DD_URL%", Dialog.ESCAPING.NONE) + "=endstream&cmode=" + resolve("%cmode%", Dialog.ESCAPING.NONE) + "&P_HANDLE_TASK_ID=" + resolve("%P_HANDLE_TASK_ID%", Dialog.ESCAPING.NONE) + "");
                lAssign63.finish();
                /*Build a page call*/
                Assign lAssign64 = newAssign(); // PAGE_CALL
                lAssign64.start();
                // PAGE_CALL restates the current request (search, navigation, instance, context,
                // task, select and sort) without PAGE_INDEX; the pager and the Excel export both
                // build on it.
                lAssign64.assign("PAGE_CALL", "" + resolve("%cddid%", Dialog.ESCAPING.NONE) + "&P_SEARCH=" + resolve("%P_SEARCH%", Dialog.ESCAPING.NONE) + "&P_NAV_ID=" + resolve("%P_NAV_ID%", Dialog.ESCAPING.NONE) + "&P_INSTANCE_ID=" + resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE) + "&P_CONTEXT_ID=" + resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE) + "&P_TASK_ID=" + resolve("%P_TASK_ID%", Dialog.ESCAPING.NONE) + "&P_SELECT=" + resolve("%P_SELECT%", Dialog.ESCAPING.NONE) + "&SORT=" + resolve("%SORT%", Dialog.ESCAPING.NONE) + "");
                lAssign64.finish();
                break;
        }
    }
    /**
     * Prints the dialog as XML from the variables loadSection set. Ampersands inside attributes
     * and content are written as &amp; to keep the output well formed.
     */
    protected void dialogSection() {
        /*--Optional Authorization based on roles--*/
        /*This can be a comma seperated list for multiple roles*/
        iAuthRoles = getAnnotation("role");
        /*If there are defined roles then check them*/
        if (iAuthRoles != null) {
            /*Current User Role*/
            String lRole = getRole();
            /*First log the roles*/
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            /*Compare the roles*/
            if (lRole == null || lRole.equals("")) {
                // Same role check as loadSection, performed again here so this section refuses on
                // its own.
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            } else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }
        /*--End Optional Authorization section--*/
        iLanguageIdx = getLanguageIdx(cLanguages);
        // Root element: P_DATA_LABEL names the dialog and %%cmode%_CSS% picks a stylesheet per
        // mode, e.g. cmode overlay resolves %overlay_CSS%.
        print("<diag revision=\"$Revision: 1.42 $\" name=\"" + resolve("%P_DATA_LABEL%") + "\" klantlogo=\"" + resolve("%COMM_LOGO%") + "\" id=\"" + resolve("%cddid%") + "\" css=\"" + resolve("%%cmode%_CSS%") + "\" user=\"" + resolve("%cusername%") + "\" base=\"" + resolve("%DD_PUB_BASE_URL%") + "/\" sub_base=\"" + resolve("%DD_SUB_NAME%") + "\">");
        // Debug entry that opens the debug dialog for the current context and instance in the
        // overlay window.
        print("<debug detailscall=\"" + resolve("%DD_URL%") + "=debug&amp;P_CONTEXT_ID=" + resolve("%P_CONTEXT_ID%") + "&amp;P_INSTANCE_ID=" + resolve("%P_INSTANCE_ID%") + "\" target=\"kpwindowoverlay\">");
        print("</debug>");
		
		/*Overlay closure codes*/
        print("<controls>");
        if (resolve("%cmode%").contains("overlay")) {
            // Only overlays get a close control, and it follows CANCEL_LINK.
            print("<close_link tooltip=\"" + cTranslations[0][iLanguageIdx] + "\" detailscall=\"" + resolve("%CANCEL_LINK%") + "\">");
            print("</close_link>");
        }
        print("</controls>");
		
		/*Headers*/
        print("<grid header=\"" + resolve("%P_VIEW_LABEL%") + "\">");
        print("<controls>");
		
		/*Main context available navigations*/
        if ((!resolve("%S_ADD_CONTEXT%").equals("-1") && !resolve("%S_ADD_CONTEXT%").equals("0") && !resolve("%S_ADD_CONTEXT%").equals("")) || (resolve("%P_NAV_ID%").equals("") && !resolve("%P_ADD_CONTEXT_ID%").equals(""))) {
            // Add controls appear only when the navigation row names an add context other than -1,
            // 0 or empty, or when there is no navigation id but an add context id is known, and
            // AUTH_CREATE is 1; the add link then uses DEFAULT_TARGET_DIAGCONTROLS, which overlay
            // mode fixes to kpwindowoverlay.
            if (resolve("%AUTH_CREATE%").equals("1")) {
                Loop lLoop78 = newLoop();
                lLoop78.setOver("nav_btns");
                lLoop78.start();
                while (lLoop78.isTrue()) {
                    print("<attrset>");
                    // Buttons tied to a context open their context type's dialog read-only for
                    // that context, the others open their stored url; both clear kpwindowb2 and
                    // kpwindowb1 before loading into kpwindowb2.
                    if (!resolve("%CONTEXT_ID%").equals("")) {
                        print("<attr fieldtype=\"hard_url_button\" id=\"nav" + resolve("%NAV_ID%") + "\" button_label=\"" + resolve("%LABEL%") + "\" lspan=\"1\" fspan=\"1\" mode=\"" + resolve("%BUTTON_MODE%") + "\" onclick=\"cleanupWidgets(&apos;kpwindowb2&apos;);KPWindowClearElement(&apos;kpwindowb1&apos;);\">");
                        print("<content target=\"kpwindowb2\">");
                        print("" + resolve("%DD_URL%") + "=" + resolve("%DIALOG%") + "&amp;P_CONTEXT_ID=" + resolve("%CONTEXT_ID%") + "&amp;P_INSTANCE_ID=" + resolve("%P_INSTANCE_ID%") + "&amp;P_NAV_ID=" + resolve("%NAV_ID%") + "&amp;P_READONLY=true");
                        print("</content>");
                        print("</attr>");
                    } else {
                        print("<attr fieldtype=\"hard_url_button\" id=\"nav" + resolve("%NAV_ID%") + "\" button_label=\"" + resolve("%LABEL%") + "\" lspan=\"1\" fspan=\"1\" mode=\"" + resolve("%BUTTON_MODE%") + "\" onclick=\"cleanupWidgets(&apos;kpwindowb2&apos;);KPWindowClearElement(&apos;kpwindowb1&apos;);\">");
                        print("<content target=\"kpwindowb2\">");
                        print("" + resolve("%DD_URL%") + "=" + resolve("%URL%") + "&amp;P_INSTANCE_ID=" + resolve("%P_INSTANCE_ID%") + "&amp;P_NAV_ID=" + resolve("%NAV_ID%") + "");
                        print("</content>");
                        print("</attr>");
                    }
                    print("</attrset>");
                }
                lLoop78.finish();
				/*Add instance if no authorization pass nothing!!*/
                print("<add_link target=\"" + resolve("%DEFAULT_TARGET_DIAGCONTROLS%") + "\" detailscall=\"" + resolve("%ADD_LINK%") + "\">");
                print("</add_link>");
            }
        }
		
		/*Add export dialog*/
        print("<export_link tooltip=\"" + cTranslations[1][iLanguageIdx] + "\" detailscall=\"excel?cddid=" + resolve("%PAGE_CALL%") + "&amp;filename=" + resolve("%P_VIEW_LABEL%") + "\" target=\"_new\" class=\"excel\">");
        print("</export_link>");
        print("</controls>");
		/*Also create other relevant buttons*/
        Loop lLoop84 = newLoop();
        lLoop84.setOver("nav_btns");
        lLoop84.start();
        // Every navigation button from nav_btns also gets its own controls block opening in its
        // diag_target; unlike the add area this is not gated by AUTH_CREATE.
        while (lLoop84.isTrue()) {
            print("<controls>");
            if (!resolve("%CONTEXT_ID%").equals("")) {
                print("<item detailscall=\"" + resolve("%DD_URL%") + "=" + resolve("%DIALOG%") + "&amp;P_CONTEXT_ID=" + resolve("%CONTEXT_ID%") + "&amp;P_INSTANCE_ID=" + resolve("%P_INSTANCE_ID%") + "&amp;P_NAV_ID=" + resolve("%NAV_ID%") + "&amp;P_READONLY=true\" target=\"" + resolve("%diag_target%") + "\" label=\"" + resolve("%LABEL%") + "\">");
                print("</item>");
            } else {
                print("<item detailscall=\"" + resolve("%DD_URL%") + "=" + resolve("%URL%") + "&amp;P_INSTANCE_ID=" + resolve("%P_INSTANCE_ID%") + "&amp;P_NAV_ID=" + resolve("%NAV_ID%") + "\" target=\"" + resolve("%diag_target%") + "\" label=\"" + resolve("%LABEL%") + "\">");
                print("</item>");
            }
            print("</controls>");
        }
        lLoop84.finish();
		
		/*Pass the hidden fields that must be collected when clicking on the links*/
        print("<attrset>");
		
		/*Not for sub lists or overlays*/
        if (!"true".equals(resolve("%P_SUB%")) && !resolve("%cmode%").contains("overlay")) {
            // Lists that are neither sub lists nor overlays also load the xam.menu component into
            // kpwindowb1 with P_NOFOCUS=1.
            print("<attr id=\"component_forward\" fieldtype=\"kpwindows\">");
            print("<content target=\"kpwindowb1\">");
            print("" + resolve("%DD_URL%") + "=xam.menu&amp;P_NAV_ID=" + resolve("%P_NAV_ID%") + "&amp;P_CONTEXT_ID=" + resolve("%P_CONTEXT_ID%") + "&amp;P_INSTANCE_ID=" + resolve("%P_INSTANCE_ID%") + "&amp;P_NOFOCUS=1");
            print("</content>");
            print("</attr>");
        }
		
        // Hidden fields carry the list's state into submits, where submitSection reads P_NAV_ID,
        // P_CONTEXT_ID, SORT, P_TASK_ID and P_SELECT back; DEL_INSTANCE_ID starts empty.
        print("<attr fieldtype=\"hidden\" id=\"DEL_INSTANCE_ID\">");
        print("</attr>");
        print("<attr fieldtype=\"hidden\" id=\"P_NAV_ID\">");
        print("<content>");
        print("" + resolve("%P_NAV_ID%") + "");
        print("</content>");
        print("</attr>");
        print("<attr fieldtype=\"hidden\" id=\"P_INSTANCE_ID\">");
        print("<content>");
        print("" + resolve("%P_INSTANCE_ID%") + "");
        print("</content>");
        print("</attr>");
        print("<attr fieldtype=\"hidden\" id=\"P_CONTEXT_ID\">");
        print("<content>");
        print("" + resolve("%P_CONTEXT_ID%") + "");
        print("</content>");
        print("</attr>");
        print("<attr fieldtype=\"hidden\" id=\"P_DATA_CONTEXT_ID\">");
        print("<content>");
        print("" + resolve("%P_DATA_CONTEXT_ID%") + "");
        print("</content>");
        print("</attr>");
        print("<attr fieldtype=\"hidden\" id=\"SORT\">");
        print("<content>");
        print("" + resolve("%SORT%") + "");
        print("</content>");
        print("</attr>");
        print("<attr fieldtype=\"hidden\" id=\"P_TASK_ID\">");
        print("<content>");
        print("" + resolve("%P_TASK_ID%") + "");
        print("</content>");
        print("</attr>");
        print("<attr fieldtype=\"hidden\" id=\"P_SELECT\">");
        print("<content>");
        print("" + resolve("%P_SELECT%") + "");
        print("</content>");
        print("</attr>");
        print("</attrset>");
		/*-----------------*/
		/*Search Section only with read permission*/
		/*-----------------*/
        if ("1".equals(resolve("%AUTH_READ%"))) {
            print("<attrset class=\"search_set\">");
            print("<attr fieldtype=\"text\" id=\"F_SEARCH\" class=\"inline search_field\" fspan=\"1\" width=\"\">");
            print("<content>");
            print("" + resolve("%P_SEARCH%") + "");
            print("</content>");
            print("</attr>");
            print("<attr fieldtype=\"submit_button\" button_label=\" \" id=\"search\" fspan=\"1\" class=\"search_button\" align=\"right\" width=\"\" default=\"true\">");
            print("</attr>");
            print("</attrset>");
            print("<attrset width=\"100%\">");
            // sortcall repeats the list parameters, including cmode and P_SUB but not SORT or
            // PAGE_INDEX, while the sort attribute marks the current SORT.
            print("<attr fieldtype=\"table_list\" id=\"INSTANCE_ID\" width=\"100%\" sortcall=\"" + resolve("%DD_URL%") + "=" + resolve("%cddid%") + "&amp;P_SEARCH=" + resolve("%P_SEARCH%") + "&amp;P_NAV_ID=" + resolve("%P_NAV_ID%") + "&amp;P_INSTANCE_ID=" + resolve("%P_INSTANCE_ID%") + "&amp;P_CONTEXT_ID=" + resolve("%P_CONTEXT_ID%") + "&amp;P_TASK_ID=" + resolve("%P_TASK_ID%") + "&amp;P_SELECT=" + resolve("%P_SELECT%") + "&amp;cmode=" + resolve("%cmode%") + "&amp;P_SUB=" + resolve("%P_SUB%") + "\" sort=\"" + resolve("%SORT%") + "\">");
            Loop lLoop120 = newLoop();
            lLoop120.setOver("headers");
            lLoop120.start();
            while (lLoop120.isTrue()) {
                // Header sort keys such as c3_val equal that header's fieldname2, which is in the
                // sort whitelist, so a header sort passes isListSort.
                print("<header sort=\"" + resolve("%DISPLAY_ORDER%") + "_val\">");
                print("" + resolve("%QUESTION_TEXT%") + "");
                print("</header>");
            }
            lLoop120.finish();
            Loop lLoop140 = newLoop();
            lLoop140.setOver("list");
            lLoop140.start();
            while (lLoop140.isTrue()) {
                // The row class is the color state set in loadSection, e.g. 42state resolves to
                // warning for instance 42 when its answer is 2.
                print("<item value=\"" + resolve("%INSTANCE_ID%") + "\" class=\"" + resolve("%%INSTANCE_ID%state%") + "\">");
                Loop lLoop134 = newLoop();
                lLoop134.setOver("headers");
                lLoop134.start();
                while (lLoop134.isTrue()) {
                    // Branches are tried in order and the first three apply only to column c1:
                    // task selection makes it a select trigger, a default navigation url links it
                    // to that dialog, and an editable list links it to instance_addedit read-only.
                    // A c1 value containing http is handled by these first.
                    if (resolve("%DISPLAY_ORDER%").equals("c1") && !resolve("%P_TASK_ID%").equals("") && resolve("%P_SELECT%").equals("true") && !resolve("%P_READONLY%").equals("true")) {
                        print("<label data-type=\"" + resolve("%questiontype%") + "\" data-format=\"\" details_sub_call=\"select\">");
                        print("" + resolve("%%DISPLAY_ORDER%_VAL%") + "");
                        print("</label>");
                    } else if (resolve("%DISPLAY_ORDER%").equals("c1") && !"".equals(resolve("%nav_url%"))) {
                        print("<label data-type=\"" + resolve("%questiontype%") + "\" data-format=\"\" class=\"" + resolve("%%INSTANCE_ID%state%") + "\" detailscall=\"" + resolve("%DD_URL%") + "=" + resolve("%nav_url%") + "&amp;P_CONTEXT_ID=" + resolve("%P_VIEW_CONTEXT_ID%") + "&amp;P_INSTANCE_ID=" + resolve("%INSTANCE_ID%") + "&amp;P_READONLY=true&amp;P_NAV_ID=" + resolve("%NAV_ID%") + "&amp;P_TASK_ID=" + resolve("%P_TASK_ID%") + "\">");
                        print("" + resolve("%%DISPLAY_ORDER%_VAL%") + "");
                        print("</label>");
                    } else if (resolve("%DISPLAY_ORDER%").equals("c1") && !resolve("%P_READONLY%").equals("true")) {
                        print("<label data-type=\"" + resolve("%questiontype%") + "\" data-format=\"\" class=\"" + resolve("%%INSTANCE_ID%state%") + "\" target=\"" + resolve("%DEFAULT_TARGET_LISTLINKS%") + "\" detailscall=\"" + resolve("%DD_URL%") + "=xam.instance_addedit&amp;P_CONTEXT_ID=" + resolve("%P_VIEW_CONTEXT_ID%") + "&amp;P_INSTANCE_ID=" + resolve("%INSTANCE_ID%") + "&amp;P_READONLY=true&amp;P_NAV_ID=" + resolve("%NAV_ID%") + "&amp;P_TASK_ID=" + resolve("%P_TASK_ID%") + "\">");
                        print("" + resolve("%%DISPLAY_ORDER%_VAL%") + "");
                        print("</label>");
                    } else if (resolve("%%DISPLAY_ORDER%_VAL%").contains("http")) {
                        // Any other cell whose value contains http anywhere becomes a link that
                        // opens the value itself in a new window.
                        print("<label detailscall=\"" + resolve("%%DISPLAY_ORDER%_VAL%") + "\" target=\"_new\" class=\"" + resolve("%field_class%") + "\" data-type=\"" + resolve("%questiontype%") + "\" data-format=\"\">");
                        print("" + resolve("%%DISPLAY_ORDER%_VAL%") + "");
                        print("</label>");
                    } else {
                        print("<label data-type=\"" + resolve("%questiontype%") + "\" data-format=\"\">");
                        // Text answers are printed from the Textfile result prepared in
                        // loadSection, found through the same value-derived id; other types print
                        // the value directly.
                        if (resolve("%questiontype%").equals("text")) {
                            Loop lLoop132 = newLoop();
                            lLoop132.setOver("" + resolve("%%DISPLAY_ORDER%_VAL%") + "_content");
                            lLoop132.start();
                            while (lLoop132.isTrue()) {
                                print("" + resolve("%CONTENT%") + "");
                            }
                            lLoop132.finish();
                        } else {
                            print("" + resolve("%%DISPLAY_ORDER%_VAL%") + "");
                        }
                        print("</label>");
                    }
                }
                lLoop134.finish();
				/*Select label in case of a task selection*/
                if (!resolve("%P_TASK_ID%").equals("") && resolve("%P_SELECT%").equals("true")) {
                    // In task selection mode each row also gets a Selecteer label whose
                    // details_sub_call names the select target that submitSection handles.
                    print("<label details_sub_call=\"select\">");
                    print("Selecteer");
                    print("</label>");
                }
                print("<controls>");
                // Row controls appear only outside tasks and read-only mode: edit needs an edit
                // context other than -1 and AUTH_UPDATE, delete needs AUTH_INACTIVE and opens
                // xam.instance_delete in the overlay.
                if (resolve("%P_TASK_ID%").equals("") && !resolve("%P_READONLY%").equals("true")) {
                    if (!resolve("%S_EDIT_CONTEXT%").equals("-1")) {
                        if (resolve("%AUTH_UPDATE%").equals("1")) {
                            print("<edit_link target=\"" + resolve("%DEFAULT_TARGET_LISTCONTROLS%") + "\" detailscall=\"" + resolve("%EDIT_LINK%") + "&amp;P_INSTANCE_ID=" + resolve("%INSTANCE_ID%") + "\" tooltip=\"" + cTranslations[2][iLanguageIdx] + "\" lock=\"" + resolve("%P_READONLY%") + "\">");
                            print("</edit_link>");
                        }
                    }
                    if (resolve("%AUTH_INACTIVE%").equals("1")) {
                        print("<delete_link target=\"kpwindowoverlay\" detailscall=\"" + resolve("%DD_URL%") + "=xam.instance_delete&amp;P_INSTANCE_ID=" + resolve("%INSTANCE_ID%") + "&amp;P_NAV_ID=" + resolve("%NAV_ID%") + "\" tooltip=\"" + cTranslations[3][iLanguageIdx] + "\">");
                        print("</delete_link>");
                    }
                }
                print("</controls>");
                print("</item>");
            }
            lLoop140.finish();
			/*Create a Pager*/
            if (!resolve("%P_SUB%").equals("true")) {
                // Sub lists show no pager; with CURRENTFIRST 11, CURRENTLAST 20 and TOTAL_ITEMS 37
                // the English label reads "11-20 of 37 total".
                print("<pager index=\"PAGE_INDEX\" position=\"bottom\" pagecall=\"" + resolve("%DD_URL%") + "=" + resolve("%PAGE_CALL%") + "\" pageindex=\"PAGE_INDEX\" current=\"" + resolve("%PAGE_INDEX%") + "\" pagesize=\"ITEMS_PER_PAGE\" pagerlabel=\"" + resolve("%CURRENTFIRST%") + "-" + resolve("%CURRENTLAST%") + " " + cTranslations[4][iLanguageIdx] + " " + resolve("%TOTAL_ITEMS%") + " " + cTranslations[5][iLanguageIdx] + "\">");
                // First always jumps to page 1 and last to TOTAL_PAGES; the numbered pages between
                // previous and next come from listpagenumber.
                print("<page id=\"first\" page_index=\"1\" label=\"" + cTranslations[6][iLanguageIdx] + "\">");
                print("</page>");
                print("<page id=\"prev\" page_index=\"" + resolve("%PREV_PAGE%") + "\" label=\"" + cTranslations[7][iLanguageIdx] + "\">");
                print("</page>");
                Loop lLoop145 = newLoop();
                lLoop145.setOver("listpagenumber");
                lLoop145.start();
                while (lLoop145.isTrue()) {
                    print("<page page_index=\"" + resolve("%PAGER%") + "\" label=\"" + resolve("%PAGER%") + "\">");
                    print("</page>");
                }
                lLoop145.finish();
                print("<page id=\"next\" page_index=\"" + resolve("%NEXT_PAGE%") + "\" label=\"" + cTranslations[8][iLanguageIdx] + "\">");
                print("</page>");
                print("<page id=\"last\" page_index=\"" + resolve("%TOTAL_PAGES%") + "\" label=\"" + cTranslations[9][iLanguageIdx] + "\">");
                print("</page>");
                // Fixed page-size choices; a chosen size arrives as ITEMS_PER_PAGE and loadSection
                // keeps it in the session.
                print("<pagesize prefix=\"" + cTranslations[10][iLanguageIdx] + "\">");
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
            }
            print("</attr>");
            print("</attrset>");
            if (resolve("%cmode%").contains("overlay")) {
                print("<attrset>");
                // Editable overlays close through CANCEL_LINK, read-only ones only hide the
                // overlay in the browser.
                if (!resolve("%P_READONLY%").equals("true")) {
                    print("<attr id=\"save\" fieldtype=\"hard_url_button\" fspan=\"1\" button_label=\"" + cTranslations[0][iLanguageIdx] + "\" mode=\"" + resolve("%BUTTON_MODE%") + "\">");
                    print("<content>");
                    print("" + resolve("%CANCEL_LINK%") + "");
                    print("</content>");
                    print("</attr>");
                } else {
                    print("<attr id=\"save\" fieldtype=\"onclick_button\" fspan=\"1\" button_label=\"" + cTranslations[0][iLanguageIdx] + "\" mode=\"" + resolve("%BUTTON_MODE%") + "\">");
                    print("<content>");
                    print("KPWindowHideOverlay();");
                    print("</content>");
                    print("</attr>");
                }
                print("</attrset>");
            }
            if (!resolve("%P_TASK_ID%").equals("")) {
                // Task selections get no save button because every row carries its select label;
                // other task lists get a submit named save, which submitSection handles by marking
                // the task done.
                if (resolve("%P_SELECT%").equals("true")) {
                } else {
                    print("<attrset>");
                    print("<attr id=\"save\" fieldtype=\"submit_button\" fspan=\"1\" button_label=\"" + cTranslations[11][iLanguageIdx] + "\" mode=\"" + resolve("%BUTTON_MODE%") + "\" lock=\"" + resolve("%P_READONLY%") + "\">");
                    print("</attr>");
                    print("</attrset>");
                }
            }
        } else {
            // Printed in place of the search field, grid and pager when AUTH_READ is not 1.
            print("<attrset>");
            print("<attr id=\"feedbackerrortext\" fieldtype=\"feedbackerrortext\" width=\"100%\">");
            print("<content>");
            print("" + cTranslations[12][iLanguageIdx] + "");
            print("</content>");
            print("</attr>");
            print("</attrset>");
        }
        // Sub lists end with an All button showing the total and opening the full instance list
        // for the same context, sort, instance and navigation.
        if (resolve("%P_SUB%").equals("true")) {
            print("<attr id=\"all\" fieldtype=\"hard_url_button\" fspan=\"1\" button_label=\"" + cTranslations[13][iLanguageIdx] + " " + resolve("%TOTAL_ITEMS%") + "\" mode=\"" + resolve("%BUTTON_MODE%") + "\">");
            print("<content target=\"" + resolve("%DEFAULT_TARGET_MOREBUTTONS%") + "\">");
            print("" + resolve("%DD_URL%") + "=xam.instance_list&amp;P_CONTEXT_ID=" + resolve("%P_CONTEXT_ID%") + "&amp;SORT=" + resolve("%SORT%") + "&amp;P_INSTANCE_ID=" + resolve("%P_INSTANCE_ID%") + "&amp;P_NAV_ID=" + resolve("%P_NAV_ID%") + "");
            print("</content>");
            print("</attr>");
        }
        print("</grid>");
        print("</diag>");
    }

    protected void submitSection() {
        /*--Optional Authorization based on roles--*/
        /*This can be a comma seperated list for multiple roles*/
        iAuthRoles = getAnnotation("role");
        /*If there are defined roles then check them*/
        if (iAuthRoles != null) {
            /*Current User Role*/
            String lRole = getRole();
            /*First log the roles*/
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            /*Compare the roles*/
            if (lRole == null || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            } else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }
        /*--End Optional Authorization section--*/
        iLanguageIdx = getLanguageIdx(cLanguages);
        // Search and Submit reload the dialog with the typed F_SEARCH as P_SEARCH, each value
        // URL-escaped, and return so no task step runs; PAGE_INDEX is left out, so the reloaded
        // list starts at its default page 1.
        if (",search,Submit,".contains("," + getTarget() + ",")) {
            Redirect lRedirect173 = newRedirect();
            lRedirect173.start();
            lRedirect173.append("cddid=" + resolve("%cddid%", Dialog.ESCAPING.URL) + "&cmode=" + resolve("%cmode%", Dialog.ESCAPING.URL) + "&P_NAV_ID=" + resolve("%P_NAV_ID%", Dialog.ESCAPING.URL) + "&P_INSTANCE_ID=" + resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.URL) + "&P_CONTEXT_ID=" + resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.URL) + "&SORT=" + resolve("%SORT%", Dialog.ESCAPING.URL) + "&P_SEARCH=" + resolve("%F_SEARCH%", Dialog.ESCAPING.URL) + "&P_TASK_ID=" + resolve("%P_TASK_ID%", Dialog.ESCAPING.URL) + "&P_SELECT=" + resolve("%P_SELECT%", Dialog.ESCAPING.URL) + "");
            lRedirect173.finish();
            return;
        }
		/*Select the instance for the task*/
        if (",select,".contains("," + getTarget() + ",")) {
            // select first records the chosen INSTANCE_ID for the task in the current context,
            // before the task is marked done below.
            Sql lSql174 = newSql(); // END_TASK
            lSql174.start();
            lSql174.addParameters(resolve("%P_TASK_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql174.addParameters(resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql174.addParameters(resolve("%INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql174.append("SELECT p_result FROM xam_handler_chy.select_instance(kp_util.sanatizenumber(?), kp_util.sanatizenumber(?), kp_util.sanatizenumber(?));\n");
            lSql174.finish();
        }
		/*Mark task as done*/
        if (",select,save,".contains("," + getTarget() + ",")) {
            // Both select and save mark the task done for the current user; p_next_task_id from
            // this call is what the redirect below reads as P_NEXT_TASK_ID.
            Sql lSql175 = newSql(); // mark_task_as_done
            lSql175.start();
            lSql175.addParameters(resolve("%P_TASK_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql175.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql175.append("select p_result, p_next_task_id from xam_handler_chy.mark_done(kp_util.sanatizenumber(?),kp_util.sanatizenumber(?))\n");
            lSql175.finish();
        }
		/*Forward to the next task*/
        if (",select,save,".contains("," + getTarget() + ",")) {
            // Moves on to the next task in xam.handle_task with the finished task as PREV_TASK_ID;
            // a target other than search, Submit, select or save matches no check and nothing is
            // done.
            Redirect lRedirect176 = newRedirect();
            lRedirect176.start();
            lRedirect176.append("cddid=xam.handle_task&P_TASK_ID=" + resolve("%P_NEXT_TASK_ID%", Dialog.ESCAPING.URL) + "&PREV_TASK_ID=" + resolve("%P_TASK_ID%", Dialog.ESCAPING.URL) + "&skipkpwindowhistory=true&cmode=" + resolve("%cmode%", Dialog.ESCAPING.URL) + "");
            lRedirect176.finish();
            return;
        }
    }

    /**
     * Decides whether a requested sort may be pasted into ORDER BY: null or empty is rejected,
     * spaces are trimmed, one trailing asc or desc is dropped case-insensitively, and the rest
     * must match an entry exactly, including case. "  c2_val DESC " becomes "c2_val"; "C2_VAL"
     * fails; a bare "asc" stays as is and fails.
     */
    private static boolean isListSort(String aSort, Set<String> aColumns) {
        if (aSort == null) {
            return false;
        }
        String lSort = aSort.trim();
        String lLower = lSort.toLowerCase();
        // The suffix test uses the lower-cased copy but cuts the original, so 4 and 5 are the
        // lengths of " asc" and " desc" including the space.
        if (lLower.endsWith(" asc")) {
            lSort = lSort.substring(0, lSort.length() - 4).trim();
        } else if (lLower.endsWith(" desc")) {
            lSort = lSort.substring(0, lSort.length() - 5).trim();
        }
        return !lSort.isEmpty() && aColumns.contains(lSort);
    }

    /**
     * Index 0 holds null and 1 and 2 hold nl and en; the index found for the user's language
     * selects the same column of cTranslations.
     */
    private static final String[] cLanguages = {null, "nl", "en"};
    /**
     * Rows are fixed by index: 0 close, 1 Excel export, 2 edit, 3 delete, 4 and 5 the pager's of
     * and total, 6 to 9 first, previous, next and last, 10 page size prefix, 11 save, 12 the
     * not-authorised message, 13 all. Column 0 is the key, and the arrow labels are XML entities
     * because they are printed into the XML as they stand.
     */
    private static final String[][] cTranslations = {
            {"Close.cmd", "Afsluiten", "Close"}, 
            {"ExportExcel.lbl", "Exporteren naar Excel", ""}, 
            {"Edit.cmd", "Wijzig", "Edit"}, 
            {"Delete.cmd", "Verwijder", "Delete"}, 
            {"PageFrom", "van", "of"}, 
            {"PageTotal", "totaal", "total"}, 
            {"PageFirst.cmd", "&lt;&lt;", "&lt;&lt;"}, 
            {"PagePrevious.cmd", "&lt;", "&lt;"}, 
            {"PageNext.cmd", "&gt;", "&gt;"}, 
            {"PageLast.cmd", "&gt;&gt;", "&gt;&gt;"}, 
            {"PageSize", "Aantal items per pagina:", "Number of entries per page:"}, 
            {"Save.cmd", "Opslaan", "Save"}, 
            {"XAMNotAuthorised.msg", "U hebt geen machtigingen om dit onderdeel te bekijken.", "You are not authorised to view this."}, 
            {"All.cmd", "Alle", "All"}
    };
}
