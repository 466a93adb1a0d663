/*
 * Displays the answer history of one XAM instance as a table, with one row per changed answer. The
 * load section repeats the role check, builds the same breadcrumb query used by the delete dialog,
 * and runs the "list" query that collects current and previous answer values. It then picks a
 * close or cancel label depending on overlay mode. The dialog section loops over the "list" rows
 * and prints the context, date and author only on the first row of each intake, so later rows of
 * that intake show as a group under it. The submit section does nothing beyond the role and
 * language checks.
 */
package nl.evlavel.chyapp.chy.xam;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

public class instance_history extends Dialog {
  private int iLanguageIdx;

  private String iAuthRoles;

  private static Logger log4j = Log4jUtil.createLogger();

  @Override
  protected void initialize() {
    setLegacyMode(false);
  }

  @Override
  protected void loadSection() {
    /*
     * History showing for a object
     */
    iAuthRoles = getAnnotation("role");
    // Only whole comma-separated entries match, so role "edit" fails against "admin,editor"; an
    // empty role fails whenever the annotation is present.
    if (iAuthRoles != null) {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      if (lRole == null || lRole.equals("")) {
        throw new CheyenneAuthorizationException(
            "Unauthorized for this dialogue. No active role found...");
      } else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
        throw new CheyenneAuthorizationException(
            "Unauthorized for this dialogue");
      }
    }
    iLanguageIdx = getLanguageIdx(cLanguages);
    // Produces context_label for the header, read later as %CONTEXT_LABEL%: the row matching
    // P_NAV_ID shows its own label, each ancestor shows its first question's answer, and rows are
    // joined with " / " by descending level.
    Sql lSql1 = newSql();
    lSql1.start();
lSql1.append("select string_agg(s.context_label, ' / ') context_label\n");
lSql1.append("from (\n");
    lSql1.addParameters(resolve("%P_NAV_ID%",ESCAPING.NONE), Sql.InOutType.IN);
lSql1.append("SELECT decode(n.nav_id, kp_util.sanatizenumber(?), n.label,\n");
lSql1.append("ia.answer_text) context_label\n");
    lSql1.addParameters(resolve("%P_NAV_ID%",ESCAPING.NONE), Sql.InOutType.IN);
lSql1.append("from xam_navigations.navigation_reverse_list(kp_util.sanatizenumber(?))\n");
lSql1.append("n\n");
lSql1.append("join xam_data_context dc on n.context_id = dc.context_id\n");
lSql1.append("left outer join xam_instances.get_instance_path_as_table(\n");
    lSql1.addParameters(resolve("%P_INSTANCE_ID%",ESCAPING.NONE), Sql.InOutType.IN);
lSql1.append("kp_util.sanatizenumber(?)) i on dc.data_context_id = i.context_id\n");
lSql1.append("left outer join xam_context_question cq on cq.context_id =\n");
lSql1.append("n.context_id and cq.display_order = 1\n");
lSql1.append("left outer join xam_intake_answer_actual ia on ia.instance_id =\n");
lSql1.append("i.instance_id and ia.question_id = cq.question_id\n");
lSql1.append("where n.nav_id != - 1::numeric\n");
lSql1.append("order by n.level desc\n");
lSql1.append(") s\n");
    lSql1.finish();
    // Named "list" so that the dialog section's loop can iterate over its rows.
    Sql lSql2 = newSql();
    lSql2.setId("list");
    lSql2.start();
lSql2.append("select\n");
lSql2.append("ia.intake_id,\n");
lSql2.append("CASE\n");
// Compares each row with the one before it in descending date order; for intake ids 7, 7, 5 the
// classes are new_intake, same_intake, new_intake.
lSql2.append("WHEN LAG(ia.intake_id) OVER (ORDER BY ia.intake_date DESC) = ia.intake_id\n");
lSql2.append("THEN 'same_intake'\n");
lSql2.append("ELSE 'new_intake'\n");
lSql2.append("END INTAKE_CLASS,\n");
lSql2.append("c.context_name,\n");
lSql2.append("ia.subject_id,\n");
lSql2.append("u.displayname filling_name,\n");
lSql2.append("to_char(ia.intake_date, 'dd-mm-yyyy hh24:mi') intake_date,\n");
lSql2.append("case\n");
// Currency answers are formatted through xam_format with 'valuta'; other answers become text by
// question type, dates as dd-mm-yyyy.
lSql2.append("when d.displaytype_code = 'currency' then xam_format(TO_CHAR(ia.answer_number),null,'valuta')\n");
lSql2.append("else DECODE(ia.questiontype_id, qtdateid(), TO_CHAR(ia.answer_date,\n");
lSql2.append("'dd-mm-yyyy'), qtnumberid(), TO_CHAR(ia.answer_number), ia.answer_text)\n");
lSql2.append("end answer_val,\n");
lSql2.append("case\n");
lSql2.append("when d.displaytype_code = 'currency' then xam_format(TO_CHAR(ia.oldanswer_number),null,'valuta')\n");
lSql2.append("else DECODE(ia.questiontype_id, qtdateid(), TO_CHAR(ia.oldanswer_date,\n");
lSql2.append("'dd-mm-yyyy'), qtnumberid(), TO_CHAR(ia.oldanswer_number), ia.oldanswer_text)\n");
lSql2.append("end oldanswer_val,\n");
// The cssclass column lets the dialog give currency values the 'valuta' class.
lSql2.append("case when d.displaytype_code = 'currency' then 'valuta' else '' end cssclass,\n");
lSql2.append("ia.question_text\n");
lSql2.append("from xam_intake_answer ia\n");
lSql2.append("join xam_context c on c.context_id = ia.context_id\n");
// Only changes made by USER subjects are shown, since the join through gen_ug supplies the author
// name.
lSql2.append("join xam_subject s on s.subject_id = ia.filling_subject_id and s.type = 'USER'\n");
lSql2.append("join gen_ug u on u.ug_id =s.ext_id\n");
    // P_CONTEXT_ID is added three times for the three markers: if it is empty, questions join on
    // the answer's own context; otherwise they join only on the given context.
    lSql2.addParameters(resolve("%P_CONTEXT_ID%",ESCAPING.NONE), Sql.InOutType.IN);
    lSql2.addParameters(resolve("%P_CONTEXT_ID%",ESCAPING.NONE), Sql.InOutType.IN);
    lSql2.addParameters(resolve("%P_CONTEXT_ID%",ESCAPING.NONE), Sql.InOutType.IN);
lSql2.append("join xam_context_question cq on ((cq.context_id = ia.context_id and kp_util.is_empty(?)=1) or (cq.context_id=kp_util.sanatizenumber(?) and kp_util.is_empty(?)=0) ) and cq.question_id = ia.question_id\n");
lSql2.append("join xam_displaytype d on d.displaytype_id = cq.displaytype_id\n");
    lSql2.addParameters(resolve("%P_INSTANCE_ID%",ESCAPING.NONE), Sql.InOutType.IN);
// Only questions that still have an actual answer for this instance are kept.
lSql2.append("where exists (select 1 from xam_intake_answer_actual q where q.question_id = ia.question_id and q.instance_id = kp_util.sanatizenumber(?))\n");
    lSql2.addParameters(resolve("%P_INSTANCE_ID%",ESCAPING.NONE), Sql.InOutType.IN);
lSql2.append("and ia.instance_id = kp_util.sanatizenumber(?)\n");
// Rows are kept only when history_dirty_flag is 1 or 2 and the question is not of the text, set or
// comment type.
lSql2.append("and ia.history_dirty_flag in (1,2)\n");
lSql2.append("and ia.questiontype_id != qttextid() and ia.questiontype_id != qtsetid() and ia.questiontype_id != qtcommentid()\n");
lSql2.append("and (\n");
// A row must have at least one current or previous value, either a date, a number or non-empty
// text.
lSql2.append("ia.answer_date is not null or ia.answer_number is not null or kp_util.is_empty(ia.answer_text)=0 or\n");
lSql2.append("ia.oldanswer_date is not null or ia.oldanswer_number is not null or kp_util.is_empty(ia.oldanswer_text)=0\n");
lSql2.append(")\n");
lSql2.append("order by ia.intake_date desc\n");
    lSql2.finish();
    // Overlay mode labels the close control with "Close"; any other mode uses "Cancel".
    if (resolve("%cmode%").contains("overlay")) {
    Assign lAssign3 = newAssign();
    lAssign3.start();
lAssign3.assign("CANCEL_BUTTON_LABEL", ""+cTranslations[0][iLanguageIdx]+"");
    lAssign3.finish();
    } else {
    Assign lAssign4 = newAssign();
    lAssign4.start();
lAssign4.assign("CANCEL_BUTTON_LABEL", ""+cTranslations[1][iLanguageIdx]+"");
    lAssign4.finish();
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
        throw new CheyenneAuthorizationException(
            "Unauthorized for this dialogue. No active role found...");
      } else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
        throw new CheyenneAuthorizationException(
            "Unauthorized for this dialogue");
      }
    }
    iLanguageIdx = getLanguageIdx(cLanguages);
