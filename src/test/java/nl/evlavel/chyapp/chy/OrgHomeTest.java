/*
 * Walks one organisation from Lead to Prospect to Klant through the homes.org_home page.
 * ActivitiesTest's CRM fixture supplies the organisation, its project and a signed-in browser. The
 * home page links to contracts, the edit form, an embedded activity dashboard and a document tree,
 * and offers a button for the next conversion. Posting that button's target changes the relation
 * read back from bp_org_vw; the Prospect step also redirects into the VERKOOP sequence. The steps
 * must run in this order, since each conversion starts from the relation the previous one left.
 */
package nl.evlavel.chyapp.chy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import nl.evlavel.chyapp.chy.ActivitiesTest.Crm;
import nl.evlavel.chyapp.chy.TestHost.Browser;
import nl.evlavel.chyapp.chy.TestHost.Response;

/** The organisation's home page and its conversion from Lead to Prospect to Klant. */
class OrgHomeTest
{
  @Test
  void organisationHome() throws Exception
  {
    Crm crm = new Crm("orghomer");
    // A child in context 1030 under the organisation; the Prospect step below depends on it.
    ActivitiesTest.instance(1030, crm.org, 3031, "Kans orghomer");
    String home = "cddid=homes.org_home&P_NAV_ID=10&P_READONLY=true&P_INSTANCE_ID=" + crm.org;

    Response lead = crm.browser.get(home);
    assertTrue(lead.body.contains("<item detailscall=\"cheyenne?cddid=xam.instance_list&amp;P_CONTEXT_ID=1111&amp;P_INSTANCE_ID=" + crm.org
        + "&amp;P_NAV_ID=11&amp;P_READONLY=true\" target=\"kpwindowb2\" label=\"Contracten\">"), lead.body);
    // A Lead is offered the conversion to Prospect, posted as target prospect.
    assertTrue(lead.body.contains("<item id=\"prospect\" onclick=\"KPWindowDoPost(KPWindowFindParent(this).id,&apos;prospect&apos;);\" label=\"Converteer naar Prospect\">"), lead.body);
    assertTrue(lead.body.contains("url=\"cheyenne?cddid=xam.instance_addedit&amp;P_CONTEXT_CODE=ORGS&amp;P_EDIT_CONTEXT_ID=1002&amp;P_INSTANCE_ID=" + crm.org), lead.body);
    assertTrue(lead.body.contains("url=\"cheyenne?cddid=activiteiten.act_overzicht&amp;ITEMS_PER_PAGE=5&amp;P_DASHBOARD_VIEW=true&amp;SORT=w_deadline&amp;INSTANCE_ID="
        + crm.org + "&amp;P_ORG_ID=" + crm.org + "\""), lead.body);
    // The document root path is URL-encoded up to the organisation id.
    assertTrue(lead.body.contains("url=\"cheyenne?cddid=documents.treeview&amp;root_path=%2FOrganisaties%2F" + crm.org + "/&amp;P_INSTANCE_ID=" + crm.org + "\""), lead.body);
    // the embedded dashboard of the organisation's open activities, in the order of their deadlines
    ActivitiesTest.instance(1040, crm.project, 1074, "Later", 3005, "In behandeling", 3007, "2030-06-15");
    String open = crm.browser.get("cddid=activiteiten.act_overzicht&ITEMS_PER_PAGE=5&P_DASHBOARD_VIEW=true&SORT=w_deadline&INSTANCE_ID=" + crm.org
        + "&P_ORG_ID=" + crm.org).body;
    // Later must land between the other two activities, which shows the list is sorted by
    // deadline.
    assertTrue(open.contains(">Offerte maken</label><label>Org orghomer</label>") && open.indexOf(">Offerte maken<") < open.indexOf(">Later<")
        && open.indexOf(">Later<") < open.indexOf(">Plannen<"), open);

    // Lead to Prospect (it has a trajectory), which starts the sales sequence
    Response prospect = crm.browser.post("homes.org_home", "target", "prospect", "P_INSTANCE_ID", crm.org, "P_CONTEXT_ID", "1202", "home_nav", "10");
    // Lead to Prospect redirects into the sales sequence instead of back to the home page.
    assertEquals("cheyenne?cddid=xam.sequence_start&cmode=kpwindow_dialogborder_overlay&P_SEQUENCE_CODE=VERKOOP&P_INSTANCE_ID=" + crm.org, prospect.location);
    // In bp_org_vw, relation code 1096 reads Prospect.
    assertEquals("1096 Prospect", TestHost.value("select org_relatie || ' ' || org_relatie_txt from bp_org_vw where instance_id = ?::numeric", crm.org));
    // The sequence state is checked only after this redirect has been followed.
    crm.browser.get(prospect.location.substring("cheyenne?".length()));
    assertEquals("1", TestHost.value("select sequence_id from xam_sequence_state where instance_id = ?::numeric", crm.org));

    // a user who may only read the organisation cannot make it a Klant
    Browser reader = InstanceListsTest.user("orgreader", "01000", 1002);
    // The reader still sees the Klant button; only the POST has no effect.
    assertTrue(reader.get(home).body.contains("label=\"Converteer naar Klant\""));
    reader.post("homes.org_home", "target", "klant", "P_INSTANCE_ID", crm.org, "P_CONTEXT_ID", "1202", "home_nav", "10");
    // The relation stays Prospect after the reader's POST.
    assertEquals("1096 Prospect", TestHost.value("select org_relatie || ' ' || org_relatie_txt from bp_org_vw where instance_id = ?::numeric", crm.org));

    // Prospect to Klant
    assertTrue(crm.browser.get(home).body.contains("label=\"Converteer naar Klant\""));
    // The Klant step returns to the home page with an empty context code and navigation id.
    assertEquals("cheyenne?cddid=homes.org_home&P_INSTANCE_ID=" + crm.org + "&P_CONTEXT_CODE=&P_NAV_ID=",
        crm.browser.post("homes.org_home", "target", "klant", "P_INSTANCE_ID", crm.org, "P_CONTEXT_ID", "1202", "home_nav", "10").location);
    assertEquals("1009 Klant", TestHost.value("select org_relatie || ' ' || org_relatie_txt from bp_org_vw where instance_id = ?::numeric", crm.org));
    // A Klant is offered no conversion at all.
    assertFalse(crm.browser.get(home).body.contains("Converteer naar"));
  }
}
