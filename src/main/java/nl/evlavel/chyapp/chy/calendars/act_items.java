/*
 * Serves calendar data for project activities and saves changes to them, as a dialog whose three
 * sections each first enforce the comma-separated "role" annotation. loadSection runs one of two
 * queries under the id "list": all activities, optionally narrowed by project, organisation and
 * user, when no P_ID resolves, or else one activity's title, start and end timestamps, status and
 * project. dialogSection prints those rows as cal_items/item or props/prop markup, wrapped in a
 * json element when cmode is json, and reads columns that only loadSection's queries define.
 * submitSection maps posted title, dates, description and id onto question keys of the MED_ACT
 * form, checks create or update permission and stages the answers in XAM_TMP_ANSWER under a
 * transaction. It then runs the processing procedure, writes text files for text and assessment
 * answers, and redirects.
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
 * Every section resolves values through %NAME% placeholders, so variables set by Assign or by Sql
 * column aliases in one step are visible to the steps after it.
 */
public class act_items extends Dialog{
  private int iLanguageIdx;
	/**
	 * Comma-separated role list read from the "role" annotation; null means the dialog is open to
	 * any role.
	 */
	private String iAuthRoles;
	/**
	 * One logger is shared by all instances; it records the current and required role on each
	 * authorised section call. initialize switches the dialog out of legacy mode before any
	 * section runs.
	 */
	private static Logger log4j = Log4jUtil.createLogger();	protected void initialize() {
		setLegacyMode(false);	}

