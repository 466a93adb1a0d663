/*
 * Shows every record of XAM_NAMED_SET in a list, fills an edit form with the one chosen by
 * P_NDS_ID, and saves that form as a new or changed record. Each of the three request phases first
 * repeats the same role check and then sets iLanguageIdx, so the index is set before any
 * translation is read. loadSection copies the feedback and lock values and registers the queries
 * stmt_4 and stmt_6. dialogSection then reads the _L and _S result columns of those queries
 * through resolve. submitSection calls an add or a modify database function, choosing by whether
 * the hidden NDS_ID came back empty, and redirects with the record id and the function's result
 * code.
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

/**
 * Dialog "Named Sets"
 *
 */
@SuppressWarnings({ "unused", "deprecation", "hiding" })
public class named_sets extends Dialog {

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
  }

  /**
    * Load dialog - part 2.
    * <br/>
    * Create static content and/or dialog engine commands.
    *
    */
  protected void loadSection() {
    // The check is skipped when there is no "role" annotation, and initialize in this class sets
    // none.
    iAuthRoles = getAnnotation("role");
    {
      if (iAuthRoles != null) {
        String lRole = getRole();
        log4j.info("Current role: " + getRole());
        log4j.info("Required roles: " + iAuthRoles);

        // An empty or missing role is refused before the list is matched. Wrapping both the
        // allowed list and the role in commas makes the match cover whole entries only: with roles
        // "admin,user", role "user" is found in ",admin,user," as ",user,", but role "use" is not.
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

    // Assign commands
    // -------------------------------------------------------------
    Assign lAssign1 = newAssign();
    // The default "true" is given to this assign only, not to the two feedback assigns below.
    lAssign1.setDefault("true");
    lAssign1.start();
    lAssign1.assign("LOCK_LIB","" + resolve("%LOCK_LIB%",Dialog.ESCAPING.NONE) + "");
    lAssign1.assign("LOCK_USERMANAGEMENT","" + resolve("%EXTERNAL_USERMANAGEMENT%",Dialog.ESCAPING.NONE) + "");
    lAssign1.finish();

    // Assign parameter commands
    // -------------------------------------------------------------
    Assign lAssign2 = newAssign();
    lAssign2.start();
    // FEEDBACK_OK and FEEDBACK_ERROR are copied from the request so that dialogSection can test
    // them for emptiness. The redirect in submitSection fills FEEDBACK_ERROR from the result code.
    lAssign2.assign("FEEDBACK_OK","" + resolve("%FEEDBACK_OK%",Dialog.ESCAPING.NONE) + "");
    lAssign2.finish();

    // Assign parameter commands
    // -------------------------------------------------------------
    Assign lAssign3 = newAssign();
    lAssign3.start();
    lAssign3.assign("FEEDBACK_ERROR","" + resolve("%FEEDBACK_ERROR%",Dialog.ESCAPING.NONE) + "");
    lAssign3.finish();

    // SQL-Statements
    // -------------------------------------------------------------
    Sql lSql4 = newSql();
    // "stmt_4" is the id that the list Loop in dialogSection iterates over. The _L aliases are the
    // names it resolves for each row.
    lSql4.setId("stmt_4");
    // Alle bestaande data ophalen
    lSql4.start();
    lSql4.append("SELECT NDS_ID NDS_ID_L, NDS_NAME NDS_NAME_L,\n");
    // decode turns the numeric type codes into labels: 2 gives cTranslations[0], 1 gives
    // cTranslations[1] and 3 gives cTranslations[6]. These are the same pairs as the type popup
    // options. No default is given for other codes. The labels are written into the SQL text
    // itself from the constant table, not bound as parameters.
    lSql4.append("decode(NDS_TYPE, 2::numeric, '" + cTranslations[0][iLanguageIdx] + "', 1::numeric,\n");
    lSql4.append("'" + cTranslations[1][iLanguageIdx] + "', 3::numeric, '" + cTranslations[6][iLanguageIdx] + "') NDS_TYPE_L FROM\n");
    lSql4.append("XAM_NAMED_SET ORDER BY NDS_NAME\n");
    lSql4.finish();

    Sql lSql5 = newSql();
    // The single record that fills the edit form is read here under id "stmt_6". Its _S aliases
    // are the names that dialogSection resolves for the form fields.
    lSql5.setId("stmt_6");
    // Individuele data ophalen
    lSql5.start();
    lSql5.append("SELECT NDS_ID NDS_ID_S, NDS_NAME NDS_NAME_S, NDS_TEXT\n");
    lSql5.append("NDS_TEXT_S, NDS_TYPE NDS_TYPE_S FROM XAM_NAMED_SET WHERE\n");
    // Parameters are added in the same order as their ? placeholders appear, so this one belongs
    // to the placeholder in the next line.
    lSql5.addParameters(resolve("%P_NDS_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    lSql5.append("NDS_ID = kp_util.sanatizenumber(?)\n");
    lSql5.finish();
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
    // iLanguageIdx picks the column of cTranslations. cLanguages is {null, "nl", "en"}, so 1 gives
    // Dutch, 2 gives English, and 0 holds key-style strings such as "XAMNamedSets.cap".
    print("<diag revision=\"$Revision: 1.5 $\" name=\"" + cTranslations[2][iLanguageIdx] + "\" klantlogo=\"" + resolve("%COMM_LOGO%") + "\" id=\"" + resolve("%cddid%") + "\" css=\"" + resolve("%%cmode%_CSS%") + "\" user=\"" + resolve("%cusername%") + "\" base=\"" + resolve("%DD_PUB_BASE_URL%") + "/\" sub_base=\"" + resolve("%DD_SUB_NAME%") + "\">");

    // OK
    // ------------------------------
    if (!resolve("%FEEDBACK_OK%").equals("")) {
      print("<attrset>");
      print("<attr id=\"FDBACK_OK\" fieldtype=\"feedbackoktext\" fspan=\"2\" align=\"center\">");
      print("<content>");
      print("" + resolve("%FEEDBACK_OK%") + "");
      print("</content>");
      print("</attr>");
      print("</attrset>");
    }

    // Error
    // ------------------------------
    if (!resolve("%FEEDBACK_ERROR%").equals("")) {
      print("<attrset>");
      print("<attr id=\"FDBACK_ERROR\" fieldtype=\"feedbackerrortext\" fspan=\"2\" align=\"center\">");
      print("<content>");
      print("" + resolve("%FEEDBACK_ERROR%") + "");
      print("</content>");
      print("</attr>");
      print("</attrset>");
    }

    // OVERVIEW BELOW DATA SELECTION
    // -----------------------------
    print("<attrset>");

    // The two headers, name and type, match the two labels of each item. The name label's
    // detailscall URL reopens this dialog with P_NDS_ID set to the row id, so stmt_6 loads that
    // record into the form below.
    print("<attr fieldtype=\"table_list\" id=\"NDS_L\" fspan=\"2\">");
    print("<header>");
    print("" + cTranslations[3][iLanguageIdx] + "");
    print("</header>");
    print("<header>");
    print("" + cTranslations[4][iLanguageIdx] + "");
    print("</header>");
    // The loop reads the rows of stmt_4 registered in loadSection. While isTrue holds, the _L
    // values resolve to the current row, and finish must close the loop.
    Loop lLoop26 = newLoop();
    lLoop26.setOver("stmt_4");
    lLoop26.start();
    while (lLoop26.isTrue()) {
      print("<item value=\"" + resolve("%NDS_ID_L%") + "\">");
      print("<label detailscall=\"" + resolve("%DD_URL%") + "=" + resolve("%cddid%") + "&amp;P_NDS_ID=" + resolve("%NDS_ID_L%") + "\">");
      print("" + resolve("%NDS_NAME_L%") + "");
      print("</label>");
      print("<label>");
      print("" + resolve("%NDS_TYPE_L%") + "");
      print("</label>");
      print("</item>");
    }
    lLoop26.finish();
    print("<content>");
    print("" + resolve("%NDS_ID_S%") + "");
    print("</content>");
    print("</attr>");
    print("</attrset>");

    // DATA SELECTION/ SUBMIT BELOW DATA SELECTION
    // -------------------------------------------
    print("<attrset>");

    // Name
    // -------------------------
    print("<attr fieldtype=\"text\" id=\"NDS_NAME\" label=\"" + cTranslations[3][iLanguageIdx] + "\" lalign=\"right\" size=\"50\">");
    print("<content>");
    print("" + resolve("%NDS_NAME_S%") + "");
    print("</content>");
    print("</attr>");
    // The hidden NDS_ID sends the loaded id back on submit. submitSection uses its emptiness to
    // choose between add and modify.
    print("<attr fieldtype=\"hidden\" id=\"NDS_ID\">");
    print("<content>");
    print("" + resolve("%NDS_ID_S%") + "");
    print("</content>");
    print("</attr>");
    print("</attrset>");

    print("<attrset>");
    print("<attr fieldtype=\"textarea\" cols=\"45\" rows=\"4\" id=\"NDS_TEXT\" label=\"" + cTranslations[5][iLanguageIdx] + "\" lalign=\"right\" size=\"50\" validate=\"length|1|500\">");
    print("<content>");
    print("" + resolve("%NDS_TEXT_S%") + "");
    print("</content>");
    print("</attr>");
    print("</attrset>");

    // Type
    // -------------------------

    print("<attrset>");
    // Option values 1, 2 and 3 are the NDS_TYPE codes that stmt_4 decodes, and they carry the same
    // labels. NDS_TYPE_S gives the current value of the form.
    print("<attr id=\"NDS_TYPE\" fieldtype=\"popup\" lalign=\"right\" label=\"" + cTranslations[4][iLanguageIdx] + "\">");
    print("<item value=\"1\" label=\"" + cTranslations[1][iLanguageIdx] + "\">");
    print("</item>");
    print("<item value=\"2\" label=\"" + cTranslations[0][iLanguageIdx] + "\">");
    print("</item>");
    print("<item value=\"3\" label=\"" + cTranslations[6][iLanguageIdx] + "\">");
    print("</item>");
    print("<content>");
    print("" + resolve("%NDS_TYPE_S%") + "");
    print("</content>");
    print("</attr>");
    print("</attrset>");

    // SUBMIT BUTTONS BOTTOM
    // ---------------------
    print("<attrset>");
    // Only "save" submits a target that submitSection acts on. "new" and "back" both link to the
    // dialog without P_NDS_ID, which gives an empty form.
    print("<attr fieldtype=\"submit_button\" id=\"save\" button_label=\"" + cTranslations[7][iLanguageIdx] + "\" fspan=\"1\" mode=\"bottom\">");
    print("</attr>");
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

    // Test to see if we are at the stage of Adding or Modifying and set the appropriate p_parameters

    if (resolve("%NDS_ID%").equals("")) {

      // Add

      if (",save,".contains("," + getTarget() + ",")) {
        // This add path runs when the hidden NDS_ID was empty. The function returns its result
        // code in P_RESULT and the new id in P_ID, and the target assign and the redirect below
        // read both values.
        Sql lSql55 = newSql();
        lSql55.start();
        lSql55.addParameters("P_RESULT", Sql.InOutType.OUT, Sql.SqlOutType.NUM);
        lSql55.addParameters(resolve("%NDS_NAME%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
        lSql55.addParameters(resolve("%NDS_TEXT%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
        lSql55.addParameters(resolve("%NDS_TYPE%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
        lSql55.addParameters("P_ID", Sql.InOutType.OUT, Sql.SqlOutType.NUM);

        // The placeholders, in order, are the result, name, text, the sanitised type and the out
        // id. They match the five addParameters calls above.
        lSql55.append("{ ? = call xam_named_sets.add(?, ?, kp_util.sanatizenumber(?), ?) }\n");

        lSql55.finish();
      }

    } else {

      // Modify

      if (",save,".contains("," + getTarget() + ",")) {
        // The call text is built in two appends. Binding order is P_RESULT, NDS_ID, name, text,
        // type, which matches the five placeholders.
        Sql lSql56 = newSql();
        lSql56.start();
        lSql56.addParameters("P_RESULT", Sql.InOutType.OUT, Sql.SqlOutType.NUM);
        lSql56.addParameters(resolve("%NDS_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
        lSql56.append("{ ? = call xam_named_sets.MODIFY(kp_util.sanatizenumber(?),\n");
        lSql56.addParameters(resolve("%NDS_NAME%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
        lSql56.addParameters(resolve("%NDS_TEXT%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
        lSql56.addParameters(resolve("%NDS_TYPE%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
        lSql56.append("?, ?, kp_util.sanatizenumber(?)) }\n");
        lSql56.finish();
      }

      if (",save,".contains("," + getTarget() + ",")) {
        // For a modify, P_ID is set to the existing id so that the redirect reopens the same
        // record. In the add path, P_ID is filled by the function's out parameter instead.
        Assign lAssign57 = newAssign();
        lAssign57.start();
        lAssign57.assign("P_ID","" + resolve("%NDS_ID%",Dialog.ESCAPING.NONE) + "");
        lAssign57.finish();
      }
    }

    // Target uses evaluated command(s)
    if (",save,".contains("," + getTarget() + ",")) {
      // The target is rewritten to "RES_" followed by the result code: P_RESULT 0 gives RES_0 and
      // 2 gives RES_2. "RES_1" is set as this assign's default.
      Assign lAssign58 = newAssign();
      lAssign58.setDefault("RES_1");
      lAssign58.start();
      lAssign58.assign("target","RES_" + resolve("%P_RESULT%",Dialog.ESCAPING.NONE) + "");
      lAssign58.finish();
    }

    // Codes 1 to 3 redirect with P_RESULT also passed as FEEDBACK_ERROR, and loadSection then
    // shows it as the error banner. Code 0 redirects without feedback. Any other target makes no
    // redirect.
    if (",RES_1,RES_2,RES_3,".contains("," + getTarget() + ",")) {
      Redirect lRedirect59 = newRedirect();
      lRedirect59.start();
      lRedirect59.append("cddid=" + resolve("%cddid%", Dialog.ESCAPING.URL) + "&P_NDS_ID=" + resolve("%P_ID%", Dialog.ESCAPING.URL) + "&FEEDBACK_ERROR=" + resolve("%P_RESULT%", Dialog.ESCAPING.URL) + "&");
      lRedirect59.finish();
    } else if (",RES_0,".contains("," + getTarget() + ",")) {
      Redirect lRedirect60 = newRedirect();
      lRedirect60.start();
      lRedirect60.append("cddid=" + resolve("%cddid%", Dialog.ESCAPING.URL) + "&P_NDS_ID=" + resolve("%P_ID%", Dialog.ESCAPING.URL) + "");
      lRedirect60.finish();
    }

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
      // XAMNDSTypeXAM
      {"XAMNDSTypeXAM.sn", "XAMNDSTypeXAM.sn", "XAMNDSTypeXAM.sn"},
      // XAMNDSTypeSQL
      {"XAMNDSTypeSQL.sn", "XAMNDSTypeSQL.sn", "XAMNDSTypeSQL.sn"},
      // Titel
      {"XAMNamedSets.cap", "Named Sets", "Named Sets"},
      // Grid Naam
      {"XAMNDSName.sn", "Naam", "Name"},
      // Grid Type
      {"XAMNDSType.sn", "XAMNDSType.sn", "XAMNDSType.sn"},
      // NDS
      {"XAMNDSText.sn", "NDS", "NDS"},
      // XAMNDSTypeJSON
      {"XAMNDSTypeJSON.sn", "XAMNDSTypeJSON.sn", "XAMNDSTypeJSON.sn"},
      // Opslaan
      {"Save.cmd", "Opslaan", "Save"},
      // Toevoegen
      {"Add.cmd", "Toevoegen", "Add"},
      // Cancel
      {"Cancel.cmd", "Annuleer", "Cancel"}
  };


} // named_sets
