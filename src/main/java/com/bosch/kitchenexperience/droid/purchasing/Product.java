/*
 * Parses one SKU details JSON string from the billing service into immutable product fields using
 * Jackson's tree model. The "type" value is mapped onto the Type enum, whose string form callers
 * pass back into billing calls.
 */
package com.bosch.kitchenexperience.droid.purchasing;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;

import java.io.IOException;

public class Product {

    /**
     * Wire names of the two product kinds; toString returns "inapp" or "subs", which is passed as
     * the item type argument of billing calls.
     */
    public enum Type {
        SINGLE("inapp"),
        SUBSCRIPTION("subs");

        private String _type;

        Type(String type) {
            _type = type;
        }

        @Override
        public String toString() {
            return _type;
        }

        /**
         * Matches by content, so any CharSequence works; null or an unmatched value throws
         * IllegalArgumentException rather than returning null.
         */
        public static Type fromString(CharSequence type) {
            if (type != null) {
                for (Type b : Type.values()) {
                    if (b.toString().contentEquals(type)) {
                        return b;
                    }
                }
            }
            throw new IllegalArgumentException("Unknown product type");
        }
    }

    private String _json;

    public final String id;
    public final Type type;
    public final String price;
    public final String priceAmountMicros;
    public final String priceCurrencyCode;
    public final String title;
    public final String description;

    /**
     * readTree throws IOException on malformed JSON. path() yields a missing node for an absent
     * key, so textValue() leaves that field null. An absent or unknown "type" instead throws
     * IllegalArgumentException from fromString.
     */
    public Product(String jsonSkuDetails) throws IOException {
        this._json = jsonSkuDetails;

        ObjectMapper mapper = new ObjectMapper();

        JsonNode productJson = mapper.readTree(_json);

        this.id = productJson.path("productId").textValue();
        this.type = Type.fromString(productJson.path("type").textValue());
        this.price = productJson.path("price").textValue();
        this.priceAmountMicros = productJson.path("price_amount_micros").textValue();
        this.priceCurrencyCode = productJson.path("price_currency_code").textValue();
        this.title = productJson.path("title").textValue();
        this.description = productJson.path("description").textValue();
    }

    @Override
    public String toString() {

        return MoreObjects.toStringHelper(this)
                .add("id", this.id)
                .add("type", this.type)
                .add("price", this.price)
                .add("title", this.title)
                .add("description", this.description)
                .add("priceAmountMicros", this.priceAmountMicros)
                .add("priceCurrencyCode", this.priceCurrencyCode)
                .toString();
    }
}