	/**
	 * Builds the data that dialogSection prints: a list of activities, or the details of one
	 * activity, depending on whether P_ID resolves to a value.
	 */
	protected void loadSection() {
// load annotations
iAuthRoles = getAnnotation("role");
// The same role check opens every section, so each request is checked whatever section it enters.
if (iAuthRoles !=null) {
String lRole = getRole();
log4j.info("Current role: "+getRole());
log4j.info("Required roles: "+iAuthRoles);
if (lRole ==null || lRole.equals("")) {
throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
}
// Both the required list and the role are wrapped in commas so that only whole entries match: with
// roles "admin,editor", role "edit" builds ",edit," and fails, while "editor" builds ",editor,"
// and passes.
if (!(","+iAuthRoles+",").contains(","+lRole+",")) {
throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
}
}
// The index is looked up from cLanguages, whose slot 0 is null.
iLanguageIdx = getLanguageIdx(cLanguages);
{Assign lAssign1=this.newAssign();
// P_ID is assigned from the request parameter id, with the current P_ID given as the default.
lAssign1.setDefault(""+this.resolve("%P_ID%",Dialog.ESCAPING.NONE)+"");
lAssign1.start();
lAssign1.assign("P_ID", ""+this.resolve("%id%",Dialog.ESCAPING.NONE)+"");
// Without an id the "list" query returns one row per activity, with its latest intake time as
// moddate, for the item list.
lAssign1.finish(); }if (resolve("%P_ID%").isEmpty()) {Sql lSql2 = newSql();
lSql2.setId ("list");
lSql2.start();
lSql2.append("select\n");
lSql2.append("pa.instance_id,\n");
lSql2.append("(select to_char(max(ia.intake_date),'DD-MM-YYYY HH24:MI:SS') from xam_intake_answer ia where ia.instance_id=pa.instance_id) moddate,\n");
lSql2.append("pa.w_act_naam item_name\n");
lSql2.append("from bp_act_vw pa\n");
// Parameters bind to the ? marks in the order addParameters is called, so each pair of calls feeds
// the two marks of the line appended after it.
lSql2.addParameters(this.resolve("%P_PROJ_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
lSql2.addParameters(this.resolve("%P_PROJ_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
// Each filter value is passed twice: an empty value makes is_empty return 1 and switches the
// filter off, so with no project, organisation or user set every activity row is returned.
lSql2.append("where (kp_util.is_empty(?)=1 or w_proj=kp_util.sanatizenumber(?))\n");
lSql2.addParameters(this.resolve("%P_ORG_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
lSql2.addParameters(this.resolve("%P_ORG_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
lSql2.append("AND (kp_util.is_empty(?)=1 or w_org=kp_util.sanatizenumber(?))\n");
lSql2.addParameters(this.resolve("%P_USER_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
lSql2.addParameters(this.resolve("%P_USER_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
lSql2.append("AND (kp_util.is_empty(?)=1 or w_betrokken=kp_util.sanatizenumber(?))\n");
lSql2.finish();
} else {Sql lSql3 = newSql();
lSql3.setId ("list");
lSql3.start();
lSql3.append("select i.w_act_naam act_actie,\n");
// The stored time is text with a leading 'T'; substring from 2 drops it before the cast, so
// 'T13:30:00' becomes 13:30 added to the planned date. An empty start time falls back to
// 'T09:00:00', an empty end time to 'T17:00:00'.
lSql3.append("to_char(i.w_gepl_start + substring(case when kp_util.is_empty(i.w_starttijd)=1 then 'T09:00:00' else i.w_starttijd end from 2)::time, 'YYYY-MM-DD\"T\"HH24:MI:SSTZ') act_date_from,\n");
lSql3.append("to_char(i.w_gepl_eind + substring(case when kp_util.is_empty(i.w_eindtijd)=1 then 'T17:00:00' else i.w_eindtijd end from 2)::time, 'YYYY-MM-DD\"T\"HH24:MI:SSTZ') act_date_to,\n");
lSql3.append("i.w_status_txt,\n");
lSql3.append("i.w_proj\n");
lSql3.append("from bp_act_vw i\n");
// The single id is the only parameter, so at most the activity with that instance id is returned.
lSql3.addParameters(this.resolve("%P_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
lSql3.append("WHERE i.instance_id=kp_util.sanatizenumber(?)\n");
lSql3.finish();
}
	}

	/**
	 * Writes the response markup from the rows loaded by loadSection, using the same P_ID test to
	 * choose between list and detail output.
	 */
	protected void dialogSection() {iAuthRoles = getAnnotation("role");
if (iAuthRoles !=null) {
String lRole = getRole();
log4j.info("Current role: "+getRole());
log4j.info("Required roles: "+iAuthRoles);
if (lRole ==null || lRole.equals("")) {
throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
}
if (!(","+iAuthRoles+",").contains(","+lRole+",")) {
throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
}
}
iLanguageIdx = getLanguageIdx(cLanguages);
// In json mode the output sits inside a json element; the other branch prints the same markup
// without it and leaves out the parent property.
if (resolve("%cmode%").equals("json")) {{print("<json>"); }
// List mode prints one empty item element per row, with the id, name and modification date as
// attributes.
if (resolve("%P_ID%").isEmpty()) {{print("<cal_items>"); }{Loop lLoop7 = newLoop();
lLoop7.setOver("list");
lLoop7.start();
while (lLoop7.isTrue()) {{print("<item id=\""+resolve("%INSTANCE_ID%")+"\" name=\""+resolve("%ITEM_NAME%")+"\" moddate=\""+resolve("%MODDATE%")+"\">"); }{print("</item>"); }
}
// Detail mode prints title, date_from, date_to, desc and parent properties from the single
// activity row; parent carries the project column.
lLoop7.finish(); }{print("</cal_items>"); }} else {{print("<props>"); }{print("<prop name=\"title\">"); }{print(""+resolve("%act_actie%")+""); }{print("</prop>"); }{print("<prop name=\"date_from\">"); }{print(""+resolve("%act_date_from%")+""); }{print("</prop>"); }{print("<prop name=\"date_to\">"); }{print(""+resolve("%act_date_to%")+""); }{print("</prop>"); }{print("<prop name=\"desc\">"); }{print(""+resolve("%w_status_txt%")+""); }{print("</prop>"); }{print("<prop name=\"parent\">"); }{print(""+resolve("%w_proj%")+""); }{print("</prop>"); }{print("</props>"); }}{print("</json>"); }} else {if (resolve("%P_ID%").isEmpty()) {{print("<cal_items>"); }{Loop lLoop21 = newLoop();
lLoop21.setOver("list");
lLoop21.start();
while (lLoop21.isTrue()) {{print("<item id=\""+resolve("%INSTANCE_ID%")+"\" name=\""+resolve("%ITEM_NAME%")+"\" moddate=\""+resolve("%MODDATE%")+"\">"); }{print("</item>"); }
}
// Outside json mode the detail output has four properties and no parent.
lLoop21.finish(); }{print("</cal_items>"); }} else {{print("<props>"); }{print("<prop name=\"title\">"); }{print(""+resolve("%act_actie%")+""); }{print("</prop>"); }{print("<prop name=\"date_from\">"); }{print(""+resolve("%act_date_from%")+""); }{print("</prop>"); }{print("<prop name=\"date_to\">"); }{print(""+resolve("%act_date_to%")+""); }{print("</prop>"); }{print("<prop name=\"desc\">"); }{print(""+resolve("%w_status_txt%")+""); }{print("</prop>"); }{print("</props>"); }}}

	}

	/**
	 * Saves a posted activity: resolves the instance, builds question-keyed answers, checks
	 * permissions, stages and processes the answers in a transaction, writes answer text files,
	 * then redirects to an error page, the next task or endstream.
	 */
	protected void submitSection() {iAuthRoles = getAnnotation("role");
if (iAuthRoles !=null) {
String lRole = getRole();
log4j.info("Current role: "+getRole());
log4j.info("Required roles: "+iAuthRoles);
if (lRole ==null || lRole.equals("")) {
throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
}
if (!(","+iAuthRoles+",").contains(","+lRole+",")) {
throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
}
}
iLanguageIdx = getLanguageIdx(cLanguages);
// Without P_INSTANCE_ID the instance is looked up by address path from the posted id and user;
// limit 1 keeps only the first match in P_ID.
if ("" .equals(resolve("%P_INSTANCE_ID%"))) {Sql lSql31 = newSql();
lSql31.start();
lSql31.append("select\n");
lSql31.append("c.instance_id P_ID\n");
lSql31.addParameters(this.resolve("%id%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
lSql31.addParameters(this.resolve("%THIS_USER_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
// The id is spliced between doubled quotes inside the path string, so id 42 yields
// /C:MED_ACT[@ACT_ID='42'].
lSql31.append("from xam_address.get('/C:MED_ACT[@ACT_ID=''' || ? || ''']', kp_util.sanatizenumber(?)) c\n");
lSql31.append("limit 1\n");
lSql31.finish();
} else {Assign lAssign32=this.newAssign();
lAssign32.start();
lAssign32.assign("P_ID", ""+this.resolve("%P_INSTANCE_ID%",Dialog.ESCAPING.NONE)+"");
lAssign32.finish(); }Sql lSql33 = newSql();
lSql33.start();
// P_CONTEXT_ID is later passed to get_context_ids and to the error and select_instance calls.
lSql33.append("select context_id P_CONTEXT_ID from xam_context where context_code='PROJ_ACT'\n");
lSql33.finish();
// When no instance was found the dialog treats the request as an add: P_ID takes
// THIS_MEDEWERKER_ID and answer keys are prefixed with "N" instead of an instance id.
if (resolve("%P_ID%").isEmpty()) {Assign lAssign34=this.newAssign();
lAssign34.start();
lAssign34.assign("P_ID", ""+this.resolve("%THIS_MEDEWERKER_ID%",Dialog.ESCAPING.NONE)+"");
lAssign34.finish();
Assign lAssign35=this.newAssign();
lAssign35.start();
lAssign35.assign("ACTION_F", "add");
lAssign35.finish();
Assign lAssign36=this.newAssign();
lAssign36.start();
lAssign36.assign("P_Q_ID", "N");
lAssign36.finish();
} else {Assign lAssign37=this.newAssign();
lAssign37.start();
lAssign37.assign("P_Q_ID", ""+this.resolve("%P_ID%",Dialog.ESCAPING.NONE)+"");
lAssign37.finish(); }Assign lAssign38=this.newAssign();
lAssign38.start();
// P_INSTANCE_ID is overwritten with whatever P_ID now holds, so all later steps read the resolved
// value.
lAssign38.assign("P_INSTANCE_ID", ""+this.resolve("%P_ID%",Dialog.ESCAPING.NONE)+"");
lAssign38.finish();
Sql lSql39 = newSql();
lSql39.start();
// Loads the subject of the resolved instance into p_subject_id.
lSql39.append("select i.subject_id p_subject_id\n");
lSql39.append("from xam_instance i\n");
lSql39.addParameters(this.resolve("%P_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
lSql39.append("where i.instance_id = kp_util.sanatizenumber(?)\n");
lSql39.finish();
// Maps the logged-in user to the subject of type USER whose ext_id matches.
Sql lSql40 = newSql();
lSql40.start();
lSql40.append("select\n");
lSql40.append("s.subject_id CURR_SUBJECT_ID\n");
lSql40.addParameters(this.resolve("%THIS_USER_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
lSql40.append("from xam_subject s where s.ext_id=kp_util.sanatizenumber(?)\n");
lSql40.append("and s.type='USER'\n");
lSql40.finish();
Assign lAssign41=this.newAssign();
lAssign41.start();
lAssign41.assign("TMP_SAVE", "0");
lAssign41.finish();
// FORM_F lists one key per question of the MED_ACT form in display order, such as N-1074 for a new
// activity; it drives the insert loop below.
Sql lSql42 = newSql();
lSql42.setId ("FORM_F");
lSql42.start();
lSql42.append("select\n");
lSql42.addParameters(this.resolve("%P_Q_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
lSql42.append("? || '-' || cq.question_id form_f\n");
lSql42.append("from xam_context c\n");
lSql42.append("join xam_context_question cq on c.context_id=cq.context_id\n");
lSql42.append("where c.context_code='MED_ACT'\n");
lSql42.append("order by cq.display_order\n");
lSql42.finish();
// The target variable is set to save before the form values are mapped.
Assign lAssign43=this.newAssign();
lAssign43.start();
lAssign43.assign("target", "save");
lAssign43.finish();
// With store-as ASSIGN, the single row's q_key names a variable and q_val is its value; this
// stores the posted title under P_Q_ID-1074, the key that the FORM_F loop later resolves.
Sql lSql44 = newSql();
lSql44.setStoreAs ("ASSIGN");
lSql44.start();
lSql44.addParameters(this.resolve("%P_Q_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
lSql44.addParameters(this.resolve("%title%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
lSql44.append("select ?|| '-1074' q_key, ? q_val\n");
lSql44.finish();
Sql lSql45 = newSql();
lSql45.setStoreAs ("ASSIGN");
lSql45.start();
lSql45.addParameters(this.resolve("%P_Q_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
lSql45.addParameters(this.resolve("%date_from%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
// Dates are split into a DD-MM-YYYY date key and a separate time key.
lSql45.append("select ? || '-1078' q_key ,to_char(?::timestamp,'DD-MM-YYYY') q_val\n");
lSql45.finish();
Sql lSql46 = newSql();
lSql46.setStoreAs ("ASSIGN");
lSql46.start();
lSql46.addParameters(this.resolve("%P_Q_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
lSql46.addParameters(this.resolve("%date_from%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
// The time key gets a leading 'T', so a date_from at 14:05 stores 'T14:05:00', the form that
// loadSection's detail query strips again.
lSql46.append("select ? || '-1079' q_key,'T'||to_char(?::timestamp,'HH24:MI:SS') q_val\n");
lSql46.finish();
Sql lSql47 = newSql();
lSql47.setStoreAs ("ASSIGN");
lSql47.start();
lSql47.addParameters(this.resolve("%P_Q_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
lSql47.addParameters(this.resolve("%date_to%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
lSql47.append("select ? || '-1082' q_key,to_char(?::timestamp,'DD-MM-YYYY') q_val\n");
lSql47.finish();
Sql lSql48 = newSql();
lSql48.setStoreAs ("ASSIGN");
lSql48.start();
lSql48.addParameters(this.resolve("%P_Q_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
lSql48.addParameters(this.resolve("%date_to%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
lSql48.append("select ? || '-1083' q_key,'T'||to_char(?::timestamp,'HH24:MI:SS') q_val\n");
lSql48.finish();
Sql lSql49 = newSql();
lSql49.setStoreAs ("ASSIGN");
lSql49.start();
lSql49.addParameters(this.resolve("%P_Q_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
lSql49.addParameters(this.resolve("%desc%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
lSql49.append("select ? || '-1077' q_key, ? q_val\n");
lSql49.finish();
Sql lSql50 = newSql();
lSql50.setStoreAs ("ASSIGN");
lSql50.start();
lSql50.addParameters(this.resolve("%P_Q_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
lSql50.addParameters(this.resolve("%id%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
lSql50.append("select ? || '-1087' q_key, ? q_val\n");
lSql50.finish();
Sql lSql51 = newSql();
lSql51.setId ("questiontypes_s");
lSql51.start();
// These twelve queries each set a QT_* variable to the id of a named question type; QT_TEXT and
// QT_ASSESSMENT choose the answers written to files below.
lSql51.append("SELECT QUESTIONTYPE_ID  \"QT_OPEN\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'open'\n");
lSql51.finish();
Sql lSql52 = newSql();
lSql52.setId ("questiontypes_s");
lSql52.start();
lSql52.append("SELECT QUESTIONTYPE_ID  \"QT_NUMBER\"           FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'number'\n");
lSql52.finish();
Sql lSql53 = newSql();
lSql53.setId ("questiontypes_s");
lSql53.start();
lSql53.append("SELECT QUESTIONTYPE_ID  \"QT_DATE\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'date'\n");
lSql53.finish();
Sql lSql54 = newSql();
lSql54.setId ("questiontypes_s");
lSql54.start();
lSql54.append("SELECT QUESTIONTYPE_ID  \"QT_TEXT\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'text'\n");
lSql54.finish();
Sql lSql55 = newSql();
lSql55.setId ("questiontypes_s");
lSql55.start();
lSql55.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel'\n");
lSql55.finish();
Sql lSql56 = newSql();
lSql56.setId ("questiontypes_s");
lSql56.start();
lSql56.append("SELECT QUESTIONTYPE_ID  \"QT_MULTI_SEL\"        FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'multi_sel'\n");
lSql56.finish();
Sql lSql57 = newSql();
lSql57.setId ("questiontypes_s");
lSql57.start();
lSql57.append("SELECT QUESTIONTYPE_ID  \"QT_ASSESSMENT\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'assessment'\n");
lSql57.finish();
Sql lSql58 = newSql();
lSql58.setId ("questiontypes_s");
lSql58.start();
lSql58.append("SELECT QUESTIONTYPE_ID  \"QT_SET\"              FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'set'\n");
lSql58.finish();
Sql lSql59 = newSql();
lSql59.setId ("questiontypes_s");
lSql59.start();
lSql59.append("SELECT QUESTIONTYPE_ID  \"QT_COMMENT\"          FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'comment'\n");
lSql59.finish();
Sql lSql60 = newSql();
lSql60.setId ("questiontypes_s");
lSql60.start();
lSql60.append("SELECT QUESTIONTYPE_ID  \"QT_DYNAMICLABEL\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'DynamicLabel'\n");
lSql60.finish();
Sql lSql61 = newSql();
lSql61.setId ("questiontypes_s");
lSql61.start();
lSql61.append("SELECT QUESTIONTYPE_ID  \"QT_DOCUMENT\"         FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'document'\n");
lSql61.finish();
Sql lSql62 = newSql();
lSql62.setId ("questiontypes_s");
lSql62.start();
lSql62.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL_Q\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel_q'\n");
lSql62.finish();
// Resolves the data, list and view context ids for the context; the data context then drives the
// permission lookup.
Sql lSql64 = newSql();
lSql64.start();
lSql64.append("SELECT\n");
lSql64.append("p_data_context_id,\n");
lSql64.append("p_list_context_id,\n");
lSql64.append("p_view_context_id\n");
lSql64.addParameters(this.resolve("%P_CONTEXT_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
lSql64.addParameters(this.resolve("%P_CONTEXT_CODE%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
lSql64.append("FROM xam_contexts.get_context_ids(kp_util.sanatizenumber(?), ?)\n");
lSql64.finish();
Assign lAssign65=this.newAssign();
lAssign65.start();
lAssign65.assign("P_AUTH_CONTEXT_ID", ""+this.resolve("%P_DATA_CONTEXT_ID%",Dialog.ESCAPING.NONE)+"");
lAssign65.finish();
// Loads the user's create, read, update, inactive and delete flags for the data context; only
// create and update are checked in this section.
Sql lSql66 = newSql();
lSql66.setId ("getauth_s");
lSql66.start();
lSql66.append("select\n");
lSql66.append("auth_create,auth_read,auth_update,auth_inactive,auth_delete\n");
lSql66.addParameters(this.resolve("%THIS_USER_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
lSql66.addParameters(this.resolve("%P_AUTH_CONTEXT_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
lSql66.append("FROM xam_contexts.get_permissions(kp_util.sanatizenumber(?), kp_util.sanatizenumber(?))\n");
lSql66.finish();
// For a permitted interlinked add, instance and subject are set to the literal text "null", so
// later steps work without the looked-up instance.
if (resolve("%P_INTERLINK%").equals("1") && resolve("%ACTION_F%").equals("add") && resolve("%auth_create%").equals("1")) {Assign lAssign67=this.newAssign();
lAssign67.start();
lAssign67.assign("P_INSTANCE_ID", "null");
lAssign67.finish();
Assign lAssign68=this.newAssign();
lAssign68.start();
lAssign68.assign("P_SUBJECT_ID", "null");
lAssign68.finish();
}if (resolve("%ACTION_F%").equals("add") && resolve("%auth_create%").equals("1") || !resolve("%ACTION_F%").equals("add") && resolve("%auth_update%").equals("1")) {if (",save,tmpsave,".contains(","+this.getTarget()+",")) {Assign lAssign69=this.newAssign();
// Reached only when the request may proceed: && binds tighter than ||, so an add needs auth_create
// 1 and any other action needs auth_update 1. On save or tmpsave the subject and form id are taken
// from their posted _F fields.
lAssign69.start();
lAssign69.assign("CURR_SUBJECT_ID", ""+this.resolve("%CURR_SUBJECT_ID_F%",Dialog.ESCAPING.NONE)+"");
lAssign69.assign("FORM_ID", ""+this.resolve("%FORM_ID_F%",Dialog.ESCAPING.NONE)+"");
// TMP_SAVE becomes 0 for save and 1 for tmpsave; any other target keeps the 0 set earlier.
lAssign69.finish(); }if (",save,".contains(","+this.getTarget()+",")) {Assign lAssign70=this.newAssign();
lAssign70.start();
lAssign70.assign("TMP_SAVE", "0");
lAssign70.finish(); }if (",tmpsave,".contains(","+this.getTarget()+",")) {Assign lAssign71=this.newAssign();
lAssign71.start();
lAssign71.assign("TMP_SAVE", "1");
// Action code is C for add and U for edit; other actions leave P_ACTION_SHORT unset.
lAssign71.finish(); }if (resolve("%ACTION_F%").equals("add")) {Assign lAssign72=this.newAssign();
lAssign72.start();
lAssign72.assign("P_ACTION_SHORT", "C");
lAssign72.finish();
} else {if (resolve("%ACTION_F%").equals("edit")) {Assign lAssign73=this.newAssign();
lAssign73.start();
lAssign73.assign("P_ACTION_SHORT", "U");
// A transaction is created once per session and user only when none was passed in, so a resubmit
// with P_TRX_ID reuses it.
lAssign73.finish(); }}if (resolve("%P_TRX_ID%").equals("") && ",save,tmpsave,".contains(","+this.getTarget()+",")) {Sql lSql74 = newSql();
lSql74.start();
lSql74.append("select trx.P_TRX_ID\n");
lSql74.addParameters(this.resolve("%SESSIONID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
lSql74.addParameters(this.resolve("%THIS_USER_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
lSql74.append("from xam_transactions.create_trx(?,  kp_util.sanatizenumber(?)) trx;\n");
lSql74.finish();
}{Loop lLoop76 = newLoop();
// One XAM_TMP_ANSWER row is staged per MED_ACT question key.
lLoop76.setOver("FORM_F");
lLoop76.start();
while (lLoop76.isTrue()) {if (",save,tmpsave,".contains(","+this.getTarget()+",")) {Sql lSql75 = newSql();
// %%FORM_F%% resolves twice: first to a key such as N-1074, then to the value stored under that
// key.
lSql75.start();
lSql75.append("INSERT INTO XAM_TMP_ANSWER\n");
lSql75.append("(intake_id, answer, answer_else, set_sequence, question_id, instance_id, field_id, trx_id)\n");
lSql75.append("VALUES\n");
lSql75.append("(\n");
lSql75.addParameters(this.resolve("%P_INTAKE_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
lSql75.append("kp_util.sanatizenumber(?),\n");
lSql75.addParameters(this.resolve("%%FORM_F%%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
// The answer is cut to 256 characters and only its first '^^'-separated element is kept.
lSql75.append("kp_util.list_element(substr(?,1,256), 1,'^^'),\n");
lSql75.addParameters(this.resolve("%%FORM_F%_else%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
// A non-empty _else field wins; otherwise the second '^^' element of the answer fills answer_else.
lSql75.append("case when kp_util.is_empty(?) = 0\n");
lSql75.addParameters(this.resolve("%%FORM_F%_else%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
lSql75.append("then substr(?,1,256)\n");
lSql75.addParameters(this.resolve("%%FORM_F%%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
lSql75.append("else kp_util.list_element(substr(?,1,256), 2,'^^')\n");
lSql75.append("end,\n");
lSql75.addParameters(this.resolve("%%FORM_F%_ordergroup%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
lSql75.append("kp_util.sanatizenumber(?),\n");
lSql75.addParameters(this.resolve("%FORM_F%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
// The question id is the last four characters of the key, so N-1074 gives 1074.
lSql75.append("kp_util.sanatizenumber(substring(? from '....$')),\n");
lSql75.addParameters(this.resolve("%P_INSTANCE_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
lSql75.append("kp_util.sanatizenumber(?),\n");
lSql75.addParameters(this.resolve("%FORM_F%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
lSql75.append("?,\n");
lSql75.addParameters(this.resolve("%P_TRX_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
lSql75.append("?\n");
lSql75.append(")\n");
lSql75.finish(); }}
// The staged answers are committed before processing.
lLoop76.finish(); }if (",save,tmpsave,".contains(","+this.getTarget()+",")) {Sql lSql77 = newSql();
lSql77.start();
lSql77.append("COMMIT;\n");
// Only a final save runs the processing procedure, which returns P_RESULT and the new instance id.
lSql77.finish(); }if (",save,".contains(","+this.getTarget()+",")) {Sql lSql78 = newSql();
lSql78.start();
lSql78.addParameters(this.resolve("%P_TRX_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
lSql78.addParameters(this.resolve("%THIS_USER_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
lSql78.addParameters(this.resolve("%P_INSTANCE_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
lSql78.append("select P_RESULT, P_NEW_INSTANCE_ID NEW_INSTANCE_ID from xam_process.process(?, kp_util.sanatizenumber(?), kp_util.sanatizenumber(?));\n");
// Result 4 means no authorisation: the target is marked, the transaction rolled back and the user
// sent to the error dialog with the current context, instance, task and transaction.
lSql78.finish(); }if (resolve("%P_RESULT%").equals("4")) {Assign lAssign79=this.newAssign();
lAssign79.start();
lAssign79.assign("target", "notautorised");
lAssign79.finish();
Sql lSql80 = newSql();
lSql80.start();
lSql80.append("ROLLBACK\n");
lSql80.finish();
Redirect lRedirect81 = newRedirect();
lRedirect81.start();
lRedirect81.append("cddid=xam.error&cmode="+this.resolve("%cmode%",Dialog.ESCAPING.URL)+"&P_CONTEXT_ID="+this.resolve("%P_CONTEXT_ID%",Dialog.ESCAPING.URL)+"&P_INSTANCE_ID="+this.resolve("%P_INSTANCE_ID%",Dialog.ESCAPING.URL)+"&P_TASK_ID="+this.resolve("%P_TASK_ID%",Dialog.ESCAPING.URL)+"&P_NAV_ID="+this.resolve("%P_NAV_ID%",Dialog.ESCAPING.URL)+"&P_ACTION="+this.resolve("%P_ACTION%",Dialog.ESCAPING.URL)+"&P_HANDLE_TASK_ID="+this.resolve("%P_HANDLE_TASK_ID%",Dialog.ESCAPING.URL)+"&P_DIALOG="+this.resolve("%cddid%",Dialog.ESCAPING.URL)+"&P_TRX_ID="+this.resolve("%P_TRX_ID%",Dialog.ESCAPING.URL)+"");
lRedirect81.finish();
// Any other non-zero result is treated as an error unless this is a tmpsave.
return; }if (!resolve("%P_RESULT%").equals("0") && !",tmpsave,".contains(","+this.getTarget()+",")) {Assign lAssign82=this.newAssign();
lAssign82.start();
lAssign82.assign("target", "error");
lAssign82.finish();
Sql lSql83 = newSql();
lSql83.start();
lSql83.append("ROLLBACK\n");
lSql83.finish();
Redirect lRedirect84 = newRedirect();
lRedirect84.start();
lRedirect84.append("cddid=xam.error&cmode="+this.resolve("%cmode%",Dialog.ESCAPING.URL)+"&P_CONTEXT_ID="+this.resolve("%P_CONTEXT_ID%",Dialog.ESCAPING.URL)+"&P_INSTANCE_ID="+this.resolve("%P_INSTANCE_ID%",Dialog.ESCAPING.URL)+"&P_TASK_ID="+this.resolve("%P_TASK_ID%",Dialog.ESCAPING.URL)+"&P_NAV_ID="+this.resolve("%P_NAV_ID%",Dialog.ESCAPING.URL)+"&P_ACTION="+this.resolve("%P_ACTION%",Dialog.ESCAPING.URL)+"&P_HANDLE_TASK_ID="+this.resolve("%P_HANDLE_TASK_ID%",Dialog.ESCAPING.URL)+"&P_DIALOG="+this.resolve("%cddid%",Dialog.ESCAPING.URL)+"&P_TRX_ID="+this.resolve("%P_TRX_ID%",Dialog.ESCAPING.URL)+"");
lRedirect84.finish();
return; }{Assign lAssign85=this.newAssign();
// P_ROW_ID falls back to N0 when no row id is posted.
lAssign85.setDefault("N0");
lAssign85.start();
lAssign85.assign("P_ROW_ID", ""+this.resolve("%P_ROW_ID%",Dialog.ESCAPING.NONE)+"");
lAssign85.finish(); }if (",save,tmpsave,".contains(","+this.getTarget()+",")) {Sql lSql86 = newSql();
// Collects answers of text or assessment type for the new instance, or for P_INSTANCE_ID when no
// new id resolves.
lSql86.setId ("files");
lSql86.start();
lSql86.append("SELECT\n");
lSql86.append("INTAKE_ANSWER_ID \"FILE_NAME\",\n");
lSql86.append("CASE\n");
lSql86.addParameters(this.resolve("%NEW_INSTANCE_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
lSql86.append("WHEN ia.instance_id=kp_util.sanatizenumber(?) THEN\n");
lSql86.addParameters(this.resolve("%P_ROW_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
// Answers of the new instance are keyed P_ROW_ID_context-question, others instance-question; the
// key names the variable holding the posted text.
lSql86.append("? || '_' || ia.context_id || '-' ||ia.question_id\n");
lSql86.append("ELSE ia.instance_id || '-' || ia.question_id\n");
lSql86.append("END \"TEXT_FIELD\"\n");
lSql86.append("FROM XAM_INTAKE_ANSWER_ACTUAL ia\n");
lSql86.addParameters(this.resolve("%NEW_INSTANCE_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
lSql86.addParameters(this.resolve("%P_INSTANCE_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
lSql86.append("WHERE INSTANCE_ID=nvl(kp_util.sanatizenumber(?),kp_util.sanatizenumber(?))\n");
lSql86.addParameters(this.resolve("%QT_TEXT%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
lSql86.addParameters(this.resolve("%QT_ASSESSMENT%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
lSql86.append("AND (QUESTIONTYPE_ID = kp_util.sanatizenumber(?) OR QUESTIONTYPE_ID = kp_util.sanatizenumber(?))\n");
lSql86.finish(); }if (",save,tmpsave,".contains(","+this.getTarget()+",")) {{Loop lLoop89 = newLoop();
// Each collected answer gets a file pointer and a text file holding its posted text.
lLoop89.setOver("files");
lLoop89.start();
while (lLoop89.isTrue()) {if (",save,tmpsave,".contains(","+this.getTarget()+",")) {Sql lSql87 = newSql();
lSql87.start();
// FILE_POINTER is an OUT parameter of the function call and is read by the file name on the next
// step.
lSql87.addParameters("FILE_POINTER",Sql.InOutType.OUT,Sql.SqlOutType.NUM);
lSql87.addParameters(this.resolve("%FILE_NAME%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
lSql87.append("{ ? = call xam_intakes.create_file_pointer(kp_util.sanatizenumber(?)) }\n");
lSql87.finish(); }if (",save,tmpsave,".contains(","+this.getTarget()+",")) {Textfile lTextfile88 = newTextfile();
lTextfile88.setFilename(""+this.resolve("%FILE_POINTER%",Dialog.ESCAPING.NONE)+"_xam_intake_answer");
lTextfile88.setAction ("save");
lTextfile88.start();
// %%TEXT_FIELD%% resolves the key first and then the posted value stored under it.
lTextfile88.setData(""+this.resolve("%%TEXT_FIELD%%",Dialog.ESCAPING.NONE)+"");
lTextfile88.finish(); }}
lLoop89.finish(); }}if (",save,tmpsave,".contains(","+this.getTarget()+",")) {Sql lSql90 = newSql();
// Assessment answers were already in the files loop; this pass gives them two more files.
lSql90.setId ("assess");
lSql90.start();
lSql90.append("SELECT\n");
lSql90.append("INTAKE_ANSWER_ID \"ASSESS_FILENAME\",\n");
lSql90.append("CASE\n");
lSql90.addParameters(this.resolve("%NEW_INSTANCE_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
lSql90.append("WHEN ia.instance_id=kp_util.sanatizenumber(?) THEN\n");
lSql90.addParameters(this.resolve("%P_ROW_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
lSql90.append("? || '_' || ia.context_id || '-' ||ia.question_id\n");
lSql90.append("ELSE ia.instance_id || '-' || ia.question_id\n");
lSql90.append("END \"ASSESS_TEXT_FIELD\"\n");
lSql90.append("FROM XAM_INTAKE_ANSWER_ACTUAL ia\n");
lSql90.addParameters(this.resolve("%NEW_INSTANCE_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
lSql90.addParameters(this.resolve("%P_INSTANCE_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
lSql90.append("WHERE INSTANCE_ID=nvl(kp_util.sanatizenumber(?),kp_util.sanatizenumber(?))\n");
lSql90.addParameters(this.resolve("%QT_ASSESSMENT%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
lSql90.append("AND QUESTIONTYPE_ID = kp_util.sanatizenumber(?)\n");
lSql90.finish(); }if (",save,tmpsave,".contains(","+this.getTarget()+",")) {{Loop lLoop94 = newLoop();
lLoop94.setOver("assess");
lLoop94.start();
while (lLoop94.isTrue()) {if (",save,tmpsave,".contains(","+this.getTarget()+",")) {Sql lSql91 = newSql();
lSql91.start();
lSql91.addParameters("FILE_POINTER",Sql.InOutType.OUT,Sql.SqlOutType.NUM);
lSql91.addParameters(this.resolve("%ASSESS_FILENAME%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
lSql91.append("{ ? = call xam_intakes.create_file_pointer(kp_util.sanatizenumber(?)) }\n");
lSql91.finish(); }if (",save,tmpsave,".contains(","+this.getTarget()+",")) {Textfile lTextfile92 = newTextfile();
// The _clean file holds the assessment's posted text.
lTextfile92.setFilename(""+this.resolve("%FILE_POINTER%",Dialog.ESCAPING.NONE)+"_xam_intake_answer_clean");
lTextfile92.setAction ("save");
lTextfile92.start();
lTextfile92.setData(""+this.resolve("%%ASSESS_TEXT_FIELD%%",Dialog.ESCAPING.NONE)+"");
lTextfile92.finish(); }if (",save,tmpsave,".contains(","+this.getTarget()+",")) {Textfile lTextfile93 = newTextfile();
// The _comment file is written from the empty variable.
lTextfile93.setFilename(""+this.resolve("%FILE_POINTER%",Dialog.ESCAPING.NONE)+"_xam_intake_answer_comment");
lTextfile93.setAction ("save");
lTextfile93.start();
lTextfile93.setData(""+this.resolve("%empty%",Dialog.ESCAPING.NONE)+"");
lTextfile93.finish(); }}
// Commits the processed answers and file pointers.
lLoop94.finish(); }}if (",save,tmpsave,".contains(","+this.getTarget()+",")) {Sql lSql95 = newSql();
lSql95.start();
lSql95.append("COMMIT\n");
// When the permission gate fails nothing is saved and the target is marked notautorised.
lSql95.finish(); }} else {Assign lAssign96=this.newAssign();
lAssign96.start();
lAssign96.assign("target", "notautorised");
lAssign96.finish(); }if (",save,tmpsave,".contains(","+this.getTarget()+",")) {Assign lAssign97=this.newAssign();
// NEW_INSTANCE_ID keeps the processing result and falls back to P_INSTANCE_ID, so the task steps
// below always get an instance.
lAssign97.setDefault(""+this.resolve("%P_INSTANCE_ID%",Dialog.ESCAPING.NONE)+"");
lAssign97.start();
lAssign97.assign("NEW_INSTANCE_ID", ""+this.resolve("%NEW_INSTANCE_ID%",Dialog.ESCAPING.NONE)+"");
// Task handling only runs when the request came from a task.
lAssign97.finish(); }if (!resolve("%P_TASK_ID%").equals("")) {if (resolve("%ACTION_F%").equals("add") && ",save,".contains(","+this.getTarget()+",")) {Sql lSql98 = newSql();
lSql98.setId ("IntakeShow_07");
lSql98.start();
lSql98.addParameters(this.resolve("%P_TASK_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
lSql98.addParameters(this.resolve("%P_CONTEXT_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
lSql98.addParameters(this.resolve("%NEW_INSTANCE_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
lSql98.append("SELECT p_result FROM xam_handler_chy.select_instance(kp_util.sanatizenumber(?), kp_util.sanatizenumber(?), kp_util.sanatizenumber(?));\n");
// save_and_next marks the task done and redirects to the next task, with the current task passed
// as PREV_TASK_ID.
lSql98.finish(); }if (resolve("%org_target%").equals("save_and_next")) {if (",save,".contains(","+this.getTarget()+",")) {Sql lSql99 = newSql();
lSql99.start();
lSql99.addParameters(this.resolve("%P_TASK_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
lSql99.addParameters(this.resolve("%THIS_USER_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
lSql99.append("select p_result, p_next_task_id from xam_handler_chy.mark_done(kp_util.sanatizenumber(?),kp_util.sanatizenumber(?))\n");
lSql99.finish(); }if (",save,".contains(","+this.getTarget()+",")) {Redirect lRedirect100 = newRedirect();
lRedirect100.start();
lRedirect100.append("cddid=xam.handle_task&P_TASK_ID="+this.resolve("%P_NEXT_TASK_ID%",Dialog.ESCAPING.URL)+"&PREV_TASK_ID="+this.resolve("%P_TASK_ID%",Dialog.ESCAPING.URL)+"&skipkpwindowhistory=true");
lRedirect100.finish();
return; }}}Redirect lRedirect101 = newRedirect();
lRedirect101.start();
// All other completed paths end in endstream, carrying the mode and handled task.
lRedirect101.append("cddid=endstream&cmode="+this.resolve("%cmode%",Dialog.ESCAPING.URL)+"&P_HANDLE_TASK_ID="+this.resolve("%P_HANDLE_TASK_ID%",Dialog.ESCAPING.URL)+"");
lRedirect101.finish();
return;
	}

	/**
	 * Language codes for getLanguageIdx; slot 0 is null and the others are "nl" and "en".
	 */
	private static final String cLanguages[] = {
		null,
		"nl",
		"en"
	};
	/**
	 * The translation table has no entries.
	 */
	private static final String cTranslations[][] = {

	};
}
