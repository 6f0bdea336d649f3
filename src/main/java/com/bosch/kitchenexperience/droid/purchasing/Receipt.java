/*
 * Parses one signed purchase record from the billing service into immutable fields. It keeps the
 * raw JSON and its signature so that toString can pass both on together as a small JSON object.
 * The nested State enum maps the numeric purchase state.
 */
package com.bosch.kitchenexperience.droid.purchasing;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.Date;

public class Receipt {

    public enum State {
        PURCHASED(0),
        CANCELLED(1),
        REFUNDED(2);

        private final int _state;

        State(int state) {
            this._state = state;
        }

        public int toInt() {
            return _state;
        }

        /**
         * 0, 1 and 2 map to PURCHASED, CANCELLED and REFUNDED; any other number throws
         * IllegalArgumentException.
         */
        public static State fromInt(int code) {
            for (State value : values()) {
                if (value.toInt() == code) {
                    return value;
                }
            }

            throw new IllegalArgumentException("Unknown purchase state");
        }
    }

    /**
     * Kept verbatim because the signature belongs to this exact text; toString emits it unchanged.
     */
    public final String originalJson;

    public final String productId;
    public final String purchaseToken;
    public final String orderId;
    public final String packageName;
    public final Date purchaseTime;
    public final Receipt.State purchaseState;
    public final String payload;

    // The purchase data carries no type, so receipts are assumed to be single in-app products.
    public final Product.Type type;

    public final String signature;

    public Receipt(String jsonPurchaseData, String signature) throws IOException {
        this.originalJson = jsonPurchaseData;
        this.signature = signature;

        ObjectMapper mapper = new ObjectMapper();

        // readTree throws IOException for malformed JSON, which getReceipts logs before moving on
        // to the next entry.
        JsonNode receiptJson = mapper.readTree(originalJson);

        this.productId = receiptJson.path("productId").textValue();
        this.purchaseToken = receiptJson.path("purchaseToken").textValue();
        this.orderId = receiptJson.path("orderId").textValue();
        this.packageName = receiptJson.path("packageName").textValue();
        // Absent keys read as null text, 0L or 0, so a missing purchaseTime becomes the epoch and
        // a missing purchaseState becomes PURCHASED.
        this.purchaseTime = new Date(receiptJson.path("purchaseTime").longValue());
        this.purchaseState = State.fromInt(receiptJson.path("purchaseState").intValue());
        this.payload = receiptJson.path("developerPayload").textValue();
        this.type = Product.Type.SINGLE;
    }

    /**
     * Produces JSON holding the signed purchase data and its signature.
     */
    @Override
    public String toString() {

        ObjectMapper mapper = new ObjectMapper();
        ObjectNode receiptJson = mapper.createObjectNode();
        // The raw JSON is stored as a string value, so it is escaped and nested, giving for
        // example {"signedData":"{\"productId\":...}","signature":"..."}.
        receiptJson.put("signedData", originalJson);
        receiptJson.put("signature", signature);

        return receiptJson.toString();
    }
}
