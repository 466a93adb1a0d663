/*
 * Renders an admin page that lists the taxonomy entries of one taxonomy type, lets the user edit
 * their sort order, and saves those changes. loadSection runs first and queries the data: it
 * settles P_TXNT_CODE from the request or the session, reads the type row, and registers the
 * "list" and "lang" statements. dialogSection then prints the page XML by looping over those
 * statements. submitSection handles the posted targets: it writes sort orders on "save" and
 * redirects back with the search text. Each of the three sections repeats the same role check
 * before doing anything else.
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

/**
 * Dialog subclass whose three overridden sections are driven by the engine. They share state only
 * through resolved variables, the registered Sql ids and the two per-request fields below.
 */
public class taxonomylist extends Dialog {
    /**
     * Column into cTranslations for the current language, recomputed at the start of every section
     * rather than carried over.
     */
    private int iLanguageIdx;
    /**
     * Comma-separated list of allowed roles, re-read from the "role" annotation in each section.
     */
    private String iAuthRoles;
    private static Logger log4j = Log4jUtil.createLogger();

    protected void initialize() {
        setLegacyMode(false);

        // Sets the role whitelist that the checks in every section compare against; removing the
        // annotation turns those checks off entirely.
        this.setAnnotation("role", "admin,beheerder,sysadm");
    }

    protected void loadSection() {
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            // A missing or empty role fails before the list comparison, with its own message.
            if ((lRole == null) || (lRole.equals("")))
                throw new CheyenneAuthorizationException(
                    "Unauthorized for this dialogue. No active role found...");
            // Wrapping both sides in commas forces an exact member match: role "admin" finds
            // ",admin," in ",admin,beheerder,sysadm,", while "adm" finds no ",adm," and is
            // rejected.
            if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
                throw new CheyenneAuthorizationException(
                    "Unauthorized for this dialogue");
        }

        // Must run before any cTranslations lookup in this section.
        iLanguageIdx = getLanguageIdx(cLanguages);

        // ---------------------------------
        // Get relevant Taxonomy type
        // ---------------------------------
        if (!(resolve("%P_TXNT_CODE%").equals(""))) {
            {
                // A non-empty request value wins: it is assigned for this page and, in the next
                // block, also stored in the session.
                Assign lAssign = newAssign();
                lAssign.start();
                lAssign.assign("P_TXNT_CODE",
                               "" +
                               resolve("%P_TXNT_CODE%", ESCAPING.NONE) + "");
                lAssign.finish();
            }

            {
                Assign lAssign = newAssign();
                // Session scope keeps the type code as ctxP_TXNT_CODE so later requests without
                // P_TXNT_CODE, such as the redirect from submitSection, still show the same type.
                lAssign.setScope("session");
                lAssign.start();
                lAssign.assign("ctxP_TXNT_CODE",
                               "" +
                               resolve("%P_TXNT_CODE%", ESCAPING.NONE) + "");
                lAssign.finish();
            }

        } else {
            {
                // Without a request value, the code falls back to the one remembered in the
                // session, which is empty if none was ever stored.
                Assign lAssign = newAssign();
                lAssign.start();
                lAssign.assign("P_TXNT_CODE",
                               "" +
                               resolve("%ctxP_TXNT_CODE%", ESCAPING.NONE) +
                               "");
                lAssign.finish();
            }

        }


        {
            // Reads the selected taxonomy type; unlike "list" and "lang", this statement gets no
            // id, so no loop iterates it by name.
            Sql lSql = newSql();
            lSql.start();
            lSql.append("select *\n");
            lSql.append("from gen_taxonomy_type\n");
            // Parameters bind to the ? placeholders in the order addParameters is called, not
            // where they sit among the appended text.
            lSql.addParameters(resolve("%P_TXNT_CODE%", ESCAPING.NONE),
                               Sql.InOutType.IN);
            lSql.append("where TXNT_CODE=?\n");
            lSql.finish();
        }
        {
            // Re-assigns P_SEARCH so the value is available to the list query and the search
            // field.
            Assign lAssign = newAssign();
            lAssign.start();
            lAssign.assign("P_SEARCH",
                           "" +
                           resolve("%P_SEARCH%", ESCAPING.NONE) + "");
            lAssign.finish();
        }


