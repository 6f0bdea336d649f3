/*
 * Parses a JSON permission response into a list of MasterAccount entities using Jackson's
 * streaming parser. parsePermissionResponse opens the parser on the stream and moves onto the
 * opening brace. _parsePermissionResponse then walks the masters array, handing nested arrays to
 * _parsePermissions and _parsePublications, which in turn uses _parseLinks for the producer link.
 * Each helper starts with the parser on an opening token and leaves it on the matching closing
 * token, so the caller's loop continues with the next sibling. Parsed values become model objects
 * through the injected EntityFactory.
 */
package com.bosch.kitchenexperience.droid.utils;

import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.factory.EntityFactory;
import com.bosch.kitchenexperience.droid.model.preflight.MasterAccount;
import com.bosch.kitchenexperience.droid.model.preflight.PreflightPublication;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Utility functions for parsing permission responses.
 */
@Singleton
public class AmasParser {

  @Inject
  JsonFactory _jsonFactory;
  
  @Inject
  EntityFactory _entityFactory;
  
  @Inject
  public AmasParser() {
    
  }
  
  /**
   * Parses the permission response and creates an object model.
   * 
   * @param response
   *          The permission response.
   * @return
   *          The parsed master accounts.
   * @throws IOException
   *           An IOException is thrown in case the parsing fails.
   */
  public ArrayList<MasterAccount> parsePermissionResponse(InputStream response) throws IOException {
    JsonParser jp = null;
    try {
      jp = _jsonFactory.createParser(response);
      // Moves onto the root START_OBJECT; the helper relies on this and reads the first field name
      // next.
      jp.nextToken();
      
      ArrayList<MasterAccount> result = _parsePermissionResponse(jp);
      jp.close();
      return result;
    } catch (JsonParseException e) {
      DpsLog.d(DpsLogCategory.PARSING, e);
      // Jackson parse errors are logged and rethrown as a plain IOException carrying only the
      // message, so callers handle one exception type.
      throw new IOException("Json parsing error : " + e.getMessage());
    } finally {
      // Closing here also covers failures before the normal close; any error raised by this close
      // is ignored.
      if (jp != null) {
        try {
          jp.close();
        } catch (IOException e) {
          
        }
      }
    }
  }
  
  private ArrayList<MasterAccount> _parsePermissionResponse(JsonParser jp) throws IOException {
    ArrayList<MasterAccount> result = new ArrayList<MasterAccount>();
    
    // Only the first field of the root object is examined. If it is not masters, or the object is
    // empty, an empty list is returned and nothing else is read.
    JsonToken current = jp.nextToken();
    // "masters": [
    String rootField = jp.getText();
        
    if ("masters".equals(rootField)) {
      // [
      jp.nextToken();
      
      // Each iteration reads one master element up to its END_OBJECT and stops at the array's
      // END_ARRAY.
      while (jp.nextToken() != JsonToken.END_ARRAY) {       
        // {
        
        String masterId = null;
        String title = null;
        ArrayList<PreflightPublication> publications = null;
        ArrayList<String> permissions = null;
        
        while (jp.nextToken() != JsonToken.END_OBJECT) {
          current = jp.getCurrentToken();
          
          if (current == JsonToken.FIELD_NAME) {
            // field name
            String fieldname = jp.getCurrentName();
            // Advances to the value, so getText or the nested helpers start on it.
            jp.nextToken();
            
            if ("id".equals(fieldname)) {
              masterId = jp.getText();
            } else if ("title".equals(fieldname)) {
              
              title = jp.getText();

            } else if ("permissions".equals(fieldname)) {
              
              permissions = _parsePermissions(jp);
                            
            } else if ("publications".equals(fieldname)) {
              
              publications = _parsePublications(jp);
              
            } else {
              // skipChildren jumps past a nested array or object and does nothing for a scalar,
              // which keeps the loop aligned on the next field name.
              jp.skipChildren();
            }
            
          } else if (current == JsonToken.START_ARRAY) {
            jp.skipChildren();
            
          } else if (current == JsonToken.START_OBJECT) {
            jp.skipChildren();
          }
        }
        
        // Masters lacking an id or title are dropped; permissions and publications stay null when
        // their fields are absent.
        if (masterId != null && title != null) {
          result.add(_entityFactory.createMasterAccount(masterId, title, permissions, publications));
        }
      }
    }
    
    return result;
  }
  