print("<diag revision=\"$Revision: 1.10 $\" name=\""+cTranslations[2][iLanguageIdx]+" "+resolve("%CONTEXT_LABEL%")+"\" id=\""+resolve("%cddid%")+"\" debug=\""+resolve("%DD_DIAG_DEBUG%")+"\" css=\""+resolve("%%cmode%_CSS%")+"\" user=\""+resolve("%cusername%")+"\" base=\""+resolve("%DD_PUB_BASE_URL%")+"/\" sub_base=\""+resolve("%DD_SUB_NAME%")+"\">");
  // The debug link passes the current context and instance ids to the debug target in an overlay
  // window.
  print("<debug detailscall=\""+resolve("%DD_URL%")+"=debug&amp;P_CONTEXT_ID="+resolve("%P_CONTEXT_ID%")+"&amp;P_INSTANCE_ID="+resolve("%P_INSTANCE_ID%")+"\" target=\"kpwindowoverlay\">");
  print("</debug>");
  print("<controls>");
  if (resolve("%cmode%").contains("overlay")) {
  print("<close_link tooltip=\""+resolve("%CANCEL_BUTTON_LABEL%")+"\" detailscall=\"KPWindowHideOverlay();\" target=\"none\">");
  print("</close_link>");
  }
  print("</controls>");
  print("<attrset>");
  // The six headers match, in order, the six labels printed for each item in the loop.
  print("<attr fieldtype=\"table_list\" id=\"HISTORY\" width=\"100%\">");
  print("<header>");
  print("Onderwerp");
  print("</header>");
  print("<header>");
  print("Datum");
  print("</header>");
  print("<header>");
  print("Gewijzigd door");
  print("</header>");
  print("<header>");
  print("Attribuut");
  print("</header>");
  print("<header>");
  print("Waarde");
  print("</header>");
  print("<header>");
  print("Vorige waarde");
  print("</header>");
    Loop lLoop39 = newLoop();
    lLoop39.setOver("list");
    lLoop39.start();
    while (lLoop39.isTrue()) {
  print("<item value=\""+resolve("%INTAKE_ID%")+"\" class=\""+resolve("%INTAKE_CLASS%")+"\">");
    // Only the first row of an intake fills context, date and author; same_intake rows print three
    // empty labels to keep the columns aligned.
    if (resolve("%INTAKE_CLASS%").equals("new_intake")) {
  print("<label>");
  print(""+resolve("%CONTEXT_NAME%")+"");
  print("</label>");
  print("<label>");
  print(""+resolve("%INTAKE_DATE%")+"");
  print("</label>");
  print("<label>");
  print(""+resolve("%FILLING_NAME%")+"");
  print("</label>");
    } else {
  print("<label>");
  print("</label>");
  print("<label>");
  print("</label>");
  print("<label>");
  print("</label>");
    }
  print("<label>");
  print(""+resolve("%QUESTION_TEXT%")+"");
  print("</label>");
  // CSSCLASS is 'valuta' for currency answers and empty otherwise, applied to both the value and
  // the previous value.
  print("<label class=\""+resolve("%CSSCLASS%")+"\">");
  print(""+resolve("%ANSWER_VAL%")+"");
  print("</label>");
  print("<label class=\""+resolve("%CSSCLASS%")+"\">");
  print(""+resolve("%OLDANSWER_VAL%")+"");
  print("</label>");
  print("</item>");
    }
    lLoop39.finish();
  print("</attr>");
  print("</attrset>");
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
        throw new CheyenneAuthorizationException(
            "Unauthorized for this dialogue. No active role found...");
      } else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
        throw new CheyenneAuthorizationException(
            "Unauthorized for this dialogue");
      }
    }
    // Nothing is submitted from this view; the section only enforces the role and sets the
    // language index.
    iLanguageIdx = getLanguageIdx(cLanguages);
  }

  /**
   * cTranslations rows are indexed [row][language index], where column 0 holds the key and columns
   * 1 and 2 follow "nl" and "en".
   */
  private static final String[] cLanguages = {null,"nl","en"};
  private static final String[][] cTranslations = {{"Close.cmd","Afsluiten","Close"},{"Cancel.cmd","Annuleer","Cancel"},{"XAMHistorie.cap","Historie:",""}};

  }
