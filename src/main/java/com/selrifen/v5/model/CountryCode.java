package com.selrifen.v5.model;

/**
 * A phone country code: name like "Việt Nam (+84)", code "+84", country "Việt Nam".
 */
public class CountryCode {
    private final String name;
    private final String code;
    private final String country;

    public CountryCode(String name, String code, String country) {
        this.name = name;
        this.code = code;
        this.country = country;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public String getCountry() {
        return country;
    }
}
