/*
 * Serves a calendar view of project-activity items and saves calendar edits back as answers to a
 * questionnaire context. loadSection picks one of three queries from P_ID and cmode and stores its
 * rows under the id "list". dialogSection prints those rows either as an item list or as a
 * property block, wrapped in a json element when cmode is "json". submitSection maps the posted
 * title, dates, description and id onto answer keys, checks create or update permission, writes
 * temporary answers inside a transaction, runs processing, saves text files per answer and ends
 * with a redirect. The sections share no Java state beyond the role list and language index; they
 * pass data through engine variables read with resolve("%NAME%").
 */
package nl.evlavel.chyapp.chy.calendars;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.evlavel.cheyenne.engine.components.Textfile;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * Each of the three overridden sections repeats the same role check first, so an unauthorized
 * caller is stopped before any query or output runs.
 */
public class my_items extends Dialog {

    /**
     * Index of the current language within cLanguages, recomputed at the start of every section.
     */
    private int iLanguageIdx;

    /**
     * Comma-separated role names read from the "role" annotation; when the annotation is absent
     * (null) no role check is made at all.
     */
    private String iAuthRoles;

    /**
     * Shared class-wide logger that records the current and required roles on every check.
     */
    private static Logger log4j = Log4jUtil.createLogger();

	@Override
	protected void initialize() {
	    setLegacyMode(false);
	}

