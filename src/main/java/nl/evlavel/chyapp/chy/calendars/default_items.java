/*
 * Serves calendar activities as XML-style markup and stores edits to them as intake answers.
 * loadSection sets up a query with id list: every activity with its latest intake date when P_ID
 * is empty, otherwise one activity's title, start, end and description. dialogSection prints the
 * rows of that query, or the single row's columns. submitSection takes the posted title,
 * date_from, date_to, desc and id and writes them as answer rows inside a transaction, runs the
 * processing routine, saves text files and redirects. The sections share the dialog's named
 * variables read through resolve, and each sets iAuthRoles and iLanguageIdx afresh after the same
 * role check.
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
 * Each section below overrides a Dialog hook. All database work goes through Sql components, and
 * each component, whether Sql, Assign, Loop, Redirect or Textfile, is used as create, start, add
 * content, finish.
 */
public class default_items extends Dialog
{

	/**
	 * Set at the start of every section from the three-slot cLanguages list.
	 */
	private int         iLanguageIdx;
	/**
	 * Comma-separated roles from the dialog's role annotation; null means no role check is made.
	 */
	private String      iAuthRoles;
	/**
	 * One logger for all instances; it records the current and required roles on every check.
	 */
	private static Logger log4j = Log4jUtil.createLogger();

@Override
protected void initialize()
{
	setLegacyMode(false);	
}

/**
 * Sets up the query with id list for printing; which query depends on P_ID once it has been set
 * from id.
 */
@Override
protected void loadSection()
{
//{{CHEYENNE_GEN_BEGIN}}
	iAuthRoles = getAnnotation("role");
	// Wrapping both sides in commas matches whole entries only: with roles admin,editor a role of
	// editor passes, while edit fails because ,edit, is not inside ,admin,editor,. A null or empty
	// role is refused first, with its own message. Spaces around the commas become part of an
	// entry and stop it matching.
	if (iAuthRoles != null) {
		String lRole = getRole();
		log4j.info("Current role: "+getRole());
		log4j.info("Required roles: "+iAuthRoles);
		if (lRole==null || lRole.equals(""))
			throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
		if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) 
			throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
	}
	// cLanguages holds null, nl and en, so the index is taken over those three slots.
	iLanguageIdx = getLanguageIdx(cLanguages);
	{		
		Assign assignPId = newAssign();
		// P_ID ends up as the request's id value, with P_ID's own current value given to the
		// Assign as its default.
		assignPId.setDefault(""+resolve("%P_ID%", Dialog.ESCAPING.NONE)+"");
		assignPId.start();
		assignPId.assign("P_ID", ""+resolve("%id%", Dialog.ESCAPING.NONE)+"");
		assignPId.finish();
	}
	// An empty P_ID selects list mode: one row per activity in bp_proj_act_vw with its instance
	// id, its name and the latest intake date over its answers, formatted day-month-year with a
	// 24-hour time. An activity with no answers gets a null moddate from max.
	if(resolve("%P_ID%").isEmpty()) {
		Sql sqlList = newSql();		
		sqlList.setId("list");
		sqlList.start();
		sqlList.append("select\n");
		sqlList.append("pa.instance_id,\n");
		sqlList.append("(select to_char(max(ia.intake_date),'DD-MM-YYYY HH24:MI:SS') from xam_intake_answer ia where ia.instance_id=pa.instance_id) moddate,\n");
		sqlList.append("pa.act_actie item_name\n");
		sqlList.append("from bp_proj_act_vw pa\n");
		sqlList.finish();
	}
	else
	{
		// Otherwise the same list id holds one activity, joined up to its project and
		// organisation. The title shows the organisation, project and action separated by br tags,
		// followed by the user text in brackets.
		Sql sqlList = newSql();		
		sqlList.setId("list");
		sqlList.start();
		sqlList.append("select o.org_name || '<br />' || p.proj_name || '<br />' ||   i.act_actie || ' (' || i.act_user_txt || ')' act_actie,\n");
		// Each date column gets its time column added after substring from 2 drops the first
		// character and the rest is cast to time, so a stored T09:30:00 becomes 09:30:00. The
		// output has a literal T between date and time and ends with a timezone suffix.
		sqlList.append("to_char(i.act_date_from + substring(i.act_time_from\n");
		sqlList.append("from 2) ::time, 'YYYY-MM-DD\"T\"HH24:MI:SSTZ') act_date_from,\n");
		sqlList.append("to_char(i.act_date_to + substring(i.act_time_to\n");
		sqlList.append("from 2) ::time, 'YYYY-MM-DD\"T\"HH24:MI:SSTZ') act_date_to,\n");
		sqlList.append("i.act_desc\n");
		sqlList.append("from bp_proj_act_vw i\n");
		sqlList.append("join bp_proj_vw p on i.parent_id=p.instance_id\n");
		sqlList.append("join bp_org_vw  o on p.parent_id=o.instance_id\n");
		// The parameter is added before the text that holds its placeholder. Parameters bind by
		// position, so addParameters calls must follow the order of the ? marks.
		sqlList.addParameters(resolve("%P_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
		sqlList.append("WHERE i.instance_id=kp_util.sanatizenumber(?)\n");
		sqlList.finish();
	}

	
//{{CHEYENNE_GEN_END}}
}

/**
 * Prints markup for the list query's rows or for the single activity; it writes nothing to the
 * database.
 */
@Override
protected void dialogSection()
{
//{{CHEYENNE_GEN_BEGIN}}
	iAuthRoles = getAnnotation("role");
	// Same whole-entry role match as in loadSection; it throws before anything is printed.
	if (iAuthRoles != null) {
		String lRole = getRole();
		log4j.info("Current role: "+getRole());
		log4j.info("Required roles: "+iAuthRoles);
		if (lRole==null || lRole.equals(""))
			throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
		if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) 
			throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
	}
	iLanguageIdx = getLanguageIdx(cLanguages);
	// Both cmode branches print the same markup; json mode only wraps it in an extra json element.
	if(resolve("%cmode%").equals("json")) {
		print("<json>");
		// An empty P_ID matches loadSection's list mode, so the loop reads INSTANCE_ID, ITEM_NAME
		// and MODDATE, the aliases of that query.
		if(resolve("%P_ID%").isEmpty()) {
			print("<cal_items>");
			// The body repeats while isTrue holds and reads the current row of the query with id
			// list by column name; finish closes the loop afterwards.
			Loop loopList = newLoop();
			loopList.setOver("list");
			loopList.start();
			while (loopList.isTrue()) 
			{		
				print("<item id=\""+resolve("%INSTANCE_ID%")+"\" name=\""+resolve("%ITEM_NAME%")+"\" moddate=\""+resolve("%MODDATE%")+"\">");
				print("</item>");
			}
			loopList.finish();
			print("</cal_items>");
		}
		else
		{
		    // Single-activity mode: each prop reads a column of the joined query, so both dates
		    // arrive already in the format with the T separator and timezone suffix.
		    print("<props>");	
			print("<prop name=\"title\">");
			print(""+resolve("%act_actie%")+"");
			print("</prop>");		
			print("<prop name=\"date_from\">");
			print(""+resolve("%act_date_from%")+"");
			print("</prop>");			
			print("<prop name=\"date_to\">");
			print(""+resolve("%act_date_to%")+"");
			print("</prop>");			
			print("<prop name=\"desc\">");
			print(""+resolve("%act_desc%")+"");
			print("</prop>");
			print("</props>");
		}	
		print("</json>");
	}
	else
	{
		// Plain mode prints the same markup as the json branch, without the outer element.
		if(resolve("%P_ID%").isEmpty()) {
			print("<cal_items>");
			Loop loopList = newLoop();
			loopList.setOver("list");
			loopList.start();
			while (loopList.isTrue()) 
			{		
				print("<item id=\""+resolve("%INSTANCE_ID%")+"\" name=\""+resolve("%ITEM_NAME%")+"\" moddate=\""+resolve("%MODDATE%")+"\">");
				print("</item>");
			}
			loopList.finish();
			print("</cal_items>");
		}
		else
		{
		    print("<props>");	
			print("<prop name=\"title\">");
			print(""+resolve("%act_actie%")+"");
			print("</prop>");		
			print("<prop name=\"date_from\">");
			print(""+resolve("%act_date_from%")+"");
			print("</prop>");			
			print("<prop name=\"date_to\">");
			print(""+resolve("%act_date_to%")+"");
			print("</prop>");			
			print("<prop name=\"desc\">");
			print(""+resolve("%act_desc%")+"");
			print("</prop>");
			print("</props>");
		}	
	}
	
//{{CHEYENNE_GEN_END}}
}

/**
 * Runs the whole save: find the instance key or fall back to a new one, build answer keys and
 * values, check permissions, insert and process within a transaction, write text files, then
 * redirect. Three points return early after their own redirect.
 */
@Override
protected void submitSection()
{
//{{CHEYENNE_GEN_BEGIN}}
	iAuthRoles = getAnnotation("role");
	// Same whole-entry role match as in loadSection; it throws before any query runs.
	if (iAuthRoles != null) {
		String lRole = getRole();
		log4j.info("Current role: "+getRole());
		log4j.info("Required roles: "+iAuthRoles);
		if (lRole==null || lRole.equals(""))
			throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
		if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) 
			throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
	}
	iLanguageIdx = getLanguageIdx(cLanguages);
	// Check for param P_INSTANCE_ID being empty...
	if ("".equals(resolve("%P_INSTANCE_ID%")))
	{		
		// Looks up an instance through xam_address.get, using an address built from the id
		// column's name and the user id. limit 1 keeps at most one P_ID. The doubled single quotes
		// in the Java text are SQL's escape for a quote inside the address literal.
		Sql sqlSubmitId = newSql();
		sqlSubmitId.start();
		sqlSubmitId.append("select\n");
		sqlSubmitId.append("c.instance_id P_ID\n");
		sqlSubmitId.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
		sqlSubmitId.append("from xam_address.get('/C:MED_ACT[@ACT_ID=''"+resolveColumnName("id")+"'']', kp_util.sanatizenumber(?)) c\n");
		sqlSubmitId.append("limit 1\n");
		sqlSubmitId.finish();
	}
	else
	{
		// Ok, instance ID is already known, so pass it straight on
		Assign assignPId = newAssign();	
		assignPId.start();	
		assignPId.assign("P_ID", ""+resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE)+"");
		assignPId.finish();
	}
	// Reads the PROJ_ACT context id into P_CONTEXT_ID, which get_context_ids and the error
	// redirects use later.
	Sql sqlContextId = newSql();
	sqlContextId.start();
	sqlContextId.append("select context_id P_CONTEXT_ID from xam_context where context_code='PROJ_ACT'\n");
	sqlContextId.finish();
		
	// Still no instance, so the form is treated as new. P_ID falls back to the THIS_MEDEWERKER_ID
	// value, ACTION_F becomes add and P_Q_ID becomes N, so FORM_F keys start with N-.
	if(resolve("%P_ID%").isEmpty()) {
		Assign assignPIdMedewerker = newAssign();
		assignPIdMedewerker.start();
		assignPIdMedewerker.assign("P_ID", ""+resolve("%THIS_MEDEWERKER_ID%", Dialog.ESCAPING.NONE)+"");
		assignPIdMedewerker.finish();
		Assign assignActionAdd = newAssign();
		assignActionAdd.start();
		assignActionAdd.assign("ACTION_F", "add");
		assignActionAdd.finish();
		Assign assignPQIdNew = newAssign();
		assignPQIdNew.start();
		assignPQIdNew.assign("P_Q_ID", "N");
		assignPQIdNew.finish();
	}
	else {
		// An existing instance keys its answers by the instance id: instance 812 and question 45
		// give the key 812-45.
		Assign assignPQIdExisting = newAssign();
		assignPQIdExisting.start();
		assignPQIdExisting.assign("P_Q_ID", ""+resolve("%P_ID%", Dialog.ESCAPING.NONE)+"");
		assignPQIdExisting.finish();
	}
	
	// P_INSTANCE_ID follows P_ID from here on, including the fallback value in the add case. The
	// insert, file and process steps all read it.
	Assign assignPInstanceId = newAssign();
	assignPInstanceId.start();
	assignPInstanceId.assign("P_INSTANCE_ID", ""+resolve("%P_ID%", Dialog.ESCAPING.NONE)+"");
	assignPInstanceId.finish();
	// Stores the instance's subject as P_SUBJECT_ID.
	Sql sqlSubjectId = newSql();
	sqlSubjectId.start();
	sqlSubjectId.append("select i.subject_id p_subject_id\n");
	sqlSubjectId.append("from xam_instance i\n");
	sqlSubjectId.addParameters(resolve("%P_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
	sqlSubjectId.append("where i.instance_id = kp_util.sanatizenumber(?)\n");
	sqlSubjectId.finish();
	// Finds the current user's subject through ext_id and type USER and stores it as
	// CURR_SUBJECT_ID.
	Sql sqlCurrSubject = newSql();
	sqlCurrSubject.start();
	sqlCurrSubject.append("select\n");
	sqlCurrSubject.append("s.subject_id CURR_SUBJECT_ID\n");
	sqlCurrSubject.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
	sqlCurrSubject.append("from xam_subject s where s.ext_id=kp_util.sanatizenumber(?)\n");
	sqlCurrSubject.append("and s.type='USER'\n");
	sqlCurrSubject.finish();
	// TMP_SAVE starts at 0; the target checks below set it to 0 for save and 1 for tmpsave.
	Assign assignTmpSave = newAssign();
	assignTmpSave.start();
	assignTmpSave.assign("TMP_SAVE", "0");
	assignTmpSave.finish();
	// FORM_F has one key per question of the MED_ACT context, in display order, built as P_Q_ID, a
	// hyphen and the question id; with P_Q_ID N and question 45 the key is N-45. The insert loop
	// walks these keys.
	Sql sqlFormF = newSql();
	sqlFormF.setId("FORM_F");
	sqlFormF.start();
	sqlFormF.append("select\n");
	sqlFormF.addParameters(resolve("%P_Q_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
	sqlFormF.append("? || '-' || cq.question_id form_f\n");
	sqlFormF.append("from xam_context c\n");
	sqlFormF.append("join xam_context_question cq on c.context_id=cq.context_id\n");
	sqlFormF.append("where c.context_code='MED_ACT'\n");
	sqlFormF.append("order by cq.display_order\n");
	sqlFormF.finish();
	Assign assignTarget = newAssign();	
	assignTarget.start();	
	assignTarget.assign("target", "save");
	assignTarget.finish();
	// Each storeAs ASSIGN query below returns one key and one value. The key is P_Q_ID joined to a
	// fixed suffix, in the same shape as the FORM_F keys; the value comes from a posted field. The
	// insert loop reads its values through FORM_F keys, so it picks these up when a key names the
	// same variable.
	Sql sqlTitle = newSql();
	sqlTitle.setStoreAs("ASSIGN");
	sqlTitle.start();
	sqlTitle.addParameters(resolve("%P_Q_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
	sqlTitle.addParameters(resolve("%title%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
	sqlTitle.append("select ?|| '-1074' q_key, ? q_val\n");
	sqlTitle.finish();
	// date_from is split in two: the date part as day-month-year, and the time part as T plus
	// 24-hour time, so 14:05 gives T14:05:00. A value that the timestamp cast rejects makes the
	// query fail.
	Sql sqlDateFrom = newSql();
	sqlDateFrom.setStoreAs("ASSIGN");
	sqlDateFrom.start();
	sqlDateFrom.addParameters(resolve("%P_Q_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
	sqlDateFrom.addParameters(resolve("%date_from%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
	sqlDateFrom.append("select ? || '-1078' q_key ,to_char(?::timestamp,'DD-MM-YYYY') q_val\n");
	sqlDateFrom.finish();
	Sql sqlTimeFrom = newSql();
	sqlTimeFrom.setStoreAs("ASSIGN");
	sqlTimeFrom.start();
	sqlTimeFrom.addParameters(resolve("%P_Q_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
	sqlTimeFrom.addParameters(resolve("%date_from%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
	sqlTimeFrom.append("select ? || '-1079' q_key,'T'||to_char(?::timestamp,'HH24:MI:SS') q_val\n");
	sqlTimeFrom.finish();
	// date_to is split the same way, under its own two suffixes.
	Sql sqlDateTo = newSql();
	sqlDateTo.setStoreAs("ASSIGN");
	sqlDateTo.start();
	sqlDateTo.addParameters(resolve("%P_Q_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
	sqlDateTo.addParameters(resolve("%date_to%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
	sqlDateTo.append("select ? || '-1082' q_key,to_char(?::timestamp,'DD-MM-YYYY') q_val\n");
	sqlDateTo.finish();
	Sql sqlTimeTo = newSql();
	sqlTimeTo.setStoreAs("ASSIGN");
	sqlTimeTo.start();
	sqlTimeTo.addParameters(resolve("%P_Q_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
	sqlTimeTo.addParameters(resolve("%date_to%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
	sqlTimeTo.append("select ? || '-1083' q_key,'T'||to_char(?::timestamp,'HH24:MI:SS') q_val\n");
	sqlTimeTo.finish();
	// The description, and the id below it, pass through as text with no conversion.
	Sql sqlDesc = newSql();
	sqlDesc.setStoreAs("ASSIGN");
	sqlDesc.start();
	sqlDesc.addParameters(resolve("%P_Q_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
	sqlDesc.addParameters(resolve("%desc%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
	sqlDesc.append("select ? || '-1077' q_key, ? q_val\n");
	sqlDesc.finish();
	Sql sqlId = newSql();
	sqlId.setStoreAs("ASSIGN");
	sqlId.start();
	sqlId.addParameters(resolve("%P_Q_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
	sqlId.addParameters(resolve("%id%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
	sqlId.append("select ? || '-1087' q_key, ? q_val\n");
	sqlId.finish();
	// Each query below stores one question type id under a QT_ alias, and all of them share the id
	// questiontypes_s. The file queries later compare against QT_TEXT and QT_ASSESSMENT.
	Sql sqlQtOpen = newSql();
	sqlQtOpen.setId("questiontypes_s");
	sqlQtOpen.start();
	sqlQtOpen.append("SELECT QUESTIONTYPE_ID  \"QT_OPEN\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'open'\n");
	sqlQtOpen.finish();
	Sql sqlQtNumber = newSql();
	sqlQtNumber.setId("questiontypes_s");
	sqlQtNumber.start();
	sqlQtNumber.append("SELECT QUESTIONTYPE_ID  \"QT_NUMBER\"           FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'number'\n");
	sqlQtNumber.finish();
	Sql sqlQtDate = newSql();
	sqlQtDate.setId("questiontypes_s");
	sqlQtDate.start();
	sqlQtDate.append("SELECT QUESTIONTYPE_ID  \"QT_DATE\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'date'\n");
	sqlQtDate.finish();
	Sql sqlQtText = newSql();
	sqlQtText.setId("questiontypes_s");
	sqlQtText.start();
	sqlQtText.append("SELECT QUESTIONTYPE_ID  \"QT_TEXT\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'text'\n");
	sqlQtText.finish();
	Sql sqlQtSingleSel = newSql();
	sqlQtSingleSel.setId("questiontypes_s");
	sqlQtSingleSel.start();
	sqlQtSingleSel.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel'\n");
	sqlQtSingleSel.finish();
	Sql sqlQtMultiSel = newSql();
	sqlQtMultiSel.setId("questiontypes_s");
	sqlQtMultiSel.start();
	sqlQtMultiSel.append("SELECT QUESTIONTYPE_ID  \"QT_MULTI_SEL\"        FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'multi_sel'\n");
	sqlQtMultiSel.finish();
	Sql sqlQtAssessment = newSql();
	sqlQtAssessment.setId("questiontypes_s");
	sqlQtAssessment.start();
	sqlQtAssessment.append("SELECT QUESTIONTYPE_ID  \"QT_ASSESSMENT\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'assessment'\n");
	sqlQtAssessment.finish();
	Sql sqlQtSet = newSql();
	sqlQtSet.setId("questiontypes_s");
	sqlQtSet.start();
	sqlQtSet.append("SELECT QUESTIONTYPE_ID  \"QT_SET\"              FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'set'\n");
	sqlQtSet.finish();
	Sql sqlQtComment = newSql();
	sqlQtComment.setId("questiontypes_s");
	sqlQtComment.start();
	sqlQtComment.append("SELECT QUESTIONTYPE_ID  \"QT_COMMENT\"          FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'comment'\n");
	sqlQtComment.finish();
	Sql sqlQtDynamicLabel = newSql();
	sqlQtDynamicLabel.setId("questiontypes_s");
	sqlQtDynamicLabel.start();
	sqlQtDynamicLabel.append("SELECT QUESTIONTYPE_ID  \"QT_DYNAMICLABEL\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'DynamicLabel'\n");
	sqlQtDynamicLabel.finish();
	Sql sqlQtDocument = newSql();
	sqlQtDocument.setId("questiontypes_s");
	sqlQtDocument.start();
	sqlQtDocument.append("SELECT QUESTIONTYPE_ID  \"QT_DOCUMENT\"         FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'document'\n");
	sqlQtDocument.finish();
	Sql sqlQtSingleSelQ = newSql();
	sqlQtSingleSelQ.setId("questiontypes_s");
	sqlQtSingleSelQ.start();
	sqlQtSingleSelQ.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL_Q\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel_q'\n");
	sqlQtSingleSelQ.finish();
	// Gets the data, list and view context ids for P_CONTEXT_ID and P_CONTEXT_CODE. The data
	// context is the one used for the permission check.
	Sql sqlContexts = newSql();
	sqlContexts.start();
	sqlContexts.append("SELECT\n");
	sqlContexts.append("p_data_context_id,\n");
	sqlContexts.append("p_list_context_id,\n");
	sqlContexts.append("p_view_context_id\n");
	sqlContexts.addParameters(resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
	sqlContexts.addParameters(resolve("%P_CONTEXT_CODE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
	sqlContexts.append("FROM xam_contexts.get_context_ids(kp_util.sanatizenumber(?), ?)\n");
	sqlContexts.finish();
	Assign assignAuthContextId = newAssign();
	assignAuthContextId.start();
	assignAuthContextId.assign("P_AUTH_CONTEXT_ID", ""+resolve("%P_DATA_CONTEXT_ID%", Dialog.ESCAPING.NONE)+"");
	assignAuthContextId.finish();
	// Loads the user's five permission flags for that context; the checks below treat only the
	// text 1 as granted.
	Sql sqlAuth = newSql();
	sqlAuth.setId("getauth_s");
	sqlAuth.start();
	sqlAuth.append("select\n");
	sqlAuth.append("auth_create,auth_read,auth_update,auth_inactive,auth_delete\n");
	sqlAuth.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
	sqlAuth.addParameters(resolve("%P_AUTH_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
	sqlAuth.append("FROM xam_contexts.get_permissions(kp_util.sanatizenumber(?), kp_util.sanatizenumber(?))\n");
	sqlAuth.finish();

	// For an interlinked add, clear the instance ID and subject ID
	if (resolve("%P_INTERLINK%").equals("1") 
			&& resolve("%ACTION_F%").equals("add")
			&& resolve("%auth_create%").equals("1"))
	{
		// The literal text null is stored in both variables and passed as that text to later
		// parameters.
		Assign assignInstanceIdNull = newAssign();
		assignInstanceIdNull.start();
		assignInstanceIdNull.assign("P_INSTANCE_ID", "null");
		assignInstanceIdNull.finish();
		Assign assignSubjectIdNull = newAssign();
		assignSubjectIdNull.start();
		assignSubjectIdNull.assign("P_SUBJECT_ID", "null");
		assignSubjectIdNull.finish();
	}

	// An add needs auth_create, while any other ACTION_F value, including an empty one, needs
	// auth_update. Failing this only sets target to notautorised in the else branch, and the flow
	// still reaches the closing redirects.
	if ((resolve("%ACTION_F%").equals("add")
			&& resolve("%auth_create%").equals("1")
					)
			|| (!resolve("%ACTION_F%").equals("add")
					&& resolve("%auth_update%").equals("1")))
	{
		// Target checks wrap the target in commas, like the role check: save or tmpsave match,
		// while an empty target gives ,, and matches neither.
		if (",save,tmpsave,".contains(","+getTarget()+","))
		{
			Assign assignSubjectAndForm = newAssign();
			assignSubjectAndForm.start();
			// Replaces the subject loaded earlier and the form id with their posted _F variants.
			assignSubjectAndForm.assign("CURR_SUBJECT_ID", ""+resolve("%CURR_SUBJECT_ID_F%", Dialog.ESCAPING.NONE)+"");
			assignSubjectAndForm.assign("FORM_ID", ""+resolve("%FORM_ID_F%", Dialog.ESCAPING.NONE)+"");
			assignSubjectAndForm.finish();
		}
		if (",save,".contains(","+getTarget()+","))
		{
			Assign assignTmpSaveZero = newAssign();
			assignTmpSaveZero.start();
			assignTmpSaveZero.assign("TMP_SAVE", "0");
			assignTmpSaveZero.finish();
		}
		if (",tmpsave,".contains(","+getTarget()+","))
		{
			Assign assignTmpSaveOne = newAssign();
			assignTmpSaveOne.start();
			assignTmpSaveOne.assign("TMP_SAVE", "1");
			assignTmpSaveOne.finish();
		}
		// P_ACTION_SHORT is C for add and U for edit; any other action leaves it unset here.
		if (resolve("%ACTION_F%").equals("add"))
		{
			Assign assignActionShortC = newAssign();
			assignActionShortC.start();
			assignActionShortC.assign("P_ACTION_SHORT", "C");
			assignActionShortC.finish();
		}
		else  if (resolve("%ACTION_F%").equals("edit"))
		{
			Assign assignActionShortU = newAssign();
			assignActionShortU.start();
			assignActionShortU.assign("P_ACTION_SHORT", "U");
			assignActionShortU.finish();
		}
		// A transaction is created only when P_TRX_ID is empty. An existing value is reused, so
		// every answer of this submit gets one trx_id.
		if (resolve("%P_TRX_ID%").equals("") && ",save,tmpsave,".contains(","+getTarget()+","))
		{
			Sql sqlCreateTrx = newSql();
			sqlCreateTrx.start();
			sqlCreateTrx.append("select trx.P_TRX_ID\n");
			sqlCreateTrx.addParameters(resolve("%SESSIONID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			sqlCreateTrx.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			sqlCreateTrx.append("from xam_transactions.create_trx(?,  kp_util.sanatizenumber(?)) trx;\n");
			sqlCreateTrx.finish();
		}
		// Inserts one XAM_TMP_ANSWER row per FORM_F key, all under P_TRX_ID; the ten placeholders
		// bind in the order their parameters are added.
		Loop loopForm = newLoop();
		loopForm.setOver("FORM_F");
		loopForm.start();
		while (loopForm.isTrue()) 
		{		
			if (",save,tmpsave,".contains(","+getTarget()+","))
			{
				Sql sqlInsertAnswer= newSql();
				sqlInsertAnswer.start();
				sqlInsertAnswer.append("INSERT INTO XAM_TMP_ANSWER\n");
				sqlInsertAnswer.append("(intake_id, answer, answer_else, set_sequence, question_id, instance_id, field_id, trx_id)\n");
				sqlInsertAnswer.append("VALUES\n");
				sqlInsertAnswer.append("(\n");
				sqlInsertAnswer.addParameters(resolve("%P_INTAKE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				sqlInsertAnswer.append("kp_util.sanatizenumber(?),\n");
				// The nested pattern reads the variable whose name is the current FORM_F value.
				// The answer is the first ^^-separated element of that value's first 256
				// characters.
				sqlInsertAnswer.addParameters(resolve("%%FORM_F%%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				sqlInsertAnswer.append("kp_util.list_element(substr(?,1,256), 1,'^^'),\n");
				// answer_else uses the key's _else field when is_empty gives 0 for it, otherwise
				// the second ^^ element of the main value. With an empty _else field and a value
				// of A^^B, the row stores A and B.
				sqlInsertAnswer.addParameters(resolve("%%FORM_F%_else%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				sqlInsertAnswer.append("case when kp_util.is_empty(?) = 0\n");
				sqlInsertAnswer.addParameters(resolve("%%FORM_F%_else%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				sqlInsertAnswer.append("then substr(?,1,256)\n");
				sqlInsertAnswer.addParameters(resolve("%%FORM_F%%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				sqlInsertAnswer.append("else kp_util.list_element(substr(?,1,256), 2,'^^')\n");
				sqlInsertAnswer.append("end,\n");
				sqlInsertAnswer.addParameters(resolve("%%FORM_F%_ordergroup%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				sqlInsertAnswer.append("kp_util.sanatizenumber(?),\n");
				// The pattern '....$' keeps the last four characters of the key as the question
				// id: N-2045 gives 2045, N-12345 gives 2345 and N-123 gives -123.
				sqlInsertAnswer.addParameters(resolve("%FORM_F%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				sqlInsertAnswer.append("kp_util.sanatizenumber(substring(? from '....$')),\n");
				sqlInsertAnswer.addParameters(resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				sqlInsertAnswer.append("kp_util.sanatizenumber(?),\n");
				// field_id keeps the whole key, such as N-2045.
				sqlInsertAnswer.addParameters(resolve("%FORM_F%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				sqlInsertAnswer.append("?,\n");
				sqlInsertAnswer.addParameters(resolve("%P_TRX_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				sqlInsertAnswer.append("?\n");
				sqlInsertAnswer.append(")\n");
				sqlInsertAnswer.finish();
			}
		}
		loopForm.finish();			
		// COMMIT stores the inserted rows before processing, so a later ROLLBACK does not remove
		// them.
		if (",save,tmpsave,".contains(","+getTarget()+","))
		{
			Sql sqlCommit= newSql();
			sqlCommit.start();
			sqlCommit.append("COMMIT;\n");
			sqlCommit.finish();
		}
		// Only a full save runs xam_process.process for the transaction, which returns P_RESULT
		// and NEW_INSTANCE_ID; tmpsave leaves the answers unprocessed.
		if (",save,".contains(","+getTarget()+","))
		{
			Sql sqlProcess= newSql();
			sqlProcess.start();
			sqlProcess.addParameters(resolve("%P_TRX_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			sqlProcess.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			sqlProcess.addParameters(resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			sqlProcess.append("select P_RESULT, P_NEW_INSTANCE_ID NEW_INSTANCE_ID from xam_process.process(?, kp_util.sanatizenumber(?), kp_util.sanatizenumber(?));\n");
			sqlProcess.finish();
		}
		// A P_RESULT of 4 sets target to notautorised, rolls back and redirects to xam.error. The
		// redirect carries the context, instance, task, navigation, action, dialog and
		// transaction, each URL-escaped, and return skips the rest of the section.
		if (resolve("%P_RESULT%").equals("4"))
		{
			Assign assignTargetNotAuth = newAssign();
			assignTargetNotAuth.start();
			assignTargetNotAuth.assign("target", "notautorised");
			assignTargetNotAuth.finish();
			Sql sqlRollback = newSql();
			sqlRollback.start();
			sqlRollback.append("ROLLBACK\n");
			sqlRollback.finish();
			Redirect redirectError = newRedirect();
			redirectError.start();
			redirectError.append("cddid=xam.error&cmode="+resolve("%cmode%", Dialog.ESCAPING.URL)+"&P_CONTEXT_ID="+resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.URL)+"&P_INSTANCE_ID="+resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.URL)+"&P_TASK_ID="+resolve("%P_TASK_ID%", Dialog.ESCAPING.URL)+"&P_NAV_ID="+resolve("%P_NAV_ID%", Dialog.ESCAPING.URL)+"&P_ACTION="+resolve("%P_ACTION%", Dialog.ESCAPING.URL)+"&P_HANDLE_TASK_ID="+resolve("%P_HANDLE_TASK_ID%", Dialog.ESCAPING.URL)+"&P_DIALOG="+resolve("%cddid%", Dialog.ESCAPING.URL)+"&P_TRX_ID="+resolve("%P_TRX_ID%", Dialog.ESCAPING.URL)+"");
			redirectError.finish();
			return;
		}
		else 
			if (!resolve("%P_RESULT%").equals("0") && !",tmpsave,".contains(","+getTarget()+","))
			{
				Assign assignTargetError = newAssign();
				assignTargetError.start();
				assignTargetError.assign("target", "error");
				assignTargetError.finish();
				Sql sqlRollback = newSql();
				sqlRollback.start();
				sqlRollback.append("ROLLBACK\n");
				sqlRollback.finish();
				Redirect redirectError = newRedirect();
				redirectError.start();
				redirectError.append("cddid=xam.error&cmode="+resolve("%cmode%", Dialog.ESCAPING.URL)+"&P_CONTEXT_ID="+resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.URL)+"&P_INSTANCE_ID="+resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.URL)+"&P_TASK_ID="+resolve("%P_TASK_ID%", Dialog.ESCAPING.URL)+"&P_NAV_ID="+resolve("%P_NAV_ID%", Dialog.ESCAPING.URL)+"&P_ACTION="+resolve("%P_ACTION%", Dialog.ESCAPING.URL)+"&P_HANDLE_TASK_ID="+resolve("%P_HANDLE_TASK_ID%", Dialog.ESCAPING.URL)+"&P_DIALOG="+resolve("%cddid%", Dialog.ESCAPING.URL)+"&P_TRX_ID="+resolve("%P_TRX_ID%", Dialog.ESCAPING.URL)+"");
				redirectError.finish();
				return;
			}
		// P_ROW_ID keeps its posted value, with N0 as the default, and becomes the prefix of the
		// text field names for the new instance's answers.
		Assign assignRowId = newAssign();	
		assignRowId.setDefault("N0");
		assignRowId.start();	
		assignRowId.assign("P_ROW_ID", ""+resolve("%P_ROW_ID%", Dialog.ESCAPING.NONE)+"");
		assignRowId.finish();
		if (",save,tmpsave,".contains(","+getTarget()+","))
		{
			// Selects the text and assessment answers of NEW_INSTANCE_ID, falling back through nvl
			// to P_INSTANCE_ID, each with a text field name. With P_ROW_ID N0, context 7 and
			// question 45, an answer of the new instance gives N0_7-45; any other gives instance
			// id, hyphen and question id.
			Sql sqlFiles = newSql();
			sqlFiles.setId("files");
			sqlFiles.start();
			sqlFiles.append("SELECT\n");
			sqlFiles.append("INTAKE_ANSWER_ID \"FILE_NAME\",\n");
			sqlFiles.append("CASE\n");
			sqlFiles.addParameters(resolve("%NEW_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			sqlFiles.append("WHEN ia.instance_id=kp_util.sanatizenumber(?) THEN\n");
			sqlFiles.addParameters(resolve("%P_ROW_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			sqlFiles.append("? || '_' || ia.context_id || '-' ||ia.question_id\n");
			sqlFiles.append("ELSE ia.instance_id || '-' || ia.question_id\n");
			sqlFiles.append("END \"TEXT_FIELD\"\n");
			sqlFiles.append("FROM XAM_INTAKE_ANSWER_ACTUAL ia\n");
			sqlFiles.addParameters(resolve("%NEW_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			sqlFiles.addParameters(resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			sqlFiles.append("WHERE INSTANCE_ID=nvl(kp_util.sanatizenumber(?),kp_util.sanatizenumber(?))\n");
			sqlFiles.addParameters(resolve("%QT_TEXT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			sqlFiles.addParameters(resolve("%QT_ASSESSMENT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			sqlFiles.append("AND (QUESTIONTYPE_ID = kp_util.sanatizenumber(?) OR QUESTIONTYPE_ID = kp_util.sanatizenumber(?))\n");
			sqlFiles.finish();
		}
		if (",save,tmpsave,".contains(","+getTarget()+","))
		{
			// For each such answer, a numeric file pointer is created, and the posted text named
			// by TEXT_FIELD is saved in a file named after that pointer.
			Loop loopFiles = newLoop();
			loopFiles.setOver("files");
			loopFiles.start();
			while (loopFiles.isTrue()) 
			{		
				if (",save,tmpsave,".contains(","+getTarget()+","))
				{
					Sql sqlFilePointer= newSql();
					sqlFilePointer.start();
					// The OUT parameter is added first because it fills the leading ? of the call
					// syntax.
					sqlFilePointer.addParameters("FILE_POINTER", Sql.InOutType.OUT, Sql.SqlOutType.NUM);
					sqlFilePointer.addParameters(resolve("%FILE_NAME%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
					sqlFilePointer.append("{ ? = call xam_intakes.create_file_pointer(kp_util.sanatizenumber(?)) }\n");
					sqlFilePointer.finish();
				}
				if (",save,tmpsave,".contains(","+getTarget()+","))
				{
					Textfile textfileAnswer= newTextfile();
					textfileAnswer.setFilename(""+resolve("%FILE_POINTER%", Dialog.ESCAPING.NONE)+"_xam_intake_answer");
					textfileAnswer.setAction("save");
					textfileAnswer.start();
					textfileAnswer.setData(""+resolve("%%TEXT_FIELD%%", Dialog.ESCAPING.NONE)+"");
					textfileAnswer.finish();
				}
			}
			loopFiles.finish();			
		}
		if (",save,tmpsave,".contains(","+getTarget()+","))
		{
			// Same selection restricted to QT_ASSESSMENT, with its own aliases for the id and the
			// field name.
			Sql sqlAssess = newSql();
			sqlAssess.setId("assess");
			sqlAssess.start();
			sqlAssess.append("SELECT\n");
			sqlAssess.append("INTAKE_ANSWER_ID \"ASSESS_FILENAME\",\n");
			sqlAssess.append("CASE\n");
			sqlAssess.addParameters(resolve("%NEW_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			sqlAssess.append("WHEN ia.instance_id=kp_util.sanatizenumber(?) THEN\n");
			sqlAssess.addParameters(resolve("%P_ROW_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			sqlAssess.append("? || '_' || ia.context_id || '-' ||ia.question_id\n");
			sqlAssess.append("ELSE ia.instance_id || '-' || ia.question_id\n");
			sqlAssess.append("END \"ASSESS_TEXT_FIELD\"\n");
			sqlAssess.append("FROM XAM_INTAKE_ANSWER_ACTUAL ia\n");
			sqlAssess.addParameters(resolve("%NEW_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			sqlAssess.addParameters(resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			sqlAssess.append("WHERE INSTANCE_ID=nvl(kp_util.sanatizenumber(?),kp_util.sanatizenumber(?))\n");
			sqlAssess.addParameters(resolve("%QT_ASSESSMENT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			sqlAssess.append("AND QUESTIONTYPE_ID = kp_util.sanatizenumber(?)\n");
			sqlAssess.finish();
		}
		if (",save,tmpsave,".contains(","+getTarget()+","))
		{
			// Each assessment answer gets its own pointer and two files: the posted text with the
			// _clean suffix, and the empty variable's value with the _comment suffix.
			Loop loopAssess = newLoop();
			loopAssess.setOver("assess");
			loopAssess.start();
			while (loopAssess.isTrue()) 
			{		
				if (",save,tmpsave,".contains(","+getTarget()+","))
				{
					Sql sqlAssessPointer= newSql();
					sqlAssessPointer.start();
					sqlAssessPointer.addParameters("FILE_POINTER", Sql.InOutType.OUT, Sql.SqlOutType.NUM);
					sqlAssessPointer.addParameters(resolve("%ASSESS_FILENAME%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
					sqlAssessPointer.append("{ ? = call xam_intakes.create_file_pointer(kp_util.sanatizenumber(?)) }\n");
					sqlAssessPointer.finish();
				}
				if (",save,tmpsave,".contains(","+getTarget()+","))
				{
					Textfile textfileAssessClean= newTextfile();
					textfileAssessClean.setFilename(""+resolve("%FILE_POINTER%", Dialog.ESCAPING.NONE)+"_xam_intake_answer_clean");
					textfileAssessClean.setAction("save");
					textfileAssessClean.start();
					textfileAssessClean.setData(""+resolve("%%ASSESS_TEXT_FIELD%%", Dialog.ESCAPING.NONE)+"");
					textfileAssessClean.finish();
				}
				if (",save,tmpsave,".contains(","+getTarget()+","))
				{
					Textfile textfileAssessComment= newTextfile();
					textfileAssessComment.setFilename(""+resolve("%FILE_POINTER%", Dialog.ESCAPING.NONE)+"_xam_intake_answer_comment");
					textfileAssessComment.setAction("save");
					textfileAssessComment.start();
					textfileAssessComment.setData(""+resolve("%empty%", Dialog.ESCAPING.NONE)+"");
					textfileAssessComment.finish();
				}
			}
			loopAssess.finish();			
		}
		if (",save,tmpsave,".contains(","+getTarget()+","))
		{
			// A second COMMIT stores what the pointer calls wrote in the loops.
			Sql sqlCommitFinal= newSql();
			sqlCommitFinal.start();
			sqlCommitFinal.append("COMMIT\n");
			sqlCommitFinal.finish();
		}
	}
	else
	{
		// Without the needed permission nothing is written; the section goes on to the closing
		// redirect.
		Assign assignTargetNotAuth = newAssign();
		assignTargetNotAuth.start();
		assignTargetNotAuth.assign("target", "notautorised");
		assignTargetNotAuth.finish();
	}
	if (",save,tmpsave,".contains(","+getTarget()+","))
	{
		// NEW_INSTANCE_ID keeps its value, with P_INSTANCE_ID given as the default.
		Assign assignNewInstanceId = newAssign();	
		assignNewInstanceId.setDefault(""+resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE)+"");
		assignNewInstanceId.start();	
		assignNewInstanceId.assign("NEW_INSTANCE_ID", ""+resolve("%NEW_INSTANCE_ID%", Dialog.ESCAPING.NONE)+"");
		assignNewInstanceId.finish();
	}
	// Postprocessing when a task is active
	if (!resolve("%P_TASK_ID%").equals(""))
	{
		// After an add saved under a task, the task, context and new instance are passed to
		// select_instance.
		if (resolve("%ACTION_F%").equals("add") && ",save,".contains(","+getTarget()+","))
		{
			Sql sqlSelectInstance= newSql();
			sqlSelectInstance.setId("IntakeShow_07");
			sqlSelectInstance.start();
			sqlSelectInstance.addParameters(resolve("%P_TASK_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			sqlSelectInstance.addParameters(resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			sqlSelectInstance.addParameters(resolve("%NEW_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			sqlSelectInstance.append("SELECT p_result FROM xam_handler_chy.select_instance(kp_util.sanatizenumber(?), kp_util.sanatizenumber(?), kp_util.sanatizenumber(?));\n");
			sqlSelectInstance.finish();
		}
		// With an original target of save_and_next and a save, the task is marked done and the
		// request moves to the next task returned by mark_done, skipping the window history.
		// return keeps the end redirect from running.
		if (resolve("%org_target%").equals("save_and_next"))
		{
			if (",save,".contains(","+getTarget()+","))
			{
				Sql sqlMarkDone= newSql();
				sqlMarkDone.start();
				sqlMarkDone.addParameters(resolve("%P_TASK_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				sqlMarkDone.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				sqlMarkDone.append("select p_result, p_next_task_id from xam_handler_chy.mark_done(kp_util.sanatizenumber(?),kp_util.sanatizenumber(?))\n");
				sqlMarkDone.finish();
			}
			if (",save,".contains(","+getTarget()+","))
			{
				Redirect redirectNext = newRedirect();
				redirectNext.start();
				redirectNext.append("cddid=xam.handle_task&P_TASK_ID="+resolve("%P_NEXT_TASK_ID%", Dialog.ESCAPING.URL)+"&PREV_TASK_ID="+resolve("%P_TASK_ID%", Dialog.ESCAPING.URL)+"&skipkpwindowhistory=true");
				redirectNext.finish();
				return;
			}
		}
	}
	// Every path that has not returned ends here, redirecting to endstream with cmode and the
	// handle-task id.
	Redirect redirectEnd = newRedirect();
	redirectEnd.start();
	redirectEnd.append("cddid=endstream&cmode="+resolve("%cmode%", Dialog.ESCAPING.URL)+"&P_HANDLE_TASK_ID="+resolve("%P_HANDLE_TASK_ID%", Dialog.ESCAPING.URL)+"");
	redirectEnd.finish();
	
//{{CHEYENNE_GEN_END}}
}

//{{CHEYENNE_GEN_BEGIN}}
	private static final String cLanguages[] = new String[]
	{
		null,
		"nl",
		"en"
	};
	/**
	 * Holds no translation rows.
	 */
	private static final String cTranslations[][] = new String[][]
	{
	};
//{{CHEYENNE_GEN_END}}
}
