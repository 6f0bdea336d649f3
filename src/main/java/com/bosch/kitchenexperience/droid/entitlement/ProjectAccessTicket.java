package com.bosch.kitchenexperience.droid.entitlement;

import java.util.Objects;

/**
 * Used to encapsulate project access ticket and its signature. 
 */
public class ProjectAccessTicket {

    /**
     * The project info response encoded in JSON. Clients should parse the JSON to get
     * the access ticket associated with the signature.
     */
    public final String ticket;
    
    /**
     * Signature of the ticket.
     */
    public final String signature;
    
    /**
     * Identifies the key used to sign the access ticket.
     */
    public final String signingKeyId;
    
    /**
     * Local clock time in milliseconds when the ticket was parsed; it is not taken from the
     * server.
     */
    public final long timestamp;
    
    /**
     * Copied from the project authorization; a missing duration arrives as 0.
     */
    public final long duration;
    
    public ProjectAccessTicket(String ticket, String signature, String signingKeyId,
            long timestamp, long duration) {
        
        this.ticket = ticket;
        this.signature = signature;
        this.signingKeyId = signingKeyId;
        this.timestamp = timestamp;
        this.duration = duration;
    }

    /**
     * Every field takes part, so the same ticket parsed at a different time is not equal.
     */
    @Override
    public int hashCode() {
        return Objects.hash(ticket, signature, signingKeyId, timestamp, duration);
    }

    @Override
    public boolean equals(Object obj) {
        boolean equals = false;
        
        if (obj instanceof ProjectAccessTicket) {
            ProjectAccessTicket other = (ProjectAccessTicket)obj;
            equals = Objects.equals(this.ticket, other.ticket)
                    && Objects.equals(this.signature, other.signature)
                    && Objects.equals(this.signingKeyId, other.signingKeyId)
                    && Objects.equals(this.timestamp, other.timestamp)
                    && Objects.equals(this.duration, other.duration);    
        }
        
        return equals;
    }

}