    @Override
    protected void loadSection() {

        // The role check rejects an empty or missing role outright, then needs an exact match in
        // the list.
        iAuthRoles = this.getAnnotation("role");
        if (iAuthRoles!=null) {
            String lRole = this.getRole();
            log4j.info("Current role: "+this.getRole());
            log4j.info("Required roles: "+iAuthRoles);

            if (lRole==null || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
            // Padding both sides with commas forces a whole-name match: with roles "admin,editor"
            // and role "edit", ",admin,editor," does not contain ",edit,", so access is refused,
            // whereas a plain contains on "admin,editor" would have accepted it.
            if (!(","+iAuthRoles+",").contains(","+lRole+",")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }

       // cLanguages starts with a null entry, so the lookup is made against that three-slot table.
       iLanguageIdx = this.getLanguageIdx(cLanguages);
       
       // P_ID is taken from the id request parameter, with the P_ID value already present given as
       // the default. It decides which of the three queries below runs.
       Assign assign = newAssign();
       assign.setDefault(""+resolve("%P_ID%", ESCAPING.NONE)+"");
       assign.start();
       assign.assign("P_ID",""+resolve("%id%", ESCAPING.NONE)+"");
       assign.finish();
       
       // With no P_ID the list query runs even in json mode, because this test comes before the
       // cmode test.
       if (resolve("%P_ID%").isEmpty()){
       		
	      // The list query returns every activity whose assigned employee belongs to the current
	      // user (m.ug_id), joined up through project and organisation. Its title column stacks
	      // organisation, project, action and user text with HTML line breaks.
	      Sql sql = newSql();
	      sql.setId("list");
	      sql.start();
	      sql.append("select i.instance_id, o.org_name || '<br />' || p.proj_name || '<br />' ||   i.act_actie || ' (' || i.act_user_txt || ')' act_actie,\n");
	      // substring(... from 2) drops the first character of the stored time, so a value such as
	      // 'T09:30:00' becomes 09:30:00 before the ::time cast; this matches the 'T'-prefixed
	      // time the submit section writes.
	      sql.append("to_char(i.act_date_from + substring(i.act_time_from\n"); 
	      // The format gives an ISO-style timestamp: date, a literal T, the time to the second,
	      // then the time-zone abbreviation.
	      sql.append("from 2) ::time, 'YYYY-MM-DD\"T\"HH24:MI:SSTZ') act_date_from,\n");
	      sql.append("to_char(i.act_date_to + substring(i.act_time_to\n");
	      sql.append("from 2) ::time, 'YYYY-MM-DD\"T\"HH24:MI:SSTZ') act_date_to,\n");
	      sql.append("i.act_desc,\n");
	      // moddate is the latest intake date among this instance's answers, formatted day first;
	      // it is null when the instance has no answers.
	      sql.append("(select to_char(max(ia.intake_date),'DD-MM-YYYY HH24:MI:SS') from xam_intake_answer ia where ia.instance_id=i.instance_id) moddate,\n");
	      sql.append("i.act_id item_name\n");
	      sql.append("from bp_proj_act_vw i\n");
	      sql.append("join bp_proj_vw p on i.parent_id=p.instance_id\n");
	      sql.append("join bp_org_vw  o on p.parent_id=o.instance_id\n");
	      sql.append("join medewerker m on i.act_user=m.medewerker_id\n");
          // Parameters bind to the ? markers in the order addParameters is called, so each
          // parameter is added just before the line holding its marker.
          sql.addParameters(resolve("%THIS_USER_ID%", ESCAPING.NONE), Sql.InOutType.IN);
	      sql.append("WHERE m.ug_id=kp_util.sanatizenumber(?)\n");
	      sql.finish();
       } 
       else if (resolve("%cmode%").equals("json")){
       		
	      // In json mode a single item is read by instance id. It has the same title and ISO-style
	      // dates as the list, but it has no instance_id, moddate or item_name columns, so only
	      // the property output can use it.
	      Sql sql = newSql();
	      sql.setId("list");
	      sql.start();
	      sql.append("select o.org_name || '<br />' || p.proj_name || '<br />' ||   i.act_actie || ' (' || i.act_user_txt || ')' act_actie,\n");
	      sql.append("to_char(i.act_date_from + substring(i.act_time_from\n"); 
	      sql.append("from 2) ::time, 'YYYY-MM-DD\"T\"HH24:MI:SSTZ') act_date_from,\n");
	      sql.append("to_char(i.act_date_to + substring(i.act_time_to\n");
	      sql.append("from 2) ::time, 'YYYY-MM-DD\"T\"HH24:MI:SSTZ') act_date_to,\n");
	      sql.append("i.act_desc\n");
	      sql.append("from bp_proj_act_vw i\n");
	      sql.append("join bp_proj_vw p on i.parent_id=p.instance_id\n");
	      sql.append("join bp_org_vw  o on p.parent_id=o.instance_id\n");
          sql.addParameters(resolve("%P_ID%", ESCAPING.NONE), Sql.InOutType.IN);
	      sql.append("WHERE i.instance_id=kp_util.sanatizenumber(?)\n");
	      sql.finish();
       } 
       else {
       		
	      // The non-json single-item query differs only in using ' | ' as the title separator and
	      // a day-first date format such as DD-MM-YYYY HH24:MI:SS plus zone.
	      Sql sql = newSql();
	      sql.setId("list");
	      sql.start();
	      sql.append("select o.org_name || ' | ' || p.proj_name || ' | ' ||   i.act_actie || ' (' || i.act_user_txt || ')' act_actie,\n");
	      sql.append("to_char(i.act_date_from + substring(i.act_time_from\n"); 
	      sql.append("from 2) ::time, 'DD-MM-YYYY HH24:MI:SSTZ') act_date_from,\n");
	      sql.append("to_char(i.act_date_to + substring(i.act_time_to\n");
	      sql.append("from 2) ::time, 'DD-MM-YYYY HH24:MI:SSTZ') act_date_to,\n");
	      sql.append("i.act_desc\n");
	      sql.append("from bp_proj_act_vw i\n");
	      sql.append("join bp_proj_vw p on i.parent_id=p.instance_id\n");
	      sql.append("join bp_org_vw  o on p.parent_id=o.instance_id\n");
          sql.addParameters(resolve("%P_ID%", ESCAPING.NONE), Sql.InOutType.IN);
	      sql.append("WHERE i.instance_id=kp_util.sanatizenumber(?)\n");
	      sql.finish();
       }

    }

    @Override
    protected void dialogSection() {

        iAuthRoles = this.getAnnotation("role");
        if (iAuthRoles!=null) {
            String lRole = this.getRole();
            log4j.info("Current role: "+this.getRole());
            log4j.info("Required roles: "+iAuthRoles);

            if (lRole==null || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
            if (!(","+iAuthRoles+",").contains(","+lRole+",")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }

        iLanguageIdx = this.getLanguageIdx(cLanguages);

        // Both output modes print the same elements. The json mode only adds an outer json
        // wrapper, and each mode chooses list or properties with the same P_ID test used in
        // loadSection.
        if (resolve("%cmode%").equals("json")){
	        this.print("<json>");
	        if (resolve("%P_ID%").isEmpty()){
	        	this.print("<cal_items>");
	        	// Iterates the "list" rows from loadSection; each row becomes an empty item
	        	// element whose attributes come from the INSTANCE_ID, ITEM_NAME and MODDATE
	        	// columns.
	        	Loop loop = this.newLoop();
	            loop.setOver("list");
	            loop.start();
	            while (loop.isTrue()) {
	            this.print("<item id=\""+ resolve("%INSTANCE_ID%")+"\" name=\""+ resolve("%ITEM_NAME%")+"\" moddate=\""+ resolve("%MODDATE%")+ "\">");
	            this.print("</item>");
	            }
	            loop.finish();
	            this.print("</cal_items>");
	        }
	        else {
		            // Prints the single item's title, start, end and description as named prop
		            // elements, read from the columns of the "list" row.
		            this.print("<props>");
		            this.print("<prop name=\"title\">");
		            this.print(""+resolve("%act_actie%")+"");
		            this.print("</prop>");
		            this.print("<prop name=\"date_from\">");
		            this.print(""+resolve("%act_date_from%")+"");
		            this.print("</prop>");
		            this.print("<prop name=\"date_to\">");
		            this.print(""+resolve("%act_date_to%")+"");
		            this.print("</prop>");
		            this.print("<prop name=\"desc\">");
		            this.print(""+resolve("%act_desc%")+"");
		            this.print("</prop>");
		            this.print("</props>");
	        }
	        this.print("</json>");     
        }
        else {
	        // The branch outside json mode repeats the list and property output without the json
	        // wrapper.
	        if (resolve("%P_ID%").isEmpty()){
	        	this.print("<cal_items>");
	        	Loop loop = this.newLoop();
	            loop.setOver("list");
	            loop.start();
	            while (loop.isTrue()) {
	            this.print("<item id=\""+ resolve("%INSTANCE_ID%")+"\" name=\""+ resolve("%ITEM_NAME%")+"\" moddate=\""+ resolve("%MODDATE%")+"\">");
	            this.print("</item>");
	            }
	            loop.finish();
	            this.print("</cal_items>"); 	
	        }
	        else {
		            this.print("<props>");
		            this.print("<prop name=\"title\">");
		            this.print(""+resolve("%act_actie%")+"");
		            this.print("</prop>");
		            this.print("<prop name=\"date_from\">");
		            this.print(""+resolve("%act_date_from%")+"");
		            this.print("</prop>");
		            this.print("<prop name=\"date_to\">");
		            this.print(""+resolve("%act_date_to%")+"");
		            this.print("</prop>");
		            this.print("<prop name=\"desc\">");
		            this.print(""+resolve("%act_desc%")+"");
		            this.print("</prop>");
		            this.print("</props>");		
            }
	}
}

    @Override
    protected void submitSection() {

        // The submit path starts with the same role check as the other sections.
        iAuthRoles = this.getAnnotation("role");
        if (iAuthRoles!=null) {
            String lRole = this.getRole();
            log4j.info("Current role: "+this.getRole());
            log4j.info("Required roles: "+iAuthRoles);

            if (lRole==null || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
            if (!(","+iAuthRoles+",").contains(","+lRole+",")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }

        iLanguageIdx = this.getLanguageIdx(cLanguages);

        /*
         *       Determine P_ID: look up the project activity by its id when no
         *       instance is given, otherwise use P_INSTANCE_ID.
         *       Without a P_ID a new item is added (P_Q_ID=N, ACTION_F=add).
         */
        if ("".equals(resolve("%P_INSTANCE_ID%"))) {
            // Looks up the project-activity instance by ACT_ID for the current user. The doubled
            // quotes in the SQL literal become single quotes, so an id of 42 yields the path
            // /C:PROJ_ACT[@ACT_ID='42']; limit 1 keeps at most one row, and with no row P_ID stays
            // empty.
            Sql sqlProjAct = this.newSql();
            sqlProjAct.start();
            sqlProjAct.append("select\n");
            sqlProjAct.append("c.instance_id P_ID\n");
            sqlProjAct.addParameters(resolveColumnName("id"), Sql.InOutType.IN);
            sqlProjAct.addParameters(resolve("%THIS_USER_ID%", ESCAPING.NONE), Sql.InOutType.IN);
            sqlProjAct.append("from xam_address.get('/C:PROJ_ACT[@ACT_ID=''' || ? || ''']', kp_util.sanatizenumber(?)) c\n");
            sqlProjAct.append("limit 1\n");
            sqlProjAct.finish();
        } else {
            Assign assignProjId = this.newAssign();
            assignProjId.start();
            assignProjId.assign("P_ID", ""+resolve("%P_INSTANCE_ID%", ESCAPING.NONE)+"");
            assignProjId.finish();
        }

        // P_CONTEXT_ID is the context for project activities; it is later passed to the context-id
        // lookup and appears in error redirects.
        Sql sqlContext = this.newSql();
        sqlContext.start();
        sqlContext.append("select context_id P_CONTEXT_ID from xam_context where context_code='PROJ_ACT'\n");
        sqlContext.finish();

        // From here P_Q_ID is the prefix of every answer key. It is "N" for a new item or the
        // instance id for an existing one, so a new title key reads "N-1074".
        if (resolve("%P_ID%").isEmpty()){
            Assign assignMedewerker = this.newAssign();
            assignMedewerker.start();
            assignMedewerker.assign("P_ID", ""+resolve("%THIS_MEDEWERKER_ID%", ESCAPING.NONE)+"");
            assignMedewerker.finish();

            Assign assignAction = this.newAssign();
            assignAction.start();
            assignAction.assign("ACTION_F", "add");
            assignAction.finish();

            Assign assignQid = this.newAssign();
            assignQid.start();
            assignQid.assign("P_Q_ID", "N");
            assignQid.finish();
        } else {
            // For an existing item ACTION_F is left as posted, and only "add" or "edit" later set
            // P_ACTION_SHORT.
            Assign assignQid = this.newAssign();
            assignQid.start();
            assignQid.assign("P_Q_ID", ""+resolve("%P_ID%", ESCAPING.NONE)+"");
            assignQid.finish();
        }

        Assign assignInstance = this.newAssign();
        assignInstance.start();
        // P_INSTANCE_ID is overwritten with P_ID after the branch, so for a new item it holds the
        // medewerker id assigned above.
        assignInstance.assign("P_INSTANCE_ID", ""+resolve("%P_ID%", ESCAPING.NONE)+"");
        assignInstance.finish();

        // Subject of the instance being edited, as p_subject_id; no row is returned when P_ID is
        // not an instance id.
        Sql sqlSubjectId = this.newSql();
        sqlSubjectId.start();
        sqlSubjectId.append("select i.subject_id p_subject_id\n");
        sqlSubjectId.append("from xam_instance i\n");
        sqlSubjectId.addParameters(resolve("%P_ID%", ESCAPING.NONE), Sql.InOutType.IN);
        sqlSubjectId.append("where i.instance_id = kp_util.sanatizenumber(?)\n");
        sqlSubjectId.finish();

        // Subject record of type USER whose external id is the current user, stored as
        // CURR_SUBJECT_ID.
        Sql sqlCurrSubject = this.newSql();
        sqlCurrSubject.start();
        sqlCurrSubject.append("select\n");
        sqlCurrSubject.append("s.subject_id CURR_SUBJECT_ID\n");
        sqlCurrSubject.addParameters(resolve("%THIS_USER_ID%", ESCAPING.NONE), Sql.InOutType.IN);
        sqlCurrSubject.append("from xam_subject s where s.ext_id=kp_util.sanatizenumber(?)\n");
        sqlCurrSubject.append("and s.type='USER'\n");
        sqlCurrSubject.finish();

        // TMP_SAVE starts at 0; the target checks inside the permission block may later set it to
        // 1 for a temporary save.
        Assign assignTmpSave = this.newAssign();
        assignTmpSave.start();
        assignTmpSave.assign("TMP_SAVE", "0");
        assignTmpSave.finish();

        // FORM_F holds one row per question of the MED_ACT context in display order. Each value is
        // "<P_Q_ID>-<question id>", for example "N-1074", and the answer loop below walks these
        // rows.
        Sql sqlFormF = this.newSql();
        sqlFormF.setId("FORM_F");
        sqlFormF.start();
        sqlFormF.append("select\n");
        sqlFormF.addParameters(resolve("%P_Q_ID%", ESCAPING.NONE), Sql.InOutType.IN);
        sqlFormF.append("? || '-' || cq.question_id form_f\n");
        sqlFormF.append("from xam_context c\n");
        sqlFormF.append("join xam_context_question cq on c.context_id=cq.context_id\n");
        sqlFormF.append("where c.context_code='MED_ACT'\n");
        sqlFormF.append("order by cq.display_order\n");
        sqlFormF.finish();

       // Sets the target variable to "save" ahead of the answer handling below.
       Assign assignTarget = this.newAssign();
       assignTarget.start();
       assignTarget.assign("target", "save");
       assignTarget.finish();
       
       

        /*
        *  ... map the posted calendar fields onto their question keys ...
        */

        Sql sqlTitle = this.newSql();
        // Each of the seven small queries below returns one q_key/q_val row stored as ASSIGN. The
        // key uses the same "<P_Q_ID>-<question id>" form as the FORM_F rows, so a posted calendar
        // field lines up with the FORM_F entry of the same question.
        sqlTitle.setStoreAs("ASSIGN");
        sqlTitle.start();
        sqlTitle.addParameters(resolve("%P_Q_ID%", ESCAPING.NONE), Sql.InOutType.IN);
        sqlTitle.addParameters(resolve("%title%", ESCAPING.NONE), Sql.InOutType.IN);
        sqlTitle.append("select ?|| '-1074' q_key, ? q_val\n");
        sqlTitle.finish();

     	Sql sqlDateFrom = this.newSql();
        sqlDateFrom.setStoreAs("ASSIGN");
        sqlDateFrom.start();
        sqlDateFrom.addParameters(resolve("%P_Q_ID%", ESCAPING.NONE), Sql.InOutType.IN);
        sqlDateFrom.addParameters(resolve("%date_from%", ESCAPING.NONE), Sql.InOutType.IN);
        // The posted start timestamp is split in two: the date part goes here as DD-MM-YYYY, and
        // the time goes under the next key.
        sqlDateFrom.append("select ? || '-1078' q_key ,to_char(?::timestamp,'DD-MM-YYYY') q_val\n");
        sqlDateFrom.finish();
        
        Sql sqlTimeFrom = this.newSql();
        sqlTimeFrom.setStoreAs("ASSIGN");
        sqlTimeFrom.start();
        sqlTimeFrom.addParameters(resolve("%P_Q_ID%", ESCAPING.NONE), Sql.InOutType.IN);
        sqlTimeFrom.addParameters(resolve("%date_from%", ESCAPING.NONE), Sql.InOutType.IN);
        // The time is stored with a leading 'T', as in 'T09:30:00'; loadSection strips that first
        // character again before casting to time.
        sqlTimeFrom.append("select ? || '-1079' q_key,'T'||to_char(?::timestamp,'HH24:MI:SS') q_val\n");
        sqlTimeFrom.finish();
        
        
        Sql sqlDateTo = this.newSql();
        sqlDateTo.setStoreAs("ASSIGN");
        sqlDateTo.start();
        sqlDateTo.addParameters(resolve("%P_Q_ID%", ESCAPING.NONE), Sql.InOutType.IN);
        sqlDateTo.addParameters(resolve("%date_to%", ESCAPING.NONE), Sql.InOutType.IN);
        // The end timestamp is split the same way as the start, into a date key and a 'T'-prefixed
        // time key.
        sqlDateTo.append("select ? || '-1082' q_key,to_char(?::timestamp,'DD-MM-YYYY') q_val\n");
        sqlDateTo.finish();
        
        Sql sqlTimeTo = this.newSql();
        sqlTimeTo.setStoreAs("ASSIGN");
        sqlTimeTo.start();
        sqlTimeTo.addParameters(resolve("%P_Q_ID%", ESCAPING.NONE), Sql.InOutType.IN);
        sqlTimeTo.addParameters(resolve("%date_to%", ESCAPING.NONE), Sql.InOutType.IN);
        sqlTimeTo.append("select ? || '-1083' q_key,'T'||to_char(?::timestamp,'HH24:MI:SS') q_val\n");
        sqlTimeTo.finish();
        
        Sql sqlDesc = this.newSql();
        sqlDesc.setStoreAs("ASSIGN");
        sqlDesc.start();
        sqlDesc.addParameters(resolve("%P_Q_ID%", ESCAPING.NONE), Sql.InOutType.IN);
        sqlDesc.addParameters(resolve("%desc%", ESCAPING.NONE), Sql.InOutType.IN);
        sqlDesc.append("select ? || '-1077' q_key, ? q_val\n");
        sqlDesc.finish();

		Sql sqlId = this.newSql();
        sqlId.setStoreAs("ASSIGN");
        sqlId.start();
        sqlId.addParameters(resolve("%P_Q_ID%", ESCAPING.NONE), Sql.InOutType.IN);
        sqlId.addParameters(resolve("%id%", ESCAPING.NONE), Sql.InOutType.IN);
        // The posted item id is stored as an answer of its own, under its own question key.
        sqlId.append("select ? || '-1087' q_key, ? q_val\n");
        sqlId.finish();

        Sql sqlQtOpen = this.newSql();
        // The following queries each resolve one question-type name to its id as a QT_* variable,
        // all under the id "questiontypes_s". The file queries below read QT_TEXT and
        // QT_ASSESSMENT.
        sqlQtOpen.setId("questiontypes_s");
        sqlQtOpen.start();
        sqlQtOpen.append("SELECT QUESTIONTYPE_ID  \"QT_OPEN\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'open'\n");
        sqlQtOpen.finish();

        Sql sqlQtNumber = this.newSql();
        sqlQtNumber.setId("questiontypes_s");
        sqlQtNumber.start();
        sqlQtNumber.append("SELECT QUESTIONTYPE_ID  \"QT_NUMBER\"           FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'number'\n");
        sqlQtNumber.finish();

        Sql sqlQtDate = this.newSql();
        sqlQtDate.setId("questiontypes_s");
        sqlQtDate.start();
        sqlQtDate.append("SELECT QUESTIONTYPE_ID  \"QT_DATE\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'date'\n");
        sqlQtDate.finish();

        Sql sqlQtText = this.newSql();
        sqlQtText.setId("questiontypes_s");
        sqlQtText.start();
        sqlQtText.append("SELECT QUESTIONTYPE_ID  \"QT_TEXT\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'text'\n");
        sqlQtText.finish();

        Sql sqlQtSingleSel = this.newSql();
        sqlQtSingleSel.setId("questiontypes_s");
        sqlQtSingleSel.start();
        sqlQtSingleSel.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel'\n");
        sqlQtSingleSel.finish();

        Sql sqlQtMultiSel = this.newSql();
        sqlQtMultiSel.setId("questiontypes_s");
        sqlQtMultiSel.start();
        sqlQtMultiSel.append("SELECT QUESTIONTYPE_ID  \"QT_MULTI_SEL\"        FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'multi_sel'\n");
        sqlQtMultiSel.finish();

        Sql sqlQtAssessment = this.newSql();
        sqlQtAssessment.setId("questiontypes_s");
        sqlQtAssessment.start();
        sqlQtAssessment.append("SELECT QUESTIONTYPE_ID  \"QT_ASSESSMENT\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'assessment'\n");
        sqlQtAssessment.finish();

        Sql sqlQtSet = this.newSql();
        sqlQtSet.setId("questiontypes_s");
        sqlQtSet.start();
        sqlQtSet.append("SELECT QUESTIONTYPE_ID  \"QT_SET\"              FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'set'\n");
        sqlQtSet.finish();

        Sql sqlQtComment = this.newSql();
        sqlQtComment.setId("questiontypes_s");
        sqlQtComment.start();
        sqlQtComment.append("SELECT QUESTIONTYPE_ID  \"QT_COMMENT\"          FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'comment'\n");
        sqlQtComment.finish();

        Sql sqlQtDynamicLabel = this.newSql();
        sqlQtDynamicLabel.setId("questiontypes_s");
        sqlQtDynamicLabel.start();
        sqlQtDynamicLabel.append("SELECT QUESTIONTYPE_ID  \"QT_DYNAMICLABEL\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'DynamicLabel'\n");
        sqlQtDynamicLabel.finish();

        Sql sqlQtDocument = this.newSql();
        sqlQtDocument.setId("questiontypes_s");
        sqlQtDocument.start();
        sqlQtDocument.append("SELECT QUESTIONTYPE_ID  \"QT_DOCUMENT\"         FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'document'\n");
        sqlQtDocument.finish();

        Sql sqlQtSingleSelQ = this.newSql();
        sqlQtSingleSelQ.setId("questiontypes_s");
        sqlQtSingleSelQ.start();
        sqlQtSingleSelQ.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL_Q\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel_q'\n");
        sqlQtSingleSelQ.finish();

        // Gets the data, list and view context ids for the context; the data context then becomes
        // the context for the permission lookup.
        Sql sqlContextIds = this.newSql();
        sqlContextIds.start();
        sqlContextIds.append("SELECT\n");
        sqlContextIds.append("p_data_context_id,\n");
        sqlContextIds.append("p_list_context_id,\n");
        sqlContextIds.append("p_view_context_id\n");
        sqlContextIds.addParameters(resolve("%P_CONTEXT_ID%", ESCAPING.NONE), Sql.InOutType.IN);
        sqlContextIds.addParameters(resolve("%P_CONTEXT_CODE%", ESCAPING.NONE), Sql.InOutType.IN);
        sqlContextIds.append("FROM xam_contexts.get_context_ids(kp_util.sanatizenumber(?), ?)\n");
        sqlContextIds.finish();

        Assign assignAuthContext = this.newAssign();
        assignAuthContext.start();
        assignAuthContext.assign("P_AUTH_CONTEXT_ID", ""+resolve("%P_DATA_CONTEXT_ID%", ESCAPING.NONE)+"");
        assignAuthContext.finish();

        // Reads the five permission flags for the current user in the data context; the checks
        // below compare them with the string "1".
        Sql sqlPermissions = this.newSql();
        sqlPermissions.setId("getauth_s");
        sqlPermissions.start();
        sqlPermissions.append("select\n");
        sqlPermissions.append("auth_create,auth_read,auth_update,auth_inactive,auth_delete\n");
        sqlPermissions.addParameters(resolve("%THIS_USER_ID%", ESCAPING.NONE), Sql.InOutType.IN);
        sqlPermissions.addParameters(resolve("%P_AUTH_CONTEXT_ID%", ESCAPING.NONE), Sql.InOutType.IN);
        sqlPermissions.append("FROM xam_contexts.get_permissions(kp_util.sanatizenumber(?), kp_util.sanatizenumber(?))\n");
        sqlPermissions.finish();

        // For an interlinked add with create permission, instance and subject are set to the
        // literal text "null" rather than an empty value.
        if (resolve("%P_INTERLINK%").equals("1") && resolve("%ACTION_F%").equals("add") && resolve("%auth_create%").equals("1")) {
            Assign assignInstanceNull = this.newAssign();
            assignInstanceNull.start();
            assignInstanceNull.assign("P_INSTANCE_ID", ""+"null"+"");
            assignInstanceNull.finish();
            Assign assignSubjectNull = this.newAssign();
            assignSubjectNull.start();
            assignSubjectNull.assign("P_SUBJECT_ID", ""+"null"+"");
            assignSubjectNull.finish();
        }

        // Java evaluates && before ||, so this reads (add and may create) or (not add and may
        // update); any other case falls to the notautorised branch at the end.
        if (resolve("%ACTION_F%").equals("add") && resolve("%auth_create%").equals("1") || !resolve("%ACTION_F%").equals("add") && resolve("%auth_update%").equals("1")) {

            // Target tests use the same comma padding as the role check: "save" matches
            // ",save,tmpsave," while "save_and_next" does not.
            if (",save,tmpsave,".contains(","+this.getTarget()+",")) {
                Assign assignFormFields = this.newAssign();
                assignFormFields.start();
                assignFormFields.assign("CURR_SUBJECT_ID", ""+resolve("%CURR_SUBJECT_ID_F%", ESCAPING.NONE)+"");
                assignFormFields.assign("FORM_ID", ""+resolve("%FORM_ID_F%", ESCAPING.NONE)+"");
                assignFormFields.finish();
            }

            if (",save,".contains(","+this.getTarget()+",")) {
                Assign assignTmpSaveZero = this.newAssign();
                assignTmpSaveZero.start();
                assignTmpSaveZero.assign("TMP_SAVE", "0");
                assignTmpSaveZero.finish();
            }

            // A temporary save sets TMP_SAVE to 1; a full save resets it to 0.
            if (",tmpsave,".contains(","+this.getTarget()+",")) {
                Assign assignTmpSaveOne = this.newAssign();
                assignTmpSaveOne.start();
                assignTmpSaveOne.assign("TMP_SAVE", "1");
                assignTmpSaveOne.finish();
            }

            if (resolve("%ACTION_F%").equals("add")) {
                Assign assignShortCreate = this.newAssign();
                assignShortCreate.start();
                assignShortCreate.assign("P_ACTION_SHORT", "C");
                assignShortCreate.finish();
            } else if (resolve("%ACTION_F%").equals("edit")) {
                Assign assignShortUpdate = this.newAssign();
                assignShortUpdate.start();
                assignShortUpdate.assign("P_ACTION_SHORT", "U");
                assignShortUpdate.finish();
            }

            // A transaction is created only when none was passed in, so repeated temporary saves
            // can keep writing into the same P_TRX_ID.
            if (resolve("%P_TRX_ID%").equals("") && ",save,tmpsave,".contains(","+this.getTarget()+",")) {
                Sql sqlTrx = this.newSql();
                sqlTrx.start();
                sqlTrx.append("select trx.P_TRX_ID\n");
                sqlTrx.addParameters(resolve("%SESSIONID%", ESCAPING.NONE), Sql.InOutType.IN);
                sqlTrx.addParameters(resolve("%THIS_USER_ID%", ESCAPING.NONE), Sql.InOutType.IN);
                sqlTrx.append("from xam_transactions.create_trx(?,  kp_util.sanatizenumber(?)) trx;\n");
                sqlTrx.finish();
            }

            Loop loopFormF = this.newLoop();
            loopFormF.setOver("FORM_F");
            loopFormF.start();
            // Inserts one temporary answer row for each FORM_F question, all tagged with the same
            // transaction id.
            while (loopFormF.isTrue()) {

                if (",save,tmpsave,".contains(","+this.getTarget()+",")) {
                    Sql sqlInsertAnswer = this.newSql();
                    sqlInsertAnswer.start();
                    sqlInsertAnswer.append("INSERT INTO XAM_TMP_ANSWER\n");
                    sqlInsertAnswer.append("(intake_id, answer, answer_else, set_sequence, question_id, instance_id, field_id, trx_id)\n");
                    sqlInsertAnswer.append("VALUES\n");
                    sqlInsertAnswer.append("(\n");
                    sqlInsertAnswer.addParameters(resolve("%P_INTAKE_ID%", ESCAPING.NONE), Sql.InOutType.IN);
                    sqlInsertAnswer.append("kp_util.sanatizenumber(?),\n");
                    // The doubled percent signs resolve the variable named by the current FORM_F
                    // value. The answer is the first '^^'-separated element of that value, cut to
                    // 256 characters.
                    sqlInsertAnswer.addParameters(resolve("%%FORM_F%%", ESCAPING.NONE), Sql.InOutType.IN);
                    sqlInsertAnswer.append("kp_util.list_element(substr(?,1,256), 1,'^^'),\n");
                    sqlInsertAnswer.addParameters(resolve("%%FORM_F%_else%", ESCAPING.NONE), Sql.InOutType.IN);
                    // answer_else takes the question's _else field when kp_util.is_empty returns 0
                    // for it, and otherwise the second '^^' element of the answer. Because every ?
                    // needs its own bound value, the _else field is added twice.
                    sqlInsertAnswer.append("case when kp_util.is_empty(?) = 0\n");
                    sqlInsertAnswer.addParameters(resolve("%%FORM_F%_else%", ESCAPING.NONE), Sql.InOutType.IN);
                    sqlInsertAnswer.append("then substr(?,1,256)\n");
                    sqlInsertAnswer.addParameters(resolve("%%FORM_F%%", ESCAPING.NONE), Sql.InOutType.IN);
                    sqlInsertAnswer.append("else kp_util.list_element(substr(?,1,256), 2,'^^')\n");
                    sqlInsertAnswer.append("end,\n");
                    sqlInsertAnswer.addParameters(resolve("%%FORM_F%_ordergroup%", ESCAPING.NONE), Sql.InOutType.IN);
                    sqlInsertAnswer.append("kp_util.sanatizenumber(?),\n");
                    sqlInsertAnswer.addParameters(resolve("%FORM_F%", ESCAPING.NONE), Sql.InOutType.IN);
                    // The regular expression '....$' keeps the last four characters, so "N-1074"
                    // gives question id 1074. Only ids of exactly four characters come through
                    // whole.
                    sqlInsertAnswer.append("kp_util.sanatizenumber(substring(? from '....$')),\n");
                    sqlInsertAnswer.addParameters(resolve("%P_INSTANCE_ID%", ESCAPING.NONE), Sql.InOutType.IN);
                    sqlInsertAnswer.append("kp_util.sanatizenumber(?),\n");
                    // field_id stores the full FORM_F key, prefix included.
                    sqlInsertAnswer.addParameters(resolve("%FORM_F%", ESCAPING.NONE), Sql.InOutType.IN);
                    sqlInsertAnswer.append("?,\n");
                    sqlInsertAnswer.addParameters(resolve("%P_TRX_ID%", ESCAPING.NONE), Sql.InOutType.IN);
                    sqlInsertAnswer.append("?\n");
                    sqlInsertAnswer.append(")\n");
                    sqlInsertAnswer.finish();
                }

            }
            loopFormF.finish();

            // Commits the inserted answers before processing, for both save and temporary save.
            if (",save,tmpsave,".contains(","+this.getTarget()+",")) {
                Sql sqlCommit = this.newSql();
                sqlCommit.start();
                sqlCommit.append("COMMIT;\n");
                sqlCommit.finish();
            }

            if (",save,".contains(","+this.getTarget()+",")) {
                Sql sqlProcess = this.newSql();
                sqlProcess.start();
                sqlProcess.addParameters(resolve("%P_TRX_ID%", ESCAPING.NONE), Sql.InOutType.IN);
                sqlProcess.addParameters(resolve("%THIS_USER_ID%", ESCAPING.NONE), Sql.InOutType.IN);
                sqlProcess.addParameters(resolve("%P_INSTANCE_ID%", ESCAPING.NONE), Sql.InOutType.IN);
                // Only a full save runs processing on the transaction, which sets P_RESULT and,
                // for a new item, NEW_INSTANCE_ID.
                sqlProcess.append("select P_RESULT, P_NEW_INSTANCE_ID NEW_INSTANCE_ID from xam_process.process(?, kp_util.sanatizenumber(?), kp_util.sanatizenumber(?));\n");
                sqlProcess.finish();
            }

            // A result of 4 marks the request as not authorised; it rolls back and redirects to
            // the error dialog, carrying context, instance, task and transaction values
            // URL-escaped.
            if (resolve("%P_RESULT%").equals("4")) {
                Assign assignTargetNotAuth = this.newAssign();
                assignTargetNotAuth.start();
                assignTargetNotAuth.assign("target", "notautorised");
                assignTargetNotAuth.finish();

                Sql sqlRollback = this.newSql();
                sqlRollback.start();
                sqlRollback.append("ROLLBACK\n");
                sqlRollback.finish();

                Redirect redirectError = this.newRedirect();
                redirectError.start();
                redirectError.append("cddid=xam.error&cmode="+resolve("%cmode%", ESCAPING.URL)+"&P_CONTEXT_ID="+resolve("%P_CONTEXT_ID%", ESCAPING.URL)+"&P_INSTANCE_ID="+resolve("%P_INSTANCE_ID%", ESCAPING.URL)+"&P_TASK_ID="+resolve("%P_TASK_ID%", ESCAPING.URL)+"&P_NAV_ID="+resolve("%P_NAV_ID%", ESCAPING.URL)+"&P_ACTION="+resolve("%P_ACTION%", ESCAPING.URL)+"&P_HANDLE_TASK_ID="+resolve("%P_HANDLE_TASK_ID%", ESCAPING.URL)+"&P_DIALOG="+resolve("%cddid%", ESCAPING.URL)+"&P_TRX_ID="+resolve("%P_TRX_ID%", ESCAPING.URL)+"");
                redirectError.finish();

                return; //redirect exit
            } else if (!resolve("%P_RESULT%").equals("0") && !",tmpsave,".contains(","+getTarget()+",")) {
                Assign assignTargetError = this.newAssign();
                assignTargetError.start();
                assignTargetError.assign("target", "error");
                assignTargetError.finish();

                Sql sqlRollback = this.newSql();
                sqlRollback.start();
                sqlRollback.append("ROLLBACK\n");
                sqlRollback.finish();

                Redirect redirectError = this.newRedirect();
                redirectError.start();
                redirectError.append("cddid=xam.error&cmode="+resolve("%cmode%", ESCAPING.URL)+"&P_CONTEXT_ID="+resolve("%P_CONTEXT_ID%", ESCAPING.URL)+"&P_INSTANCE_ID="+resolve("%P_INSTANCE_ID%", ESCAPING.URL)+"&P_TASK_ID="+resolve("%P_TASK_ID%", ESCAPING.URL)+"&P_NAV_ID="+resolve("%P_NAV_ID%", ESCAPING.URL)+"&P_ACTION="+resolve("%P_ACTION%", ESCAPING.URL)+"&P_HANDLE_TASK_ID="+resolve("%P_HANDLE_TASK_ID%", ESCAPING.URL)+"&P_DIALOG="+resolve("%cddid%", ESCAPING.URL)+"&P_TRX_ID="+resolve("%P_TRX_ID%", ESCAPING.URL)+"");
                redirectError.finish();

                return; //redirect exit
            }

            Assign assignRowId = this.newAssign();
            // P_ROW_ID defaults to "N0"; it prefixes the text-field names of answers that belong
            // to the new instance.
            assignRowId.setDefault("N0");
            assignRowId.start();
            assignRowId.assign("P_ROW_ID", ""+resolve("%P_ROW_ID%", ESCAPING.NONE)+"");
            assignRowId.finish();

            if (",save,tmpsave,".contains(","+this.getTarget()+",")) {

                /*
                 *      Save files
                 */

                Sql sqlFiles = this.newSql();
                // Lists text and assessment answers of the saved instance. nvl picks
                // NEW_INSTANCE_ID when present and P_INSTANCE_ID otherwise. TEXT_FIELD names the
                // posted field: "N0_<context>-<question>" for the new instance,
                // "<instance>-<question>" for an existing one.
                sqlFiles.setId("files");
                sqlFiles.start();
                sqlFiles.append("SELECT\n");
                sqlFiles.append("INTAKE_ANSWER_ID \"FILE_NAME\",\n");
                sqlFiles.append("CASE\n");
                sqlFiles.addParameters(resolve("%NEW_INSTANCE_ID%", ESCAPING.NONE), Sql.InOutType.IN);
                sqlFiles.append("WHEN ia.instance_id=kp_util.sanatizenumber(?) THEN\n");
                sqlFiles.addParameters(resolve("%P_ROW_ID%", ESCAPING.NONE), Sql.InOutType.IN);
                sqlFiles.append("? || '_' || ia.context_id || '-' ||ia.question_id\n");
                sqlFiles.append("ELSE ia.instance_id || '-' || ia.question_id\n");
                sqlFiles.append("END \"TEXT_FIELD\"\n");
                sqlFiles.append("FROM XAM_INTAKE_ANSWER_ACTUAL ia\n");
                sqlFiles.addParameters(resolve("%NEW_INSTANCE_ID%", ESCAPING.NONE), Sql.InOutType.IN);
                sqlFiles.addParameters(resolve("%P_INSTANCE_ID%", ESCAPING.NONE), Sql.InOutType.IN);
                sqlFiles.append("WHERE INSTANCE_ID=nvl(kp_util.sanatizenumber(?),kp_util.sanatizenumber(?))\n");
                sqlFiles.addParameters(resolve("%QT_TEXT%", ESCAPING.NONE), Sql.InOutType.IN);
                sqlFiles.addParameters(resolve("%QT_ASSESSMENT%", ESCAPING.NONE), Sql.InOutType.IN);
                sqlFiles.append("AND (QUESTIONTYPE_ID = kp_util.sanatizenumber(?) OR QUESTIONTYPE_ID = kp_util.sanatizenumber(?))\n");
                sqlFiles.finish();

            }

            if (",save,tmpsave,".contains(","+this.getTarget()+",")) {

                Loop loopFiles = this.newLoop();
                loopFiles.setOver("files");
                loopFiles.start();
                // For each answer a file pointer is created from its answer id and returned
                // through the numeric OUT parameter FILE_POINTER. The posted text named by
                // TEXT_FIELD is then saved to "<pointer>_xam_intake_answer".
                while (loopFiles.isTrue()) {

                    if (",save,tmpsave,".contains(","+this.getTarget()+",")) {

                        Sql sqlFilePointer = this.newSql();
                        sqlFilePointer.start();
                        sqlFilePointer.addParameters("FILE_POINTER", Sql.InOutType.OUT, Sql.SqlOutType.NUM);
                        sqlFilePointer.addParameters(resolve("%FILE_NAME%", ESCAPING.NONE), Sql.InOutType.IN);
                        sqlFilePointer.append("{ ? = call xam_intakes.create_file_pointer(kp_util.sanatizenumber(?)) }\n");
                        sqlFilePointer.finish();

                    }

                    if (",save,tmpsave,".contains(","+this.getTarget()+",")) {

                        Textfile textfileAnswer = this.newTextfile();
                        textfileAnswer.setFilename(""+resolve("%FILE_POINTER%", ESCAPING.NONE)+"_xam_intake_answer");
                        textfileAnswer.setAction("save");
                        textfileAnswer.start();
                        // The doubled percent signs read the posted field whose name is the
                        // current TEXT_FIELD value.
                        textfileAnswer.setData(""+resolve("%%TEXT_FIELD%%", ESCAPING.NONE)+"");
                        textfileAnswer.finish();

                    }

                }
                loopFiles.finish();

            }

            if (",save,tmpsave,".contains(","+this.getTarget()+",")) {

                /**
                 *          Save assessment files
                 */

                Sql sqlAssess = this.newSql();
                // Same selection as the file query, restricted to assessment questions, with
                // columns renamed so they do not overwrite FILE_NAME and TEXT_FIELD.
                sqlAssess.setId("assess");
                sqlAssess.start();
                sqlAssess.append("SELECT\n");
                sqlAssess.append("INTAKE_ANSWER_ID \"ASSESS_FILENAME\",\n");
                sqlAssess.append("CASE\n");
                sqlAssess.addParameters(resolve("%NEW_INSTANCE_ID%", ESCAPING.NONE), Sql.InOutType.IN);
                sqlAssess.append("WHEN ia.instance_id=kp_util.sanatizenumber(?) THEN\n");
                sqlAssess.addParameters(resolve("%P_ROW_ID%", ESCAPING.NONE), Sql.InOutType.IN);
                sqlAssess.append("? || '_' || ia.context_id || '-' ||ia.question_id\n");
                sqlAssess.append("ELSE ia.instance_id || '-' || ia.question_id\n");
                sqlAssess.append("END \"ASSESS_TEXT_FIELD\"\n");
                sqlAssess.append("FROM XAM_INTAKE_ANSWER_ACTUAL ia\n");
                sqlAssess.addParameters(resolve("%NEW_INSTANCE_ID%", ESCAPING.NONE), Sql.InOutType.IN);
                sqlAssess.addParameters(resolve("%P_INSTANCE_ID%", ESCAPING.NONE), Sql.InOutType.IN);
                sqlAssess.append("WHERE INSTANCE_ID=nvl(kp_util.sanatizenumber(?),kp_util.sanatizenumber(?))\n");
                sqlAssess.addParameters(resolve("%QT_ASSESSMENT%", ESCAPING.NONE), Sql.InOutType.IN);
                sqlAssess.append("AND QUESTIONTYPE_ID = kp_util.sanatizenumber(?)\n");
                sqlAssess.finish();

            }

            if (",save,tmpsave,".contains(","+this.getTarget()+",")) {

                /**
                 *          Save assessment files
                 */

                Loop loopAssess = this.newLoop();
                loopAssess.setOver("assess");
                loopAssess.start();
                // Each assessment answer gets a new file pointer and two files: the posted text as
                // "_clean" and the empty variable's value as "_comment".
                while (loopAssess.isTrue()) {

                    if (",save,tmpsave,".contains(","+this.getTarget()+",")) {

                        Sql sqlAssessPointer = this.newSql();
                        sqlAssessPointer.start();
                        sqlAssessPointer.addParameters("FILE_POINTER", Sql.InOutType.OUT, Sql.SqlOutType.NUM);
                        sqlAssessPointer.addParameters(resolve("%ASSESS_FILENAME%", ESCAPING.NONE), Sql.InOutType.IN);
                        sqlAssessPointer.append("{ ? = call xam_intakes.create_file_pointer(kp_util.sanatizenumber(?)) }\n");
                        sqlAssessPointer.finish();

                    }

                    if (",save,tmpsave,".contains(","+this.getTarget()+",")) {

                        Textfile textfileAssessClean = this.newTextfile();
                        textfileAssessClean.setFilename(""+resolve("%FILE_POINTER%", ESCAPING.NONE)+"_xam_intake_answer_clean");
                        textfileAssessClean.setAction("save");
                        textfileAssessClean.start();
                        textfileAssessClean.setData(""+resolve("%%ASSESS_TEXT_FIELD%%", ESCAPING.NONE)+"");
                        textfileAssessClean.finish();

                    }

                    if (",save,tmpsave,".contains(","+this.getTarget()+",")) {

                        Textfile textfileAssessComment = this.newTextfile();
                        textfileAssessComment.setFilename(""+resolve("%FILE_POINTER%", ESCAPING.NONE)+"_xam_intake_answer_comment");
                        textfileAssessComment.setAction("save");
                        textfileAssessComment.start();
                        textfileAssessComment.setData(""+resolve("%empty%", ESCAPING.NONE)+"");
                        textfileAssessComment.finish();

                    }

                }
                loopAssess.finish();

            }

            // Second commit, covering the work done after the first commit.
            if (",save,tmpsave,".contains(","+this.getTarget()+",")) {
                Sql sqlCommit = this.newSql();
                sqlCommit.start();
                sqlCommit.append("COMMIT\n");
                sqlCommit.finish();
            }

        } else {

            // Without the needed create or update permission nothing is written, and only the
            // target is changed.
            Assign assignTargetNotAuth = this.newAssign();
            assignTargetNotAuth.start();
            assignTargetNotAuth.assign("target", "notautorised");
            assignTargetNotAuth.finish();

        }

        if (",save,tmpsave,".contains(","+this.getTarget()+",")) {
            // For save targets NEW_INSTANCE_ID falls back to P_INSTANCE_ID, so the task steps
            // below always have an instance to refer to.
            Assign assignNewInstance = this.newAssign();
            assignNewInstance.setDefault(""+resolve("%P_INSTANCE_ID%", ESCAPING.NONE)+"");
            assignNewInstance.start();
            assignNewInstance.assign("NEW_INSTANCE_ID", ""+resolve("%NEW_INSTANCE_ID%", ESCAPING.NONE)+"");
            assignNewInstance.finish();
        }

        // Task handling applies only when the request runs inside a task.
        if (!resolve("%P_TASK_ID%").equals("")) {

            if (resolve("%ACTION_F%").equals("add") && ",save,".contains(","+this.getTarget()+",")) {

                // After adding a new item under a task, the new instance is selected into that
                // task and context.
                Sql sqlIntakeShow = this.newSql();
                sqlIntakeShow.setId("IntakeShow_07");
                sqlIntakeShow.start();
                sqlIntakeShow.addParameters(resolve("%P_TASK_ID%", ESCAPING.NONE), Sql.InOutType.IN);
                sqlIntakeShow.addParameters(resolve("%P_CONTEXT_ID%", ESCAPING.NONE), Sql.InOutType.IN);
                sqlIntakeShow.addParameters(resolve("%NEW_INSTANCE_ID%", ESCAPING.NONE), Sql.InOutType.IN);
                sqlIntakeShow.append("SELECT p_result FROM xam_handler_chy.select_instance(kp_util.sanatizenumber(?), kp_util.sanatizenumber(?), kp_util.sanatizenumber(?));\n");
                sqlIntakeShow.finish();

            }

            // For save_and_next the task is marked done, and the returned P_NEXT_TASK_ID drives
            // the redirect to the task handler.
            if (resolve("%org_target%").equals("save_and_next")) {

                if (",save,".contains(","+this.getTarget()+",")) {

                    Sql sqlMarkDone = this.newSql();
                    sqlMarkDone.start();
                    sqlMarkDone.addParameters(resolve("%P_TASK_ID%", ESCAPING.NONE), Sql.InOutType.IN);
                    sqlMarkDone.addParameters(resolve("%THIS_USER_ID%", ESCAPING.NONE), Sql.InOutType.IN);
                    sqlMarkDone.append("select p_result, p_next_task_id from xam_handler_chy.mark_done(kp_util.sanatizenumber(?),kp_util.sanatizenumber(?))\n");
                    sqlMarkDone.finish();

                }

                if (",save,".contains(","+this.getTarget()+",")) {

                    Redirect redirectNext = this.newRedirect();
                    redirectNext.start();
                    redirectNext.append("cddid=xam.handle_task&P_TASK_ID="+resolve("%P_NEXT_TASK_ID%", ESCAPING.URL)+"&PREV_TASK_ID="+resolve("%P_TASK_ID%", ESCAPING.URL)+"&skipkpwindowhistory=true");
                    redirectNext.finish();

                    return; //redirect exit

                }

            }

        }

        // Every path that has not redirected already ends here, passing cmode and the handle-task
        // id on to the end-of-stream dialog.
        Redirect redirectEnd = this.newRedirect();
        redirectEnd.start();
        redirectEnd.append("cddid=endstream&cmode="+resolve("%cmode%", ESCAPING.URL)+"&P_HANDLE_TASK_ID="+resolve("%P_HANDLE_TASK_ID%", ESCAPING.URL)+"");
        redirectEnd.finish();

    }

    /**
     * Language table passed to getLanguageIdx; slot 0 is null, followed by "nl" and "en".
     */
    private static final String[] cLanguages = new String[] {
        null,
        "nl",
        "en"
    };

    /**
     * Translation table with no entries.
     */
    private static final String[][] cTranslations = new String[][]{ };

}
