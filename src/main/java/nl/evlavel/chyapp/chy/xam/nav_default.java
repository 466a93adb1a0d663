/*
 * Finds the default navigation entry under P_NAV_ID that the user's groups may see. It prints a
 * page that loads the menu and that entry's dialog into the two kpwindows panes. Every phase
 * repeats the same role check and language lookup, and initialize fixes the required role to
 * "user". loadSection registers the entry query, and dialogSection resolves the query's column
 * names NAV_ID, CONTEXT_ID and DIALOOG. submitSection only repeats the check.
 */
package nl.evlavel.chyapp.chy.xam;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * Dialog "nav_default"
 *
 */
@SuppressWarnings({ "unused", "deprecation", "hiding" })
public class nav_default extends Dialog {

  /** Selected language */
  private int iLanguageIdx;

  /** Accepted roles */
  private String iAuthRoles;

  /** log4j logging */
  private static Logger log4j = Log4jUtil.createLogger();

  /**
    * Initialize dialog - part 1.
    *
    */
  protected void initialize() {
    setLegacyMode(false);
    // With this annotation set, every phase's check requires getRole() to be exactly "user" as a
    // whole comma-separated entry.
    setAnnotation("role", "user");
  }

  /**
    * Load dialog - part 2.
    * <br/>
    * Create static content and/or dialog engine commands.
    *
    */
  protected void loadSection() {
    iAuthRoles = getAnnotation("role");
    {
      if (iAuthRoles != null) {
        String lRole = getRole();
        log4j.info("Current role: " + getRole());
        log4j.info("Required roles: " + iAuthRoles);

        // An empty or missing role is refused. The string ",user," contains ",user," only when the
        // role is "user", so "users" or "use" fail.
        if (lRole == null || lRole.equals("")) {
          throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
        } else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
          throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
        }
      }
    }

    //  Language detection
    // -------------------------------------------------------------
    iLanguageIdx = getLanguageIdx(cLanguages);

