/*
 * Lists the alerts defined for one context, lets the user delete one, and links to another dialog
 * to add or edit them. loadSection checks the caller's role. It then fetches the question type
 * ids, the context row, the alerts set on the context itself and the alerts tied to its questions.
 * For select-type questions it also looks up the chosen answer's text into a result named after
 * each alert id. dialogSection repeats the role check and prints an XML table from those results:
 * context-wide alerts first, then question alerts. submitSection deletes the alert named by
 * ALERTDEF_ID when the target is "delete", then redirects with the context id.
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
 * Each of the three section hooks starts with the same role check and the same language lookup. A
 * change to either must therefore be made in all three.
 */
public class context_alert extends Dialog {

  /**
   * Column index into cTranslations. It is looked up again at the start of every section before
   * any translated text is read.
   */
  private int iLanguageIdx;
  /**
   * Comma-separated list of the roles allowed to use this dialog. It is read back from the "role"
   * annotation in each section. When the annotation is absent (null), the check is skipped.
   */
  private String iAuthRoles;
  private static Logger log4j = Log4jUtil.createLogger();

  /**
   * Stores the allowed roles as an annotation. The role check in every section reads them back
   * from there.
   */
  protected void initialize() {
    setLegacyMode(false);

    // To allow a further role, add it to this comma list without spaces. The check matches whole
    // entries between commas.
    setAnnotation("role", "sysadm,admin");
  }

