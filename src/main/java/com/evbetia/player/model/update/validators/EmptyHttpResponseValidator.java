package com.evbetia.player.model.update.validators;

/**
 * Validator which performs no checks
 */
public class EmptyHttpResponseValidator extends HttpResponseValidatorBase {
}
