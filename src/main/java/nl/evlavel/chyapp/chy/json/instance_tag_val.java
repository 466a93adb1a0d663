/*
 * Returns the value stored under one tag for one instance, as a JSON-style option list.
 * loadSection first checks the caller's role, then builds the SQL result "list" from P_INSTANCE_ID
 * and P_TAG. dialogSection repeats the role check, then loops over "list" and prints one option
 * per row, so loadSection must run before it. submitSection only checks the role and sets the
 * language index.
 */
package nl.evlavel.chyapp.chy.json;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

public class instance_tag_val extends Dialog {

  private int iLanguageIdx;
  private String iAuthRoles;
  private static Logger log4j = Log4jUtil.createLogger();

    /**
     * Because the role annotation is set to "user" here, the checks in every section are active
     * for this dialog, and only a caller whose active role is exactly "user" passes.
     */
    protected void initialize() {
    setLegacyMode(false);
    setAnnotation("role", "user");
  }

  protected void loadSection() {
    // Both sides are wrapped in commas so only whole entries match: with roles "user,admin" and
    // role "admin", ",user,admin," contains ",admin," and passes, while role "adm" fails. A null
    // or empty role is rejected before the list test.
    this.iAuthRoles = this.getAnnotation("role");
    if (this.iAuthRoles != null) {
      String role = this.getRole();
      log4j.info("Current role: " + this.getRole());
      log4j.info("Required roles: " + this.iAuthRoles);
      if (role == null || role.equals("")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      }
      if (!("," + this.iAuthRoles + ",").contains("," + role + ",")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }
    // The index into cLanguages is looked up for the caller's language and kept in iLanguageIdx.
    iLanguageIdx = getLanguageIdx(cLanguages);
    Assign params = newAssign();
    params.start();
    // Stores the unescaped request values under the same parameter names before the query reads
    // them.
    params.assign("P_INSTANCE_ID", "" + resolve("%P_INSTANCE_ID%",ESCAPING.NONE) + "");
    params.assign("P_TAG", "" + resolve("%P_TAG%",ESCAPING.NONE) + "");
    params.finish();

    Sql list = newSql();
    list.setId("list");
    list.start();
    list.append("select\n");
    // The answer is turned into text according to its question type: qtsingleselquery gives
    // number^^text, qtdateid gives a DD-MM-YYYY date, qtnumberid gives the number, qttextid gives
    // intake_answer_file, and any other type gives answer_text.
    list.append("case ia.questiontype_id\n");
    list.append("when qtsingleselquery() then  TO_CHAR(ia.answer_number) || '^^' || ia.answer_text\n");
    list.append("when qtdateid() THEN TO_CHAR(ia.answer_date,'DD-MM-YYYY')::varchar\n");
    list.append("when qtnumberid() then TO_CHAR(ia.answer_number)::varchar\n");
    list.append("when qttextid() THEN TO_CHAR(ia.intake_answer_file)\n");
    list.append("else ia.answer_text\n");
    list.append("end answer_text\n");
    // Parameters are bound in the order they are added, which matches the two placeholders on the
    // from line: instance id first (passed through kp_util.sanatizenumber), tag second.
    list.addParameters( resolve("%P_INSTANCE_ID%",ESCAPING.NONE), Sql.InOutType.IN);
    list.addParameters( resolve("%P_TAG%",ESCAPING.NONE), Sql.InOutType.IN);
    list.append("from xam_instances.get_value_by_tag(kp_util.sanatizenumber(?),?) ia\n");
    list.finish();

  }

    protected void dialogSection(){
    this.iAuthRoles = this.getAnnotation("role");
    if (this.iAuthRoles != null) {
      String role = this.getRole();
      log4j.info("Current role: " + this.getRole());
      log4j.info("Required roles: " + this.iAuthRoles);
      if (role == null || role.equals("")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      }
      if (!("," + this.iAuthRoles + ",").contains("," + role + ",")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }
    iLanguageIdx = getLanguageIdx(cLanguages);
    print("<json revision=\"$"+"Revision: 1.1 $\" name=\"\" id=\"" + resolve("%cddid%") + "\" debug=\"" + resolve("%DD_DIAG_DEBUG%") + "\" css=\"" + resolve("%%cmode%_CSS%") + "\" user=\"" + resolve("%cusername%") + "\" base=\"" + resolve("%DD_PUB_BASE_URL%") + "/\" sub_base=\"" + resolve("%DD_SUB_NAME%") + "\">");
    Loop list = newLoop();
    list.setOver("list");
    list.start();

    // Each row of "list" yields one option whose value and name are both answer_text; with no rows
    // only the empty json element is printed.
    while (list.isTrue()) {
      print("<option value=\"" + resolve("%answer_text%") + "\" name=\"" + resolve("%answer_text%") + "\">");
      print( "</option>");
    }
    list.finish();

    print("</json>");
  }

    protected void submitSection() {
    // No output or database work happens on submit, only the same role check.
    this.iAuthRoles = this.getAnnotation("role");
    if (this.iAuthRoles != null) {
      String role = this.getRole();
      log4j.info("Current role: " + this.getRole());
      log4j.info("Required roles: " + this.iAuthRoles);
      if (role == null || role.equals("")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      }
      if (!("," + this.iAuthRoles + ",").contains("," + role + ",")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }
    iLanguageIdx = getLanguageIdx(cLanguages);
  }



  private static final String[] cLanguages = {null, "nl", "en"};
  private static final String[][] cTranslations = {
  };

}
