/*
 * Holds a country and region read from a user-info map, with case-insensitive, null-tolerant
 * equality and a hash that agrees with it, so values such as "DE" and "de" compare and hash as
 * equal.
 */
package games.my.mrgs.gdpr.internal.data;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSMap;

public class Country {

    private static final String COUNTRY_KEY = "country";
    private static final String REGION_KEY = "region";

    private final String country;
    private final String region;

    public Country(String country, String region) {
        this.country = country;
        this.region = region;
    }

    @NonNull
    public static Country fromMap(@NonNull MRGSMap userInfo) {
        // Both casts throw ClassCastException if the map holds a non-String under these keys.
        String country = (String) userInfo.get(COUNTRY_KEY);
        String region = (String) userInfo.get(REGION_KEY);

        return new Country(country, region);
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || Country.class != object.getClass()) return false;

        Country other = (Country) object;

        // A null field equals only another null field; non-null fields are compared ignoring case,
        // first the country and then the region.
        if (country != null ? !country.equalsIgnoreCase(other.country) : other.country != null) {
            return false;
        }
        return  region != null ? region.equalsIgnoreCase(other.region) : other.region == null;
    }

    public String getCountry() {
        return country;
    }

    public String getRegion() {
        return region;
    }

    @Override
    public int hashCode() {
        // Combines the two field hashes in the 31 * result pattern, with 0 for a null field, so
        // equal objects under equals get equal hashes.
        int result = country != null ? caseInsensitiveHash(country) : 0;
        result = 31 * result + (region != null ? caseInsensitiveHash(region) : 0);
        return result;
    }

    private static int caseInsensitiveHash(@NonNull String value) {
        int h = 0;
        for (int i = 0; i < value.length(); i++) {
            // Folds each char to upper case and then to lower case before hashing, so 'D' and 'd'
            // both contribute 'd', in line with equalsIgnoreCase.
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(value.charAt(i)));
        }
        return h;
    }

    @Override
    @NonNull
    public String toString() {
        return "Country{" +
                "country='" + country + '\'' +
                ", region='" + region + '\'' +
                '}';
    }
}
