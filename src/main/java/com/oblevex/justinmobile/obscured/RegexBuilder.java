package com.oblevex.justinmobile.obscured;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A simple class that builds a regular expression that can be used to validate a byte sequence.
 *
 */
public class RegexBuilder {

    /**
     * Each alternative becomes one branch of a single anchored alternation.
     */
    private List<RegexElement> alternatives = new ArrayList<>();

    private RegexElement suffix;

    /**
     * Get the suffix element.
     *
     * @return the suffix
     */
    public RegexElement getSuffix() {
        return suffix;
    }

    /**
     * Get the list of regex elements.
     *
     * @return the list of regex elements
     */
    public List<RegexElement> getAlternatives() {
        return alternatives;
    }


    /**
     * Add a regex element text.
     *
     * @param hexValue the HEX string
     */
    public void addLiteral(String hexValue) {
        alternatives.add(new RegexElement(hexValue));
    }

    /**
     * Add a regex element with range
     *
     * @param value the base value element
     * @param min the minimum length of the repetition
     * @param max the maximum length of the repetition
     */
    public void addRange(String value, int min, int max) {
        alternatives.add(new RegexElement(value, min, max));
    }


    /**
     * Add a regex element with fixed length.
     *
     * @param value the base value element
     * @param repeat the length of the repetition
     */
    public void addRepeat(String value, int repeat) {
        alternatives.add(new RegexElement(value, repeat));
    }

    /**
     * Add a RegexElement instance
     *
     * @param element the RegexElement instance to add
     */
    public void addElement(RegexElement element) {
        alternatives.add(element);
    }

    /**
     * Append a RegexElement instance.
     *
     * @param element the RegexElement instance to add.
     */
    public void appendElement(RegexElement element) {
        // The suffix is a single slot. A second call replaces the first element.
        this.suffix = element;
    }

    /**
     * Generate the appropriate regex expression that represent the elements added to the builder.
     *
     * @return regex expression
     */
    public String toPattern() {
        StringBuilder sb = new StringBuilder("");
        // alternatives is never reassigned, so the output is always wrapped. With no elements the
        // pattern is "^()$", which matches only the empty string.
        if (alternatives != null || this.suffix != null) {
            sb.append("^(");
            for (int i = 0; i < alternatives.size(); i++) {
                sb.append(alternatives.get(i).toString());
                // A bar follows every alternative except the last, and also the last one when a
                // suffix follows. Alternatives A and B with suffix S give ^(A|B|S)$, so the suffix
                // is just a final branch.
                if (i != (alternatives.size() - 1) || (i == alternatives.size() - 1 && this.suffix != null)) {
                    sb.append("|");
                }
            }
            if (this.suffix != null) {
                sb.append(this.suffix.toString());
            }
            sb.append(")$");
        }
        return sb.toString();
    }

    /**
     * Verify if the input string contains a match of regex.
     *
     * @param input the input string
     * @param regex the regex expression
     * @return true if exist a match
     */
    public boolean containsMatch(String input, String regex) {
        // This uses find(), but toPattern anchors with ^ and $, so isMatch still requires the
        // whole input to match.
        return Pattern.compile(regex).matcher(input).find();
    }

    /**
     * Validate if the input match the regex.
     *
     * @param input input string to match
     * @return true if match
     */
    public boolean isMatch(String input) {
        // The pattern is rebuilt and recompiled on every call.
        return containsMatch(input, this.toPattern());
    }

    /**
     * Set the flags on every element.
     *
     * @param flags the flags to set
     */
    public void setFlags(int flags) {
        // Flags reach only the alternatives, not the suffix.
        for (RegexElement regexElement : alternatives) {
            regexElement.setFlags(flags);
        }
    }

}
