/*
 * Checks the search over instances a user may read: the JSON options behind the search box and the
 * paged results page. An organisation, its contract and the contract's invoice all contain Zeta.
 * The searcher reads only contexts 1002 and 1011, so the invoice never shows. Each option links a
 * hit to its read-only form, a final option opens the full results, and the results page pages,
 * sorts and can collapse rows per instance.
 */
package nl.evlavel.chyapp.chy;

import static nl.evlavel.chyapp.chy.InstanceListsTest.instance;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import nl.evlavel.chyapp.chy.TestHost.Browser;
import nl.evlavel.chyapp.chy.TestHost.Response;

/** Search over organisations, contracts and invoices. */
class SearchTest
{
  @Test
  void search() throws Exception
  {
    // reads organisations and contracts, not invoices
    Browser browser = InstanceListsTest.user("searcher", "01000", 1002, 1011);
    String org = instance(1002, null, 2001, "Zeta Holding");
    String contract = instance(1011, org, 2011, "Zeta-2024");
    // The invoice hangs under the contract in context 1015.
    instance(1015, contract, 2015, "Zeta-F1");

    // Lower-case zeta matches the capitalised names.
    Response options = browser.get("cddid=xam.json.search&name=zeta");
    // A hit's label adds its context name, and submitting opens the read-only form in 1202 under
    // navigation 13.
    assertTrue(options.body.contains("label=\"Zeta Holding (Organisaties)\" submit=\"true\" target=\"cheyenne?cddid=xam.instance_addedit"
        + "&amp;P_CONTEXT_ID=1202&amp;P_INSTANCE_ID=" + org + "&amp;P_READONLY=true&amp;P_NAV_ID=13&amp;DUMMY=\""), options.body);
    assertTrue(options.body.contains("label=\"Zeta-2024 (Contracten)\""), options.body);
    assertFalse(options.body.contains("Zeta-F1"), options.body);
    // The last option opens the full results for the same term.
    assertTrue(options.body.contains("target=\"cheyenne?cddid=xam.searchresults&amp;SEARCH=true&amp;P_SEARCH=zeta\""), options.body);

    Response results = browser.get("cddid=xam.searchresults&SEARCH=true&P_SEARCH=zeta&ITEMS_PER_PAGE=1&SORT=context_name");
    // Two hits, not three, because the invoice is left out; the spaces are non-breaking.
    assertTrue(results.body.contains("Er zijn\u00a02\u00a0resultaten gevonden op zoekterm\u00a0zeta."), results.body);
    // Sorted by context name, Contracten comes before Organisaties, so page one of size one holds
    // the contract.
    assertTrue(results.body.contains(">Zeta-2024</label><label>Contracten</label><label>Contract</label><label>Zeta-2024</label>"), results.body);
    // The pager link keeps the term and the sort.
    assertTrue(results.body.contains("pagecall=\"cheyenne?cddid=xam.searchresults&amp;P_SEARCH=zeta&amp;SORT=context_name&amp;"), results.body);
    assertTrue(results.body.contains("pagerlabel=\"1-1 van 2 totaal\""), results.body);
    // one row per instance: page 2 holds the second of them
    Response distinct = browser.get("cddid=xam.searchresults&SEARCH=true&P_SEARCH=zeta&ITEMS_PER_PAGE=1&SORT=context_name&P_DISTINCT=true&PAGE_INDEX=2");
    assertTrue(distinct.body.contains(">Zeta Holding<") && !distinct.body.contains(">Zeta-2024<"), distinct.body);
  }
}
