package com.oblevex.justinmobile.obscured;

import java.util.regex.Pattern;

/**
 * One alternative of a {@link RegexBuilder}: a literal hex value, or a value repeated a fixed
 * number of times or within a range.
 */
public class RegexElement {

    private final String value;
    private final String quantifier;
    private int flags;

    public RegexElement(String value) {
        this.value = value;
        this.quantifier = "";
    }

    public RegexElement(String value, int min, int max) {
        this.value = value;
        this.quantifier = "{" + min + "," + max + "}";
    }

    public RegexElement(String value, int repeat) {
        this.value = value;
        this.quantifier = "{" + repeat + "}";
    }

    /**
     * @param flags {@link Pattern#CASE_INSENSITIVE}, {@link Pattern#MULTILINE}, {@link Pattern#DOTALL} or
     *              {@link Pattern#COMMENTS}, or-ed together
     */
    public void setFlags(int flags) {
        this.flags = flags;
    }

    @Override
    public String toString() {
        String group = quantifier.isEmpty() ? value : "(?:" + value + ")" + quantifier;
        StringBuilder inline = new StringBuilder();
        if ((flags & Pattern.CASE_INSENSITIVE) != 0) inline.append('i');
        if ((flags & Pattern.MULTILINE) != 0) inline.append('m');
        if ((flags & Pattern.DOTALL) != 0) inline.append('s');
        if ((flags & Pattern.COMMENTS) != 0) inline.append('x');
        return inline.length() == 0 ? group : "(?" + inline + ":" + group + ")";
    }
}
