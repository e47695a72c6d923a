package com.evbetia.player.model.base;

/**
 * Base of the plain data classes that models read from JSON.
 */
public class ModelData {
}
