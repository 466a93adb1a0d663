/*
 * A Cheyenne dialog that adds or edits one xam_jobdef row and, when editing, its ordered
 * xam_job_param rows. loadSection prepares queries; the ones given an id with setId
 * ("listhandler", "listrole", "params") are the ones dialogSection loops over to print the XML
 * form. submitSection calls xam_sequences.jobdef_addedit on CMD_SAVE and turns its P_RESULT into a
 * RES_n target. It then updates, inserts or deletes parameter rows and redirects back with
 * feedback. Each of the three sections repeats the same role check against the "role" annotation
 * set in initialize, and each resets iLanguageIdx.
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
 * Dialog XAMJobdefAddEdit inserts or updates a job definition and its parameters.
 **/
public class jobdef_addedit extends Dialog {
	
	/**
	 * Column into each cTranslations row. Positions match cLanguages: column 0 holds the key text,
	 * 1 the Dutch text and 2 the English text.
	 */
	private int iLanguageIdx;
	/**
	 * Comma-separated roles read from the "role" annotation at the start of each section.
	 */
	private String iAuthRoles;
	
	private static Logger log4j = Log4jUtil.createLogger(); 

	/**
	 * Sets the "role" annotation that the authorization check in each section reads back. Without
	 * it iAuthRoles would be null there, and the check would be skipped entirely.
	 */
	protected void initialize() {
		setLegacyMode(false);
        setAnnotation("role", "admin,sysadm");
	}

	protected void loadSection() {
		//role based authorization; single or multiple roles can be configured
        iAuthRoles = getAnnotation("role"); 
        if (iAuthRoles != null) { 
          String lRole = getRole(); 
          log4j.info("Current role: " + getRole()); 
          log4j.info("Required roles: " + iAuthRoles); 
          // A missing or empty role is rejected before the membership test. Without this, an empty
          // role would be tested as ",," against the list.
          if (lRole == null || lRole.equals("")) {
        	  throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
          }
          // Both sides are wrapped in commas so only whole entries match. With "admin,sysadm", the
          // role "sysadm" matches ",sysadm," and passes, while "adm" finds no ",adm," and is
          // refused.
          if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) 
        	  throw new CheyenneAuthorizationException("Unauthorized for this dialogue"); 
        } 
		iLanguageIdx = getLanguageIdx(cLanguages);