        {
            Assign lAssign = newAssign();
            // The current language clanguage is given as the default for P_LANG before the
            // assignment.
            lAssign.setDefault("" +
                               resolve("%clanguage%", ESCAPING.NONE) + "");
            lAssign.start();
            lAssign.assign("P_LANG",
                           "" +
                           resolve("%P_LANG%", ESCAPING.NONE) + "");
            lAssign.finish();
        }
        {
            Sql lSql = newSql();
            // The id "list" is what the table loop in dialogSection iterates over.
            lSql.setId("list");
            lSql.start();
            lSql.append("SELECT\n");
            lSql.append("txn_id,\n");
            lSql.append("txn_name,\n");
            lSql.append("txn_desc,\n");
            lSql.append("parent_name,\n");
            lSql.append("level,\n");
            lSql.append("sortorder\n");
            // These three calls must stay in the same order as the arguments of taxonomy_list:
            // type code, search text, language.
            lSql.addParameters(resolve("%P_TXNT_CODE%", ESCAPING.NONE),
                               Sql.InOutType.IN);
            lSql.addParameters(resolve("%P_SEARCH%", ESCAPING.NONE),
                               Sql.InOutType.IN);
            lSql.addParameters(resolve("%P_LANG%", ESCAPING.NONE),
                               Sql.InOutType.IN);
            lSql.append("FROM gen_admin.taxonomy_list(?, ?, ?)\n");
            lSql.finish();
        }
        {
            Sql lSql = newSql();
            // The id "lang" feeds the navbar loop that adds one link per language.
            lSql.setId("lang");
            lSql.start();
            lSql.append("select\n");
            lSql.append("lang\n");
            lSql.append("from gen_language\n");
            lSql.finish();
        }


    }

    /**
     * Prints the dialog as XML. It relies on loadSection having already set P_TXNT_CODE, P_SEARCH
     * and the "list" and "lang" statements.
     */
    protected void dialogSection() {
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if ((lRole == null) || (lRole.equals("")))
                throw new CheyenneAuthorizationException(
                    "Unauthorized for this dialogue. No active role found...");
            if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
                throw new CheyenneAuthorizationException(
                    "Unauthorized for this dialogue");
        }

        iLanguageIdx = getLanguageIdx(cLanguages);

        // %%cmode%_CSS% resolves in two steps: with cmode "x" it becomes %x_CSS%, which is then
        // resolved in turn.
        print("<diag revision=\"$Revision: 1.4 $\" name=\"" +
              resolve("%TXNT_NAME%") + "\" id=\"" + resolve("%cddid%") +
              "\" debug=\"" + resolve("%DD_DIAG_DEBUG%") +
              "\" css=\"" + resolve("%%cmode%_CSS%") + "\" user=\"" +
              resolve("%cusername%") + "\" base=\"" +
              resolve("%DD_PUB_BASE_URL%") + "/\" sub_base=\"" +
              resolve("%DD_SUB_NAME%") + "\">");
        print("<attrset>");
        print("<attr fieldtype=\"navbar\">");
        // The active navbar item links back to this same dialog with the current type code, so it
        // survives a click.
        print("<item id=\"" + resolve("%cddid%") + "\" url=\"" +
              resolve("%DD_URL%") + "=" + resolve("%cddid%") +
              "&amp;P_TXNT_CODE=" + resolve("%P_TXNT_CODE%") + "\" label=\"" +
              resolve("%TXNT_NAME%") + "\" class=\"active\">");
        print("</item>");
        ;

        {
            // Adds a navbar item for each row of "lang", pointing to admin.taxonomylang with that
            // row's language as P_LANG.
            Loop lLoop = newLoop();
            lLoop.setOver("lang");
            lLoop.start();
            while (lLoop.isTrue()) {
                print("<item id=\"" + resolve("%cddid%") +
                      "\" url=\"" + resolve("%DD_URL%") +
                      "=admin.taxonomylang&amp;P_TXNT_CODE=" +
                      resolve("%P_TXNT_CODE%") + "&amp;P_LANG=" +
                      resolve("%lang%") + "\" label=\"" +
                      resolve("%LANG%") + "\">");
                print("</item>");
                ;
            }
            lLoop.finish();
        }
        print("</attr>");
        print("</attrset>");

        // The description block and its divider stripe are printed only when txnt_desc resolves to
        // non-empty text.
        if (!(resolve("%txnt_desc%").equals(""))) {

            print("<attrset>");
            print("<attr fieldtype=\"label\" width=\"100%\">");
            print("<content>");
            print("" + resolve("%txnt_desc%") + "");
            print("</content>");
            print("</attr>");
            print("</attrset>");

            print("<attrset>");
            print("<attr fieldtype=\"thinstripe\" width=\"100%\">");
            print("</attr>");
            print("</attrset>");
        }

        print("<attrset>");
        // The search box is named F_SEARCH but is filled from P_SEARCH; submitSection maps it back
        // to P_SEARCH in the redirect.
        print("<attr fieldtype=\"text\" id=\"F_SEARCH\" class=\"inline\" fspan=\"1\">");
        print("<content>");
        print("" + resolve("%P_SEARCH%") + "");
        print("</content>");
        print("</attr>");
        // Row 0 of cTranslations gives the label; the column comes from iLanguageIdx.
        print("<attr fieldtype=\"submit_button\" id=\"search\" button_label=\"" +
              cTranslations[0][iLanguageIdx] +
              "\" fspan=\"1\" class=\"inline marginleft16\" align=\"right\">");
        print("</attr>");
        print("</attrset>");


        print("<attrset>");
        // The id TXN_ID names the posted selection that the save loop in submitSection iterates
        // over.
        print("<attr fieldtype=\"table_list\" id=\"TXN_ID\" width=\"100%\">");
        print("<header>");
        print("" +
              cTranslations[1][iLanguageIdx] + "");
        print("</header>");

        print("<header>");
        print("" +
              cTranslations[2][iLanguageIdx] + "");
        print("</header>");

        print("<header>");
        print("Sorteer volgorde");
        print("</header>");

        {
            // Prints one item per row returned by taxonomy_list.
            Loop lLoop = newLoop();
            lLoop.setOver("list");
            lLoop.start();
            while (lLoop.isTrue()) {
                print("<item value=\"" + resolve("%TXN_ID%") + "\">");
                // The class is built from LEVEL, so a row at level 2 gets paddingleft2, which
                // indents it by its depth in the tree.
                print("<label class=\"paddingleft" + resolve("%LEVEL%") +
                      "\" detailscall=\"" + resolve("%DD_URL%") +
                      "=admin.taxonomyview&amp;P_TXN_ID=" +
                      resolve("%TXN_ID%") +
                      "\" target=\"kpwindowoverlay\">");
                print("" +
                      resolve("%TXN_NAME%") + " [" + resolve("%txn_id%") +
                      "]");
                print("</label>");
                print("<label>");
                print("" +
                      resolve("%TXN_DESC%") + "");
                print("</label>");
                print("<label attrset=\"true\">");
                // Each sort field is named after its row, for example 42_SORT for txn_id 42, which
                // is the name submitSection resolves through %%TXN_ID%_SORT%.
                print("<attr fieldtype=\"text\" class=\"input-small\" id=\"" +
                      resolve("%TXN_ID%") + "_SORT\">");
                print("<content>");
                print("" + resolve("%sortorder%") + "");
                print("</content>");
                print("</attr>");
                print("</label>");
                // The edit and delete icons open admin.taxonomyaddedit and admin.taxonomydelete in
                // the overlay for this row's TXN_ID.
                print("<label width=\"16px\" detailscall=\"" +
                      resolve("%DD_URL%") +
                      "=admin.taxonomyaddedit&amp;P_TXN_ID=" +
                      resolve("%TXN_ID%") +
                      "\" target=\"kpwindowoverlay\" linkclass=\"icon-pencil\" tooltip=\"" +
                      cTranslations[3][iLanguageIdx] + "\">");
                print("</label>");
                print("<label width=\"16px\" detailscall=\"" +
                      resolve("%DD_URL%") +
                      "=admin.taxonomydelete&amp;P_TXN_ID=" +
                      resolve("%TXN_ID%") +
                      "\" target=\"kpwindowoverlay\" linkclass=\"icon-trash\" tooltip=\"" +
                      cTranslations[4][iLanguageIdx] + "\">");
                print("</label>");
                print("</item>");
            }
            lLoop.finish();
        }
        print("</attr>");
        print("</attrset>");

        print("<attrset>");
        // The Add button opens admin.taxonomyaddedit without P_TXN_ID.
        print("<attr fieldtype=\"hard_url_button\" fspan=\"1\" button_label=\"" +
              cTranslations[5][iLanguageIdx] + "\" mode=\"" +
              resolve("%BUTTON_MODE%") + "\">");
        print("<content target=\"kpwindowoverlay\">");
        print("" +
              resolve("%DD_URL%") + "=admin.taxonomyaddedit" + "");
        print("</content>");
        print("</attr>");
        // The save button is printed only when TXN_ID resolves to non-empty text at this point.
        if (!"".equals(resolve("%TXN_ID%"))) {
            print("<attr fieldtype=\"submit_button\" id=\"save\" fspan=\"1\" button_label=\"Save sort" +
                  "\" mode=\"" + resolve("%BUTTON_MODE%") + "\">");
            print("</attr>");
        }
        print("</attrset>");


        print("</diag>");
    }

    /**
     * Handles the button that was pressed: "save" writes the sort orders first, and then the
     * listed targets redirect back to the page.
     */
    protected void submitSection() {
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if ((lRole == null) || (lRole.equals("")))
                throw new CheyenneAuthorizationException(
                    "Unauthorized for this dialogue. No active role found...");
            if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
                throw new CheyenneAuthorizationException(
                    "Unauthorized for this dialogue");
        }

        iLanguageIdx = getLanguageIdx(cLanguages);

        // Comma wrapping makes this an exact match on "save"; a null target becomes ",null," and
        // matches nothing.
        if (",save,".contains("," + getTarget() + ",")) {
            {
                Loop lLoop = newLoop();
                // Iterates over the TXN_ID values posted by the table_list, issuing one UPDATE per
                // row.
                lLoop.setOver("TXN_ID");
                lLoop.start();
                while (lLoop.isTrue()) {
                    {
                        Sql lSql = newSql();
                        lSql.start();
                        lSql.append("update gen_taxonomy\n");
                        // The inner %TXN_ID% resolves first, so row 42 reads the field %42_SORT%;
                        // this value binds to the first ?, which is why it is added before the id.
                        lSql.addParameters(resolve("%%TXN_ID%_SORT%",
                                                   ESCAPING.NONE),
                                           Sql.InOutType.IN);
                        // Both the sort value and the id pass through kp_util.sanatizenumber in
                        // SQL before use.
                        lSql.append("set sortorder = kp_util.sanatizenumber(?)\n");
                        lSql.addParameters(resolve("%TXN_ID%", ESCAPING.NONE),
                                           Sql.InOutType.IN);
                        lSql.append("where txn_id = kp_util.sanatizenumber(?)\n");
                        lSql.finish();
                    }
                }
                lLoop.finish();
            }
        }
        ;

        // The save branch above falls through to here, so a save also ends in this redirect; any
        // other target gets no redirect.
        if (",search,Submit,save,delete,".contains("," + getTarget() + ","))
        {
            {
                Redirect lRedirect = newRedirect();
                lRedirect.start();
                // Values are URL-escaped here because they go into a query string, unlike the
                // ESCAPING.NONE values bound as SQL parameters.
                lRedirect.append("cddid=" +
                                 resolve("%cddid%", ESCAPING.URL) +
                                 "&cmode=" +
                                 resolve("%cmode%", ESCAPING.URL) +
                                 "&P_SEARCH=" +
                                 resolve("%F_SEARCH%", ESCAPING.URL) + "");
                lRedirect.finish();
                // Returns right after the redirect so nothing else runs in this section.
                return;
            }
        }
        ;

    }

    /**
     * Position list paired with the columns of cTranslations: null lines up with column 0, and
     * "nl" and "en" line up with columns 1 and 2.
     */
    private static final String[] cLanguages =
    {null, "nl", "en"};

    /**
     * Each row holds a key in column 0 followed by the Dutch and English text; dialogSection picks
     * rows 0 to 5 by index, so reordering rows changes which labels appear where.
     */
    private static final String[][] cTranslations = {
        {"Search.cmd", "Zoek", "Search"},
        {"TaxonomyName.lbl", "Naam", "Name"},
        {"TaxonomyDescription.lbl", "Beschrijving", "Description"},
        {"Edit.cmd", "Wijzig", "Edit"},
        {"Delete.cmd", "Verwijder", "Delete"},
        {"Add.cmd", "Toevoegen", "Add"}};

}