    // SQL-Statements
    // -------------------------------------------------------------
    Sql lSql1 = newSql();
    lSql1.start();
    lSql1.append("select\n");
    lSql1.append("n1.nav_id,\n");
    lSql1.append("n1.label,\n");
    lSql1.append("n1.context_id,\n");
    // dialoog is the entry's own url, unless kp_util.is_empty returns 1 for it, in which case the
    // context type's dialog is used. The outer joins keep entries that have no context, and for
    // those ct.dialog is null.
    lSql1.append("decode(kp_util.is_empty(n1.url),1,ct.dialog,n1.url) dialoog\n");
    lSql1.append("from xam_navigation n1\n");
    lSql1.append("left outer join xam_context c on n1.context_id=c.context_id\n");
    lSql1.append("left outer join xam_contexttype ct on c.contexttype_id=ct.contexttype_id\n");
    // Binding order is P_NAV_ID, then THIS_GROUP_ID, matching the two placeholders.
    lSql1.addParameters(resolve("%P_NAV_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    lSql1.append("where n1.parent_id=kp_util.sanatizenumber(?)\n");
    lSql1.addParameters(resolve("%THIS_GROUP_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    // THIS_GROUP_ID is a comma list, such as "3,7", that is split and cast to a numeric array. &&
    // keeps only entries whose roles array shares at least one element with it.
    lSql1.append("and n1.roles && (regexp_split_to_array(?, ',')::numeric[])\n");
    lSql1.append("and is_default=1\n");
    lSql1.append("AND n1.deleted = 0\n");
    lSql1.append("order by n1.nav_order\n");
    // Only the first entry by nav_order is returned, out of the default entries that are not
    // deleted.
    lSql1.append("limit 1\n");
    lSql1.finish();

  } // loadSection

  /**
    * Print dialog - part 3.
    * <br/>
    * Create dynamic (i.e. dependent of request) content of dialog engine commands.
    *
    */
  protected void dialogSection() {
    iAuthRoles = getAnnotation("role");
    {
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
    }

    //  Language detection
    // -------------------------------------------------------------
    iLanguageIdx = getLanguageIdx(cLanguages);
    print("<diag revision=\"$Revision: 1.2 $\" name=\"\" klantlogo=\"" + resolve("%COMM_LOGO%") + "\" id=\"" + resolve("%cddid%") + "\" debug=\"" + resolve("%DD_DIAG_DEBUG%") + "\" css=\"" + resolve("%%cmode%_CSS%") + "\" user=\"" + resolve("%cusername%") + "\" base=\"" + resolve("%DD_PUB_BASE_URL%") + "/\" sub_base=\"" + resolve("%DD_SUB_NAME%") + "\">");

    // When P_NAV_ID is empty, only an empty diag element is printed.
    if (!resolve("%P_NAV_ID%").equals("")) {
      print("<attrset>");
      // In overlay mode both attrsets stay empty.
      if (!resolve("%cmode%").contains("overlay")) {
        print("<attr id=\"component_forward\" fieldtype=\"kpwindows\">");
        print("<content target=\"kpwindowb1\">");
        // The first pane, kpwindowb1, loads xam.menu for the found NAV_ID, with P_NOFOCUS=1.
        print("" + resolve("%DD_URL%") + "=xam.menu&amp;P_NAV_ID=" + resolve("%NAV_ID%") + "&amp;P_CONTEXT_ID=" + resolve("%P_CONTEXT_ID%") + "&amp;P_INSTANCE_ID=" + resolve("%P_INSTANCE_ID%") + "&amp;P_NOFOCUS=1");
        print("</content>");
        print("</attr>");
      }
      print("</attrset>");
      print("<attrset>");
      if (!resolve("%cmode%").contains("overlay")) {
        print("<attr id=\"component_forward\" fieldtype=\"kpwindows\">");
        // A dialog URL that contains "addedit" or "listview" and not yet "P_READONLY" gets
        // "&amp;P_READONLY=true" added. For example, "xam.foo_addedit" opens read-only, while
        // "xam.foo_addedit&P_READONLY=false" is used as it stands.
        if (!resolve("%DIALOOG%").contains("P_READONLY") && (resolve("%DIALOOG%").contains("addedit") || resolve("%DIALOOG%").contains("listview"))) {
          print("<content target=\"kpwindowb2\">");
          print("" + resolve("%DD_URL%") + "=" + resolve("%DIALOOG%") + "&amp;P_CONTEXT_ID=" + resolve("%CONTEXT_ID%") + "&amp;P_NAV_ID=" + resolve("%NAV_ID%") + "&amp;P_INSTANCE_ID=" + resolve("%P_INSTANCE_ID%") + "&amp;P_READONLY=true");
          print("</content>");
        } else {
          print("<content target=\"kpwindowb2\">");
          print("" + resolve("%DD_URL%") + "=" + resolve("%DIALOOG%") + "&amp;P_CONTEXT_ID=" + resolve("%CONTEXT_ID%") + "&amp;P_NAV_ID=" + resolve("%NAV_ID%") + "&amp;P_INSTANCE_ID=" + resolve("%P_INSTANCE_ID%") + "");
          print("</content>");
        }
        print("</attr>");
      }
      print("</attrset>");
    }
    print("</diag>");
  } // dialogSection

  /**
    * SubmitResult dialog - part 4.
    * <br/>
    * Process result of form submission after user ends dialog.
    *
    */
  protected void submitSection() {

    iAuthRoles = getAnnotation("role");
    {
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
    }

    //  Language detection
    // -------------------------------------------------------------
    iLanguageIdx = getLanguageIdx(cLanguages);

  } // submitSection

  /**
    * Language definitions.
    */
  private static final String cLanguages[] = {
      null,
      "nl",
      "en"
  };
  
  /**
    * Translated texts (in order of cLanguages).
    */
  private static final String cTranslations[][] = {
  };


} // nav_default