		// Has no id, so no Loop iterates it. It is the only query here that reads the xam_jobdef
		// row selected by P_JOBDEF_ID.
		Sql lSql1 = newSql();
		lSql1.start();
		lSql1.append("select *\n");
		lSql1.append("from xam_jobdef\n");
		// Each addParameters call binds the value for the next "?" appended. The calls must stay
		// in the same order as the placeholders in the SQL text. Values are resolved unescaped
		// because they are bound, not spliced into the SQL.
		lSql1.addParameters(resolve("%P_JOBDEF_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
		lSql1.append("where jobdef_id=kp_util.sanatizenumber(?)\n");
		lSql1.finish();
		
		Sql lSql2 = newSql();
		lSql2.setId("listrole");
		lSql2.start();
		lSql2.append("SELECT\n");
		// ROLE_name is selected twice, as both code and description. The popup label at the role
		// loop therefore shows the name followed by the same name in brackets.
		lSql2.append("ROLE_ID\tl_role_id,\n");
		lSql2.append("ROLE_name\tl_role_code,\n");
		lSql2.append("ROLE_name l_role_desc\n");
		lSql2.append("FROM xam_roles\n");
		lSql2.append("ORDER BY ROLE_name\n");
		lSql2.finish();
		
		Sql lSql3 = newSql();
		lSql3.setId("listhandler");
		lSql3.start();
		lSql3.append("SELECT\n");
		lSql3.append("handler_id l_handler_id, handler_name l_handler_name, handler_code l_handler_code\n");
		lSql3.append("FROM xam_handler\n");
		// Lists active handlers plus the handler currently held in HANDLER_ID. A job whose handler
		// is inactive still finds its own value among the popup items.
		lSql3.append("where handler_active = 1::numeric\n");
		lSql3.addParameters(resolve("%HANDLER_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
		lSql3.append("or handler_id = kp_util.sanatizenumber(?)\n");
		lSql3.finish();		
		
		Sql lSql4 = newSql();
		lSql4.setId("params");
		lSql4.start();
		lSql4.append("SELECT\n");
		lSql4.append("param_id, param_order,param_name,param_data,param_type\n");
		lSql4.append("FROM xam_job_param\n");
		lSql4.addParameters(resolve("%P_JOBDEF_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
		lSql4.append("where jobdef_id = kp_util.sanatizenumber(?)\n");
		// Ordering here fixes the row order of the parameter table and of the hidden PARAM_ID
		// fields, since both loop over "params".
		lSql4.append("order by param_order\n");
		lSql4.finish();
		
		
		Sql lSql5 = newSql();
		lSql5.start();
		lSql5.append("SELECT\n");
		// Next free position for a new parameter, taking 0 as the maximum when the job has none.
		// Orders 1, 2 and 5 give 6; no rows give 1. The result feeds the NEW_ORDER field of the
		// blank table row.
		lSql5.append("nvl(MAX(param_order),0::numeric)+1 new_order\n");
		lSql5.append("FROM xam_job_param\n");
		lSql5.addParameters(resolve("%P_JOBDEF_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
		lSql5.append("where jobdef_id = kp_util.sanatizenumber(?)\n");
		lSql5.finish();		
		
	}

	protected void dialogSection() {
		//role based authorization; single or multiple roles can be configured
        iAuthRoles = getAnnotation("role"); 
        if (iAuthRoles != null) { 
          String lRole = getRole(); 
          log4j.info("Current role: " + getRole()); 
          log4j.info("Required roles: " + iAuthRoles); 
          if (lRole == null || lRole.equals("")) {
        	  throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
          }
          if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) 
        	  throw new CheyenneAuthorizationException("Unauthorized for this dialogue"); 
        } 
		iLanguageIdx = getLanguageIdx(cLanguages);

				
		// In "%%cmode%_CSS%" the inner %cmode% is resolved first, forming the name of the variable
		// that supplies the css attribute.
		print("<diag revision=\"$Revision: 1.4 $\" name=\"XAMJobdefAddEdit.cap; " + resolve("%JOB_NAME%") + " [" + resolve("%JOBDEF_ID%") + "]\" klantlogo=\"" + resolve("%COMM_LOGO%") + "\" id=\"" + resolve("%cddid%") + "\" debug=\"" + resolve("%DD_DIAG_DEBUG%") + "\" css=\"" + resolve("%%cmode%_CSS%") + "\" user=\"" + resolve("%cusername%") + "\" base=\"" + resolve("%DD_PUB_BASE_URL%") + "/\" sub_base=\"" + resolve("%DD_SUB_NAME%") + "\">");
		// FEEDBACK_OK and FEEDBACK_ERROR are filled only by the redirects at the end of
		// submitSection. On a first visit neither label is printed.
		if (!resolve("%FEEDBACK_OK%").equals("")) {
			print("<attrset>");
			print("<attr id=\"FDBACK_OK\" fieldtype=\"label\" subtype=\"feedbackoktext\" fspan=\"2\" align=\"center\">");
			print("<content>");
			print("" + resolve("%FEEDBACK_OK%") + "");
			print("</content>");
			print("</attr>");
			print("</attrset>");
		}
		if (!resolve("%FEEDBACK_ERROR%").equals("")) {
			print("<attrset>");
			print("<attr id=\"FDBACK_ERROR\" fieldtype=\"label\" subtype=\"feedbackerrortext\" fspan=\"2\" align=\"center\">");
			print("<content>");
			print("" + resolve("%FEEDBACK_ERROR%") + "");
			print("</content>");
			print("</attr>");
			print("</attrset>");
		}		
		print("<attrset>");
		// The length validator allows 1 to 50 characters, so the job name is required. JOB_ACTION
		// below allows up to 128.
		print("<attr id=\"JOB_NAME\" fieldtype=\"text\" label=\"" + cTranslations[0][iLanguageIdx] + "\" validate=\"length|1|50\">");
		print("<content>");
		print("" + resolve("%JOB_NAME%") + "");
		print("</content>");
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		print("<attr id=\"JOB_ACTION\" fieldtype=\"text\" label=\"" + cTranslations[1][iLanguageIdx] + "\" validate=\"length|1|128\">");
		print("<content>");
		print("" + resolve("%JOB_ACTION%") + "");
		print("</content>");
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		print("<attr id=\"HANDLER_ID\" fieldtype=\"popup\" label=\"" + cTranslations[2][iLanguageIdx] + "\" validate=\"required\">");
		// The empty first item, combined with validate="required", forces the user to pick a real
		// handler.
		print("<item value=\"\" label=\"" + cTranslations[3][iLanguageIdx] + "\">");
		print("</item>");
		Loop lLoop27 = newLoop();
		lLoop27.setOver("listhandler");
		lLoop27.start();
		while (lLoop27.isTrue()) {
			print("<item value=\"" + resolve("%L_HANDLER_ID%") + "\" label=\"" + resolve("%L_HANDLER_NAME%")+" ["+resolve("%L_HANDLER_CODE%")+"]" + "\">");
			print("</item>");
		}
		lLoop27.finish();
		print("<content>");
		print("" + resolve("%HANDLER_ID%") + "");
		print("</content>");
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		print("<attr id=\"ROLE_ID\" fieldtype=\"popup\" label=\""+ cTranslations[4][iLanguageIdx] + "\">");
		// The role popup has a blank item and no validator, so a job may be saved without a role.
		print("<item value=\"\" label=\"\">");
		print("</item>");
		Loop lLoop34 = newLoop();
		lLoop34.setOver("listrole");
		lLoop34.start();
		while (lLoop34.isTrue()) {
			print("<item value=\"" + resolve("%L_ROLE_ID%") + "\" label=\"" + resolve("%L_ROLE_DESC%")+" ["+resolve("%L_ROLE_CODE%")+"]" + "\">");
			print("</item>");
		}
		lLoop34.finish();
		print("<content>");
		print("" + resolve("%ROLE_ID%") + "");
		print("</content>");
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		print("<attr id=\"PRIORITY\" fieldtype=\"text\" label=\"" + cTranslations[5][iLanguageIdx] + "\" numeric=\"true\">");
		print("<content>");
		print("" + resolve("%PRIORITY%") + "");
		print("</content>");
		print("</attr>");
		print("</attrset>");
		// The parameter table appears only for an existing job definition. Both the update and
		// insert statements need P_JOBDEF_ID, and a new job has no id until the first save.
		if (!resolve("%P_JOBDEF_ID%").equals("")) {
		print("<attrset>");
		print("<attr fieldtype=\"thinline\" width=\"100%\">");
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		// The table's value is read in submitSection as the param_id to delete when a row's trash
		// label fires the param_delete sub-call.
		print("<attr width=\"100%\" fieldtype=\"table_list\" id=\"PARAM_ID_TBL\">");
		print("<header>");
		print("" + cTranslations[6][iLanguageIdx] + "");
		print("</header>");
		print("<header>");
		print("" + cTranslations[7][iLanguageIdx] + "");
		print("</header>");
		print("<header>");
		print("" + cTranslations[8][iLanguageIdx] + "");
		print("</header>");
		print("<header>");
		print("" + cTranslations[9][iLanguageIdx] + "");
		print("</header>");
		Loop lLoop71 = newLoop();
		lLoop71.setOver("params");
		lLoop71.start();
		while (lLoop71.isTrue()) {
			print("<item value=\"" + resolve("%PARAM_ID%") + "\">");
			print("<label attrset=\"true\">");
			// Field ids are prefixed with the row's param_id, so param 42 yields 42_ORDER.
			// submitSection reads it back through %%PARAM_ID%_ORDER% while looping over PARAM_ID.
			print("<attr fieldtype=\"text\" id=\"" + resolve("%PARAM_ID%") + "_ORDER\" numeric=\"true\">");
			print("<content>");
			print("" + resolve("%PARAM_ORDER%") + "");
			print("</content>");
			print("</attr>");
			print("</label>");
			print("<label attrset=\"true\">");
			print("<attr fieldtype=\"text\" id=\"" + resolve("%PARAM_ID%") +"_NAME\" maxlength=\"50\">");
			print("<content>");
			print("" + resolve("%PARAM_NAME%") + "");
			print("</content>");
			print("</attr>");
			print("</label>");
			print("<label attrset=\"true\">");
			print("<attr fieldtype=\"text\" id=\"" + resolve("%PARAM_ID%") +"_DATA\" maxlength=\"256\">");
			print("<content>");
			print("" + resolve("%PARAM_DATA%") + "");
			print("</content>");
			print("</attr>");
			print("</label>");
			print("<label attrset=\"true\">");
			print("<attr fieldtype=\"text\" id=\"" +  resolve("%PARAM_ID%") +"_TYPE\" numeric=\"true\">");
			print("<content>");
			print("" + resolve("%PARAM_TYPE%") + "");
			print("</content>");
			print("</attr>");
			print("</label>");			
			// Sends the param_delete target, which submitSection handles with a delete followed by
			// a success redirect.
			print("<label width=\"16px\" details_sub_call=\"param_delete\" linkclass=\"icon-trash\" tooltip=\""+ cTranslations[10][iLanguageIdx] + "\">");
			print("</label>");
			print("</item>");
		}
		lLoop71.finish();
				
		// Add empty row for new entrance		
		print("<item value=\"0\">");		
		print("<label attrset=\"true\">");
		// Prefilled with the new_order value computed in loadSection. The user can still overwrite
		// it.
		print("<attr fieldtype=\"text\" id=\"NEW_ORDER\" numeric=\"true\">");
		print("<content>");
		print("" + resolve("%NEW_ORDER%") + "");
		print("</content>");
		print("</attr>");
		print("</label>");		
		print("<label attrset=\"true\">");
		print("<attr fieldtype=\"text\" id=\"NEW_NAME\" maxlength=\"50\">");
		print("</attr>");
		print("</label>");
		print("<label attrset=\"true\">");
		print("<attr fieldtype=\"text\" id=\"NEW_DATA\" maxlength=\"256\">");
		print("</attr>");
		print("</label>");
		print("<label attrset=\"true\">");
		// Defaults the type of a new parameter to 2. Submit still requires NEW_TYPE to be
		// non-empty before inserting.
		print("<attr fieldtype=\"text\" id=\"NEW_TYPE\" numeric=\"true\" default=\"2\">");
		print("</attr>");
		print("</label>");
		// The blank row gets an empty sub-call, so it has no delete action.
		print("<label details_sub_call=\"\">");
		print("</label>");
		print("</item>");
		
		print("</attr>");
		// Prints one hidden PARAM_ID field per existing parameter, all with the same id. This is
		// the list the loop over "PARAM_ID" in submitSection walks to update each row.
		Loop lLoop87 = newLoop();
		lLoop87.setOver("params");
		lLoop87.start();
		while (lLoop87.isTrue()) {
		print("<attr fieldtype=\"hidden\" id=\"PARAM_ID\">");
		print("<content>");
		print("" + resolve("%PARAM_ID%") + "");
		print("</content>");
		print("</attr>");
		}
		lLoop87.finish();
		print("</attrset>");
		
		}
		
		print("<attrset>");
		print("<attr id=\"CMD_SAVE\" class=\"btn-primary\" fieldtype=\"submit_button\" button_label=\""+ cTranslations[11][iLanguageIdx] + "\" fspan=\"1\" mode=\""+ resolve("%BUTTON_MODE%") + "\">");
		print("</attr>");
		print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\""+ cTranslations[12][iLanguageIdx] + "\" fspan=\"1\" mode=\"" + resolve("%BUTTON_MODE%") + "\">");
		print("<content>");
		// The back button points at DD_URL with endstream, keeping the current cmode.
		print("" + resolve("%DD_URL%") + "=endstream&amp;cmode="+ resolve("%cmode%") + "");
		print("</content>");
		print("</attr>");
		// Carries the job id into submitSection. When it is empty, submitSection takes the insert
		// path.
		print("<attr id=\"P_JOBDEF_ID\" fieldtype=\"hidden\">");
		print("<content>");
		print("" + resolve("%P_JOBDEF_ID%") + "");
		print("</content>");
		print("</attr>");
		print("</attrset>");
		print("</diag>");

	}

	/**
	 * Saves or deletes, then redirects. The result of the stored call decides, through the target,
	 * whether parameter rows are written and which feedback is shown.
	 */
	protected void submitSection() {
		//role based authorization; single or multiple roles can be configured
        iAuthRoles = getAnnotation("role"); 
        if (iAuthRoles != null) { 
          String lRole = getRole(); 
          log4j.info("Current role: " + getRole()); 
          log4j.info("Required roles: " + iAuthRoles); 
          if (lRole == null || lRole.equals("")) {
        	  throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
          }
          if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) 
        	  throw new CheyenneAuthorizationException("Unauthorized for this dialogue"); 
        } 
		iLanguageIdx = getLanguageIdx(cLanguages);

		// With no job id, jobdef_addedit is called with null as its first argument to create the
		// row. Otherwise the id is passed first to update it.
		if (resolve("%P_JOBDEF_ID%").equals("")) {
			if (",CMD_SAVE,".contains("," + getTarget() + ",")) {
			Sql lSql96 = newSql();
			lSql96.start();
			// The function's return value is written into P_JOBDEF_ID. After a create, the
			// parameter steps and redirects below therefore see the new id.
			lSql96.addParameters("P_JOBDEF_ID",Sql.InOutType.OUT,Sql.SqlOutType.NUM);
			lSql96.append("{ ? = call xam_sequences.jobdef_addedit(\n");
			lSql96.append("null,\n");
			lSql96.addParameters(resolve("%JOB_NAME%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
			lSql96.append("?,\n");
			lSql96.addParameters(resolve("%JOB_ACTION%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
			lSql96.append("?,\n");
			lSql96.addParameters(resolve("%HANDLER_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
			lSql96.append("kp_util.sanatizenumber(?),\n");
			lSql96.addParameters(resolve("%ROLE_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
			lSql96.append("kp_util.sanatizenumber(?),\n");
			lSql96.addParameters(resolve("%PRIORITY%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
			lSql96.append("kp_util.sanatizenumber(?),\n");
			// P_RESULT is an OUT value that the Assign below maps onto the target name.
			lSql96.addParameters("P_RESULT",Sql.InOutType.OUT,Sql.SqlOutType.NUM);
			lSql96.append("?\n");
			lSql96.append(") }\n");
			lSql96.finish();
			}
		}
		else {
			if (",CMD_SAVE,".contains("," + getTarget() + ",")) {
				Sql lSql97 = newSql();
				lSql97.start();
				lSql97.addParameters("P_JOBDEF_ID",Sql.InOutType.OUT,Sql.SqlOutType.NUM);
				lSql97.append("{ ? = call xam_sequences.jobdef_addedit(\n");
				lSql97.addParameters(resolve("%P_JOBDEF_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
				lSql97.append("kp_util.sanatizenumber(?),\n");
				lSql97.addParameters(resolve("%JOB_NAME%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
				lSql97.append("?,\n");
				lSql97.addParameters(resolve("%JOB_ACTION%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
				lSql97.append("?,\n");
				lSql97.addParameters(resolve("%HANDLER_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
				lSql97.append("kp_util.sanatizenumber(?),\n");
				lSql97.addParameters(resolve("%ROLE_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
				lSql97.append("kp_util.sanatizenumber(?),\n");
				lSql97.addParameters(resolve("%PRIORITY%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
				lSql97.append("kp_util.sanatizenumber(?),\n");
				lSql97.addParameters("P_RESULT",Sql.InOutType.OUT,Sql.SqlOutType.NUM);
				lSql97.append("?\n");
				lSql97.append(") }\n");
				lSql97.finish();
			}				
		}
		// Rewrites target to "RES_" plus P_RESULT, with RES_1 given as the default. P_RESULT 0
		// gives RES_0, which enables the parameter writes and the success redirect; 1 and 3 lead
		// to the two error redirects.
		if (",CMD_SAVE,".contains("," + getTarget() + ",")) {
			Assign lAssign98 = newAssign();
			lAssign98.setDefault("RES_1");
			lAssign98.start();
			lAssign98.assign("target","RES_" + resolve("%P_RESULT%",Dialog.ESCAPING.NONE) + "");
			lAssign98.finish();
		}

		// Deletes by param_id only, taken from the table's value.
		if (",param_delete,".contains("," + getTarget() + ",")) {
			Sql lSql99 = newSql();
			lSql99.start();
			lSql99.addParameters(resolve("%PARAM_ID_TBL%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
			lSql99.append("delete from xam_job_param where param_id = kp_util.sanatizenumber(?)\n");
			lSql99.finish();
		}
		// Runs only when at least one hidden PARAM_ID was posted, which is the case for an
		// existing job with parameters.
		if (!resolve("%PARAM_ID%").equals("")) {
			Loop lLoop101 = newLoop();
			lLoop101.setOver("PARAM_ID");
			lLoop101.start();
			while (lLoop101.isTrue()) {
				// Parameter rows are updated only after a successful save (RES_0). A failed save
				// leaves them untouched.
				if (",RES_0,".contains("," + getTarget() + ",")) {
					Sql lSql100 = newSql();
					lSql100.start();
					lSql100.append("UPDATE XAM_JOB_PARAM  SET\n");
				
					lSql100.addParameters(resolve("%%PARAM_ID%_ORDER%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
					lSql100.append("param_order= kp_util.sanatizenumber(?),\n");
					lSql100.addParameters(resolve("%%PARAM_ID%_NAME%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
					lSql100.append("param_name= ?,\n");
					lSql100.addParameters(resolve("%%PARAM_ID%_DATA%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
					lSql100.append("param_data= ?,\n");
					lSql100.addParameters(resolve("%%PARAM_ID%_TYPE%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
					lSql100.append("param_type= kp_util.sanatizenumber(?)\n");
					lSql100.addParameters(resolve("%PARAM_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
					lSql100.append("WHERE PARAM_ID= kp_util.sanatizenumber(?)\n");
					// Restricting on JOBDEF_ID as well keeps the update to parameters of this job,
					// even if a posted param id belongs elsewhere.
					lSql100.addParameters(resolve("%P_JOBDEF_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
					lSql100.append("AND JOBDEF_ID=kp_util.sanatizenumber(?)\n");
					lSql100.finish();
				}
				
			}
			lLoop101.finish();
		}
		
		// A new parameter is inserted only when name, data and type are all filled and the save
		// returned RES_0. NEW_ORDER is not checked here.
		if (!resolve("%NEW_NAME%").equals("") && !resolve("%NEW_DATA%").equals("") && !resolve("%NEW_TYPE%").equals("") && ",RES_0,".contains("," + getTarget() + ",")) {

			Sql lSql102 = newSql();
			lSql102.start();
			lSql102.append("insert into XAM_JOB_PARAM\n");
			lSql102.append("(param_id,jobdef_id, param_name,param_data,param_order,param_type)\n");
			lSql102.append("values\n");
			// Bound in the order of the five placeholders in the VALUES text appended after them:
			// job id, name, data, order, type. The param_id comes from nextval on
			// xam_seq_job_param_id.
			lSql102.addParameters(resolve("%P_JOBDEF_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
			lSql102.addParameters(resolve("%NEW_NAME%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
			lSql102.addParameters(resolve("%NEW_DATA%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
			lSql102.addParameters(resolve("%NEW_ORDER%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
			lSql102.addParameters(resolve("%NEW_TYPE%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
			
			lSql102.append("(nextval('xam_seq_job_param_id'),kp_util.sanatizenumber(?),?,?,kp_util.sanatizenumber(?),kp_util.sanatizenumber(?))\n");
			lSql102.finish();
		}
		
		
        // A successful save and a parameter delete both return to this dialog with the success
        // message and the same job id.
        if (",RES_0,param_delete,".contains("," + getTarget() + ",")) {
			Redirect lRedirect103 = newRedirect();
			lRedirect103.start();
			lRedirect103.append("cddid=" + resolve("%cddid%",Dialog.ESCAPING.URL) + "&cmode=" + resolve("%cmode%",Dialog.ESCAPING.URL) + "&FEEDBACK_OK=" + cTranslations[13][iLanguageIdx] + "&P_JOBDEF_ID=" + resolve("%P_JOBDEF_ID%",Dialog.ESCAPING.URL) + "");
			lRedirect103.finish();
			return;
		}
		// RES_1 covers a P_RESULT of 1 and also the Assign default, and shows the first error
		// message.
		if (",RES_1,".contains("," + getTarget() + ",")) {
			Redirect lRedirect104 = newRedirect();
			lRedirect104.start();
			lRedirect104.append("cddid=" + resolve("%cddid%",Dialog.ESCAPING.URL) + "&cmode=" + resolve("%cmode%",Dialog.ESCAPING.URL) + "&FEEDBACK_ERROR=" + cTranslations[14][iLanguageIdx] + "&P_JOBDEF_ID=" + resolve("%P_JOBDEF_ID%",Dialog.ESCAPING.URL) + "");
			lRedirect104.finish();
			return;
		}
        // RES_3 shows the second error message. Any other target falls through without a redirect.
        if (",RES_3,".contains("," + getTarget() + ",")) {
			Redirect lRedirect105 = newRedirect();
			lRedirect105.start();
			lRedirect105.append("cddid=" + resolve("%cddid%",Dialog.ESCAPING.URL) + "&cmode=" + resolve("%cmode%",Dialog.ESCAPING.URL) + "&FEEDBACK_ERROR=" + cTranslations[15][iLanguageIdx] + "&P_JOBDEF_ID=" + resolve("%P_JOBDEF_ID%",Dialog.ESCAPING.URL) + "");
			lRedirect105.finish();
			return;
		}
	}

	/**
	 * Position matches the column in cTranslations; the null first entry lines up with the key
	 * column.
	 */
	private static final String[] cLanguages = {null, "nl", "en"};

	/**
	 * Row order matters because the code refers to rows by number: 0 to 5 are field labels, 6 to 9
	 * table headers, 10 to 12 buttons, and 13 to 15 the feedback messages for RES_0, RES_1 and
	 * RES_3.
	 */
	private static final String[][] cTranslations = {
	       {"XAMJobName.sn", "Job", "Job"},
	       {"XAMJobAction.sn", "Job Actie", "Job Action"},
	       {"XAMHandlerId.sn", "Handler Id", "Handler Id"},
	       {"Select.cmd", "Selecteer", "Select"},
	       {"XAMRoleId.sn", "Rol Id", "Role Id"},
	       {"XAMPriority.sn", "Prioriteit", "Priority"},
	       {"XAMParamOrder.sn", "Order Parameter", "Parameter Order"},
	       {"XAMParamName.sn", "Naam Parameter", "Parameter Name"},
	       {"XAMParamData.sn", "Data Parameter", "Parameter Data"},
	       {"XAMParamtype.sn", "Type Parameter", "Parameter type"},
	       {"Delete.cmd", "Verwijder", "Delete"},
	       {"Save.cmd", "Opslaan", "Save"},
	       {"Cancel.cmd", "Annuleer", "Cancel"},
	       {"XAMSuccess.msg", "XAMSuccess.msg", "XAMSuccess.msg"},
	       {"XAMError1.msg", "XAMError1.msg", "XAMError1.msg"},
	       {"XAMError3.msg", "XAMError3.msg", "XAMError3.msg"},
	};




}
