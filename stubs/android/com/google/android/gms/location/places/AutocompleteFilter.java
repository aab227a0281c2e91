// Stand-in for com.google.android.gms.location.places.AutocompleteFilter (Play services Places, which no registry
// serves).
package com.google.android.gms.location.places;

public class AutocompleteFilter {
    private final String country;

    private AutocompleteFilter(String country) {
        this.country = country;
    }

    /** ISO 3166-1 alpha-2 code the results must be in, or null. */
    public String getCountry() {
        return country;
    }

    public static class Builder {
        private String country;

        public Builder setCountry(String country) {
            this.country = country;
            return this;
        }

        public AutocompleteFilter build() {
            return new AutocompleteFilter(country);
        }
    }
}
