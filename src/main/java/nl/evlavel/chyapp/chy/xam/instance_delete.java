/*
 * Shows a confirmation form for deleting one XAM instance, then deletes it on submit and re-runs
 * rule evaluation for the affected subject. Each of the three sections first repeats the same role
 * check against the "role" annotation. The load section sets STEP_BACK, builds CONTEXT_LABEL from
 * the navigation path, and sets CANCEL_LINK. The dialog section prints that state as form XML,
 * with hidden P_INSTANCE_ID and STEP_BACK fields that return on submit. The submit section runs
 * its queries in a fixed order, because each one reads variables set by the one before, and it
 * always ends in a redirect.
 */
package nl.evlavel.chyapp.chy.xam;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

public class instance_delete extends Dialog {
  /**
   * Column index into cTranslations for the active language; each section recomputes it before
   * using it.
   */
  private int iLanguageIdx;

  /**
   * Comma-separated role list from the "role" annotation; when it is null the sections skip the
   * role check.
   */
  private String iAuthRoles;

  private static Logger log4j = Log4jUtil.createLogger();

  @Override
  protected void initialize() {
    setLegacyMode(false);
  }

  @Override
  protected void loadSection() {
    /*
     * XAM instance delete form. input : P_INSTANCE_ID target : delete
     */
    iAuthRoles = getAnnotation("role");
    // Both sides are wrapped in commas so only whole entries match: with roles "admin,editor",
    // role "edit" is tested as ",edit," against ",admin,editor," and is rejected.
    if (iAuthRoles != null) {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      // When roles are required, a missing or empty current role is rejected before the list is
      // searched.
      if (lRole == null || lRole.equals("")) {
        throw new CheyenneAuthorizationException(
            "Unauthorized for this dialogue. No active role found...");
      } else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
        throw new CheyenneAuthorizationException(
            "Unauthorized for this dialogue");
      }
    }
    iLanguageIdx = getLanguageIdx(cLanguages);
    // set defaulting on STEP_BACK
    Assign lAssign1 = newAssign();
      // STEP_BACK is assigned its own resolved value with "1" as the default, so the hidden field
      // and the final redirect always carry it.
      lAssign1.setDefault("1");
    lAssign1.start();
lAssign1.assign("STEP_BACK", ""+resolve("%STEP_BACK%",ESCAPING.NONE)+"");
    lAssign1.finish();
    // Builds one breadcrumb string in the context_label column, which the dialog header later
    // reads as %CONTEXT_LABEL%.
    Sql lSql2 = newSql();
    lSql2.start();
lSql2.append("select string_agg(s.context_label, ' / ') context_label\n");
lSql2.append("from (\n");
    // Parameters are added in the same order as the ? markers they fill, so P_NAV_ID is added
    // twice: once for decode and once for navigation_reverse_list.
    lSql2.addParameters(resolve("%P_NAV_ID%",ESCAPING.NONE), Sql.InOutType.IN);
// The navigation row equal to P_NAV_ID shows its own label, and every ancestor shows the answer to
// its context's first question (display_order 1) for this instance path.
lSql2.append("SELECT decode(n.nav_id, kp_util.sanatizenumber(?), n.label,\n");
lSql2.append("ia.answer_text) context_label\n");
    lSql2.addParameters(resolve("%P_NAV_ID%",ESCAPING.NONE), Sql.InOutType.IN);
lSql2.append("from xam_navigations.navigation_reverse_list(kp_util.sanatizenumber(?))\n");
lSql2.append("n\n");
lSql2.append("join xam_data_context dc on n.context_id = dc.context_id\n");
lSql2.append("left outer join xam_instances.get_instance_path_as_table(\n");
    lSql2.addParameters(resolve("%P_INSTANCE_ID%",ESCAPING.NONE), Sql.InOutType.IN);
lSql2.append("kp_util.sanatizenumber(?)) i on dc.data_context_id = i.context_id\n");
lSql2.append("left outer join xam_context_question cq on cq.context_id =\n");
lSql2.append("n.context_id and cq.display_order = 1\n");
lSql2.append("left outer join xam_intake_answer_actual ia on ia.instance_id =\n");
lSql2.append("i.instance_id and ia.question_id = cq.question_id\n");
// Rows with nav_id -1 are dropped, and the remaining levels are sorted by descending level before
// string_agg joins them with " / ".
lSql2.append("where n.nav_id != - 1::numeric\n");
lSql2.append("order by n.level desc\n");
lSql2.append(") s\n");
    lSql2.finish();
    Assign lAssign3 = newAssign();
    lAssign3.start();
// Appends "=endstream&cmode=<mode>" to DD_URL; the back button uses this as its target.
lAssign3.assign("CANCEL_LINK", ""+resolve("%DD_URL%",ESCAPING.NONE)+""+"=endstream&cmode="+resolve("%cmode%",ESCAPING.NONE)+"");
    lAssign3.finish();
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
// The caption comes from translation row 0 and is followed by the breadcrumb built in the load
// section.
print("<diag revision=\"$Revision: 1.10 $\" name=\""+cTranslations[0][iLanguageIdx]+" "+resolve("%CONTEXT_LABEL%")+"\" id=\""+resolve("%cddid%")+"\" debug=\""+resolve("%DD_DIAG_DEBUG%")+"\" css=\""+resolve("%%cmode%_CSS%")+"\" user=\""+resolve("%cusername%")+"\" base=\""+resolve("%DD_PUB_BASE_URL%")+"/\" sub_base=\""+resolve("%DD_SUB_NAME%")+"\">");
  print("<controls>");
  // The close link appears only when cmode contains "overlay", since hiding the overlay has no
  // effect elsewhere.
  if (resolve("%cmode%").contains("overlay")) {
  print("<close_link tooltip=\""+resolve("%CANCEL_BUTTON_LABEL%")+"\" detailscall=\"KPWindowHideOverlay();\" target=\"none\">");
  print("</close_link>");
  }
  print("</controls>");
  print("<attrset>");
  print("<attr fieldtype=\"labelfield\">");
  print("<content>");
  print(""+cTranslations[1][iLanguageIdx]+"");
  print("</content>");
  print("</attr>");
  print("</attrset>");
  print("<attrset>");
  // The id "delete" is the target name that submitSection checks before deleting.
  print("<attr id=\"delete\" class=\"btn-primary\" fieldtype=\"submit_button\" button_label=\""+cTranslations[2][iLanguageIdx]+"\" fspan=\"1\" mode=\""+resolve("%BUTTON_MODE%")+"\">");
  print("</attr>");
  print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\""+cTranslations[3][iLanguageIdx]+"\" fspan=\"1\" mode=\""+resolve("%BUTTON_MODE%")+"\">");
  print("<content>");
  print(""+resolve("%CANCEL_LINK%")+"");
  print("</content>");
  print("</attr>");
  // The hidden fields send the instance id and STEP_BACK back to the submit section and the
  // redirect.
  print("<attr id=\"P_INSTANCE_ID\" fieldtype=\"hidden\">");
  print("<content>");
  print(""+resolve("%P_INSTANCE_ID%")+"");
  print("</content>");
  print("</attr>");
  print("<attr id=\"STEP_BACK\" fieldtype=\"hidden\">");
  print("<content>");
  print(""+resolve("%STEP_BACK%")+"");
  print("</content>");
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
    iLanguageIdx = getLanguageIdx(cLanguages);
    // Wrapping the target in commas makes this an exact match against "delete".
    if (",delete,".contains("," + getTarget() + ",")) { // DELETE instance
      Sql lSql22 = newSql();
      lSql22.start();
lSql22.append("{\n");
      // P_RESULT is added first because the call text begins with "? =", so the return value takes
      // the first marker.
      lSql22.addParameters("P_RESULT", Sql.InOutType.OUT,Sql.SqlOutType.NUM);
lSql22.append("? = CALL xam_instances.instance_delete(\n");
      lSql22.addParameters(resolve("%P_INSTANCE_ID%",ESCAPING.NONE), Sql.InOutType.IN);
lSql22.append("kp_util.sanatizenumber(?),\n");
      lSql22.addParameters(resolve("%THIS_USER_ID%",ESCAPING.NONE), Sql.InOutType.IN);
lSql22.append("kp_util.sanatizenumber(?))\n");
lSql22.append("}\n");
      lSql22.finish();
    }
    // Follow-up work runs only when the delete returned 0, read back through %P_RESULT%.
    if (resolve("%P_RESULT%").equals("0")) { // get subject_id (get new
                                             // intake_id) for rules evaluation
      if (",delete,".contains("," + getTarget() + ",")) {
        Sql lSql23 = newSql();
        lSql23.start();
        lSql23.addParameters(resolve("%P_INSTANCE_ID%",ESCAPING.NONE), Sql.InOutType.IN);
// Sets the context_id and subject_id columns, which the next two statements read as %CONTEXT_ID%
// and %SUBJECT_ID%.
lSql23.append("select context_id, subject_id from xam_instance where instance_id = kp_util.sanatizenumber(?)\n");
        lSql23.finish();
      }
      if (",delete,".contains("," + getTarget() + ",")) {
        Sql lSql24 = newSql();
        lSql24.start();
        lSql24.addParameters(resolve("%P_INSTANCE_ID%",ESCAPING.NONE), Sql.InOutType.IN);
        lSql24.addParameters(resolve("%CONTEXT_ID%",ESCAPING.NONE), Sql.InOutType.IN);
// Picks the highest intake_id for this instance and context, which the rules call reads as
// %INTAKE_ID%.
lSql24.append("select max(intake_id) intake_id from xam_intake_answer_actual where instance_id = kp_util.sanatizenumber(?) and context_id = kp_util.sanatizenumber(?)\n");
        lSql24.finish();
      }
      if (",delete,".contains("," + getTarget() + ",")) {
        Sql lSql25 = newSql();
        lSql25.setId("IntakeShow_06");
        lSql25.start();
        lSql25.addParameters("P_RESULT", Sql.InOutType.OUT,Sql.SqlOutType.NUM);
        lSql25.addParameters(resolve("%INTAKE_ID%",ESCAPING.NONE), Sql.InOutType.IN);
// Calls xam_rules.evaluate with intake, subject and instance ids and mode 'D'; its result is
// written to P_RESULT again.
lSql25.append("{ ? = call xam_rules.evaluate(kp_util.sanatizenumber(?),\n");
        lSql25.addParameters(resolve("%SUBJECT_ID%",ESCAPING.NONE), Sql.InOutType.IN);
lSql25.append("kp_util.sanatizenumber(?),\n");
lSql25.append("null,\n");
        lSql25.addParameters(resolve("%P_INSTANCE_ID%",ESCAPING.NONE), Sql.InOutType.IN);
lSql25.append("kp_util.sanatizenumber(?),\n");
lSql25.append("null,\n");
lSql25.append("'D')}\n");
        lSql25.finish();
      }
    }
    // The redirect runs whatever the target or result was, URL-escaping cmode and STEP_BACK.
    Redirect lRedirect26 = newRedirect();
    lRedirect26.start();
    lRedirect26.append("cddid=endstream&cmode="+resolve("%cmode%",ESCAPING.URL)+"&STEP_BACK="+resolve("%STEP_BACK%",ESCAPING.URL)+"");
    lRedirect26.finish();
  }

  /**
   * cTranslations rows are indexed [row][language index], where column 0 holds the key and columns
   * 1 and 2 match "nl" and "en" in cLanguages.
   */
  private static final String[] cLanguages = {null,"nl","en"};
  private static final String[][] cTranslations = {{"XAMInstanceDelete.cap","Verwijderen:",""},{"XAMInstanceDeleteConfirm.lbl","Weet u zeker dat u dit object wilt verwijderen?",""},{"Yes.cmd","Ja","Yes"},{"No.cmd","Nee","No"}};

  }
