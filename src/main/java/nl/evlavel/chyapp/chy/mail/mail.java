/*
 * Builds an XML mail body from the answers of one intake. loadSection sets the session language
 * and runs three queries: the instance ids of the intake given by P_INTAKE_ID, the tag values of
 * non-text answers, and the file references of text answers. For each row of "text_attrs" it also
 * creates a Textfile named after that row's tag value. dialogSection prints each row of "tags" as
 * a tagvalue element, then wraps the lines of each matching Textfile in a tagvalue element per
 * text answer. The Textfile ids built in loadSection must equal the loop names used in
 * dialogSection, so both sides derive them from TAGVALUE in the same way.
 */
package nl.evlavel.chyapp.chy.mail;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.evlavel.cheyenne.engine.components.Textfile;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

public class mail extends Dialog {
    protected void initialize() {
        setLegacyMode(false);
    }
    protected void loadSection() {
        iAuthRoles = getAnnotation("role");
        // No role annotation means no role check.
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if (lRole == null || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            } else if (!(("," + iAuthRoles + ",").contains("," + lRole + ","))) {
                // The comma wrapping allows only whole names to match: ",a,b," contains ",b," but
                // not ",ab,".
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }
        iLanguageIdx = getLanguageIdx(cLanguages);
        Assign assign = null;
        assign = newAssign();
        // The language from P_LANG is stored for the session, with the current clanguage value as
        // the default.
        assign.setScope("session");
        assign.setDefault("" + resolve("%clanguage%", ESCAPING.NONE) + "");
        assign.start();
        assign.assign("clanguage", "" + resolve("%P_LANG%", ESCAPING.NONE) + "");
        assign.finish();
        Sql tagsSql = null;
        tagsSql = newSql();
        tagsSql.setId("tags");
        tagsSql.start();
        tagsSql.append("select\n");
        tagsSql.append("instance_id\n");
        tagsSql.append("from xam_intake ia\n");
        tagsSql.append("join xam_instance i on i.subject_id = ia.subject_id\n");
        tagsSql.addParameters(resolve("%P_INTAKE_ID%", ESCAPING.NONE), Sql.InOutType.IN);
        // The intake id is passed through kp_util.sanatizenumber before it is compared, and its
        // parameter is registered just before this placeholder.
        tagsSql.append("where intake_id = kp_util.sanatizenumber(?)\n");
        // Only instances with at least one actual answer for this intake are returned.
        tagsSql.append("and exists (select 1 from xam_intake_answer_actual a where a.intake_id = ia.intake_id and a.instance_id = i.instance_id)\n");
        tagsSql.finish();
        Sql tagValuesSql = null;
        tagValuesSql = newSql();
        // This query carries the same id as the previous one; dialogSection loops over "tags" and
        // reads TAG and TAGVALUE, which this query selects.
        tagValuesSql.setId("tags");
        tagValuesSql.start();
        tagValuesSql.append("select\n");
        tagValuesSql.append("t.tag,\n");
        // One text is chosen per answer: a date is formatted DD-MM-YYYY; a number is used only
        // when there is no text; otherwise the text is used, so an answer with both a number and
        // text yields the text.
        tagValuesSql.append("case\n");
        tagValuesSql.append("when ia.answer_date is not null then to_char(ia.answer_date,'DD-MM-YYYY')\n");
        tagValuesSql.append("when ia.answer_number is not null and ia.answer_text is null then to_char(ia.answer_number)\n");
        tagValuesSql.append("else ia.answer_text\n");
        tagValuesSql.append("end tagvalue\n");
        // INSTANCE_ID has the same name as the column selected by the first query.
        tagValuesSql.addParameters(resolve("%INSTANCE_ID%", ESCAPING.NONE), Sql.InOutType.IN);
        tagValuesSql.append("from xam_instances.get_instance_answers(kp_util.sanatizenumber(?),3) ia\n");
        tagValuesSql.append("join xam_tag t on t.tag_id=ia.tag_id\n");
        // The two conditions split answers by question type: non-text answers go here and text
        // answers go to textAttrsSql.
        tagValuesSql.append("where ia.questiontype_id!=qttextid()\n");
        tagValuesSql.finish();
        Sql textAttrsSql = null;
        textAttrsSql = newSql();
        textAttrsSql.setId("text_attrs");
        textAttrsSql.start();
        textAttrsSql.append("select\n");
        textAttrsSql.append("t.tag,\n");
        // For text questions, the tag value is the answer's file reference rather than an answer
        // text.
        textAttrsSql.append("ia.intake_answer_file tagvalue\n");
        textAttrsSql.addParameters(resolve("%INSTANCE_ID%", ESCAPING.NONE), Sql.InOutType.IN);
        textAttrsSql.append("from xam_instances.get_instance_answers(kp_util.sanatizenumber(?),3) ia\n");
        textAttrsSql.append("join xam_tag t on t.tag_id=ia.tag_id\n");
        textAttrsSql.append("where ia.questiontype_id=qttextid()\n");
        textAttrsSql.finish();
        Loop textAttrsLoop = null;
        textAttrsLoop = newLoop();
        textAttrsLoop.setOver("text_attrs");
        textAttrsLoop.start();
        while (textAttrsLoop.isTrue()) {
            Textfile textfile = null;
            textfile = newTextfile();
            // For a tag value of 42, the id becomes "42_content" and the file name
            // "42_xam_intake_answer"; dialogSection reads the content back through a loop over
            // that id.
            textfile.setId("" + resolve("%TAGVALUE%", ESCAPING.NONE) + "_content");
            textfile.setFilename("" + resolve("%TAGVALUE%", ESCAPING.NONE) + "_xam_intake_answer");
            textfile.start();
            textfile.finish();
        }
        textAttrsLoop.finish();
        return;
    }
    protected void dialogSection() {
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if (lRole == null || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            } else if (!(("," + iAuthRoles + ",").contains("," + lRole + ","))) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }
        iLanguageIdx = getLanguageIdx(cLanguages);
        print("<diag revision=\"$Revision: 1.1 $\" name=\"" +  resolve("%DIAG_TITLE%")  + "\" id=\"" +  resolve("%cddid%") +  "\" debug=\"" +  resolve("%DD_DIAG_DEBUG%") +  "\" css=\"" +  resolve("%%cmode%_CSS%") +  "\" user=\"" +  resolve("%cusername%") +  "\" base=\"" +  resolve("%DD_PUB_BASE_URL%")  + "/\" sub_base=\"" +  resolve("%DD_SUB_NAME%") + "\">");
        print("<maildata>");
        Loop tagsLoop = null;
        tagsLoop = newLoop();
        tagsLoop.setOver("tags");
        tagsLoop.start();
        while (tagsLoop.isTrue()) {
            // One element is printed per row, with the tag as its name attribute and the chosen
            // answer text as its content.
            print("<tagvalue name=\"" +  resolve("%TAG%") + "\">");
            print("" +  resolve("%TAGVALUE%") + "");
            print("</tagvalue>");
        }
        tagsLoop.finish();
        Loop textAttrsLoop = null;
        textAttrsLoop = newLoop();
        textAttrsLoop.setOver("text_attrs");
        textAttrsLoop.start();
        while (textAttrsLoop.isTrue()) {
            print("<tagvalue name=\"" +  resolve("%TAG%") + "\">");
            Loop contentLoop = null;
            contentLoop = newLoop();
            // This name must equal a Textfile id set in loadSection, for example "42_content" for
            // a tag value of 42.
            contentLoop.setOver("" + resolve("%TAGVALUE%") + "_content");
            contentLoop.start();
            while (contentLoop.isTrue()) {
                // Each CONTENT value of the Textfile is printed in sequence inside the enclosing
                // tagvalue element.
                print("" +  resolve("%CONTENT%") + "");
            }
            contentLoop.finish();
            print("</tagvalue>");
        }
        textAttrsLoop.finish();
        print("</maildata>");
        print("</diag>");
        return;
    }
    protected void submitSection() {
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if (lRole == null || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            } else if (!(("," + iAuthRoles + ",").contains("," + lRole + ","))) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }
        iLanguageIdx = getLanguageIdx(cLanguages);
        return;
    }
    /**
     * The order gives the language index positions: 0 for null, 1 for "nl", 2 for "en".
     */
    private static final String[] cLanguages = {
        null, 
        "nl", 
        "en"
    };
    private static final String[][] cTranslations = {};
    private int iLanguageIdx;
    private String iAuthRoles;

    private static Logger log4j = Log4jUtil.createLogger();

}