  private ArrayList<PreflightPublication> _parsePublications(JsonParser jp) throws IOException {
    ArrayList<PreflightPublication> result = new ArrayList<PreflightPublication>();
    
    // Entered with the parser on the publications START_ARRAY; returns on its END_ARRAY.
    while (jp.nextToken() != JsonToken.END_ARRAY) {
      // {
      
      JsonToken current;
      String publicationId = null;
      String title = null;
      String version = null;
      
      ArrayList<String> permissions = null;
      
      Map<String, String> links = null;
      
      while (jp.nextToken() != JsonToken.END_OBJECT) {
        current = jp.getCurrentToken();
        
        if (current == JsonToken.FIELD_NAME) {
          // field name
          String fieldname = jp.getCurrentName();
          jp.nextToken();
          
          if ("id".equals(fieldname)) {
            
            publicationId = jp.getText();
            
          } else if ("title".equals(fieldname)) {
            
            title = jp.getText();
            
          } else if ("name".equals(fieldname)) {
            
            // The publication's name field is passed as the version argument of
            // createPreflightPublication.
            version = jp.getText();
            
          } else if ("permissions".equals(fieldname)) {
            
            permissions = _parsePermissions(jp);
            
          } else if ("_links".equals(fieldname)) {
            
            links = _parseLinks(jp);
            
          } else {
            jp.skipChildren();
          }
          
        } else if (current == JsonToken.START_ARRAY) {
          jp.skipChildren();
          
        } else if (current == JsonToken.START_OBJECT) {
          jp.skipChildren();
        }
      }
      
      if (publicationId != null && title != null) {
        // Only the producer link's href is passed on; a missing _links field gives a null
        // producer.
        String producer = links != null ? links.get("producer") : null;
        result.add(_entityFactory.createPreflightPublication(publicationId, title, version, producer, permissions));
      }
    }
    
    return result;
  }
  
  /**
   * Expects the _links START_OBJECT, where each field names a link whose value is an object; the
   * result maps that name to the object's href. For example {"producer":{"href":"x"}} maps
   * producer to x, and a link without href is left out.
   */
  private Map<String, String> _parseLinks(JsonParser jp) throws IOException {
    Map<String, String> result = new HashMap<String, String>();
    
    while (jp.nextToken() != JsonToken.END_OBJECT) {
      // { of link objects
      
      // Subclass name
      String name = jp.getCurrentName();
      String href = null;
        
      // Steps onto the link object's START_OBJECT so the inner loop reads its fields.
      jp.nextToken();
      
      while(jp.nextToken() != JsonToken.END_OBJECT) {
        // field name
        String fieldname = jp.getCurrentName();
        jp.nextToken();
        
        if ("href".equals(fieldname)) {
          
          href = jp.getText();
          
        } else {
          jp.skipChildren();
        }
      }
      
      if (href != null) {
        result.put(name, href);
      }
    }
    
    return result;
  }
  
  private ArrayList<String> _parsePermissions(JsonParser jp) throws IOException {
    ArrayList<String> result = new ArrayList<String>();
    
    // Only string elements are kept; numbers, booleans and nulls are passed over, and an empty
    // array returns an empty list.
    while (jp.nextToken() != JsonToken.END_ARRAY) {
      JsonToken current = jp.getCurrentToken();
      if (current == JsonToken.VALUE_STRING) {
        result.add(jp.getValueAsString());               
      }
    }
    
    return result;
  }
}
