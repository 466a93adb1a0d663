/*
 * Exports the taxonomy tables as one XML document. loadSection registers three unfiltered queries
 * under ids, and dialogSection loops over those same ids in order, printing one element per row
 * with every selected column as an attribute, all inside an xam_export root. Each of the three
 * sections first repeats the same role check, so whichever one runs, a caller whose role is not in
 * the "role" annotation gets a CheyenneAuthorizationException before any query runs or any output
 * is printed. submitSection does nothing beyond that check and the language lookup.
 */
package nl.evlavel.chyapp.chy.xam;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

public class export_tax extends Dialog {

    /**
     * Index into cLanguages as returned by getLanguageIdx; it is recomputed at the start of every
     * section rather than kept from an earlier one.
     */
    private int iLanguageIdx;

    /**
     * Comma-separated role list read from the "role" annotation; when it is null the dialog has no
     * role restriction and both checks below are skipped.
     */
    private String iAuthRoles;

    private static Logger log4j = Log4jUtil.createLogger();

    protected void initialize() {
        setLegacyMode(false);
    }

    protected void loadSection() {
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            // An absent or empty role is rejected before the list test and gets its own message.
            if (lRole == null || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
            // Wrapping both sides in commas makes this a whole-entry match: with roles
            // "admin,editor" the role "editor" gives ",editor," inside ",admin,editor," and
            // passes, while "edit" gives ",edit," and is rejected; an entry written with a space
            // after its comma can never match.
            if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }
        iLanguageIdx = getLanguageIdx(cLanguages);
        Sql lSql1 = newSql();
        // The ids set here are the names the loops in dialogSection pass to setOver, so renaming
        // one requires renaming the other; none of the three queries has a WHERE clause, so whole
        // tables are exported.
        lSql1.setId("gen_taxonomy_type");
        lSql1.start();
        lSql1.append("SELECT\n");
        lSql1.append("txnt_id,\n");
        lSql1.append("txnt_code,\n");
        lSql1.append("txnt_name,\n");
        lSql1.append("txnt_desc,\n");
        lSql1.append("txnt_hierarchical,\n");
        lSql1.append("txnt_searchable\n");
        lSql1.append("FROM\n");
        lSql1.append("gen_taxonomy_type\n");
        lSql1.finish();
        Sql lSql2 = newSql();
        lSql2.setId("gen_taxonomy");
        lSql2.start();
        lSql2.append("SELECT\n");
        lSql2.append("txn_id,\n");
        lSql2.append("txn_parent_id,\n");
        lSql2.append("txn_name,\n");
        lSql2.append("txn_desc,\n");
        lSql2.append("txnt_id,\n");
        // Rows are selected whatever their deleted value, and the flag is exported as an attribute
        // rather than filtered here.
        lSql2.append("deleted,\n");
        lSql2.append("sortorder\n");
        lSql2.append("FROM\n");
        lSql2.append("gen_taxonomy\n");
        lSql2.finish();
        Sql lSql3 = newSql();
        lSql3.setId("gen_taxonomy_language");
        lSql3.start();
        lSql3.append("SELECT\n");
        lSql3.append("txn_language_id,\n");
        lSql3.append("txn_id,\n");
        lSql3.append("txn_desc,\n");
        lSql3.append("lang\n");
        lSql3.append("FROM\n");
        lSql3.append("gen_taxonomy_language\n");
        lSql3.finish();
    }

    protected void dialogSection() {
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if (lRole == null || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
            if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }
        iLanguageIdx = getLanguageIdx(cLanguages);
        // The root opens before the first loop and closes after the last, so the three tables come
        // out as sibling groups in the fixed order type, taxonomy, language.
        print("<xam_export revision=\"$Revision: 1.1 $\" timestamp=\"" + resolve("%TIMESTAMP%") + "\" subjects=\"" + resolve("%SUBJECTS%") + "\">");
        Loop lLoop6 = newLoop();
        lLoop6.setOver("gen_taxonomy_type");
        lLoop6.start();
        while (lLoop6.isTrue()) {
            // Each row becomes an empty element whose attributes mirror the column list of the
            // matching query, so a column added to a SELECT must also be added to the matching
            // print line or it will not appear in the export.
            print("<gen_taxonomy_type txnt_id=\"" + resolve("%txnt_id%") + "\" txnt_code=\"" + resolve("%txnt_code%") + "\" txnt_name=\"" + resolve("%txnt_name%") + "\" txnt_desc=\"" + resolve("%txnt_desc%") + "\" txnt_hierarchical=\"" + resolve("%txnt_hierarchical%") + "\" txnt_searchable=\"" + resolve("%txnt_searchable%") + "\">");
            print("</gen_taxonomy_type>");
        }
        lLoop6.finish();
        Loop lLoop8 = newLoop();
        lLoop8.setOver("gen_taxonomy");
        lLoop8.start();
        while (lLoop8.isTrue()) {
            print("<gen_taxonomy txn_id=\"" + resolve("%txn_id%") + "\" txn_parent_id=\"" + resolve("%txn_parent_id%") + "\" txn_name=\"" + resolve("%txn_name%") + "\" txn_desc=\"" + resolve("%txn_desc%") + "\" txnt_id=\"" + resolve("%txnt_id%") + "\" deleted=\"" + resolve("%deleted%") + "\" sortorder=\"" + resolve("%sortorder%") + "\">");
            print("</gen_taxonomy>");
        }
        lLoop8.finish();
        Loop lLoop10 = newLoop();
        lLoop10.setOver("gen_taxonomy_language");
        lLoop10.start();
        while (lLoop10.isTrue()) {
            // Language rows share the txn_id column with gen_taxonomy rows, just as gen_taxonomy
            // shares txnt_id with gen_taxonomy_type, so a reader can join the exported groups on
            // those attributes.
            print("<gen_taxonomy_language txn_language_id=\"" + resolve("%txn_language_id%") + "\" txn_id=\"" + resolve("%txn_id%") + "\" txn_desc=\"" + resolve("%txn_desc%") + "\" lang=\"" + resolve("%lang%") + "\">");
            print("</gen_taxonomy_language>");
        }
        lLoop10.finish();
        print("</xam_export>");
    }

    /**
     * Only the role check and language lookup run here; this export has no submit handling of its
     * own.
     */
    protected void submitSection() {
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if (lRole == null || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
            if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }
        iLanguageIdx = getLanguageIdx(cLanguages);
    }

    private static final String[] cLanguages = { null, "nl", "en"};

    private static final String[][] cTranslations = {};
}