  /**
   * Builds the named result sets that dialogSection prints. The question type queries must run
   * before the questions loop, because the loop compares each row's type id with the QT_ values
   * they return.
   */
  protected void loadSection() {
    iAuthRoles = getAnnotation("role");
    if (iAuthRoles != null) {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      // A missing role and an empty role are both rejected, even when the allowed list is set.
      if (lRole == null || lRole.equals("")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      } else {
        // Both strings are wrapped in commas so that only whole entries match. For example, role
        // "admin" finds ",admin," in ",sysadm,admin,", but role "adm" is refused because ",adm,"
        // does not occur.
        boolean lAccess =("," + iAuthRoles + ",").contains("," + lRole + ",");
        if (!lAccess) {
          throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
        }
      }
    }

    iLanguageIdx = getLanguageIdx(cLanguages);

// init
    Assign lAssign1 = newAssign();
    lAssign1.setDefault("true");
    lAssign1.start();
    // LOCK_LIB and LOCK_USERMANAGEMENT get the resolved values of LOCK_LIB and
    // EXTERNAL_USERMANAGEMENT. No escaping is applied.
    lAssign1.assign("LOCK_LIB","" + resolve("%LOCK_LIB%",Dialog.ESCAPING.NONE) + "");
    lAssign1.assign("LOCK_USERMANAGEMENT","" + resolve("%EXTERNAL_USERMANAGEMENT%",Dialog.ESCAPING.NONE) + "");
    lAssign1.finish();
/* Sql component: questiontypes_l */
    Sql lSql2 = newSql();
    // All fourteen type queries share this id. Each selects a different column alias, QT_OPEN
    // through QT_FILE, holding the id of one question type name.
    lSql2.setId("questiontypes_l");
    lSql2.start();
    lSql2.append("SELECT QUESTIONTYPE_ID  \"QT_OPEN\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'open'\n");
    lSql2.finish();

/* Sql component: questiontypes_l */
    Sql lSql3 = newSql();
    lSql3.setId("questiontypes_l");
    lSql3.start();
    lSql3.append("SELECT QUESTIONTYPE_ID  \"QT_NUMBER\"           FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'number'\n");
    lSql3.finish();

/* Sql component: questiontypes_l */
    Sql lSql4 = newSql();
    lSql4.setId("questiontypes_l");
    lSql4.start();
    lSql4.append("SELECT QUESTIONTYPE_ID  \"QT_DATE\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'date'\n");
    lSql4.finish();

/* Sql component: questiontypes_l */
    Sql lSql5 = newSql();
    lSql5.setId("questiontypes_l");
    lSql5.start();
    lSql5.append("SELECT QUESTIONTYPE_ID  \"QT_TEXT\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'text'\n");
    lSql5.finish();

/* Sql component: questiontypes_l */
    Sql lSql6 = newSql();
    lSql6.setId("questiontypes_l");
    lSql6.start();
    lSql6.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel'\n");
    lSql6.finish();

/* Sql component: questiontypes_l */
    Sql lSql7 = newSql();
    lSql7.setId("questiontypes_l");
    lSql7.start();
    lSql7.append("SELECT QUESTIONTYPE_ID  \"QT_MULTI_SEL\"        FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'multi_sel'\n");
    lSql7.finish();

/* Sql component: questiontypes_l */
    Sql lSql8 = newSql();
    lSql8.setId("questiontypes_l");
    lSql8.start();
    lSql8.append("SELECT QUESTIONTYPE_ID  \"QT_ASSESSMENT\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'assessment'\n");
    lSql8.finish();

/* Sql component: questiontypes_l */
    Sql lSql9 = newSql();
    lSql9.setId("questiontypes_l");
    lSql9.start();
    lSql9.append("SELECT QUESTIONTYPE_ID  \"QT_SET\"              FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'set'\n");
    lSql9.finish();

/* Sql component: questiontypes_l */
    Sql lSql10 = newSql();
    lSql10.setId("questiontypes_l");
    lSql10.start();
    lSql10.append("SELECT QUESTIONTYPE_ID  \"QT_COMMENT\"          FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'comment'\n");
    lSql10.finish();

/* Sql component: questiontypes_l */
    Sql lSql11 = newSql();
    lSql11.setId("questiontypes_l");
    lSql11.start();
    lSql11.append("SELECT QUESTIONTYPE_ID  \"QT_DYNAMICLABEL\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'DynamicLabel'\n");
    lSql11.finish();

/* Sql component: questiontypes_l */
    Sql lSql12 = newSql();
    lSql12.setId("questiontypes_l");
    lSql12.start();
    lSql12.append("SELECT QUESTIONTYPE_ID  \"QT_DOCUMENT\"         FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'document'\n");
    lSql12.finish();

/* Sql component: questiontypes_l */
    Sql lSql13 = newSql();
    lSql13.setId("questiontypes_l");
    lSql13.start();
    lSql13.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL_Q\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel_q'\n");
    lSql13.finish();

/* Sql component: questiontypes_l */
    Sql lSql14 = newSql();
    lSql14.setId("questiontypes_l");
    lSql14.start();
    lSql14.append("SELECT QUESTIONTYPE_ID  \"QT_AUTONUMBER\"\t\t  FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'autonumber'\n");
    lSql14.finish();

/* Sql component: questiontypes_l */
    Sql lSql15 = newSql();
    lSql15.setId("questiontypes_l");
    lSql15.start();
    lSql15.append("SELECT QUESTIONTYPE_ID  \"QT_FILE\"\t\t      FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'file_q'\n");
    lSql15.finish();

/* Sql component: FORM_F */
    Sql lSql17 = newSql();
    lSql17.setId("FORM_F");
    lSql17.start();
    lSql17.append("/*get form*/\n");
    lSql17.append("SELECT\n");
    lSql17.append("CONTEXT_ID,\n");
    lSql17.append("CONTEXT_NAME\n");
    lSql17.append("FROM XAM_CONTEXT\n");
    // Bind values are added in the same order as the ? placeholders they fill. Here the one
    // parameter is the context id passed in as P_CONTEXT_ID.
    lSql17.addParameters(resolve("%P_CONTEXT_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    lSql17.append("WHERE CONTEXT_ID = kp_util.sanatizenumber(?)\n");
    lSql17.finish();

/* Assignment component */
    Assign lAssign18 = newAssign();
    lAssign18.setScope("flash");
    lAssign18.start();
    // Runs after FORM_F. It puts the CONTEXT_ID read from that query back into P_CONTEXT_ID, in
    // flash scope.
    lAssign18.assign("P_CONTEXT_ID","" + resolve("%CONTEXT_ID%",Dialog.ESCAPING.NONE) + "");
    lAssign18.finish();

/* Sql component: alerts */
    Sql lSql19 = newSql();
    lSql19.setId("alerts");
    lSql19.start();
    lSql19.append("SELECT\n");
    lSql19.append("a.alertdef_id,\n");
    lSql19.append("a.role_id,\n");
    lSql19.append("a.prio,\n");
    lSql19.append("a.alert_text,\n");
    lSql19.append("a.email_id,\n");
    lSql19.append("r.role_name,\n");
    lSql19.append("e.email_name\n");
    lSql19.append("FROM xam_alert_def a\n");
    lSql19.append("left outer join xam_roles r on r.role_id = a.role_id\n");
    lSql19.append("left outer join xam_alert_email_def e on e.email_id = a.email_id\n");
    lSql19.addParameters(resolve("%P_CONTEXT_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    lSql19.append("WHERE a.CONTEXT_ID = kp_util.sanatizenumber(?)\n");
    // Only alerts with no question are kept. These are the context-wide alerts shown in the first
    // block of the table.
    lSql19.append("and a.question_id is null\n");
    lSql19.append("ORDER BY a.prio, a.alert_text\n");
    lSql19.finish();

/* Sql component: questions */
    Sql lSql20 = newSql();
    lSql20.setId("questions");
    lSql20.start();
    lSql20.append("SELECT\n");
    lSql20.append("cq.QUESTION_ID \"QUESTION_ID\",\n");
    lSql20.append("CASE\n");
    lSql20.append("WHEN cq.SET_ID IS NOT NULL THEN ' - ' || Q.QUESTION_TEXT\n");
    lSql20.append("else Q.QUESTION_TEXT\n");
    lSql20.append("END \"QUESTION_TEXT\",\n");
    lSql20.append("q.QUESTIONTYPE_ID,\n");
    lSql20.append("Q.QUESTION_NAME \"QUESTION_NAME\",\n");
    lSql20.append("a.alertdef_id,\n");
    lSql20.append("a.answer_val,\n");
    lSql20.append("a.role_id,\n");
    lSql20.append("a.prio,\n");
    lSql20.append("a.alert_text,\n");
    lSql20.append("r.role_name,\n");
    lSql20.append("e.email_name\n");
    lSql20.append("FROM XAM_CONTEXT_QUESTION cq\n");
    lSql20.append("inner join XAM_QUESTION Q on cq.QUESTION_ID = Q.QUESTION_ID\n");
    // The inner join keeps only questions that have at least one alert, and it gives one row per
    // alert. A question with two alerts therefore appears twice.
    lSql20.append("inner join xam_alert_def a on a.context_id = cq.context_id and a.question_id = cq.question_id\n");
    lSql20.append("left outer join xam_roles r on r.role_id = a.role_id\n");
    lSql20.append("left outer join xam_alert_email_def e on e.email_id = a.email_id\n");
    lSql20.addParameters(resolve("%P_CONTEXT_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    lSql20.append("WHERE  cq.CONTEXT_ID = kp_util.sanatizenumber(?)\n");
    // Questions that belong to a set are left out. Only top-level questions of the context are
    // listed.
    lSql20.append("and cq.set_id is null\n");
    lSql20.append("ORDER BY cq.DISPLAY_ORDER, cq.SET_ORDER NULLS FIRST\n");
    lSql20.finish();

/* Loop component: questions */
    Loop lLoop23 = newLoop();
    lLoop23.setOver("questions");
    lLoop23.start();
    while (lLoop23.isTrue()) {
      // Single and multi select answers are stored as answer ids. Their text has to be fetched
      // from xam_questionanswer before it can be shown.
      if (resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_SINGLE_SEL%")) || resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_MULTI_SEL%"))) {

/* Sql component: "%ALERTDEF_ID%_questionanswers" */
    Sql lSql21 = newSql();
    // The result name includes the alert id so that every alert keeps its own answer list. For
    // ALERTDEF_ID 42 the rows go to "42_questionanswers", which dialogSection reads back with the
    // same name.
    lSql21.setId("" + resolve("%ALERTDEF_ID%",Dialog.ESCAPING.NONE) + "_questionanswers");
    lSql21.setStoreAs("assign");
    lSql21.start();
    lSql21.append("select\n");
    lSql21.append("q.questionanswer_id \"ANSWER_ID_S\",\n");
    // NVL takes the translated text for the current language when a row exists in
    // xam_questionanswer_lang. Otherwise it falls back to the base answer value.
    lSql21.append("nvl(ql.questionanswer_value, q.questionanswer_value) \"ANSWER_VALUE_S\"\n");
    lSql21.append("from xam_questionanswer q\n");
    // The language is bound first because its ? appears in the join, ahead of the question id and
    // answer id in the WHERE clause.
    lSql21.addParameters(resolve("%clanguage%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    lSql21.append("left outer join xam_questionanswer_lang ql on ql.questionanswer_id = q.questionanswer_id and ql.lang = ?\n");
    lSql21.addParameters(resolve("%QUESTION_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    lSql21.append("where q.question_id = kp_util.sanatizenumber(?)\n");
    lSql21.addParameters(resolve("%ANSWER_VAL%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    lSql21.append("and q.questionanswer_id = kp_util.sanatizenumber(?)\n");
    lSql21.append("ORDER BY q.QUESTION_ID,q.QUESTIONANSWER_ORDER, q.QUESTIONANSWER_ID, q.QUESTIONANSWER_VALUE\n");
    lSql21.finish();

      }
      else if (resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_SINGLE_SEL_Q%"))) {

/* Sql component: "%ALERTDEF_ID%_questionanswers" */
    Sql lSql22 = newSql();
    lSql22.setId("" + resolve("%ALERTDEF_ID%",Dialog.ESCAPING.NONE) + "_questionanswers");
    lSql22.start();
    lSql22.append("SELECT\n");
    lSql22.append("RES_ID \"ANSWER_ID_S\",\n");
    lSql22.append("RES_VALUE \"ANSWER_VALUE_S\",\n");
    lSql22.append("'false' \"ANSWER_HASMANUALINPUT_S\" FROM\n");
    // The question id and the language fill the two ? in the getvalues call, in that order.
    // ANSWER_VAL then fills the ? in the WHERE clause.
    lSql22.addParameters(resolve("%QUESTION_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    lSql22.addParameters(resolve("%clanguage%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    lSql22.append("xam_queries.getvalues(kp_util.sanatizenumber(?),to_number('0'),0,?)\n");
    lSql22.addParameters(resolve("%ANSWER_VAL%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    lSql22.append("where res_id = kp_util.sanatizenumber(?)\n");
    lSql22.finish();

      }
    }
    lLoop23.finish();
  }

  /**
   * Prints the dialog as XML. The title is built from the translated caption plus the context name
   * and id.
   */
  protected void dialogSection() {
    iAuthRoles = getAnnotation("role");
    if (iAuthRoles != null) {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      if (lRole == null || lRole.equals("")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      } else {
        boolean lAccess =("," + iAuthRoles + ",").contains("," + lRole + ",");
        if (!lAccess) {
          throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
        }
      }
    }

    iLanguageIdx = getLanguageIdx(cLanguages);

/* diag */
    print("<diag revision=\"$Revision: 1.2 $\" name=\"" + cTranslations[0][iLanguageIdx] + " " + resolve("%CONTEXT_NAME%") + " [" + resolve("%CONTEXT_ID%") + "]\" klantlogo=\"" + resolve("%COMM_LOGO%") + "\" id=\"" + resolve("%cddid%") + "\" css=\"" + resolve("%%cmode%_CSS%") + "\" user=\"" + resolve("%cusername%") + "\" base=\"" + resolve("%DD_PUB_BASE_URL%") + "/\" sub_base=\"" + resolve("%DD_SUB_NAME%") + "\">");
    // The feedback row is printed only when FEEDBACK_OK resolves to a non-empty string.
    if (!resolve("%FEEDBACK_OK%").equals("")) {
/* attrset */
    print("<attrset>");
/* Attribute: FDBACK_OK */
    print("<attr id=\"FDBACK_OK\" fieldtype=\"feedbackoktext\" fspan=\"2\" align=\"center\">");
    print("<content>");
    print("" + resolve("%FEEDBACK_OK%") + "");
    print("</content>");
    print("</attr>");
    print("</attrset>");
    }
/* attrset */
    print("<attrset>");
/* Attribute: ALERTDEF_ID */
    print("<attr width=\"100%\" id=\"ALERTDEF_ID\" fieldtype=\"table_list\">");
    print("<header>");
    print("" + cTranslations[1][iLanguageIdx] + "");
    print("</header>");
    print("<header>");
    print("" + cTranslations[2][iLanguageIdx] + "");
    print("</header>");
    print("<header>");
    print("" + cTranslations[3][iLanguageIdx] + "");
    print("</header>");
    print("<header>");
    print("" + cTranslations[4][iLanguageIdx] + "");
    print("</header>");
    print("<header>");
    print("" + cTranslations[5][iLanguageIdx] + "");
    print("</header>");
    print("<header>");
    print("" + cTranslations[6][iLanguageIdx] + "");
    print("</header>");
    // Greyed items with value 0 are section headings spanning eight columns. This one opens the
    // block of context-wide alerts.
    print("<item value=\"0\" class=\"greyed\">");
    print("<label colspan=\"8\" details_sub_call=\"\">");
    print("" + cTranslations[7][iLanguageIdx] + "");
    print("</label>");
    print("</item>");

/* Loop component: alerts */
    Loop lLoop59 = newLoop();
    lLoop59.setOver("alerts");
    lLoop59.start();
    while (lLoop59.isTrue()) {
    // Each row has eight cells: text, email, question, answer, priority, role, edit icon and
    // delete icon. The item value carries the alert id that the delete action in submitSection
    // reads.
    print("<item value=\"" + resolve("%ALERTDEF_ID%") + "\">");
    print("<label>");
    print("" + resolve("%ALERT_TEXT%") + "");
    print("</label>");
    print("<label>");
    print("" + resolve("%EMAIL_NAME%") + "");
    print("</label>");
    // The two empty cells hold the question and answer columns. Context-wide alerts have neither,
    // so these rows stay lined up with the question rows below.
    print("<label>");
    print("</label>");
    print("<label>");
    print("</label>");
    print("<label>");
    print("" + resolve("%PRIO%") + "");
    print("</label>");
    print("<label>");
    print("" + resolve("%ROLE_NAME%") + "");
    print("</label>");
    // "&amp;" is used because the attribute sits inside XML output. The link passes the context
    // and the alert id to the edit dialog.
    print("<label width=\"16px\" target=\"kpwindowoverlay\" detailscall=\"" + resolve("%DD_URL%") + "=xam.context_alert_addedit&amp;P_CONTEXT_ID=" + resolve("%CONTEXT_ID%") + "&amp;P_ID=" + resolve("%ALERTDEF_ID%") + "\" linkclass=\"icon-pencil\" tooltip=\"" + cTranslations[8][iLanguageIdx] + "\">");
    print("</label>");
    // details_sub_call "delete" is the target that submitSection tests before it removes the
    // alert.
    print("<label width=\"16px\" details_sub_call=\"delete\" linkclass=\"icon-trash\" tooltip=\"" + cTranslations[9][iLanguageIdx] + "\">");
    print("</label>");
    print("</item>");
    }
    lLoop59.finish();
    print("<item value=\"0\" class=\"greyed\">");
    print("<label colspan=\"8\" details_sub_call=\"\">");
    print("" + cTranslations[10][iLanguageIdx] + "");
    print("</label>");
    print("</item>");

/* Loop component: questions */
    Loop lLoop81 = newLoop();
    lLoop81.setOver("questions");
    lLoop81.start();
    while (lLoop81.isTrue()) {
    print("<item value=\"" + resolve("%ALERTDEF_ID%") + "\">");
    print("<label>");
    print("" + resolve("%ALERT_TEXT%") + "");
    print("</label>");
    print("<label>");
    print("" + resolve("%EMAIL_NAME%") + "");
    print("</label>");
    print("<label>");
    print("" + resolve("%QUESTION_TEXT%") + "");
    print("</label>");
    // Answers to free-form question types are printed as stored. The three select types instead
    // print the looked-up answer text from the per-alert result.
    if (!resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_SINGLE_SEL%")) && !resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_MULTI_SEL%")) && !resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_SINGLE_SEL_Q%"))) {
    print("<label>");
    print("" + resolve("%ANSWER_VAL%") + "");
    print("</label>");
    }
    else {
    print("<label>");

/* Loop component: "%ALERTDEF_ID%_questionanswers" */
    Loop lLoop72 = newLoop();
    // Reads the list that loadSection stored under the current alert's id. This relies on both
    // loops seeing the same ALERTDEF_ID for a given row.
    lLoop72.setOver("" + resolve("%ALERTDEF_ID%") + "_questionanswers");
    lLoop72.start();
    while (lLoop72.isTrue()) {
    // All matching answer texts are printed into one cell with no separator between them.
    print("" + resolve("%ANSWER_VALUE_S%") + "");
    }
    lLoop72.finish();
    print("</label>");
    }
    print("<label>");
    print("" + resolve("%PRIO%") + "");
    print("</label>");
    print("<label>");
    print("" + resolve("%ROLE_NAME%") + "");
    print("</label>");
    print("<label width=\"16px\" target=\"kpwindowoverlay\" detailscall=\"" + resolve("%DD_URL%") + "=xam.context_alert_addedit&amp;P_CONTEXT_ID=" + resolve("%CONTEXT_ID%") + "&amp;P_ID=" + resolve("%ALERTDEF_ID%") + "\" linkclass=\"icon-pencil\" tooltip=\"" + cTranslations[8][iLanguageIdx] + "\">");
    print("</label>");
    print("<label width=\"16px\" details_sub_call=\"delete\" linkclass=\"icon-trash\" tooltip=\"" + cTranslations[9][iLanguageIdx] + "\">");
    print("</label>");
    print("</item>");
    }
    lLoop81.finish();
    print("</attr>");
    print("</attrset>");
/* attrset */
    print("<attrset>");
/* Attribute: add */
    print("<attr fieldtype=\"hard_url_button\" id=\"add\" button_label=\"" + cTranslations[11][iLanguageIdx] + "\" fspan=\"1\" mode=\"" + resolve("%BUTTON_MODE%") + "\">");
    print("<content target=\"kpwindowoverlay\">");
    // The add link passes only the context id. Because no P_ID is given, the addedit dialog
    // receives no alert id.
    print("" + resolve("%DD_URL%") + "=xam.context_alert_addedit&amp;P_CONTEXT_ID=" + resolve("%P_CONTEXT_ID%") + "");
    print("</content>");
    print("</attr>");
/* Attribute: cancel */
    print("<attr fieldtype=\"hard_url_button\" id=\"cancel\" button_label=\"" + cTranslations[12][iLanguageIdx] + "\" fspan=\"1\" mode=\"" + resolve("%BUTTON_MODE%") + "\">");
    print("<content>");
    print("" + resolve("%DD_URL%") + "=xam.context_list");
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("</diag>");
  }

  /**
   * Handles a post back. The delete runs only for the "delete" target, but the redirect runs for
   * every target.
   */
  protected void submitSection() {
    iAuthRoles = getAnnotation("role");
    if (iAuthRoles != null) {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      if (lRole == null || lRole.equals("")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      } else {
        boolean lAccess =("," + iAuthRoles + ",").contains("," + lRole + ",");
        if (!lAccess) {
          throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
        }
      }
    }

    iLanguageIdx = getLanguageIdx(cLanguages);

/* Sql component */
    if(",delete,".contains(","+getTarget()+",")) {
    Sql lSql89 = newSql();
    lSql89.start();
    lSql89.addParameters(resolve("%ALERTDEF_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
    // The alert id comes from the submitted ALERTDEF_ID value, that is, the value of the item row
    // whose delete icon was used.
    lSql89.append("delete from xam_alert_def where alertdef_id = kp_util.sanatizenumber(?)\n");
    lSql89.finish();
    }

/* Redirect component */
    Redirect lRedirect90 = newRedirect();
    lRedirect90.start();
    // Here every value is URL-escaped because it goes into a query string. The redirect keeps
    // cddid, cmode and P_CONTEXT_ID.
    lRedirect90.append("cddid=" + resolve("%cddid%", Dialog.ESCAPING.URL) + "&cmode=" + resolve("%cmode%", Dialog.ESCAPING.URL) + "&P_CONTEXT_ID=" + resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.URL) + "");
    lRedirect90.finish();
  }

  /**
   * Language positions used by getLanguageIdx. Entry 0 is null, so index 0 matches no language
   * code.
   */
  private final static String[] cLanguages = {null, "nl", "en"};
  /**
   * Each row is one text. Column 0 holds a key, column 1 the Dutch text and column 2 the English
   * text, in line with the positions in cLanguages. Rows are read by fixed row number, so
   * inserting a row shifts every later lookup.
   */
  private final static String [][] cTranslations = {
    {"XAMContextAlerts.cap","Meldingen",""},
    {"XAMAlertText.lbl","Tekst / onderwerp",""},
    {"XAMAlertEmail.lbl","Email",""},
    {"XAMAlertQuestion.lbl","Vraag",""},
    {"XAMAlertAnswer.lbl","Antwoord",""},
    {"XAMAlertPrio.lbl","Prioriteit",""},
    {"XAMAlertRole.lbl","Rol",""},
    {"XAMContextAlertsGlobal.lbl","Globale meldingen",""},
    {"Edit.cmd","Wijzig","Edit"},
    {"Delete.cmd","Verwijder","Delete"},
    {"XAMContextAlertsQuestion.lbl","Attribuut meldingen",""},
    {"Add.cmd","Toevoegen","Add"},
    {"Cancel.cmd","Annuleer","Cancel"}
  };
}
