/*
 * Checks hex-message validation: RegexBuilder assembles literal, ranged and repeated hex
 * alternatives into one anchored pattern, and Validator and MessageValidator apply such rules to a
 * ByteBlock's hex, the latter producing an ErrorDetail.
 */
package com.oblevex.justinmobile.obscured;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class ValidationTest {

    /**
     * Wraps hex in a ByteBlock through an empty anonymous subclass.
     */
    private static ByteBlock block(String hex) {
        return new ByteBlock(HexUtils.hexToBytes(hex)) { };
    }

    private static RegexBuilder rules() {
        // One rule set used by every test: 0102 once, AB one or two times, FF exactly three times.
        RegexBuilder rules = new RegexBuilder();
        rules.addLiteral("0102");
        rules.addRange("AB", 1, 2);
        rules.addRepeat("FF", 3);
        return rules;
    }

    @Test
    public void regexBuilderMatchesEachAlternative() {
        RegexBuilder rules = rules();
        assertEquals("^(0102|(?:AB){1,2}|(?:FF){3})$", rules.toPattern());
        for (String hex : new String[]{"0102", "AB", "ABAB", "FFFFFF"}) {
            assertTrue(hex, rules.isMatch(hex));
        }
        // Anchoring refuses a literal with extra bytes, three ABs and two FFs, and lowercase hex
        // fails until CASE_INSENSITIVE is set.
        for (String hex : new String[]{"010203", "ABABAB", "FFFF", "ab"}) {
            assertFalse(hex, rules.isMatch(hex));
        }
        rules.setFlags(Pattern.CASE_INSENSITIVE);
        assertTrue(rules.isMatch("abab"));
        // An appended element adds another alternative, here 00 repeated twice.
        rules.appendElement(new RegexElement("00", 2));
        assertTrue(rules.isMatch("0000"));
    }

    @Test
    public void validatorChecksHexMessages() {
        Validator validator = new Validator();
        validator.setRules(rules());
        assertTrue(validator.validateMessage(block("ABAB")));
        assertFalse(validator.validateMessage(block("0103")));
        validator.setEncodedValue("0A0B");
        // The encoded value is set as hex text and read back as bytes, two for 0A0B.
        assertEquals(2, validator.getEncodedBytes().length);
    }

    @Test
    public void messageValidatorBuildsErrorDetail() {
        MessageValidator valid = new MessageValidator(block("FFFFFF"));
        valid.setRules(rules());
        ErrorDetail ok = valid.buildResult();
        assertFalse(ok.isError());
        assertNull(ok.getMessage());
        assertEquals("FFFFFF", valid.getMessageText());

        // FF once misses the three-fold repeat, so the result is an error carrying the validation
        // message.
        MessageValidator invalid = new MessageValidator(block("FF"));
        invalid.setRules(rules());
        ErrorDetail error = invalid.buildResult();
        assertTrue(error.isError());
        assertEquals("Error de validación del mensaje", error.getMessage());
    }
}
