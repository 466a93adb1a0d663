/*
 * Builds a popup list of instances for one context, filtered by a name search and a tag, each
 * carrying its tagged values. loadSection does the data work in a required order: it sets the
 * defaulted parameters, runs the instance_ids query, then runs one instance_values_<id> query per
 * instance, then loads a text file for each file-type answer. dialogSection walks those same
 * result ids in the same nesting to print options with mappingvalues, so it depends on every id
 * built in loadSection. submitSection only checks the role.
 */
package nl.evlavel.chyapp.chy.json;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.evlavel.cheyenne.engine.components.Textfile;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

public class popup extends Dialog {

  private int iLanguageIdx;
  private String iAuthRoles;
  private static Logger log4j = Log4jUtil.createLogger();

    /**
     * No role annotation is set here, so each section's role check is skipped whenever
     * getAnnotation("role") returns null.
     */
    protected void initialize() {
    setLegacyMode(false);
  }

  protected void loadSection() {
    // Entries are matched whole by wrapping both sides in commas: roles "a,b" with role "b"
    // passes, role "ab" fails. An empty role fails before that.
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
    Assign context_id = newAssign();
    // Each Assign gets a default before the parameter is read, so the query below has a context
    // id, a tag and a label template to work with.
    context_id.setDefault("1002");
    context_id.start();
    context_id.assign("P_CONTEXT_ID", "" + resolve("%P_CONTEXT_ID%",ESCAPING.NONE) + "");
    context_id.finish();
    Assign viewTag = newAssign();
    viewTag.setDefault("ORG_NAME");
    viewTag.start();
    viewTag.assign("VIEW_TAG", "" + resolve("%VIEW_TAG%",ESCAPING.NONE) + "");
    viewTag.finish();
    Assign viewTemplate = newAssign();
    // The template's {ORG_NAME} and {ORG_BTW} are tag names; the template is passed to
    // xam_instances.instance_tag_template to build LIST_LABEL.
    viewTemplate.setDefault("<B>Organisatie {ORG_NAME}</B> met btw {ORG_BTW}");
    viewTemplate.start();
    viewTemplate.assign("VIEW_TEMPLATE", "" + resolve("%VIEW_TEMPLATE%",ESCAPING.NONE) + "");
    viewTemplate.finish();
    Sql instance_ids = newSql();
    instance_ids.setId("instance_ids");
    instance_ids.start();
    // Produces one row per matching instance, with LIST_ID formed as instance_id^^answer_text and
    // LIST_NAME as the answer text.
    instance_ids.append("SELECT DISTINCT\n");
    instance_ids.append("ia.instance_id,\n");
    instance_ids.append("ia.instance_id || '^^' || ia.answer_text LIST_ID,\n");
    instance_ids.append("ia.answer_text LIST_NAME,\n");
    // Five parameters are bound in placeholder order: VIEW_TEMPLATE and P_CONTEXT_ID for the label
    // call, P_CONTEXT_ID again for the WHERE, then name, then VIEW_TAG. Adding or moving a
    // placeholder means moving its addParameters call with it.
    instance_ids.addParameters( resolve("%VIEW_TEMPLATE%",ESCAPING.NONE), Sql.InOutType.IN);
    instance_ids.addParameters( resolve("%P_CONTEXT_ID%",ESCAPING.NONE), Sql.InOutType.IN);
    instance_ids.append("xam_instances.instance_tag_template(?,kp_util.sanatizenumber(?),ia.instance_id) LIST_LABEL\n");
    instance_ids.append("FROM xam_context_question cq\n");
    instance_ids.append("JOIN xam_tag t on cq.tag_id = t.tag_id\n");
    instance_ids.append("JOIN xam_intake_answer ia on ia.question_id = cq.question_id\n");
    instance_ids.append("JOIN xam_instance i on i.instance_id = ia.instance_id\n");
    instance_ids.addParameters( resolve("%P_CONTEXT_ID%",ESCAPING.NONE), Sql.InOutType.IN);
    instance_ids.append("WHERE cq.context_id = kp_util.sanatizenumber(?)\n");
    instance_ids.addParameters( resolve("%name%",ESCAPING.NONE), Sql.InOutType.IN);
    // The search is case-insensitive and * acts as a wildcard: name "ab*cd" becomes the pattern
    // '%ab%cd%'.
    instance_ids.append("AND ia.answer_text iLIKE '%'||replace(?,'*','%')||'%'\n");
    instance_ids.addParameters( resolve("%VIEW_TAG%",ESCAPING.NONE), Sql.InOutType.IN);
    instance_ids.append("AND t.tag = ?\n");
    // Only the answer with the highest intake_sequence for that instance and question is used, so
    // older intakes don't add rows.
    instance_ids.append("AND ia.intake_sequence = (SELECT max(intake_sequence) FROM xam_intake_answer WHERE instance_id = ia.instance_id AND xam_intake_answer.question_id = ia.question_id)\n");
    instance_ids.append("AND i.deleted != 1\n");
    instance_ids.finish();
    // one value query per found instance
    Loop valueQueryLoop = newLoop();
    valueQueryLoop.setOver("instance_ids");
    valueQueryLoop.start();
    while (valueQueryLoop.isTrue()) {
      Sql instance_values = newSql();
      // The id carries the instance id, for example "instance_values_42", and must match the ids
      // rebuilt later in this section and in dialogSection.
      instance_values.setId("instance_values_" + resolve("%instance_id%",ESCAPING.NONE) + "");
      instance_values.start();
      instance_values.append("SELECT DISTINCT\n");
      instance_values.append("t.tag,\n");
      instance_values.append("case ia.questiontype_id\n");
      instance_values.append("when qtsingleselquery() then  TO_CHAR(ia.answer_number) || '^^' || ia.answer_text\n");
      instance_values.append("when qtdateid() THEN TO_CHAR(ia.answer_date,'DD-MM-YYYY')::varchar\n");
      instance_values.append("when qtnumberid() then TO_CHAR(ia.answer_number)::varchar\n");
      instance_values.append("when qttextid() THEN TO_CHAR(ia.intake_answer_file)\n");
      instance_values.append("else ia.answer_text\n");
      instance_values.append("end answer_text,\n");
      // is_file is 1 only for qttextid answers, whose answer_text holds intake_answer_file; later
      // steps use it to choose between printing the text and reading a file.
      instance_values.append("case ia.questiontype_id\n");
      instance_values.append("when qttextid() THEN 1\n");
      instance_values.append("else 0\n");
      instance_values.append("end is_file\n");
      instance_values.append("FROM xam_context_question cq\n");
      instance_values.append("JOIN xam_tag t on cq.tag_id = t.tag_id\n");
      // The current instance id is bound to the single placeholder in the get_value_by_tag join,
      // while the tag comes from each joined row.
      instance_values.addParameters( resolve("%instance_id%",ESCAPING.NONE), Sql.InOutType.IN);
      instance_values.append("JOIN xam_instances.get_value_by_tag(kp_util.sanatizenumber(?),t.tag) ia on ia.question_id = cq.question_id\n");
      instance_values.finish();
    }
    valueQueryLoop.finish();
    // load the file contents of file answers per instance
    Loop fileLoop = newLoop();
    fileLoop.setOver("instance_ids");
    fileLoop.start();
    // This pass reads the instance_values_ results, so it has to come after the loop that creates
    // them.
    while (fileLoop.isTrue()) {
      Loop instance_values = newLoop();
      instance_values.setOver("instance_values_" + resolve("%instance_id%") + "");
      instance_values.start();
      while (instance_values.isTrue()) {
        if (resolve("%is_file%").equals("1")){
          Textfile instance_files = newTextfile();
          // For instance 42 with answer_text "abc", the id is "42_abc_instance_files" and the file
          // name is "abc_xam_intake_answer"; dialogSection rebuilds the same id to read the
          // content.
          instance_files.setId("" + resolve("%instance_id%",ESCAPING.NONE) + "_" + resolve("%answer_text%",ESCAPING.NONE) + "_instance_files");
          instance_files.setFilename("" + resolve("%answer_text%",ESCAPING.NONE) + "_xam_intake_answer");
          instance_files.start();
          instance_files.finish();
        }
      }
      instance_values.finish();
    }
    fileLoop.finish();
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
    print("<json revision=\"$"+"Revision: 1.7 $\" name=\"" + resolve("%TXNT_NAME%") + "\" id=\"" + resolve("%cddid%") + "\" debug=\"" + resolve("%DD_DIAG_DEBUG%") + "\" css=\"" + resolve("%%cmode%_CSS%") + "\" user=\"" + resolve("%cusername%") + "\" base=\"" + resolve("%DD_PUB_BASE_URL%") + "/\" sub_base=\"" + resolve("%DD_SUB_NAME%") + "\">");
    Loop list = newLoop();
    list.setOver("instance_ids");
    list.start();
    while (list.isTrue()) {
      // One option per instance; force-array="1" is set on each option and on each mappingvalues
      // entry inside it.
      print("<option value=\"" + resolve("%LIST_ID%") + "\" name=\"" + resolve("%LIST_NAME%") + "\" label=\"" + resolve("%LIST_LABEL%") + "\" force-array=\"1\">");
      Loop instance_values = newLoop();
      instance_values.setOver("instance_values_" + resolve("%instance_id%") + "");
      instance_values.start();
      while (instance_values.isTrue()) {
        print("<mappingvalues force-array=\"1\">");
        print("<source>");
        print("" + resolve("%tag%") + "");
        print("</source>");
        // Plain answers print their answer_text; file answers print the CONTENT rows of the text
        // file loaded for that instance and answer.
        if (resolve("%is_file%").equals("0")) {
        print("<value>");
        print("" + resolve("%answer_text%") + "");
        print("</value>");
        }
        else {
          print("<value>");
          Loop instance_files = newLoop();
          instance_files.setOver("" + resolve("%instance_id%") + "_" + resolve("%answer_text%",ESCAPING.NONE) + "_instance_files");
          instance_files.start();
          // Every CONTENT row of the file is printed in sequence inside the one value element.
          while (instance_files.isTrue()) {
            print("" + resolve("%CONTENT%") + "");
          }
          instance_files.finish();
          print("</value>");
        }
        print("</mappingvalues>");
      }
      instance_values.finish();
      print("</option>");
    }
    list.finish();
    print("</json>");
  }

    /**
     * Submit does nothing beyond the role check and the language index.
     */
    protected void submitSection() {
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
