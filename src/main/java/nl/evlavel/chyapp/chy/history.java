/*
 * Builds a change-history table of intake answers for one or more subjects. loadSection copies the
 * P_ request values into variables and runs the "list" query. dialogSection then loops over that
 * query's rows and prints an XML dialog that groups the answer changes per intake. Every section
 * first repeats the same role check against the "role" annotation and looks up the language index.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

public class history extends Dialog
{
  private int iLanguageIdx;
  /**
   * Comma-separated role list read from the "role" annotation at the start of each section; when
   * it is null, no role check is done.
   */
  private String iAuthRoles;
  private static Logger log4j = Log4jUtil.createLogger();
  
  protected void initialize()
  {
    this.setLegacyMode(false);
  }
  
  protected void loadSection()
  {
    iAuthRoles = getAnnotation("role");
    if (iAuthRoles != null) {
      String lRole = this.getRole();
      log4j.info("Current role: " + this.getRole());
      log4j.info("Required roles: " + iAuthRoles);
      if (lRole == null || lRole.equals(""))
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      // The list and the role are both wrapped in commas so only whole entries match: with roles
      // "user,admin", role "admin" finds ",admin," but role "adm" does not.
      if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
    }
    iLanguageIdx = getLanguageIdx(cLanguages);
    
// Copies the four request values unescaped into variables; P_TYPE and P_CODE are later placed into
// each row's detail link.
Assign
lAssign1 = newAssign();
lAssign1.start();
 lAssign1.assign("P_TYPE", "" + resolve("%P_TYPE%", Dialog.ESCAPING.NONE) + "");
 lAssign1.assign("P_CODE", "" + resolve("%P_CODE%", Dialog.ESCAPING.NONE) + "");
 lAssign1.assign("P_CONTEXT_ID", "" + resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE) + "");
 lAssign1.assign("P_TITLE", "" + resolve("%P_TITLE%", Dialog.ESCAPING.NONE) + "");
