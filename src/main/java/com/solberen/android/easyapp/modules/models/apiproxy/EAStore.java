/*
 * Describes how a shop writes amounts: its thousands separator, its decimal mark and its currency
 * symbol and code. US-style defaults stay in place for any field the data leaves out, and
 * ignoreUnknown lets extra fields in the data through without error.
 */
package com.solberen.android.easyapp.modules.models.apiproxy;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A shop's number format and currency, as the API proxy describes it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EAStore {
    /**
     * With the defaults, an amount reads like "$1,234.56" and its currency code is "USD".
     */
    private String thousands_seperator = ",";
    private String decimal_mark = ".";
    private Currency currency = new Currency();

    public String getThousands_seperator() {
        return thousands_seperator;
    }

    public String getDecimal_mark() {
        return decimal_mark;
    }

    public Currency getCurrency() {
        return currency;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Currency {
        private String symbol = "$";
        private String designator = "USD";

        public String getSymbol() {
            return symbol;
        }

        public String getDesignator() {
            return designator;
        }
    }
}
