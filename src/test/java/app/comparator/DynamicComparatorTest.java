/*
 * Builds zones and combinations in a CombinationStore, saves them once with store(db), and asks
 * DynamicComparator.selectMatchingCombination which combination id the product's current zone
 * readings select. After saving, a test only changes zone values, a zone result or the online
 * answer between calls to match, so later assertions judge the same stored combinations against
 * new readings. The online test counts server queries through an anonymous OnlineRequest, and the
 * sigma test also checks that matching rewrites the CDS zone's value and details.
 */
package app.comparator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.detection.online.OnlineCompareRequest;
import app.detection.online.OnlineRequest;
import app.model.CombinationData;
import app.model.Zone;
import app.model.ZoneType;

import com.prinolin.scrypto.dao.SugarORMDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The rules engine picks the first stored combination (by id) whose $$$ rules and date window pass. */
@RunWith(RobolectricTestRunner.class)
public class DynamicComparatorTest {
    private final SugarORMDB db = new SugarORMDB(RuntimeEnvironment.getApplication());
    private final CombinationStore store = new CombinationStore();

    /**
     * Returns the selected combination's id, or null when no stored combination passes.
     */
    private Integer match(OnlineRequest online) {
        CombinationData found = DynamicComparator.selectMatchingCombination(store.product, db, online);
        return found == null ? null : found.combinationId;
    }

    @Test
    public void comparisonRulesAndDatesMustAllHold() {
        store.zone(1, "Z1", ZoneType.BARCODE, "12");
        store.zone(2, "Z2", ZoneType.BARCODE, "B");
        store.zone(3, "Z3", ZoneType.BARCODE, "ABCD");
        store.zone(4, "Z4", ZoneType.BARCODE, "XXAB");
        long day = 24L * 3600 * 1000, now = System.currentTimeMillis();
        // Combination 5 only becomes valid tomorrow, and combination 6's window ended yesterday,
        // so neither may be chosen although their "$A$" slots would match.
        store.combination(5, "$A$", "$A$", "$A$", "$A$").activationDate = new Date(now + day);
        CombinationData expired = store.combination(6, "$A$", "$A$", "$A$", "$A$");
        expired.activationDate = new Date(now - 2 * day);
        expired.expirationDate = new Date(now - day);
        // Each of 9 to 13 must fail for 14 to win. With Z1 = "12", a rule opening with AND fails,
        // 12 is not greater than 12 and not lower than 5, and "B" is not in A,C. In 13, characters
        // 1,2 of "ABCD" give "AB", while characters 4,3 of "XXAB" give "BA".
        store.combination(9, "$$$AND(GREATER;Z1;11)", "$A$", "$A$", "$A$");
        store.combination(10, "$$$(GREATER;Z1;12)", "$A$", "$A$", "$A$");
        store.combination(11, "$$$(LOWER;Z1;5)", "$A$", "$A$", "$A$");
        store.combination(12, "$$$(MEMBER_OF;Z2;A,C)", "$A$", "$A$", "$A$");
        store.combination(13, "$$$(COMPARE;Z3;1,2;Z4;4,3)", "$A$", "$A$", "$A$");
        // Every clause holds: 12 > 11, "B" is in A,B and 12 < 12.5. Characters 1,2 of Z3 and 3,4
        // of Z4 are both "AB".
        store.combination(14, "$$$(GREATER;Z1;11)AND(MEMBER_OF;Z2;A,B)AND(LOWER;Z1;12.5)AND(COMPARE;Z3;1,2;Z4;3,4)",
                "$A$", "$A$", "$A$");
        // Without an activation date the window is not checked.
        store.combination(15, "1%", "$A$", "$A$", "$A$").expirationDate = new Date(now - day);
        store.store(db);
        // A null OnlineRequest means no rule here needs the server.
        assertEquals(Integer.valueOf(14), match(null));
        // With Z2 outside the member list, the next candidate matches through its LIKE pattern.
        store.product.zones.get(2).value = "Q";
        assertEquals(Integer.valueOf(15), match(null));
    }

    @Test
    public void onlineRuleFollowsTheServerAnswer() {
        // For combination 20, characters 1 to 7 of "SN12345-X" give "SN12345" and characters 4 to
        // 9 of "PN-778899" give "778899", which is the query checked at the end.
        store.zone(1, "BC", ZoneType.BARCODE, "SN12345-X");
        store.zone(2, "SN", ZoneType.SERIAL_NUMBER, "API offline or wrong barcode");
        store.zone(3, "PN", ZoneType.BARCODE, "PN-778899");
        // Each option's characters are picked at its own positions.
        store.combination(20, "$A$", "$$$(ONLINE;BC;1,2,3,4,5,6,7;serial_number;PN;4,5,6,7,8,9;part_number)", "$A$");
        store.combination(21, "$A$", "$R$", "$A$");
        store.combination(22, "$A$", "$N$", "$A$");
        store.store(db);
        final List<String> asked = new ArrayList<>();
        // A one-element array lets the anonymous class read an answer the test changes between
        // calls.
        final Boolean[] answer = {true};
        OnlineRequest online = new OnlineRequest(null, null, 0, 1, null, null, "device-1", true) {
            @Override
            public Boolean checkSerialNumberOnline(OnlineCompareRequest request) {
                asked.add(request.firstType + "=" + request.firstValue + "," + request.secondType + "=" + request.secondValue);
                return answer[0];
            }
        };
        // A TRUE answer lets 20 match. A FALSE answer makes 20 fail, so 21 with "$R$" in that slot
        // is chosen next.
        assertEquals(Integer.valueOf(20), match(online));
        answer[0] = false;
        assertEquals(Integer.valueOf(21), match(online));
        // No answer: the zone counts as disconnected, so a combination expecting "$R$" is rejected.
        answer[0] = null;
        assertEquals(Integer.valueOf(22), match(online));
        String sent = "serial_number=SN12345,part_number=778899";
        // Exactly one query per match call, always with the same extracted values.
        assertEquals(List.of(sent, sent, sent), asked);
    }

    @Test
    public void sigmaRulesCompareWithTheirLimits() {
        Zone cds = store.zone(1, "CDS", ZoneType.CDS, "5");
        cds.jsonParameters = "{\"version\":\"1.0\",\"CDS_Separation_Shift\":0.5,\"QUALITY_Blur_Threshold\":2,"
                + "\"QUALITY_Blur_V_Threshold\":2}";
        cds.result.fineSigma = new float[]{3.2f};
        cds.result.fineSigmaQC = true;
        cds.result.sigmaList = List.of(1.0f, 2.0f, 0.3f);
        // Only 32 passes. 30 and 31 fail at limits 2.5 and 1.4, while 32 passes at 2.8 and 1.6, so
        // in this case each check passes when the zone's sigma stays below its limit.
        store.combination(30, "$$$(SIGMA;CDS;2.5)");
        store.combination(31, "$$$(SIGMA2;CDS;1.4)");
        store.combination(32, "$$$(SIGMA;CDS;2.8)AND(SIGMA2;CDS;1.6)");
        store.store(db);
        assertEquals(Integer.valueOf(32), match(null));
        // Matching leaves the evaluated sigma in the zone's value and details.
        assertEquals("1.5", cds.value);
        assertEquals("Zone=1;Sigma=1.50;", cds.result.details);
        // A blur above the zone's threshold fails the fine sigma check.
        cds.value = "5";
        cds.result.blurIndex = 3f;
        assertNull(match(null));
    }
}