lAssign1.finish();
Sql
lSql2 = newSql();
lSql2.setId("list");
lSql2.start();
lSql2.append("select\n");
lSql2.append("ia.intake_id,\n");
// Compares each row's intake with the intake of the row just before it in intake_date descending
// order. This gives 1 for a repeat and null for the first row of an intake, and dialogSection
// reads the null as the start of a new group. The grouping holds only while rows of one intake
// stay adjacent in the final ordering.
lSql2.append("case when lag(ia.intake_id) over (order by ia.intake_date desc) = ia.intake_id  then 1 end same_intake,\n");
lSql2.append("f.form_name,\n");
lSql2.append("ia.subject_id,\n");
lSql2.append("u.displayname FILLING_NAME,\n");
lSql2.append("to_char(ia.intake_date, 'dd-mm-yyyy') intake_date,\n");
lSql2.append("case\n");
// Currency questions are formatted through xam_format with 'valuta'. Other answers are picked by
// question type: dates as dd-mm-yyyy, numbers as plain text, anything else as the stored text. The
// same rule builds oldanswer_val below.
lSql2.append("when d.displaytype_code = 'currency' then xam_format(TO_CHAR(ia.answer_number),null,'valuta')\n");
lSql2.append("else DECODE(ia.questiontype_id, qtdateid(), TO_CHAR(ia.answer_date,\n");
lSql2.append("'dd-mm-yyyy'), qtnumberid(), TO_CHAR(ia.answer_number), ia.answer_text)\n");
lSql2.append("end answer_val,\n");
lSql2.append("case\n");
lSql2.append("when d.displaytype_code = 'currency' then xam_format(TO_CHAR(ia.oldanswer_number),null,'valuta')\n");
lSql2.append("else DECODE(ia.questiontype_id, qtdateid(), TO_CHAR(ia.oldanswer_date,\n");
lSql2.append("'dd-mm-yyyy'), qtnumberid(), TO_CHAR(ia.oldanswer_number), ia.oldanswer_text)\n");
lSql2.append("end oldanswer_val,\n");
lSql2.append("case when d.displaytype_code = 'currency' then 'valuta' else '' end cssclass,\n");
lSql2.append("ia.question_text\n");
lSql2.append("from xam_intake_answer ia\n");
lSql2.append("join xam_form f on f.context_id = ia.context_id\n");
lSql2.append("join xam_subject s on s.subject_id = ia.filling_subject_id and s.type = 'USER'\n");
lSql2.append("join gen_ug u on u.ug_id =s.ext_id\n");
lSql2.append("left outer join xam_context_question cq on cq.context_id = ia.context_id and cq.question_id = ia.question_id\n");
lSql2.append("left outer join xam_displaytype d on d.displaytype_id = cq.displaytype_id\n");
 // Parameters bind to the ? marks in the order they are added, so each addParameters call sits
 // just before the line holding its placeholder. P_SUBJECT_ID is a comma-separated id list:
 // "12,15" splits into {12,15}, and a row with subject 15 passes the containment test.
 lSql2.addParameters(resolve("%P_SUBJECT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
lSql2.append("where ARRAY[to_char(ia.subject_id)] <@ regexp_split_to_array(?, ',')\n");
 // Bound twice because the clause below uses P_CONTEXT_ID twice: when it is empty any question
 // passes, otherwise the question must belong to that context.
 lSql2.addParameters(resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
 lSql2.addParameters(resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
lSql2.append("and exists (select 1 from xam_context_question q where q.question_id = ia.question_id and (kp_util.is_empty(?) = 1::numeric or q.context_id = kp_util.sanatizenumber(?)))\n");
lSql2.append("and ia.history_dirty_flag in (1,2)\n");
lSql2.append("and ia.questiontype_id != qttextid() and ia.questiontype_id != qtsetid() and ia.questiontype_id != qtcommentid()\n");
lSql2.append("and (\n");
// Keeps a row only when its new or its old answer holds a date, a number or non-empty text.
lSql2.append("ia.answer_date is not null or ia.answer_number is not null or kp_util.is_empty(ia.answer_text)=0 or\n");
lSql2.append("ia.oldanswer_date is not null or ia.oldanswer_number is not null or kp_util.is_empty(ia.oldanswer_text)=0\n");
lSql2.append(")\n");
lSql2.append("order by ia.intake_date desc\n");
lSql2.finish();
  }
  
  protected void dialogSection()
  {
    iAuthRoles = getAnnotation("role");
    if (iAuthRoles != null) {
      String lRole = this.getRole();
      log4j.info("Current role: " + this.getRole());
      log4j.info("Required roles: " + iAuthRoles);
      if (lRole == null || lRole.equals(""))
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
    }
    iLanguageIdx = getLanguageIdx(cLanguages);
    
print("<diag revision=\"$Revision: 1.3 $\" name=\"" + resolve("%P_TITLE%") + "\" id=\"" + resolve("%cddid%") + "\" debug=\"" + resolve("%DD_DIAG_DEBUG%") + "\" css=\"" + resolve("%%cmode%_CSS%") + "\" user=\"" + resolve("%cusername%") + "\" base=\"" + resolve("%DD_PUB_BASE_URL%") + "/\" sub_base=\"" + resolve("%DD_SUB_NAME%") + "\">");
print("<attrset>");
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
Loop
lLoop37 = newLoop();
lLoop37.setOver("list");
lLoop37.start();
// Each pass exposes the current "list" row through names such as %INTAKE_ID% and %SAME_INTAKE%.
while (lLoop37.isTrue()){
// A new intake starts with an empty separator row
if (resolve("%SAME_INTAKE%").equals("")){
print("<item value=\"0\">");
print("<label colspan=\"7\">");
print("</label>");
print("</item>");
}
print("<item value=\"" + resolve("%INTAKE_ID%") + "\">");
// On repeat rows of the same intake the first three cells are printed empty, so form name, date
// and filler appear once per intake while every row keeps seven cells, matching the separator's
// colspan.
if (resolve("%SAME_INTAKE%").equals("")){
print("<label>");
print("" + resolve("%FORM_NAME%") + "");
print("</label>");
print("<label>");
print("" + resolve("%INTAKE_DATE%") + "");
print("</label>");
print("<label>");
print("" + resolve("%FILLING_NAME%") + "");
print("</label>");
}
else {
print("<label>");
print("</label>");
print("<label>");
print("</label>");
print("<label>");
print("</label>");
}
print("<label>");
print("" + resolve("%QUESTION_TEXT%") + "");
print("</label>");
print("<label class=\"" + resolve("%CSSCLASS%") + "\">");
print("" + resolve("%ANSWER_VAL%") + "");
print("</label>");
print("<label class=\"" + resolve("%CSSCLASS%") + "\">");
print("" + resolve("%OLDANSWER_VAL%") + "");
print("</label>");
// Opens XAMIntakeAddEdit read-only in history mode for this row's subject and intake; the &amp;
// entities keep the ampersands valid inside the XML attribute.
print("<label width=\"16px\" linkclass=\"icon-eye-open\" detailscall=\"" + resolve("%DD_URL%") + "=XAMIntakeAddEdit&amp;P_HISTORY=true&amp;P_READONLY=true&amp;P_TYPE=" + resolve("%P_TYPE%") + "&amp;P_CODE=" + resolve("%P_CODE%") + "&amp;P_SUBJECT_ID=" + resolve("%SUBJECT_ID%") + "&amp;P_INTAKE_ID=" + resolve("%INTAKE_ID%") + "\">");
print("</label>");
print("</item>");
}
lLoop37.finish();
print("</attr>");
print("</attrset>");
print("</diag>");
  }
  
  /**
   * Runs only the role check and language lookup; no submitted values are handled.
   */
  protected void submitSection()
  {
    iAuthRoles = getAnnotation("role");
    if (iAuthRoles != null) {
      String lRole = this.getRole();
      log4j.info("Current role: " + this.getRole());
      log4j.info("Required roles: " + iAuthRoles);
      if (lRole == null || lRole.equals(""))
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
    }
    iLanguageIdx = getLanguageIdx(cLanguages);
    
  }
  
  /**
   * Language codes passed to getLanguageIdx; slot 0 holds null.
   */
  private static final String[] cLanguages = new String[] {
    null,"nl","en"};
  private static final String[][] cTranslations = new String[][] {
  };
}
