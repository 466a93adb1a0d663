/*
 * Lists the stored queries, shows one of them in an edit form, and saves it through database
 * procedures. Each of the three sections first checks the caller's role against the dialog's
 * "role" annotation, then picks a language column for the labels. loadSection defines the list
 * statement stmt_4 and the single-row statement stmt_6, keyed on P_QUERY_ID. dialogSection prints
 * the page markup from the columns those statements select, with the _L and _S suffixes.
 * submitSection adds or modifies a query, turns the procedure's result code into a RES_<code>
 * target, and redirects back to this dialog.
 */
package nl.evlavel.chyapp.chy.xam;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

public class queries extends Dialog {

  /**
   * Column index into cTranslations, recomputed at the start of every section; the positions in
   * cLanguages line up with the translation columns, so 1 selects Dutch and 2 selects English.
   */
  private int iLanguageIdx;
  /**
   * Comma-separated list of allowed roles from the "role" annotation; when it is null, no role
   * check is done.
   */
  private String iAuthRoles;
  private static Logger log4j = Log4jUtil.createLogger();

  protected void initialize() {
    setLegacyMode(false);
  }

  protected void loadSection() {
    // This role check is repeated word for word in all three sections, so each entry point
    // enforces it on its own.
    this.iAuthRoles = getAnnotation("role");
    if (this.iAuthRoles != null) {

      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);

      // A missing or empty role is refused outright. Otherwise the list and the role are both
      // wrapped in commas, so only whole names match: with "admin,editor" and role "edit",
      // ",admin,editor," does not contain ",edit,", whereas a plain substring test would have
      // accepted it.
      if (lRole == null || lRole.equals("")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      } else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }
    this.iLanguageIdx = getLanguageIdx(cLanguages);
    final Assign lockAssign = newAssign();
    lockAssign.setDefault("true");
    lockAssign.start();
    // Copies the two lock settings, unescaped, into LOCK_LIB and LOCK_USERMANAGEMENT.
    lockAssign.assign("LOCK_LIB", "" + resolve("%LOCK_LIB%", Dialog.ESCAPING.NONE) + "");
    lockAssign.assign("LOCK_USERMANAGEMENT", "" + resolve("%EXTERNAL_USERMANAGEMENT%", Dialog.ESCAPING.NONE) + "");
    lockAssign.finish();
    final Assign feedbackOkAssign = newAssign();
    feedbackOkAssign.start();
    // The two feedback values are copied here so that dialogSection can show them; submitSection's
    // error redirect fills FEEDBACK_ERROR with the procedure's result code.
    feedbackOkAssign.assign("FEEDBACK_OK", "" + resolve("%FEEDBACK_OK%", Dialog.ESCAPING.NONE) + "");
    feedbackOkAssign.finish();
    final Assign feedbackErrorAssign = newAssign();
    feedbackErrorAssign.start();
    feedbackErrorAssign.assign("FEEDBACK_ERROR", "" + resolve("%FEEDBACK_ERROR%", Dialog.ESCAPING.NONE) + "");
    feedbackErrorAssign.finish();
    final Sql listSql = newSql();
    // dialogSection's Loop finds this statement by the id stmt_4, so both places must use the same
    // id.
    listSql.setId("stmt_4");
    listSql.start();
    listSql.append(
        "SELECT QUERY_ID QUERY_ID_L, QUERY_NAME QUERY_NAME_L," +
        "\n");
    // Query types 2, 1 and 3 are shown with the translated labels of rows 0, 1 and 6, the same codes the
    // type popup uses.
    listSql.append("decode(QUERY_TYPE, 2::numeric, '" + cTranslations[0][iLanguageIdx] + "', 1::numeric," + "\n");
    listSql.append("'" + cTranslations[1][iLanguageIdx] + "', 3::numeric, '" + cTranslations[6][iLanguageIdx] + "') QUERY_TYPE_L FROM" + "\n");
    listSql.append("XAM_QUERY ORDER BY QUERY_NAME" + "\n");
    listSql.finish();
    final Sql detailSql = newSql();
    // Selects the record named by P_QUERY_ID; its _S columns fill the edit form and the table's
    // selected value.
    detailSql.setId("stmt_6");
    detailSql.start();
    detailSql.append(
        "SELECT QUERY_ID QUERY_ID_S, QUERY_NAME QUERY_NAME_S, QUERY_TEXT" +
        "\n");
    detailSql.append("QUERY_TEXT_S, QUERY_TYPE QUERY_TYPE_S FROM XAM_QUERY WHERE" + "\n");
    // The parameter is added before the text holding its placeholder; parameters bind to the ?
    // marks in the order they are added.
    detailSql.addParameters(resolve("%P_QUERY_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    detailSql.append("QUERY_ID = kp_util.sanatizenumber(?)" + "\n");
    detailSql.finish();
  }

  protected void dialogSection() {
    this.iAuthRoles = getAnnotation("role");
    if (this.iAuthRoles != null) {

      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);

      if (lRole == null || lRole.equals("")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      } else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }
    this.iLanguageIdx = getLanguageIdx(cLanguages);
    print("<diag revision=\"$Revision: 1.1 $\" name=\"" + cTranslations[2][iLanguageIdx] + "\" klantlogo=\"" + resolve("%COMM_LOGO%") + "\" id=\"" + resolve("%cddid%") + "\" css=\"" + resolve("%%cmode%_CSS%") + "\" user=\"" + resolve("%cusername%") + "\" base=\"" + resolve("%DD_PUB_BASE_URL%") + "/\" sub_base=\"" + resolve("%DD_SUB_NAME%") + "\">");
    // The OK and error boxes are printed only when their text is non-empty, so a plain page load
    // shows neither.
    if (!(resolve("%FEEDBACK_OK%").equals(""))) {
      print("<attrset>");
      print("<attr id=\"FDBACK_OK\" fieldtype=\"feedbackoktext\" fspan=\"2\" align=\"center\">");
      print("<content>");
      print("" + resolve("%FEEDBACK_OK%") + "");
      print("</content>");
      print("</attr>");
      print("</attrset>");
    }
    if (!(resolve("%FEEDBACK_ERROR%").equals(""))) {
      print("<attrset>");
      print("<attr id=\"FDBACK_ERROR\" fieldtype=\"feedbackerrortext\" fspan=\"2\" align=\"center\">");
      print("<content>");
      print("" + resolve("%FEEDBACK_ERROR%") + "");
      print("</content>");
      print("</attr>");
      print("</attrset>");
    }
    print("<attrset>");
    // Two headers, name and type, one for each of the two labels that every item below prints.
    print("<attr fieldtype=\"table_list\" id=\"QUERY_L\" fspan=\"2\">");
    print("<header>");
    print("" + cTranslations[3][iLanguageIdx] + "");
    print("</header>");
    print("<header>");
    print("" + cTranslations[4][iLanguageIdx] + "");
    print("</header>");
    final Loop listLoop = newLoop();
    listLoop.setOver("stmt_4");
    listLoop.start();
    // Prints one item per row of stmt_4. The item value is the query id, and the first label links
    // back to the detail view.
    while (listLoop.isTrue()) {
      print("<item value=\"" + resolve("%QUERY_ID_L%") + "\">");
      // The ampersand is written as &amp; because this URL sits inside an XML attribute; the link
      // reopens this dialog with the row's id as P_QUERY_ID.
      print("<label detailscall=\"" + resolve("%DD_URL%") + "=" + resolve("%cddid%") + "&amp;P_QUERY_ID=" + resolve("%QUERY_ID_L%") + "\">");
      print("" + resolve("%QUERY_NAME_L%") + "");
      print("</label>");
      print("<label>");
      print("" + resolve("%QUERY_TYPE_L%") + "");
      print("</label>");
      print("</item>");
    }
    listLoop.finish();
    // The table's content is the id of the record being edited, which marks the current row in the
    // list.
    print("<content>");
    print("" + resolve("%QUERY_ID_S%") + "");
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    print("<attr fieldtype=\"text\" id=\"QUERY_NAME\" label=\"" + cTranslations[3][iLanguageIdx] + "\" lalign=\"right\" size=\"50\">");
    print("<content>");
    print("" + resolve("%QUERY_NAME_S%") + "");
    print("</content>");
    print("</attr>");
    // The hidden id is posted back as QUERY_ID; submitSection treats an empty value as a new
    // record and any other value as a change to that record.
    print("<attr fieldtype=\"hidden\" id=\"QUERY_ID\">");
    print("<content>");
    print("" + resolve("%QUERY_ID_S%") + "");
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    // The text must be between 1 and 500 characters long.
    print("<attr fieldtype=\"textarea\" cols=\"45\" rows=\"4\" id=\"QUERY_TEXT\" label=\"" + cTranslations[5][iLanguageIdx] + "\" lalign=\"right\" size=\"50\" validate=\"length|1|500\">");
    print("<content>");
    print("" + resolve("%QUERY_TEXT_S%") + "");
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    // The popup values 1, 2 and 3 are the same type codes that the list's decode turns into
    // labels.
    print("<attr id=\"QUERY_TYPE\" fieldtype=\"popup\" lalign=\"right\" label=\"" + cTranslations[4][iLanguageIdx] + "\">");
    print("<item value=\"1\" label=\"" + cTranslations[1][iLanguageIdx] + "\">");
    print("</item>");
    print("<item value=\"2\" label=\"" + cTranslations[0][iLanguageIdx] + "\">");
    print("</item>");
    print("<item value=\"3\" label=\"" + cTranslations[6][iLanguageIdx] + "\">");
    print("</item>");

    print("<content>");
    print("" + resolve("%QUERY_TYPE_S%") + "");
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    print("<attr fieldtype=\"submit_button\" id=\"save\" button_label=\"" + cTranslations[7][iLanguageIdx] + "\" fspan=\"1\" mode=\"bottom\">");
    print("</attr>");
    // Both the new and back buttons open this dialog with no P_QUERY_ID.
    print("<attr fieldtype=\"hard_url_button\" id=\"new\" button_label=\"" + cTranslations[8][iLanguageIdx] + "\" fspan=\"1\" mode=\"bottom\">");
    print("<content>");
    print("" + resolve("%DD_URL%") + "=" + resolve("%cddid%") + "");
    print("</content>");
    print("</attr>");
    print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\"" + cTranslations[9][iLanguageIdx] + "\" fspan=\"1\" mode=\"bottom\">");
    print("<content>");
    print("" + resolve("%DD_URL%") + "=" + resolve("%cddid%") + "");
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("</diag>");
  }

  protected void submitSection() {
    this.iAuthRoles = getAnnotation("role");
    if (this.iAuthRoles != null) {

      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);

      if (lRole == null || lRole.equals("")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      } else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }
    this.iLanguageIdx = getLanguageIdx(cLanguages);
    // An empty QUERY_ID means the form was opened without a record, so saving adds a new one;
    // otherwise the posted id is modified.
    if (resolve("%QUERY_ID%").equals("")) {
      // Each database step runs only when the submit target is save.
      if (",save,".contains("," + getTarget() + ",")) {
        final Sql addSql = newSql();
        addSql.start();
        // The five parameters fill the five ? marks in order: P_RESULT receives the return value,
        // then come name, text and type, and P_ID receives the new record's id.
        addSql.addParameters("P_RESULT", Sql.InOutType.OUT, Sql.SqlOutType.NUM);
        addSql.addParameters(resolve("%QUERY_NAME%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        addSql.addParameters(resolve("%QUERY_TEXT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        addSql.addParameters(resolve("%QUERY_TYPE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        addSql.addParameters("P_ID", Sql.InOutType.OUT, Sql.SqlOutType.NUM);
        addSql.append("{ ? = call xam_queries.add(?, ?, kp_util.sanatizenumber(?), ?) }" + "\n");
        addSql.finish();
      }
    } else {
      if (",save,".contains("," + getTarget() + ",")) {
        final Sql modifySql = newSql();
        modifySql.start();
        // Same order as for add, with the record id in second place. The placeholders are split
        // over two appends, so each parameter must stay in step with them.
        modifySql.addParameters("P_RESULT", Sql.InOutType.OUT, Sql.SqlOutType.NUM);
        modifySql.addParameters(resolve("%QUERY_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        modifySql.append("{ ? = call xam_queries.MODIFY(kp_util.sanatizenumber(?)," + "\n");
        modifySql.addParameters(resolve("%QUERY_NAME%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        modifySql.addParameters(resolve("%QUERY_TEXT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        modifySql.addParameters(resolve("%QUERY_TYPE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        modifySql.append("?, ?, kp_util.sanatizenumber(?)) }" + "\n");
        modifySql.finish();
      }
      if (",save,".contains("," + getTarget() + ",")) {
        final Assign idAssign = newAssign();
        idAssign.start();
        // For a change, P_ID is set to the existing id, so the redirect reopens the same record,
        // just as it opens the new one after an add.
        idAssign.assign("P_ID", "" + resolve("%QUERY_ID%", Dialog.ESCAPING.NONE) + "");
        idAssign.finish();
      }
    }
    // Map the procedure's result code onto a RES_<code> target
    if (",save,".contains("," + getTarget() + ",")) {
      final Assign targetAssign = newAssign();
      targetAssign.setDefault("RES_1");
      targetAssign.start();
      // Example: a result of 0 gives target RES_0 and the success redirect; a result of 2 gives
      // RES_2 and the error redirect. The default given here is RES_1.
      targetAssign.assign("target", "RES_" + resolve("%P_RESULT%", Dialog.ESCAPING.NONE) + "");
      targetAssign.finish();
    }
    // Targets RES_1 to RES_3 return to the same record and pass the result code as FEEDBACK_ERROR.
    // Codes outside 0 to 3 match neither branch, and the method ends without a redirect.
    if (",RES_1,RES_2,RES_3,".contains("," + getTarget() + ",")) {
      final Redirect errorRedirect = newRedirect();
      errorRedirect.start();
      // The values are URL-escaped here because they become query-string parameters, unlike the
      // unescaped values used for SQL parameters.
      errorRedirect.append("cddid=" + resolve("%cddid%", Dialog.ESCAPING.URL) + "&P_QUERY_ID=" + resolve("%P_ID%", Dialog.ESCAPING.URL) + "&FEEDBACK_ERROR=" + resolve("%P_RESULT%", Dialog.ESCAPING.URL) + "&");
      errorRedirect.finish();
      return;
    }
    if (",RES_0,".contains("," + getTarget() + ",")) {
      final Redirect successRedirect = newRedirect();
      successRedirect.start();
      // On success, the user returns to the saved record.
      successRedirect.append("cddid=" + resolve("%cddid%", Dialog.ESCAPING.URL) + "&P_QUERY_ID=" + resolve("%P_ID%", Dialog.ESCAPING.URL) + "");
      successRedirect.finish();
      return;
    }
  }

  /**
   * Index 0 is null, matching the key column of cTranslations.
   */
  private static final String cLanguages[] = {null, "nl", "en"};

  /**
   * Rows are used by index: 0 to 1 and 6 are type names, 2 is the caption, 3 to 5 are field
   * labels, and 7 to 9 are button labels. Row 9 labels the back button, and reordering rows
   * changes every label that uses them.
   */
  private static final String cTranslations[][] =
    {{"XAMQueryTypeGrid.sn",    "grid command", "grid command" },
      {"XAMQueryTypeQuery.sn", "sql query", "sql query"},
      {"XAMQueries.cap", "Queries", "Queries"},
      {"XAMQueryName.sn", "Naam", "Name"},
      {"XAMQuerytype.sn", "Type", "Type"},
      {"XAMQueryText.sn", "Query", "Query"},
        {"XAMQueryTypeJson.sn", "json call", "json call"},
      {"Save.cmd", "Opslaan", "Save"},
      {"Add.cmd", "Toevoegen", "Add"},
      {"Cancel.cmd", "Annuleer", "Cancel"}};
}
