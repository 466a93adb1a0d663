/*
 * Shows and saves per-role permissions (create, view, edit, inactive, delete) for one xam context.
 * loadSection copies P_CONTEXT_ID into flash scope and runs two queries: the context row, and the
 * "roles" list left-joined to that context's stored permissions. dialogSection prints the diag
 * XML: a button attrset, then a table_list "RIGHTS" with a toggle row of value 0 and one checkbox
 * row per role from the "roles" query. submitSection, when the target is save, walks the submitted
 * RIGHTS values, skips 0, calls xam_contexts.set_permissions once per role and redirects back with
 * the same context id. All three sections repeat the role check from the "role" annotation and
 * recompute the language index.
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

public class context_auth extends Dialog {

	/**
	 * Translations used in this dialog.
	 */
	private static final String[] cLanguages = new String[] {null , "nl", "en"};
	/**
	 * Column 0 of each row is the key and columns 1 and 2 hold the nl and en text, matching the
	 * positions in cLanguages; rows are read as cTranslations[row][iLanguageIdx], so the row order
	 * is fixed by the indexes used in dialogSection.
	 */
	private static final String[][] cTranslations = new String[][] {
		{ "XAMContextAuth.cap", "Authorisaties", ""},
		{ "Save.cmd", "Opslaan", "Save"},
		{ "Cancel.cmd", "Annuleer", "Cancel"},
		{ "XAMRightsCreate", "Maken", "Create"},
		{ "XAMRightsView", "Tonen", "View"},
		{ "XAMRightsEdit", "Wijzigen", "Edit"},
		{ "XAMRightsInActive", "Verwijderen", "Delete"},
		{ "XAMRightsDelete", "Definitief verwijderen", "Definitief verwijderen"},
	};
	
	/**
	 * LanguageIndex, derived from the current/default language.
	 */
	private int iLanguageIdx;
	
	/**
	 * Comma-separated list of allowed roles read from the "role" annotation; null means the dialog
	 * skips the role check.
	 */
	private String iAuthRoles;
	
	/**
	 * Log4J logger used to display all debug statements.
	 */
	private static Logger log4j = Log4jUtil.createLogger();

	/**
	 * Disables the legacy mode for this dialog.
	 */
	protected void initialize() {
		setLegacyMode(false);	
	}
	
	/**
	 * Initialising.
	 */
	protected void loadSection() {
		
		iAuthRoles = getAnnotation("role");
		
		// Without a "role" annotation any caller passes, including one with no active role.
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);

			if (lRole==null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found..."); 
			} else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue"); 
			}
			
		}
		
		// Determine the language index
		iLanguageIdx = getLanguageIdx(context_auth.cLanguages);
		
		// Context ID
		{
			
			Assign lAssign1 = newAssign();
				lAssign1.setScope("flash");
				
				lAssign1.start();
					// The request value is stored unescaped in flash scope.
					lAssign1.assign("P_CONTEXT_ID", "" + resolve("%P_CONTEXT_ID%", ESCAPING.NONE) + "");
				lAssign1.finish();
			
		}
		
		// select context
		{
			
			// This query has no id; its columns match the %CONTEXT_NAME% and %CONTEXT_ID% that
			// dialogSection puts into the diag name.
			Sql lSql2 = newSql();

			lSql2.start();
				lSql2.append("select\n");
				lSql2.append("context_id,\n");
				lSql2.append("context_name\n");
				lSql2.append("from xam_context\n");
				// Parameters bind to the ? placeholders in the order addParameters is called, so
				// this call must stay in step with the where line below.
				lSql2.addParameters(resolve("%P_CONTEXT_ID%", ESCAPING.NONE), Sql.InOutType.IN);
				lSql2.append("where context_id = kp_util.sanatizenumber(?)\n");
			lSql2.finish();
			
		}
		
		// Select roles
		{
			
			Sql lSql3 = newSql();
			// The id "roles" is what the loop in dialogSection iterates over.
			lSql3.setId("roles");
			lSql3.start();
				lSql3.append("select\n");
				lSql3.append("r.role_id,\n");
				lSql3.append("r.role_name,\n");
				lSql3.append("a.auth_create,\n");
				lSql3.append("a.auth_read,\n");
				lSql3.append("a.auth_update,\n");
				lSql3.append("a.auth_inactive,\n");
				lSql3.append("a.auth_delete\n");
				lSql3.append("from xam_roles r\n");
				lSql3.addParameters(resolve("%P_CONTEXT_ID%", ESCAPING.NONE), Sql.InOutType.IN);
				// The context filter sits in the join condition, not in a where clause, so roles
				// with no permission row for this context still appear, with null auth columns.
				lSql3.append("left outer join xam_context_auth a on a.role_id = r.role_id and a.context_id=kp_util.sanatizenumber(?)\n");
				// Sorts by the second column, role_name.
				lSql3.append("order by 2\n");
			lSql3.finish();
			
		}
	}
	
	/**
	 * Building the dialog XML structure.
	 */
	protected void dialogSection() {
		// Same check as in loadSection, so a caller without an allowed role is refused in this
		// section too.
		iAuthRoles = getAnnotation("role");
		
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);

			if (lRole==null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found..."); 
			} else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue"); 
			}
			
		}
		
		// Determine the language index
		iLanguageIdx = getLanguageIdx(context_auth.cLanguages);
		
		// Start the DIAGROOT
		this.print("<diag revision=\"$Revision: 1.3 $\" name=\"" + cTranslations[0][iLanguageIdx] + " " + resolve("%CONTEXT_NAME%") + " [" + resolve("%CONTEXT_ID%") + "]\" klantlogo=\""+resolve("%COMM_LOGO%")+"\" id=\"" + resolve("%cddid%") + "\" css=\"" + resolve("%%cmode%_CSS%") + "\" user=\"" + resolve("%cusername%") + "\" base=\"" + resolve("%DD_PUB_BASE_URL%") + "/\" sub_base=\"" + resolve("%DD_SUB_NAME%") + "\">");
		
		
		// Attrset for button
		this.print("<attrset>");
		
		// The id "save" is the target that submitSection compares with getTarget() before it
		// writes permissions and redirects.
		this.print("<attr fieldtype=\"submit_button\" id=\"save\" button_label=\"" + cTranslations[1][iLanguageIdx] + "\" fspan=\"1\" mode=\"" + resolve("%BUTTON_MODE%") + "\">");
		this.print("</attr>");
			// The cancel button is a plain link to the endstream URL; it does not post the form,
			// so nothing is saved.
			this.print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\"" + cTranslations[2][iLanguageIdx] + "\" fspan=\"1\" mode=\"" + resolve("%BUTTON_MODE%") + "\">");
				this.print("<content>");
					// The & is written as &amp; because it sits inside the XML output.
					this.print("" + resolve("%DD_URL%") + "=endstream&amp;cmode=" + resolve("%cmode%") + "");
				this.print("</content>");
			this.print("</attr>");
		this.print("</attrset>");
		
		
		// Attrset
		this.print("<attrset>");
		
		
		// Each item's value becomes one RIGHTS value on submit: 0 for the toggle row and the role
		// id for each role row.
		this.print("<attr fieldtype=\"table_list\" id=\"RIGHTS\" fspan=\"2\">");
			
			this.print("<header>");
				this.print("Functie");
			this.print("</header>");
			
			this.print("<header>");
				this.print("" + cTranslations[3][iLanguageIdx] + "");
			this.print("</header>");
			
			this.print("<header>");
			this.print("" + cTranslations[4][iLanguageIdx] + "");
			this.print("</header>");
			
			this.print("<header>");
			this.print("" + cTranslations[5][iLanguageIdx] + "");
			this.print("</header>");
			
			this.print("<header>");
				this.print("" + cTranslations[6][iLanguageIdx] + "");
			this.print("</header>");
			
			this.print("<header>");
			this.print("" + cTranslations[7][iLanguageIdx] + "");
			this.print("</header>");
			
			// Toggle button 
				this.print("<item value=\"0\">");
				
				// Empty label fills the role-name column of the toggle row.
				this.print("<label>");
				this.print("</label>");	
				
					// CREATE
					this.print("<label attrset=\"true\">");
						
						this.print("<attr fieldtype=\"onclick_button\" class=\"btn-link\" button_label=\"Toggle\">");
						this.print("<content>");
						// The 'endswith' mode matches checkbox ids built below as role id plus
						// suffix, e.g. role 12 gives "12_RIGHTS_CREATE", so one click toggles that
						// column for every role.
						this.print("togglecheckboxes(&apos;RIGHTS_CREATE&apos;, &apos;endswith&apos;);");
						this.print("</content>");
						this.print("</attr>");
					
					this.print("</label>");	
					
					// READ
					this.print("<label attrset=\"true\">");
						
						this.print("<attr fieldtype=\"onclick_button\" class=\"btn-link\" button_label=\"Toggle\">");
						this.print("<content>");
						this.print("togglecheckboxes(&apos;RIGHTS_READ&apos;, &apos;endswith&apos;);");
						this.print("</content>");
						this.print("</attr>");
					
					this.print("</label>");	
					
					// UPDATE
					this.print("<label attrset=\"true\">");
						
						this.print("<attr fieldtype=\"onclick_button\" class=\"btn-link\" button_label=\"Toggle\">");
						this.print("<content>");
						this.print("togglecheckboxes(&apos;RIGHTS_UPDATE&apos;, &apos;endswith&apos;);");
						this.print("</content>");
						this.print("</attr>");
					
					this.print("</label>");	
					
					// INACTIVE
					this.print("<label attrset=\"true\">");
						
						this.print("<attr fieldtype=\"onclick_button\" class=\"btn-link\" button_label=\"Toggle\">");
						this.print("<content>");
						this.print("togglecheckboxes(&apos;RIGHTS_INACTIVE&apos;, &apos;endswith&apos;);");
						this.print("</content>");
						this.print("</attr>");
					
					this.print("</label>");	
					
					// DELETE
					this.print("<label attrset=\"true\">");
						
						this.print("<attr fieldtype=\"onclick_button\" class=\"btn-link\" button_label=\"Toggle\">");
						this.print("<content>");
						this.print("togglecheckboxes(&apos;RIGHTS_DELETE&apos;, &apos;endswith&apos;);");
						this.print("</content>");
						this.print("</attr>");
					
					this.print("</label>");	
					
				this.print("</item>");
		
				// loop door de roles
				{
					
					// Each pass moves to the next row of the "roles" query, so %ROLE_ID%,
					// %ROLE_NAME% and the %AUTH_...% names resolve to that row's values.
					Loop lLoop74 = newLoop();
					lLoop74.setOver("roles");
					lLoop74.start();
					while (lLoop74.isTrue()) {
						
				
							// een item
							
							this.print("<item value=\"" + resolve("%ROLE_ID%") + "\">");
								
								this.print("<label>");
								this.print("" + resolve("%ROLE_NAME%") + "");
								this.print("</label>");	
								
									// CREATE
									this.print("<label attrset=\"true\">");
										
										// The id pattern <role id>_RIGHTS_CREATE is what
										// submitSection rebuilds with %%RIGHTS%_RIGHTS_CREATE% to
										// read this box back.
										this.print("<attr fieldtype=\"checkbox\" id=\"" + resolve("%ROLE_ID%") + "_RIGHTS_CREATE\">");
										
											// The single option has value 1, so a checked box
											// submits 1.
											this.print("<item value=\"1\" label=\"\">");
											this.print("</item>");
											
											this.print("<content>");
											// The content carries the stored auth_create value for
											// this role, which is null for roles without a
											// permission row.
											this.print("" + resolve("%AUTH_CREATE%") + "");
											this.print("</content>");
										
										this.print("</attr>");
									
									this.print("</label>");	
									
									// READ
									this.print("<label attrset=\"true\">");
										
										this.print("<attr fieldtype=\"checkbox\" id=\"" + resolve("%ROLE_ID%") + "_RIGHTS_READ\">");
										
											this.print("<item value=\"1\" label=\"\">");
											this.print("</item>");
											
											this.print("<content>");
											this.print("" + resolve("%AUTH_READ%") + "");
											this.print("</content>");
										
										this.print("</attr>");
									
									this.print("</label>");	
									
									// UPDATE
									this.print("<label attrset=\"true\">");
										
										this.print("<attr fieldtype=\"checkbox\" id=\"" + resolve("%ROLE_ID%") + "_RIGHTS_UPDATE\">");
										
											this.print("<item value=\"1\" label=\"\">");
											this.print("</item>");
											
											this.print("<content>");
											this.print("" + resolve("%AUTH_UPDATE%") + "");
											this.print("</content>");
										
										this.print("</attr>");
									
									this.print("</label>");	
									
									// INACTIVE
									this.print("<label attrset=\"true\">");
										
										this.print("<attr fieldtype=\"checkbox\" id=\"" + resolve("%ROLE_ID%") + "_RIGHTS_INACTIVE\">");
										
											this.print("<item value=\"1\" label=\"\">");
											this.print("</item>");
											
											this.print("<content>");
											this.print("" + resolve("%AUTH_INACTIVE%") + "");
											this.print("</content>");
										
										this.print("</attr>");
									
									this.print("</label>");	
									
									// DELETE
									this.print("<label attrset=\"true\">");
										
										this.print("<attr fieldtype=\"checkbox\" id=\"" + resolve("%ROLE_ID%") + "_RIGHTS_DELETE\">");
										
											this.print("<item value=\"1\" label=\"\">");
											this.print("</item>");
											
											this.print("<content>");
											this.print("" + resolve("%AUTH_DELETE%") + "");
											this.print("</content>");
										
										this.print("</attr>");
									
									this.print("</label>");	
									
								this.print("</item>");

					}
					lLoop74.finish();
					
				}
			
			
		// Closes the RIGHTS table after the toggle row and all role rows.
		this.print("</attr>");
		
		
		this.print("</attrset>");
		
		// End the DIAGROOT
		this.print("</diag>");
	}

	protected void submitSection() {
		iAuthRoles = getAnnotation("role");
		
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);

			if (lRole==null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found..."); 
			} else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue"); 
			}
			
		}
		
		// Determine the language index
		iLanguageIdx = getLanguageIdx(context_auth.cLanguages);
		
		// Check user input and post to stored procedure.
		{
			
			// An empty RIGHTS value skips the whole save loop.
			if (!resolve("%RIGHTS%").equals("")) {
				
				Loop lLoop76 = newLoop();
				// Loops over the submitted RIGHTS values; within each pass %RIGHTS% resolves to
				// one item value, 0 or a role id.
				lLoop76.setOver("RIGHTS");
				
				lLoop76.start();
				
				while (lLoop76.isTrue()) {
					
					// Skip the toggle row
					if (!resolve("%RIGHTS%").equals("0")) {
						
						// Wrapping in commas makes this an exact match on "save": target "back"
						// fails, and an empty target gives ",," which is not contained.
						if (",save,".contains("," + getTarget() + ",")) {
							
							Sql lSql75 = newSql();
							lSql75.start();
								// The OUT parameter is added first because it binds to the leading
								// "? =" return placeholder; the IN parameters follow in argument
								// order.
								lSql75.addParameters("P_RESULT", Sql.InOutType.OUT, Sql.SqlOutType.NUM);
								lSql75.append("{ ? = call xam_contexts.set_permissions(\n");
								lSql75.addParameters(resolve("%P_CONTEXT_ID%", ESCAPING.NONE), Sql.InOutType.IN);
								lSql75.append("kp_util.sanatizenumber(?),\n");
								// Passes the role id of the current row as the second argument.
								lSql75.addParameters(resolve("%RIGHTS%", ESCAPING.NONE), Sql.InOutType.IN);
								lSql75.append("kp_util.sanatizenumber(?),\n");
								// The lookup is nested: for RIGHTS 12 the inner %RIGHTS% yields 12
								// and the outer lookup reads the submitted field 12_RIGHTS_CREATE.
								lSql75.addParameters(resolve("%%RIGHTS%_RIGHTS_CREATE%", ESCAPING.NONE), Sql.InOutType.IN);
								lSql75.append("kp_util.sanatizenumber(?),\n");
								lSql75.addParameters(resolve("%%RIGHTS%_RIGHTS_READ%", ESCAPING.NONE), Sql.InOutType.IN);
								lSql75.append("kp_util.sanatizenumber(?),\n");
								lSql75.addParameters(resolve("%%RIGHTS%_RIGHTS_UPDATE%", ESCAPING.NONE), Sql.InOutType.IN);
								lSql75.append("kp_util.sanatizenumber(?),\n");
								lSql75.addParameters(resolve("%%RIGHTS%_RIGHTS_INACTIVE%", ESCAPING.NONE), Sql.InOutType.IN);
								lSql75.append("kp_util.sanatizenumber(?),\n");
								lSql75.addParameters(resolve("%%RIGHTS%_RIGHTS_DELETE%", ESCAPING.NONE), Sql.InOutType.IN);
								lSql75.append("kp_util.sanatizenumber(?)\n");
								lSql75.append(")}\n");
							// One stored-procedure call runs per role row; P_RESULT is not read
							// afterwards.
							lSql75.finish();
							
						}
						
					}
				}
				
				lLoop76.finish();
				
			}
			
		}
		
		// Redirect back
		{
			
			// The redirect happens only for the save target; any other target ends the method
			// without one.
			if (",save,".contains("," + getTarget() + ",")) {
				Redirect lRedirect77 = newRedirect();
				lRedirect77.start();
					// Values are URL-escaped here because they go into a query string, unlike the
					// unescaped values bound as SQL parameters above.
					lRedirect77.append("cddid=" + resolve("%cddid%", ESCAPING.URL) + "&P_CONTEXT_ID=" + resolve("%P_CONTEXT_ID%", ESCAPING.URL) +"&cmode=" + resolve("%cmode%", ESCAPING.URL) + "");
				lRedirect77.finish();
				return;
			} 
			
		}
	}
}
