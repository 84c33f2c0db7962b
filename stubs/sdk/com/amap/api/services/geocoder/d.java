// Stand-in for the AMap search SDK's reverse-geocoding result (com.amap.api.services.geocoder):
// the address found for a point.
package com.amap.api.services.geocoder;

public class d {

    /** An address: a() gives its text. */
    public static class Address {
        private final String text;

        public Address(String text) {
            this.text = text;
        }

        public String a() {
            return text;
        }
    }

    private final Address address;

    public d(Address address) {
        this.address = address;
    }

    public Address b() {
        return address;
    }
}
