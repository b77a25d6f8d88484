package app.accountselection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The fragment base's pure helpers. */
@RunWith(RobolectricTestRunner.class)
public class AppFragmentTest {

    @Test
    public void maskShowsTheDigitsAtHashesAndHidesTheRest() {
        assertEquals("1234 56** **** 3456", AppFragment.formatMask("1234567812343456", "#### ##** **** ####"));
        assertEquals("1234 5678 1234 3456", AppFragment.formatMask("1234567812343456", "#### #### #### ####"));
        assertEquals("", AppFragment.formatMask(null, "#### ####"));
    }

    @Test
    public void otpIsTheRfc6238CodeOfSecretAndPin() {
        // RFC 6238 appendix B, SHA1, T = 59 s, key "12345678901234567890": 94287082 (8 digits)
        assertEquals("287082", AppFragment.totp("1234567890", "1234567890", 59_000L));
        // the same 30 s step gives the same code
        assertEquals(AppFragment.totp("ABC", "123456", 60_000L), AppFragment.totp("ABC", "123456", 89_999L));
    }

    @Test
    public void versionsCompareByNumbers() {
        assertTrue(AppFragment.compareVersions("1.9.3", "1.10") < 0);
        assertEquals(0, AppFragment.compareVersions("2.0", "2.0.0"));
        assertTrue(AppFragment.compareVersions("3.1", "3.0.9") > 0);
    }

    @Test
    public void cardPictureFollowsGroupAndType() {
        assertEquals("kash_front", AppFragment.cardDrawableName("1", "13"));
        assertEquals("mastercard_design_mc_rotate", AppFragment.cardDrawableName("2", "99"));
        assertEquals("ic_visa_logo", AppFragment.cardDrawableName("3", "8"));
    }
}
