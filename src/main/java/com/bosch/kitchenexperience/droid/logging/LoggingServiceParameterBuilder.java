/*
 * Collects client event fields through chained setters, each returning the builder, then send logs
 * them at debug level and passes them all to the detailed logClientEvent. Fields left unset stay
 * null and are omitted from the sent data; message starts as "" and is sent as "message=".
 */
package com.bosch.kitchenexperience.droid.logging;

import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.logging.LoggingService.ClientEvent;
import com.bosch.kitchenexperience.droid.logging.LoggingService.ClientEventErrorType;
import com.bosch.kitchenexperience.droid.logging.LoggingService.ClientEventPayload;
import com.bosch.kitchenexperience.droid.logging.LoggingService.ClientEventUnderlyingReason;

public class LoggingServiceParameterBuilder
{
    /**
     * The service that send forwards to; it is set once in the constructor.
     */
    private LoggingService _service;
    private String _entityId;
    private ClientEvent _event;
    private ClientEventErrorType _errorType;
    private String _integratorId = null;
    private String _articleId = null;
    private String _responseSizeExpected = null;
    private String _responseSizeActual = null;
    private String _message = "";
    private ClientEventUnderlyingReason _reason;
    private ClientEventPayload _payload;

    public LoggingServiceParameterBuilder(LoggingService service)
    {
        _service = service;
    }

    public LoggingServiceParameterBuilder setEntityId(final String entityId)
    {
        _entityId = entityId;
        return this;
    }

    public LoggingServiceParameterBuilder setClientEvent(ClientEvent event)
    {
        _event = event;
        return this;
    }

    public LoggingServiceParameterBuilder setClientEventErrorType(ClientEventErrorType errorType)
    {
        _errorType = errorType;
        return this;
    }

    /**
     * Setting null drops the message key from the data, while the "" default still sends
     * "message=".
     */
    public LoggingServiceParameterBuilder setMessage(String message)
    {
        _message = message;
        return this;
    }

    public LoggingServiceParameterBuilder setClientEventUnderlyingReason(ClientEventUnderlyingReason reason)
    {
        _reason = reason;
        return this;
    }

    public LoggingServiceParameterBuilder setPayload(ClientEventPayload payload)
    {
        _payload = payload;
        return this;
    }

    /**
     * Each call queues a separate event, so calling send twice sends the same event twice.
     */
    public void send()
    {
        // Writes every field to the local debug log before sending, whether or not a logging
        // endpoint is configured.
        DpsLog.d(DpsLogCategory.LOGGING, "entityId: " + _entityId + " _event: "+ _event+" _errorType: "+_errorType+" _integratorId: "+_integratorId+" _articleId: "+_articleId+" _responseSizeExpected: "+_responseSizeExpected+" _responseSizeActual: "+_responseSizeActual+"_message: "+_message+" _reason: "+_reason+" _payload: "+_payload);
        _service.logClientEvent(_entityId, _event, _errorType, _integratorId, _articleId, _responseSizeExpected, _responseSizeActual, _message, _reason, _payload);
    }
}
